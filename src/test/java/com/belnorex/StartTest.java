/*
 * Checks that the launcher screen lists the external storage root. A folder and a small zip file
 * are created there, the app is launched, and the list adapter's items are read back by name. The
 * zip must be marked for extraction, the folder must keep the normal state, and the path view must
 * show the root's absolute path.
 */
package com.belnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;


import com.belnorex.model.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import norvania.rarzip7ziptar.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsTheStorageRoot() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Docs").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "photos.zip"))) {
            out.write(new byte[]{1, 2, 3});
        }
        MainActivity activity = AppDriver.launch();

        ListView list = activity.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        // Names come from the adapter rather than the visible rows, so items scrolled off screen
        // still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        assertTrue(names.toString(), names.contains("Docs"));
        assertTrue(names.toString(), names.contains("photos.zip"));
        // indexOf gives each name's adapter position, so the test makes no assumption about list
        // order.
        FileItem zip = (FileItem) list.getAdapter().getItem(names.indexOf("photos.zip"));
        FileItem folder = (FileItem) list.getAdapter().getItem(names.indexOf("Docs"));
        assertEquals(FileItem.EXTRACT_STATE, zip.getState());
        assertEquals(FileItem.NORMAL_STATE, folder.getState());
        assertEquals(root.getAbsolutePath(), ((TextView) activity.findViewById(R.id.pathView)).getText().toString());
    }
}
