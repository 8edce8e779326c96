/*
 * Reads the session's UserModel from CoreState and lists its checkout preferences, marking the one
 * whose id is selected. A tap posts a settings update for that preference's id through rpcManager.
 * Only when the server replies with success does the model take the new selection and the activity
 * finish with a SUCCESSFUL result.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateSettings;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.ui.Adapters.PaymentSettingAdapter;

/**
 * Lists the merchant's checkout preferences with the selected one marked. Choosing one saves it on
 * the server, selects it in the session and returns to the caller. Back returns cancelled.
 */
public class PaymentSettingsActivity extends SumUpBaseActivity {

    /**
     * Read once at create; the same object is used to build the list and to store the selection
     * after a successful save.
     */
    private UserModel mUserModel;
    private PaymentSettingAdapter mAdapter;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        mUserModel = CoreState.Instance().get(UserModel.class);

        setContentView(R.layout.activity_payment_settings);

        // -1 matches no preference, so none is marked when none is selected
        final CheckoutPreference selected = mUserModel.getSelectedCheckoutPreference();
        // The adapter gets the model's preference list and the selected id, and marks the row
        // whose id matches.
        mAdapter = new PaymentSettingAdapter(this, mUserModel.getCheckoutPreferences(),
                selected != null ? selected.getId() : -1);

        final ListView list = findViewById(R.id.payment_settings_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's list, so the tapped row's preference object
                // is what gets saved and later stored as selected.
                saveCheckoutPreference(mAdapter.getItem(position));
            }
        });
    }

    private void saveCheckoutPreference(final CheckoutPreference preference) {
        // Only the preference id goes to the server; the handler is built with the processing
        // dialog, which it shows while the request runs.
        rpcManager.Instance().postAction(rpcActionUpdateSettings.changeCheckoutPreference(preference.getId()), true, null,
                new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails>(ProgressDialogHelper.getProcessingDialog(this)) {
                    @Override
                    public void onSuccess(rpcEventGetDetails evt) {
                        // The local selection changes only after the server accepted it, so a
                        // failed request leaves the model and the list as they were.
                        mUserModel.setSelectedCheckoutPreference(preference);

                        final Intent data = new Intent();
                        // The result code goes both into the data extras and into setResult, so
                        // the caller can read it from either.
                        data.putExtra(SumUpAPI.Response.RESULT_CODE, SumUpAPI.Response.ResultCode.SUCCESSFUL);
                        data.putExtra(SumUpAPI.Response.MESSAGE, "Payment setting saved.");
                        setResult(SumUpAPI.Response.ResultCode.SUCCESSFUL, data);
                        finish();
                    }

                    /**
                     * The server's message has been shown; the list stays, so the user can choose
                     * again or go back.
                     */
                    @Override
                    public void onError(rpcEvent evt) {
                    }
                });
    }
}
