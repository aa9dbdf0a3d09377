/*
 * Mutable description of one physics write: a sequence number, the target body id, the Kind of
 * write and up to six doubles for a position or vector and a rotation.
 */
package com.jaltatia.portalgun.physics.bridge;

public final class LegacyPhysicsIntent {
    public enum Kind {
        SET_TRANSFORM,
        SET_LINEAR_VELOCITY,
        SET_ANGULAR_VELOCITY,
        APPLY_IMPULSE,
        MARK_WAKE
    }

    public long sequence;
    public int bodyId;
    public Kind kind;
    public double x;
    public double y;
    public double z;
    public double yaw;
    public double pitch;
    public double roll;

    /**
     * Zeroes every field and nulls kind so a reused instance carries nothing over from its
     * previous write.
     */
    public void reset() {
        this.sequence = 0L;
        this.bodyId = 0;
        this.kind = null;
        this.x = 0.0D;
        this.y = 0.0D;
        this.z = 0.0D;
        this.yaw = 0.0D;
        this.pitch = 0.0D;
        this.roll = 0.0D;
    }
}
