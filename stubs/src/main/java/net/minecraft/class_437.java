// Stand-in for Minecraft 1.21.1 (client.gui.screen.Screen): the launcher never opens one.
package net.minecraft;

public class class_437 {
}
