// Stand-in program for the devices and servers the app talks to (treVolo speakers and the
// servers it reaches by name). It binds loopback addresses only and answers from its state and
// from the content folder it is given.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandIn {
    static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }
    };
    static final ExecutorService POOL = Executors.newCachedThreadPool(DAEMON);

    public final List<Speaker> speakers = new ArrayList<Speaker>();
    /** One HTTP server on port 80 of each speaker's address, in the order of speakers. */
    public final List<HttpServer> http = new ArrayList<HttpServer>();
    /** Folder the cloud servers serve from, as <host>/<path>; a run may point it at a folder it fills. */
    public volatile File cloud;
    final Timer timer = new Timer("stand-in", true);
    private List<HttpServer> cloudServers = new ArrayList<HttpServer>();

    public static StandIn start(File content) throws IOException {
        StandIn standIn = new StandIn();
        standIn.cloud = new File(content, "cloud");
        File[] dirs = new File(content, "speakers").listFiles();
        java.util.Arrays.sort(dirs);
        for (File dir : dirs) {
            java.util.Properties p = new java.util.Properties();
            try (java.io.FileReader r = new java.io.FileReader(new File(dir, "speaker.properties"))) {
                p.load(r);
            }
            Speaker speaker = new Speaker(p.getProperty("ip"), p.getProperty("uuid"),
                    p.getProperty("mac"), p.getProperty("name"), dir);
            speaker.info.putAll(p);
            speaker.standIn = standIn;
            speaker.load(content);
            HttpServer server = HttpServer.create(new InetSocketAddress(speaker.ip, 80), 16);
            SpeakerHttp.register(speaker, server, new File(content, "art"));
            server.setExecutor(POOL);
            server.start();
            speaker.tunnel = new Tunnel(speaker, 10100);
            speaker.presetPort = new Tunnel(speaker, 50001);
            speaker.tunnel.open();
            speaker.presetPort.open();
            standIn.speakers.add(speaker);
            standIn.http.add(server);
        }
        standIn.cloudServers = Cloud.start(standIn);
        standIn.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Speaker speaker : standIn.speakers) {
                    speaker.tick();
                }
            }
        }, 1000, 1000);
        Discovery.start(standIn);
        return standIn;
    }

    public void stop() {
        Discovery.stop();
        timer.cancel();
        for (HttpServer server : http) {
            server.stop(0);
        }
        for (HttpServer server : cloudServers) {
            server.stop(0);
        }
        for (Speaker speaker : speakers) {
            speaker.tunnel.close();
            speaker.presetPort.close();
        }
    }

    /** The speaker at this address, or null. */
    public Speaker speaker(String ip) {
        for (Speaker speaker : speakers) {
            if (speaker.ip.equals(ip)) {
                return speaker;
            }
        }
        return null;
    }

    /** Runs until killed; a line "off <speaker address>" on standard input powers that speaker off. */
    public static void main(String[] args) throws IOException {
        StandIn standIn = start(new File(args.length > 0 ? args[0] : "stubs/speaker/content"));
        for (Speaker speaker : standIn.speakers) {
            System.out.println("speaker " + speaker.ip + " " + speaker.name + (speaker.onNetwork ? "" : " (waiting for setup)"));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            Speaker speaker = words.length == 2 && words[0].equals("off") ? standIn.speaker(words[1]) : null;
            if (speaker != null) {
                speaker.powerOff();
                System.out.println("powered off " + speaker.ip);
            } else if (!line.trim().isEmpty()) {
                System.out.println("usage: off <speaker address>");
            }
        }
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
