/*
 * Fixed-capacity store for up to four contact points sharing one normal, each with a feature id
 * and warm-start and solved impulses along the normal and two tangents. A producer calls clear,
 * then begin or beginWithFeatureSeed to set the normal and base id, then addPoint or
 * addPointWithFeatureId once per point; readers then use the indexed accessors and setters. All
 * per-point data lives in parallel arrays that are valid for indices 0 to count-1, and
 * sortByFeatureId moves every array together so the point order depends only on feature ids.
 */
package com.jaltatia.portalgun.physics.collision;

public final class ContactManifold {
    public static final int MAX_POINTS = 4;

    private boolean active;
    private double normalX;
    private double normalY;
    private double normalZ;
    /**
     * Seed XORed into each point's id by addPoint; set by begin or beginWithFeatureSeed.
     */
    private long baseFeatureId;
    private int count;

    private final double[] pointX = new double[MAX_POINTS];
    private final double[] pointY = new double[MAX_POINTS];
    private final double[] pointZ = new double[MAX_POINTS];
    private final double[] penetration = new double[MAX_POINTS];
    private final long[] featureId = new long[MAX_POINTS];
    /**
     * Warm values are inputs carried in from earlier frames; the solved arrays hold what was
     * computed this time.
     */
    private final double[] warmNormalImpulse = new double[MAX_POINTS];
    private final double[] warmTangent1Impulse = new double[MAX_POINTS];
    private final double[] warmTangent2Impulse = new double[MAX_POINTS];
    private final double[] solvedNormalImpulse = new double[MAX_POINTS];
    private final double[] solvedTangent1Impulse = new double[MAX_POINTS];
    private final double[] solvedTangent2Impulse = new double[MAX_POINTS];

    /**
     * Wipes every slot, not just the used ones, so stale data from an earlier contact can never be
     * read back.
     */
    public void clear() {
        this.active = false;
        this.normalX = 0.0D;
        this.normalY = 0.0D;
        this.normalZ = 0.0D;
        this.baseFeatureId = 0L;
        this.count = 0;
        for (int i = 0; i < MAX_POINTS; i++) {
            this.pointX[i] = 0.0D;
            this.pointY[i] = 0.0D;
            this.pointZ[i] = 0.0D;
            this.penetration[i] = 0.0D;
            this.featureId[i] = 0L;
            this.warmNormalImpulse[i] = 0.0D;
            this.warmTangent1Impulse[i] = 0.0D;
            this.warmTangent2Impulse[i] = 0.0D;
            this.solvedNormalImpulse[i] = 0.0D;
            this.solvedTangent1Impulse[i] = 0.0D;
            this.solvedTangent2Impulse[i] = 0.0D;
        }
    }

    /**
     * Packs the base id as blockPosKey shifted left 6 bits XOR the face ordinal's low 6 bits, e.g.
     * key 5 and face 2 give 320 ^ 2 = 322; count restarts at 0 without clearing the arrays.
     */
    public void begin(double normalX, double normalY, double normalZ, long blockPosKey, int faceOrdinal) {
        this.active = true;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
        this.baseFeatureId = (blockPosKey << 6) ^ (faceOrdinal & 0x3FL);
        this.count = 0;
    }

    /**
     * Same as begin but takes an already-built base id, as NarrowphaseObbWorldClip does.
     */
    public void beginWithFeatureSeed(double normalX, double normalY, double normalZ, long featureSeed) {
        this.active = true;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
        this.baseFeatureId = featureSeed;
        this.count = 0;
    }

    /**
     * Points beyond MAX_POINTS are dropped silently, so the first four added win. The id is the
     * base XOR the low 8 bits of localFeature, e.g. base 322 and feature 3 give 321. All impulses
     * start at zero, so warm values must be set afterwards with setWarmImpulses.
     */
    public void addPoint(double x, double y, double z, double penetration, int localFeature) {
        if (this.count >= MAX_POINTS) {
            return;
        }
        this.pointX[this.count] = x;
        this.pointY[this.count] = y;
        this.pointZ[this.count] = z;
        this.penetration[this.count] = penetration;
        this.featureId[this.count] = this.baseFeatureId ^ (localFeature & 0xFFL);
        this.warmNormalImpulse[this.count] = 0.0D;
        this.warmTangent1Impulse[this.count] = 0.0D;
        this.warmTangent2Impulse[this.count] = 0.0D;
        this.solvedNormalImpulse[this.count] = 0.0D;
        this.solvedTangent1Impulse[this.count] = 0.0D;
        this.solvedTangent2Impulse[this.count] = 0.0D;
        this.count++;
    }

    /**
     * Same as addPoint but stores the caller's id verbatim instead of deriving it from the base
     * id.
     */
    public void addPointWithFeatureId(double x, double y, double z, double penetration, long stableFeatureId) {
        if (this.count >= MAX_POINTS) {
            return;
        }
        this.pointX[this.count] = x;
        this.pointY[this.count] = y;
        this.pointZ[this.count] = z;
        this.penetration[this.count] = penetration;
        this.featureId[this.count] = stableFeatureId;
        this.warmNormalImpulse[this.count] = 0.0D;
        this.warmTangent1Impulse[this.count] = 0.0D;
        this.warmTangent2Impulse[this.count] = 0.0D;
        this.solvedNormalImpulse[this.count] = 0.0D;
        this.solvedTangent1Impulse[this.count] = 0.0D;
        this.solvedTangent2Impulse[this.count] = 0.0D;
        this.count++;
    }

