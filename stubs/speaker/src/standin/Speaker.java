// Stand-in for a treVolo speaker, a device that cannot be had here: the state of one simulated
// speaker, which the stand-in's servers read and change.
package standin;

import java.io.File;

public class Speaker {
    /** Loopback address the speaker's servers bind (127.0.0.2, 127.0.0.3, ...). */
    public final String ip;
    public final String uuid;
    public final String mac;
    /** Folder of this speaker's content (USB tree, radio, media servers, ...). */
    public final File content;
    public volatile String name;
    public volatile int volume = 30;
    /** False while the speaker waits for setup on its own access point: it answers no search then. */
    public volatile boolean onNetwork = true;

    public Speaker(String ip, String uuid, String mac, String name, File content) {
        this.ip = ip;
        this.uuid = uuid;
        this.mac = mac;
        this.name = name;
        this.content = content;
    }
}
