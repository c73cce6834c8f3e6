/*
 * Covers four screens reached from the app: the secure browser fed with logins from the vault, the
 * installed-app picker, the custom-field editor and the audio recorder. The browser test starts
 * from MainActivity, sets up a vault with a passphrase, and saves four PasswordRow records sharing
 * one itemId as a single website login. The browser opened from the file browser then pulls that
 * login through its password button, the vault list and, the first time, the passphrase screen.
 * The other tests build their activity directly after AppDriver.host() and check the result intent
 * or the views it leaves.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorex.crypto.AppUtils;
import com.belnorex.data.PasswordRowDao;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.model.AppInfo;
import com.belnorex.model.PasswordRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import norvania.rarzip7ziptar.AudioRecordActivity;
import norvania.rarzip7ziptar.R;

/** The secure browser with logins from the vault, and the app picker, custom field and audio screens. */
@RunWith(RobolectricTestRunner.class)
public class BrowserAndToolsTest {

    /**
     * Builds one field of a website login; rows are grouped by itemId, and textId joins itemId and
     * the field name, e.g. site1-username. The value goes through AppUtils.applyPlainValue, and
     * the tests read values back with getPlainValue.
     */
    private static PasswordRow row(String itemId, String name, String value) throws Exception {
        PasswordRow row = new PasswordRow();
        row.itemId = itemId;
        row.name = name;
        row.textId = itemId + "-" + name;
        row.categoryId = PasswordRow.WEBSITE_CATEGORY;
        row.status = "active";
        AppUtils.applyPlainValue(row, value);
        return row;
    }

    /** The browser started from the file browser, its password button and the unlock it asks for. */
    private static SecureBrowserActivity pickLogin(String pageUrl) throws Exception {
        MainActivity main = AppDriver.launch();
        VaultGateTest.setUpWithPassphrase(main, "web pass");
        // Rows are saved only after setUpWithPassphrase, through the local database held by
        // VaultDatabaseManager, so they belong to the vault just set up.
        new PasswordRowDao(VaultDatabaseManager.getInstance().getLocalDatabase()).saveAll(Arrays.asList(
                row("site1", "title", "Local site"), row("site1", "username", "alice"),
                row("site1", "password", "s3cret"), row("site1", "url", pageUrl)));
        main.findViewById(R.id.browserView).performClick();
        // answerLater hands back the browser activity started from main.
        SecureBrowserActivity browser = AppDriver.answerLater(main, SecureBrowserActivity.class);
        return browser;
    }

