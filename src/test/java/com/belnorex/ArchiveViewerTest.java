/*
 * Exercises the archive viewer against real archives built during each test: plain and
 * AES-encrypted zips, a tar.gz, a bundled rar fixture and a zip named as an APK. Every test writes
 * its archive under external storage and opens it through open(), which passes the archive path in
 * the "compressedFile" extra. It then drives the viewer with tap() on list rows and checks the
 * listed names, the intent started for the editor, or the result handed back to the caller.
 * AppDriver.settle() runs after each action that changes the list, before any check reads the
 * names.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.belnorex.license.AppConfig;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import norvania.rarzip7ziptar.R;

/** The archive viewer: browse entries as folders, open one entry, hand the archive back. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveViewerTest {
    /**
     * Shared root for every fixture; the extract test expects this same path back as the extracted
     * folder, because pics.zip sits directly in it.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Builds view.zip with readme.txt at the top and docs/inner/deep.txt two folders down, so the
     * viewer's root shows both a file and a folder. A null password gives a plain deflate zip; any
     * other value turns on 256-bit AES with that password.
     */
    private File zip(String password) throws Exception {
        File src = new File(root, "zsrc");
        new File(src, "docs/inner").mkdirs();
        Files.write(new File(src, "docs/inner/deep.txt").toPath(), "deep text".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "readme.txt").toPath(), "read me".getBytes(StandardCharsets.UTF_8));
        ZipParameters params = new ZipParameters();
        params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        // Without this, zsrc would become the first path segment and readme.txt would no longer be
        // listed at the archive's top level.
        params.setIncludeRootFolder(false);
        if (password != null) {
            params.setEncryptFiles(true);
            params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            params.setPassword(password);
        }
        File zip = new File(root, "view.zip");
        // The false and 0 ask zip4j for a single, unsplit archive, so the split length is ignored.
        new ZipFile(zip).createZipFileFromFolder(src, params, false, 0);
        return zip;
    }

    private static ViewCompressedFileActivity open(File archive) {
        // host() is called before the activity is built; the archive path reaches the viewer only
        // through the "compressedFile" extra.
        AppDriver.host();
        Intent intent = new Intent().putExtra("compressedFile", archive.getPath());
        ViewCompressedFileActivity viewer = Robolectric.buildActivity(ViewCompressedFileActivity.class, intent).setup().get();
        AppDriver.settle();
        return viewer;
    }

    /** Taps an entry row as the list's item click. */
    private static void tap(ViewCompressedFileActivity viewer, String name) {
        // Matches a row whose shown name equals name or ends in it as a last path segment, so a
        // row shown as docs/inner also answers to inner. If no row matches, orElseThrow fails the
        // test. The row's index is used as both the position and the id of the item click.
        android.widget.ListView list = viewer.findViewById(R.id.listView);
        int index = AppDriver.names(viewer).indexOf(AppDriver.names(viewer).stream()
                .filter(n -> n.equals(name) || new File(n).getName().equals(name)).findFirst().orElseThrow());
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        AppDriver.settle();
    }

    /** Opens docs/inner/deep.txt two levels down: it is extracted and handed to the editor. */
    private static void browseAndOpenDeepEntry(ViewCompressedFileActivity viewer, String folder, String inner, String file) {
        // After entering the first folder, ".." must be the first row, since it is the way back
        // up.
        tap(viewer, folder);
        assertEquals("..", AppDriver.names(viewer).get(0));
        tap(viewer, inner);
        tap(viewer, file);
        // Tapping a file must start the editor, and its "path" extra must name a file that already
        // exists, so the entry is written out before the editor starts.
        Intent editor = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(new File(editor.getStringExtra("path")).exists());
    }

    @Test
    public void zipEntriesBrowseAsFoldersAndOpen() throws Exception {
        ViewCompressedFileActivity viewer = open(zip(null));
        assertTrue(AppDriver.names(viewer).contains("readme.txt"));
        browseAndOpenDeepEntry(viewer, "docs", "inner", "deep.txt");
        // The zip entry is extracted with its folders kept under AppConfig.dataDirectory.
        assertEquals("deep text", new String(Files.readAllBytes(new File(AppConfig.dataDirectory, "docs/inner/deep.txt").toPath())));
        // Two ".." taps climb from docs/inner back to the root, where readme.txt shows again.
        tap(viewer, "..");
        tap(viewer, "..");
        assertTrue(AppDriver.names(viewer).contains("readme.txt"));
    }

    @Test
    public void passwordIsAskedAndAWrongOneIsReported() throws Exception {
        ViewCompressedFileActivity viewer = open(zip("right"));
        // The answer is set up before the tap that raises the password prompt; the test then waits
        // until the last dialog reports the wrong password.
        AppDriver.answerInput("wrong");
        tap(viewer, "readme.txt");
        AppDriver.until("error", () -> AppDriver.lastDialogText().contains("Wrong Password"));
    }

    @Test
    public void tarGzEntriesBrowseAndOpen() throws Exception {
        File tgz = new File(root, "view.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tgz)))) {
            byte[] data = "tar entry".getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry("a/b/note.txt");
            // The header size must match the bytes written, because commons-compress refuses
            // writes beyond the declared entry size.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        ViewCompressedFileActivity viewer = open(tgz);
        browseAndOpenDeepEntry(viewer, "a", "b", "note.txt");
        // Unlike the zip case, the tar entry is expected directly in dataDirectory as note.txt,
        // without its a/b folders.
        assertEquals("tar entry", new String(Files.readAllBytes(new File(AppConfig.dataDirectory, "note.txt").toPath())));
    }

    @Test
    public void rarFoldersAreFoldersAndEntriesOpen() throws Exception {
        File rar = new File(root, "view.rar");
        // The rar is copied from test resources; it is expected to hold docs/readme.txt with a
        // single line of text.
        try (InputStream in = getClass().getResourceAsStream("/fixtures/stored.rar")) {
            Files.copy(in, rar.toPath());
        }
        ViewCompressedFileActivity viewer = open(rar);
        tap(viewer, "docs");
        tap(viewer, "readme.txt");
        Intent editor = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("hello from rar\n", new String(Files.readAllBytes(new File(editor.getStringExtra("path")).toPath())));
    }

    @Test
    public void searchFiltersEntries() throws Exception {
        ViewCompressedFileActivity viewer = open(zip(null));
        // Search is case-insensitive: "READ" keeps readme.txt and drops the docs folder.
        viewer.findViewById(R.id.searchView).performClick();
        ((EditText) viewer.findViewById(R.id.searchEditText)).setText("READ");
        AppDriver.settle();
        assertTrue(AppDriver.names(viewer).contains("readme.txt"));
        assertFalse(AppDriver.names(viewer).contains("docs"));
    }

    @Test
    public void typesNoAppViewsAreNotOpenedAndExtractHandsTheArchiveBack() throws Exception {
        File src = new File(root, "p/photo.xyz");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), new byte[]{1});
        File zip = new File(root, "pics.zip");
        ZipParameters params = new ZipParameters();
        params.setIncludeRootFolder(false);
        new ZipFile(zip).createZipFileFromFolder(new File(root, "p"), params, false, 0);
        ViewCompressedFileActivity viewer = open(zip);
        // No app views the xyz type, so tapping the entry must start nothing.
        tap(viewer, "photo.xyz");
        assertNull(shadowOf(viewer).getNextStartedActivity());
        // Extract returns RESULT_OK with the archive's own path as filePath and its folder as
        // extractedFolder.
        viewer.findViewById(R.id.extractView).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(zip.getPath(), shadowOf(viewer).getResultIntent().getStringExtra("filePath"));
        assertEquals(root.getPath(), shadowOf(viewer).getResultIntent().getStringExtra("extractedFolder"));
    }

    @Test
    public void apkOffersTheInstaller() throws Exception {
        // A zip holding only a placeholder AndroidManifest.xml, saved with an apk name, is enough
        // for the viewer to offer installation.
        File apk = new File(root, "tool.apk");
        ZipParameters params = new ZipParameters();
        File manifest = new File(root, "m/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), new byte[]{0});
        params.setIncludeRootFolder(false);
        new ZipFile(apk).createZipFileFromFolder(manifest.getParentFile(), params, false, 0);
        ViewCompressedFileActivity viewer = open(apk);
        viewer.findViewById(R.id.installView).performClick();
        Intent install = shadowOf(viewer).getNextStartedActivity();
        // The install intent must carry the Android package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
