/*
 * Collects up to four contact points against a horizontal ground plane whose normal is fixed at
 * +Y, each with a position and a penetration depth, plus the plane's height. A contact is filled
 * by calling begin with the ground height and then addPoint once per point. clear resets
 * everything to zero and marks the contact inactive. Points after the fourth are dropped without
 * notice, and the index accessors do not check against count.
 */
package com.jaltatia.portalgun.physics.collision;

public final class PlaneContact {
    public static final int MAX_POINTS = 4;
    public static final double NORMAL_X = 0.0;
    public static final double NORMAL_Y = 1.0;
    public static final double NORMAL_Z = 0.0;

    private boolean active;
    private int count;
    private final double[] pointX = new double[MAX_POINTS];
    private final double[] pointY = new double[MAX_POINTS];
    private final double[] pointZ = new double[MAX_POINTS];
    private final double[] penetration = new double[MAX_POINTS];
    private double groundY;

    public void clear() {
        active = false;
        count = 0;
        for (int i = 0; i < MAX_POINTS; i++) {
            pointX[i] = 0.0;
            pointY[i] = 0.0;
            pointZ[i] = 0.0;
            penetration[i] = 0.0;
        }
        groundY = 0.0;
    }

    /**
     * The point arrays are not zeroed here, so entries at or above count may hold values from an
     * earlier contact; read only indices below count.
     */
    public void begin(double groundY) {
        this.active = true;
        this.count = 0;
        this.groundY = groundY;
    }

    public void addPoint(double x, double y, double z, double penetrationDepth) {
        if (count >= MAX_POINTS) {
            return;
        }
        pointX[count] = x;
        pointY[count] = y;
        pointZ[count] = z;
        penetration[count] = penetrationDepth;
        count++;
    }

    public boolean active() { return active; }
    public int count() { return count; }
    public double pointX(int index) { return pointX[index]; }
    public double pointY(int index) { return pointY[index]; }
    public double pointZ(int index) { return pointZ[index]; }
    public double penetration(int index) { return penetration[index]; }

    /**
     * Starts from 0, so an empty contact, or one whose depths are all negative, reports 0; depths
     * 0.02 and 0.05 give 0.05.
     */
    public double maxPenetration() {
        double max = 0.0;
        for (int i = 0; i < count; i++) {
            if (penetration[i] > max) {
                max = penetration[i];
            }
        }
        return max;
    }

    public double groundY() { return groundY; }
}
