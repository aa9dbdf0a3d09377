// Stand-in for Minecraft 1.21.1 (nbt.NbtDouble): a double tag.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2489(double value) implements class_2520 {
    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }

    @Override
    public byte method_10711() {
        return DOUBLE;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeDouble(value);
    }

    @Override
    public String toString() {
        // Prints 1.0, where the game's NbtDouble prints 1.0d.
        return String.valueOf(value);
    }
}
