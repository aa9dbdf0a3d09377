// Stand-in for Minecraft 1.21.1 (entity.Entity): position, rotation, velocity, bounding box, air,
// synced data and NBT of a thing in a level. Entities do not move by themselves here; movement is
// whatever code sets.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

/**
 * Ticking only copies the position into field_6014, field_6036 and field_5969 and raises the age.
 * The noGravity flag is only stored and carried through NBT. Nothing ever sets onGround, so
 * method_24828 always returns false, whereas in the game moving updates it.
 */
public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final class_1299<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private class_1937 world;
    protected final class_2945 field_6011;
    private double x;
    private double y;
    private double z;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    private float yaw;
    private float pitch;
    private class_243 velocity = class_243.field_1353;
    private class_238 boundingBox;
    private boolean onGround;
    private boolean noGravity;
    private int air = 300;
    private class_5529 removalReason;
    public boolean field_5960;
    public boolean field_6007;
    public boolean field_6037;
    public int field_6012;
    public float field_6017;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.field_6011 = builder.method_56913();
        method_5814(0.0D, 0.0D, 0.0D);
    }

    protected abstract void method_5693(class_2945.class_9222 builder);

    protected abstract void method_5749(class_2487 nbt);

    protected abstract void method_5652(class_2487 nbt);

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    public void setWorld(class_1937 world) {
        this.world = world;
    }

    // Position and rotation

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    /** Moves the feet to the point and the bounding box with them. */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        class_4048 size = type.method_18386();
        double half = size.width() / 2.0D;
        this.boundingBox = new class_238(x - half, y, z - half, x + half, y + size.height(), z + half);
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        this.field_6014 = x;
        this.field_6036 = y;
        this.field_5969 = z;
        method_36456(yaw);
        method_36457(pitch);
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** Unit look vector: yaw 0 faces +z (south), pitch 90 looks straight down. */
    public class_243 method_5720() {
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(-yaw);
        double cosPitch = Math.cos(pitchRad);
        return new class_243(Math.sin(yawRad) * cosPitch, -Math.sin(pitchRad), Math.cos(yawRad) * cosPitch);
    }

    public class_2350 method_5735() {
        return class_2350.method_10150(yaw);
    }

    public float method_5751() {
        return method_17682() * 0.85F;
    }

    public class_243 method_33571() {
        return new class_243(x, y + method_5751(), z);
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(class_3532.method_16436(tickDelta, field_6014, x),
                class_3532.method_16436(tickDelta, field_6036, y),
                class_3532.method_16436(tickDelta, field_5969, z));
    }

    public float method_17682() {
        return type.method_18386().height();
    }

    public class_238 method_5829() {
        return boundingBox;
    }

    public void method_5857(class_238 box) {
        this.boundingBox = box;
    }

    /**
     * Always returns the same pose, while the game tracks the pose in synced data and changes it.
     */
    public class_4050 method_18376() {
        return class_4050.field_18076;
    }

    // Motion

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_18800(double x, double y, double z) {
        method_18799(new class_243(x, y, z));
    }

    /** Moves the entity by the offset; the stand-in does no block collision of its own. */
    public void method_5784(class_1313 type, class_243 movement) {
        // The movement type is ignored here.
        method_5814(x + movement.field_1352, y + movement.field_1351, z + movement.field_1350);
    }

    /** Blocks here have no collision callbacks, so there is nothing to notify. */
    protected void method_5852() {
    }

    public boolean method_24828() {
        return onGround;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean method_5810() {
        return false;
    }

    public boolean method_5863() {
        return false;
    }

    public boolean method_30948() {
        return false;
    }

    public boolean method_7325() {
        return false;
    }

    // Life

    /** One tick: remembers the previous position and ages. */
    public void method_5773() {
        this.field_6014 = x;
        this.field_6036 = y;
        this.field_5969 = z;
        this.field_6012++;
    }

    public boolean method_5805() {
        return !method_31481();
    }

    public boolean method_31481() {
        return removalReason != null;
    }

    public void method_5650(class_5529 reason) {
        if (removalReason == null) {
            removalReason = reason;
            if (world != null) {
                world.onEntityRemoved(this);
            }
        }
    }

    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    public class_8109 method_48923() {
        return world.method_48963();
    }

    public int method_5669() {
        return air;
    }

    public void method_5855(int air) {
        this.air = air;
    }

    public int method_5748() {
        return 300;
    }

    // NBT

    public class_2487 method_5647(class_2487 nbt) {
        class_2499 pos = new class_2499();
        pos.add(class_2489.method_23241(x));
        pos.add(class_2489.method_23241(y));
        pos.add(class_2489.method_23241(z));
        nbt.method_10566("Pos", pos);
        class_2499 motion = new class_2499();
        motion.add(class_2489.method_23241(velocity.field_1352));
        motion.add(class_2489.method_23241(velocity.field_1351));
        motion.add(class_2489.method_23241(velocity.field_1350));
        nbt.method_10566("Motion", motion);
        // The game saves rotation as a two-float list under Rotation and writes more keys than
        // these. Here yaw and pitch are separate Yaw and Pitch floats, so this NBT does not match
        // the game's layout.
        nbt.method_10548("Yaw", yaw);
        nbt.method_10548("Pitch", pitch);
        nbt.method_25927("UUID", uuid);
        nbt.method_10556("NoGravity", noGravity);
        nbt.method_10569("Air", air);
        method_5652(nbt);
        return nbt;
    }

    public void method_5651(class_2487 nbt) {
        class_2499 pos = nbt.method_10554("Pos", class_2520.DOUBLE);
        class_2499 motion = nbt.method_10554("Motion", class_2520.DOUBLE);
        method_5808(((class_2489) pos.get(0)).value(), ((class_2489) pos.get(1)).value(), ((class_2489) pos.get(2)).value(),
                nbt.method_10583("Yaw"), nbt.method_10583("Pitch"));
        if (motion.size() == 3) {
            method_18800(((class_2489) motion.get(0)).value(), ((class_2489) motion.get(1)).value(), ((class_2489) motion.get(2)).value());
        }
        if (nbt.method_25928("UUID")) {
            uuid = nbt.method_25926("UUID");
        }
        noGravity = nbt.method_10577("NoGravity");
        air = nbt.method_10550("Air");
        method_5749(nbt);
    }

    @Override
    public String toString() {
        class_2960 typeId = class_7923.field_41177.method_10221(type);
        return String.format(java.util.Locale.ROOT, "%s#%d (%.3f, %.3f, %.3f)", typeId == null ? getClass().getSimpleName() : typeId, id, x, y, z);
    }

    /**
     * Only two removal reasons exist here, while the game's enum has more.
     */
    public enum class_5529 {
        field_26998,
        field_27002
    }
}
