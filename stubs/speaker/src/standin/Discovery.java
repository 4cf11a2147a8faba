// Stand-in for the speakers' UPnP side (devices that cannot be had here): answers SSDP searches on
// 127.0.0.1:1900 for each speaker on the network and for the devices announced there, and serves
// each speaker's device description and zone service on its HTTP server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Discovery {
    public static final String DEVICE_TYPE = "urn:speaker-example:device:Speaker:1";
    public static final String DESCRIPTION = "/upnp/description.xml";

    /** Devices announced with NOTIFY ssdp:alive, by uuid: {LOCATION, NT}, until their ssdp:byebye. */
    private static final Map<String, String[]> announced = new LinkedHashMap<String, String[]>();
    private static DatagramSocket socket;

    public static void start(final StandIn standIn) throws IOException {
        for (int i = 0; i < standIn.speakers.size(); i++) {
            final Speaker speaker = standIn.speakers.get(i);
            // Alternates the two manufacturer and model pairs that the app recognises as speakers.
            final String[] maker = i % 2 == 0 ? new String[] {"Microchip", "03"} : new String[] {"BenQ", "01"};
            HttpServer server = standIn.http.get(i);
            server.createContext(DESCRIPTION, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // The service entry has no SCPDURL or eventSubURL, although a UPnP device
                    // description requires both for each service.
                    byte[] xml = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                            + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                            + "<deviceType>" + DEVICE_TYPE + "</deviceType>"
                            + "<friendlyName>" + ZoneService.escape(speaker.name) + "</friendlyName>"
                            + "<manufacturer>" + maker[0] + "</manufacturer><modelName>Wi-Fi speaker</modelName>"
                            + "<modelNumber>" + maker[1] + "</modelNumber><UDN>" + speaker.uuid + "</UDN>"
                            + "<serviceList><service><serviceType>" + ZoneService.TYPE + "</serviceType>"
                            + "<serviceId>urn:speaker-example:serviceId:Zone</serviceId>"
                            + "<controlURL>" + ZoneService.PATH + "</controlURL></service></serviceList>"
                            + "</device></root>").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
                    exchange.sendResponseHeaders(200, xml.length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(xml);
                    os.close();
                }
            });
            server.createContext(ZoneService.PATH, new ZoneService(standIn, speaker));
        }
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1900));
        final DatagramSocket own = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                while (!own.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        own.receive(packet);
                        handle(standIn, own, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                                packet.getSocketAddress());
                    } catch (IOException e) {
                        // closed by stop(), or an answer that could not be sent
                    }
                }
            }
        }, "ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    public static void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        synchronized (announced) {
            announced.clear();
        }
        ZoneService.clear();
    }

    /** Locations of the announced devices whose type is a media server. */
    public static List<String> mediaServers() {
        List<String> locations = new ArrayList<String>();
        synchronized (announced) {
            for (String[] device : announced.values()) {
                if (device[1].contains(":device:MediaServer:")) {
                    locations.add(device[0]);
                }
            }
        }
        return locations;
    }

    private static void handle(StandIn standIn, DatagramSocket socket, String message, SocketAddress sender) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String[] lines = message.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        String usn = String.valueOf(headers.get("USN"));
        String uuid = usn.split("::")[0];
        String nt = String.valueOf(headers.get("NT"));
        if (lines[0].startsWith("NOTIFY")) {
            synchronized (announced) {
                if ("ssdp:byebye".equals(headers.get("NTS"))) {
                    announced.remove(uuid);
                } else if ("ssdp:alive".equals(headers.get("NTS")) && headers.containsKey("LOCATION")
                        && (!announced.containsKey(uuid) || nt.contains(":device:"))) {
                    // A device sends one alive per type; its device type is the one kept.
                    announced.put(uuid, new String[] {headers.get("LOCATION"), nt});
                }
            }
            return;
        }
        if (!lines[0].startsWith("M-SEARCH")) {
            return;
        }
        String st = String.valueOf(headers.get("ST"));
        for (Speaker speaker : standIn.speakers) {
            if (speaker.onNetwork) {
                answer(socket, sender, st, speaker.uuid, DEVICE_TYPE, "http://" + speaker.ip + ":80" + DESCRIPTION);
            }
        }
        synchronized (announced) {
            for (Map.Entry<String, String[]> device : announced.entrySet()) {
                answer(socket, sender, st, device.getKey(), device.getValue()[1], device.getValue()[0]);
            }
        }
    }

    private static void answer(DatagramSocket socket, SocketAddress to, String st, String uuid, String type, String location)
            throws IOException {
        // A UPnP device waits a random time up to MX. It answers ssdp:all with a reply for the
        // root device, the UDN, the device type and each service type. Here the answer goes out at
        // once, ssdp:all becomes a single upnp:rootdevice reply, and a search for a service type
        // gets no answer.
        if (st.equals("ssdp:all")) {
            st = "upnp:rootdevice";
        } else if (!st.equals("upnp:rootdevice") && !st.equals(type) && !st.equals(uuid)) {
            return;
        }
        byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                + "\r\nSERVER: Linux/5 UPnP/1.0 StandIn/1.0\r\nST: " + st + "\r\nUSN: " + (st.equals(uuid) ? uuid : uuid + "::" + st)
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(reply, reply.length, to));
    }
}
