// Stand-in for Minecraft 1.21.1 (datafixer.DataFixTypes): saved data is never upgraded here.
package net.minecraft;

public enum class_4284 {
    field_19212
}
