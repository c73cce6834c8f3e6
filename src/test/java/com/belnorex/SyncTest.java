/*
 * Exercises Drive sync end to end. Each test builds a vault through the file browser, signs in
 * from the vault settings, and waits on BigDApp's syncing flag and the cloud database time before
 * checking what DriveStandIn holds on disk. The server keeps each cloud item's metadata as a .meta
 * properties file under files/, which cloudTitles reads to learn what was uploaded or deleted.
 * newDevice wipes the app's databases, folder, preferences and session but keeps the cloud folder,
 * so a later sign-in plays a second device on the same account.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.FileUtils;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.database.CacheDatabaseHelper;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.model.BaseSyncedInfo;
import com.belnorex.model.SyncedFile;
import com.belnorex.sync.SyncManager;
import com.belnorex.sync.UploadFileService;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import drivestandin.DriveStandIn;
import norvania.rarzip7ziptar.R;

/** Drive sync against the Drive stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A fresh folder for each test, so no cloud files carry over between tests.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();
    private DriveStandIn drive;
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void startDrive() throws Exception {
        // Both drive.url and updates.url point at this one server, and they are set before the
        // test launches any activity.
        drive = new DriveStandIn(cloud.getRoot(), 0);
        drive.start();
        System.setProperty("drive.url", drive.url());
        System.setProperty("updates.url", drive.url());
    }

    @After
    public void stopDrive() {
        // Clearing the properties keeps a later test from reaching the stopped server's address.
        drive.stop();
        System.clearProperty("drive.url");
        System.clearProperty("updates.url");
    }

    /** Titles of the files the cloud holds. */
    private List<String> cloudTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        // Only .meta files are read; each holds the title of one cloud item, folders included.
        File[] metas = new File(cloud.getRoot(), "files").listFiles((d, n) -> n.endsWith(".meta"));
        for (File meta : metas) {
            Properties p = new Properties();
            try (java.io.InputStream in = Files.newInputStream(meta.toPath())) {
                p.load(in);
            } catch (java.nio.file.NoSuchFileException deletedMeanwhile) {
                continue;
            }
            titles.add(p.getProperty("title"));
        }
        return titles;
    }

    /**
     * Each call builds a new VaultActivity, so its list reflects the local database as it stands
     * now.
     */
    private static VaultActivity openVault() {
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        AppDriver.settle();
        return vault;
    }

    /** Vault settings opened from the vault's menu, and the user signs in there. */
    private static VaultSettingsActivity signIn(VaultActivity vault) {
        shadowOf(vault).clickMenuItem(R.id.action_settings);
        VaultSettingsActivity settings = AppDriver.answerLater(vault, VaultSettingsActivity.class);
        settings.findViewById(R.id.signInView).performClick();
        // The sign-in click must start an activity for result with the sign-in action; that same
        // intent is then returned as a successful result and as its data, which completes the
        // sign-in.
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(settings).receiveResult(signIn.intent, android.app.Activity.RESULT_OK, signIn.intent);
        return settings;
    }

    /** Signs in and lets the first sync finish. */
    private static VaultSettingsActivity signInAndSync(VaultActivity vault) {
        VaultSettingsActivity settings = signIn(vault);
        // Both must hold: a cloud database time above zero shows that a sync reached the cloud
        // database, and the flag being off shows that no sync is still running.
        AppDriver.until("sync", () -> !BigDApp.getInstance().isSyncing() && SyncManager.getCloudDbModifiedTime() > 0);
        return settings;
    }

    /** The same account on another device: nothing of this one's app data is left. */
    private static void newDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Databases are closed before their files are deleted, so no open handle keeps using them.
        VaultDatabaseManager.getInstance().closeAll();
        CacheDatabaseHelper.getInstance().closeDatabase();
        FileUtils.deleteRecursively(new File(FileUtils.getAppFolderPath()));
        app.getDatabasePath("cache_vault.db").delete();
        // The listed preference files and the package's default preferences file are emptied with
        // commit, so the clear is written before the next launch.
        for (String prefs : new String[]{"sync_manager_pref", "private_vault_pref", "vault_pref", "fingerprint_pref",
                "gms_signin_standin", app.getPackageName() + "_preferences"}) {
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        SyncManager.logout();
        BigDApp.getInstance().clearSession();
    }

    /**
     * Writes one file to storage, sets up the vault with the passphrase and hides that file, all
     * before any sign-in.
     */
    private MainActivity vaultWith(String passphrase, String fileName, String text) throws Exception {
        Files.write(new File(root, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
        MainActivity main = AppDriver.launch();
        VaultGateTest.setUpWithPassphrase(main, passphrase);
        AppDriver.row(main, fileName).findViewById(R.id.hide).performClick();
        AppDriver.settle();
        return main;
    }

    @Test
    public void signInThenFirstSyncUploadsTheVault() throws Exception {
        vaultWith("cloud pass", "plan.txt", "the plan");
        VaultSettingsActivity settings = signInAndSync(openVault());
        List<String> titles = cloudTitles();
        // The first sync creates the vault folder, uploads the cloud database, and uploads the
        // hidden file under its textId as title, marking it uploaded.
        assertTrue(titles.toString(), titles.contains("RarZipTar7Zip_Vault"));
        assertTrue(titles.contains("cloud_vault.db"));
        SyncedFile hidden = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase()).search("plan", 0, 10).get(0);
        assertTrue(titles.contains(hidden.textId));
        assertEquals("uploaded", hidden.status);
        assertEquals("vault.user@localhost", ((android.widget.TextView) settings.findViewById(R.id.mailView)).getText().toString());
        // A settings screen opened afresh shows the last sync time, which ends in GMT.
        VaultSettingsActivity reopened = Robolectric.buildActivity(VaultSettingsActivity.class).setup().get();
        assertTrue(((android.widget.TextView) reopened.findViewById(R.id.lastSyncView)).getText().toString().endsWith(" GMT"));

        // Logging out shows the sign-in row again and clears the signed-in state.
        settings.findViewById(R.id.logoutButton).performClick();
        assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.signInView).getVisibility());
        assertFalse(SyncManager.isSignedIn());
    }

    @Test
    public void anotherDeviceGetsTheFilesOpensCloudOnlyContentAndSeesDeletes() throws Exception {
        vaultWith("shared pass", "photo.txt", "from device A");
        signInAndSync(openVault());

        newDevice();
        MainActivity main = AppDriver.launch();
        VaultGateTest.setUpWithPassphrase(main, "shared pass");
        VaultActivity vault = openVault();
        // Before this device signs in its vault is empty, so only the sync can bring the file.
        assertTrue(AppDriver.names(vault).isEmpty());
        VaultSettingsActivity settings = signInAndSync(vault);
        // back from the settings, the vault lists what the first sync pulled down
        settings.finish();
        shadowOf(vault).receiveResult(new Intent(vault, VaultSettingsActivity.class), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        AppDriver.settle();
        assertTrue(AppDriver.names(vault).toString(), AppDriver.names(vault).contains("photo.txt"));
        // Tapping the pulled-down row starts the editor on a file holding device A's text.
        AppDriver.tap(vault, "photo.txt");
        Intent editor = shadowOf(vault).getNextStartedActivity();
        assertEquals("from device A", new String(Files.readAllBytes(new File(editor.getStringExtra("path")).toPath()),
                StandardCharsets.UTF_8));

        // The textId is read before the delete, while the entry can still be found by search.
        String textId = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase())
                .search("photo", 0, 10).get(0).textId;
        AppDriver.row(vault, "photo.txt").findViewById(R.id.trash).performClick();
        AppDriver.confirm();
        // The poll waits until the cloud no longer lists the file and no sync is running; a
        // checked exception from cloudTitles is rethrown unchecked.
        AppDriver.until("delete synced", () -> {
            try {
                return !cloudTitles().contains(textId) && !BigDApp.getInstance().isSyncing();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // A third fresh device syncs the same account and must not list the deleted file.
        newDevice();
        main = AppDriver.launch();
        VaultGateTest.setUpWithPassphrase(main, "shared pass");
        signInAndSync(openVault());
        VaultActivity third = openVault();
        assertFalse(AppDriver.names(third).contains("photo.txt"));
    }

    @Test
    public void aPassphraseChangedElsewhereIsAskedForAndAdopted() throws Exception {
        vaultWith("first pass", "a.txt", "a");
        signInAndSync(openVault());
        newDevice();
        MainActivity main = AppDriver.launch();
        // This device sets a passphrase different from the one the cloud vault was made with.
        VaultGateTest.setUpWithPassphrase(main, "other pass");
        VaultSettingsActivity settings = signIn(openVault());
        // The sign-in sync finds the mismatch and shows the password_changed_msg dialog, which is
        // confirmed to move on.
        AppDriver.until("password prompt", () -> settings.getString(R.string.password_changed_msg).equals(
                AppDriver.lastDialogText()));
        AppDriver.confirm();
        PassphraseActivity ask = AppDriver.answer(settings, PassphraseActivity.class, screen -> AppDriver.enterPassphrase(screen, "first pass"));
        // The passphrase screen must be started with viewMode 4.
        assertEquals(4, ask.getIntent().getIntExtra("viewMode", -1));
        AppDriver.until("resync", () -> !BigDApp.getInstance().isSyncing());
        // After the resync the local check accepts the hash of the cloud's passphrase and rejects
        // the one this device first set, so the cloud's passphrase has been adopted.
        assertTrue(VaultDatabaseManager.getInstance().verifyLocalPassword(DigestUtils.hash("first pass")));
        assertFalse(VaultDatabaseManager.getInstance().verifyLocalPassword(DigestUtils.hash("other pass")));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheSyncGoesOn() throws Exception {
        vaultWith("token pass", "t.txt", "t");
        VaultSettingsActivity settings = signInAndSync(openVault());
        // a second sync finds the cloud database by search and keeps its id
        Files.write(new File(root, "s.txt").toPath(), "s".getBytes(StandardCharsets.UTF_8));
        new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase()).importPath(new File(root, "s.txt").getPath(), false, true);
        // before is read ahead of the sync, so a larger cloud database time afterwards proves that
        // the second sync wrote the cloud database.
        long before = SyncManager.getCloudDbModifiedTime();
        new com.belnorex.sync.SyncTask(settings).execute(true);
        AppDriver.until("second sync", () -> SyncManager.getCloudDbModifiedTime() > before && !BigDApp.getInstance().isSyncing());
        long first = SyncManager.getCloudDbModifiedTime();
        // With the stored token replaced, the next sync must still write the cloud database, and
        // afterwards the stored token equals local.vault.user@localhost.
        SyncManager.setToken("expired");
        Files.write(new File(root, "u.txt").toPath(), "u".getBytes(StandardCharsets.UTF_8));
        new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase()).importPath(new File(root, "u.txt").getPath(), false, true);
        new com.belnorex.sync.SyncTask(settings).execute(true);
        AppDriver.until("sync with a new token", () -> SyncManager.getCloudDbModifiedTime() > first && !BigDApp.getInstance().isSyncing());
        assertEquals("local.vault.user@localhost", SyncManager.getToken());
    }

    @Test
    public void anUploadedFolderShowsItsSyncIconWhileAnotherFileWaits() throws Exception {
        // Album holds one file and is hidden after two.txt, so the vault has an uploaded folder
        // beside an uploaded file.
        AppDriver.write(new File(root, "Album/one.txt"), "1");
        MainActivity main = vaultWith("icon pass", "two.txt", "2");
        AppDriver.row(main, "Album").findViewById(R.id.hide).performClick();
        AppDriver.settle();
        signInAndSync(openVault());
        AppDriver.write(new File(root, "waiting.txt"), "w");
        // waiting.txt is imported after the sync and so waits for upload, while Album, already
        // synced, must show its sync icon.
        new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase()).importPath(new File(root, "waiting.txt").getPath(), false, true);
        VaultActivity vault = openVault();
        assertEquals(android.view.View.VISIBLE, AppDriver.row(vault, "Album").findViewById(R.id.syncIcon).getVisibility());
    }

    @Test
    public void onWifiTheUploadServiceFinishesPendingDeletes() throws Exception {
        vaultWith("wifi pass", "w.txt", "w");
        signInAndSync(openVault());
        SyncedFile uploaded = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase()).search("w", 0, 10).get(0);
        assertTrue(cloudTitles().contains(uploaded.textId));
        // a delete that a sync could not finish waits in the cache
        BaseSyncedInfo pending = new BaseSyncedInfo();
        // The entry copies the uploaded file's textId and cloud file id and is saved with status
        // deleted through the cache file DAO.
        pending.textId = uploaded.textId;
        pending.cloudFileId = uploaded.cloudFileId;
        pending.status = "deleted";
        CacheDatabaseHelper.getInstance().getCacheFileDao().saveOrUpdate(pending);

        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected wifi network is registered and made active before the connectivity
        // broadcast, so the receiver finds wifi active.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(org.robolectric.shadows.ShadowNetwork.newInstance(7), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        AppDriver.settle();
        Intent start;
        // Started services are drained until the upload service appears; assertNotNull fails the
        // test if the queue runs out first.
        do {
            start = shadowOf(app).getNextStartedService();
            assertNotNull(start);
        } while (!UploadFileService.class.getName().equals(start.getComponent().getClassName()));
        // Robolectric only records the start, so the service is built from that intent and given
        // one start command by hand.
        Robolectric.buildService(UploadFileService.class, start).create().startCommand(0, 1);
        AppDriver.until("pending delete done", () -> {
            try {
                return !cloudTitles().contains(uploaded.textId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void updateFilesAreStoredAtStart() throws Exception {
        // The update files are placed under updates/vault in the server's folder before the app
        // launches.
        File updates = new File(cloud.getRoot(), "updates/vault");
        updates.mkdirs();
        Files.write(new File(updates, "metadata.json").toPath(), "{\"templateUpdatedTime\":\"10:00 01/02/2024\"}".getBytes());
        Files.write(new File(updates, "templates.json").toPath(), "[{\"name\":\"mail\"}]".getBytes());
        Files.write(new File(updates, "refunded-orders.json").toPath(), "[\"order-1\"]".getBytes());
        MainActivity main = AppDriver.launch();
        android.content.SharedPreferences prefs = main.getSharedPreferences("templatePref", 0);
        // The updates arrive after launch, so the test waits until both the refunded order ids and
        // the template are stored in templatePref.
        AppDriver.until("updates", () -> prefs.contains("refundedOrderIds") && prefs.contains("template"));
        assertEquals("[{\"name\":\"mail\"}]", prefs.getString("template", null));
        // The template is stored as the raw JSON text, and the update time is copied from the
        // metadata's templateUpdatedTime.
        assertEquals("10:00 01/02/2024", prefs.getString("templateUpdatedTime", null));
    }
}
