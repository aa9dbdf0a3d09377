// Stand-in for Minecraft 1.21.1 (client.option.KeyBinding): a key that the launcher presses.
package net.minecraft;

public class class_304 {
    private final String name;
    private boolean pressed;

    public class_304(String name) {
        this.name = name;
    }

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public String toString() {
        return name;
    }
}
