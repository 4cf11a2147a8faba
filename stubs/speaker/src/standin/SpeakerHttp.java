// Stand-in for a treVolo speaker's HTTP endpoints on port 80 (a device that cannot be had here):
// /app?... reads, /app/... and /goform/... writes that change the speaker's state, and /art/...
// images from the content folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class SpeakerHttp implements HttpHandler {
    private final Speaker speaker;
    private final File art;

    private SpeakerHttp(Speaker speaker, File art) {
        this.speaker = speaker;
        this.art = art;
    }

    static void register(Speaker speaker, HttpServer server, File art) {
        SpeakerHttp handler = new SpeakerHttp(speaker, art);
        server.createContext("/app", handler);
        server.createContext("/goform", handler);
        server.createContext("/art/", handler);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = form(exchange);
        Speaker s = speaker;
        int status = 200;
        String body = null;
        synchronized (s) {
            if (path.startsWith("/art/")) {
                File image = new File(art, path.substring(5));
                if (image.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    reply(exchange, 200, Files.readAllBytes(image.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
                return;
            } else if (path.equals("/app") && "gapless".equals(query)) {
                body = "{\"Enabled\":" + json(s.info.getProperty("gapless", "0")) + "}";
            } else if (path.equals("/app") && "channel".equals(query)) {
                body = "{\"Channel\":" + json(s.info.getProperty("channel", "")) + "}";
            } else if (path.equals("/app") && "NetworkSettings".equals(query)) {
                boolean wired = Boolean.parseBoolean(s.info.getProperty("wired", "false"));
                body = "{\"Current Network Settings\":{\"Current Network Name\":" + json(s.ssid)
                        + ",\"Ip Address\":" + json(s.ip)
                        // a speaker that reports no signal strength leaves the object out
                        + (s.info.getProperty("signal", "70").isEmpty() ? ""
                                : ",\"Signal Strength\":{\"current value\":" + s.info.getProperty("signal", "70") + "}")
                        + ",\"Status\":" + json(!s.onNetwork ? "Not Connected" : wired ? "Connected (Ethernet)" : "Connected (Wireless)")
                        + ",\"macaddress\":" + json(s.mac) + "}}";
            } else if (path.equals("/app") && "DeviceName".equals(query)) {
                body = "{\"DeviceName\":" + json(s.name) + "}";
            } else if (path.equals("/app") && "BTDeviceName".equals(query)) {
                body = "{\"DeviceName\":" + json(s.btName) + "}";
            } else if (path.equals("/goform/aformHandlerConfigureDMPName") && form.containsKey("DMPName")) {
                s.name = form.get("DMPName");
                body = "";
            } else if (path.equals("/app/BTDeviceName") && form.containsKey("DeviceName")) {
                s.btName = form.get("DeviceName");
                body = "";
            } else if (path.equals("/app/NetworkSettings") && form.containsKey("SSID")) {
                // the reply is empty (a failure to the app) without a network name
                s.ssid = form.get("SSID");
                s.info.setProperty("key", form.containsKey("Key") ? form.get("Key") : "");
                if (!s.ssid.isEmpty()) {
                    s.onNetwork = true;
                    body = "{\"Status\":\"Configured\"}";
                } else {
                    body = "";
                }
            } else if (path.equals("/app/Search") && form.containsKey("searchstring")) {
                s.search(form.get("searchstring"));
                body = "";
            } else if (path.equals("/app/MusicServer") && form.containsKey("ServerName")) {
                String server = form.get("ServerName");
                MediaServers.refresh(s.servers);
                boolean known = server.isEmpty() ? !s.servers.children.isEmpty() : s.servers.child(server) != null;
                if (known) {
                    s.musicServer = server;
                }
                status = known ? 200 : 404;
                body = "";
            } else if (path.equals("/app/spistorepreset") && form.containsKey("index")) {
                boolean stored = s.storePreset(Integer.parseInt(form.get("index")), Integer.parseInt(form.get("Presetentry")));
                body = "{\"result_code\":\"" + (stored ? 0 : 1) + "\",\"message\":\"" + (stored ? "OK" : "no such row") + "\"}";
            }
        }
        if (body == null) {
            reply(exchange, 404, new byte[0]);
        } else {
            // UTF-8 without a charset parameter: the app decodes the BT name from Latin-1 to UTF-8
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
            reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The form fields of a POST, decoded with the charset its Content-Type names (ISO-8859-1 if none). */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Charset charset = StandardCharsets.ISO_8859_1;
        if (type != null && type.toLowerCase().contains("charset=")) {
            charset = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
        }
        for (String pair : new String(raw, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), charset).trim(), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return form;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
