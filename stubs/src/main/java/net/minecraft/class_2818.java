// Stand-in for Minecraft 1.21.1 (world.chunk.WorldChunk): the stand-in world is not split into
// chunks, so a chunk only names its position; the world records which ones were asked for.
package net.minecraft;

public class class_2818 {
    private final class_1923 pos;

    public class_2818(class_1923 pos) {
        this.pos = pos;
    }
}
