// Stand-in for Fabric Loader (net.fabricmc.loader.api.FabricLoader): the game and config folders
// and the loaded mods, as the launcher set them up.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("run");
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }
}
