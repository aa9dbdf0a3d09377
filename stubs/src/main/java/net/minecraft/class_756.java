// Stand-in for Minecraft 1.21.1 (client.render.item.BuiltinModelItemRenderer): draws an item
// stack with code instead of a baked model.
package net.minecraft;

public class class_756 {
    public void method_3166(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
    }
}
