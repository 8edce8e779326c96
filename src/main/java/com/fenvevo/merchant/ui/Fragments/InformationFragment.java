/*
 * Shows a server-driven information page in a WebView, with a continue button and an optional
 * switch. The URL is loaded in onResume, with a spinner visible until the page finishes, and the
 * web client is removed in onPause. The continue button posts the first button's directive as a
 * ShowCheckoutScreenEvent. Toggling the switch posts a SendMerchantTutorialUpdateEvent carrying
 * the switch ref and its new value. The screen data survives recreation through Icepick state plus
 * fragment arguments.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.WebViewUtils;

import icepick.Icepick;
import icepick.State;

public class InformationFragment extends CheckoutFragment implements CompoundButton.OnCheckedChangeListener {

    private WebView mWebView;

    @Arg
    @State
    Screen mScreenData;

    public static Fragment newInstance(Screen screenData) {
        return InformationFragmentBuilder.newInformationFragment(screenData);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // injectArguments runs after the Icepick restore, so the argument value of mScreenData is
        // applied last.
        Icepick.restoreInstanceState(this, savedState);
        InformationFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        final int viewId = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
                ? R.layout.fragment_information : R.layout.fragment_information_legacy;
        final View v = inflater.inflate(viewId, container, false);

        mWebView = (WebView) v.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        setUpContinueButton(v);
        setUpSwitchControl(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        setProgressSpinnerVisible(true);

        // A new client is set on every resume because onPause clears it. Its onPageFinished hides
        // the spinner that was just shown.
        mWebView.setWebViewClient(new TinyWebViewClient());
        mWebView.loadUrl(mScreenData.getUrl(), WebViewUtils.getSumUpHeader());
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mWebView != null) {
            // With the client removed, a page that finishes while paused no longer triggers
            // setProgressSpinnerVisible.
            mWebView.setWebViewClient(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    private void setUpContinueButton(final View parent) {
        // Only the first button is used: its name labels the continue button, and its directive is
        // posted on click.
        final ButtonData buttonData = mScreenData.getButtons().get(0);
        final Button continueButton = (Button) parent.findViewById(R.id.continue_btn);
        continueButton.setText(buttonData.getName());
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoreState.getBus().post(new ShowCheckoutScreenEvent(buttonData.getDirective()));
            }
        });
    }

    private void setUpSwitchControl(final View parent) {
        // Without a switch control the whole switch row is hidden, and onViewStateRestored checks
        // the same condition, so no listener is attached.
        if (!mScreenData.hasSwitchControl()) {
            final View switchControlRoot = parent.findViewById(R.id.switch_control_root);
            switchControlRoot.setVisibility(View.GONE);
            return;
        }

        final TextView switchControlText = (TextView) parent.findViewById(R.id.switch_control_text);
        switchControlText.setText(mScreenData.getSwitchControl().getText());

        // Only the text and the initial checked state are set here; the listener comes later in
        // onViewStateRestored.
        final CompoundButton switchControl = (CompoundButton) parent.findViewById(R.id.switch_control);
        switchControl.setChecked(mScreenData.getSwitchControl().getDefaultValue());
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        // The listener is attached after the default value and any restored view state (e.g.
        // after rotation) are applied, so neither posts an update.
        if (mScreenData.hasSwitchControl()) {
            ((CompoundButton) getView().findViewById(R.id.switch_control)).setOnCheckedChangeListener(this);
        }
    }

    private void setProgressSpinnerVisible(boolean visible) {
        // Looks the spinner up through getView(), so it needs the fragment's view to exist;
        // onResume and page-finished callbacks run after it is created.
        View v = getView().findViewById(R.id.webview_spinner);
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private class TinyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressSpinnerVisible(false);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Each toggle posts one update with the switch's own directive, null as the second
        // argument, and params holding the switch ref and new value.
        final Params input = gatherInput(isChecked);
        final Directive directive = mScreenData.getSwitchControl().getDirective();
        CoreState.getBus().post(new SendMerchantTutorialUpdateEvent(directive, null, input));
    }

    private Params gatherInput(final boolean value) {
        // For example, turning the switch on yields params with SWITCH_REF set to the switch's ref
        // and SWITCH_VALUE set to true.
        final Params params = new Params();
        params.put(Params.Key.SWITCH_REF, mScreenData.getSwitchControl().getRef());
        params.put(Params.Key.SWITCH_VALUE, value);
        return params;
    }

    @Override
    public String getTitle() {
        // Guards against a call before the screen data has been injected.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }
}
