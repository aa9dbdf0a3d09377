// Stand-in for GeckoLib (GeoItemRenderer): draws an animated item through its model. Each frame
// it reads the model's bones, runs the stack's animation controllers, lets the model adjust its
// bones for the render perspective, and draws one quad per visible bone in the texture's layer.
package software.bernie.geckolib.renderer;

import java.util.Collection;

import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_756;
import net.minecraft.class_811;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends net.minecraft.class_1792 & GeoItem> extends class_756 {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void method_3166(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        T animatable = (T) stack.method_7909();
        Collection<GeoBone> bones = model.getBakedModel(model.getModelResource(animatable));
        long instanceId = GeoItem.getId(stack);
        AnimationState<T> state = new AnimationState<>(animatable);
        state.setData(DataTickets.ITEM_RENDER_PERSPECTIVE, mode);
        for (AnimationController<T> controller : animatable.getAnimatableInstanceCache().<T>getManagerForId(instanceId).getAnimationControllers().values()) {
            controller.process(state);
            RawAnimation animation = controller.getCurrentRawAnimation();
            if (animation == null) {
                continue;
            }
            // GeckoLib samples the stages' keyframes onto the bones, but this stub only checks
            // that each stage's name exists in the animation file and prints when it does not.
            for (RawAnimation.Stage stage : animation.getAnimationStages()) {
                if (model.getAnimation(animatable, stage.animationName()) == null) {
                    System.out.println("[geckolib] no animation " + stage.animationName() + " in " + model.getAnimationResource(animatable));
                }
            }
        }
        model.setCustomAnimations(animatable, instanceId, state);

        class_4588 consumer = vertexConsumers.getBuffer(class_1921.getEntityCutoutNoCull(model.getTextureResource(animatable)));
        Matrix4f pose = matrices.method_23760().method_23761();
        for (GeoBone bone : bones) {
            if (bone.isHidden()) {
                continue;
            }
            // Each visible bone becomes the same unit quad at the pose origin, where GeckoLib
            // draws the bone's own cubes with their transforms.
            for (int corner = 0; corner < 4; corner++) {
                consumer.method_22918(pose, corner % 2, corner / 2, 0.0F).method_1336(255, 255, 255, 255)
                        .method_22913(corner % 2, corner / 2).method_22922(overlay).method_60803(light).method_22914(0.0F, 0.0F, 1.0F);
            }
        }
    }
}
