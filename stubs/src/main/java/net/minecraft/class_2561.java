// Stand-in for Minecraft 1.21.1 (text.Text): chat text. A translatable text shows its key, as no
// language file is loaded on the server.
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key);
    }
}
