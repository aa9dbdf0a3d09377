/*
 * Computes where a held object should sit in front of its holder and pushes that pose, a velocity
 * and a wake request into a LegacyWriteSink. emitHold reads an immutable CarryContext snapshot
 * plus the carry settings from PhysicsEngineConfig. The sink receives setTransform,
 * setLinearVelocity, setAngularVelocity and markWake in that order, or no call at all when the
 * holder is invalid.
 */
package com.jaltatia.portalgun.physics.bridge;

import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;

public final class LegacyCarryHookAdapter {
    private LegacyCarryHookAdapter() {
    }

    public static void emitHold(CarryContext context, LegacyWriteSink sink, PhysicsEngineConfig config) {
        // An invalid holder makes the call a no-op, so the body keeps whatever state it already
        // had in the sink.
        if (!context.validHolder) {
            return;
        }

        // Target is the eye point pushed carryDistance along the look vector, e.g. eye (0, 1.6,
        // 0), look (0, 0, 1), distance 2 gives (0, 1.6, 2); the look vector is not normalised
        // here, so its length scales the distance.
        double targetX = context.holderEyeX + (context.lookX * config.carryDistance);
        double targetY = context.holderEyeY + (context.lookY * config.carryDistance) + config.carryVerticalOffset;
        double targetZ = context.holderEyeZ + (context.lookZ * config.carryDistance);

        sink.setTransform(
            targetX,
            targetY,
            targetZ,
            context.currentYaw,
            context.currentPitch,
            context.currentRoll
        );

        double inherited = Math.max(1.0D, config.carryInheritedVelocity);
        sink.setLinearVelocity(
            context.holderVelocityX * inherited,
            context.holderVelocityY * inherited,
            context.holderVelocityZ * inherited
        );
        // Spin is cleared each call while the current yaw, pitch and roll are written back
        // unchanged.
        sink.setAngularVelocity(0.0D, 0.0D, 0.0D);
        sink.markWake();
    }

    /**
     * Immutable snapshot of the holder's eye position, look direction, velocity and the body's
     * current rotation, taken once per emitHold call.
     */
    public static final class CarryContext {
        public final boolean validHolder;
        public final double holderEyeX;
        public final double holderEyeY;
        public final double holderEyeZ;
        public final double lookX;
        public final double lookY;
        public final double lookZ;
        public final double holderVelocityX;
        public final double holderVelocityY;
        public final double holderVelocityZ;
        public final double currentYaw;
        public final double currentPitch;
        public final double currentRoll;

        public CarryContext(
            boolean validHolder,
            double holderEyeX,
            double holderEyeY,
            double holderEyeZ,
            double lookX,
            double lookY,
            double lookZ,
            double holderVelocityX,
            double holderVelocityY,
            double holderVelocityZ,
            double currentYaw,
            double currentPitch,
            double currentRoll
        ) {
            this.validHolder = validHolder;
            this.holderEyeX = holderEyeX;
            this.holderEyeY = holderEyeY;
            this.holderEyeZ = holderEyeZ;
            this.lookX = lookX;
            this.lookY = lookY;
            this.lookZ = lookZ;
            this.holderVelocityX = holderVelocityX;
            this.holderVelocityY = holderVelocityY;
            this.holderVelocityZ = holderVelocityZ;
            this.currentYaw = currentYaw;
            this.currentPitch = currentPitch;
            this.currentRoll = currentRoll;
        }
    }
}
