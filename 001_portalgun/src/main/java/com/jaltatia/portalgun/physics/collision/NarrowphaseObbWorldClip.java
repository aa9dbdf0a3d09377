/*
 * Generates up to four contact points between a body treated as a cube and one flat, axis-aligned
 * face. The block overload derives the plane, unit-cell bounds and a feature seed from a block
 * face, then delegates to the general overload. That overload transforms the eight corners to
 * world space, sorts them by depth along the face normal, and keeps the deepest ones that lie
 * under the plane and inside the face rectangle. A per-thread Workspace holds the corner scratch
 * data between these steps, so the two overloads are not reentrant on one thread.
 */
package com.jaltatia.portalgun.physics.collision;

import com.jaltatia.portalgun.physics.core.PhysicsBody;

import java.util.Arrays;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

/**
 * Builds a deterministic face manifold for OBB-vs-axis-aligned-planar world surfaces.
 *
 * <p>The manifold includes up to four contact points on a coherent supporting face patch, with
 * stable per-point feature ids derived from local vertex membership and target face.</p>
 */
public final class NarrowphaseObbWorldClip {
    /**
     * Unit-cube corners, scaled by halfExtentY in fillWorldVertices, so the body is treated as a
     * cube with all half-extents equal to its Y half extent.
     */
    private static final double[][] LOCAL_CORNERS = new double[][] {
        {-1.0D, -1.0D, -1.0D},
        {1.0D, -1.0D, -1.0D},
        {-1.0D, -1.0D, 1.0D},
        {1.0D, -1.0D, 1.0D},
        {-1.0D, 1.0D, -1.0D},
        {1.0D, 1.0D, -1.0D},
        {-1.0D, 1.0D, 1.0D},
        {1.0D, 1.0D, 1.0D}
    };

    /**
     * One scratch workspace per thread avoids allocation per call; a nested call on the same
     * thread would overwrite it.
     */
    private static final ThreadLocal<Workspace> WORKSPACE = ThreadLocal.withInitial(Workspace::new);

    private NarrowphaseObbWorldClip() {
    }

    public static boolean generateFaceManifold(
        PhysicsBody body,
        int blockX,
        int blockY,
        int blockZ,
        class_2350 face,
        double contactSkin,
        double supportEpsilon,
        ContactManifold outManifold
    ) {
        FacePlane facePlane = resolvePlane(blockX, blockY, blockZ, face);
        if (facePlane == null) {
            outManifold.clear();
            return false;
        }

        // The seed is the class_2338.method_10064 value for the block coordinates shifted left 6
        // bits XOR the face ordinal's low 6 bits, the same layout as ContactManifold.begin.
        long featureSeed = (class_2338.method_10064(blockX, blockY, blockZ) << 6) ^ (face.ordinal() & 63L);
        return generateFaceManifold(
            body,
            facePlane.nx,
            facePlane.ny,
            facePlane.nz,
            facePlane.d,
            featureSeed,
            blockX,
            blockX + 1.0D,
            blockY,
            blockY + 1.0D,
            blockZ,
            blockZ + 1.0D,
            contactSkin,
            supportEpsilon,
            outManifold
        );
    }

    /**
     * The plane is the set of points p with n·p = faceD, and the face rectangle is given as an
     * axis-aligned box of which only the two in-plane axes are tested.
     */
    public static boolean generateFaceManifold(
        PhysicsBody body,
        double faceNx,
        double faceNy,
        double faceNz,
        double faceD,
        long featureSeed,
        double faceMinX,
        double faceMaxX,
        double faceMinY,
        double faceMaxY,
        double faceMinZ,
        double faceMaxZ,
        double contactSkin,
        double supportEpsilon,
        ContactManifold outManifold
    ) {
        Workspace ws = WORKSPACE.get();
        ws.reset();

        fillWorldVertices(body, ws);

        double minProjection = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            // Projection on the normal; smaller means deeper behind the face, since the normal
            // points out of it.
            double projection = dot(ws.worldX[i], ws.worldY[i], ws.worldZ[i], faceNx, faceNy, faceNz);
            ws.projection[i] = projection;
            if (projection < minProjection) {
                minProjection = projection;
            }
            ws.order[i] = i;
        }

