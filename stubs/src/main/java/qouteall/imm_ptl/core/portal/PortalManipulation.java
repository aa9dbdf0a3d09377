// Stand-in for Immersive Portals (PortalManipulation): aligns the rotations of two linked
// portals.
package qouteall.imm_ptl.core.portal;

import net.minecraft.class_243;

import org.joml.Matrix3d;
import org.joml.Quaterniond;

public final class PortalManipulation {
    private PortalManipulation() {
    }

    /**
     * Sets each portal's rotation so that what goes in through one's front comes out of the
     * other's front: a's width, height and normal axes turn onto b's reversed width, height and
     * reversed normal, and b's rotation is the inverse.
     */
    public static void adjustRotationToConnect(Portal a, Portal b) {
        Quaterniond rotation = frameOf(b.getAxisW().method_1021(-1.0D), b.getAxisH(), b.getNormal().method_1021(-1.0D))
                .mul(frameOf(a.getAxisW(), a.getAxisH(), a.getNormal()).conjugate());
        a.setRotation(rotation);
        b.setRotation(new Quaterniond(rotation).conjugate());
    }

    private static Quaterniond frameOf(class_243 x, class_243 y, class_243 z) {
        Matrix3d basis = new Matrix3d(
                x.field_1352, x.field_1351, x.field_1350,
                y.field_1352, y.field_1351, y.field_1350,
                z.field_1352, z.field_1351, z.field_1350);
        return new Quaterniond().setFromNormalized(basis);
    }
}
