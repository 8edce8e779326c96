/*
 * Base fragment whose lifecycle callbacks (onCreate, onStart, onResume, onPause, onStop and
 * onDestroy) each build, while LOG_LIFECYCLE is true, a message naming the callback and the
 * concrete subclass, and then call the superclass method.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class SumUpBaseFragment extends Fragment {

    /**
     * A compile-time constant, so the message-building branches are always taken.
     */
    private static final boolean LOG_LIFECYCLE = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (LOG_LIFECYCLE) {
            // getClass() gives the runtime subclass, so the text names the actual screen rather
            // than this base class.
            new StringBuilder("onCreate() ").append(getClass().getName());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (LOG_LIFECYCLE) {
            new StringBuilder("onResume() ").append(getClass().getName());
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        if (LOG_LIFECYCLE) {
            new StringBuilder("onStart() ").append(getClass().getName());
        }
        super.onStart();
    }

    @Override
    public void onPause() {
        if (LOG_LIFECYCLE) {
            new StringBuilder("onPause() ").append(getClass().getName());
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (LOG_LIFECYCLE) {
            new StringBuilder("onStop() ").append(getClass().getName());
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (LOG_LIFECYCLE) {
            new StringBuilder("onDestroy() ").append(getClass().getName());
        }
        super.onDestroy();
    }
}
