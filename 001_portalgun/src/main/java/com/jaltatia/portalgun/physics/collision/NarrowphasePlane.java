/*
 * Builds a four-point contact between a body's bottom face and a horizontal ground plane at
 * groundY. generateContact tests the body centre against the ground, then places each transformed
 * bottom corner at ground height with its own depth in a PlaneContact.
 */
package com.jaltatia.portalgun.physics.collision;

import com.jaltatia.portalgun.physics.core.PhysicsBody;
import com.jaltatia.portalgun.physics.core.TransformState;

public final class NarrowphasePlane {
    /**
     * Half-unit corners of the bottom face, scaled by twice halfExtentY to reach ±halfExtentY.
     */
    private static final double[][] BOTTOM_CORNERS = new double[][] {
        {-0.5D, -0.5D, -0.5D},
        {0.5D, -0.5D, -0.5D},
        {-0.5D, -0.5D, 0.5D},
        {0.5D, -0.5D, 0.5D}
    };

    private NarrowphasePlane() {
    }

    public static boolean generateContact(PhysicsBody body, double groundY, PlaneContact outContact) {
        TransformState transform = body.transform();
        // Depth is measured at the body centre, e.g. groundY 0, half 0.5, centre y 0.4 gives 0.1,
        // while each point's depth uses its own corner.
        double penetration = groundY + body.halfExtentY() - transform.y();
        if (penetration <= 0.0D) {
            outContact.clear();
            return false;
        }

        outContact.begin(groundY);
        double half = body.halfExtentY();
        for (int i = 0; i < 4; i++) {
            double localX = BOTTOM_CORNERS[i][0] * (half * 2.0D);
            double localY = BOTTOM_CORNERS[i][1] * (half * 2.0D);
            double localZ = BOTTOM_CORNERS[i][2] * (half * 2.0D);
            body.localToWorld(localX, localY, localZ, body.reusableVector());
            double worldX = body.reusableVector().x();
            double worldY = body.reusableVector().y();
            double worldZ = body.reusableVector().z();
            // Points sit at ground height; a corner above the ground is still added, with depth
            // clamped to 0.
            outContact.addPoint(worldX, groundY, worldZ, Math.max(0.0D, groundY - worldY));
        }
        return outContact.count() > 0;
    }
}
