// Stand-in for a treVolo speaker, a device that cannot be had here: the state of one simulated
// speaker, which the stand-in's servers read and change, and the replies computed from it.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TimerTask;

public class Speaker {
    /** Rows per browse view or update. */
    static final int PAGE = 10;

    /** Loopback address the speaker's servers bind (127.0.0.2, 127.0.0.3, ...). */
    public final String ip;
    public final String uuid;
    /** Set by a test before the app reads it, to report another MAC. */
    public volatile String mac;
    /** Folder of this speaker's content (USB tree, radio, media servers, ...). */
    public final File content;
    public volatile String name;
    public volatile int volume = 30;
    /** False while the speaker waits for setup on its own access point: it answers no search then. */
    public volatile boolean onNetwork = true;
    /** Switch: the speaker takes commands on 10100 and 50001 but answers none (a hung speaker). */
    public volatile boolean silent;
    /** Switch: above 0, replies on 50001 go out in writes of at most this many characters, as a network may cut them. */
    public volatile int piece;
    /** Switch: the next reply on 10100 is held and goes out in one write with the reply after it. */
    public volatile boolean joinNext;
    /** speaker.properties: version strings (COMM_VER, PLATFORM, FW_VER, MCU_..., MODULE_...), network. */
    public final Properties info = new Properties();

    String btName;
    String ssid;
    String musicServer = "";
    Tunnel tunnel;
    Tunnel presetPort;
    StandIn standIn;

    Node usb;
    Node radio;
    Node servers;
    final Node favorites = new Node("Radio Favorites", null, true);
    final Node[] presets = new Node[6];
    /** Source code of each preset: 32 radio, 33 media server, 34 USB. */
    final int[] presetSource = new int[6];

    /** The browse screens from the source's top down; empty on the home screen. */
    private final LinkedList<Screen> stack = new LinkedList<Screen>();
    private boolean inPlayer;

    private List<Node> queue = new ArrayList<Node>();
    private int index;
    /** Source number of what plays: 1 USB, 3 radio, 4 media server, 6 radio favourites. */
    private int source;
    /** 0 stopped, 1 playing, 2 paused. */
    private int state;
    private long startedAt;
    private int offset;
    private boolean shuffle;
    /** 0 off, 1 one, 2 all. */
    private int repeat;

    public Speaker(String ip, String uuid, String mac, String name, File content) {
        this.ip = ip;
        this.uuid = uuid;
        this.mac = mac;
        this.name = name;
        this.content = content;
    }

    private static class Screen {
        final int cb;
        final int depth;
        final Node node;
        int pos;

        Screen(int cb, int depth, Node node) {
            this.cb = cb;
            this.depth = depth;
            this.node = node;
        }
    }

    /** Reads the speaker's content: its USB folder, the shared radio and media servers, presets. */
    void load(File root) throws IOException {
        btName = info.getProperty("btname", name);
        ssid = info.getProperty("ssid", "");
        onNetwork = Boolean.parseBoolean(info.getProperty("onNetwork", "true"));
        File usbDir = new File(content, "usb");
        usb = usbDir.isDirectory() ? Node.tree(usbDir, "USB", null) : null;
        radio = Node.radio(new File(root, "radio/stations.txt"));
        servers = Node.tree(new File(root, "servers"), "Media Server", null);
        for (String station : info.getProperty("favorites", "").split("\\|")) {
            Node n = station(station);
            if (n != null) {
                favorites.children.add(n);
            }
        }
        for (int c = 1; c <= 6; c++) {
            String p = info.getProperty("preset" + c);
            if (p != null) {
                String path = p.substring(p.indexOf(':') + 1);
                presetSource[c - 1] = p.startsWith("radio:") ? 32 : p.startsWith("server:") ? 33 : 34;
                presets[c - 1] = (p.startsWith("radio:") ? radio : p.startsWith("server:") ? servers : usb).find(path);
            }
        }
    }

