// Stand-in for Minecraft 1.21.1 (client.render.VertexFormat).
package net.minecraft;

/**
 * Holds only a name, with no vertex elements.
 */
public final class class_293 {
    private final String name;

    class_293(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum class_5596 {
        field_27382
    }
}
