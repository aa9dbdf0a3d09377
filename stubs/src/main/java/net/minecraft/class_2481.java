// Stand-in for Minecraft 1.21.1 (nbt.NbtByte): a byte tag.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2481(byte value) implements class_2520 {
    public static class_2481 method_23234(byte value) {
        return new class_2481(value);
    }

    @Override
    public byte method_10711() {
        return BYTE;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public String toString() {
        // Prints 1, where the game's NbtByte prints 1b.
        return String.valueOf(value);
    }
}