        // Signed distance of the deepest corner; above contactSkin, e.g. 0.1 with a skin of 0.05,
        // means no contact and an empty, inactive manifold.
        double minSignedDistance = minProjection - faceD;
        if (minSignedDistance > contactSkin) {
            outManifold.clear();
            return false;
        }

        // Ascending projection, ties broken by corner index, so equal depths always come out in
        // the same order.
        ws.sortByProjection();

        outManifold.clear();
        outManifold.beginWithFeatureSeed(faceNx, faceNy, faceNz, featureSeed);

        // Corners within supportEpsilon, at least 1e-8, of the deepest form the supporting patch;
        // for a box resting flat, the four bottom corners share one projection and all pass.
        double selectionLimit = minProjection + Math.max(1.0e-8D, supportEpsilon);
        int emitted = 0;

        for (int i = 0; i < 8 && emitted < ContactManifold.MAX_POINTS; i++) {
            int vertexIndex = ws.order[i];
            double projection = ws.projection[vertexIndex];
            // The cut applies only once a point exists, so the scan can reach past the window
            // while every earlier corner was rejected.
            if (projection > selectionLimit && emitted > 0) {
                break;
            }

            double signedDistance = projection - faceD;
            // Corners in the skin band but above the plane count toward detection yet give no
            // point.
            if (signedDistance > 0.0D) {
                continue;
            }

            double penetration = -signedDistance;
            if (penetration <= 0.0D) {
                continue;
            }

            // Moves the corner onto the plane along the normal, e.g. normal (0, 1, 0), plane d 5,
            // corner y 4.9: signed distance -0.1 and py = 4.9 + 0.1 = 5.0.
            double px = ws.worldX[vertexIndex] - faceNx * signedDistance;
            double py = ws.worldY[vertexIndex] - faceNy * signedDistance;
            double pz = ws.worldZ[vertexIndex] - faceNz * signedDistance;

            // Tolerance is at least 0.01 so corners just past the face edge still count.
            if (!withinFaceBounds(
                faceNx,
                faceNy,
                faceNz,
                px,
                py,
                pz,
                faceMinX,
                faceMaxX,
                faceMinY,
                faceMaxY,
                faceMinZ,
                faceMaxZ,
                Math.max(0.01D, supportEpsilon)
            )) {
                continue;
            }

            // The corner index 0 to 7 becomes the local feature, so a given corner on a given face
            // keeps the same id across frames.
            outManifold.addPoint(px, py, pz, penetration, vertexIndex);
            emitted++;
        }

        // Only when the scan kept nothing: retry the single deepest corner with a wider tolerance
        // of at least 0.02 or twice supportEpsilon.
        if (outManifold.count() <= 0) {
            // Deterministic fallback: project lowest vertex onto the face if it sits inside bounds.
            int bestIndex = ws.order[0];
            double signedDistance = ws.projection[bestIndex] - faceD;
            if (signedDistance <= 0.0D) {
                double px = ws.worldX[bestIndex] - faceNx * signedDistance;
                double py = ws.worldY[bestIndex] - faceNy * signedDistance;
                double pz = ws.worldZ[bestIndex] - faceNz * signedDistance;
                if (withinFaceBounds(
                    faceNx,
                    faceNy,
                    faceNz,
                    px,
                    py,
                    pz,
                    faceMinX,
                    faceMaxX,
                    faceMinY,
                    faceMaxY,
                    faceMinZ,
                    faceMaxZ,
                    Math.max(0.02D, supportEpsilon * 2.0D)
                )) {
                    double penetration = -signedDistance;
                    if (penetration > 0.0D) {
                        outManifold.addPoint(px, py, pz, penetration, bestIndex);
                    }
                }
            }
        }

