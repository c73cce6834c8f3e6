/*
 * Sends the user to ConfirmPatternActivity when PatternLockUtils reports a saved pattern and to
 * SetPatternActivity otherwise, then finishes so this pass-through screen does not stay on the
 * back stack.
 */
package norvania.rarzip7ziptar.patternlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import norvania.rarzip7ziptar.patternlock.util.PatternLockUtils;

public class PatternLockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PatternLockUtils.hasPattern(this)) {
            startActivity(new Intent(this, ConfirmPatternActivity.class));
        } else {
            startActivity(new Intent(this, SetPatternActivity.class));
        }
        finish();
    }
}
