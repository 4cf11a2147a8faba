package com.microchip.ja.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.ui.TreVoloMainActivity;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBAZoneInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class JBAUpnpManagerTest {

    private static final String LIVING_ROOM = "uuid:5f9ec1b6-0000-1000-8000-001ec0000001";
    private static final String KITCHEN = "uuid:5f9ec1b6-0000-1000-8000-001ec0000002";

    private StandIn standIn;
    private ActivityController<TreVoloMainActivity> activity;
    private JBASpeakerController speakers;
    private final JBAZoneController zones = JBAZoneController.getInstance();

    @Before
    public void startSpeakersAndApp() throws Exception {
        standIn = StandIn.start(new File("stubs/speaker/content"));
        // The activity starts UPnP, whose first search finds the stand-in's two speakers.
        activity = Robolectric.buildActivity(TreVoloMainActivity.class).setup();
        speakers = JBASpeakerController.getInstance();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return speakers.getSpeakers().size() == 2;
            }
        });
    }

    @After
    public void stop() {
        activity.pause().stop().destroy();
        standIn.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() || JBAUpnpManager.getInstance().isRefreshing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void speakersFoundFillTheSpeakerList() {
        assertEquals("treVolo Living Room", speakers.getSpeaker(LIVING_ROOM).getName());
        assertEquals("00:1E:C0:00:00:02", speakers.getSpeaker(KITCHEN).getMacAddress());
        ListView list = (ListView) activity.get().findViewById(R.id.list_speakers);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void zoneMadeInTheAppIsListedUntilDeleted() throws Exception {
        JBAZoneInfo zoneInfo = new JBAZoneInfo();
        zoneInfo.setZoneName("Party");
        zoneInfo.setSpeakerList(new ArrayList<JBASpeaker>(Arrays.asList(speakers.getSpeaker(LIVING_ROOM),
                speakers.getSpeaker(KITCHEN))));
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
        assertEquals(0, speakers.getSpeakers().size());

        // Only the zone's master can delete it.
        assertEquals(1, JBAZoneManager.getInstance().deletZone(KITCHEN));
        assertEquals(0, JBAZoneManager.getInstance().deletZone(LIVING_ROOM));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return zones.getZoneList().isEmpty() && speakers.getSpeakers().size() == 2;
            }
        });
    }
}
