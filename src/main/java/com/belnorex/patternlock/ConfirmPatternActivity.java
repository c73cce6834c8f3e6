/*
 * Confirms the saved pattern. A drawn pattern is turned into a digit string, encoded by the app's
 * pattern handler and checked with PatternLockManager. Outside view modes 2 and 4 each result is
 * also reported as a possible wrong attempt. A match stores the digit string, which
 * finishWithSuccess then applies through the pattern handler before returning RESULT_OK. The view
 * mode and auto-lock flag come from the launching intent or from saved state, and back is ignored
 * while auto-lock mode is on.
 */
package com.belnorex.patternlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belnorex.BigDApp;
import com.belnorex.crypto.PatternLockManager;
import com.belnorex.license.AppConfig;
import com.belnorex.patternlock.util.PatternCodec;
import com.belnorex.patternlock.util.PreferenceStore;
import com.belnorex.patternlock.util.ThemeHelper;

import java.util.List;

public class ConfirmPatternActivity
        extends BaseConfirmPatternActivity {

    private String pattern;

    private int wrongCount = 0;

    @Override
    @SuppressLint("StringFormatInvalid")
    protected boolean isPatternValid(List<PatternView.Cell> pattern) {
        boolean matched = false;
        // The digit string is kept in inputSum because it is what finishWithSuccess later applies;
        // only the handler-encoded form is used for the check.
        String inputSum = PatternCodec.encodeDigits(pattern);
        if(viewMode == 4) {
            matched = PatternLockManager.verifyPassphrase(BigDApp.getPatternHandler().encodePattern(inputSum));
        } else {
            matched = PatternLockManager.verifyPassphrase(BigDApp.getPatternHandler().encodePattern(inputSum));
        }

        if(viewMode != 2 && viewMode != 4) {
            // Runs for every attempt in the other modes, matched or not. The third argument is
            // true only when autoLockMode is off.
            PatternLockManager.handleWrongPattern(this, matched, !autoLockMode);
        }

        // Only a matching pattern is stored, so finishWithSuccess can proceed only after a correct
        // attempt.
        if (matched)
        {
            this.pattern = inputSum;
        }

        return matched;
    }

    @Override
    public void onBackPressed() {
        // In auto-lock mode back is swallowed, so the only ways off this screen are a correct
        // pattern or the early finish in onCreate.
        if(!autoLockMode){
            super.onBackPressed();
        }
    }

    private int viewMode=0;
    private boolean autoLockMode=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, which is where the base class inflates the layout.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Both Cancel and Forgot Pattern are hidden, so their result codes cannot come from this
        // screen.
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);

        // A recreated activity trusts its own saved values over the intent. A fresh one reads
        // "viewMode" (default 0) and "autoLockMode" (default false) from the intent.
        if (savedInstanceState != null) {
            viewMode = savedInstanceState.getInt("mViewMode", viewMode);
            wrongCount = savedInstanceState.getInt("mWrongCount");
            pattern = savedInstanceState.getString("mPattern");
            autoLockMode = savedInstanceState.getBoolean("mAutoLockMode");
        } else if (getIntent() != null) {
            viewMode = getIntent().getIntExtra(
                    "viewMode", viewMode);
            autoLockMode = getIntent().getBooleanExtra(
                    "autoLockMode", false);
        }

        // If too many wrong pattern try within limit time, finish
        if (PatternLockManager.getWaitedTime(this) > System.currentTimeMillis())
        {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mViewMode", viewMode);
        outState.putInt("mWrongCount", wrongCount);
        outState.putString("mPattern", pattern);
        outState.putBoolean("mAutoLockMode", autoLockMode);
    }

    @Override
    protected boolean isStealthModeEnabled() {
        // Stealth is on when "pref_key_pattern_visible" is false; when the preference is unset,
        // AppConfig.enabled supplies the default.
        return !PreferenceStore.getBoolean("pref_key_pattern_visible", AppConfig.enabled, this);
    }

    @Override
    protected void finishWithSuccess() {
        // If no pattern was stored, the screen stays open with no result set.
        if (pattern != null && pattern.length() > 0) {

            BigDApp.getPatternHandler().applyPattern(this.pattern);

            Intent intent = new Intent();

            setResult(RESULT_OK, intent);

            finish();
        }
    }
}
