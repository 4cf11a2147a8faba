// Stand-in for the speakers' UPnP side (devices that cannot be had here): the speaker as a client of
// the media servers announced on the network: their names, their ContentDirectory Browse, their songs.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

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

    /** An entry of an announced media server in the speaker's browse tree; url is a song's resource. */
    static class Item extends Node {
        final String url;

        Item(String name, Node parent, String url) {
            super(name, parent, url == null);
            this.url = url;
            audio = url != null;
            seconds = 180;
        }
    }

    /** Puts the announced media servers, each read whole, among the speaker's servers, in place of those put there before. */
    static void refresh(Node servers) {
        synchronized (servers) {
            for (java.util.Iterator<Node> i = servers.children.iterator(); i.hasNext(); ) {
                if (i.next() instanceof Item) {
                    i.remove();
                }
            }
            for (Map.Entry<String, String> server : list().entrySet()) {
                Item node = new Item(server.getValue(), servers, null);
                try {
                    add(node, server.getKey(), "0");
                    servers.children.add(node);
                } catch (Exception e) {
                    // a server that cannot be browsed is left out
                }
            }
        }
    }

    private static void add(Item folder, String location, String id) throws Exception {
        for (Entry entry : browse(location, id)) {
            Item node = new Item(entry.title, folder, entry.url);
            if (entry.url == null) {
                add(node, location, entry.id);
            }
            folder.children.add(node);
        }
    }

    /** The speaker plays an entry: a media server's song is fetched over HTTP. */
    static void played(final Node node) {
        if (node instanceof Item) {
            StandIn.POOL.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch(((Item) node).url, null, null);
                    } catch (IOException e) {
                        // the song stays silent
                    }
                }
            });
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
        for (org.w3c.dom.Node n = device.getElementsByTagNameNS("*", "service").item(0); n != null; n = n.getNextSibling()) {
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
            for (org.w3c.dom.Node n = didl.getFirstChild(); n != null; n = n.getNextSibling()) {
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
        org.w3c.dom.Node n = e.getElementsByTagNameNS("*", localName).item(0);
        return n == null ? "" : n.getTextContent();
    }
}
