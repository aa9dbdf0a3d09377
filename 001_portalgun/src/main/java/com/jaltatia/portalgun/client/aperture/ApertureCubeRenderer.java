/*
 * Draws an aperture cube entity as the default state of the companion block for COMPANION cubes
 * and of the weighted block for every other type. Each frame it interpolates the entity's
 * render-only previous and current position and yaw, pitch and roll, then rotates the block model
 * about its center and draws it before the base renderer runs.
 */
package com.jaltatia.portalgun.client.aperture;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.aperture.cube.CubeType;

import net.minecraft.class_1059;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_776;
import net.minecraft.class_897;

import org.joml.Quaternionf;

public class ApertureCubeRenderer extends class_897<ApertureCubeEntity> {
    private final class_776 blockRenderer;

    public ApertureCubeRenderer(class_5617.class_5618 context) {
        super(context);
        this.blockRenderer = context.method_43337();
        this.field_4673 = 0.5F;
    }

    @Override
    public void method_3936(ApertureCubeEntity entity, float entityYaw, float partialTick, class_4587 poseStack, class_4597 buffer, int packedLight) {
        class_2680 state = entity.getCubeType() == CubeType.COMPANION
                ? FreaPortalGunMod.COMPANION_CUBE_BLOCK.method_9564()
                : FreaPortalGunMod.WEIGHTED_CUBE_BLOCK.method_9564();

        poseStack.method_22903();
        class_243 dispatcherPos = entity.method_30950(partialTick);
        double interpX = class_3532.method_16436(partialTick, entity.getRenderPrevX(), entity.getRenderCurrX());
        double interpY = class_3532.method_16436(partialTick, entity.getRenderPrevY(), entity.getRenderCurrY());
        double interpZ = class_3532.method_16436(partialTick, entity.getRenderPrevZ(), entity.getRenderCurrZ());
        // The interpolated point becomes an offset from dispatcherPos, so the cube follows its own
        // render track; when the two positions agree the offset is zero.
        poseStack.method_22904(interpX - dispatcherPos.field_1352, interpY - dispatcherPos.field_1351, interpZ - dispatcherPos.field_1350);

        Quaternionf prev = composeQuaternion(entity.getRenderPrevYaw(), entity.getRenderPrevPitch(), entity.getRenderPrevRoll());
        Quaternionf curr = composeQuaternion(entity.getRenderCurrYaw(), entity.getRenderCurrPitch(), entity.getRenderCurrRoll());
        // slerp writes into prev, so prev now holds the blended rotation: the previous one at
        // partialTick 0 and the current one at 1.
        prev.slerp(curr, partialTick);

        // These steps add a net offset of (0, 0.5, 0), rotate about that point, then shift by -0.5
        // on each axis; with no rotation the unit block spans -0.5 to 0.5 on x and z and 0 to 1 on
        // y, so it is centered on the position and turns about its middle.
        poseStack.method_22904(-0.5D, 0.0D, -0.5D);
        poseStack.method_22904(0.5D, 0.5D, 0.5D);
        poseStack.method_22907(prev);
        poseStack.method_22904(-0.5D, -0.5D, -0.5D);
        this.blockRenderer.method_3353(state, poseStack, buffer, packedLight, class_4608.field_21444);
        poseStack.method_22909();

        // Runs after the pop, so the base call inherits none of the cube's offset or rotation.
        super.method_3936(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public class_2960 method_3931(ApertureCubeEntity entity) {
        return class_1059.field_5275;
    }

    /**
     * Rotates by yaw about Y, then pitch about X, then roll about Z, converting each from degrees;
     * a different order gives a different orientation.
     */
    private static Quaternionf composeQuaternion(float yawDegrees, float pitchDegrees, float rollDegrees) {
        return new Quaternionf()
                .rotateY(yawDegrees * ((float) Math.PI / 180.0F))
                .rotateX(pitchDegrees * ((float) Math.PI / 180.0F))
                .rotateZ(rollDegrees * ((float) Math.PI / 180.0F));
    }
}
