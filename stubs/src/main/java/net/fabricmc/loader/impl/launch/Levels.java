// Stand-in for the game's level loading and saving: the overworld and one level for each
// data/<namespace>/dimension/<name>.json on the classpath, built from flat layers; on stop each
// level's changed blocks, block entities and entities, and the saved data, go under the run
// folder, and the next start reads them back.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

final class Levels {
    /**
     * Fixed here; the game takes the view distance from its settings.
     */
    private static final int VIEW_DISTANCE = 10;

    private Levels() {
    }

    static MinecraftServer createServer(Path runDir) {
        MinecraftServer server = new MinecraftServer(VIEW_DISTANCE);
        // Only this overworld and the dimensions found on the classpath are created. The overworld
        // is the classic superflat stack: bedrock, two dirt, then grass. The game builds the
        // overworld from noise terrain and also creates the nether and the end.
        server.addWorld(load(server, class_1937.field_25179, -64, 384,
                List.of(layer("bedrock", 1), layer("dirt", 2), layer("grass_block", 1)), null, levelDir(runDir, class_1937.field_25179)));
        for (String path : findResources("data", "/dimension/")) {
            if (!path.matches("data/[^/]+/dimension/[^/]+\\.json")) {
                continue;
            }
            String[] parts = path.split("/");
            class_2960 id = class_2960.method_60655(parts[1], parts[3].replace(".json", ""));
            JsonObject dimension = readJson(path);
            // Only flat "layers" generator settings are read; the game's other generator types are
            // not built here.
            JsonObject settings = dimension.getAsJsonObject("generator").getAsJsonObject("settings");
            List<LayerSpec> layers = new ArrayList<>();
            for (JsonElement layer : settings.getAsJsonArray("layers")) {
                JsonObject spec = layer.getAsJsonObject();
                layers.add(new LayerSpec(block(class_2960.method_60654(spec.get("block").getAsString())), spec.get("height").getAsInt()));
            }
            int minY = -64;
            int height = 384;
            Long fixedTime = null;
            class_2960 typeId = class_2960.method_60654(dimension.get("type").getAsString());
            String typePath = "data/" + typeId.method_12836() + "/dimension_type/" + typeId.method_12832() + ".json";
            // A dimension type with no JSON on the classpath keeps a floor of -64, a height of 384
            // and no fixed time. The game reads the values of its built-in types instead; the
            // nether, for example, starts at 0 with a height of 256.
            if (Levels.class.getClassLoader().getResource(typePath) != null) {
                JsonObject type = readJson(typePath);
                minY = type.get("min_y").getAsInt();
                height = type.get("height").getAsInt();
                fixedTime = type.has("fixed_time") ? type.get("fixed_time").getAsLong() : null;
            }
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
            server.addWorld(load(server, key, minY, height, layers, fixedTime, levelDir(runDir, key)));
        }
        return server;
    }

    private record LayerSpec(class_2248 block, int height) {
    }

    private static LayerSpec layer(String block, int height) {
        return new LayerSpec(block(class_2960.method_60654(block)), height);
    }

    private static class_3218 load(MinecraftServer server, class_5321<class_1937> key, int minY, int height,
                                   List<LayerSpec> layerSpecs, Long fixedTime, Path dir) {
        List<class_2680> layers = new ArrayList<>();
        for (LayerSpec spec : layerSpecs) {
            for (int i = 0; i < spec.height(); i++) {
                layers.add(spec.block().method_9564());
            }
        }
        class_3218 world = new class_3218(server, new class_1937.Storage(key, minY, height, layers, fixedTime), dir.resolve("data"));
        Path levelFile = dir.resolve("level.dat");
        if (Files.isRegularFile(levelFile)) {
            readLevel(world, class_2507.read(levelFile));
        }
        return world;
    }

    static void save(MinecraftServer server, Path runDir) {
        server.saveAll();
        for (class_3218 world : server.getWorldList()) {
            Path dir = levelDir(runDir, world.method_27983());
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Changed blocks, block entities and entities all go into each level's own level.dat.
            // The game uses the same folders, but it stores chunks in region files and writes one
            // level.dat for the whole world.
            class_2507.write(writeLevel(world), dir.resolve("level.dat"));
            for (class_1297 entity : world.getEntityList()) {
                entity.method_5650(class_1297.class_5529.field_27002);
            }
        }
    }

    /** Where a level is saved: the overworld in world/, others under world/dimensions/<ns>/<path>. */
    private static Path levelDir(Path runDir, class_5321<class_1937> key) {
        class_2960 id = key.method_29177();
        Path world = runDir.resolve("world");
        return key == class_1937.field_25179 ? world : world.resolve("dimensions").resolve(id.method_12836()).resolve(id.method_12832());
    }

