/*
 * Decides when a body moves fast enough per substep to need continuous collision handling and, for
 * a horizontal ground plane, snaps a body that passed through it back on top.
 */
package com.jaltatia.portalgun.physics.collision;

import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.jaltatia.portalgun.physics.core.PhysicsBody;
import com.jaltatia.portalgun.physics.core.TransformState;

public final class CcdSweep {
    private CcdSweep() {
    }

    /**
     * CCD is needed when distance per substep exceeds ccdFactor times the smallest extent, e.g.
     * speed 20 at subDt 0.05 gives 1.0, above 0.5 × 0.5 = 0.25.
     */
    public static boolean shouldUseCcd(PhysicsBody body, PhysicsEngineConfig config, double subDt) {
        double pathLength = body.motion().linearSpeed() * subDt;
        return pathLength > (config.ccdFactor * body.minExtent());
    }

    public static boolean resolvePlaneSweep(PhysicsBody body, double previousCenterY, double groundY) {
        TransformState transform = body.transform();
        double halfExtentY = body.halfExtentY();
        double previousBottomY = previousCenterY - halfExtentY;
        double currentBottomY = transform.y() - halfExtentY;

        // Only a strict crossing, bottom above the ground before and below it now, is resolved;
        // touching exactly or staying below returns false and leaves the body untouched.
        if (!(previousBottomY > groundY && currentBottomY < groundY)) {
            return false;
        }

        transform.setPosition(transform.x(), groundY + halfExtentY, transform.z());
        return true;
    }
}
