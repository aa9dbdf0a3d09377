/*
 * Resolves the contacts of one ContactManifold against a single PhysicsBody by sequential
 * impulses, pushing only that body, so the other side of the contact acts as immovable. Each call
 * resets the caller's Metrics, builds a tangent basis from the manifold normal and copies the
 * points with positive penetration into a per-thread Workspace. In voxel mode it then applies the
 * stored warm impulses once. It runs the configured number of iterations of normal impulse,
 * friction and position correction per point, and writes the accumulated impulses back into the
 * manifold for the next step. Plane mode starts every call from zero impulse.
 */
package com.jaltatia.portalgun.physics.solver;

import com.jaltatia.portalgun.physics.collision.ContactManifold;
import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.jaltatia.portalgun.physics.core.MotionState;
import com.jaltatia.portalgun.physics.core.PhysicsBody;
import com.jaltatia.portalgun.physics.core.TransformState;

public final class SequentialImpulseSolver {
  /**
   * One scratch Workspace per thread lets concurrent callers solve without sharing arrays; its
   * arrays hold ContactManifold.MAX_POINTS entries, so a manifold count above that would index
   * past them.
   */
  private static final ThreadLocal<Workspace> WORKSPACE = ThreadLocal.withInitial(Workspace::new);

  private SequentialImpulseSolver() {
  }

