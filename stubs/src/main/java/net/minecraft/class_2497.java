// Stand-in for Minecraft 1.21.1 (nbt.NbtInt): a int tag.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2497(int value) implements class_2520 {
    /**
     * A new tag on every call, unlike Minecraft's, which reuses cached tags for small values.
     */
    public static class_2497 method_23247(int value) {
        return new class_2497(value);
    }

    @Override
    public byte method_10711() {
        return INT;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
