/*
 * Routes to the right pattern screen and then closes itself: ConfirmPatternActivity when a pattern
 * is already set, SetPatternActivity otherwise. No extras are passed, so the target uses its
 * default view mode (0 for confirm, 1 for set) and auto-lock stays off. Finishing right after
 * startActivity keeps this routing screen off the back stack.
 */
package com.belnorex.patternlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belnorex.crypto.PatternLockManager;

public class PatternLockActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        if(PatternLockManager.isPatternSet(this))
            intent = new Intent(this, ConfirmPatternActivity.class);
        else
            intent = new Intent(this, SetPatternActivity.class);

        startActivity(intent);

        finish();
    }
}
