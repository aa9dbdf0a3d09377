// Stand-in for Minecraft 1.21.1 (nbt.NbtString): a string tag.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2519(String value) implements class_2520 {
    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    @Override
    public byte method_10711() {
        return STRING;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    /**
     * Quotes without escaping, where the game escapes quotes and backslashes and may pick single
     * quotes.
     */
    @Override
    public String toString() {
        return '"' + value + '"';
    }
}
