/*
 * Drives a pattern-confirmation screen on top of the layout set up by BasePatternActivity.
 * onCreate wires the message, pattern view and two buttons, and the PatternView listener callbacks
 * react to each finished pattern. onPatternDetected asks checkPattern, then either calls
 * finishWithSuccess or shows the wrong state, schedules a clear and counts the failure. Stealth
 * mode, the check and the success handling are protected hooks that subclasses override; the check
 * here accepts every pattern.
 */
package norvania.rarzip7ziptar.patternlock;

import android.os.Bundle;
import android.view.View;

import norvania.rarzip7ziptar.R;

import java.util.List;

public class BaseConfirmPatternActivity extends BasePatternActivity implements PatternView.OnPatternListener {
  /**
   * Failures in this activity instance; kept across recreation through the saved-state bundle
   * under num_failed_attempts.
   */
  protected int failedAttempts;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    messageText.setText(R.string.pl_draw_pattern_to_unlock);
    patternView.setInStealthMode(shouldUseStealthMode());
    patternView.setOnPatternListener(this);
    leftButton.setText(android.R.string.cancel);
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelAndFinish();
      }
    });

    rightButton.setText(R.string.pl_forgot_pattern);
    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        forgotPattern();
      }
    });

    // Reads the new prompt aloud so screen-reader users hear it.
    AccessibilityHelper.announce(messageText, messageText.getText());

    if (savedInstanceState == null) {
      failedAttempts = 0;
    } else {
      failedAttempts = savedInstanceState.getInt("num_failed_attempts");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("num_failed_attempts", failedAttempts);
  }

  @Override
  public void onPatternStart() {
    // A new stroke cancels any clear still pending from a wrong attempt and resets the Wrong
    // display mode, so the old state does not carry over into the new pattern.
    cancelPendingClear();
    patternView.setDisplayMode(PatternView.DisplayMode.Correct);
  }

  @Override
  public void onPatternCleared() {
    cancelPendingClear();
  }

  @Override
  public void onPatternCellAdded(List<PatternView.PatternCell> pattern) {
  }

  @Override
  public void onPatternDetected(List<PatternView.PatternCell> pattern) {
    if (checkPattern(pattern)) {
      finishWithSuccess();
    } else {
      messageText.setText(R.string.pl_wrong_pattern);
      patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
      // The wrong pattern stays on screen for the delay in clearPatternDelayed before the view
      // clears it.
      clearPatternDelayed();
      AccessibilityHelper.announce(messageText, messageText.getText());

      incrementFailedAttempts();
    }
  }

  protected boolean shouldUseStealthMode() {
    return false;
  }

  protected boolean checkPattern(List<PatternView.PatternCell> pattern) {
    return true;
  }

  protected void finishWithSuccess() {
    setResult(RESULT_OK);
    finish();
  }

  protected void incrementFailedAttempts() {
    failedAttempts++;
  }

  protected void cancelAndFinish() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * RESULT_FIRST_USER lets the caller tell a forgotten pattern apart from a cancel
   * (RESULT_CANCELED) and a success (RESULT_OK).
   */
  protected void forgotPattern() {
    // send result to caller
    setResult(RESULT_FIRST_USER);
    finish();
  }
}
