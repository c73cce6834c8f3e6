/*
 * Shared base for the pattern screens. It inflates the layout, installs the toolbar as the action
 * bar without an up arrow, and binds the message text, pattern grid and two buttons into protected
 * fields for subclasses. It also owns the delayed clearing of the grid: one reusable Runnable is
 * posted on the pattern view and can be cancelled before it runs.
 */
package com.belnorex.patternlock;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import norvania.rarzip7ziptar.R;

public class BasePatternActivity extends AppCompatActivity {

    protected TextView messageText;

    protected PatternView patternView;

    protected Button leftButton;

    protected Button rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view fields below are only valid after this call; subclasses must call
        // super.onCreate before touching them.
        setContentView(R.layout.pl_base_pattern_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(false);

        messageText = findViewById(R.id.pl_message_text);

        patternView = findViewById(R.id.pl_pattern);

        LinearLayout buttonContainer = findViewById(R.id.pl_button_container);

        leftButton = findViewById(R.id.pl_left_button);

        rightButton = findViewById(R.id.pl_right_button);
    }

    protected void resetPatternDelayed() {
        // Cancelling first keeps at most one clear pending, so repeated wrong attempts do not
        // stack clears; the newest one runs 2000 ms after the last call.
        cancelPendingReset();
        patternView.postDelayed(clearPatternRunnable, 2000);
    }

    protected void cancelPendingReset() {
        // removeCallbacks matches the posted Runnable by identity, which is why
        // clearPatternRunnable is one final instance shared by both methods.
        patternView.removeCallbacks(clearPatternRunnable);
    }

    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

}
