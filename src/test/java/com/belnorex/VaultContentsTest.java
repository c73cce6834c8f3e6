/*
 * Covers the vault's life cycle for files hidden from the file browser: hiding, opening,
 * exporting, deleting, renaming, new folders, the free limit, secret-word hiding, camera capture
 * and folder browsing. The hide helper sets up the vault and hides the named rows one at a time.
 * openVault builds a fresh VaultActivity whose list reflects the database at that moment, and
 * files counts vault entries straight from the local database. Tests check both the screen,
 * through AppDriver.names, and the storage and database underneath it.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.belnorex.data.SyncedFileDao;
import com.belnorex.database.VaultDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import norvania.rarzip7ziptar.R;

/** Hiding files into the vault from the file browser, and what the vault screen does with them. */
@RunWith(RobolectricTestRunner.class)
public class VaultContentsTest {
    private final File root = Environment.getExternalStorageDirectory();

    /** A vault set up with a passphrase, then the row's swipe "hide". */
    private MainActivity hide(String... names) {
        MainActivity main = AppDriver.launch();
        VaultGateTest.setUpWithPassphrase(main, "vault pass");
        for (String name : names) {
            // Each hide is settled before the next row is looked up, so the browser list is
            // current for the next name; with no names only the vault setup runs.
            AppDriver.row(main, name).findViewById(R.id.hide).performClick();
            AppDriver.settle();
        }
        return main;
    }

    private static VaultActivity openVault() {
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        AppDriver.settle();
        return vault;
    }

