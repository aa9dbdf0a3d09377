// Stand-in for Minecraft 1.21.1 (nbt.NbtFloat): a float tag.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2494(float value) implements class_2520 {
    public static class_2494 method_23244(float value) {
        return new class_2494(value);
    }

    @Override
    public byte method_10711() {
        return FLOAT;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public String toString() {
        // Prints 1.0, where the game's NbtFloat prints 1.0f.
        return String.valueOf(value);
    }
}
