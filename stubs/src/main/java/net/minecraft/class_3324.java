// Stand-in for Minecraft 1.21.1 (server.PlayerManager): the players on the server.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();
    private final int viewDistance;

    /**
     * Minecraft builds this from the server and its save handler; here only the view distance is
     * given.
     */
    public class_3324(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public int method_14568() {
        return viewDistance;
    }
}
