package com.belnorex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.PatternLockManager;
import com.belnorex.patternlock.SetPatternActivity;

import norvania.rarzip7ziptar.R;

/**
 * Asks for the vault passphrase and hands it to BigDApp; the caller checks it by opening the
 * database. viewMode 0 unlocks, 1 sets up a new passphrase (or a pattern), 2 opens a vault found
 * on the device, 3 changes the passphrase after the current one is confirmed, 4 takes the
 * passphrase set on another device. With autoLockMode, Back cannot dismiss the screen.
 */
public class PassphraseActivity extends BaseActivity {

    private int viewMode = 0;
    private boolean autoLockMode = false;
    private boolean oldVerified = false;
    private EditText passwordView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passphrase);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.passphrase_title);

        viewMode = getIntent().getIntExtra("viewMode", 0);
        autoLockMode = getIntent().getBooleanExtra("autoLockMode", false);
        if (savedInstanceState != null) {
            oldVerified = savedInstanceState.getBoolean("mOldVerified", false);
        }

        messageView = findViewById(R.id.messageView);
        passwordView = findViewById(R.id.passwordView);
        findViewById(R.id.repasswordView).setVisibility(View.GONE);
        View patternButton = findViewById(R.id.patternButton);
        patternButton.setVisibility(viewMode == 1 ? View.VISIBLE : View.GONE);
        patternButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, SetPatternActivity.class);
            intent.putExtra("viewMode", 1);
            startActivityForResult(intent, 1);
        });
        findViewById(R.id.okButton).setOnClickListener(v -> onOk());
        showStage();
    }

    private boolean isNewPassphrase() {
        return viewMode == 1 || (viewMode == 3 && oldVerified);
    }

    private void showStage() {
        if (isNewPassphrase()) {
            messageView.setText(viewMode == 1 ? R.string.passphrase_create : R.string.passphrase_new);
            passwordView.setVisibility(View.GONE);
            showSetPasswordDialog();
        } else {
            messageView.setText(viewMode == 3 ? R.string.passphrase_old
                    : viewMode == 2 ? R.string.passphrase_backup : R.string.passphrase_enter);
            passwordView.setVisibility(View.VISIBLE);
        }
    }

    private void showSetPasswordDialog() {
        Dialogs.showSetPasswordDialog(this, new Dialogs.InputListener() {
            @Override
            public void onSubmit(String input) {
                finishWith(input);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void onOk() {
        if (isNewPassphrase()) {
            showSetPasswordDialog();
            return;
        }
        String input = passwordView.getText().toString();
        if (input.length() == 0) {
            return;
        }
        if (viewMode == 3) {
            if (PatternLockManager.verifyPassphrase(input)) {
                oldVerified = true;
                passwordView.setText("");
                showStage();
            } else {
                Toast.makeText(getApplicationContext(), R.string.wrong_keycode, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        finishWith(input);
    }

    private void finishWith(String passphrase) {
        BigDApp.getInstance().setPassphrase(passphrase);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pattern screen has already handed its secret to BigDApp.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mOldVerified", oldVerified);
    }

    @Override
    public void onBackPressed() {
        if (!autoLockMode) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}
