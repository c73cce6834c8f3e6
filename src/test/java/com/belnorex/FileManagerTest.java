/*
 * Drives MainActivity's file browser as a user would, over files written under external storage
 * before launch. It covers folder navigation and back presses, search, hidden files, the settings
 * dialog, creating, renaming, deleting, copying and moving, sharing, opening files, the file
 * picker and the exit rating prompt. Fixtures are written before AppDriver.launch(), rows are
 * found by their shown name through AppDriver.names and AppDriver.row, and AppDriver.settle() runs
 * after actions whose effect the next check reads. Outcomes are checked on disk and in the listed
 * names, and for the picker, viewer and share flows in the started or result intents.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import norvania.rarzip7ziptar.R;

/** The file browser's jobs, run from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    /**
     * Every fixture path is relative to this root, and the path view shows it at launch.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Reads the current folder from pathView; tests compare it with File.getPath() strings.
     */
    private static String path(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pathView)).getText().toString();
    }

    @Test
    public void browsesIntoAFolderAndBackUp() throws Exception {
        AppDriver.write(new File(root, "music/song.mp3"), "la");
        MainActivity activity = AppDriver.launch();
        AppDriver.tap(activity, "music");
        assertEquals(new File(root, "music").getPath(), path(activity));
        assertTrue(AppDriver.names(activity).contains("song.mp3"));
        // Inside a subfolder, ".." must be the first row.
        assertEquals("..", AppDriver.names(activity).get(0));
        AppDriver.tap(activity, "..");
        assertEquals(root.getPath(), path(activity));
        AppDriver.tap(activity, "music");
        // Back inside a folder goes up one level instead of leaving.
        activity.onBackPressed();
        AppDriver.settle();
        assertEquals(root.getPath(), path(activity));
        // two quick presses leave
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersRowsAndClosingRestoresThem() throws Exception {
        AppDriver.write(new File(root, "Report.pdf"), "r");
        AppDriver.write(new File(root, "photo.jpg"), "p");
        MainActivity activity = AppDriver.launch();
        activity.findViewById(R.id.searchView).performClick();
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("REP");
        AppDriver.settle();
        assertTrue(AppDriver.names(activity).contains("Report.pdf"));
        assertFalse(AppDriver.names(activity).contains("photo.jpg"));
        activity.findViewById(R.id.closeSearchView).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.names(activity).contains("photo.jpg"));
    }

    @Test
    public void hiddenFilesShowOnlyWhenTheSettingIsOn() throws Exception {
        AppDriver.write(new File(root, ".secret"), "s");
        MainActivity activity = AppDriver.launch();
        // Dot-prefixed names stay out of the list until the hiddenFile box in settings is ticked.
        assertFalse(AppDriver.names(activity).contains(".secret"));
        activity.findViewById(R.id.settingsView).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.hiddenFile)).setChecked(true);
        AppDriver.settle();
        assertTrue(AppDriver.names(activity).contains(".secret"));
        // The choice is kept as showHiddenFiles in the rateAppPref preferences.
        assertTrue(activity.getSharedPreferences("rateAppPref", 0).getBoolean("showHiddenFiles", false));
    }

    @Test
    public void settingsDialogOpensHelpAndFeedbackAndMakesTheBrowserShortcut() {
        MainActivity activity = AppDriver.launch();
        activity.findViewById(R.id.settingsView).performClick();
        // Help opens an ACTION_VIEW for a video site page.
        ShadowDialog.getLatestDialog().findViewById(R.id.helpLayout).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().startsWith("https://www.youtube.com/"));

        // The settings dialog is opened anew before each of its rows is clicked.
        activity.findViewById(R.id.settingsView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.feedbackLayout).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        // The feedback intent must name this app's package.
        assertTrue(feedback.toUri(0).contains(activity.getPackageName()));

        activity.findViewById(R.id.settingsView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.browserShorcut).performClick();
        // The shortcut button records createdBrowserShortcut in the private_vault_pref
        // preferences.
        assertTrue(activity.getSharedPreferences("private_vault_pref", 0).getBoolean("createdBrowserShortcut", false));
    }

    @Test
    public void newFileWithoutDotGetsTxt() throws Exception {
        MainActivity activity = AppDriver.launch();
        activity.findViewById(R.id.createFileView).performClick();
        // A name with no dot gets .txt appended, so "notes" becomes notes.txt, created on disk and
        // listed.
        AppDriver.answerInput("notes");
        AppDriver.settle();
        assertTrue(new File(root, "notes.txt").isFile());
        assertTrue(AppDriver.names(activity).contains("notes.txt"));
    }

    @Test
    public void renameChangesTheFileAndAFailedRenameKeepsTheName() throws Exception {
        AppDriver.write(new File(root, "old.txt"), "o");
        AppDriver.write(new File(root, "taken/inner.txt"), "t");
        MainActivity activity = AppDriver.launch();
        // The row's edit button opens the rename prompt, and the answer renames the file on disk
        // and in the list.
        AppDriver.row(activity, "old.txt").findViewById(R.id.edit).performClick();
        AppDriver.answerInput("new.txt");
        assertTrue(new File(root, "new.txt").exists());
        assertTrue(AppDriver.names(activity).contains("new.txt"));
        // a file cannot take the name of a folder that holds files
        AppDriver.row(activity, "new.txt").findViewById(R.id.edit).performClick();
        AppDriver.answerInput("taken");
        // After the refused rename, both the file on disk and its row keep the name new.txt.
        assertTrue(new File(root, "new.txt").exists());
        assertTrue(AppDriver.names(activity).contains("new.txt"));
    }

    @Test
    public void swipeDeleteRemovesAWholeFolderTree() throws Exception {
        AppDriver.write(new File(root, "tree/a/b/c.txt"), "c");
        MainActivity activity = AppDriver.launch();
        // The trash button, once confirmed, removes the folder with everything three levels down,
        // not just an empty folder.
        AppDriver.row(activity, "tree").findViewById(R.id.trash).performClick();
        AppDriver.confirm();
        assertFalse(new File(root, "tree").exists());
        assertFalse(AppDriver.names(activity).contains("tree"));
    }

    @Test
    public void multiSelectDeleteAsksFirst() throws Exception {
        AppDriver.write(new File(root, "one.txt"), "1");
        AppDriver.write(new File(root, "two.txt"), "2");
        MainActivity activity = AppDriver.launch();
        // Long-clicking two rows selects both; deleteButton removes them only after the
        // confirmation.
        AppDriver.row(activity, "one.txt").findViewById(R.id.itemLayout).performLongClick();
        AppDriver.row(activity, "two.txt").findViewById(R.id.itemLayout).performLongClick();
        activity.findViewById(R.id.deleteButton).performClick();
        AppDriver.confirm();
        AppDriver.settle();
        assertFalse(new File(root, "one.txt").exists());
        assertFalse(new File(root, "two.txt").exists());
    }

    @Test
    public void copyThenPasteIntoAnotherFolderAndMoveIntoTheSameFolderKeepsTheFile() throws Exception {
        AppDriver.write(new File(root, "doc.txt"), "doc");
        new File(root, "dest").mkdirs();
        MainActivity activity = AppDriver.launch();
        AppDriver.row(activity, "doc.txt").findViewById(R.id.itemLayout).performLongClick();
        activity.findViewById(R.id.copyButton).performClick();
        AppDriver.tap(activity, "dest");
        activity.findViewById(R.id.pasteButton).performClick();
        AppDriver.settle();
        assertEquals("doc", new String(Files.readAllBytes(new File(root, "dest/doc.txt").toPath())));
        // Copy leaves the original in place.
        assertTrue(new File(root, "doc.txt").exists());

        AppDriver.tap(activity, "..");
        // Cut and paste back into the folder the file came from must keep doc.txt and its content,
        // so a move onto itself never loses the source.
        AppDriver.row(activity, "doc.txt").findViewById(R.id.itemLayout).performLongClick();
        activity.findViewById(R.id.cutButton).performClick();
        activity.findViewById(R.id.pasteButton).performClick();
        AppDriver.settle();
        assertEquals("doc", new String(Files.readAllBytes(new File(root, "doc.txt").toPath())));
    }

    @Test
    public void aFolderPastedIntoItselfIsRefusedAndKept() throws Exception {
        AppDriver.write(new File(root, "Projects/plan.txt"), "plan");
        MainActivity activity = AppDriver.launch();
        // One round with copy and one with cut; each selects Projects, enters it and pastes, and
        // ".." returns to the root for the next round.
        for (int button : new int[]{R.id.copyButton, R.id.cutButton}) {
            AppDriver.row(activity, "Projects").findViewById(R.id.itemLayout).performLongClick();
            activity.findViewById(button).performClick();
            AppDriver.tap(activity, "Projects");
            activity.findViewById(R.id.pasteButton).performClick();
            AppDriver.settle();
            // Pasting a folder into itself must create no Projects/Projects and must keep
            // plan.txt.
            assertFalse(new File(root, "Projects/Projects").exists());
            assertEquals("plan", new String(Files.readAllBytes(new File(root, "Projects/plan.txt").toPath())));
            AppDriver.tap(activity, "..");
        }
    }

    @Test
    public void shareSendsAContentUri() throws Exception {
        AppDriver.write(new File(root, "pic.png"), "png");
        MainActivity activity = AppDriver.launch();
        // A handler for ACTION_SEND with images is installed so the share has a target.
        AppDriver.installViewer(Intent.ACTION_SEND, "image/*");
        AppDriver.row(activity, "pic.png").findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent sits inside a chooser, and its stream must be a content: URI rather than
        // a file path.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
    }

    @Test
    public void textFilesOpenInTheEditorWhichSavesThem() throws Exception {
        File text = AppDriver.write(new File(root, "memo.txt"), "first draft");
        MainActivity activity = AppDriver.launch();
        AppDriver.tap(activity, "memo.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), started.getComponent().getClassName());

        // The editor is built from the very intent the browser started, so it opens the same file;
        // the test waits until its text has loaded.
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, started).setup().get();
        AppDriver.until("text loaded", () -> ((EditText) editor.findViewById(R.id.editText)).getText().length() > 0);
        EditText field = editor.findViewById(R.id.editText);
        assertEquals("first draft", field.getText().toString());
        field.setText("final");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Saving writes the edited text back as UTF-8 and finishes the editor.
        assertEquals("final", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void otherFilesGoToTheAppsThatViewThem() throws Exception {
        AppDriver.write(new File(root, "clip.mp4"), "v");
        MainActivity activity = AppDriver.launch();
        AppDriver.installViewer(Intent.ACTION_VIEW, "video/*");
        AppDriver.tap(activity, "clip.mp4");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The MIME type comes from the mp4 extension and is sent with ACTION_VIEW.
        assertEquals("video/mp4", started.getType());
    }

    @Test
    public void pickerReturnsTheChosenPathAndShowsNoSwipeActions() throws Exception {
        AppDriver.write(new File(root, "pick/me.txt"), "m");
        AppDriver.host();
        SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        AppDriver.settle();
        AppDriver.tap(picker, "pick");
        // Picker rows hide their swipe actions.
        assertEquals(View.GONE, AppDriver.row(picker, "me.txt").findViewById(R.id.actionLayout).getVisibility());
        AppDriver.tap(picker, "me.txt");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Tapping a file returns RESULT_OK with its full path under "filePath".
        assertEquals(new File(root, "pick/me.txt").getPath(), shadowOf(picker).getResultIntent().getStringExtra("filePath"));
    }

    @Test
    public void exitAsksForARatingOnTheSecondRunThenLeaves() {
        MainActivity first = AppDriver.launch();
        first.findViewById(R.id.exitView).performClick();
        // On the first run, exit finishes at once.
        assertTrue(first.isFinishing());

        // A second MainActivity counts as the second run, so exit shows the rating prompt instead
        // of finishing.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.settle();
        second.findViewById(R.id.exitView).performClick();
        assertFalse(second.isFinishing());
        assertEquals(second.getString(R.string.rate_app_msg), AppDriver.lastDialogText());
        // Cancelling the rating prompt still finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertTrue(second.isFinishing());
    }
}
