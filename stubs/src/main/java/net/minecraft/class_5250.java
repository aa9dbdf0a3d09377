// Stand-in for Minecraft 1.21.1 (text.MutableText).
package net.minecraft;

/**
 * Plain string only, with no styles or siblings.
 */
public class class_5250 implements class_2561 {
    private final StringBuilder content;

    class_5250(String content) {
        this.content = new StringBuilder(content);
    }

    @Override
    public String getString() {
        return content.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
