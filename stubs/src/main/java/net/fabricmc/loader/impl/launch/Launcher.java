// Stand-in for Fabric Loader's launcher and the game client: loads the mods named by
// fabric.mod.json on the classpath, calls their "main" and "client" entrypoints, starts the server
// (see Levels) and plays the game from console lines, one command a line.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class Launcher {
    private final Path runDir;
    private final class_310 client = new class_310();
    private MinecraftServer server;

    public Launcher(Path runDir) {
        this.runDir = runDir;
    }

    /** java ... Launcher [run folder]: reads console lines from standard input until it ends. */
    public static void main(String[] args) throws IOException {
        Launcher launcher = new Launcher(Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath());
        launcher.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            launcher.execute(line);
        }
        if (launcher.server != null) {
            launcher.stopServer();
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    public class_310 getClient() {
        return client;
    }

    /** What Fabric Loader does: find the mods, run their entrypoints; then the game starts. */
    public void boot() {
        FabricLoader.getInstance().setGameDir(runDir);
        List<JsonObject> mods = readModJsons();
        for (JsonObject mod : mods) {
            String id = mod.get("id").getAsString();
            // Each fabric.mod.json is taken as found, and a missing version becomes "0"; Fabric
            // Loader requires the version field.
            FabricLoader.getInstance().addMod(new ModContainer(new ModMetadata(id,
                    new Version(mod.has("version") ? mod.get("version").getAsString() : "0"),
                    mod.has("name") ? mod.get("name").getAsString() : id)));
        }
        for (String entrypoint : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(entrypoint)) {
                    continue;
                }
                // Entries are read only as plain class-name strings, and an instance that
                // implements neither initializer is passed over silently. Fabric Loader also
                // accepts object entries with an adapter and member references, and it fails on a
                // class of the wrong type.
                for (var className : entrypoints.getAsJsonArray(entrypoint)) {
                    Object instance = instantiate(className.getAsString());
                    if (instance instanceof ModInitializer main) {
                        main.onInitialize();
                    } else if (instance instanceof ClientModInitializer clientMain) {
                        clientMain.onInitializeClient();
                    }
                }
            }
        }
        startServer();
    }

    private static List<JsonObject> readModJsons() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            // Mods come only from fabric.mod.json resources on the classpath; Fabric Loader also
            // loads mod jars from the game folder's mods directory.
            Enumeration<URL> urls = Launcher.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (var reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    /** Creates the server from the run folder, registers commands, and fires SERVER_STARTED. */
    public void startServer() {
        server = Levels.createServer(runDir);
        class_2170 commands = server.method_3734();
        CommandRegistrationCallback.EVENT.invoker().register(commands.method_9235(), class_7157.INSTANCE, class_2170.class_5364.field_25420);
        VanillaCommands.register(commands.method_9235());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("[launcher] server started in " + runDir);
    }

    /** Fires SERVER_STOPPING, lets the player leave, and saves the levels and saved data. */
    public void stopServer() {
        class_3222 player = player();
        if (player != null) {
            leave();
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        Levels.save(server, runDir);
        server = null;
        System.out.println("[launcher] server stopped");
    }

    /** Runs one console line. Problems are printed, never thrown. */
    public void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        try {
            if (server == null && !trimmed.equals("start")) {
                System.out.println("[launcher] the server is stopped; type start");
                return;
            }
            dispatch(trimmed);
        } catch (RuntimeException e) {
            System.out.println("[launcher] " + trimmed + ": " + e);
        }
    }

    private void dispatch(String line) {
        if (line.startsWith("/")) {
            runCommand(line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "leave" -> leave();
            case "give" -> give(class_2960.method_60654(words[1]));
            case "tp" -> teleport(words);
            case "setblock" -> setBlock(words);
            case "fill" -> fill(words);
            case "time" -> {
                for (class_3218 world : server.getWorldList()) {
                    world.setTimeOfDay(Long.parseLong(words[1]));
                }
            }
            case "weather" -> {
                for (class_3218 world : server.getWorldList()) {
                    world.setWeather(!words[1].equals("clear"), words[1].equals("thunder"));
                }
            }
            case "attack" -> Interactions.attack(client, requirePlayer());
            case "use" -> Interactions.use(client, requirePlayer());
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "show" -> Inspect.show(server, player(), words);
            case "render" -> Render.render(client, words);
            case "stop" -> stopServer();
            case "start" -> {
                if (server != null) {
                    System.out.println("[launcher] the server is already running");
                } else {
                    startServer();
                }
            }
            default -> System.out.println("[launcher] unknown command: " + words[0]);
        }
    }

    /** One game tick: the server, then the client. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            client.tick();
            Interactions.releaseKeys(client);
        }
    }

    private void runCommand(String command) {
        class_3222 player = player();
        class_2168 source = player != null
                ? new class_2168(player.method_51469(), player.method_19538(), player, 4)
                : new class_2168(server.method_30002(), net.minecraft.class_243.field_1353, null, 4);
        try {
            server.method_3734().method_9235().execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(net.minecraft.class_2561.method_43470(e.getMessage()));
        }
    }

    private class_3222 player() {
        return client.field_1724 == null ? null : client.field_1724.getServerPlayer();
    }

    private class_3222 requirePlayer() {
        class_3222 player = player();
        if (player == null) {
            throw new IllegalStateException("no player has joined");
        }
        return player;
    }

    private void join(String name) {
        if (player() != null) {
            System.out.println("[launcher] " + player().getNameString() + " is already playing; leave first");
            return;
        }
        class_3218 overworld = server.method_30002();
        class_3222 player = new class_3222(server, overworld, name);
        class_2338 spawn = overworld.method_43126();
        player.method_5808(spawn.method_10263() + 0.5D, spawn.method_10264(), spawn.method_10260() + 0.5D, 0.0F, 0.0F);
        server.method_3760().method_14571().add(player);
        overworld.method_8649(player);
        client.field_1687 = new class_638(overworld.getStorage());
        client.field_1724 = new class_746(client.field_1687, player);
        // The JOIN event gets a packet sender that drops every payload; in Fabric API the payloads
        // sent here reach the client.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, payload -> { }, server);
        System.out.println("[launcher] " + name + " joined " + overworld.method_27983().method_29177());
    }

    private void leave() {
        class_3222 player = requirePlayer();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        server.method_3760().method_14571().remove(player);
        player.method_37908().onEntityRemoved(player);
        client.field_1687 = null;
        client.field_1724 = null;
        // Out of a world the game client keeps ticking, so its tick sees no player.
        client.tick();
        System.out.println("[launcher] " + player.getNameString() + " left");
    }

    private void give(class_2960 id) {
        class_1792 item = class_7923.field_41178.method_10223(id);
        if (!class_7923.field_41178.method_10250(id)) {
            System.out.println("[launcher] unknown item " + id);
            return;
        }
        requirePlayer().method_6122(class_1268.field_5808, new class_1799(item, 1));
    }

    private void teleport(String[] words) {
        class_3222 player = requirePlayer();
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(words[1]));
        class_3218 destination = server.method_3847(key);
        if (destination == null) {
            System.out.println("[launcher] unknown dimension " + words[1]);
            return;
        }
        class_3218 origin = player.method_51469();
        if (destination != origin) {
            origin.onEntityRemoved(player);
            destination.method_8649(player);
            client.field_1687 = new class_638(destination.getStorage());
            client.field_1724 = new class_746(client.field_1687, player);
        }
        player.method_5808(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                words.length > 5 ? Float.parseFloat(words[5]) : player.method_36454(),
                words.length > 6 ? Float.parseFloat(words[6]) : player.method_36455());
        player.method_18799(net.minecraft.class_243.field_1353);
        client.field_1724.syncFromServer();
        if (destination != origin) {
            ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(player, origin, destination);
        }
    }

    private class_3218 commandWorld() {
        class_3222 player = player();
        return player != null ? player.method_51469() : server.method_30002();
    }

    private void setBlock(String[] words) {
        class_2248 block = Levels.block(class_2960.method_60654(words[4]));
        commandWorld().method_8652(Levels.pos(words, 1), block.method_9564(), 3);
    }

    private void fill(String[] words) {
        class_2248 block = Levels.block(class_2960.method_60654(words[7]));
        class_2338 a = Levels.pos(words, 1);
        class_2338 b = Levels.pos(words, 4);
        class_3218 world = commandWorld();
        for (int x = Math.min(a.method_10263(), b.method_10263()); x <= Math.max(a.method_10263(), b.method_10263()); x++) {
            for (int y = Math.min(a.method_10264(), b.method_10264()); y <= Math.max(a.method_10264(), b.method_10264()); y++) {
                for (int z = Math.min(a.method_10260(), b.method_10260()); z <= Math.max(a.method_10260(), b.method_10260()); z++) {
                    world.method_8652(new class_2338(x, y, z), block.method_9564(), 3);
                }
            }
        }
    }
}
