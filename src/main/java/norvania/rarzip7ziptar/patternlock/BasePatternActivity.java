/*
 * Inflates the shared pattern-lock layout and installs its toolbar without an up arrow. It exposes
 * the message text, pattern view and buttons as fields, which subclasses can use only after
 * calling super.onCreate. It also owns the single delayed task that wipes the drawn pattern.
 */
package norvania.rarzip7ziptar.patternlock;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import norvania.rarzip7ziptar.R;

public class BasePatternActivity extends AppCompatActivity {
  protected TextView messageText;
  protected PatternView patternView;
  protected LinearLayout buttonContainer;
  protected Button rightButton;
  protected Button leftButton;
  /**
   * Posted on patternView, so it runs on the UI thread, and this same instance reference lets
   * removeCallbacks find and drop it.
   */
  private final Runnable clearPatternRunnable = new Runnable() {
    @Override
    public void run() {
      patternView.clearPattern();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pl_base_pattern_activity);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null){
      actionBar.setDisplayHomeAsUpEnabled(false);
    }
    messageText = findViewById(R.id.pl_message_text);
    patternView = findViewById(R.id.pl_pattern);
    buttonContainer = findViewById(R.id.pl_button_container);
    leftButton = findViewById(R.id.pl_left_button);
    rightButton = findViewById(R.id.pl_right_button);
  }

  protected void cancelPendingClear() {
    patternView.removeCallbacks(clearPatternRunnable);
  }

  protected void clearPatternDelayed() {
    // Removing first keeps at most one clear queued. For example, two wrong attempts 1 s apart
    // clear 2 s after the second attempt, not 1 s after it.
    cancelPendingClear();
    patternView.postDelayed(clearPatternRunnable, 2000);
  }
}