  public static void solveManifold(
      PhysicsBody body,
      ContactManifold manifold,
      PhysicsEngineConfig config,
      double subDt,
      boolean planeMode,
      Metrics metrics
  ) {
    // Metrics is reset before the early returns so callers always read fresh values, with vnMin
    // left at positive infinity when nothing is solved.
    metrics.reset();
    // An empty manifold or a body with non-positive inverse mass returns without touching the
    // manifold, so its stored impulses stay as they were.
    if (manifold.count() <= 0 || body.inverseMass() <= 0.0) {
      return;
    }
    Workspace ws = WORKSPACE.get();
    ws.reset();

    double nx = manifold.normalX();
    double ny = manifold.normalY();
    double nz = manifold.normalZ();

    double tx1;
    double ty1;
    double tz1;
    // For a normal not close to vertical, t1 = (-nz, 0, nx) has zero dot product with the normal;
    // e.g. n = (1,0,0) gives t1 = (0,0,1). Near-vertical normals use the x axis instead.
    if (Math.abs(ny) < 0.9) {
      tx1 = -nz;
      ty1 = 0.0;
      tz1 = nx;
    } else {
      tx1 = 1.0;
      ty1 = 0.0;
      tz1 = 0.0;
    }
    // The 1e-9 floor keeps the normalization from dividing by zero.
    double invLen = 1.0 / Math.max(1.0e-9, Math.sqrt(tx1 * tx1 + ty1 * ty1 + tz1 * tz1));
    tx1 *= invLen;
    ty1 *= invLen;
    tz1 *= invLen;

    // t2 = n × t1; for n = (1,0,0) and t1 = (0,0,1) this is (0,-1,0).
    double tx2 = ny * tz1 - nz * ty1;
    double ty2 = nz * tx1 - nx * tz1;
    double tz2 = nx * ty1 - ny * tx1;

    MotionState motion = body.motion();
    TransformState transform = body.transform();

    int contactCount = 0;
    int deepestIndex = -1;
    double deepestPenetration = -1.0;
    for (int index = 0; index < manifold.count(); index++) {
      double penetration = manifold.penetration(index);
      // Points with zero or negative penetration are marked inactive; they get no impulses and
      // their stored impulses are zeroed at write-back.
      if (penetration <= 0.0) {
        ws.active[index] = false;
        continue;
      }
      ws.active[index] = true;
      ws.penetration[index] = penetration;
      ws.pointX[index] = manifold.pointX(index);
      ws.pointY[index] = manifold.pointY(index);
      ws.pointZ[index] = manifold.pointZ(index);
      // Voxel mode seeds each point with the previous step's impulses, clamping the normal part to
      // non-negative, while plane mode always starts from zero.
      ws.accumNormal[index] = planeMode
          ? 0.0
          : Math.max(0.0, manifold.warmNormalImpulse(index));
      ws.accumT1[index] = planeMode ? 0.0 : manifold.warmTangent1Impulse(index);
      ws.accumT2[index] = planeMode ? 0.0 : manifold.warmTangent2Impulse(index);
      ws.normalImpulseDelta[index] = 0.0;
      contactCount++;

      metrics.maxPenetration = Math.max(metrics.maxPenetration, penetration);
      // Using >= means that on equal depth the later index becomes the deepest contact tracked in
      // the metrics.
      if (penetration >= deepestPenetration) {
        deepestPenetration = penetration;
        deepestIndex = index;
      }
    }

    if (contactCount <= 0) {
      return;
    }

    metrics.validContacts = contactCount;
    metrics.deepestPenetration = Math.max(metrics.deepestPenetration, deepestPenetration);

    // Warm starting applies each point's stored impulse once along n, t1 and t2 before any
    // iteration, so the iterations only add corrections on top of it.
    if (!planeMode) {
      for (int index = 0; index < manifold.count(); index++) {
        if (!ws.active[index]) {
          continue;
        }
        double accumulatedNormalImpulse = ws.accumNormal[index];
        double accumulatedT1Impulse = ws.accumT1[index];
        double accumulatedT2Impulse = ws.accumT2[index];
        if (accumulatedNormalImpulse == 0.0 && accumulatedT1Impulse == 0.0 && accumulatedT2Impulse == 0.0) {
          continue;
        }
        double pointX = ws.pointX[index];
        double pointY = ws.pointY[index];
        double pointZ = ws.pointZ[index];
        double warmImpulseX = nx * accumulatedNormalImpulse + tx1 * accumulatedT1Impulse + tx2 * accumulatedT2Impulse;
        double warmImpulseY = ny * accumulatedNormalImpulse + ty1 * accumulatedT1Impulse + ty2 * accumulatedT2Impulse;
        double warmImpulseZ = nz * accumulatedNormalImpulse + tz1 * accumulatedT1Impulse + tz2 * accumulatedT2Impulse;
        body.applyImpulseAtPoint(warmImpulseX, warmImpulseY, warmImpulseZ, pointX, pointY, pointZ);
      }
    }

    int iterations = Math.max(1, config.solverIterations);
    // Per-step position limits are scaled by 1/iterations so their sum over all iterations stays
    // within one step's limit; with 4 iterations each pass applies a quarter.
    double correctionScale = 1.0 / iterations;
    for (int iteration = 0; iteration < iterations; iteration++) {
      for (int index = 0; index < manifold.count(); index++) {
        if (!ws.active[index]) {
          continue;
        }
        double penetration = ws.penetration[index];
        double pointX = ws.pointX[index];
        double pointY = ws.pointY[index];
        double pointZ = ws.pointZ[index];
        double rx = pointX - transform.x();
        double ry = pointY - transform.y();
        double rz = pointZ - transform.z();

        // Velocity of the contact point is v + ω × r, with r measured from the body position.
        double cvx = motion.linearX() + (motion.angularY() * rz - motion.angularZ() * ry);
        double cvy = motion.linearY() + (motion.angularZ() * rx - motion.angularX() * rz);
        double cvz = motion.linearZ() + (motion.angularX() * ry - motion.angularY() * rx);
        double vn = dot(cvx, cvy, cvz, nx, ny, nz);
        if (vn < metrics.vnMin) {
          metrics.vnMin = vn;
        }
        if (index == deepestIndex && iteration == 0) {
          metrics.deepestContactVnBefore = vn;
          metrics.deepestContactSeparating = vn >= 0.0;
        }

        // Deep points skip impulses and friction and are pushed straight out along the normal. The
        // stored penetration is not reduced, so with penetration 0.3, slop 0.01,
        // maxDepenetrationPerStep 0.1 and 4 iterations each pass moves 0.025, 0.1 in total.
        if (penetration > config.depenetrationHard) {
          double correction = Math.min(
              Math.max(0.0, penetration - config.penetrationSlop),
              config.maxDepenetrationPerStep
          ) * correctionScale;
          if (correction > 0.0) {
            transform.addPosition(nx * correction, ny * correction, nz * correction);
            metrics.depenetrationAppliedAmount += correction;
          }
          if (index == deepestIndex && iteration == iterations - 1) {
            metrics.deepestContactVnAfter = vn;
            metrics.deepestContactNormalImpulse = 0.0;
          }
          continue;
        }

        double normalImpulseDelta = 0.0;
        // Only approaching points (vn < 0) receive a normal impulse, aimed at making vn exactly
        // zero, which adds no bounce.
        if (vn < 0.0) {
          double kNormal = effectiveMass(body, rx, ry, rz, nx, ny, nz);
          if (kNormal > 1.0e-9) {
            double targetVn = 0.0;
            double computedImpulse = (targetVn - vn) / kNormal;
            double maxNormalImpulse = planeMode
                ? config.maxNormalImpulsePerContactPerStep
                : Math.min(config.maxNormalImpulsePerContactPerStep, config.voxelMaxNormalImpulsePerContact);
            if (!planeMode) {
              // The voxel cap grows with depth up to 0.25: penetration 0 gives 1.5, 0.1 gives 3.9,
              // and 0.25 or more gives 7.5.
              double penetrationCap = 1.5 + Math.min(0.25, Math.max(0.0, penetration)) * 24.0;
              maxNormalImpulse = Math.min(maxNormalImpulse, penetrationCap);
            }
            double clampedImpulse = Math.min(computedImpulse, maxNormalImpulse);
            if (clampedImpulse < computedImpulse) {
              metrics.normalImpulseClampHitCount++;
            }
            // The running total is clamped to be non-negative so contacts can only push; only the
            // change from the previous total is applied to the body.
            double nextAccumulatedNormal = Math.max(0.0, ws.accumNormal[index] + clampedImpulse);
            normalImpulseDelta = nextAccumulatedNormal - ws.accumNormal[index];
            ws.accumNormal[index] = nextAccumulatedNormal;
            if (normalImpulseDelta > 0.0) {
              body.applyImpulseAtPoint(
                  nx * normalImpulseDelta,
                  ny * normalImpulseDelta,
                  nz * normalImpulseDelta,
                  pointX,
                  pointY,
                  pointZ
              );
            }
          }
        }
        ws.normalImpulseDelta[index] = normalImpulseDelta;

        // Friction runs only while the point carries normal load, and each tangent axis is bounded
        // separately by planeFriction times the accumulated normal impulse.
        if (ws.accumNormal[index] > 0.0 || normalImpulseDelta != 0.0) {
          double frictionLimit = config.planeFriction * ws.accumNormal[index];
          ws.accumT1[index] = solveFrictionAxis(
              body, rx, ry, rz, pointX, pointY, pointZ, tx1, ty1, tz1, ws.accumT1[index], frictionLimit
          );
          ws.accumT2[index] = solveFrictionAxis(
              body, rx, ry, rz, pointX, pointY, pointZ, tx2, ty2, tz2, ws.accumT2[index], frictionLimit
          );
        }

        // These bounds keep correction gentle: slop at least 0.010, beta at most 0.010, and a
        // per-step cap of 0.020, or 0.010 in voxel mode. Penetration 0.05 with slop 0.01 gives
        // error 0.04 and correction 0.0004 before the iteration scale.
        double tunedSlop = Math.max(config.penetrationSlop, 0.010);
        double tunedBeta = Math.min(config.baumgarteBeta, 0.010);
        double tunedMaxCorrection = Math.min(config.maxPosCorrectionPerStep, 0.020);
        if (!planeMode) {
          tunedMaxCorrection = Math.min(tunedMaxCorrection, 0.010);
        }
        double positionalError = Math.max(0.0, penetration - tunedSlop);
        if (positionalError > 0.0) {
          double correction = Math.min(tunedBeta * positionalError, tunedMaxCorrection) * correctionScale;
          double kPos = effectiveMass(body, rx, ry, rz, nx, ny, nz);
          if (kPos > 1.0e-9 && correction > 0.0) {
            // Dividing the wanted distance by the effective mass along the normal turns it into
            // the quantity handed to applyPositionCorrectionAtPoint.
            double positionImpulse = correction / kPos;
            body.applyPositionCorrectionAtPoint(
                nx * positionImpulse,
                ny * positionImpulse,
                nz * positionImpulse,
                pointX,
                pointY,
                pointZ
            );
            metrics.correctionApplied += correction;
          }
        }

        // On the last iteration the deepest point's normal velocity is measured again after all
        // impulses, giving the before/after pair in Metrics.
        if (index == deepestIndex && iteration == iterations - 1) {
          double cvxAfter = motion.linearX() + (motion.angularY() * rz - motion.angularZ() * ry);
          double cvyAfter = motion.linearY() + (motion.angularZ() * rx - motion.angularX() * rz);
          double cvzAfter = motion.linearZ() + (motion.angularX() * ry - motion.angularY() * rx);
          metrics.deepestContactVnAfter = dot(cvxAfter, cvyAfter, cvzAfter, nx, ny, nz);
          metrics.deepestContactNormalImpulse = Math.max(0.0, normalImpulseDelta);
        }
      }
    }

    // Accumulated impulses are stored back for warm starting the next call.
    for (int index = 0; index < manifold.count(); index++) {
      if (!ws.active[index]) {
        manifold.setSolvedImpulses(index, 0.0, 0.0, 0.0);
      } else {
        manifold.setSolvedImpulses(index, ws.accumNormal[index], ws.accumT1[index], ws.accumT2[index]);
      }
    }

    // A body the config counts as resting, with small vertical speed, has that speed zeroed to
    // stop jitter.
    if (body.isResting(config) && Math.abs(motion.linearY()) <= config.settleVyThreshold) {
      motion.setLinearY(0.0);
    }
  }

