// Stand-in for a treVolo speaker's TCP ports, a device that cannot be had here: 10100 takes
// big-endian int commands and answers one <view>/<update> block per write; 50001 takes the
// *...# messages of presets, versions and power. Replies go to every live connection of the
// client that asked.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class Tunnel {
    /** Commands followed by a parameter and the end mark 30. */
    private static final List<Integer> WITH_PARAM = Arrays.asList(140, 154, 156, 251, 252);

    private final Speaker speaker;
    private final int port;
    private ServerSocket server;
    /** Each live connection with the single thread that writes to it, in order. */
    private final Map<Socket, ExecutorService> live = new ConcurrentHashMap<Socket, ExecutorService>();
    /** A reply held for the next write (Speaker.joinNext). */
    private volatile String held = "";

    Tunnel(Speaker speaker, int port) {
        this.speaker = speaker;
        this.port = port;
    }

    synchronized void open() throws IOException {
        final ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(speaker.ip, port), 16);
        server = s;
        StandIn.DAEMON.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = s.accept();
                        live.put(socket, Executors.newSingleThreadExecutor(StandIn.DAEMON));
                        StandIn.DAEMON.newThread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                    // the port was closed
                }
            }
        }).start();
    }

    /** Closes the port and its connections once what was queued for them is written. */
    synchronized void close() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Map.Entry<Socket, ExecutorService> c : live.entrySet()) {
            c.getValue().shutdown();
            try {
                c.getValue().awaitTermination(2, TimeUnit.SECONDS);
                c.getKey().close();
            } catch (InterruptedException | IOException e) {
                // closing anyway
            }
        }
        live.clear();
    }

    /** Writes the text in one write to each live connection of the client (all when null). */
    void send(InetAddress client, String text) {
        // unless the speaker's switches cut a reply on 50001 (piece) or join two on 10100 (joinNext)
        if (port == 50001 && speaker.piece > 0 && text.length() > speaker.piece) {
            send(client, text.substring(0, speaker.piece));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // the rest goes at once
            }
            send(client, text.substring(speaker.piece));
            return;
        }
        if (port == 10100 && speaker.joinNext) {
            speaker.joinNext = false;
            held = text;
            return;
        }
        text = held + text;
        held = "";
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (final Map.Entry<Socket, ExecutorService> c : live.entrySet()) {
            if (client == null || client.equals(c.getKey().getInetAddress())) {
                c.getValue().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OutputStream out = c.getKey().getOutputStream();
                            out.write(bytes);
                            out.flush();
                        } catch (IOException e) {
                            live.remove(c.getKey());
                        }
                    }
                });
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            if (port == 10100) {
                commands(socket, new DataInputStream(in));
            } else {
                messages(socket, in);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ExecutorService out = live.remove(socket);
            if (out != null) {
                out.shutdown();
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** [op] or [op, param, 30]; an end mark that is not 30 is taken as the next op. */
    private void commands(Socket socket, DataInputStream in) throws IOException {
        Integer next = null;
        while (true) {
            int op = next != null ? next : in.readInt();
            int param = 0;
            next = null;
            if (WITH_PARAM.contains(op)) {
                param = in.readInt();
                int end = in.readInt();
                next = end != 30 ? end : null;
            }
            String reply = speaker.silent ? null : speaker.command(op, param);
            if (reply != null) {
                send(socket.getInetAddress(), reply);
            }
        }
    }

    /** Messages from '*' to '#'; a set-preset header (*MYCH=0 channel source type length) may hold '#'. */
    private void messages(Socket socket, InputStream in) throws IOException {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (m.size() == 0 && b != '*') {
                continue;
            }
            m.write(b);
            String text = new String(m.toByteArray(), StandardCharsets.UTF_8);
            if (b == '#' && m.size() > (text.startsWith("*MYCH=0") ? 11 : 1)) {
                m.reset();
                String reply = speaker.silent ? null : speaker.message(text);
                if (reply != null) {
                    send(socket.getInetAddress(), reply);
                }
            }
        }
    }
}
