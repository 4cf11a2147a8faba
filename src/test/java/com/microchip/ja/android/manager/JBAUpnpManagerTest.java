/*
 * Runs the UPnP manager against the main activity, with two speakers on the network and two songs
 * added to the phone. It checks discovery, zone creation and deletion, and media browsing. The
 * @Before starts the app and keeps JBASpeakerController. The private await wraps the harness
 * await, so every condition also needs JBAUpnpManager to be idle. The browsing test first waits
 * until the phone's own media server, found by name through MediaServers, lists its two songs. It
 * then drives a speaker through browse commands down to an album's songs and fetches one of them
 * directly.
 */
package com.microchip.ja.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brarovex.trevolo.AppHarness;
import com.brarovex.trevolo.R;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.models.JBABrowsedItem;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBAZoneInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.MediaServers;

public class JBAUpnpManagerTest extends AppHarness {

    /**
     * The controller looks speakers up by these identifiers.
     */
    private static final String LIVING_ROOM = "uuid:5f9ec1b6-0000-1000-8000-001ec0000001";
    private static final String KITCHEN = "uuid:5f9ec1b6-0000-1000-8000-001ec0000002";

    private JBASpeakerController speakers;
    private final JBAZoneController zones = JBAZoneController.getInstance();

    @Before
    public void startApp() throws Exception {
        // The activity starts UPnP, whose first search finds the stand-in's two speakers.
        addSongs("Morning", "Evening");
        startMain();
        speakers = JBASpeakerController.getInstance();
    }

    /** Waits until the condition holds and no search is under way. */
    private static void await(final Callable<Boolean> condition) throws Exception {
        await("search done", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The condition is called before the refresh flag is read, and both must hold in
                // the same pass.
                return condition.call() && !JBAUpnpManager.getInstance().isRefreshing();
            }
        });
    }

    @Test
    public void speakersFoundFillTheSpeakerList() {
        assertEquals("treVolo Living Room", speakers.getSpeaker(LIVING_ROOM).getName());
        assertEquals("00:1E:C0:00:00:02", speakers.getSpeaker(KITCHEN).getMacAddress());
        ListView list = (ListView) main.findViewById(R.id.list_speakers);
        // The list adapter holds exactly the two discovered speakers.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void zoneMadeInTheAppIsListedUntilDeleted() throws Exception {
        JBAZoneInfo zoneInfo = new JBAZoneInfo();
        zoneInfo.setZoneName("Party");
        zoneInfo.setSpeakerList(new ArrayList<JBASpeaker>(Arrays.asList(speakers.getSpeaker(LIVING_ROOM),
                speakers.getSpeaker(KITCHEN))));
        // The test takes an empty result from createZone as success.
        assertTrue(JBAZoneManager.getInstance().createZone(zoneInfo).isEmpty());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return zones.getZoneList().size() == 1;
            }
        });
        JBAZone zone = zones.getZoneList().get(0);
        assertEquals("Party", zone.getZoneName());
        assertEquals(LIVING_ROOM, zone.getMasterSpeaker().getUuid());
        assertEquals("00:1E:C0:00:00:02", zone.getClientSpeakerList().get(0).getMacAddress());
        // Once both speakers are zoned, getSpeakers() returns none of them; the wait after
        // deletion expects both back, for a count of two.
        assertEquals(0, speakers.getSpeakers().size());

        // Only the zone's master can delete it.
        assertEquals(1, JBAZoneManager.getInstance().deletZone(KITCHEN));
        // The master's uuid gives 0 here, where the client's gave 1, and the zone then goes away
        // asynchronously.
        assertEquals(0, JBAZoneManager.getInstance().deletZone(LIVING_ROOM));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return zones.getZoneList().isEmpty() && speakers.getSpeakers().size() == 2;
            }
        });
    }

    @Test
    public void phoneMusicIsAMediaServerTheSpeakersBrowseAndPlay() throws Exception {
        final String name = JBAUpnpManager.getInstance().getServerName();
        // A one-element array lets the anonymous Callable hand the found location back, because
        // captured locals must be final.
        final String[] location = new String[1];
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Map.Entry<String, String> server : MediaServers.list().entrySet()) {
                    // A server counts only when its name matches and /Songs already lists both
                    // added songs, so the wait also covers the songs being served.
                    if (server.getValue().equals(name) && MediaServers.browse(server.getKey(), "/Songs").size() == 2) {
                        location[0] = server.getKey();
                    }
                }
                return location[0] != null;
            }
        });
        // The speaker lists the phone's server, shown first as local music storage, and browses it.
        JBASpeaker speaker = speakers.getSpeaker(LIVING_ROOM);
        String local = RuntimeEnvironment.getApplication().getString(R.string.local_music_storage);
        speaker.sendMediaBrowseCommand(4);
        awaitBrowsed(speaker, local, "Home NAS", "Office PC");
        // Entry 0 is the local music storage entry, listed ahead of the two other servers.
        speaker.sendFolderBrowseCommand(speaker.getBrowsedItemList().get(0).getId());
        awaitBrowsed(speaker, "Songs", "Genres", "Artist", "Albums");
        // Entry 3 is Albums, in the order Songs, Genres, Artist, Albums.
        speaker.sendFolderBrowseCommand(speaker.getBrowsedItemList().get(3).getId());
        awaitBrowsed(speaker, "Days");
        speaker.sendFolderBrowseCommand(speaker.getBrowsedItemList().get(0).getId());
        awaitBrowsed(speaker, "Morning", "Evening");

        List<MediaServers.Entry> songs = MediaServers.browse(location[0], "/Albums/Days");
        // The first song under the Days album is fetched straight from the server, and its bytes
        // must read as the text stored for "Morning".
        assertEquals("ID3 Morning", new String(MediaServers.fetch(songs.get(0).url, null, null), "UTF-8"));
    }

    private static void awaitBrowsed(final JBASpeaker speaker, String... names) throws Exception {
        // Comparing list text means both the order and the count of the browsed names must match.
        final String expected = Arrays.asList(names).toString();
        await(new Callable<Boolean>() {
            public Boolean call() {
                List<String> browsed = new ArrayList<String>();
                for (JBABrowsedItem item : speaker.getBrowsedItemList()) {
                    browsed.add(item.getName());
                }
                return browsed.toString().equals(expected);
            }
        });
    }
}
