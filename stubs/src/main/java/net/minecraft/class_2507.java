// Stand-in for Minecraft 1.21.1 (nbt.NbtIo): reads and writes a compound tag as a file.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class class_2507 {
    private class_2507() {
    }

    /**
     * Only the compound's body is written, where the game writes a type byte and an empty name
     * first and throws IOException rather than wrapping it.
     */
    public static void write(class_2487 nbt, Path file) {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            nbt.method_10713(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class_2487 read(Path file) {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return class_2487.readBody(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
