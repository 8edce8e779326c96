package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ThemeUtils;

/**
 * Base of the SDK's activities. Subclasses build their state in onSafeCreate, which runs only when
 * the screen may be shown: screens that need a session send the user to login instead. Fragments
 * are shown one at a time in the layout's fragment_container, each under a tag.
 */
public abstract class SumUpBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The 2.0 theme must be applied before any view is inflated.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            ThemeUtils.setSumUp20Theme(this);
        }
        super.onCreate(savedInstanceState);

        if (requiresAccessToken() && !CoreState.Instance().get(UserModel.class).isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        onSafeCreate(savedInstanceState);
    }

    /**
     * Replaces onCreate for subclasses; called after super.onCreate once the session check passed.
     */
    protected abstract void onSafeCreate(Bundle savedInstanceState);

    /**
     * Whether the screen needs a logged-in user. Activities that handle a missing session
     * themselves return false.
     */
    protected boolean requiresAccessToken() {
        return true;
    }

    /**
     * The fragment shown under this tag, or null.
     */
    public Fragment getFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Shows the fragment under its class name.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        showFragment(fragment, fragment.getClass().getName(), addToBackStack);
    }

    /**
     * Replaces the content of fragment_container. With addToBackStack, Back returns to the previous
     * fragment.
     */
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