  /**
   * Applies the impulse that would cancel sliding along one tangent, keeping the running total
   * within ±frictionLimit and applying only the change. With total 0.2, wanted delta 0.5 and limit
   * 0.3, the new total is 0.3 and 0.1 is applied; speeds below 1e-7 change nothing.
   */
  private static double solveFrictionAxis(
      PhysicsBody body,
      double rx,
      double ry,
      double rz,
      double pointX,
      double pointY,
      double pointZ,
      double tx,
      double ty,
      double tz,
      double accumulatedImpulse,
      double frictionLimit
  ) {
    MotionState motion = body.motion();
    double cvx = motion.linearX() + (motion.angularY() * rz - motion.angularZ() * ry);
    double cvy = motion.linearY() + (motion.angularZ() * rx - motion.angularX() * rz);
    double cvz = motion.linearZ() + (motion.angularX() * ry - motion.angularY() * rx);

    double vt = dot(cvx, cvy, cvz, tx, ty, tz);
    if (Math.abs(vt) < 1.0e-7) {
      return accumulatedImpulse;
    }

    double kT = effectiveMass(body, rx, ry, rz, tx, ty, tz);
    if (kT <= 1.0e-9) {
      return accumulatedImpulse;
    }

    double impulseDelta = -vt / kT;
    double nextAccumulatedImpulse = clamp(accumulatedImpulse + impulseDelta, -frictionLimit, frictionLimit);
    double appliedDelta = nextAccumulatedImpulse - accumulatedImpulse;
    if (appliedDelta != 0.0) {
      body.applyImpulseAtPoint(appliedDelta * tx, appliedDelta * ty, appliedDelta * tz, pointX, pointY, pointZ);
    }
    return nextAccumulatedImpulse;
  }

