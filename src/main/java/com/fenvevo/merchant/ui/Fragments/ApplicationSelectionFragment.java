/*
 * Builds one button per ButtonData of the server screen, disabled where the data says so. A tap
 * locks every button and posts a SELECTION EmvUserActionEvent on the CoreState bus, carrying that
 * button's directive, its params and a processing dialog. Back opens the base class's cancel
 * dialog; confirming locks the buttons and posts CANCEL instead. The title comes from the screen
 * data.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * The card holds several payment applications (e.g. debit and credit) and the customer picks one.
 * Each button of the screen is an application; the choice goes to the running EMV payment as a
 * selection with the button's directive and params. Back offers to cancel the payment.
 */
public class ApplicationSelectionFragment extends CheckoutFragment {

    /**
     * Holds only the application buttons, so setApplicationsEnabled can walk all of its children.
     */
    private LinearLayout mApplicationList;

    /**
     * The screen is kept in the fragment arguments through withScreenData, so it is still there
     * when the fragment is recreated.
     */
    public static ApplicationSelectionFragment newInstance(Screen screenData) {
        return withScreenData(new ApplicationSelectionFragment(), screenData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_application_selection, container, false);
        mApplicationList = view.findViewById(R.id.application_list);

        for (final ButtonData application : getScreenData().getButtons()) {
            // Inflated without attaching so text, state and listener are set first; the list is
            // passed only for layout params.
            Button button = (Button) inflater.inflate(R.layout.item_choice_button, mApplicationList, false);
            button.setText(application.getName());
            // A disabled application is still listed, so the customer sees it, but it cannot be
            // chosen.
            button.setEnabled(!application.isDisabled());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectApplication(application);
                }
            });
            mApplicationList.addView(button);
        }
        return view;
    }

    private void selectApplication(ButtonData application) {
        // One choice per screen: the payment goes on with it.
        setApplicationsEnabled(false);

        // A new Params is always sent; when the directive has no params it stays empty instead of
        // null.
        Params params = new Params();
        if (application.getDirective().getParams() != null) {
            params.put(application.getDirective().getParams());
        }
        // The event bundles the directive, params and a processing dialog for whoever handles it
        // on the bus.
        CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.SELECTION)
                .setDirective(application.getDirective())
                .setParams(params)
                .setProgressDialog(ProgressDialogHelper.getProcessingDialog(getActivity())));
    }

    /**
     * Only ever called with false in this class, so once locked the buttons stay locked for this
     * view.
     */
    private void setApplicationsEnabled(boolean enabled) {
        for (int i = 0; i < mApplicationList.getChildCount(); i++) {
            mApplicationList.getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public boolean handleOnBackPressed() {
        showConfirmCancelPayment(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Locking before posting CANCEL keeps a late tap from sending a selection after
                // the cancellation.
                setApplicationsEnabled(false);
                CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.CANCEL));
            }
        }, null);
        // Back is consumed as soon as the dialog opens, whatever the user answers, so the activity
        // never handles it here.
        return true;
    }

    @Override
    public String getTitle() {
        return getScreenData().getTitle();
    }
}
