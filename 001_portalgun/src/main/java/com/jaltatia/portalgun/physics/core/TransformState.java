package com.jaltatia.portalgun.physics.core;

/** Body centre position plus yaw/pitch/roll in degrees, in world space. */
public final class TransformState {
    private double x;
    private double y;
    private double z;
    private double yaw;
    private double pitch;
    private double roll;

    public TransformState(double x, double y, double z,
                          double yaw, double pitch, double roll) {
        set(x, y, z, yaw, pitch, roll);
    }

    /**
     * Angles are stored as given, without wrapping.
     */
    public void set(double x, double y, double z, double yaw, double pitch, double roll) {
        setPosition(x, y, z);
        setRotation(yaw, pitch, roll);
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Adds in place; depenetration and position corrections add their deltas here.
     */
    public void addPosition(double deltaX, double deltaY, double deltaZ) {
        this.x += deltaX;
        this.y += deltaY;
        this.z += deltaZ;
    }

    public void setRotation(double yaw, double pitch, double roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public double x() { return x; }

    public double y() { return y; }

    public double z() { return z; }

    public double yaw() { return yaw; }

    public double pitch() { return pitch; }

    public double roll() { return roll; }
}
