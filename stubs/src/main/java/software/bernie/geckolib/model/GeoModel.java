// Stand-in for GeckoLib (GeoModel): names an animatable's model, texture and animation files and
// holds the bones of the model file. Files are read from the classpath (assets/<namespace>/<path>).
package software.bernie.geckolib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    protected final Map<String, GeoBone> bones = new LinkedHashMap<>();
    private final Map<class_2960, JsonObject> animationFiles = new HashMap<>();
    private class_2960 loadedModel;

    public abstract class_2960 getModelResource(T animatable);

    public abstract class_2960 getTextureResource(T animatable);

    public abstract class_2960 getAnimationResource(T animatable);

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(bones.get(name));
    }

    /** The bones of a model file ({"minecraft:geometry": [{"bones": [{"name": ...}]}]}), read once. */
    public Collection<GeoBone> getBakedModel(class_2960 location) {
        // This stub parses the model file from the classpath whenever the location changes and
        // keeps only the bone names of the first geometry. GeckoLib instead returns a baked model
        // loaded ahead of time into its resource cache, not a bone collection.
        if (!location.equals(loadedModel)) {
            bones.clear();
            JsonObject geometry = readJson(location).getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            for (JsonElement bone : geometry.getAsJsonArray("bones")) {
                String name = bone.getAsJsonObject().get("name").getAsString();
                bones.put(name, new GeoBone(name));
            }
            loadedModel = location;
        }
        return bones.values();
    }

    /** The named animation in the animatable's animation file ({"animations": {<name>: ...}}), or null. */
    public JsonObject getAnimation(T animatable, String name) {
        // This returns raw JSON rather than GeckoLib's parsed animation.
        JsonObject animations = animationFiles.computeIfAbsent(getAnimationResource(animatable),
                location -> readJson(location).getAsJsonObject("animations"));
        return animations.has(name) ? animations.getAsJsonObject(name) : null;
    }

    private static JsonObject readJson(class_2960 location) {
        String path = "assets/" + location.method_12836() + "/" + location.method_12832();
        InputStream in = GeoModel.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IllegalStateException("No file " + path);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
