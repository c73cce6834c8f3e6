/*
 * Confirms a stored lock pattern and, depending on the intent action captured on first launch,
 * either returns the entered pattern string to the caller or opens VaultActivity. checkPattern
 * branches on that action: one action accepts any pattern, and the old-pattern action checks a
 * hash through PasswordManager and saves the pattern again. Otherwise the pattern is checked with
 * PatternLockUtils, using a failure count and lockout time that are kept between launches.
 * finishWithSuccess reuses the string that checkPattern stored in enteredPattern.
 */
package norvania.rarzip7ziptar.patternlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import norvania.rarzip7ziptar.R;
import norvania.rarzip7ziptar.VaultActivity;
import norvania.rarzip7ziptar.security.PasswordManager;
import norvania.rarzip7ziptar.patternlock.util.PatternDefaults;
import norvania.rarzip7ziptar.patternlock.util.PatternLockUtils;
import norvania.rarzip7ziptar.patternlock.util.PatternSerializer;
import norvania.rarzip7ziptar.patternlock.util.PreferenceHelper;
import norvania.rarzip7ziptar.patternlock.util.ThemeApplier;
import norvania.rarzip7ziptar.utils.KeyCodeUtils;

import java.util.List;

public class ConfirmPatternActivity extends BaseConfirmPatternActivity {
  private String requestAction = null;
  private int wrongCount = 0;
  private String enteredPattern;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Applied before super.onCreate because the base class inflates the layout there, and a theme
    // must be set before views are created.
    ThemeApplier.applyTheme(this);
    super.onCreate(savedInstanceState);
    leftButton.setVisibility(View.GONE);
    rightButton.setVisibility(View.GONE);
    if (savedInstanceState != null) {
      requestAction = savedInstanceState.getString("mRequestAction");
      wrongCount = savedInstanceState.getInt("mWrongCount");
    } else {
      if (getIntent() != null) {
        requestAction = getIntent().getAction();
      }
    }

    // While a lockout time from earlier failures still lies in the future, the screen closes
    // straight away instead of accepting input.
    if (PatternLockUtils.getLockedUntil(this) > System.currentTimeMillis()) {
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("mRequestAction", requestAction);
    outState.putInt("mWrongCount", wrongCount);
  }

  @Override
  protected boolean shouldUseStealthMode() {
    return !PreferenceHelper.getBoolean("pref_key_pattern_visible",
            PatternDefaults.DEFAULT_PATTERN_VISIBLE, this);
  }

  @SuppressLint("StringFormatInvalid")
  @Override
  protected boolean checkPattern(List<PatternView.PatternCell> pattern) {
    enteredPattern = PatternSerializer.patternToString(pattern);

    if (requestAction != null && requestAction.equals("rarziptar7zip.GET_KEY_CODE_ACTION")) {
      return true;
    } else if (requestAction != null && requestAction.equals("rarziptar7zip.pattern.action.RequestOldPattern")) {
      final boolean wasCorrect = PasswordManager.getInstance().checkPassword(KeyCodeUtils.hash(enteredPattern));
      if(wasCorrect){
        // After a correct match against the stored hash, the pattern is written back through
        // PatternLockUtils so that checks in the default branch use it.
        PatternLockUtils.setPattern(pattern, this);
      }
      return wasCorrect;
    } else {
      final boolean wasCorrect = PatternLockUtils.isPatternCorrect(pattern, this);

      // Check time-out
      if (wasCorrect) {
        PatternLockUtils.setFailedCount(0, this);
        PatternLockUtils.setLockedUntil(0L, this);
      } else {
        int counter = PatternLockUtils.getFailedCount(this) + 1;
        PatternLockUtils.setFailedCount(counter, this);
        // from the fifth wrong attempt on, lock out for a growing number of minutes
        if (counter >= 5) {
          // A counter of 5 gives 0, which is raised to 1 minute. A counter of 6 gives 5 minutes
          // and 7 gives 10. The count resets only on a correct pattern.
          int num = (counter - 5) * 5;
          if (num < 1) {
            num = 1;
          }
          PatternLockUtils.setLockedUntil(System.currentTimeMillis() + 60 * num * 1000L, this);
          Toast.makeText(getApplicationContext(),
                  getString(R.string.confirm_pattern_time_warning, num), Toast.LENGTH_SHORT)
                  .show();

          // Closing here still lets onPatternDetected run its wrong-pattern branch once
          // checkPattern returns false.
          finish();
        }
      }
      return wasCorrect;
    }
  }

  @Override
  protected void finishWithSuccess() {
    if (requestAction != null
            && (requestAction.equals("rarziptar7zip.pattern.action.RequestPattern") || requestAction.equals("rarziptar7zip.pattern.action.RequestOldPattern") || requestAction
            .equals("rarziptar7zip.GET_KEY_CODE_ACTION"))) {
      Intent intent = new Intent();
      intent.putExtra("keyCode", enteredPattern);
      setResult(RESULT_OK, intent);
    } else {
      // With no recognised request action, a correct pattern opens the vault instead of returning
      // a result.
      startActivity(new Intent(this, VaultActivity.class));
    }
    finish();
  }
}
