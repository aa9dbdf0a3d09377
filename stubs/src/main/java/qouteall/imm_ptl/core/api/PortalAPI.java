// Stand-in for Immersive Portals (qouteall.imm_ptl.core.api.PortalAPI): sets portal transforms
// and keeps each player's chunk loaders.
package qouteall.imm_ptl.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

import org.joml.Quaterniond;

import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.portal.Portal;

public final class PortalAPI {
    private static final Map<UUID, List<ChunkLoader>> PLAYER_LOADERS = new HashMap<>();

    private PortalAPI() {
    }

    public static void setPortalTransformation(Portal portal, class_5321<class_1937> destDim, class_243 destination, Quaterniond rotation, double scale) {
        portal.setDestinationDimension(destDim);
        portal.setDestination(destination);
        portal.setRotation(rotation);
        portal.setScaleTransformation(scale);
    }

    /**
     * Only records the loader under the player's id; unlike Immersive Portals, nothing here loads
     * or sends any chunks.
     */
    public static void addChunkLoaderForPlayer(class_3222 player, ChunkLoader loader) {
        PLAYER_LOADERS.computeIfAbsent(player.method_5667(), id -> new ArrayList<>()).add(loader);
    }

    public static void removeChunkLoaderForPlayer(class_3222 player, ChunkLoader loader) {
        List<ChunkLoader> loaders = PLAYER_LOADERS.get(player.method_5667());
        if (loaders != null) {
            loaders.remove(loader);
        }
    }

    public static List<ChunkLoader> getChunkLoaders(class_3222 player) {
        return List.copyOf(PLAYER_LOADERS.getOrDefault(player.method_5667(), List.of()));
    }
}