    private static class_2487 writeLevel(class_3218 world) {
        class_2487 level = new class_2487();
        level.method_10544("Time", world.method_8510());
        level.method_10544("DayTime", world.method_8532());
        level.method_10556("Raining", world.method_8419());
        level.method_10556("Thundering", world.method_8546());
        class_2499 blocks = new class_2499();
        for (Map.Entry<class_2338, class_2680> entry : world.getChangedBlocks().entrySet()) {
            class_2487 block = new class_2487();
            block.method_10544("Pos", entry.getKey().method_10063());
            block.method_10582("Name", class_7923.field_41175.method_10221(entry.getValue().method_26204()).toString());
            class_2487 properties = new class_2487();
            for (Map.Entry<class_2769<?>, Comparable<?>> property : entry.getValue().method_11656().entrySet()) {
                properties.method_10582(property.getKey().method_11899(), property.getValue().toString());
            }
            block.method_10566("Properties", properties);
            class_2586 blockEntity = world.method_8321(entry.getKey());
            if (blockEntity != null) {
                block.method_10566("BlockEntity", blockEntity.createNbt());
            }
            blocks.add(block);
        }
        level.method_10566("Blocks", blocks);
        class_2499 entities = new class_2499();
        for (class_1297 entity : world.getEntityList()) {
            class_2960 type = class_7923.field_41177.method_10221(entity.method_5864());
            if (entity instanceof class_1657 || type == null) {
                continue;
            }
            class_2487 nbt = entity.method_5647(new class_2487());
            nbt.method_10582("id", type.toString());
            entities.add(nbt);
        }
        level.method_10566("Entities", entities);
        return level;
    }

    private static void readLevel(class_3218 world, class_2487 level) {
        world.setTimeOfDay(level.method_10537("DayTime"));
        world.setTime(level.method_10537("Time"));
        world.setWeather(level.method_10577("Raining"), level.method_10577("Thundering"));
        for (class_2520 element : level.method_10554("Blocks", class_2520.COMPOUND)) {
            class_2487 block = (class_2487) element;
            class_2680 state = block(class_2960.method_60654(block.method_10558("Name"))).method_9564();
            class_2487 properties = block.method_10562("Properties");
            for (class_2769<?> property : state.method_11656().keySet()) {
                state = with(state, property, properties.method_10558(property.method_11899()));
            }
            class_2338 pos = class_2338.method_10092(block.method_10537("Pos"));
            world.loadBlock(pos, state);
            class_2586 blockEntity = world.method_8321(pos);
            if (blockEntity != null && block.method_10545("BlockEntity")) {
                blockEntity.readNbt(block.method_10562("BlockEntity"));
            }
        }
        for (class_2520 element : level.method_10554("Entities", class_2520.COMPOUND)) {
            class_2487 nbt = (class_2487) element;
            class_1299<?> type = class_7923.field_41177.method_10223(class_2960.method_60654(nbt.method_10558("id")));
            class_1297 entity = type == null ? null : type.method_5883(world);
            if (entity != null) {
                entity.method_5651(nbt);
                world.method_8649(entity);
            }
        }
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        for (T candidate : property.method_11898()) {
            if (property.method_11901(candidate).equals(value)) {
                return state.method_11657(property, candidate);
            }
        }
        return state;
    }

    static class_2248 block(class_2960 id) {
        if (!class_7923.field_41175.method_10250(id)) {
            throw new IllegalArgumentException("unknown block " + id);
        }
        return class_7923.field_41175.method_10223(id);
    }

    static class_2338 pos(String[] words, int from) {
        return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    static JsonObject readJson(String resource) {
        URL url = Levels.class.getClassLoader().getResource(resource);
        if (url == null) {
            throw new IllegalArgumentException("no resource " + resource);
        }
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Classpath resources under root whose path contains the fragment, as "root/..." paths. */
    static List<String> findResources(String root, String fragment) {
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = Levels.class.getClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    collect(Path.of(url.toURI()), root, fragment, found);
                } else if (url.getProtocol().equals("jar")) {
                    String jar = url.toString().substring(0, url.toString().indexOf("!/"));
                    try (FileSystem fs = FileSystems.newFileSystem(URI.create(jar), Map.of())) {
                        collect(fs.getPath("/" + root), root, fragment, found);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        found.sort(String::compareTo);
        return found;
    }

    private static void collect(Path base, String root, String fragment, List<String> found) throws IOException {
        try (Stream<Path> files = Files.walk(base)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String path = root + "/" + base.relativize(file).toString().replace('\\', '/');
                if (path.contains(fragment) && path.endsWith(".json")) {
                    found.add(path);
                }
            });
        }
    }
}
