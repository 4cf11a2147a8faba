package com.microchip.ja.android.models;

import static org.junit.Assert.assertEquals;

import com.microchip.ja.android.common.manager.JBASpeakerInfoSAXParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerViewTest {

    @Test
    public void parserReadsTextsValuesAndIconsOfABrowseView() throws Exception {
        JBASpeakerStatus status = new JBASpeakerInfoSAXParser().getSpeakerStatus(
                "<view id=\"browse\"><text id=\"scrid\">3.1</text><text id=\"line0\" flag=\"d\" cpos=\"2\">Jazz  Radio</text>"
                        + "<value id=\"listpos\" min=\"1\" max=\"3\">1</value><value id=\"busy\">x</value>"
                        + "<icon id=\"play\">play:3</icon></view>");
        assertEquals(2, status.getType());
        assertEquals("3.1", status.getTexts().get(0).getValue());
        assertEquals("Jazz  Radio", status.getTexts().get(1).getValue());
        assertEquals(2, status.getTexts().get(1).getcPos());
        assertEquals(3, status.getValues().get(0).getMaxValue());
        assertEquals(-1, status.getValues().get(1).getValue());
        assertEquals("play:3", status.getIcons().get(0).getValue());
    }
}
