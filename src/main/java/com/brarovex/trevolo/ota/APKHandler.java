package com.brarovex.trevolo.ota;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects one APKData per apk element, taking the text of its version and
 * releasetime children.
 */
public class APKHandler extends DefaultHandler {

	private Boolean currentElement = false;
	private String currentValue = "";
	private APKData apk = null;
	private ArrayList<APKData> APKList = new ArrayList<>();

	public ArrayList<APKData> getAPKList() {
		return APKList;
	}

	//when reading start of element, happens when you open a tag ie: <tagidea-tag>
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Text is collected from scratch for each element, so only the text inside the innermost
		// open element is kept.
		currentElement = true;
		currentValue = "";
		// The apk element is matched case-sensitively here, but closing tags are matched ignoring
		// case.
		if (localName.equals(APKData.APKTAG)) {
			apk = new APKData();
		}
	}

	//when you are reading the end of an element, happens when you reach the close tag
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;

		/** set value */
		if (localName.equalsIgnoreCase(APKData.VERSIONTAG))
			apk.setVersion(currentValue);
		else if (localName.equalsIgnoreCase(APKData.RELEASETIMETAG))
			apk.setReleaseTime(currentValue);
		else if (localName.equalsIgnoreCase(APKData.APKTAG))
			APKList.add(apk);

	}

	//the value inside the tag, happens in between a tag
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (currentElement) {
			// SAX may split one text node across several calls, so pieces are appended.
			currentValue = currentValue + new String(ch, start, length);
		}
	}
}