    private static int files() {
        // Counts files in the local vault database, apart from any screen.
        return new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase()).countFiles();
    }

    @Test
    public void hiddenFileLeavesStorageAndOpensDecryptedFromTheVault() throws Exception {
        AppDriver.write(new File(root, "diary.txt"), "dear diary");
        MainActivity main = hide("diary.txt");
        // Hiding removes the file from storage and from the browser list, and adds exactly one
        // vault entry.
        assertFalse(new File(root, "diary.txt").exists());
        assertFalse(AppDriver.names(main).contains("diary.txt"));
        assertEquals(1, files());

        VaultActivity vault = openVault();
        assertTrue(AppDriver.names(vault).toString(), AppDriver.names(vault).contains("diary.txt"));
        AppDriver.tap(vault, "diary.txt");
        // Tapping a text file starts EditTextActivity with a path extra whose file holds the
        // original text.
        Intent editor = shadowOf(vault).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("dear diary", new String(Files.readAllBytes(new File(editor.getStringExtra("path")).toPath()),
                StandardCharsets.UTF_8));
        // Finishing the vault deletes that opened copy.
        vault.finish();
        assertFalse(new File(editor.getStringExtra("path")).exists());
    }

    @Test
    public void exportPutsTheFileBackAndRemovesItFromTheVault() throws Exception {
        AppDriver.write(new File(root, "tax.pdf"), "numbers");
        hide("tax.pdf");
        VaultActivity vault = openVault();
        AppDriver.row(vault, "tax.pdf").findViewById(R.id.export).performClick();
        AppDriver.settle();
        // Export writes the original bytes back to the same path in storage and removes both the
        // vault entry and the row.
        assertEquals("numbers", new String(Files.readAllBytes(new File(root, "tax.pdf").toPath()), StandardCharsets.UTF_8));
        assertEquals(0, files());
        assertFalse(AppDriver.names(vault).contains("tax.pdf"));
    }

    @Test
    public void exportingAFolderPutsItsSubfoldersBackInside() throws Exception {
        AppDriver.write(new File(root, "Trip/day1.jpg"), "1");
        AppDriver.write(new File(root, "Trip/notes/plan.txt"), "p");
        hide("Trip");
        VaultActivity vault = openVault();
        AppDriver.row(vault, "Trip").findViewById(R.id.export).performClick();
        AppDriver.settle();
        // The nested notes folder comes back inside Trip, not flattened beside day1.jpg.
        assertEquals("1", new String(Files.readAllBytes(new File(root, "Trip/day1.jpg").toPath()), StandardCharsets.UTF_8));
        assertEquals("p", new String(Files.readAllBytes(new File(root, "Trip/notes/plan.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileNoAppViewsIsReportedAndItsDecryptedCopyRemoved() throws Exception {
        AppDriver.write(new File(root, "blob.qqq"), "raw");
        hide("blob.qqq");
        VaultActivity vault = openVault();
        AppDriver.tap(vault, "blob.qqq");
        // A file type no app handles gets the no_app_to_view toast, and no copy of it is left in
        // FileUtils.tempDir.
        assertEquals(vault.getString(R.string.no_app_to_view), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(new File(com.belnorex.crypto.FileUtils.tempDir, "blob.qqq").exists());
    }

    @Test
    public void deleteRenameAndNewFolder() throws Exception {
        AppDriver.write(new File(root, "a.jpg"), "a");
        AppDriver.write(new File(root, "b.jpg"), "b");
        hide("a.jpg", "b.jpg");
        VaultActivity vault = openVault();
        AppDriver.row(vault, "a.jpg").findViewById(R.id.trash).performClick();
        // Trash asks for confirmation; after it the row is gone and one entry remains.
        AppDriver.confirm();
        assertFalse(AppDriver.names(vault).contains("a.jpg"));
        assertEquals(1, files());

        AppDriver.row(vault, "b.jpg").findViewById(R.id.edit).performClick();
        // The edit button opens a text prompt, and the typed name replaces the row's name.
        AppDriver.answerInput("renamed.jpg");
        assertTrue(AppDriver.names(vault).contains("renamed.jpg"));

        shadowOf(vault).clickMenuItem(R.id.action_add);
        AppDriver.settle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppDriver.settle();
        AppDriver.answerInput("Trips");
        assertTrue(AppDriver.names(vault).contains("Trips"));

        // A fresh vault screen shows that the delete, rename and new folder persisted, not just
        // the first screen's list.
        VaultActivity again = openVault();
        assertTrue(AppDriver.names(again).contains("renamed.jpg"));
        assertTrue(AppDriver.names(again).contains("Trips"));
        assertFalse(AppDriver.names(again).contains("a.jpg"));
    }

    @Test
    public void theFreeVaultHoldsFifteenFilesThenOffersTheUpgrade() throws Exception {
        // Sixteen files are written and then hidden in order, f0 to f15.
        for (int i = 0; i < 16; i++) {
            AppDriver.write(new File(root, "f" + i + ".dat"), "x" + i);
        }
        String[] names = new String[16];
        for (int i = 0; i < 16; i++) {
            names[i] = "f" + i + ".dat";
        }
        MainActivity main = hide(names);
        // Only fifteen are taken: the sixteenth, f15.dat, stays in storage, and the upgrade offer
        // is the latest dialog shown.
        assertEquals(15, files());
        assertTrue(new File(root, "f15.dat").exists());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.proButton) != null);
    }

    @Test
    public void secretWordHidingIsForPaidUsersAndTheWordShowsTheFileAgain() throws Exception {
        AppDriver.write(new File(root, "letter.doc"), "l");
        hide("letter.doc");
        VaultActivity vault = openVault();
        AppDriver.row(vault, "letter.doc").findViewById(R.id.hide).performClick();
        AppDriver.settle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(vault.getString(R.string.get_pro), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.names(vault).contains("letter.doc"));

        // Owning the private_vault_silver product unlocks the feature; the finally block clears it
        // so later tests start unpaid.
        com.android.billingclient.api.Purchases.own("private_vault_silver");
        try {
            AppDriver.row(vault, "letter.doc").findViewById(R.id.hide).performClick();
            AppDriver.settle();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.settle();
            // The file hides behind the word rosebud: it leaves the list, shows when the search
            // text equals that word, and hides again on an empty query.
            AppDriver.answerInput("rosebud");
            assertFalse(AppDriver.names(vault).contains("letter.doc"));
            vault.onQueryTextChange("rosebud");
            assertTrue(AppDriver.names(vault).contains("letter.doc"));
            vault.onQueryTextChange("");
            assertFalse(AppDriver.names(vault).contains("letter.doc"));
        } finally {
            com.android.billingclient.api.Purchases.clear();
        }
    }

    @Test
    public void aPhotoTakenFromTheVaultIsHidden() throws Exception {
        // Called with no names, hide only sets up the vault, which starts empty.
        hide();
        VaultActivity vault = openVault();
        shadowOf(vault.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(vault).clickMenuItem(R.id.action_add);
        AppDriver.settle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AppDriver.settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the picture where it was asked to
        android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = vault.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        }
        // The result carries no data intent, since the picture is already at the output uri; the
        // vault then holds one file whose name ends in .jpg.
        shadowOf(vault).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
        AppDriver.settle();
        assertEquals(1, files());
        assertTrue(AppDriver.names(vault).stream().anyMatch(n -> n.endsWith(".jpg")));
    }

    @Test
    public void hiddenFoldersBrowseWithParentRowBackAndHomeAndSearchFilters() throws Exception {
        AppDriver.write(new File(root, "Trip/day1.jpg"), "1");
        AppDriver.write(new File(root, "Trip/notes/plan.txt"), "p");
        AppDriver.write(new File(root, "solo.txt"), "s");
        hide("Trip", "solo.txt");
        VaultActivity vault = openVault();
        assertTrue(AppDriver.names(vault).containsAll(java.util.Arrays.asList("Trip", "solo.txt")));
        AppDriver.tap(vault, "Trip");
        // Inside a folder the first row is the .. parent entry, followed by the folder's children.
        assertEquals("..", AppDriver.names(vault).get(0));
        assertTrue(AppDriver.names(vault).containsAll(java.util.Arrays.asList("notes", "day1.jpg")));
        AppDriver.tap(vault, "notes");
        assertTrue(AppDriver.names(vault).contains("plan.txt"));
        // Back goes up one level to Trip, and the home view returns to the vault root.
        vault.onBackPressed();
        AppDriver.settle();
        assertTrue(AppDriver.names(vault).contains("day1.jpg"));
        vault.findViewById(R.id.homeView).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.names(vault).contains("solo.txt"));
        // The search ignores case: SOL leaves exactly solo.txt in the list.
        vault.onQueryTextChange("SOL");
        assertEquals(java.util.Arrays.asList("solo.txt"), AppDriver.names(vault));
    }
}
