package com.brarovex.trevolo.ota;

import android.os.AsyncTask;

import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.intr.GetVersionInterface;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.Version;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Downloads the app or firmware update XML in the background and reports the highest version
 * number it finds as a string.
 */
public class GetVersionTask extends AsyncTask<String, Void, String> {
    private final static String TAG = GetVersionTask.class.getSimpleName();
    private GetVersionInterface mVersionIntr;

    private int mVersionType;
    private String mFwPlatform;

    public GetVersionTask(GetVersionInterface versionIntr, int versionType, String fwPlatform) {
        this.mVersionIntr = versionIntr;
        this.mVersionType = versionType;
        this.mFwPlatform = fwPlatform;
    }

    protected String doInBackground(String... urls) {
        int version = 0;
        String latestApk = null;
        String xmlString;
        // version type 0 is the app update, any other value the firmware update
        if (mVersionType == TreVoloConstants.UPDATE_VERSIONTYPE_APK)
            xmlString = new XMLRequest().XMLUrlHttpRequest("https://ota.example/qota/wifispk/product/updatesw.xml");
        else
            xmlString = new XMLRequest().XMLUrlHttpRequest("https://ota.example/qota/wifispk/product/updatefw.xml");

        /** Handling XML */
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        try {
            SAXParser sp = spf.newSAXParser();

            /**
             * Get the XMLReader of the SAXParser we created.
             */
            XMLReader xr = sp.getXMLReader();

            // Never resolve external entities of the downloaded XML
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            if (mVersionType == TreVoloConstants.UPDATE_VERSIONTYPE_APK && xmlString != null) {
            /**
             * Create a new ContentHandler and apply it to the XML-Reader
             */
                APKHandler XMLHandler = new APKHandler();
                xr.setContentHandler(XMLHandler);

            /**
             * Create the proper InputSource based on the type of inputstream we have
             */
                InputSource inStream = new InputSource();
                inStream.setCharacterStream(new StringReader(xmlString));

            /**
             * Parse the downloaded xml-data.
             */
                xr.parse(inStream);

                ArrayList<APKData> APKList = XMLHandler.getAPKList();

                Iterator<APKData> iterator = APKList.iterator();
                while (iterator.hasNext()) {
                    APKData apk = iterator.next();
                    String versionStr = apk.getVersion();
                    // Compared part by part, so "1.2.10" is newer than "1.2.9" and older than "1.3.0".
                    if (latestApk == null || new Version(versionStr).compareTo(new Version(latestApk)) > 0) {
                        latestApk = versionStr;
                    }
                }
            } else if (xmlString != null) {
            /**
             * Create a new ContentHandler and apply it to the XML-Reader
             */
                FWHandler XMLHandler = new FWHandler();
                xr.setContentHandler(XMLHandler);

            /**
             * Create the proper InputSource based on the type of inputstream we have
             */
                InputSource inStream = new InputSource();
                inStream.setCharacterStream(new StringReader(xmlString));

            /**
             * Parse the downloaded xml-data.
             */
                xr.parse(inStream);

                ArrayList<FWData> fwList = XMLHandler.getFWList();
                Iterator<FWData> iterator = fwList.iterator();
                while (iterator.hasNext()) {
                    FWData fw = iterator.next();
                    // Only the first FW entry whose hw matches the platform, ignoring case, and
                    // that has a version is used, because of the break below.
                    if (fw.getHw().equalsIgnoreCase(mFwPlatform)) {
                        String versionStr = fw.getVersion();
                        if (versionStr != null) {
                            int versionInt = Integer.parseInt(versionStr);
                            LogUtils.d(TAG, "latest fw version = ", versionInt);
                            if (versionInt > version) {
                                version = versionInt;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The app version is returned as listed, such as "1.2.10"; the firmware version as a float
        // string, so 106 becomes "106.0"; when nothing is found or parsing fails the result is "0.0".
        return latestApk != null ? latestApk : Float.toString(version);
    }

    protected void onCancelled() {
        super.onCancelled();
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onPostExecute(String version) {
        // Runs on the UI thread after doInBackground has finished.
        mVersionIntr.getVersion(version);
    }
}
