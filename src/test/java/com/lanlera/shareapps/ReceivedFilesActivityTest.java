/*
 * Creates empty files under the share folder and checks which of them the received-files screen
 * lists.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.share.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ReceivedFilesActivityTest {
    /**
     * Creates the parent folders first, so any relative path works; the files stay after the test.
     */
    private static void write(String relativePath) throws Exception {
        File file = new File(FileUtils.shareDir, relativePath);
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    @Test
    public void listsReceivedFilesButNotBackupsOrLooseFiles() throws Exception {
        write("file/notes.txt");
        write("image/photo.png");
        write("backup/Old_1.0.apk");
        write("loose.txt");

        ReceivedFilesActivity activity = Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);

        // The two are notes.txt and photo.png; the file in backup and the one at the top level are
        // not listed.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
