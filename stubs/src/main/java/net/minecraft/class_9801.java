// Stand-in for Minecraft 1.21.1 (client.render.BuiltBuffer): the vertices a buffer builder ended
// with.
package net.minecraft;

public record class_9801(int vertexCount) {
}
