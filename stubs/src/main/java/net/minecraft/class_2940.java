// Stand-in for Minecraft 1.21.1 (entity.data.TrackedData): the key of one synced entry.
package net.minecraft;

public record class_2940<T>(int id, class_2941<T> handler) {
}
