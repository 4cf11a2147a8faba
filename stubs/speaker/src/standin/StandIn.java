// Stand-in program for the devices and servers the app talks to (treVolo speakers and the
// servers it reaches by name). It binds loopback addresses only and answers from its state and
// from the content folder it is given.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class StandIn {
    public final List<Speaker> speakers = new ArrayList<Speaker>();
    /** One HTTP server on port 80 of each speaker's address, in the order of speakers. */
    public final List<HttpServer> http = new ArrayList<HttpServer>();

    public static StandIn start(File content) throws IOException {
        StandIn standIn = new StandIn();
        File[] dirs = new File(content, "speakers").listFiles();
        java.util.Arrays.sort(dirs);
        for (File dir : dirs) {
            java.util.Properties p = new java.util.Properties();
            try (java.io.FileReader r = new java.io.FileReader(new File(dir, "speaker.properties"))) {
                p.load(r);
            }
            Speaker speaker = new Speaker(p.getProperty("ip"), p.getProperty("uuid"),
                    p.getProperty("mac"), p.getProperty("name"), dir);
            HttpServer server = HttpServer.create(new InetSocketAddress(speaker.ip, 80), 16);
            server.start();
            standIn.speakers.add(speaker);
            standIn.http.add(server);
        }
        Discovery.start(standIn);
        return standIn;
    }

    public void stop() {
        Discovery.stop();
        for (HttpServer server : http) {
            server.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/speaker/content"));
    }
}
