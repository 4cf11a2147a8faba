// Stand-in content for the treVolo speaker stand-in: one entry of what the speaker browses (the
// USB drive, a media server, the radio), read from the content folder at start.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

class Node {
    private static final List<String> AUDIO = Arrays.asList("mp3", "flac", "wav", "m4a", "aac", "ogg", "wma");

    final String name;
    final Node parent;
    /** The entries of a folder; null for an item. */
    final List<Node> children;
    /** An item the speaker can play; other files give a format error. */
    boolean audio;
    String artist = "";
    String album = "";
    /** Image file name in the content's art folder, or null. */
    String art;
    /** Length in seconds; -1 for a radio stream. */
    int seconds = -1;

    Node(String name, Node parent, boolean folder) {
        this.name = name;
        this.parent = parent;
        this.children = folder ? new ArrayList<Node>() : null;
    }

    /**
     * A folder tree: sub-folders first, then files, each by name. Audio files (by extension) hold
     * their tags as properties: artist, album, seconds, art.
     */
    static Node tree(File dir, String name, Node parent) throws IOException {
        Node node = new Node(name, parent, true);
        File[] files = dir.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : files) {
            if (f.isDirectory()) {
                node.children.add(tree(f, f.getName(), node));
                continue;
            }
            String fileName = f.getName();
            int dot = fileName.lastIndexOf('.');
            boolean audio = dot > 0 && AUDIO.contains(fileName.substring(dot + 1).toLowerCase());
            Node item = new Node(audio ? fileName.substring(0, dot) : fileName, node, false);
            if (audio) {
                Properties tags = new Properties();
                try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                    tags.load(r);
                }
                item.audio = true;
                item.artist = tags.getProperty("artist", "");
                item.album = tags.getProperty("album", "");
                item.art = tags.getProperty("art");
                item.seconds = Integer.parseInt(tags.getProperty("seconds", "180"));
            }
            node.children.add(item);
        }
        return node;
    }

    /** The radio: one line per station, "genre|station|art file"; genres in order of first use. */
    static Node radio(File stations) throws IOException {
        Node radio = new Node("Internet Radio", null, true);
        try (BufferedReader r = new BufferedReader(new FileReader(stations, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\\|");
                if (f.length < 2) {
                    continue;
                }
                Node genre = radio.child(f[0]);
                if (genre == null) {
                    genre = new Node(f[0], radio, true);
                    radio.children.add(genre);
                }
                Node station = new Node(f[1], genre, false);
                station.audio = true;
                station.artist = f[0];
                station.art = f.length > 2 ? f[2] : null;
                genre.children.add(station);
            }
        }
        return radio;
    }

    Node child(String childName) {
        for (Node n : children) {
            if (n.name.equals(childName)) {
                return n;
            }
        }
        return null;
    }

    /** The entry at a '/'-separated path below this folder, or null. */
    Node find(String path) {
        Node n = this;
        for (String part : path.split("/")) {
            n = n.children == null ? null : n.child(part);
            if (n == null) {
                return null;
            }
        }
        return n;
    }

    /** Names from the top of the tree down to this entry, '/'-separated. */
    String path() {
        return parent == null ? name : parent.path() + "/" + name;
    }

    List<Node> playable() {
        List<Node> items = new ArrayList<Node>();
        for (Node n : children) {
            if (n.audio) {
                items.add(n);
            }
        }
        return items;
    }
}