    public boolean active() {
        return this.active;
    }

    public int count() {
        return this.count;
    }

    public double normalX() {
        return this.normalX;
    }

    public double normalY() {
        return this.normalY;
    }

    public double normalZ() {
        return this.normalZ;
    }

    /**
     * Indexed accessors check only the array length, not count; an index between count and 3
     * returns leftover or zero data rather than failing.
     */
    public double pointX(int index) {
        return this.pointX[index];
    }

    public double pointY(int index) {
        return this.pointY[index];
    }

    public double pointZ(int index) {
        return this.pointZ[index];
    }

    public double penetration(int index) {
        return this.penetration[index];
    }

    public long featureId(int index) {
        return this.featureId[index];
    }

    /**
     * Overwrites the three warm impulses of one point; indices from 0 to 3 are accepted whatever
     * count is.
     */
    public void setWarmImpulses(int index, double normal, double tangent1, double tangent2) {
        this.warmNormalImpulse[index] = normal;
        this.warmTangent1Impulse[index] = tangent1;
        this.warmTangent2Impulse[index] = tangent2;
    }

    public double warmNormalImpulse(int index) {
        return this.warmNormalImpulse[index];
    }

    public double warmTangent1Impulse(int index) {
        return this.warmTangent1Impulse[index];
    }

    public double warmTangent2Impulse(int index) {
        return this.warmTangent2Impulse[index];
    }

    public void setSolvedImpulses(int index, double normal, double tangent1, double tangent2) {
        this.solvedNormalImpulse[index] = normal;
        this.solvedTangent1Impulse[index] = tangent1;
        this.solvedTangent2Impulse[index] = tangent2;
    }

    public double solvedNormalImpulse(int index) {
        return this.solvedNormalImpulse[index];
    }

    public double solvedTangent1Impulse(int index) {
        return this.solvedTangent1Impulse[index];
    }

    public double solvedTangent2Impulse(int index) {
        return this.solvedTangent2Impulse[index];
    }

    /**
     * Starts from 0, so an empty manifold or one with only zero or negative depths reports 0.
     */
    public double maxPenetration() {
        double max = 0.0D;
        for (int i = 0; i < this.count; i++) {
            if (this.penetration[i] > max) {
                max = this.penetration[i];
            }
        }
        return max;
    }

    /**
     * Deterministically order manifold points by stable feature id.
     */
    public void sortByFeatureId() {
        // Insertion sort over the used points; the strict greater-than test keeps equal ids in
        // insertion order, and each shift copies all eleven per-point values so no point's data
        // separates from its id.
        for (int i = 1; i < this.count; i++) {
            long keyFeature = this.featureId[i];
            double keyPointX = this.pointX[i];
            double keyPointY = this.pointY[i];
            double keyPointZ = this.pointZ[i];
            double keyPen = this.penetration[i];
            double keyWarmN = this.warmNormalImpulse[i];
            double keyWarmT1 = this.warmTangent1Impulse[i];
            double keyWarmT2 = this.warmTangent2Impulse[i];
            double keySolvedN = this.solvedNormalImpulse[i];
            double keySolvedT1 = this.solvedTangent1Impulse[i];
            double keySolvedT2 = this.solvedTangent2Impulse[i];

            int j = i - 1;
            while (j >= 0 && this.featureId[j] > keyFeature) {
                this.featureId[j + 1] = this.featureId[j];
                this.pointX[j + 1] = this.pointX[j];
                this.pointY[j + 1] = this.pointY[j];
                this.pointZ[j + 1] = this.pointZ[j];
                this.penetration[j + 1] = this.penetration[j];
                this.warmNormalImpulse[j + 1] = this.warmNormalImpulse[j];
                this.warmTangent1Impulse[j + 1] = this.warmTangent1Impulse[j];
                this.warmTangent2Impulse[j + 1] = this.warmTangent2Impulse[j];
                this.solvedNormalImpulse[j + 1] = this.solvedNormalImpulse[j];
                this.solvedTangent1Impulse[j + 1] = this.solvedTangent1Impulse[j];
                this.solvedTangent2Impulse[j + 1] = this.solvedTangent2Impulse[j];
                j--;
            }

            this.featureId[j + 1] = keyFeature;
            this.pointX[j + 1] = keyPointX;
            this.pointY[j + 1] = keyPointY;
            this.pointZ[j + 1] = keyPointZ;
            this.penetration[j + 1] = keyPen;
            this.warmNormalImpulse[j + 1] = keyWarmN;
            this.warmTangent1Impulse[j + 1] = keyWarmT1;
            this.warmTangent2Impulse[j + 1] = keyWarmT2;
            this.solvedNormalImpulse[j + 1] = keySolvedN;
            this.solvedTangent1Impulse[j + 1] = keySolvedT1;
            this.solvedTangent2Impulse[j + 1] = keySolvedT2;
        }
    }
}
