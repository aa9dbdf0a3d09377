// Stand-in for Minecraft 1.21.1 (nbt.NbtList): a list of tags of one type.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the game's list, set is not overridden here, so AbstractList makes it throw
 * UnsupportedOperationException.
 */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();
    private byte elementType;

    @Override
    public class_2520 get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, class_2520 element) {
        if (items.isEmpty()) {
            elementType = element.method_10711();
        } else if (element.method_10711() != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711() + " to list of " + elementType);
        }
        items.add(index, element);
    }

    /**
     * Emptying the list keeps elementType, so an emptied list still writes its old type, where the
     * game writes type 0 for an empty list.
     */
    @Override
    public class_2520 remove(int index) {
        return items.remove(index);
    }

    public byte getElementType() {
        return elementType;
    }

    @Override
    public byte method_10711() {
        return LIST;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeByte(elementType);
        output.writeInt(items.size());
        for (class_2520 item : items) {
            item.method_10713(output);
        }
    }

    static class_2499 readBody(DataInput input) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        class_2499 list = new class_2499();
        for (int i = 0; i < size; i++) {
            list.add(class_2520.read(type, input));
        }
        return list;
    }
}
