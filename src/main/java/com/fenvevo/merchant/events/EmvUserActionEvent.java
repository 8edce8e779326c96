/*
 * Describes a user action during an EMV payment (cancel, selection or signature). An optional
 * directive, params and progress dialog are attached through setters that return the event, so
 * calls chain, e.g. new EmvUserActionEvent(UserAction.SELECTION).setDirective(d).setParams(p). Any
 * part that is not set stays null.
 */
package com.fenvevo.merchant.events;

import android.app.Dialog;

import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

public class EmvUserActionEvent {
    public enum UserAction{
        CANCEL,
        SELECTION,
        SIGNATURE,
    }

    private UserAction mUserAction;
    private Directive mDirective;
    private Params mParams;
    private Dialog mProgressDialog;


    public EmvUserActionEvent(UserAction userAction) {
        this.mUserAction = userAction;
    }

    /**
     * Each setter overwrites its field and returns this for chaining.
     */
    public EmvUserActionEvent setDirective(Directive directive) {
        this.mDirective = directive;
        return this;
    }

    public EmvUserActionEvent setParams(Params params) {
        this.mParams = params;
        return this;
    }

    public EmvUserActionEvent setProgressDialog(Dialog progressDialog) {
        this.mProgressDialog = progressDialog;
        return this;
    }

    public UserAction getUserAction() {
        return mUserAction;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public Params getParams() {
        return mParams;
    }

    public Dialog getProgressDialog() {
        return mProgressDialog;
    }

}
