/*
 * Simulates one rigid body. Velocity lives in a MotionState, position and Euler angles live in a
 * TransformState, and a JOML quaternion holds the rotation from which those angles are rederived.
 * The substep operations are gravity, linear and angular speed clamps, angular damping and
 * integrateTransform, which moves the position by the velocity, advances the quaternion, refreshes
 * the world inverse inertia and writes back yaw, pitch and roll. Impulses fed in through
 * applyImpulseAtPoint become linear and angular velocity changes through a fixed mass of 75 and a
 * cube inertia sized from halfExtentY. A body that is not awake skips gravity, clamping, damping
 * and integration.
 */
package com.jaltatia.portalgun.physics.core;

import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Dynamic physics body with box inertia (default) and quaternion orientation state.
 *
 * Convention: local +Y is the box up axis.
 */
public final class PhysicsBody {
    /**
     * Every body has this mass, because inverseMass always returns 1/75; an impulse of 75 changes
     * velocity by 1.
     */
    private static final double DEFAULT_MASS = 75.0;
    private static final double DEFAULT_INV_MASS = 1.0 / DEFAULT_MASS;
    /**
     * Floor applied in both the constructor and the setter, so the height is at least 0.02 and the
     * cube inertia stays positive (75 * 0.0004 / 6 = 0.005).
     */
    private static final double MIN_HALF_EXTENT_Y = 0.01;

    private final BodyId bodyId;
    private final int entityId;
    private final TransformState transform;
    private final MotionState motion;
    /**
     * Source of rotation for localToWorld, tiltAngleDegrees and the world inertia; the transform's
     * yaw, pitch and roll are rewritten from it after each integration.
     */
    private final Quaterniond orientation = new Quaterniond();
    /**
     * Scratch storage that each call using it overwrites; copy results out before the next such
     * call.
     */
    private final Vector3d tmpEuler = new Vector3d();
    private final Vector3d tmpRotated = new Vector3d();
    private final MutableVec3 reusableVec = new MutableVec3();

    private boolean awake;
    private double halfExtentY;

    // Body-space inverse inertia, treated as a cube with side 2 * halfExtentY on every axis.
    private double invInertiaBodyX;
    private double invInertiaBodyY;
    private double invInertiaBodyZ;

    // World-space inverse inertia tensor (3x3), refreshed when orientation changes.
    private double invInertiaWorld00;
    private double invInertiaWorld01;
    private double invInertiaWorld02;
    private double invInertiaWorld10;
    private double invInertiaWorld11;
    private double invInertiaWorld12;
    private double invInertiaWorld20;
    private double invInertiaWorld21;
    private double invInertiaWorld22;

    /**
     * Starts at -1 and changes only through setSeenTick.
     */
    private long seenTick;

    public PhysicsBody(BodyId bodyId, int entityId, TransformState transform, MotionState motion, double halfExtentY) {
        this.bodyId = bodyId;
        this.entityId = entityId;
        this.transform = transform;
        this.motion = motion;
        this.halfExtentY = Math.max(MIN_HALF_EXTENT_Y, halfExtentY);
        this.awake = true;
        this.seenTick = -1L;
        // Inertia must be computed first, because setOrientationFromEuler rebuilds the world
        // tensor from the body values, which would still be zero otherwise.
        recalculateInertia();
        setOrientationFromEuler(transform.yaw(), transform.pitch(), transform.roll());
    }

    /**
     * Adds gravityY * subDt to the vertical velocity, for example -9.81 * 0.01 = -0.0981. Returns
     * whether the velocity changed, which is false when the body is asleep or gravity is off.
     */
    public boolean applyGravity(double subDt, PhysicsEngineConfig cfg) {
        if (!awake) return false;
        if (isGravityEnabled(cfg)) {
            motion.addLinear(0.0, cfg.gravityY * subDt, 0.0);
            return true;
        }
        return false;
    }

