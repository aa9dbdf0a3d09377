// Stand-in for Minecraft 1.21.1 (nbt.NbtIntArray): an int-array tag, as UUIDs are saved.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record class_2495(int[] values) implements class_2520 {
    @Override
    public byte method_10711() {
        return INT_ARRAY;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(values.length);
        for (int value : values) {
            output.writeInt(value);
        }
    }

    @Override
    public String toString() {
        // Prints [1, 2, 3], where the game's NbtIntArray prints [I;1,2,3].
        return Arrays.toString(values);
    }
}
