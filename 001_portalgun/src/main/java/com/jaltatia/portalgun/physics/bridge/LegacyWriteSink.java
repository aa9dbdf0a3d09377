/*
 * Target of the bridge adapters' writes: a pose with yaw, pitch and roll, linear and angular
 * velocity, an impulse and a wake request.
 */
package com.jaltatia.portalgun.physics.bridge;

public interface LegacyWriteSink {
    void setTransform(double x, double y, double z, double yaw, double pitch, double roll);

    void setLinearVelocity(double x, double y, double z);

    void setAngularVelocity(double x, double y, double z);

    void applyImpulse(double x, double y, double z);

    void markWake();
}
