// Stand-in for Minecraft 1.21.1 (nbt.NbtLong): a long tag.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2503(long value) implements class_2520 {
    public static class_2503 method_23251(long value) {
        return new class_2503(value);
    }

    @Override
    public byte method_10711() {
        return LONG;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeLong(value);
    }

    /**
     * Prints the bare number, unlike Minecraft's form, which adds an L suffix, as in 5L.
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
