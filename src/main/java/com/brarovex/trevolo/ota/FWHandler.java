package com.brarovex.trevolo.ota;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects one FWData per FW element.
 */
public class FWHandler extends DefaultHandler {

    private Boolean currentElement = false;
    private String currentValue = "";
    private FWData fw = null;
    private ArrayList<FWData> FWList = new ArrayList<>();

    public ArrayList<FWData> getFWList() {
        return FWList;
    }

    //when reading start of element, happens when you open a tag ie: <tagidea-tag>
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentElement = true;
        currentValue = "";
        if (localName.equals(FWData.FIRMWARETAG)) {
            fw = new FWData();
            // hw and ver come from the FW tag's attributes; getValue gives null when an attribute
            // is absent.
            fw.setHw(attributes.getValue(FWData.HARDWARETAG));
            fw.setVersion(attributes.getValue(FWData.VERSIONTAG));
        }
    }

    //when you are reading the end of an element, happens when you reach the close tag
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentElement = false;

        /** set value */
        if (localName.equalsIgnoreCase(FWData.VERSIONTAG))
            fw.setVersion(currentValue);
        else if (localName.equalsIgnoreCase(FWData.RELEASETIMETAG))
            fw.setReleaseTime(currentValue);
        else if (localName.equalsIgnoreCase(FWData.FIRMWARETAG))
            FWList.add(fw);
    }

    //the value inside the tag, happens in between a tag
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }

}
