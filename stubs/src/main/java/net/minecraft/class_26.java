// Stand-in for Minecraft 1.21.1 (world.PersistentStateManager): loads saved data from
// <dataDir>/<id>.dat on first use and writes the dirty ones back on save.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
    private final Path dataDir;
    private final Map<String, class_18> loaded = new LinkedHashMap<>();

    public class_26(Path dataDir) {
        this.dataDir = dataDir;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        class_18 state = loaded.get(id);
        if (state == null) {
            Path file = dataDir.resolve(id + ".dat");
            if (Files.isRegularFile(file)) {
                // The file is read as plain NBT, where the game expects gzip-compressed files.
                class_2487 root = class_2507.read(file);
                state = type.deserializer().read(root.method_10562("data"), class_7225.class_7874.INSTANCE);
            } else {
                state = type.constructor().get();
            }
            loaded.put(id, state);
        }
        return (T) state;
    }

    public void method_125() {
        for (Map.Entry<String, class_18> entry : loaded.entrySet()) {
            class_18 state = entry.getValue();
            if (!state.method_79()) {
                continue;
            }
            class_2487 root = new class_2487();
            root.method_10566("data", state.method_75(new class_2487(), class_7225.class_7874.INSTANCE));
            try {
                Files.createDirectories(dataDir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Written uncompressed and without a DataVersion entry, where the game gzips these
            // files and records the data version.
            class_2507.write(root, dataDir.resolve(entry.getKey() + ".dat"));
            state.method_78(false);
        }
    }
}
