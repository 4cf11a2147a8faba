// Stand-in for the speakers' UPnP side (devices that cannot be had here): SKELETON, filled in by
// the discovery work.
package standin;

public class Discovery {

    public static void start(StandIn standIn) {
    }

    public static void stop() {
    }
}
