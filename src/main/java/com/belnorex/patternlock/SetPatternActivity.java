/*
 * Saves a new pattern once the base set-pattern flow has one. recordPattern stores the drawn cells
 * as a digit string, and savePattern passes it to the app's pattern handler and finishes with
 * RESULT_OK. The view mode comes from the intent ("viewMode", default 1) or from saved state.
 */
package com.belnorex.patternlock;

import android.content.Intent;
import android.os.Bundle;

import com.belnorex.BigDApp;
import com.belnorex.patternlock.util.PatternCodec;

import java.util.List;

public class SetPatternActivity extends BaseSetPatternActivity {

    private String pattern;

    @Override
    protected void recordPattern(List<PatternView.Cell> pattern) {
        // Each call replaces the previous string, so savePattern uses whichever pattern was
        // recorded last.
        this.pattern = PatternCodec.encodeDigits(pattern);
    }

    private int viewMode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            viewMode = savedInstanceState.getInt("mViewMode", viewMode);
        } else if (getIntent() != null) {
            viewMode = getIntent().getIntExtra("viewMode", viewMode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mViewMode", viewMode);
    }

    @Override
    protected void savePattern() {

        // Uses the string from the most recent recordPattern call; the field is null if that
        // method never ran.
        BigDApp.getPatternHandler().applyPattern(this.pattern);

        Intent intent = new Intent();

        setResult(RESULT_OK, intent);

        finish();
    }
}
