// Stand-in for Minecraft 1.21.1 (client.render.Tessellator): starts buffer builders.
package net.minecraft;

public final class class_289 {
    private static final class_289 INSTANCE = new class_289();

    private class_289() {
    }

    public static class_289 method_1348() {
        return INSTANCE;
    }

    /**
     * Mode and format are ignored, where the game's builder uses both.
     */
    public class_287 method_60827(class_293.class_5596 drawMode, class_293 format) {
        return new class_287();
    }
}
