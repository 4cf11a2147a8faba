package com.brarovex.trevolo.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Steps through the app's browse lists (radio, media server, USB) as the user does. */
abstract class BrowseSteps extends AppHarness {

    /** Starts the app and selects the Living Room. */
    void openLivingRoom() throws Exception {
        startMain();
        open("treVolo Living Room", "1. Jazz FM");
    }

    /** Selects the speaker and waits, as the user does, until its first preset shows. */
    void open(String speaker, final String preset1) throws Exception {
        selectSpeaker(speaker);
        await("presets shown", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.preset1Text).equals(preset1);
            }
        });
    }

    /** The names the shown list with this id shows, top down; empty while it shows none. */
    List<String> shown(int listId) {
        List<String> names = new ArrayList<String>();
        View view = main.findViewById(listId);
        // A list that exists but is hidden counts as showing nothing, so a list left behind the
        // current screen cannot satisfy a wait.
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            // Only the rows the ListView has laid out are read, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.browseditem_name)).getText().toString());
            }
        }
        return names;
    }

    /** Waits until the list with this id shows these names first. */
    void awaitList(final int listId, final String... names) throws Exception {
        await("list showing " + Arrays.toString(names), new Callable<Boolean>() {
            public Boolean call() {
                List<String> shown = shown(listId);
                // A prefix match: rows after the expected names are allowed.
                return shown.size() >= names.length && shown.subList(0, names.length).equals(Arrays.asList(names));
            }
        });
    }

    /** Taps the row of the list with this id that shows the name. */
    void tap(int listId, String name) {
        ListView list = (ListView) main.findViewById(listId);
        int at = shown(listId).indexOf(name);
        // Fails with the name instead of clicking child -1.
        assertTrue(name + " shown", at >= 0);
        // The index among laid-out children plus the first visible position gives the adapter
        // position the item-click listener receives.
        list.performItemClick(list.getChildAt(at), list.getFirstVisiblePosition() + at, at);
    }

    /** Taps the drawer entry with this id and waits until the title reads title. */
    void drawer(int id, final String title) throws Exception {
        // The title changing, not the click, marks the new screen as ready.
        main.findViewById(id).performClick();
        await("title " + title, new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(text(R.id.title_text));
            }
        });
    }
}
