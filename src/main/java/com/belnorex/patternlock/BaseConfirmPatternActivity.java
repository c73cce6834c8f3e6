/*
 * Drives the confirm-pattern screen on top of the shared pattern layout. Each completed pattern
 * goes to isPatternValid: a match ends the screen with RESULT_OK, and a miss shows an error,
 * clears the grid after a delay and counts the failure. The Cancel and Forgot Pattern buttons end
 * the screen with RESULT_CANCELED and RESULT_FIRST_USER. The failure count survives recreation
 * through the saved-state bundle. Subclasses override isPatternValid, isStealthModeEnabled and
 * finishWithSuccess to supply the real check and the success step.
 */
package com.belnorex.patternlock;

import android.os.Bundle;
import android.view.View;

import com.belnorex.crypto.PatternLockManager;

import norvania.rarzip7ziptar.R;

import java.util.List;

public class BaseConfirmPatternActivity
        extends BasePatternActivity
        implements PatternView.OnPatternListener {

    /**
     * Counts wrong patterns in this screen; kept under "num_failed_attempts" so a rotation does
     * not reset it.
     */
    protected int numFailedAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first, because the base onCreate inflates the layout and binds messageText,
        // patternView and the two buttons used below.
        super.onCreate(savedInstanceState);

        messageText.setText(R.string.pl_draw_pattern_to_unlock);

        // In stealth mode the drawn path is hidden; the default here is off and subclasses can
        // change it.
        patternView.setInStealthMode(isStealthModeEnabled());
        patternView.setOnPatternListener(this);

        leftButton.setText(android.R.string.cancel);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        rightButton.setText(R.string.pl_forgot_pattern);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPatternClicked();
            }
        });

        AccessibilityAnnouncer.announce(messageText, messageText.getText());

        // A fresh start begins at zero failures; a recreated activity continues from the saved
        // count.
        if (savedInstanceState == null) {
            numFailedAttempts = 0;
        } else {
            numFailedAttempts = savedInstanceState.getInt("num_failed_attempts");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("num_failed_attempts", numFailedAttempts);
    }

    protected boolean isPatternValid(List<PatternView.Cell> pattern) {
        // Accepts every pattern by default; subclasses replace this with the actual check.
        return true;
    }

    /** Called when the user clicks the "Cancel" button */
    protected void onCancelClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /** Called when the user clicks the "Forgot Pattern" button. */
    protected void onForgotPatternClicked() {
        // RESULT_FIRST_USER gives the caller a third outcome, separate from success and cancel.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    protected boolean isStealthModeEnabled() {
        return false;
    }

    protected void incrementFailedAttempts() {
        numFailedAttempts++;
    }

    @Override
    public void onPatternStart() {
        // Stops a clear that was scheduled after an earlier wrong attempt, so it cannot wipe the
        // pattern now being drawn. Resetting to Correct removes the Wrong display left from that
        // attempt.
        cancelPendingReset();
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
        // A pending delayed clear is no longer needed once the grid is already empty.
        cancelPendingReset();
    }

    @Override
    public void onPatternProgress(List<PatternView.Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        // No pattern can be drawn during waiting time.
        if (PatternLockManager.getWaitedTime(this) > System.currentTimeMillis())
            return;

        // On a miss the steps run in this order: the message is set before it is announced, and
        // the grid is left in Wrong mode for about two seconds before resetPatternDelayed clears
        // it.
        if (isPatternValid(pattern)) {
            finishWithSuccess();
        } else {
            messageText.setText(R.string.pl_wrong_pattern);
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);

            // Clear the pattern after a short delay
            resetPatternDelayed();

            AccessibilityAnnouncer.announce(messageText, messageText.getText());

            incrementFailedAttempts();
        }
    }
}