  /**
   * Returns inverse mass + n · ((I⁻¹ (r × n)) × r), the inverse of the mass felt at the point
   * along the given direction; an impulse of -v/k along it cancels velocity v there.
   */
  private static double effectiveMass(
      PhysicsBody body,
      double rx,
      double ry,
      double rz,
      double nx,
      double ny,
      double nz
  ) {
    double cx = ry * nz - rz * ny;
    double cy = rz * nx - rx * nz;
    double cz = rx * ny - ry * nx;

    double iwcx = body.mulInvInertiaWorldX(cx, cy, cz);
    double iwcy = body.mulInvInertiaWorldY(cx, cy, cz);
    double iwcz = body.mulInvInertiaWorldZ(cx, cy, cz);

    double crossX = iwcy * rz - iwcz * ry;
    double crossY = iwcz * rx - iwcx * rz;
    double crossZ = iwcx * ry - iwcy * rx;

    double angularTerm = nx * crossX + ny * crossY + nz * crossZ;
    return body.inverseMass() + angularTerm;
  }

  private static double dot(double ax, double ay, double az, double bx, double by, double bz) {
    return ax * bx + ay * by + az * bz;
  }

  private static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Caller-owned results of the latest solveManifold call; restitutionUsed is reset but never set
   * by this solver.
   */
  public static final class Metrics {
    public double vnMin = Double.POSITIVE_INFINITY;
    public double restitutionUsed = 0.0;
    public double correctionApplied = 0.0;
    public double maxPenetration = 0.0;
    public int validContacts = 0;
    public double deepestContactVnBefore = 0.0;
    public double deepestContactVnAfter = 0.0;
    public double deepestContactNormalImpulse = 0.0;
    public boolean deepestContactSeparating = false;
    public double deepestPenetration = 0.0;
    public double depenetrationAppliedAmount = 0.0;
    public int normalImpulseClampHitCount = 0;

