/*
 * An in-app WebView browser that loads a typed or passed-in address and fills a username and
 * password into the first form that has a text or email field followed by a password field.
 * Credentials come from the launching intent or from VaultActivity (request 101). VaultActivity is
 * reached only once the local vault database is open or a keycode has been verified through
 * fingerprint, passphrase or pattern (request 100). The shortcut flag, verify flag and keycode
 * survive recreation, and finish hands the keycode back to the caller. BrowserWebViewClient runs
 * the fill when a page on the expected host finishes loading, and BrowserChromeClient handles
 * full-screen views and the progress bar.
 */
package com.belnorex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorex.crypto.AppUtils;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.KeyboardUtils;
import com.belnorex.crypto.PatternLockManager;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.fingerprint.FingerprintHelper;
import com.belnorex.license.Logger;
import com.belnorex.patternlock.ConfirmPatternActivity;

import norvania.rarzip7ziptar.R;

public class SecureBrowserActivity extends BaseActivity {
    private static final String TAG = SecureBrowserActivity.class.getSimpleName();
    /**
     * Address last loaded or passed in. It is given an https scheme when none is present, and set
     * to null by the clear button.
     */
    private String url;
    private View clearButton;
    private View progressBar;
    /**
     * True from KitKat (API 19) on. autoFillCredentials then uses evaluateJavascript instead of
     * loading a javascript: URL.
     */
    private boolean supportsJsEvaluation;

    private WebView webView;

    private BrowserChromeClient chromeClient;
    private BrowserWebViewClient webViewClient;

    /**
     * Credentials handed to webViewClient before each load. They come from the intent at creation
     * and are replaced by the values VaultActivity returns.
     */
    private String username;
    private String password;

    private EditText urlEditView;

