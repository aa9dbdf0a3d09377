/*
 * Holds one body's linear and angular velocity as six mutable doubles. Setters replace components,
 * adders accumulate deltas, and the speed queries return squared or plain magnitudes. Nothing is
 * validated or bounded here; PhysicsBody rescales these values to clamp speed, adds gravity and
 * impulses through the adders, and reads them to integrate position and orientation.
 */
package com.jaltatia.portalgun.physics.core;

/** Linear + angular velocity state in world space. */
public final class MotionState {
    private double linearX;
    private double linearY;
    private double linearZ;
    private double angularX;
    private double angularY;
    private double angularZ;

    /**
     * Routes through the setters, so construction and later updates share the same assignment
     * path.
     */
    public MotionState(double linearX, double linearY, double linearZ,
                       double angularX, double angularY, double angularZ) {
        setLinear(linearX, linearY, linearZ);
        setAngular(angularX, angularY, angularZ);
    }

    public void setLinear(double linearX, double linearY, double linearZ) {
        this.linearX = linearX;
        this.linearY = linearY;
        this.linearZ = linearZ;
    }

    public void setLinearX(double linearX) {
        this.linearX = linearX;
    }

    public void setLinearY(double linearY) {
        this.linearY = linearY;
    }

    public void setLinearZ(double linearZ) {
        this.linearZ = linearZ;
    }

    /**
     * Accumulates rather than replaces, so several impulses or gravity steps within one substep
     * all add up.
     */
    public void addLinear(double deltaX, double deltaY, double deltaZ) {
        this.linearX += deltaX;
        this.linearY += deltaY;
        this.linearZ += deltaZ;
    }

    public void setAngular(double angularX, double angularY, double angularZ) {
        this.angularX = angularX;
        this.angularY = angularY;
        this.angularZ = angularZ;
    }

    public void addAngular(double deltaX, double deltaY, double deltaZ) {
        this.angularX += deltaX;
        this.angularY += deltaY;
        this.angularZ += deltaZ;
    }

    public double linearX() { return linearX; }

    public double linearY() { return linearY; }

    public double linearZ() { return linearZ; }

    public double angularX() { return angularX; }

    public double angularY() { return angularY; }

    public double angularZ() { return angularZ; }

    /**
     * The squared form lets callers compare against a squared limit and take a square root only
     * when needed; for (1, 2, 2) it gives 9, and angularSpeed gives 3.
     */
    public double angularSpeedSquared() {
        return angularX * angularX + angularY * angularY + angularZ * angularZ;
    }

    public double angularSpeed() {
        return Math.sqrt(angularSpeedSquared());
    }

    public double linearSpeedSquared() {
        return linearX * linearX + linearY * linearY + linearZ * linearZ;
    }

    public double linearSpeed() {
        return Math.sqrt(linearSpeedSquared());
    }

    /**
     * Leaves out the Y component, so a body falling straight down at 5 reports 0, and one moving
     * at (3, -5, 4) reports 25.
     */
    public double horizontalSpeedSquared() {
        return linearX * linearX + linearZ * linearZ;
    }
}
