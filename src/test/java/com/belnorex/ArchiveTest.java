/*
 * Drives archive extraction and compression end to end from MainActivity's file list under
 * Robolectric, using AppDriver to launch the app and wait for background work. Each test writes
 * its input under external storage and answers the folder picker by feeding a result intent
 * straight back to the activity. It then waits until the expected output exists and no progress
 * dialog shows before checking contents. Inputs come from zip4j, commons-compress, bundled rar
 * fixtures, or an external 7z command, and tests that run 7z need it on the path.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import norvania.rarzip7ziptar.R;

/** Extract and compress from the file browser, through FileService and the 7-Zip tasks. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Robolectric's external storage root; every input and output in these tests lives below it.
     */
    private final File root = Environment.getExternalStorageDirectory();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Taps the row's Extract button and answers the folder picker as the user would. */
    private static void extract(MainActivity activity, String name, String folder, String password) {
        AppDriver.row(activity, name).findViewById(R.id.selectView).performClick();
        // The picker is never run: its intent is taken from the started-for-result queue and
        // answered at once.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BrowseFolderActivity.class.getName(), picker.getComponent().getClassName());
        // The answer copies the picker's own filePath extra and adds the destination folder and
        // password as extractedFolder and password.
        Intent result = new Intent().putExtra("filePath", picker.getStringExtra("filePath"))
                .putExtra("extractedFolder", folder).putExtra("password", password);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    /**
     * Builds Secret.ZIP holding a.txt and sub/b.txt, deflated and AES-256 encrypted. The
     * extraction tests only pass if the upper-case .ZIP name is still handled as a zip.
     */
    private static File zipWithPassword(File dir, String password) throws Exception {
        File src = new File(dir, "src");
        AppDriver.write(new File(src, "a.txt"), "alpha");
        AppDriver.write(new File(src, "sub/b.txt"), "beta");
        File zip = new File(dir, "Secret.ZIP");
        ZipParameters params = new ZipParameters();
        params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        params.setEncryptFiles(true);
        params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        params.setPassword(password);
        // Without the root folder, entries are stored as a.txt and sub/b.txt rather than under
        // src/.
        params.setIncludeRootFolder(false);
        new ZipFile(zip).createZipFileFromFolder(src, params, false, 0);
        return zip;
    }

    @Test
    public void extractsAnAesZipWithItsPassword() throws Exception {
        zipWithPassword(root, "secret");
        MainActivity activity = AppDriver.launch();
        extract(activity, "Secret.ZIP", root.getPath(), "secret");
        // Output lands in a folder named after the archive without its extension, inside the
        // chosen destination.
        File out = new File(root, "Secret");
        // Existing files are not enough: the progress dialog must also be gone, so the job has
        // finished before the list is read.
        AppDriver.until("zip extracted", () -> new File(out, "a.txt").exists() && new File(out, "sub/b.txt").exists()
                && AppDriver.isIdle(activity));
        assertEquals("alpha", read(new File(out, "a.txt")));
        assertEquals("beta", read(new File(out, "sub/b.txt")));
        assertTrue(AppDriver.names(activity).contains("Secret"));
    }

    @Test
    public void wrongZipPasswordIsReported() throws Exception {
        zipWithPassword(root, "secret");
        MainActivity activity = AppDriver.launch();
        extract(activity, "Secret.ZIP", root.getPath(), "nope");
        // A wrong password must end with the password_incorrect text in the latest dialog.
        AppDriver.until("an answer", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && AppDriver.lastDialogText().equals(activity.getString(R.string.password_incorrect)));
        // Passes if a.txt was never written or is empty.
        assertTrue(!new File(root, "Secret/a.txt").exists() || new File(root, "Secret/a.txt").length() == 0);
    }

    @Test
    public void extractsRarEntriesAndFolders() throws Exception {
        File rar = new File(root, "stored.rar");
        try (InputStream in = getClass().getResourceAsStream("/fixtures/stored.rar")) {
            Files.copy(in, rar.toPath());
        }
        // Stores showUnrarProgress = true in the rateAppPref preferences before launch, so this
        // rar extraction runs with that option set.
        activityPrefs().edit().putBoolean("showUnrarProgress", true).commit();
        MainActivity activity = AppDriver.launch();
        extract(activity, "stored.rar", root.getPath(), "");
        File out = new File(root, "stored");
        AppDriver.until("rar extracted", () -> new File(out, "top.txt").exists() && AppDriver.isIdle(activity));
        assertEquals("hello from rar\n", read(new File(out, "docs/readme.txt")));
        assertEquals("top level\n", read(new File(out, "top.txt")));
    }

    @Test
    public void compressedRarsExtractAfterAnotherJobWithDefaultSettings() throws Exception {
        zipWithPassword(root, "secret");
        // The zip is extracted first, so each compressed rar is extracted after an earlier job in
        // the same session, with no preference changed.
        for (String name : new String[]{"packed4", "packed5"}) {
            try (InputStream in = getClass().getResourceAsStream("/fixtures/" + name + ".rar")) {
                Files.copy(in, new File(root, name + ".rar").toPath());
            }
        }
        MainActivity activity = AppDriver.launch();
        extract(activity, "Secret.ZIP", root.getPath(), "secret");
        AppDriver.until("zip extracted", () -> new File(root, "Secret/sub/b.txt").exists() && AppDriver.isIdle(activity));
        for (String name : new String[]{"packed4", "packed5"}) {
            extract(activity, name + ".rar", root.getPath(), "");
            File out = new File(root, name);
            // Waits on length > 0 rather than exists, so a file created but still empty does not
            // end the wait.
            AppDriver.until(name + " extracted", () -> new File(out, "plan.md").length() > 0 && AppDriver.isIdle(activity));
            assertEquals("Dear reader, this came out of a RAR.\n", read(new File(out, "letters/dear.txt")));
            assertEquals("# plan\n- one\n- two\n", read(new File(out, "plan.md")));
        }
    }

    private static android.content.SharedPreferences activityPrefs() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("rateAppPref", 0);
    }

    @Test
    public void extractsUpperCaseTarGzWithEmptyFolderAndEmptyFile() throws Exception {
        File tgz = new File(root, "Pack.TAR.GZ");
        // A gzip-wrapped tar with an upper-case .TAR.GZ name, holding a file with data, an empty
        // file and an empty directory.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tgz)))) {
            byte[] data = "tar data".getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry file = new TarArchiveEntry("dir/data.txt");
            file.setSize(data.length);
            tar.putArchiveEntry(file);
            tar.write(data);
            tar.closeArchiveEntry();
            // No size is set, so this entry keeps size 0, and extraction must still create
            // dir/empty.txt as an empty file.
            tar.putArchiveEntry(new TarArchiveEntry("dir/empty.txt"));
            tar.closeArchiveEntry();
            // The trailing slash makes commons-compress treat this as a directory entry. Nothing
            // lies under it, so only the directory entry itself can create the folder.
            tar.putArchiveEntry(new TarArchiveEntry("hollow/"));
            tar.closeArchiveEntry();
        }
        MainActivity activity = AppDriver.launch();
        extract(activity, "Pack.TAR.GZ", root.getPath(), "");
        File out = new File(root, "Pack");
        AppDriver.until("tar extracted", () -> new File(out, "hollow").isDirectory() && AppDriver.isIdle(activity));
        assertEquals("tar data", read(new File(out, "dir/data.txt")));
        assertTrue(new File(out, "dir/empty.txt").isFile());
    }

    @Test
    public void extracts7zThroughP7zip() throws Exception {
        File src = AppDriver.write(new File(root, "in/seven.txt"), "seven");
        File archive = new File(root, "Bob's Bundle.7z");
        // Builds the archive with the system 7z, using a password that contains an apostrophe.
        // Input from /dev/null keeps 7z from waiting on a prompt. The merged output is read in
        // full before waitFor, so the process cannot stall on a full pipe.
        Process p = new ProcessBuilder("7z", "a", archive.getPath(), src.getPath(), "-pit's")
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        MainActivity activity = AppDriver.launch();
        // The archive name and password both contain an apostrophe, which must reach the
        // extraction intact.
        extract(activity, "Bob's Bundle.7z", root.getPath(), "it's");
        File out = new File(root, "Bob's Bundle/seven.txt");
        AppDriver.until("7z extracted", () -> out.exists() && AppDriver.isIdle(activity));
        assertEquals("seven", read(out));
    }

    @Test
    public void notAnArchiveFailsWithAMessage() throws Exception {
        // Plain text under a .7z name must end in the file_corrupted_not_zip_file message.
        AppDriver.write(new File(root, "broken.7z"), "this is not an archive");
        MainActivity activity = AppDriver.launch();
        extract(activity, "broken.7z", root.getPath(), "");
        AppDriver.until("failure message", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && AppDriver.lastDialogText().equals(activity.getString(R.string.file_corrupted_not_zip_file)));
    }

    /** Swipe "compress" on one item, answer the name picker, check the archive. */
    private static void compress(MainActivity activity, String name, String archive, int zipType, String password) {
        // The row's compress button opens the picker; the answer carries the archive path as
        // extractedFolder, the password and the zipType value the test passes.
        AppDriver.row(activity, name).findViewById(R.id.compress).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra("browseMode", false));
        Intent result = new Intent().putExtra("filePath", picker.getStringExtra("filePath"))
                .putExtra("extractedFolder", archive).putExtra("password", password)
                .putExtra("zipType", zipType);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @Test
    public void compressesToAesZip() throws Exception {
        AppDriver.write(new File(root, "album/a/one.txt"), "one");
        MainActivity activity = AppDriver.launch();
        File zip = new File(root, "album.zip");
        // Compressing a folder keeps its name as the top entry, so the check reads
        // album/a/one.txt.
        compress(activity, "album", zip.getPath(), 2, "pw");
        AppDriver.until("zip written", () -> zip.length() > 0 && AppDriver.isIdle(activity));
        ZipFile check = new ZipFile(zip);
        // zip4j confirms the output is encrypted and opens it with the same password.
        assertTrue(check.isEncrypted());
        check.setPassword("pw");
        File out = new File(root, "check");
        check.extractAll(out.getPath());
        assertEquals("one", read(new File(out, "album/a/one.txt")));
    }

    @Test
    public void compressesToTarGzAnd7z() throws Exception {
        AppDriver.write(new File(root, "Bob's docs/x.txt"), "x");
        MainActivity activity = AppDriver.launch();
        File tgz = new File(root, "Bob's docs.tar.gz");
        compress(activity, "Bob's docs", tgz.getPath(), 4, "");
        AppDriver.until("tar.gz written", () -> tgz.length() > 0 && AppDriver.isIdle(activity));
        File seven = new File(root, "Bob's docs.7z");
        // This archive's password contains an apostrophe, so the apostrophe must survive into the
        // 7z archive.
        compress(activity, "Bob's docs", seven.getPath(), 3, "p'w");
        AppDriver.until("7z written", () -> seven.length() > 0 && AppDriver.isIdle(activity));
        for (File archive : new File[]{tgz, seven}) {
            File out = new File(root, "out-" + archive.getName());
            // The same 7z command line, password switch included, unpacks both archives and must
            // exit 0 for each. -o takes the folder joined without a space, and -y answers yes to
            // every prompt.
            Process p = new ProcessBuilder("7z", "x", archive.getPath(), "-o" + out, "-pp'w", "-y")
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            assertEquals(0, p.waitFor());
            // Unpacking the .tar.gz yields the inner tar, so a second 7z run unpacks that to reach
            // the files; this second exit code is not checked.
            if (archive == tgz) {
                File tar = new File(out, "Bob's docs.tar");
                p = new ProcessBuilder("7z", "x", tar.getPath(), "-o" + out, "-y")
                        .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                p.waitFor();
            }
            assertEquals("x", read(new File(out, "Bob's docs/x.txt")));
        }
    }

    @Test
    public void leavingTheFolderListKeepsTheArchiveName() {
        File docs = new File(root, "docs");
        docs.mkdirs();
        // BrowseFolderActivity is built directly, so host() is enough: it closes leftover
        // databases and installs the AsyncTask executor that settle waits on.
        AppDriver.host();
        BrowseFolderActivity picker = org.robolectric.Robolectric.buildActivity(BrowseFolderActivity.class,
                new Intent().putExtra("filePath", docs.getPath()).putExtra("browseMode", true)).setup().get();
        // Enters the folder list and leaves it again. Afterwards, the path field must show
        // docs/docs.zip, a name built from the folder.
        picker.findViewById(R.id.browseView).performClick();
        AppDriver.settle();
        picker.findViewById(R.id.exitView).performClick();
        assertEquals(new File(docs, "docs.zip").getPath(),
                ((android.widget.TextView) picker.findViewById(R.id.pathView)).getText().toString());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheExtraction() throws Exception {
        File src = new File(root, "bigsrc/big.bin");
        src.getParentFile().mkdirs();
        // 24 blocks of 1 MiB of seeded random bytes make a 24 MiB file. The random content and the
        // STORE method both keep the archive about as large as its input.
        byte[] block = new byte[1 << 20];
        new java.util.Random(1).nextBytes(block);
        try (FileOutputStream out = new FileOutputStream(src)) {
            for (int i = 0; i < 24; i++) {
                out.write(block);
            }
        }
        ZipParameters params = new ZipParameters();
        params.setCompressionMethod(Zip4jConstants.COMP_STORE);
        params.setIncludeRootFolder(false);
        // zip4j's own AES keeps the extraction slow enough to be stopped part way
        params.setEncryptFiles(true);
        params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        params.setPassword("pw");
        new ZipFile(new File(root, "big.zip")).createZipFileFromFolder(src.getParentFile(), params, false, 0);
        MainActivity activity = AppDriver.launch();
        extract(activity, "big.zip", root.getPath(), "pw");
        // The latest dialog is the progress dialog; once its totalProgressBar moves, extraction is
        // under way and can be cancelled part way through.
        android.widget.ProgressBar entry = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.totalProgressBar);
        AppDriver.until("extraction under way", () -> entry.getProgress() > 0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        AppDriver.settle();
        // A further pause and settle give the cancelled work time to stop before the file length
        // is read.
        Thread.sleep(1500);
        AppDriver.settle();
        File out = new File(root, "big/big.bin");
        // Only a partial output passes; a full-length file would mean the cancel did not stop the
        // extraction.
        assertTrue(out.length() < src.length());
    }
}
