/*
 * Checks media-server browsing and the saved servers that appear as drawer rows. The tests browse
 * a server down to a song, save and unsave a server with its row icon, remove saved servers from
 * Settings, and tap saved rows whose server is gone or that follow a nameless entry. Several tests
 * save entries in DLNAServerDB before the app opens, so the drawer builds its rows from them. The
 * private helpers find rows by the name they show, and awaitTexts waits until a group shows
 * exactly the expected names, in order.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.db.DLNAServerDB;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class MediaServerTest extends BrowseSteps {

    /** The saved servers are kept by the app for its whole run, which takes all tests of this class. */
    @Before
    public void noSavedServers() {
        DLNAServerDB.clear(app());
    }

    private void openServerList() throws Exception {
        openLivingRoom();
        drawer(R.id.mediaserver_layout, "Media server");
        // The list's first rows must be the local music entry and then Home NAS and Office PC, in
        // that order.
        awaitList(R.id.list_media_browse, main.getString(R.string.local_music_storage), "Home NAS", "Office PC");
    }

    @Test
    public void aSongOfAServerPlays() throws Exception {
        openServerList();
        // Server rows show the device icon and folder rows show the folder icon. folderIcon reads
        // which resource each drawable was created from.
        assertEquals(R.drawable.ic_device_24dp, folderIcon("Home NAS"));
        tap(R.id.list_media_browse, "Home NAS");
        awaitList(R.id.list_media_browse, "Music", "Podcasts");
        assertEquals(R.drawable.ic_folder_24dp, folderIcon("Music"));
        assertEquals("Home NAS", text(R.id.title_text));
        tap(R.id.list_media_browse, "Music");
        awaitList(R.id.list_media_browse, "Early Hours", "Garage Days");
        tap(R.id.list_media_browse, "Early Hours");
        awaitList(R.id.list_media_browse, "Morning Blue", "Slow Walk");
        tap(R.id.list_media_browse, "Slow Walk");
        awaitPlayer("Slow Walk");
    }

    @Test
    public void aSavedServerIsADrawerRowThatOpensIt() throws Exception {
        openServerList();
        // Tapping a row's server icon saves that server as a drawer row, and tapping it again
        // further down removes the row.
        serverIcon("Office PC").performClick();
        awaitSavedRows("Office PC");

        savedRow("Office PC").performClick();
        awaitList(R.id.list_media_browse, "Focus");
        assertEquals("Office PC", text(R.id.title_text));
        // The drawer row of the server being browsed shows its highlight icon.
        assertEquals(View.VISIBLE, savedRow("Office PC").findViewById(R.id.favoserver_hlicon).getVisibility());

        main.onBackPressed();
        awaitList(R.id.list_media_browse, main.getString(R.string.local_music_storage), "Home NAS", "Office PC");
        serverIcon("Office PC").performClick();
        // With no names given, the group must have no rows at all, because awaitTexts compares the
        // whole list.
        awaitSavedRows();
    }

    @Test
    public void settingsRemoveASavedServer() throws Exception {
        // These entries are saved before the app opens, so the drawer rows are built from them at
        // startup.
        DLNAServerDB.addServerByName(app(), "Home NAS");
        DLNAServerDB.addServerByName(app(), "Office PC");
        openLivingRoom();
        awaitSavedRows("Home NAS", "Office PC");
        drawer(R.id.settings_layout, main.getString(R.string.trevolo_settings));
        main.findViewById(R.id.settings_manage_server).performClick();
        awaitManaged("Home NAS", "Office PC");

        ListView list = (ListView) main.findViewById(R.id.list_media_servers);
        // Row 0 is Home NAS, the first name in the managed list.
        list.getChildAt(0).findViewById(R.id.server_remove_icon).performClick();
        // The confirm dialog's message is the string resource with the server name filled in as
        // its format argument.
        press(awaitDialog(main.getString(R.string.delete_server_confirm, "Home NAS")), AlertDialog.BUTTON_POSITIVE);
        awaitManaged("Office PC");
        // Removing a server in Settings also removes its drawer row.
        awaitSavedRows("Office PC");
    }

    /** A saved server that is no longer on the network: the speaker finds no such server. */
    @Test
    public void aSavedServerGoneShowsNoContent() throws Exception {
        DLNAServerDB.addServerByName(app(), "Old NAS");
        openLivingRoom();
        savedRow("Old NAS").performClick();
        press(awaitDialog(main.getString(R.string.no_mediaserver_content)), AlertDialog.BUTTON_POSITIVE);
        // After the dialog is confirmed, the app is back on My Channel.
        assertEquals("My Channel", text(R.id.title_text));
    }

    /** A saved row without a name gets no drawer row; the row after it opens its own server. */
    @Test
    public void aRowAfterANamelessOneOpensItsServer() throws Exception {
        // The nameless entry is saved first, so Office PC's drawer row sits at a different
        // position than its saved entry. Reaching Focus shows that the tap opened the right
        // server.
        DLNAServerDB.addServerByName(app(), "");
        DLNAServerDB.addServerByName(app(), "Office PC");
        openLivingRoom();
        savedRow("Office PC").performClick();
        awaitList(R.id.list_media_browse, "Focus");
    }

    private static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private View serverIcon(String server) {
        ListView list = (ListView) main.findViewById(R.id.list_media_browse);
        // Finds the row at the position its name has among the shown rows, which matches the child
        // index because shown reads the children in order.
        return list.getChildAt(shown(R.id.list_media_browse).indexOf(server)).findViewById(R.id.browseditem_server_icon);
    }

    /** The drawable resource the row's folder icon shows. */
    private int folderIcon(String name) {
        ListView list = (ListView) main.findViewById(R.id.list_media_browse);
        View icon = list.getChildAt(shown(R.id.list_media_browse).indexOf(name)).findViewById(R.id.browseditem_folder_icon);
        // Robolectric's drawable shadow reports the resource id the drawable was created from,
        // which the tests compare with R.drawable ids.
        return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    /** The drawer's row of this saved server. */
    private View savedRow(String name) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.mediaserver_itemslayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.favoserver_text);
            // contentEquals compares the name with the TextView's CharSequence without first
            // turning it into a String.
            if (name.contentEquals(text.getText())) {
                return rows.getChildAt(i).findViewById(R.id.favoserver_layout);
            }
        }
        // An AssertionError reports the missing row as a test failure that names it.
        throw new AssertionError("no saved row " + name);
    }

    /** Waits until the drawer's saved-server rows are these. */
    private void awaitSavedRows(String... names) throws Exception {
        awaitTexts(R.id.mediaserver_itemslayout, R.id.favoserver_text, names);
    }

    /** Waits until Manage server lists these servers. */
    private void awaitManaged(String... names) throws Exception {
        awaitTexts(R.id.list_media_servers, R.id.server_name, names);
    }

    private void awaitTexts(final int groupId, final int textId, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        await("rows " + expected, new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup group = (ViewGroup) main.findViewById(groupId);
                List<String> rows = new ArrayList<String>();
                // A null group, before the view exists, yields an empty list, so the wait goes on
                // unless no names are expected.
                for (int i = 0; group != null && i < group.getChildCount(); i++) {
                    rows.add(((TextView) group.getChildAt(i).findViewById(textId)).getText().toString());
                }
                // Equality needs the same names in the same order and no extra rows.
                return rows.equals(expected);
            }
        });
    }
}
