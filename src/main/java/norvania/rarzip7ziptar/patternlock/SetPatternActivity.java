/*
 * Completes pattern setup for BaseSetPatternActivity. recordPattern saves the new pattern and
 * keeps its serialized string. finishWithSuccess then chooses the result from the intent action
 * captured on first launch, which is kept across recreation.
 */
package norvania.rarzip7ziptar.patternlock;

import android.content.Intent;
import android.os.Bundle;

import norvania.rarzip7ziptar.VaultActivity;
import norvania.rarzip7ziptar.security.PasswordManager;
import norvania.rarzip7ziptar.patternlock.util.PatternLockUtils;
import norvania.rarzip7ziptar.patternlock.util.PatternSerializer;
import norvania.rarzip7ziptar.utils.KeyCodeUtils;

import java.util.List;

public class SetPatternActivity extends BaseSetPatternActivity {
  private String requestAction = null;
  /**
   * Null until recordPattern runs; finishWithSuccess reads it for the keyCode extra and for the
   * password hash.
   */
  private String enteredPattern;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      requestAction = savedInstanceState.getString("mRequestAction");
    } else {
      if (getIntent() != null) {
        requestAction = getIntent().getAction();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("mRequestAction", requestAction);
  }

  @Override
  protected void recordPattern(List<PatternView.PatternCell> pattern) {
    PatternLockUtils.setPattern(pattern, this);
    enteredPattern = PatternSerializer.patternToString(pattern);
  }

  @Override
  protected void finishWithSuccess() {
    if (requestAction != null && requestAction.equals("rarziptar7zip.pattern.action.RequestPattern")) {
      Intent intent = new Intent();
      intent.putExtra("keyCode", enteredPattern);
      // isSetKeycode marks the pattern as newly set, which sets this result apart from
      // ConfirmPatternActivity's result carrying the same keyCode extra.
      intent.putExtra("isSetKeycode", true);
      setResult(RESULT_OK, intent);
    } else if (requestAction != null && requestAction.equals("norvania.rarzip7ziptar.requestChangePassword")) {
      // For a password change, the hash of the new pattern replaces the one PasswordManager
      // checks, which is the hash that ConfirmPatternActivity's old-pattern request compares
      // against.
      PasswordManager.getInstance().setPassword(KeyCodeUtils.hash(enteredPattern));
      Intent intent = new Intent();
      intent.putExtra("keyCode", enteredPattern);
      setResult(RESULT_OK, intent);
    } else {
      setResult(RESULT_OK);
      startActivity(new Intent(this, VaultActivity.class));
    }
    finish();
  }
}
