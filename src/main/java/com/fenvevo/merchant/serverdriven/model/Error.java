package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * The "error" of a JSON-RPC answer: {"code": 1000, "message": "...", "data": {"endpoint_name":
 * "...", "proposal": {...}}}. A proposal offers the user a way out, e.g. opening the screen where
 * the problem can be fixed.
 */
public class Error implements Serializable {

    private String mMessage;
    private Data mData;

    public String getMessage() {
        return mMessage;
    }

    public Data getData() {
        return mData;
    }

    public boolean hasProposal() {
        return mData != null && mData.getProposal() != null;
    }

    public static class Data implements Serializable {

        private Proposal mProposal;

        public Proposal getProposal() {
            return mProposal;
        }
    }

    /**
     * The directive to run, after asking the user first when the confirmation says so.
     */
    public static class Proposal implements Serializable {

        private Confirmation mConfirmation;
        private Directive mDirective;

        public Confirmation getConfirmation() {
            return mConfirmation;
        }

        public Directive getDirective() {
            return mDirective;
        }
    }
}
