/*
 * Runs a two-step pattern setup on the grid inherited from BasePatternActivity. The first accepted
 * drawing is stored, and a second drawing that equals it goes to recordPattern and then
 * savePattern. PatternView's listener callbacks drive every step. The Redraw button drops the
 * stored drawing, and Cancel finishes with RESULT_CANCELED.
 */
package com.belnorex.patternlock;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import norvania.rarzip7ziptar.R;

/**
 * Draw a pattern, then draw it again to confirm. A pattern needs at least 4 cells; the confirmed
 * pattern goes to recordPattern, then savePattern finishes.
 */
public abstract class BaseSetPatternActivity extends BasePatternActivity implements PatternView.OnPatternListener {

    protected static final int MIN_PATTERN_SIZE = 4;

    /**
     * The first drawing awaiting confirmation; while null, the next detected pattern counts as a
     * first attempt.
     */
    private List<PatternView.Cell> firstPattern;

    protected abstract void recordPattern(List<PatternView.Cell> pattern);

    protected abstract void savePattern();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageText.setText(R.string.pl_draw_pattern);
        patternView.setOnPatternListener(this);
        leftButton.setText(android.R.string.cancel);
        leftButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        rightButton.setText(R.string.pl_redraw);
        rightButton.setOnClickListener(v -> {
            // Dropping the stored drawing makes the next drawing a new first pattern rather than a
            // confirmation.
            firstPattern = null;
            patternView.clearPattern();
            messageText.setText(R.string.pl_draw_pattern);
        });
    }

    @Override
    public void onPatternStart() {
        cancelPendingReset();
        // Returns the grid to Correct, so a stroke drawn after a rejected one is no longer painted
        // as Wrong.
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
        cancelPendingReset();
    }

    @Override
    public void onPatternProgress(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (firstPattern == null) {
            // Only the first drawing is checked for length. For example, a 3-cell drawing is
            // rejected and firstPattern stays null. A confirmation can only match if it equals a
            // first drawing that already passed this check.
            if (pattern.size() < MIN_PATTERN_SIZE) {
                messageText.setText(R.string.pl_pattern_too_short);
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                resetPatternDelayed();
                return;
            }
            // Keeps its own list, so the stored pattern is independent of whatever list later
            // callbacks hand in.
            firstPattern = new ArrayList<>(pattern);
            messageText.setText(R.string.pl_confirm_pattern);
            resetPatternDelayed();
        } else if (firstPattern.equals(pattern)) {
            recordPattern(pattern);
            savePattern();
        } else {
            messageText.setText(R.string.pl_patterns_differ);
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            resetPatternDelayed();
        }
    }
}