    private Node station(String stationName) {
        for (Node genre : radio.children) {
            Node n = genre.child(stationName);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    // ---- Switches for tests and the program's standard input.

    /** Speaker lost: it answers no search and refuses connections on 10100 and 50001. */
    public void lose() {
        onNetwork = false;
        tunnel.close();
        presetPort.close();
    }

    /** The lost speaker is back. */
    public void find() throws IOException {
        tunnel.open();
        presetPort.open();
        onNetwork = true;
    }

    /** Sends *POWER=OFF# on the open 50001 connections (My Channel or Speaker info), then is lost. */
    public void powerOff() {
        presetPort.send(null, "*POWER=OFF#");
        lose();
    }

    /** Another phone has the speaker render this file of its USB drive as a media renderer (source -3). */
    public synchronized void render(String path) {
        play(Collections.singletonList(usb.find(path)), 0, -3);
        tunnel.send(null, player());
    }

    // ---- Port 10100: one int command (with its parameter) in, one block out (or null).

    synchronized String command(int op, int param) {
        switch (op) {
            case 172:
                stack.clear();
                inPlayer = false;
                return home();
            case 154:
                return open(param);
            case 140:
                return select(param);
            case 156:
                return stack.isEmpty() ? home() : param == 0 ? view() : page(param);
            case 37:
                if (inPlayer) {
                    inPlayer = false;
                } else if (stack.size() > 1) {
                    stack.pop();
                } else {
                    stack.clear();
                }
                return stack.isEmpty() ? home() : view();
            case 186:
                if (state != 0) {
                    inPlayer = true;
                }
                return player();
            case 179:
                if (state == 1) {
                    offset = position();
                    state = 2;
                } else if (!queue.isEmpty()) {
                    startedAt = System.currentTimeMillis();
                    state = 1;
                }
                return player();
            case 178:
                state = 0;
                offset = 0;
                return player();
            case 176:
            case 177:
                skip(op == 176 ? 1 : -1);
                return player();
            case 251:
                if (current() != null) {
                    offset = Math.max(0, current().seconds < 0 ? 0 : Math.min(param, current().seconds));
                    startedAt = System.currentTimeMillis();
                }
                return player();
            case 192:
                repeat = (repeat + 1) % 3;
                return player();
            case 220:
                shuffle = !shuffle;
                return player();
            case 45:
            case 46:
                Node station = current();
                if (station != null && (source == 3 || source == 6)) {
                    favorites.children.remove(station);
                    if (op == 45) {
                        favorites.children.add(station);
                    }
                }
                return player();
            case 252:
                volume = Math.max(0, Math.min(100, param));
                return "<update id=\"status\">" + text("cbId", "" + cb()) + value("volume", "0", "100", volume)
                        + value("busy", null, null, 0) + "</update>";
            default:
                return null;
        }
    }

    private String open(int src) {
        stack.clear();
        inPlayer = false;
        if (src == 1) {
            stack.push(new Screen(1, 1, usb != null ? usb : new Node("USB", null, true)));
        } else if (src == 3) {
            stack.push(new Screen(3, 1, radio));
        } else if (src == 6) {
            stack.push(new Screen(6, 1, favorites));
        } else if (src == 4) {
            MediaServers.refresh(servers);
            stack.push(new Screen(4, 1, servers));
            Node server = musicServer.isEmpty() ? null : servers.child(musicServer);
            if (server != null) {
                stack.push(new Screen(4, 2, server));
            }
        } else {
            return home();
        }
        return view();
    }

    private String select(int id) {
        if (stack.isEmpty()) {
            return home();
        }
        Screen s = stack.peek();
        if (id < 0 || id >= s.node.children.size()) {
            return view();
        }
        Node n = s.node.children.get(id);
        s.pos = id;
        inPlayer = false;
        if (n.children != null) {
            stack.push(new Screen(s.cb, s.depth + 1, n));
            return view();
        }
        if (!n.audio) {
            return "<view id=\"msg\"><text id=\"line0\">File Format Error</text></view>";
        }
        List<Node> items = s.node.playable();
        play(items, items.indexOf(n), s.cb);
        return player();
    }

    /**
     * No sound is played, unlike on a real speaker. A track only counts as playing, and its
     * position is reckoned from the clock as offset plus whole seconds since startedAt.
     */
    private void play(List<Node> items, int at, int src) {
        queue = items;
        index = at;
        source = src;
        state = 1;
        offset = 0;
        startedAt = System.currentTimeMillis();
        MediaServers.played(current());
        inPlayer = true;
    }

    private void skip(int step) {
        if (queue.isEmpty()) {
            return;
        }
        if (shuffle && queue.size() > 1) {
            index = (index + 1 + new Random().nextInt(queue.size() - 1)) % queue.size();
        } else if (index + step >= 0 && index + step < queue.size()) {
            index += step;
        } else if (step > 0 && repeat != 2) {
            state = 0;
            offset = 0;
            return;
        } else {
            index = step > 0 ? 0 : repeat == 2 ? queue.size() - 1 : 0;
        }
        state = 1;
        offset = 0;
        startedAt = System.currentTimeMillis();
        MediaServers.played(current());
    }

    /** Called every second: a track that has played to its end gives way to the next one. */
    synchronized void tick() {
        Node n = current();
        if (state == 1 && n != null && n.seconds > 0 && position() >= n.seconds) {
            if (repeat == 1) {
                offset = 0;
                startedAt = System.currentTimeMillis();
            } else {
                skip(1);
            }
            tunnel.send(null, player());
        }
    }

    private Node current() {
        return queue.isEmpty() ? null : queue.get(index);
    }

    private int position() {
        Node n = current();
        int p = offset + (state == 1 ? (int) ((System.currentTimeMillis() - startedAt) / 1000) : 0);
        return n == null || n.seconds < 0 ? p : Math.min(p, n.seconds);
    }

    private int cb() {
        return inPlayer ? source : stack.isEmpty() ? 0 : stack.peek().cb;
    }

    // ---- Blocks.

    private static String text(String id, String value) {
        return "<text id=\"" + id + "\">" + ZoneService.escape(value) + "</text>";
    }

    private static String value(String id, String min, String max, int v) {
        return "<value id=\"" + id + "\"" + (min == null ? "" : " min=\"" + min + "\" max=\"" + max + "\"") + ">" + v
                + "</value>";
    }

    private String home() {
        StringBuilder b = new StringBuilder("<view id=\"browse\">");
        b.append(text("title", "Home")).append(text("scrid", "89")).append(text("cbId", "0"));
        b.append(value("busy", null, null, 0));
        String[] names = {usb != null ? "USB" : null, "Internet Radio", servers.children.isEmpty() ? null : "Media Server",
                "Radio Favorites"};
        int[] ids = {1, 3, 4, 6};
        for (int i = 0; i < ids.length; i++) {
            if (names[i] != null) {
                b.append("<text id=\"line").append(i).append("\" flag=\"d:").append(ids[i]).append("\">")
                        .append(names[i]).append("</text>");
            }
        }
        return b.append("</view>").toString();
    }

    /** The top screen as a view with its first rows; the title of a search is "Search". */
    private String view() {
        Screen s = stack.peek();
        StringBuilder b = new StringBuilder("<view id=\"browse\">");
        b.append(text("scrid", s.cb + "." + s.depth)).append(text("title", s.node.name));
        b.append(text("cbId", "" + s.cb)).append(value("busy", null, null, 0));
        int n = s.node.children.size();
        b.append(value("listpos", "1", "" + n, n == 0 ? 0 : s.pos + 1));
        return lines(b, s.node.children, 0).append("</view>").toString();
    }

    /** The rows from start on, as an update the app appends to its list. */
    private String page(int start) {
        Screen s = stack.peek();
        StringBuilder b = new StringBuilder("<update id=\"browse\">");
        b.append(text("scrid", s.cb + "." + s.depth)).append(text("cbId", "" + s.cb));
        b.append(value("busy", null, null, 0));
        b.append(value("listpos", "1", "" + s.node.children.size(), start + 1));
        return lines(b, s.node.children, start).append("</update>").toString();
    }

    private StringBuilder lines(StringBuilder b, List<Node> items, int start) {
        for (int i = start; i < items.size() && i < start + PAGE; i++) {
            Node n = items.get(i);
            b.append("<text id=\"line").append(i).append("\" flag=\"").append(n.children != null ? "d" : "p").append('"');
            if (n.art != null) {
                b.append(" icnurl=\"").append(artUrl(n)).append('"');
            }
            b.append('>').append(ZoneService.escape(n.name)).append("</text>");
        }
        return b;
    }

    private String artUrl(Node n) {
        return "http://" + ip + "/art/" + n.art;
    }

    /** The now-playing block: a play view (scrid 100) on the player screen, else a status update. */
    private String player() {
        Node n = current();
        StringBuilder b = new StringBuilder(inPlayer ? "<view id=\"play\">" + text("scrid", "100") : "<update id=\"status\">");
        b.append(text("cbId", "" + cb()));
        if (n != null) {
            b.append(text("track", n.name));
            if (!n.artist.isEmpty()) {
                b.append(text("artist", n.artist));
            }
            if (!n.album.isEmpty()) {
                b.append(text("album", n.album));
            }
            b.append(text("albart", n.art != null ? "yes" : "no"));
            b.append(text("folderpath", n.parent.path()));
            String max = n.seconds < 0 ? null : "" + n.seconds;
            b.append(value("timet", max == null ? null : "0", max, n.seconds));
            b.append(value("timep", max == null ? null : "0", max, position()));
        }
        b.append(value("volume", "0", "100", volume)).append(value("busy", null, null, 0));
        b.append("<icon id=\"play\">").append(state == 1 ? "play:" + source : state == 2 ? "pause:" + source : "empty")
                .append("</icon>");
        b.append("<icon id=\"shuffle\">").append(shuffle ? "shuffle" : "off").append("</icon>");
        b.append(repeat == 0 ? "<icon id=\"repeat\">empty</icon>"
                : "<icon id=\"repeat\"" + (repeat == 2 ? " text=\"all\"" : "") + ">repeat</icon>");
        if (n != null && n.art != null) {
            b.append("<icon id=\"aart\" url=\"").append(artUrl(n)).append("\"></icon>");
        }
        if (n != null && (source == 3 || source == 6)) {
            b.append("<icon id=\"Favorite\">").append(favorites.children.contains(n) ? "yes" : "no").append("</icon>");
        }
        return b.append(inPlayer ? "</view>" : "</update>").toString();
    }

    // ---- Port 50001: one *...# message in, the reply (or null).

    synchronized String message(String m) {
        if (m.equals("*INFO=COMM#")) {
            return pairs("COMM_VER");
        } else if (m.equals("*INFO=FW_MCU#")) {
            return pairs("MCU_APP_VER", "MCU_BL_VER", "DSP_VER", "FLASH_VER", "EEPROM_VER");
        } else if (m.equals("*INFO=FW_MODULE#")) {
            return pairs("MODULE_IMAGE_VER", "MODULE_BL_VER", "MODULE_CNE_VER") + ",MODULE_MAC=\"" + mac + "\"";
        } else if (m.equals("*INFO=PLATFORM#")) {
            return pairs("PLATFORM", "FW_VER");
        } else if (!m.startsWith("*MYCH=") || m.length() < 9) {
            return null;
        }
        char kind = m.charAt(6);
        int c = m.charAt(7) - '0';
        if (kind == '4' || kind == '3') {
            StringBuilder b = new StringBuilder();
            for (int ch = 1; ch <= 6; ch++) {
                if (c == 7 || c == ch) {
                    if (kind == '3') {
                        presets[ch - 1] = null;
                        b.append("*MYCH=3").append(ch).append("\0\0#");
                    } else {
                        b.append(record('4', ch, presets[ch - 1] == null ? 0 : presetSource[ch - 1], type(ch)));
                    }
                }
            }
            return b.length() > 0 ? b.toString() : result(c, 5);
        } else if (c < 1 || c > 6) {
            return result(c, kind == '2' ? 5 : 21);
        } else if (kind == '2') {
            return playPreset(c);
        } else if (kind == '0') {
            // a browse item of the current screen, by its title; /app/spistorepreset then names its row
            String title = m.substring(11, m.length() - 1);
            Screen s = stack.peek();
            Node item = null;
            for (Node n : s == null ? Collections.<Node>emptyList() : s.node.children) {
                item = item == null && n.name.equals(title) ? n : item;
            }
            if (item == null || m.charAt(8) != code(s.cb)) {
                return result(c, 18);
            }
            presets[c - 1] = item;
            presetSource[c - 1] = m.charAt(8);
            return record('0', c, m.charAt(8), m.charAt(9) - '0') + result(c, 16);
        } else if (kind == '1') {
            Node n = current();
            if (n == null || state == 0) {
                return result(c, 17);
            } else if (m.length() > 9 && m.charAt(8) != code(source)) {
                return result(c, 18);
            }
            presets[c - 1] = n;
            presetSource[c - 1] = code(source);
            return record('1', c, code(source), 2) + result(c, 19);
        }
        return null;
    }

    private String pairs(String... keys) {
        StringBuilder b = new StringBuilder();
        for (String key : keys) {
            String v = info.getProperty(key, "");
            if (!v.isEmpty()) {
                b.append(b.length() > 0 ? "," : "").append(key).append("=\"").append(v).append('"');
            }
        }
        return b.toString();
    }

    private static int code(int src) {
        return src == 1 ? 34 : src == 4 ? 33 : src == 3 || src == 6 ? 32 : 0;
    }

    private int type(int ch) {
        return presets[ch - 1] == null ? 0 : presets[ch - 1].children != null ? 1 : 2;
    }

    /** *MYCH=<kind><channel><source><type><length><title>#; an empty slot has source 0 and no title. */
    private String record(char kind, int ch, int src, int type) {
        String title = presets[ch - 1] == null ? "" : presets[ch - 1].name;
        return "*MYCH=" + kind + ch + (char) src + type + (char) title.getBytes(StandardCharsets.UTF_8).length + title
                + "#";
    }

    private static String result(int ch, int code) {
        return "*MYCH=E" + ch + (char) code + "#";
    }

    /** Echoes the play command, then plays the preset and shows it on 10100. */
    private String playPreset(final int c) {
        final Node n = presets[c - 1];
        if (n == null) {
            return result(c, 1);
        }
        final List<Node> items = n.children != null ? n.playable() : n.parent.playable();
        if (items.isEmpty()) {
            return result(c, 2);
        }
        standIn.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Speaker.this) {
                    int src = presetSource[c - 1];
                    play(items, n.children != null ? 0 : items.indexOf(n), src == 32 ? 3 : src == 33 ? 4 : 1);
                    tunnel.send(null, player());
                }
            }
        }, 200);
        return "*MYCH=2" + c + "#";
    }

    // ---- HTTP state.

    /** POST /app/spistorepreset: the preset entry takes the row at index of the current screen. */
    synchronized boolean storePreset(int index, int channel) {
        Screen s = stack.peek();
        if (s == null || index < 0 || index >= s.node.children.size() || channel < 1 || channel > 6) {
            return false;
        }
        presets[channel - 1] = s.node.children.get(index);
        presetSource[channel - 1] = code(s.cb);
        return true;
    }

    /** POST /app/Search: the stations whose name holds the text become a "Search" screen. */
    synchronized void search(String text) {
        Node found = new Node("Search", null, true);
        for (Node genre : radio.children) {
            for (Node station : genre.children) {
                if (station.name.toLowerCase().contains(text.toLowerCase())) {
                    found.children.add(station);
                }
            }
        }
        if (!stack.isEmpty() && stack.peek().node.name.equals("Search")) {
            stack.pop();
        }
        if (stack.isEmpty() || stack.peek().cb != 3) {
            stack.clear();
            stack.push(new Screen(3, 1, radio));
        }
        stack.push(new Screen(3, stack.peek().depth + 1, found));
        inPlayer = false;
    }
}
