// Stand-in for the vanilla commands the mod's data and jobs need: /place feature and /gamemode.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3031;
import net.minecraft.class_3037;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

/**
 * Registers /place feature and /gamemode, each needing permission level 2. Unlike the game, /place
 * feature accepts only absolute integer x, y and z, with no relative coordinates and no default
 * position. /gamemode accepts only survival or creative, sets only the sender's own player and
 * takes no target argument.
 */
final class VanillaCommands {
    private VanillaCommands() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("place")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("feature")
                        .then(class_2170.method_9244("feature", StringArgumentType.word())
                                .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                                .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                                        .executes(context -> placeFeature(context.getSource(),
                                                                class_2960.method_60654(StringArgumentType.getString(context, "feature")),
                                                                new class_2338(IntegerArgumentType.getInteger(context, "x"),
                                                                        IntegerArgumentType.getInteger(context, "y"),
                                                                        IntegerArgumentType.getInteger(context, "z"))))))))));
        dispatcher.register(class_2170.method_9247("gamemode")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("survival").executes(context -> setGameMode(context.getSource(), false)))
                .then(class_2170.method_9247("creative").executes(context -> setGameMode(context.getSource(), true))));
    }

    /**
     * Reads data/<ns>/worldgen/configured_feature/<path>.json, decodes its config with the codec of
     * the feature its type names, and runs that feature at the position in the source's level.
     */
    private static int placeFeature(class_2168 source, class_2960 id, class_2338 pos) {
        // The game looks configured features up in the registry loaded from data packs. This reads
        // the JSON straight off the class path instead, so a feature is found only if its file is
        // bundled there.
        String resource = "data/" + id.method_12836() + "/worldgen/configured_feature/" + id.method_12832() + ".json";
        if (Levels.class.getClassLoader().getResource(resource) == null) {
            source.method_9213(class_2561.method_43470("Unknown configured feature " + id));
            return 0;
        }
        JsonObject json = Levels.readJson(resource);
        class_2960 typeId = class_2960.method_60654(json.get("type").getAsString());
        class_3031<?> feature = class_7923.field_41144.method_10223(typeId);
        if (feature == null) {
            source.method_9213(class_2561.method_43470("Unknown feature type " + typeId));
            return 0;
        }
        return place(source, id, feature, json.get("config"), pos);
    }

    private static <FC extends class_3037> int place(class_2168 source, class_2960 id, class_3031<FC> feature,
                                                     com.google.gson.JsonElement config, class_2338 pos) {
        DataResult<FC> decoded = feature.getCodec().parse(JsonOps.INSTANCE, config == null ? new JsonObject() : config);
        if (decoded.error().isPresent()) {
            source.method_9213(class_2561.method_43470("Invalid configured feature " + id + ": " + decoded.error().get().message()));
            return 0;
        }
        boolean placed = feature.generateIfValid(decoded.result().orElseThrow(), source.method_9225(), class_5819.method_43047(), pos);
        source.method_9213(class_2561.method_43470(placed
                ? "Placed feature " + id + " at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260()
                : "Failed to place feature " + id));
        return placed ? 1 : 0;
    }

    private static int setGameMode(class_2168 source, boolean creative) {
        class_3222 player = source.method_44023();
        if (player == null) {
            source.method_9213(class_2561.method_43470("A player is required to run this command here"));
            return 0;
        }
        player.setCreative(creative);
        source.method_9213(class_2561.method_43470("Set own game mode to " + (creative ? "Creative" : "Survival") + " Mode"));
        return 1;
    }
}
