/*
 * Parses one zone XML document into a JBAZone and checks the master and clients built from it. It
 * then compares a parsed client with a speaker built from a discovered MediaDevice. The
 * adjusting-volume flag on MainSingleton is cleared before parsing.
 */
package com.microchip.ja.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarovex.trevolo.utility.MainSingleton;
import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.media.MediaDevice;
import com.microchip.ja.android.models.JBASpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JBAZoneTest {

    @Test
    public void zoneInfoBuildsMasterAndClientsThatMatchListedSpeakers() throws Exception {
        MainSingleton.getInstance(JBApp.getAppContext()).setAdjustingVolume(false);
        JBAZone zone = new JBAZone();
        zone.parseZoneInfo("<zone><zonename>Living Room</zonename><ssid>ZONE_1</ssid><noOfClients>2</noOfClients>"
                + " <master><name>treVolo A</name><mac>00:1E:C0:00:00:01</mac><volume>30</volume></master>"
                + " <clients><client><name>treVolo B</name><mac>00:1E:C0:00:00:02</mac><volume> 25 </volume></client>"
                + "<client><name>treVolo C</name><mac>00:1E:C0:00:00:03</mac><volume>10</volume></client></clients></zone>");
        assertEquals("Living Room", zone.getZoneName());
        assertEquals("ZONE_1", zone.getSsid());
        // getSize is 2 here, which matches both noOfClients and the two client elements.
        assertEquals(2, zone.getSize());
        assertEquals("treVolo A", zone.getMasterSpeaker().getName());
        assertEquals("00:1E:C0:00:00:01", zone.getMasterSpeaker().getMacAddress());
        assertEquals(30, zone.getMasterSpeaker().getVolume());
        assertEquals(2, zone.getClientSpeakerList().size());
        JBASpeaker client = zone.getClientSpeakerList().get(0);
        assertEquals("treVolo B", client.getName());
        // The volume text " 25 " parses to 25, so the spaces around the number are dropped before
        // it is converted.
        assertEquals(25, client.getVolume());
        // Clients get device type 103 although the XML names none.
        assertEquals(103, client.getDeviceType());

        // A client carries no uuid or address, yet matches the speaker found on the network.
        JBASpeaker listed = new JBASpeaker(new MediaDevice("uuid-b", "treVolo B", "127.0.0.3", "00:1E:C0:00:00:02", 104));
        // contains goes through equals, which holds here although the listed speaker has a uuid,
        // an address and a device type that the parsed client lacks or differs on.
        assertTrue(zone.getClientSpeakerList().contains(listed));
        assertFalse(zone.equals(listed));
    }
}
