/*
 * Exercises zone grouping through the main activity's speaker list. A third speaker is put on the
 * network and the list is refreshed. Zones are then built through the link-group dialog and edited
 * or deleted through a row's popup menu. rows() turns each visible row into "name role" text and
 * sorts it, so awaitList can compare the whole list with an expected list no matter how the rows
 * are ordered on screen. box finds a speaker's checkbox in the select dialog, and openSelectDialog
 * waits until that dialog holds the expected number of rows.
 */
package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.microchip.ja.android.manager.JBAUpnpManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Zones made, edited and deleted through the speaker list. */
public class ZoneTest extends SpeakerControlHarness {

    /**
     * Expected lists are written in the order these names sort: Kitchen, then Living Room, then
     * the third speaker.
     */
    private static final String LR = "treVolo Living Room";
    private static final String KI = "treVolo Kitchen";
    private static final String THIRD = "treVolo Wi-Fi 0003";

    /** Brings the third stand-in speaker onto the network and refreshes the list until it shows. */
    private void startWithThreeSpeakers() throws Exception {
        startMain();
        speaker("127.0.0.9").onNetwork = true;
        main.findViewById(R.id.title_option_icon).performClick();
        awaitList("three free speakers", KI + " free", LR + " free", THIRD + " free");
    }

    /** Waits until the rows read as these, sorted: a zone master's name with the zone, others "client" or "free". */
    private void awaitList(String what, final String... rows) throws Exception {
        await(what, new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold in the same check: the rows match and no refresh is running.
                return rows().equals(Arrays.asList(rows)) && !JBAUpnpManager.getInstance().isRefreshing();
            }
        });
    }

    private List<String> rows() {
        ListView list = (ListView) main.findViewById(R.id.list_speakers);
        List<String> rows = new ArrayList<String>();
        // getChildCount covers only the row views the list has laid out; the lists in these tests
        // hold at most three rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView group = (TextView) row.findViewById(R.id.group_name);
            // A visible group name marks a zone master and is used as the role. Otherwise a
            // visible info icon means "free" and its absence means "client". For example, the
            // Kitchen row in zone Party reads "treVolo Kitchen client".
            rows.add(((TextView) row.findViewById(R.id.txt_speaker_name)).getText() + " " + (group.isShown()
                    ? group.getText() : row.findViewById(R.id.info_icon).isShown() ? "free" : "client"));
        }
        // Sorting turns the on-screen order into the fixed order the expected lists use.
        Collections.sort(rows);
        return rows;
    }

    /** The select-speakers dialog's checkbox for this speaker. */
    private static CheckBox box(AlertDialog dialog, String name) {
        ListView list = (ListView) dialog.findViewById(R.id.list_select_zone_speaker);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                return (CheckBox) list.getChildAt(i).findViewById(R.id.checkbox);
            }
        }
        // Failing with the speaker's name here makes a missing row fail clearly, instead of with a
        // null checkbox later.
        throw new AssertionError(name + " not in the dialog");
    }

    private AlertDialog openSelectDialog(final int rows) throws Exception {
        final AlertDialog dialog = dialog();
        await("select dialog", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) dialog.findViewById(R.id.list_select_zone_speaker);
                // The list is null until the dialog's layout is in place; waiting for the row
                // count makes sure box() has checkboxes to find.
                return dialog.isShowing() && list != null && list.getChildCount() == rows;
            }
        });
        return dialog;
    }

    private void zoneMenu(int item) {
        row(LR).findViewById(R.id.more_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction runs the item as if it were tapped, without the popup ever being
        // shown.
        menu.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void zoneCreatedEditedAndDeletedFromTheSpeakerList() throws Exception {
        startWithThreeSpeakers();
        main.findViewById(R.id.link_group_icon).performClick();
        // All three free speakers are offered, so the dialog has three rows.
        AlertDialog dialog = openSelectDialog(3);
        ((EditText) dialog.findViewById(R.id.zone_name)).setText("Party");
        box(dialog, LR).setChecked(true);
        box(dialog, KI).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Living Room becomes master and carries the zone name, Kitchen becomes its client, and
        // the third speaker stays free.
        awaitList("zone Party", KI + " client", LR + " Party", THIRD + " free");

        zoneMenu(R.id.zone_edit);
        dialog = openSelectDialog(3);
        EditText name = (EditText) dialog.findViewById(R.id.zone_name);
        assertEquals("Party", name.getText().toString());
        // Editing keeps the zone's name fixed, so the field is disabled.
        assertFalse(name.isEnabled());
        assertTrue(box(dialog, LR).isChecked() && box(dialog, KI).isChecked() && !box(dialog, THIRD).isChecked());
        // Kitchen is swapped out for the third speaker, which should turn Kitchen free and make
        // the third speaker the client.
        box(dialog, KI).setChecked(false);
        box(dialog, THIRD).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitList("zone Party edited", KI + " free", LR + " Party", THIRD + " client");

        zoneMenu(R.id.zone_delete);
        dialog = dialog();
        assertEquals(main.getString(R.string.delete_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitList("zone deleted", KI + " free", LR + " free", THIRD + " free");
    }

    @Test
    public void zoneNeedsANewNameAndTwoSpeakers() throws Exception {
        startWithThreeSpeakers();
        makeZone("Party");
        awaitList("zone Party", KI + " client", LR + " Party", THIRD + " free");

        main.findViewById(R.id.link_group_icon).performClick();
        // Only the third speaker is still free, so the dialog shows a single row.
        AlertDialog dialog = openSelectDialog(1);
        EditText name = (EditText) dialog.findViewById(R.id.zone_name);
        box(dialog, THIRD).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The checks run in this order: an empty name first, then a name already in use, then too
        // few speakers. Each failure shows a toast and leaves the dialog open.
        assertEquals(main.getString(R.string.empty_zone_name), ShadowToast.getTextOfLatestToast());
        name.setText("Party");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.same_zone_name), ShadowToast.getTextOfLatestToast());
        name.setText("Solo");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A new name with only one speaker checked fails the last check, so a zone needs at least
        // two speakers.
        assertEquals(main.getString(R.string.empty_selectlist), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
