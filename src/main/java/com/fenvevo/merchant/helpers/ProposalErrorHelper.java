package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.events.StartVerificationEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Error.Proposal;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;

/**
 * Executes a proposal.
 *
 * <p>
 * Currently supports:
 *
 * <ul>
 * <li>Just open {@link DashboardActivity}
 * <li>Open any other static screen using {@link Intent}
 * <li>Start {@link com.fenvevo.merchant.events.StartVerificationEvent}
 * </ul>
 */
public class ProposalErrorHelper {

	/**
	 * This screen reference starts verification through the bus instead of opening an activity.
	 */
	private static final String VERIFICATION_SCREEN = "verification_screen";

	/**
	 * Handles the proposal processing
	 *
	 * @param activity the {@link Activity}
	 * @param proposal the {@link Proposal}
	 */
	public static void handleProposal(final Activity activity, final Proposal proposal) {
		Confirmation confirmation = proposal.getConfirmation();
		// When the confirmation is not shown, the directive runs at once without asking.
		if (confirmation.isShow()) {
			// Dialog is required
			new AlertDialog.Builder(activity)
					.setMessage(confirmation.getNotification().getMessage())
					.setTitle(confirmation.getNotification().getTitle())
					.setPositiveButton(confirmation.getOkText(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The activity may have finished while the dialog was open. In that
							// case no screen is started from it.
							if (!activity.isFinishing() && !activity.isDestroyed()) {
								executeDirective(activity, proposal.getDirective());
							}
						}
					})
					.setNegativeButton(confirmation.getCancelText(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel in the payments entry activity reports code 2 back to the
							// caller. In any other activity, cancel only closes the dialog.
							if (activity instanceof LoadSumUpPaymentsActivity) {
								LoadSumUpPaymentsActivity.sendAffiliateResponse(activity, SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED, "User aborted prompt", false);
							}
						}
					})
					.create()
					.show();
		} else {
			executeDirective(activity, proposal.getDirective());
		}
	}

	/**
	 * Execute the given {@link Directive}
	 *
	 * @param activity  the {@link Activity}
	 * @param directive the {@link Directive}
	 */
	private static void executeDirective(Activity activity, Directive directive) {
		// Only OPEN_STATIC_SCREEN directives that point to activity screens are supported. Other
		// actions and fragment screens throw IllegalArgumentException.
		if (directive.getAction() != Directive.Action.OPEN_STATIC_SCREEN) {
			throw new IllegalArgumentException("Unsupported directive " + directive.getAction());
		}
		StaticScreenEntry staticScreen = FlowState.getStaticScreenForRef(directive.getScreenRef());
		if (staticScreen.isFragment()) {
			throw new IllegalArgumentException("Unsupported screen type " + staticScreen);
		}

		if (directive.getScreenRef().equals(VERIFICATION_SCREEN)) {
			// verification is started through an event instead of opening a screen
			CoreState.getBus().postSticky(new StartVerificationEvent());
		} else {
			Intent dbIntent;
			// The dashboard opens through its own openForResult with the directive params. Other
			// activities get a plain intent carrying the same params as extras.
			if (staticScreen.getActivityClass() == DashboardActivity.class) {
				DashboardActivity.openForResult(activity, directive.getParamsAsBundle());
			} else {
				dbIntent = new Intent(activity, staticScreen.getActivityClass());
				dbIntent.putExtras(directive.getParamsAsBundle());
				activity.startActivity(dbIntent);
			}
		}
	}
}