    /**
     * Scales the whole velocity vector and keeps its direction: with a limit of 10, (12, 0, 16)
     * has speed 20, so the scale is 0.5 and the result is (6, 0, 8). Squares are compared first,
     * so the square root is taken only when the speed is over the limit.
     */
    public boolean clampLinearSpeed(PhysicsEngineConfig cfg) {
        if (!awake) return false;
        double speedSq = motion.linearSpeedSquared();
        double maxSq = cfg.maxLinearSpeed * cfg.maxLinearSpeed;
        if (speedSq > maxSq) {
            double scale = cfg.maxLinearSpeed / Math.sqrt(speedSq);
            motion.setLinear(motion.linearX() * scale, motion.linearY() * scale, motion.linearZ() * scale);
            return true;
        }
        return false;
    }

    /**
     * Same rescaling as the linear clamp, applied to the angular velocity against maxAngularSpeed.
     */
    public boolean clampAngularSpeed(PhysicsEngineConfig cfg) {
        if (!awake) return false;
        double speedSq = motion.angularSpeedSquared();
        double maxSq = cfg.maxAngularSpeed * cfg.maxAngularSpeed;
        if (speedSq > maxSq) {
            double scale = cfg.maxAngularSpeed / Math.sqrt(speedSq);
            motion.setAngular(motion.angularX() * scale, motion.angularY() * scale, motion.angularZ() * scale);
            return true;
        }
        return false;
    }

    /**
     * Explicit Euler step: the position moves with the current velocity, then the quaternion
     * advances, then the Euler angles are rewritten from it so the transform matches the new
     * rotation.
     */
    public void integrateTransform(double subDt) {
        if (!awake) return;
        transform.setPosition(
            transform.x() + motion.linearX() * subDt,
                transform.y() + motion.linearY() * subDt,
                transform.z() + motion.linearZ() * subDt
        );
        integrateOrientation(subDt);
        syncEulerFromOrientation();
    }

    /**
     * The factor is floored at zero, so a large damping * subDt stops the spin instead of
     * reversing it; damping 2 and subDt 0.05 give 0.9. Returns the configured rate, or 0 when the
     * body is asleep or the rate is not positive.
     */
    public double applyAngularDamping(double subDt, PhysicsEngineConfig cfg) {
        if (!awake || cfg.angularDamping <= 0.0) return 0.0;
        double factor = Math.max(0.0, 1.0 - cfg.angularDamping * subDt);
        motion.setAngular(motion.angularX() * factor, motion.angularY() * factor, motion.angularZ() * factor);
        return cfg.angularDamping;
    }

    public BodyId bodyId() { return bodyId; }
    public int entityId() { return entityId; }
    public TransformState transform() { return transform; }
    public MotionState motion() { return motion; }
    public boolean awake() { return awake; }
    public void setAwake(boolean awake) { this.awake = awake; }

    public double halfExtentY() { return halfExtentY; }

    public void setHalfExtentY(double halfExtentY) {
        this.halfExtentY = Math.max(MIN_HALF_EXTENT_Y, halfExtentY);
        recalculateInertia();
    }
    public long seenTick() { return seenTick; }
    public void setSeenTick(long seenTick) { this.seenTick = seenTick; }

    public double inverseMass() {
        return DEFAULT_INV_MASS;
    }

    /**
     * Returns the full height, twice halfExtentY, not the half extent.
     */
    public double minExtent() {
        return Math.max(MIN_HALF_EXTENT_Y, halfExtentY * 2.0);
    }

    public double centerY() { return transform.y(); }
    public double bottomY() { return transform.y() - halfExtentY; }

    /**
     * Vertical speed and horizontal speed must each be within their thresholds, with the
     * horizontal one compared squared. Angular velocity and the awake flag are not considered.
     */
    public boolean isResting(PhysicsEngineConfig cfg) {
        return Math.abs(motion.linearY()) <= cfg.settleVyThreshold
                && motion.horizontalSpeedSquared() <= cfg.settleVxzThreshold * cfg.settleVxzThreshold;
    }

