/*
 * Writes a body's post-portal state into a LegacyWriteSink. emitTransfer copies an exit pose,
 * linear velocity and angular velocity from a PortalTransferContext straight into the sink and
 * then marks the body awake. No math happens here; the caller must supply final values.
 */
package com.jaltatia.portalgun.physics.bridge;

public final class LegacyPortalHookAdapter {
    private LegacyPortalHookAdapter() {
    }

    /**
     * Pose goes first, then both velocities, and the wake request comes last, the same order
     * LegacyCarryHookAdapter uses; there is no validity check, so every call produces all four
     * writes.
     */
    public static void emitTransfer(PortalTransferContext context, LegacyWriteSink sink) {
        sink.setTransform(context.targetX, context.targetY, context.targetZ, context.targetYaw, context.targetPitch, context.targetRoll);
        sink.setLinearVelocity(context.linearX, context.linearY, context.linearZ);
        sink.setAngularVelocity(context.angularX, context.angularY, context.angularZ);
        sink.markWake();
    }

    /**
     * Immutable bundle of the destination position and yaw, pitch and roll plus the linear and
     * angular velocity to apply after the transfer.
     */
    public static final class PortalTransferContext {
        public final double targetX;
        public final double targetY;
        public final double targetZ;
        public final double targetYaw;
        public final double targetPitch;
        public final double targetRoll;
        public final double linearX;
        public final double linearY;
        public final double linearZ;
        public final double angularX;
        public final double angularY;
        public final double angularZ;

        public PortalTransferContext(
            double targetX,
            double targetY,
            double targetZ,
            double targetYaw,
            double targetPitch,
            double targetRoll,
            double linearX,
            double linearY,
            double linearZ,
            double angularX,
            double angularY,
            double angularZ
        ) {
            this.targetX = targetX;
            this.targetY = targetY;
            this.targetZ = targetZ;
            this.targetYaw = targetYaw;
            this.targetPitch = targetPitch;
            this.targetRoll = targetRoll;
            this.linearX = linearX;
            this.linearY = linearY;
            this.linearZ = linearZ;
            this.angularX = angularX;
            this.angularY = angularY;
            this.angularZ = angularZ;
        }
    }
}