        // With no points the manifold was begun but stays empty, and false is returned.
        return outManifold.count() > 0;
    }

    private static boolean withinFaceBounds(
        double nx,
        double ny,
        double nz,
        double px,
        double py,
        double pz,
        double minX,
        double maxX,
        double minY,
        double maxY,
        double minZ,
        double maxZ,
        double eps
    ) {
        // The dominant normal axis picks the two in-plane axes to test, e.g. normal (0, 1, 0)
        // checks x and z; an exact zero normal falls through to the x and y test.
        if (Math.abs(ny) > 0.5D) {
            return px >= minX - eps && px <= maxX + eps
                && pz >= minZ - eps && pz <= maxZ + eps;
        }
        if (Math.abs(nx) > 0.5D) {
            return py >= minY - eps && py <= maxY + eps
                && pz >= minZ - eps && pz <= maxZ + eps;
        }
        return px >= minX - eps && px <= maxX + eps
            && py >= minY - eps && py <= maxY + eps;
    }

    /**
     * The body's reusable vector is overwritten by each localToWorld call, so its values are
     * copied out before the next corner.
     */
    private static void fillWorldVertices(PhysicsBody body, Workspace ws) {
        double half = body.halfExtentY();
        for (int i = 0; i < 8; i++) {
            body.localToWorld(
                LOCAL_CORNERS[i][0] * half,
                LOCAL_CORNERS[i][1] * half,
                LOCAL_CORNERS[i][2] * half,
                body.reusableVector()
            );
            ws.worldX[i] = body.reusableVector().x();
            ws.worldY[i] = body.reusableVector().y();
            ws.worldZ[i] = body.reusableVector().z();
        }
    }

    private static double dot(double x, double y, double z, double nx, double ny, double nz) {
        return x * nx + y * ny + z * nz;
    }

    /**
     * Each face maps to a unit outward normal and d = n·p for the face plane, e.g. normal (0, -1,
     * 0) at y = blockY gives d = -blockY, and normal (0, 1, 0) gives blockY + 1.
     */
    private static FacePlane resolvePlane(int blockX, int blockY, int blockZ, class_2350 face) {
        return switch (face) {
            case field_11033 -> new FacePlane(0.0D, -1.0D, 0.0D, blockY * -1.0D);
            case field_11036 -> new FacePlane(0.0D, 1.0D, 0.0D, blockY + 1.0D);
            case field_11043 -> new FacePlane(0.0D, 0.0D, -1.0D, blockZ * -1.0D);
            case field_11035 -> new FacePlane(0.0D, 0.0D, 1.0D, blockZ + 1.0D);
            case field_11039 -> new FacePlane(-1.0D, 0.0D, 0.0D, blockX * -1.0D);
            case field_11034 -> new FacePlane(1.0D, 0.0D, 0.0D, blockX + 1.0D);
        };
    }

    private record FacePlane(double nx, double ny, double nz, double d) {
    }

    /**
     * Per-thread scratch for the eight corners: world positions, projections and a sortable index
     * order.
     */
    private static final class Workspace {
        private final double[] worldX = new double[8];
        private final double[] worldY = new double[8];
        private final double[] worldZ = new double[8];
        private final double[] projection = new double[8];
        private final int[] order = new int[8];

        private void reset() {
            Arrays.fill(this.projection, 0.0D);
            for (int i = 0; i < 8; i++) {
                this.order[i] = i;
            }
        }

        /**
         * Insertion sort of the index order by projection, breaking ties by lower corner index to
         * make the result deterministic.
         */
        private void sortByProjection() {
            for (int i = 1; i < this.order.length; i++) {
                int keyIndex = this.order[i];
                double keyProjection = this.projection[keyIndex];
                int j = i - 1;
                while (j >= 0) {
                    int candidate = this.order[j];
                    double candidateProjection = this.projection[candidate];
                    if (candidateProjection < keyProjection
                        || (candidateProjection == keyProjection && candidate < keyIndex)) {
                        break;
                    }
                    this.order[j + 1] = candidate;
                    j--;
                }
                this.order[j + 1] = keyIndex;
            }
        }
    }
}
