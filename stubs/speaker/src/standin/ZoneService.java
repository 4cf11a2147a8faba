// Stand-in for the speakers' zone service (devices that cannot be had here): the zones the simulated
// speakers form, changed by SOAP actions posted to each speaker's control URL.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Actions (all answer Status: 0 done, 1 refused):
 * GetZoneState() -> ZoneStatus (1 free, 3 client, 4 master), MacAddress, Volume, ZoneSsid, ZoneInfo (zone XML,
 * master only);
 * CreateZone(ZoneName, MacList) on each member, the first MAC being the master;
 * AddToZone(ZoneSsid) on the joining speaker; MoveToZone(ZoneSsid, MacAddress), RemoveFromZone(MacAddress),
 * DeleteZone() and SetZoneVolume(WholeZone 1/0, MacAddress, Delta) on the master.
 */
public class ZoneService implements HttpHandler {
    public static final String TYPE = "urn:speaker-example:service:Zone:1";
    public static final String PATH = "/upnp/zone/control";

    static class Zone {
        String ssid;
        String name;
        Speaker master;
        final List<Speaker> clients = new ArrayList<Speaker>();
    }

    private static final List<Zone> zones = new ArrayList<Zone>();
    private static int zoneCount;

    private final StandIn standIn;
    private final Speaker speaker;

    ZoneService(StandIn standIn, Speaker speaker) {
        this.standIn = standIn;
        this.speaker = speaker;
    }

    static synchronized void clear() {
        zones.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action;
        Map<String, String> args = new HashMap<String, String>();
        try {
            Element body = (Element) DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement()
                    .getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(body.getFirstChild());
            action = call.getLocalName();
            for (Element arg = firstElement(call.getFirstChild()); arg != null; arg = firstElement(arg.getNextSibling())) {
                args.put(arg.getLocalName(), arg.getTextContent());
            }
        } catch (Exception e) {
            reply(exchange, 400, "");
            return;
        }
        Map<String, String> out = new LinkedHashMap<String, String>();
        int status;
        synchronized (ZoneService.class) {
            status = act(action, args, out);
        }
        if (status < 0) {
            reply(exchange, 500, "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                    + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>");
            return;
        }
        StringBuilder xml = new StringBuilder("<u:" + action + "Response xmlns:u=\"" + TYPE + "\"><Status>" + status + "</Status>");
        for (Map.Entry<String, String> e : out.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
        }
        reply(exchange, 200, xml.append("</u:").append(action).append("Response>").toString());
    }

    private int act(String action, Map<String, String> args, Map<String, String> out) {
        Zone zone = zoneOf(speaker);
        boolean master = zone != null && zone.master == speaker;
        if (action.equals("GetZoneState")) {
            out.put("ZoneStatus", zone == null ? "1" : master ? "4" : "3");
            out.put("MacAddress", speaker.mac);
            out.put("Volume", String.valueOf(speaker.volume));
            out.put("ZoneSsid", zone == null ? "" : zone.ssid);
            out.put("ZoneInfo", master ? zoneInfo(zone) : "");
            return 0;
        } else if (action.equals("CreateZone")) {
            List<Speaker> members = new ArrayList<Speaker>();
            for (String mac : String.valueOf(args.get("MacList")).trim().split("\\s+")) {
                Speaker member = byMac(mac);
                if (member == null || members.contains(member)) {
                    return 1;
                }
                members.add(member);
            }
            if (members.size() < 2 || !members.contains(speaker)) {
                return 1;
            }
            if (zone != null) {
                // The other members' calls confirm the zone the first call made.
                List<Speaker> current = new ArrayList<Speaker>(zone.clients);
                current.add(zone.master);
                return zone.master == members.get(0) && new HashSet<Speaker>(current).equals(new HashSet<Speaker>(members))
                        && zone.name.equals(args.get("ZoneName")) ? 0 : 1;
            }
            for (Speaker member : members) {
                if (zoneOf(member) != null) {
                    return 1;
                }
            }
            zone = new Zone();
            zone.ssid = "ZONE_" + (++zoneCount);
            zone.name = String.valueOf(args.get("ZoneName"));
            zone.master = members.get(0);
            zone.clients.addAll(members.subList(1, members.size()));
            zones.add(zone);
            return 0;
        } else if (action.equals("AddToZone")) {
            Zone target = bySsid(args.get("ZoneSsid"));
            if (zone != null || target == null) {
                return 1;
            }
            target.clients.add(speaker);
            return 0;
        } else if (!Arrays.asList("MoveToZone", "RemoveFromZone", "DeleteZone", "SetZoneVolume").contains(action)) {
            return -1;
        } else if (!master) {
            return 1;
        } else if (action.equals("DeleteZone")) {
            zones.remove(zone);
            return 0;
        }
        Speaker member = byMac(args.get("MacAddress"));
        if (action.equals("SetZoneVolume")) {
            int delta = Integer.parseInt(args.get("Delta").trim());
            List<Speaker> changed = new ArrayList<Speaker>(zone.clients);
            changed.add(zone.master);
            if (!"1".equals(args.get("WholeZone"))) {
                if (!changed.contains(member)) {
                    return 1;
                }
                changed = Arrays.asList(member);
            }
            for (Speaker s : changed) {
                s.volume = Math.max(0, Math.min(100, s.volume + delta));
            }
            return 0;
        } else if (action.equals("RemoveFromZone")) {
            if (member == speaker) {
                zones.remove(zone);
            } else if (!zone.clients.remove(member)) {
                return 1;
            } else if (zone.clients.isEmpty()) {
                // A zone needs two speakers.
                zones.remove(zone);
            }
            return 0;
        }
        Zone target = bySsid(args.get("ZoneSsid"));
        if (target == null || target == zone || !zone.clients.contains(member)) {
            return 1;
        }
        zone.clients.remove(member);
        target.clients.add(member);
        if (zone.clients.isEmpty()) {
            zones.remove(zone);
        }
        return 0;
    }

    /** The zone's description, in the form the app's zone parser reads: one line for each part. */
    private static String zoneInfo(Zone zone) {
        StringBuilder xml = new StringBuilder("<zone>\n<ssid>" + zone.ssid + "</ssid>\n<zonename>" + escape(zone.name)
                + "</zonename>\n<noOfClients>" + zone.clients.size() + "</noOfClients>\n<master>" + member(zone.master)
                + "</master>\n<clients>");
        for (Speaker client : zone.clients) {
            xml.append("<client>").append(member(client)).append("</client>");
        }
        return xml.append("</clients>\n</zone>").toString();
    }

    private static String member(Speaker s) {
        return "<name>" + escape(s.name) + "</name><mac>" + s.mac + "</mac><volume>" + s.volume + "</volume>";
    }

    static Zone zoneOf(Speaker s) {
        for (Zone zone : zones) {
            if (zone.master == s || zone.clients.contains(s)) {
                return zone;
            }
        }
        return null;
    }

    private static Zone bySsid(String ssid) {
        for (Zone zone : zones) {
            if (zone.ssid.equals(ssid)) {
                return zone;
            }
        }
        return null;
    }

    private Speaker byMac(String mac) {
        for (Speaker s : standIn.speakers) {
            if (s.onNetwork && s.mac.equalsIgnoreCase(String.valueOf(mac).trim())) {
                return s;
            }
        }
        return null;
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        SpeakerHttp.reply(exchange, code, bytes);
    }
}