    /** The password button; the first time in a browser session it asks to unlock. */
    private static void passwordButton(SecureBrowserActivity browser, boolean unlock) {
        // With unlock true, the passphrase screen is answered with the same passphrase used at
        // setup.
        browser.findViewById(R.id.btnPassword).performClick();
        if (unlock) {
            AppDriver.answer(browser, PassphraseActivity.class, screen -> AppDriver.enterPassphrase(screen, "web pass"));
        }
        // Every vault row whose nameView reads "Local site" is clicked; rows without a nameView
        // are skipped.
        AppDriver.answer(browser, VaultActivity.class, vault -> {
            ListView list = vault.findViewById(R.id.listView);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View view = list.getAdapter().getView(i, null, list);
                TextView name = view.findViewById(R.id.nameView);
                if (name != null && "Local site".equals(name.getText().toString())) {
                    view.performClick();
                }
            }
        });
    }

    @Test
    public void emptyBarLoadsThePickedLoginsPageThenAFilledPageGetsTheCredentials() throws Exception {
        String url = "http://127.0.0.1/login.html";
        SecureBrowserActivity browser = pickLogin(url);
        // First press, with the URL bar empty: the browser must load the picked login's URL and
        // put it in the bar.
        passwordButton(browser, true);
        WebView web = browser.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(url, ((EditText) browser.findViewById(R.id.urlEditView)).getText().toString());

        // Second press in the same session needs no unlock; with the page loaded, the login is
        // filled by script instead of navigation.
        passwordButton(browser, false);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The script is the assertion message, so a failure prints it; it must start with
        // "javascript:" and carry both username and password.
        assertTrue(script, script.startsWith("javascript:") && script.contains("alice") && script.contains("s3cret"));
    }

    @Test
    public void appPickerFiltersAndReturnsTheAppWithItsIcon() {
        AppDriver.host();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Registers two launcher activities and sets their labels directly on the package info, so
        // the picker lists exactly these two apps.
        for (String[] a : new String[][]{{"org.maps", "Mäps"}, {"org.notes", "Notes"}}) {
            ComponentName c = new ComponentName(a[0], a[0] + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
            android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(a[0]);
            info.applicationInfo.nonLocalizedLabel = a[1];
            info.activities[0].nonLocalizedLabel = a[1];
        }
        InstalledAppActivity picker = Robolectric.buildActivity(InstalledAppActivity.class).setup().get();
        AppDriver.settle();
        // The query "MAPS" must leave exactly one row, and that row must be org.maps.
        picker.onQueryTextChange("MAPS");
        ListView list = picker.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppInfo chosen = shadowOf(picker).getResultIntent().getParcelableExtra("installedApp");
        assertEquals("org.maps", chosen.packName);
        // The icon is returned as a file path, and the picker must have written a non-empty file
        // there.
        assertTrue(new File(chosen.icon).length() > 0);
    }

    @Test
    public void customFieldSavesWithTheRightMonthAndABlankNameKeepsTheScreen() {
        AppDriver.host();
        AddMoreFieldActivity field = Robolectric.buildActivity(AddMoreFieldActivity.class).setup().get();
        // Saving with a blank name must leave the screen open.
        shadowOf(field).clickMenuItem(R.id.action_save);
        assertFalse(field.isFinishing());

        ((EditText) field.findViewById(R.id.fieldName)).setText("PIN code");
        ((EditText) field.findViewById(R.id.fieldValue)).setText("4321");
        shadowOf(field).clickMenuItem(R.id.action_save);
        // A filled name and value come back as a PasswordRow in the "passwordRow" extra.
        PasswordRow saved = shadowOf(field).getResultIntent().getParcelableExtra("passwordRow");
        assertEquals("PIN code", saved.name);
        assertEquals("4321", saved.getPlainValue());

        AddMoreFieldActivity date = Robolectric.buildActivity(AddMoreFieldActivity.class).setup().get();
        date.findViewById(R.id.fieldTypeLayout).performClick();
        AppDriver.settle();
        android.app.Dialog types = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The type dialog may be either AlertDialog class, so both are handled.
        ListView typeList = types instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) types).getListView()
                : ((android.app.AlertDialog) types).getListView();
        // The test relies on position 4 of the type list being the type whose value is taken from
        // dateValueView.
        typeList.performItemClick(null, 4, 4);
        AppDriver.settle();
        ((EditText) date.findViewById(R.id.fieldName)).setText("Birthday");
        ((DatePicker) date.findViewById(R.id.dateValueView)).updateDate(2024, 0, 15);
        shadowOf(date).clickMenuItem(R.id.action_save);
        PasswordRow birthday = shadowOf(date).getResultIntent().getParcelableExtra("passwordRow");
        assertEquals("2024-01-15", birthday.getPlainValue());
    }

    @Test
    public void audioIsRecordedAndSavedAsAFileUri() {
        AppDriver.host();
        // RECORD_AUDIO is granted up front so the first click records instead of asking for
        // permission.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AudioRecordActivity recorder = Robolectric.buildActivity(AudioRecordActivity.class).setup().get();
        TextView record = recorder.findViewById(R.id.recordButton);
        record.performClick();
        // The first click starts recording and relabels the button as stop; the second stops it
        // and shows the play controls.
        assertEquals(recorder.getString(R.string.stop), record.getText().toString());
        record.performClick();
        assertEquals(android.view.View.VISIBLE, recorder.findViewById(R.id.playLayout).getVisibility());
        shadowOf(recorder).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Uri saved = shadowOf(recorder).getResultIntent().getData();
        // The saved recording comes back as a file: URI ending in .3gp.
        assertEquals("file", saved.getScheme());
        assertTrue(saved.getPath().endsWith(".3gp"));
    }
}