    /**
     * Linear change is J / m. The torque impulse is r × J, where r runs from the center (the
     * transform position) to the point, and it is mapped through the world inverse inertia.
     * Example: J = (0, 75, 0) at r = (1, 0, 0) adds 1 to vertical velocity and gives torque (0, 0,
     * 75).
     */
    public void applyImpulseAtPoint(double impulseX, double impulseY, double impulseZ,
                                    double pointX, double pointY, double pointZ) {
        motion.addLinear(impulseX * inverseMass(), impulseY * inverseMass(), impulseZ * inverseMass());

        double rx = pointX - transform.x();
        double ry = pointY - transform.y();
        double rz = pointZ - transform.z();
        double torqueImpulseX = ry * impulseZ - rz * impulseY;
        double torqueImpulseY = rz * impulseX - rx * impulseZ;
        double torqueImpulseZ = rx * impulseY - ry * impulseX;
        applyAngularImpulse(torqueImpulseX, torqueImpulseY, torqueImpulseZ);
    }

    /**
     * Shifts the center by delta * inverse mass, so a delta of 75 moves the body by 1; velocities
     * and orientation are left unchanged.
     */
    public void applyPositionCorrectionAtPoint(double deltaX, double deltaY, double deltaZ,
                                               double pointX, double pointY, double pointZ) {
        transform.addPosition(deltaX * inverseMass(), deltaY * inverseMass(), deltaZ * inverseMass());
    }

    /** Convert body-local position to world-space and write into [out]. */
    public void localToWorld(double localX, double localY, double localZ, MutableVec3 out) {
        orientation.transform(localX, localY, localZ, tmpRotated);
        out.set(
                transform.x() + tmpRotated.x,
                transform.y() + tmpRotated.y,
                transform.z() + tmpRotated.z
        );
    }

    /** Shared scratch vector to avoid per-call allocations in hot loops. */
    public MutableVec3 reusableVector() {
        // Each call returns the same instance for this body, so a second use overwrites the values
        // from the first.
        return reusableVec;
    }

    /**
     * Rotates local +Y by the orientation; its world Y component is the cosine of the angle to
     * world up. Clamping stops acos from returning NaN when rounding pushes the value past ±1.
     * Upright gives 0, lying on its side gives 90 and upside down gives 180.
     */
    public double tiltAngleDegrees() {
        orientation.transform(0.0, 1.0, 0.0, tmpRotated);
        double upDot = clamp(tmpRotated.y, -1.0, 1.0);
        return Math.toDegrees(Math.acos(upDot));
    }

    public double angularSpeedMagnitude() {
        return motion.angularSpeed();
    }

    /**
     * Each of these three methods gives one row of the world inverse inertia times (x, y, z).
     * Together they give I⁻¹v, so callers can compute an angular response without access to the
     * matrix.
     */
    public double mulInvInertiaWorldX(double x, double y, double z) {
        return invInertiaWorld00 * x + invInertiaWorld01 * y + invInertiaWorld02 * z;
    }

    public double mulInvInertiaWorldY(double x, double y, double z) {
        return invInertiaWorld10 * x + invInertiaWorld11 * y + invInertiaWorld12 * z;
    }

    public double mulInvInertiaWorldZ(double x, double y, double z) {
        return invInertiaWorld20 * x + invInertiaWorld21 * y + invInertiaWorld22 * z;
    }

    /**
     * Sets position and Euler rotation, then rebuilds the orientation quaternion.
     */
    public void setTransformFromEuler(double posX, double posY, double posZ, double yaw, double pitch, double roll) {
        // The transform stores wrapped angles, but the quaternion is built from the raw ones;
        // angles that differ by whole turns, such as 190 and -170, give the same rotation.
        transform.set(posX, posY, posZ, wrapDegrees(yaw), wrapDegrees(pitch), wrapDegrees(roll));
        setOrientationFromEuler(yaw, pitch, roll);
    }