    /**
     * Passphrase verified in this activity. When non-empty, the password button opens the vault
     * database from its hash without asking again, and finish returns it under "keycode".
     */
    private String keycode;
    /**
     * When true, closing or backing out of the browser locks the app, and finish closes the vault
     * or all databases.
     */
    private boolean startedFromShortcut = false;
    /**
     * When set and no keycode is known, the password button asks for authentication even if the
     * database is already open.
     */
    private boolean needVerifyingKeycode = false;

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_browser);

        // On first creation the flags come from the intent. After recreation they and the keycode
        // come from the bundle keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                startedFromShortcut = getIntent().getBooleanExtra("startedFromShortcut", false);
                needVerifyingKeycode = getIntent().getBooleanExtra("verifyKeycode", false);
            }
        } else {
            startedFromShortcut = savedInstanceState.getBoolean("mStartedFromShortcut", false);
            needVerifyingKeycode = savedInstanceState.getBoolean("mNeedVerifyingKeycode", false);
            keycode = savedInstanceState.getString("mKeycode");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            supportsJsEvaluation = true;
        } else {
            supportsJsEvaluation = false;
        }
        // The address and credentials are read from the intent on every creation, recreation
        // included.
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");

        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
        }
        progressBar = findViewById(R.id.progressBar);
        clearButton = findViewById(R.id.clearButton);
        // Clearing forgets the address, and loadUrlFromInput ignores empty text, so pressing Go on
        // an empty field loads nothing.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                urlEditView.setText("");
                url = null;
                clearButton.setVisibility(View.GONE);
            }
        });
        urlEditView = findViewById(R.id.urlEditView);

        // The cursor stays hidden until the field is tapped (see the click listener below), and
        // each load hides it again.
        urlEditView.setCursorVisible(false);

        // The keyboard Go action, a hardware Enter here and Enter in onKeyDown all run the same
        // steps: hide the keyboard, load, then hide the cursor and the clear button.
        urlEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    KeyboardUtils.hideKeyboard(urlEditView);
                    loadUrlFromInput();
                    urlEditView.setCursorVisible(false);
                    clearButton.setVisibility(View.GONE);
                    handled = true;
                }
                return handled;
            }
        });
        urlEditView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        KeyboardUtils.hideKeyboard(urlEditView);
                        loadUrlFromInput();
                        urlEditView.setCursorVisible(false);
                        clearButton.setVisibility(View.GONE);
                        return true;
                    }
                }
                return false;
            }
        });
        urlEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlEditView.setCursorVisible(true);
                // The clear button is shown only when the field holds non-blank text at the moment
                // it is tapped.
                if (urlEditView.getText().toString().trim().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        urlEditView.setText(url);
        if (url != null) {
            // Puts the caret after the last character of the prefilled address.
            urlEditView.setSelection(url.length());
        }

        // Decides how to reach the account picker. With a known keycode the database is opened
        // from its hash if needed, and the user must authenticate again only if it still won't
        // open. Without a keycode, an already open database is used unless the activity came from
        // a shortcut with no password or needs verification. Every other case goes to
        // authentication. The picker's result arrives in onActivityResult under 101.
        findViewById(R.id.btnPassword).setOnClickListener(new View.OnClickListener() {
                                                              @Override
                                                              public void onClick(View v) {
                                                                  if (!TextUtils.isEmpty(keycode)) {
                                                                      if (!VaultDatabaseManager.getInstance().isLocalOpen()) {
                                                                          VaultDatabaseManager.getInstance().openLocalDatabase(DigestUtils.hash(keycode));
                                                                      }
                                                                      if (VaultDatabaseManager.getInstance().isLocalOpen()) {
                                                                          Intent i = new Intent(SecureBrowserActivity.this, VaultActivity.class);
                                                                          i.putExtra("requestUsernamePassword", true);
                                                                          startActivityForResult(i, 101);
                                                                      } else {
                                                                          startFingerprintAuth();
                                                                      }
                                                                  } else if (VaultDatabaseManager.getInstance().isLocalOpen() &&
                                                                          (!startedFromShortcut || !TextUtils.isEmpty(password))) {
                                                                      // The branch above already established that keycode
                                                                      // is empty, so in effect only needVerifyingKeycode
                                                                      // decides here.
                                                                      if (TextUtils.isEmpty(keycode) && needVerifyingKeycode) {
                                                                          startFingerprintAuth();
                                                                      } else {
                                                                          // let the user choose an account
                                                                          Intent i = new Intent(SecureBrowserActivity.this, VaultActivity.class);
                                                                          i.putExtra("requestUsernamePassword", true);
                                                                          startActivityForResult(i, 101);
                                                                      }
                                                                  } else {
                                                                      startFingerprintAuth();
                                                                  }
                                                              }
                                                          }
        );

        webView = findViewById(R.id.webview);
        // The client keeps its own copies of the credentials and host, so every change must be
        // pushed through its setters, as loadUrlFromInput and onActivityResult do.
        webViewClient = new BrowserWebViewClient(username, password);
        // Autofill runs only on pages whose host matches this one. With no address the host is
        // null and no page is filled.
        webViewClient.setHost(hostOf(url));
        webView.setWebViewClient(webViewClient);

        // Full-screen content swaps visibility between these two views and changes flags on this
        // window.
        chromeClient = new BrowserChromeClient(findViewById(R.id.defaultLayout),
                findViewById(R.id.customViewContainer), getWindow());
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSaveFormData(true);
        // Only a first creation loads the address. After recreation the WebView history comes back
        // through restoreState in onRestoreInstanceState, and the progress bar is hidden.
        if (savedInstanceState == null && url != null && url.length() > 0) {
            webView.loadUrl(url);
            KeyboardUtils.hideKeyboard(urlEditView);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        // Locking happens here, and the overridden finish then closes the databases and returns
        // the keycode.
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startedFromShortcut) {
                    BigDApp.getInstance().lockApp();
                }
                SecureBrowserActivity.this.finish();
            }
        });
        findViewById(R.id.btnReload).setOnClickListener(new ReloadClickListener());
        KeyboardUtils.hideKeyboard(urlEditView);
        // The browser shortcut is created once, and a flag in private preferences stops it from
        // being created again.
        SharedPreferences prefs = getSharedPreferences("private_vault_pref", MODE_PRIVATE);
        if (!prefs.getBoolean("createdBrowserShortcut", false)) {
            AppUtils.createBrowserShortcut(this);
            prefs.edit().putBoolean("createdBrowserShortcut", true)
                    .apply();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fingerprint is used only on Android M or later, with supported hardware and at least one
     * enrolled fingerprint. An exception thrown during these checks counts as no fingerprint, and
     * the passphrase or pattern screen is used instead.
     */
    private void startFingerprintAuth() {
        FingerprintHelper fingerprintHelper = null;
        boolean hasFingerprint = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper = new FingerprintHelper(this);
            try {
                if (fingerprintHelper.isSupported() && fingerprintHelper.hasEnrolledFingerprints()) {
                    hasFingerprint = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasFingerprint) {
            fingerprintHelper.authenticate(new FingerprintHelper.FingerprintCallback() {
                @Override
                public void onSuccess(String keycode) {
                    // The fingerprint yields a keycode that must pass verifyPassphrase. On failure
                    // a toast is shown and the app's passphrase is cleared. On success the picker
                    // opens and the keycode is kept for later presses and for finish.
                    if (!PatternLockManager.verifyPassphrase(keycode)) {
                        Toast.makeText(SecureBrowserActivity.this, R.string.open_database_failed, Toast.LENGTH_SHORT)
                                .show();
                        BigDApp.getInstance().clearPassphrase();
                    } else {
                        final Intent intent = new Intent(SecureBrowserActivity.this, VaultActivity.class);
                        intent.putExtra("requestUsernamePassword", true);
                        startActivityForResult(intent, 101);
                        SecureBrowserActivity.this.keycode = keycode;
                    }
                }

                @Override
                public void onHelp(int code, String msg) {
                }

                @Override
                public void onError(int code, String msg) {
                    // Only error code 10 falls back to the passphrase or pattern screen. Other
                    // errors and help messages are ignored, and the user stays on the page.
                    if (code == 10) {
                        launchUnlockScreen();
                    }
                }
            });
        } else {
            launchUnlockScreen();
        }
    }

    /**
     * The passphrase screen is preferred over the pattern screen. If neither is set up, nothing is
     * launched and the press has no effect.
     */
    private void launchUnlockScreen() {
        Intent intent = null;
        if (PatternLockManager.isPassphraseEnabled(SecureBrowserActivity.this)) {
            intent = new Intent(this, PassphraseActivity.class);
        } else if (PatternLockManager.isPatternSet(SecureBrowserActivity.this)) {
            intent = new Intent(this, ConfirmPatternActivity.class);
        }
        if (intent != null) {
            intent.putExtra("viewMode", 0);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 returns chosen credentials. If the address field is blank, the vault's URL
        // is loaded, which also hands over the credentials. Otherwise the current page is kept and
        // filled at once.
        if (resultCode == RESULT_OK && requestCode == 101 && data != null) {
            this.password = data.getStringExtra("password");
            this.username = data.getStringExtra("username");
            if (TextUtils.isEmpty(urlEditView.getText().toString().trim())) {
                this.url = data.getStringExtra("url");
                urlEditView.setText(this.url);
                if (this.url != null) {
                    urlEditView.setSelection(this.url.length());
                }
                loadUrlFromInput();
            } else {
                webViewClient.setUsername(this.username);
                webViewClient.setPassword(this.password);
                // The host is taken from the page actually shown, so later pages on that site are
                // filled as well.
                webViewClient.setHost(hostOf(webView.getUrl()));
                autoFillCredentials(webView, this.username, this.password);
            }
        } else if (resultCode == RESULT_OK && requestCode == 100) {
            // Request 100 leaves the entered passphrase in BigDApp. It is verified, the lock
            // settings are copied into PatternLockManager, and the picker opens. The passphrase is
            // cleared from BigDApp in both cases.
            String keycode = BigDApp.getInstance().getPassphrase();
            if (!PatternLockManager.verifyPassphrase(keycode)) {
                Toast.makeText(SecureBrowserActivity.this, R.string.open_database_failed, Toast.LENGTH_SHORT)
                        .show();
            } else {
                PatternLockManager.setPassphraseEnabled(BigDApp.getInstance().isPassphraseEnabled(), SecureBrowserActivity.this);
                PatternLockManager.setPatternSet(BigDApp.getInstance().isPatternSet(), SecureBrowserActivity.this);

                final Intent intent = new Intent(SecureBrowserActivity.this, VaultActivity.class);
                intent.putExtra("requestUsernamePassword", true);
                startActivityForResult(intent, 101);
                SecureBrowserActivity.this.keycode = keycode;
            }
            BigDApp.getInstance().clearPassphrase();
        }
    }

    private void loadUrlFromInput() {
        progressBar.setVisibility(View.VISIBLE);
        String newUrl = urlEditView.getText().toString().trim();
        if (newUrl.length() > 0) {
            this.url = newUrl;
            if (this.url != null && !this.url.startsWith("http://") && !this.url.startsWith("https://")) {
                this.url = "https://" + url;
            }
            webViewClient.setPassword(password);
            webViewClient.setUsername(username);
            webViewClient.setHost(hostOf(url));
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a full-screen view, then steps back in WebView history. Only when
        // neither applies does it reach super, locking the app first if opened from a shortcut.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (chromeClient.hideCustomViewIfShowing()) {
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            if (startedFromShortcut) {
                BigDApp.getInstance().lockApp();
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            KeyboardUtils.hideKeyboard(urlEditView);
            loadUrlFromInput();
            urlEditView.setCursorVisible(false);
            clearButton.setVisibility(View.GONE);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores the page history that onSaveInstanceState stored in the same bundle as the
        // flags.
        webView.restoreState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read in onCreate when savedInstanceState is non-null.
        outState.putBoolean("mStartedFromShortcut", startedFromShortcut);
        outState.putBoolean("mNeedVerifyingKeycode", needVerifyingKeycode);
        outState.putString("mKeycode", keycode);
        webView.saveState(outState);
    }

    private static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getHost();
    }

    // Makes a value safe to place inside a single-quoted JavaScript string.
    private static String escapeJs(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void autoFillCredentials(WebView webView, String username, String password) {
        // Forms are scanned in order, and userIndex resets for each form. Within a form, userIndex
        // follows the most recent text or email field, and the first password field after one ends
        // both loops. In a form of email, text, password, the text field at index 1 is filled and
        // the email field is not. Placeholders are cleared before the values are set. Nothing is
        // filled when no form has such a pair.
        String javascript =
                "javascript:(function() { " +
                        "var formCount = document.forms.length;" +
                        "var formIndex = -1;" +
                        "var userIndex = -1;" +
                        "var passIndex = -1;" +
                        "for(var f = 0; f < formCount; f++)" +
                        "{" +
                        "\tformIndex = f;" +
                        "\tuserIndex = -1;" +
                        "\tpassIndex = -1;" +
                        "\tvar elemCount = document.forms[f].elements.length;" +
                        "\tfor(var e = 0; e < elemCount; e++)" +
                        "\t{" +
                        "\t\tvar type = document.forms[f].elements[e].type;" +
                        "\t\tif (type == 'text' || type =='email') userIndex = e;" +
                        "\t\tif (userIndex >= 0 && passIndex < 0)" +
                        "\t\t\tif (type == 'password')" +
                        "\t\t\t{" +
                        "\t\t\t\tpassIndex = e;" +
                        "\t\t\t\tf = formCount;" +
                        "\t\t\t\tbreak;" +
                        "\t\t\t}" +
                        "\t}" +
                        "}" +
                        "if(userIndex >= 0 && passIndex >= 0)" +
                        "{" +
                        "\tdocument.forms[formIndex].elements[userIndex].placeholder='';" +
                        "\tdocument.forms[formIndex].elements[passIndex].placeholder='';" +
                        "\tdocument.forms[formIndex].elements[userIndex].value='" +
                        escapeJs(username) + "';" +
                        "\tdocument.forms[formIndex].elements[passIndex].value='" +
                        escapeJs(password) + "';" +
                        "}" +
                        "})()";
        // Without evaluateJavascript, the script runs by loading it as a javascript: URL.
        if (supportsJsEvaluation) {
            webView.evaluateJavascript(javascript, null);
        } else {
            webView.loadUrl(javascript);
        }
    }

    @Override
    public void finish() {
        // From a shortcut, the private vault app closes the vault through BigDApp, and other
        // builds close every database in VaultDatabaseManager.
        if (startedFromShortcut) {
            if (AppUtils.isPrivateVaultApp()) {
                BigDApp.getInstance().closeVault();
            } else {
                VaultDatabaseManager.getInstance().closeAll();
            }
        }
        // The keycode is returned only when one was verified here. Otherwise no result is set.
        if (!TextUtils.isEmpty(keycode)) {
            Intent data = new Intent();
            data.putExtra("keycode", keycode);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    private class ReloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            webView.reload();
        }
    }

    /**
     * An inner class, so it shares progressBar and urlEditView with the activity and updates them
     * on every navigation.
     */
    private class BrowserWebViewClient extends WebViewClient {

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setHost(String host) {
            this.host = host;
        }

        private String username;
        private String password;
        private String host;

        public BrowserWebViewClient(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.logDebug(TAG, "onPageFinished, url=" + url);
            // Host comparison ignores case, so a redirect to another host gets no credentials. The
            // progress bar is hidden whether or not a fill happens.
            if (host != null && host.equalsIgnoreCase(hostOf(url))) {
                autoFillCredentials(view, username, password);
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.logDebug(TAG, "onPageStarted, url=" + url);
            progressBar.setVisibility(View.VISIBLE);
            // The address field shows every page that starts loading, redirects included.
            urlEditView.setText(url);
            KeyboardUtils.hideKeyboard(urlEditView);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logDebug(TAG, "shouldOverrideUrlLoading, url=" + url);
            progressBar.setVisibility(View.VISIBLE);
            // Every link opens in this WebView, and returning true stops the system from handling
            // it a second time.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Shows full-screen content from the page in customViewContainer in place of defaultLayout,
     * adding fullscreen and keep-screen-on window flags until it is hidden.
     */
    private class BrowserChromeClient extends WebChromeClient {

        private View defaultLayout;
        private View customView;
        private CustomViewCallback customViewCallback;
        private ViewGroup customViewContainer;
        private Window window;

        public BrowserChromeClient(View defaultLayout, ViewGroup customViewContainer, Window window) {
            this.defaultLayout = defaultLayout;
            this.customViewContainer = customViewContainer;
            this.window = window;
        }

        public boolean hideCustomViewIfShowing() {
            // Reports whether a view was showing before the hide, so the back key is consumed only
            // when something was closed.
            boolean status = customView != null;
            onHideCustomView();
            return status;
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no view is showing, which lets hideCustomViewIfShowing call it
            // without checking first.
            if (customView == null) {
                return;
            }

            customViewContainer.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            defaultLayout.setVisibility(View.VISIBLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            customView = null;
            // The callback is told last, after the layout and flags are restored.
            customViewCallback.onCustomViewHidden();
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Together with onPageFinished, this hides the progress bar once loading reaches 100.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A show request while a view is already shown closes the current one and drops the
            // new view without storing its callback.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customViewCallback = callback;
            customView = view;
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            defaultLayout.setVisibility(View.GONE);
            customViewContainer.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            customViewContainer.setVisibility(View.VISIBLE);
        }
    }
}