    public void reset() {
      vnMin = Double.POSITIVE_INFINITY;
      restitutionUsed = 0.0;
      correctionApplied = 0.0;
      maxPenetration = 0.0;
      validContacts = 0;
      deepestContactVnBefore = 0.0;
      deepestContactVnAfter = 0.0;
      deepestContactNormalImpulse = 0.0;
      deepestContactSeparating = false;
      deepestPenetration = 0.0;
      depenetrationAppliedAmount = 0.0;
      normalImpulseClampHitCount = 0;
    }
  }

  private static final class Workspace {
    private final boolean[] active = new boolean[ContactManifold.MAX_POINTS];
    private final double[] pointX = new double[ContactManifold.MAX_POINTS];
    private final double[] pointY = new double[ContactManifold.MAX_POINTS];
    private final double[] pointZ = new double[ContactManifold.MAX_POINTS];
    private final double[] penetration = new double[ContactManifold.MAX_POINTS];
    private final double[] accumNormal = new double[ContactManifold.MAX_POINTS];
    private final double[] accumT1 = new double[ContactManifold.MAX_POINTS];
    private final double[] accumT2 = new double[ContactManifold.MAX_POINTS];
    private final double[] normalImpulseDelta = new double[ContactManifold.MAX_POINTS];

    /**
     * Clears every slot, not only those up to the current count, so no values from an earlier call
     * survive.
     */
    private void reset() {
      for (int i = 0; i < ContactManifold.MAX_POINTS; i++) {
        active[i] = false;
        pointX[i] = 0.0;
        pointY[i] = 0.0;
        pointZ[i] = 0.0;
        penetration[i] = 0.0;
        accumNormal[i] = 0.0;
        accumT1[i] = 0.0;
        accumT2[i] = 0.0;
        normalImpulseDelta[i] = 0.0;
      }
    }
  }
}