    /**
     * Removes only falling motion; upward and horizontal velocity are kept.
     */
    public void clearDownwardVelocity() {
        if (motion.linearY() < 0.0) {
            motion.setLinearY(0.0);
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double wrapDegrees(double value) {
        // Java's % keeps the sign of the dividend, so the value first lands in (-360, 360) and is
        // then shifted into [-180, 180): 190 becomes -170, -190 becomes 170, and 540 becomes 180
        // and then -180.
        double wrapped = value % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    private static boolean isGravityEnabled(PhysicsEngineConfig cfg) {
        // Gravity is off only when enableGravity is false and disableGravity is true; every other
        // combination applies it.
        return cfg.enableGravity || !cfg.disableGravity;
    }

    /**
     * The angular velocity change is the world inverse inertia times the torque impulse, added
     * onto the current spin.
     */
    private void applyAngularImpulse(double impulseX, double impulseY, double impulseZ) {
        double deltaOmegaX = invInertiaWorld00 * impulseX + invInertiaWorld01 * impulseY + invInertiaWorld02 * impulseZ;
        double deltaOmegaY = invInertiaWorld10 * impulseX + invInertiaWorld11 * impulseY + invInertiaWorld12 * impulseZ;
        double deltaOmegaZ = invInertiaWorld20 * impulseX + invInertiaWorld21 * impulseY + invInertiaWorld22 * impulseZ;
        motion.addAngular(deltaOmegaX, deltaOmegaY, deltaOmegaZ);
    }

    private void applySmallOrientationDelta(double deltaX, double deltaY, double deltaZ) {
        double x = orientation.x;
        double y = orientation.y;
        double z = orientation.z;
        double w = orientation.w;

        double qDotW = -0.5 * (deltaX * x + deltaY * y + deltaZ * z);
        double qDotX = 0.5 * (deltaX * w + deltaY * z - deltaZ * y);
        double qDotY = 0.5 * (-deltaX * z + deltaY * w + deltaZ * x);
        double qDotZ = 0.5 * (deltaX * y - deltaY * x + deltaZ * w);

        orientation.set(
                x + qDotX,
                y + qDotY,
                z + qDotZ,
                w + qDotW
        ).normalize();

        updateInvInertiaWorld();
        syncEulerFromOrientation();
    }

    /**
     * First-order step q += 0.5 · (0, ω) ⊗ q · dt, with ω taken in the world frame; normalizing
     * removes the length the step adds. Zero spin returns early, which skips the normalize and the
     * inertia refresh.
     */
    private void integrateOrientation(double subDt) {
        double omegaX = motion.angularX();
        double omegaY = motion.angularY();
        double omegaZ = motion.angularZ();
        if (omegaX == 0.0 && omegaY == 0.0 && omegaZ == 0.0) {
            return;
        }
        double x = orientation.x;
        double y = orientation.y;
        double z = orientation.z;
        double w = orientation.w;
        double qDotW = 0.5 * (-omegaX * x - omegaY * y - omegaZ * z);
        double qDotX = 0.5 * (omegaX * w + omegaY * z - omegaZ * y);
        double qDotY = 0.5 * (-omegaX * z + omegaY * w + omegaZ * x);
        double qDotZ = 0.5 * (omegaX * y - omegaY * x + omegaZ * w);
        orientation.set(
                x + qDotX * subDt,
                y + qDotY * subDt,
                z + qDotZ * subDt,
                w + qDotW * subDt
        ).normalize();
        // Refreshed after every orientation change, because the impulse methods and the
        // mulInvInertiaWorld methods read the world tensor.
        updateInvInertiaWorld();
    }

    /**
     * Rotates by yaw about Y, then pitch about X, then roll about Z. This is the YXZ order that
     * syncEulerFromOrientation reads back, so angles round-trip.
     */
    private void setOrientationFromEuler(double yawDeg, double pitchDeg, double rollDeg) {
        orientation
            .identity()
            .rotateY(Math.toRadians(yawDeg))
            .rotateX(Math.toRadians(pitchDeg))
            .rotateZ(Math.toRadians(rollDeg))
            .normalize();
        updateInvInertiaWorld();
    }

    private void syncEulerFromOrientation() {
        // JOML fills X with pitch, Y with yaw and Z with roll, in radians; each is converted to
        // degrees and wrapped before it is stored.
        orientation.getEulerAnglesYXZ(tmpEuler);
        transform.setRotation(
                wrapDegrees(Math.toDegrees(tmpEuler.y)),
                wrapDegrees(Math.toDegrees(tmpEuler.x)),
                wrapDegrees(Math.toDegrees(tmpEuler.z))
        );
    }

    /**
     * Uses I = m·h²/6 for a cube of side h: halfExtentY 0.9 gives h = 1.8 and 75 * 3.24 / 6 =
     * 40.5, so the inverse is about 0.0247. Because all three axes are equal, the world tensor
     * stays that value times the identity for any rotation.
     */
    private void recalculateInertia() {
        double height = halfExtentY * 2.0;
        double i = DEFAULT_MASS * (height * height) / 6.0;
        double inv = i > 1.0e-9 ? (1.0 / i) : 0.0;
        invInertiaBodyX = inv;
        invInertiaBodyY = inv;
        invInertiaBodyZ = inv;
        updateInvInertiaWorld();
    }

    /**
     * Assumes a unit quaternion; each place that writes the orientation normalizes it, and it
     * starts as the identity.
     */
    private void updateInvInertiaWorld() {
        double qx = orientation.x;
        double qy = orientation.y;
        double qz = orientation.z;
        double qw = orientation.w;

        double xx = qx * qx;
        double yy = qy * qy;
        double zz = qz * qz;
        double xy = qx * qy;
        double xz = qx * qz;
        double yz = qy * qz;
        double wx = qw * qx;
        double wy = qw * qy;
        double wz = qw * qz;

        // rotation matrix of the orientation quaternion
        double rx00 = 1.0 - 2.0 * (yy + zz);
        double rx01 = 2.0 * (xy - wz);
        double rx02 = 2.0 * (xz + wy);
        double rx10 = 2.0 * (xy + wz);
        double rx11 = 1.0 - 2.0 * (xx + zz);
        double rx12 = 2.0 * (yz - wx);
        double rx20 = 2.0 * (xz - wy);
        double rx21 = 2.0 * (yz + wx);
        double rx22 = 1.0 - 2.0 * (xx + yy);

        // R * Ibody^-1 * R^T (diagonal body inertia)
        invInertiaWorld00 = invInertiaBodyX * rx00 * rx00 + invInertiaBodyY * rx01 * rx01 + invInertiaBodyZ * rx02 * rx02;
        invInertiaWorld01 = invInertiaBodyX * rx00 * rx10 + invInertiaBodyY * rx01 * rx11 + invInertiaBodyZ * rx02 * rx12;
        invInertiaWorld02 = invInertiaBodyX * rx00 * rx20 + invInertiaBodyY * rx01 * rx21 + invInertiaBodyZ * rx02 * rx22;

        invInertiaWorld10 = invInertiaBodyX * rx10 * rx00 + invInertiaBodyY * rx11 * rx01 + invInertiaBodyZ * rx12 * rx02;
        invInertiaWorld11 = invInertiaBodyX * rx10 * rx10 + invInertiaBodyY * rx11 * rx11 + invInertiaBodyZ * rx12 * rx12;
        invInertiaWorld12 = invInertiaBodyX * rx10 * rx20 + invInertiaBodyY * rx11 * rx21 + invInertiaBodyZ * rx12 * rx22;

        invInertiaWorld20 = invInertiaBodyX * rx20 * rx00 + invInertiaBodyY * rx21 * rx01 + invInertiaBodyZ * rx22 * rx02;
        invInertiaWorld21 = invInertiaBodyX * rx20 * rx10 + invInertiaBodyY * rx21 * rx11 + invInertiaBodyZ * rx22 * rx12;
        invInertiaWorld22 = invInertiaBodyX * rx20 * rx20 + invInertiaBodyY * rx21 * rx21 + invInertiaBodyZ * rx22 * rx22;
    }

    /** Small mutable world-space vector to avoid per-call allocations in hot paths. */
    public static final class MutableVec3 {
        private double x;
        private double y;
        private double z;

        private void set(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
    }
}
