/*
 * A SAX content handler that turns the XML status text sent by the speaker into a JBASpeakerStatus
 * model. getSpeakerStatus passes the string to a reader with this object as its handler.
 * startElement records the id and type of a view or update and opens a model entry for each icon,
 * value or text element. characters gathers the element text, and endElement stores that trimmed
 * text into the entry opened by the matching start tag. The current icon, value and text fields
 * and the gathered character buffer are state shared by these callbacks, so an instance can run
 * only one parse at a time.
 */
package com.microchip.ja.android.common.manager;

import android.util.Log;

import com.microchip.ja.android.models.JBAIcon;
import com.microchip.ja.android.models.JBASpeakerStatus;
import com.microchip.ja.android.models.JBAText;
import com.microchip.ja.android.models.JBAValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class JBASpeakerInfoSAXParser extends DefaultHandler implements
		Serializable {

	/**
	 * Created once in the constructor and never replaced, so every parse by this instance works
	 * on, and returns, this same object.
	 */
	private JBASpeakerStatus mSpeakerStatus;
	private JBAIcon mCurrentIcon;
	private JBAValue mCurrentValue;
	private JBAText mCurrentText;
	/**
	 * Text gathered since it was last consumed; an icon, value or text end tag sets it back to
	 * null after storing it.
	 */
	private String mCurrentCharacters;
	private String TAG;

	/**
	 * Group 1 keeps the run of non-space characters with the leading and trailing whitespace
	 * dropped. "  vol\n" gives "vol", but "a b" does not match and is kept unchanged.
	 */
	private static final Pattern CLEAN_STRINGS = Pattern
			.compile("\\s*(\\S*)\\s*");

	public JBASpeakerInfoSAXParser() {
		mSpeakerStatus = new JBASpeakerStatus();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		String elementName;
		// When namespace processing is off, the parser may leave localName empty and give the name
		// only in qName, so qName is the fallback; the attribute loops below use the same rule.
		if ("".equals(localName)) {
			elementName = qName;
		} else {
			elementName = localName;
		}
		// Leftover text is only trimmed here, not cleared, so whitespace between tags becomes ""
		// and this element's own text is then appended after it.
		cleanCharacters();

		// Tag names are compared after lowercasing, so <ICON> and <icon> both start an icon.
		if ("icon".equals(elementName.toLowerCase(Locale.getDefault()))) {
			startIcon(attributes);
		} else if ("value"
				.equals(elementName.toLowerCase(Locale.getDefault()))) {
			startValue(attributes);
		} else if ("text".equals(elementName.toLowerCase(Locale.getDefault()))) {
			startText(attributes);
		} else if ("update".equals(elementName.toLowerCase(Locale.getDefault()))) {
			startViewOrUpdate(attributes, false);
		} else if ("view".equals(elementName.toLowerCase(Locale.getDefault()))) {
			startViewOrUpdate(attributes, true);
		}
	}

	/**
	 * Gets the values of "view" element in DRC XML.
	 * 
	 * <view id="home" pos="1" lastpage="1" eot="1">
	 * 
	 * @param attributes
	 * @param isView
	 */
	private void startViewOrUpdate(Attributes attributes, boolean isView) {
		String id = null;
		String element;
		int type = -1;

		for (int m = 0; m < attributes.getLength(); m++) {
			if ("".equals(attributes.getLocalName(m))) {
				element = attributes.getQName(m);
			} else {
				element = attributes.getLocalName(m);
			}
			if (element.equals("id")) {
				id = attributes.getValue(m);
			}
		}
		// Example: id "Status" lowercases to "status" and gives type 4, while an unknown id gives
		// -1; a missing id leaves id null and type -1.
		if (id != null) {
			if (id.toLowerCase(Locale.getDefault()).equals("config")) {
				type = 1;
			} else if (id.toLowerCase(Locale.getDefault()).equals("browse")) {
				type = 2;
			} else if (id.toLowerCase(Locale.getDefault()).equals("play")) {
				type = 3;
			} else if (id.toLowerCase(Locale.getDefault()).equals("status")) {
				type = 4;
			} else if (id.toLowerCase(Locale.getDefault()).equals("edit")) {
				type = 5;
			} else if (id.toLowerCase(Locale.getDefault()).equals("msg")) {
				type = 6;
			} else if (id.toLowerCase(Locale.getDefault()).equals("welcome")) {
				type = 7;
			} else if (id.toLowerCase(Locale.getDefault()).equals("home")) {
				type = 8;
			} else if (id.toLowerCase(Locale.getDefault()).equals("picplay")) {
				type = 9;
			} else if (id.toLowerCase(Locale.getDefault()).equals("rating")) {
				type = 11;
			} else if (id.toLowerCase(Locale.getDefault()).equals("context")) {
				type = 10;
			} else {
				type = -1;
			}
		}
		// These are set on each view or update start, so a later view or update in the same input
		// overwrites the id, type and view flag of an earlier one.
		mSpeakerStatus.setId(id);
		mSpeakerStatus.setType(type);
		mSpeakerStatus.setView(isView);

	}

	/**
	 * Takes the Text Tag form DRC AV DRC.
	 * 
	 * <text id="mode" flag="C" cpos="0" cflg="C">
	 * 
	 * @param attributes
	 */

	private boolean startText(Attributes attributes) {
		boolean result = true;

		String element;
		mCurrentValue = null;
		String textId = null;
		String textFlags = null;
		String componentFlags = null;
		String textIcon = null;
		int cpos = -1;

		for (int m = 0; m < attributes.getLength(); m++) {
			if ("".equals(attributes.getLocalName(m))) {
				element = attributes.getQName(m);
			} else {
				element = attributes.getLocalName(m);
			}
			if (element.equals("id")) {
				textId = attributes.getValue(m);
			} else if (element.equals("flag")) {
				textFlags = attributes.getValue(m);
			} else if (element.equals("cpos")) {
				// cpos stays -1 when absent; a non-numeric value throws NumberFormatException out
				// of the whole parse.
				cpos = Integer.parseInt(attributes.getValue(m));
			} else if (element.equals("cflg")) {
				componentFlags = attributes.getValue(m);
			} else if (element.equals("icnurl")) {
				textIcon = attributes.getValue(m);
			} else if (element.equals("ICON")) {
				textIcon = attributes.getValue(m);
			}
		}

		mCurrentText = mSpeakerStatus.addText(textId, textFlags, cpos,
				componentFlags, textIcon);

		return result;
	}

	/**
	 * Builds a Value Data Model during parsing of XML.
	 * 
	 * @param attributes
	 * <value
	 * id="vol" min="-96" max="24" />
	 */
	private boolean startValue(Attributes attributes) {
		boolean result = true;

		String element;
		mCurrentValue = null;
		String valueId = null;
		// Missing bounds default to the full int range, e.g. <value id="vol"/> gives min
		// Integer.MIN_VALUE and max Integer.MAX_VALUE.
		int min = Integer.MIN_VALUE;
		int max = Integer.MAX_VALUE;

		for (int m = 0; m < attributes.getLength(); m++) {
			if ("".equals(attributes.getLocalName(m))) {
				element = attributes.getQName(m);
			} else {
				element = attributes.getLocalName(m);
			}
			if (element.equals("id")) {
				valueId = attributes.getValue(m);
			} else if (element.equals("min")) {
				min = Integer.parseInt((attributes.getValue(m)));
			} else if (element.equals("max")) {
				max = Integer.parseInt((attributes.getValue(m)));
			}
		}

		// Kept so that endElement can set this entry's number at </value>.
		mCurrentValue = mSpeakerStatus.addValue(valueId, min, max);

		return result;
	}

	/**
	 * 
	 * @param attributes
	 *            Builds a Icon Data Model during parsing of XML
	 */
	private boolean startIcon(Attributes attributes) {
		boolean result = true;

		String element;
		mCurrentIcon = null;
		String iconId = null;
		String iconText = null;
		String iconFlags = null;
		String resourceURL = null;

		for (int m = 0; m < attributes.getLength(); m++) {
			if ("".equals(attributes.getLocalName(m))) {
				element = attributes.getQName(m);
			} else {
				element = attributes.getLocalName(m);
			}

			if (element.equals("id")) {
				iconId = attributes.getValue(m);
			} else if (element.equals("text")) {
				iconText = attributes.getValue(m);
			} else if (element.equals("url")) {
				resourceURL = attributes.getValue(m);
			} else if (element.equals("flag")) {
				iconFlags = attributes.getValue(m);
			}
		}
		// Kept as the current icon so that the text between <icon> and </icon> becomes its value.
		mCurrentIcon = mSpeakerStatus.newIcon(iconId, iconText, iconFlags,
				resourceURL);

		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String elementName;
		if ("".equals(localName)) {
			elementName = qName;
		} else {
			elementName = localName;
		}
		// Trims the gathered text as a whole before it is stored, e.g. "\n  Play  " becomes
		// "Play".
		cleanCharacters();

		if ("icon".equals(elementName.toLowerCase(Locale.getDefault()))) {
			if (mCurrentIcon == null) {
				Log.d(TAG, "unexpected </icon> received");
			}

			// Null means no characters have arrived since the last icon, value or text end tag
			// consumed them.
			if (mCurrentCharacters == null) {
				Log.d(TAG, "Empty <icon> tag received");
			} else {
				mCurrentIcon.setValue(mCurrentCharacters);
				mCurrentCharacters = null;
			}
			// Cleared so that text after this end tag is not attached to the same icon.
			mCurrentIcon = null;

		} else if ("value".equals(elementName
				.toLowerCase(Locale.getDefault()))) {
			if (mCurrentValue == null) {
				Log.d(TAG, "unexpected </value> received");
			}

			if (mCurrentCharacters == null) {
				Log.d(TAG, "Empty <value> tag received");
			} else {
				int valuei = -1;
				try {
					// Example: "12" gives 12, while "abc" or "1.5" is logged and stored as -1.
					valuei = Integer.parseInt(mCurrentCharacters);
				} catch (Exception e) {
					Log.d(TAG, "Wrong numerical value received="
							+ mCurrentCharacters + " in DRC <value> tag");
				}

				mCurrentValue.setValue(valuei);
				mCurrentCharacters = null;
			}

			// Cleared so that a later </value> without a new start does not write into this entry.
			mCurrentValue = null;

		} else if ("text".equals(elementName.toLowerCase(Locale.getDefault()))) {
			if (mCurrentText == null) {
				Log.d(TAG, "unexpected </text> received");
			}

			if (mCurrentCharacters == null) {
				Log.d(TAG, "Empty <text> tag received");
			} else {
				mCurrentText.setValue(mCurrentCharacters);
				mCurrentCharacters = null;
			}

			// Cleared so that text after this end tag is not attached to the same text entry.
			mCurrentText = null;

		} else if ("view".equals(elementName.toLowerCase(Locale.getDefault()))) {

		} else if ("update".equals(elementName.toLowerCase(Locale.getDefault()))) {

		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		StringBuilder characters;
		String value = new String(ch, start, length);

		// SAX may deliver one text node in several chunks, split around entity and character
		// references, so each chunk is appended as it is and the whole is trimmed at the next tag.
		if (mCurrentCharacters != null) {
			// Copies the earlier chunks and then appends this one, so a text node split as "Rock "
			// and "&amp; Roll" ends up as "Rock & Roll".
			characters = new StringBuilder(mCurrentCharacters);
		} else {
			characters = new StringBuilder();
		}

		characters.append(value);

		characters.trimToSize();
		mCurrentCharacters = characters.toString();
	}

	/**
	 * Trims the text gathered so far as a whole, by CLEAN_STRINGS; whitespace between elements
	 * becomes "".
	 */
	private void cleanCharacters() {
		if (mCurrentCharacters != null) {
			Matcher m = CLEAN_STRINGS.matcher(mCurrentCharacters);
			if (m.matches()) {
				// Keeps only group 1, the run of non-space characters.
				mCurrentCharacters = m.group(1);
			}
		}
	}

	/**
	 * Builds and returns the status model during the parsing of
	 * the XML received from speaker.
	 * 
	 */
	public JBASpeakerStatus getSpeakerStatus(String speakerInfo)
			throws ParserConfigurationException, SAXException, IOException,
			NumberFormatException {
		// A new factory and reader are built on each call, and the entity features must be set
		// before parse runs to apply to this document.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// The data comes from the network, so external entities are not resolved
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(this);
		ByteArrayInputStream is = new ByteArrayInputStream(
				speakerInfo.getBytes());
		// parse runs every handler callback on this thread before it returns, so the status is
		// fully built by the next line.
		xr.parse(new InputSource(is));

		return mSpeakerStatus;
	}

}
