// Stand-in for Minecraft 1.21.1 (client.gl.ShaderProgram): named only.
package net.minecraft;

public class class_5944 {
    private final String name;

    public class_5944(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
