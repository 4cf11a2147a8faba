// Stand-in for the speakers' UPnP side (devices that cannot be had here): the speaker as a client of
// the media servers announced on the network: their names, their ContentDirectory Browse, their songs.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class MediaServers {
    static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /** A folder or song of a media server; url is the song's resource, null for a folder. */
    public static class Entry {
        public final String id;
        public final String title;
        public final String url;

        Entry(String id, String title, String url) {
            this.id = id;
            this.title = title;
            this.url = url;
        }
    }

    /** The announced media servers that answer: their names by their description's location. */
    public static Map<String, String> list() {
        Map<String, String> servers = new LinkedHashMap<String, String>();
        for (String location : Discovery.mediaServers()) {
            try {
                servers.put(location, text(parse(fetch(location, null, null)).getDocumentElement(), "friendlyName"));
            } catch (Exception e) {
                // gone without a byebye
            }
        }
        return servers;
    }

    /** The children of a server's object ("0" is the root), read page by page. */
    public static List<Entry> browse(String location, String objectId) throws Exception {
        Element device = parse(fetch(location, null, null)).getDocumentElement();
        String control = null;
        for (Node n = device.getElementsByTagNameNS("*", "service").item(0); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && CONTENT_DIRECTORY.equals(text((Element) n, "serviceType"))) {
                control = new URL(new URL(location), text((Element) n, "controlURL")).toString();
            }
        }
        List<Entry> entries = new ArrayList<Entry>();
        int total;
        do {
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\""
                    + CONTENT_DIRECTORY + "\"><ObjectID>" + ZoneService.escape(objectId) + "</ObjectID>"
                    + "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>" + entries.size()
                    + "</StartingIndex><RequestedCount>20</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
            Element answer = parse(fetch(control, body, CONTENT_DIRECTORY + "#Browse")).getDocumentElement();
            total = Integer.parseInt(text(answer, "TotalMatches").trim());
            Element didl = parse(text(answer, "Result").getBytes(StandardCharsets.UTF_8)).getDocumentElement();
            int before = entries.size();
            for (Node n = didl.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element e = (Element) n;
                    entries.add(new Entry(e.getAttribute("id"), text(e, "title"),
                            e.getLocalName().equals("item") ? text(e, "res") : null));
                }
            }
            if (entries.size() == before) {
                break;
            }
        } while (entries.size() < total);
        return entries;
    }

    /** GET, or POST of a SOAP action when body is given; the answer's bytes. */
    public static byte[] fetch(String url, String body, String soapAction) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.close();
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Element e, String localName) {
        Node n = e.getElementsByTagNameNS("*", localName).item(0);
        return n == null ? "" : n.getTextContent();
    }
}
