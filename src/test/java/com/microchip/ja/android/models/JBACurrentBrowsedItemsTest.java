/*
 * Checks how JBACurrentBrowsedItems merges folders and files. Items with repeated ids are added,
 * one file is then removed, and the size and order of getBrowsedList are checked. The folder and
 * file helpers build items with the given id and name.
 */
package com.microchip.ja.android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brarovex.trevolo.R;

@RunWith(RobolectricTestRunner.class)
public class JBACurrentBrowsedItemsTest {

    private static JBADeviceFolder folder(int id, String name) {
        JBADeviceFolder folder = new JBADeviceFolder(8);
        folder.setId(id);
        folder.setFolderName(name);
        return folder;
    }

    private static JBADeviceFile file(int id, String name) {
        JBADeviceFile file = new JBADeviceFile(4);
        file.setId(id);
        file.setName(name);
        return file;
    }

    @Test
    public void keepsFoldersAndFilesOnceAndLocalStorageFirst() {
        JBACurrentBrowsedItems items = new JBACurrentBrowsedItems();
        items.addFolder(folder(0, "Music"));
        items.addFile(file(0, "Song"));
        JBADeviceFolder local = folder(2, RuntimeEnvironment.getApplication().getString(R.string.local_music_storage));
        items.addFolder(local);
        items.addFile(file(0, "Song again"));
        items.addFolder(folder(2, "Other"));
        // Five adds leave three items, Music, Song and the local storage folder. The later file
        // with id 0 and the folder "Other" with id 2 are dropped, so repeats are judged by id
        // within each kind.
        assertEquals(3, items.size());
        // The local storage folder comes first although it was added third.
        assertSame(local, items.getBrowsedList().get(0));

        // Removing a file with id 0 leaves the folder with id 0.
        items.removeFile(file(0, "Song"));
        assertEquals(2, items.size());
        // What remains is the local storage folder at 0 and Music at 1.
        assertEquals("Music", items.getBrowsedList().get(1).getName());
        assertEquals(0, items.getJbaDeviceFiles().size());
    }
}
