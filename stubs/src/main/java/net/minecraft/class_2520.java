// Stand-in for Minecraft 1.21.1 (nbt.NbtElement): a tag of the game's NBT data format.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    byte BYTE = 1;
    byte INT = 3;
    byte LONG = 4;
    byte FLOAT = 5;
    byte DOUBLE = 6;
    byte STRING = 8;
    byte LIST = 9;
    byte COMPOUND = 10;
    byte INT_ARRAY = 11;

    byte method_10711();

    void method_10713(DataOutput output) throws IOException;

    /** Reads a tag body of the given type, as written by method_10713. */
    static class_2520 read(byte type, DataInput input) throws IOException {
        return switch (type) {
            case BYTE -> class_2481.method_23234(input.readByte());
            case INT -> class_2497.method_23247(input.readInt());
            case LONG -> class_2503.method_23251(input.readLong());
            case FLOAT -> class_2494.method_23244(input.readFloat());
            case DOUBLE -> class_2489.method_23241(input.readDouble());
            case STRING -> class_2519.method_23256(input.readUTF());
            case LIST -> class_2499.readBody(input);
            case COMPOUND -> class_2487.readBody(input);
            case INT_ARRAY -> {
                int[] values = new int[input.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readInt();
                }
                yield new class_2495(values);
            }
            // Type ids 0, 2, 7 and 12 (end, short, byte array, long array) end up here, though the
            // game reads them.
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }
}
