// Stand-in for Minecraft 1.21.1 (nbt.NbtCompound): named tags. Getters answer zero, empty or false
// for a missing key or one of another type, as the game's do.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    /**
     * Keeps entries in insertion order for writing and printing; the game's NbtCompound keeps them
     * in a HashMap.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public class_2520 method_10566(String key, class_2520 element) {
        return entries.put(key, element);
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, class_2481.method_23234((byte) (value ? 1 : 0)));
    }

    public void method_10569(String key, int value) {
        entries.put(key, class_2497.method_23247(value));
    }

    public void method_10544(String key, long value) {
        entries.put(key, class_2503.method_23251(value));
    }

    public void method_10548(String key, float value) {
        entries.put(key, class_2494.method_23244(value));
    }

    public void method_10549(String key, double value) {
        entries.put(key, class_2489.method_23241(value));
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_25927(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        entries.put(key, new class_2495(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean method_10577(String key) {
        return entries.get(key) instanceof class_2481 b && b.value() != 0;
    }

    public int method_10550(String key) {
        class_2520 e = entries.get(key);
        // Answers 0 for long, float or double tags, and the getters below take two types each; the
        // game's getters convert any numeric tag.
        return e instanceof class_2497 i ? i.value() : e instanceof class_2481 b ? b.value() : 0;
    }

    public long method_10537(String key) {
        class_2520 e = entries.get(key);
        return e instanceof class_2503 l ? l.value() : e instanceof class_2497 i ? i.value() : 0L;
    }

    public float method_10583(String key) {
        class_2520 e = entries.get(key);
        return e instanceof class_2494 f ? f.value() : e instanceof class_2489 d ? (float) d.value() : 0.0F;
    }

    public double method_10574(String key) {
        class_2520 e = entries.get(key);
        return e instanceof class_2489 d ? d.value() : e instanceof class_2494 f ? f.value() : 0.0D;
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 s ? s.value() : "";
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** The list under key if its elements have the given type (an empty list counts). */
    public class_2499 method_10554(String key, int elementType) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new class_2499();
    }

    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 a && a.values().length == 4;
    }

    public UUID method_25926(String key) {
        // A wrong tag type throws ClassCastException, and a wrong array length fails or is cut,
        // where the game throws IllegalArgumentException.
        int[] v = ((class_2495) entries.get(key)).values();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    @Override
    public byte method_10711() {
        return COMPOUND;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            output.writeByte(entry.getValue().method_10711());
            output.writeUTF(entry.getKey());
            entry.getValue().method_10713(output);
        }
        output.writeByte(0);
    }

    static class_2487 readBody(DataInput input) throws IOException {
        class_2487 compound = new class_2487();
        byte type;
        while ((type = input.readByte()) != 0) {
            String key = input.readUTF();
            compound.entries.put(key, class_2520.read(type, input));
        }
        return compound;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }
}
