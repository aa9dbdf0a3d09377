// Stand-in for Minecraft 1.21.1 (world.gen.feature.FeatureConfig).
package net.minecraft;

public interface class_3037 {
}
