/*
 * Base for setup screens. It inflates the setup layout, adds the instruction view the subclass
 * supplies, and adds up to two buttons. Each button's text getter returns a string resource id, or
 * NO_SUCH_RESOURCE to leave that button out; clicks go to the matching handle method. The left
 * button is added before the right one.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.R;

public abstract class SetupFragment extends Fragment {

    /**
     * Sentinel returned by the text getters to mean "no button".
     */
    protected static final int NO_SUCH_RESOURCE = -1;
    private ViewGroup mButtonContainer;
    private View mInstructionView;

    protected abstract View createInstructionView(ViewGroup container);

    protected int getLeftButtonText() {
        return NO_SUCH_RESOURCE;
    }

    protected void handleLeftButtonClick() { }

    protected int getLeftButtonLayout() {
        return R.layout.button_setup_primary;
    }

    protected int getRightButtonText() {
        return NO_SUCH_RESOURCE;
    }

    protected void handleRightButtonClick() { }

    protected int getRightButtonLayout() {
        return R.layout.button_setup_primary;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup, container, false);

        // A null instruction view is allowed and leaves the instruction container empty.
        mInstructionView = createInstructionView(container);
        if (mInstructionView != null) {
            ((ViewGroup) view.findViewById(R.id.container_instructions)).addView(mInstructionView);
        }

        // Must be assigned before getButton, which uses this container as the parent when
        // inflating.
        mButtonContainer = (ViewGroup) view.findViewById(R.id.container_buttons);
        int leftButtonText = getLeftButtonText();
        // Example: a subclass that overrides only getRightButtonText gets a single button.
        if (leftButtonText != NO_SUCH_RESOURCE) {
            Button button = getButton(getLeftButtonLayout());
            button.setText(leftButtonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLeftButtonClick();
                }
            });
            mButtonContainer.addView(button);
        }

        int rightButtonText = getRightButtonText();
        if (rightButtonText != NO_SUCH_RESOURCE) {
            Button button = getButton(getRightButtonLayout());
            button.setText(rightButtonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleRightButtonClick();
                }
            });
            mButtonContainer.addView(button);
        }
        return view;
    }

    /**
     * Inflates without attaching (attachToRoot false), so the caller must add the button itself;
     * the container only supplies layout parameters.
     */
    private Button getButton(int buttonLayout) {
        return (Button) getActivity().getLayoutInflater().inflate(buttonLayout, mButtonContainer, false);
    }

    protected View getInstructionView(){
        return mInstructionView;
    }

    /**
     * Returns the "call support" label on devices with telephony. Otherwise it returns the
     * sentinel, which hides a button when used as its text.
     */
    protected static int getPhoneButtonTextOrDisable(Activity activity) {
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return R.string.sumup_btn_call_support;
        } else {
            return NO_SUCH_RESOURCE;
        }
    }
}
