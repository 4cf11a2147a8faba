/*
 * Feeds speaker XML views and updates through JBASpeakerInfoSAXParser. It checks both the parsed
 * JBASpeakerStatus and what JBASpeaker derives from it through setSpeakerXml. The first two tests
 * check the parser alone: texts, values and icons kept in order, entity decoding, and repeated
 * ids. The others hand each parsed status to a speaker through show, which returns that same
 * speaker so a later update can be applied to it. They cover the home screen's media sources,
 * paged browse rows, and the play screen's current track.
 */
package com.microchip.ja.android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.microchip.ja.android.common.manager.JBASpeakerInfoSAXParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakerViewTest {

    @Test
    public void parserReadsTextsValuesAndIconsOfABrowseView() throws Exception {
        JBASpeakerStatus status = new JBASpeakerInfoSAXParser().getSpeakerStatus(
                "<view id=\"browse\"><text id=\"scrid\">3.1</text><text id=\"line0\" flag=\"d\" cpos=\"2\">Jazz  Radio</text>"
                        + "<value id=\"listpos\" min=\"1\" max=\"3\">1</value><value id=\"busy\">x</value>"
                        + "<icon id=\"play\">play:3</icon></view>");
        // A view with id "browse" gives type 2.
        assertEquals(2, status.getType());
        assertEquals("3.1", status.getTexts().get(0).getValue());
        // The double space inside the text is kept as is.
        assertEquals("Jazz  Radio", status.getTexts().get(1).getValue());
        // The cpos attribute is read as a number.
        assertEquals(2, status.getTexts().get(1).getcPos());
        assertEquals(3, status.getValues().get(0).getMaxValue());
        // The non-numeric value "x" gives -1 instead of failing the parse.
        assertEquals(-1, status.getValues().get(1).getValue());
        assertEquals("play:3", status.getIcons().get(0).getValue());
    }

    @Test
    public void spacesAroundAnEntityStayAndARepeatedIdKeepsTheLatestEntryOnly() throws Exception {
        JBASpeakerStatus status = new JBASpeakerInfoSAXParser().getSpeakerStatus(
                "<update id=\"status\"><text id=\"track\">Rock &amp; Roll</text>"
                        + "<value id=\"volume\">20</value><value id=\"volume\">30</value></update>");
        assertEquals("Rock & Roll", status.getTexts().get(0).getValue());
        // The second "volume" value replaces the first, so one value with 30 is left.
        assertEquals(1, status.getValues().size());
        assertEquals(30, status.getValues().get(0).getValue());
    }

    private static JBASpeaker show(JBASpeaker speaker, String xml) throws Exception {
        speaker.setSpeakerXml(new JBASpeakerInfoSAXParser().getSpeakerStatus(xml));
        return speaker;
    }

    @Test
    public void homeScreenListsTheSpeakersSourcesAndTheAppsOwnOnce() throws Exception {
        JBASpeaker speaker = show(new JBASpeaker(), "<view id=\"browse\"><text id=\"title\">Home</text>"
                + "<text id=\"scrid\">89</text><text id=\"cbId\">0</text><value id=\"busy\">0</value>"
                + "<text id=\"line1\" flag=\"d:1\">USB</text><text id=\"line2\" flag=\"d:3\">Internet Radio</text>"
                + "<text id=\"line3\" flag=\"d\">No id</text><text id=\"line4\" flag=\"d:4\">Media Server</text></view>");
        assertEquals("89", speaker.getScreenId());
        // Screen id "89" with title Home is read as the home screen.
        assertTrue(speaker.isHomeScreen());
        List<Integer> ids = new ArrayList<Integer>();
        for (JBAMediaSource source : speaker.getMediaSources()) {
            ids.add(source.getId());
        }
        // The rows' own ids 1, 3 and 4 appear, and the row without an id is left out. The ids
        // 1000, 36 and 40 follow the first row, each once.
        assertEquals(java.util.Arrays.asList(1, 1000, 36, 40, 3, 4), ids);
        assertTrue(speaker.hasUSBMediaSource());
    }

    @Test
    public void browseViewGivesPagedRowsAndAnUpdateAppendsNewOnesOnly() throws Exception {
        JBASpeaker speaker = show(new JBASpeaker(), "<view id=\"browse\"><text id=\"title\">Internet Radio</text>"
                + "<text id=\"scrid\">3.1</text><text id=\"cbId\">3</text><value id=\"busy\">0</value>"
                + "<value id=\"listpos\" min=\"1\" max=\"4\">1</value><text id=\"line0\" flag=\"d\">Genres</text>"
                + "<text id=\"line1\" flag=\"p\">Jazz FM</text><text id=\"line2\" flag=\"ce\">Skipped</text></view>");
        assertEquals("3.1", speaker.getScreenId());
        assertEquals(1, speaker.getBrowsePage());
        assertEquals("3", speaker.getBrowseId());
        // The listpos value 1 becomes the page, cbId 3 becomes the browse id, and its max 4
        // becomes the item count.
        assertEquals(4, speaker.getItemCount());
        // The update repeats line1 and adds line3, on the same speaker.
        show(speaker, "<update id=\"browse\"><text id=\"line1\" flag=\"p\">Jazz FM</text>"
                + "<text id=\"line3\" flag=\"l\">My list</text></update>");
        ArrayList<JBABrowsedItem> rows = speaker.getBrowsedItemList();
        // Three rows: Genres, Jazz FM and My list. The "ce" row is left out, and the repeated
        // line1 is not added again.
        assertEquals(3, rows.size());
        assertEquals("Genres", rows.get(0).getName());
        assertEquals(8, rows.get(0).getType());
        // Row ids come from the line number, so line1 gives 1 and line3 gives 3.
        assertEquals(1, rows.get(1).getId());
        assertEquals(4, rows.get(1).getType());
        assertEquals(3, rows.get(2).getId());
        assertEquals(5, rows.get(2).getType());
    }

    @Test
    public void playViewFillsTheCurrentTrack() throws Exception {
        JBASpeaker speaker = show(new JBASpeaker(), "<view id=\"play\"><text id=\"scrid\">100</text><text id=\"cbId\">1</text>"
                + "<text id=\"track\">Blue in Green</text><text id=\"artist\">Miles Davis</text>"
                + "<text id=\"albart\">yes</text><text id=\"folderpath\">USB/Jazz</text>"
                + "<value id=\"timet\" min=\"0\" max=\"337\">337</value><value id=\"timep\" min=\"0\" max=\"337\">12</value>"
                + "<icon id=\"play\">play:1</icon><icon id=\"aart\" url=\"http://127.0.0.2/art/1.jpg\"/></view>");
        JBATrack track = speaker.getCurrentTrack();
        assertEquals("100", speaker.getScreenId());
        assertEquals("Blue in Green", track.getName());
        assertEquals("Miles Davis", track.getArtistName());
        // The total comes from timet and the current time from timep's value, 12, not from its
        // max.
        assertEquals(337, track.getTotalDuration());
        assertEquals(12, track.getCurrentTime());
        // The source is 1, which matches both cbId and the number in the play icon here.
        assertEquals(1, track.getSource());
        assertEquals("USB/Jazz", track.getFolderPath());
        // The albart text "yes" reads as album art present.
        assertTrue(track.isAlbumArtPresent());
        assertEquals("http://127.0.0.2/art/1.jpg", track.getAlbumArt());
        assertTrue(speaker.isPlaying());
        show(speaker, "<update id=\"status\"><icon id=\"play\">empty</icon></update>");
        // The update changes the track object fetched earlier, and an "empty" play icon leaves it
        // with source -1.
        assertEquals(-1, track.getSource());
    }
}
