package com.jaltatia.portalgun.physics.core;

/** Body identifier within one PhysicsWorld, taken from a counter and never reused. */
public record BodyId(int value) {
}
