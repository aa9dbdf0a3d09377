// Stand-in for Immersive Portals (qouteall.imm_ptl.core.portal.Portal): a rectangular portal
// entity with its destination and the transform into it. It records what it is set to; the
// stand-in does no teleporting and no rendering through portals.
package qouteall.imm_ptl.core.portal;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_4048;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Portal extends class_1297 {
    public static final class_1299<Portal> ENTITY_TYPE = class_2378.method_10230(class_7923.field_41177,
            class_2960.method_60655("immersive_portals", "portal"),
            FabricEntityTypeBuilder.<Portal>create(class_1311.field_17715, Portal::new).dimensions(class_4048.method_18385(0.0F, 0.0F)).build());

    public String portalTag;
    public boolean renderingMergable = true;

    private class_243 axisW = new class_243(1.0D, 0.0D, 0.0D);
    private class_243 axisH = new class_243(0.0D, 1.0D, 0.0D);
    private double width = 1.0D;
    private double height = 1.0D;
    private class_5321<class_1937> destDim;
    private class_243 destination = class_243.field_1353;
    private Quaterniond rotation;
    private double scale = 1.0D;
    private boolean teleportable = true;

    public Portal(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    // Geometry

    public void setOriginPos(class_243 origin) {
        method_5814(origin.field_1352, origin.field_1351, origin.field_1350);
    }

    public class_243 getOriginPos() {
        return method_19538();
    }

    public void setOrientationAndSize(class_243 axisW, class_243 axisH, double width, double height) {
        this.axisW = axisW.method_1029();
        this.axisH = axisH.method_1029();
        this.width = width;
        this.height = height;
        method_5814(method_23317(), method_23318(), method_23321());
    }

    public class_243 getAxisW() {
        return axisW;
    }

    public class_243 getAxisH() {
        return axisH;
    }

    /** The front side: axisW x axisH. */
    public class_243 getNormal() {
        return axisW.method_1036(axisH).method_1029();
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /** The portal's box is its rectangle, a hair thick. */
    @Override
    public void method_5814(double x, double y, double z) {
        super.method_5814(x, y, z);
        if (axisW == null) {
            return;
        }
        class_243 origin = new class_243(x, y, z);
        class_243 w = axisW.method_1021(width / 2.0D);
        class_243 h = axisH.method_1021(height / 2.0D);
        class_243 n = getNormal().method_1021(0.01D);
        class_243 a = origin.method_1019(w).method_1019(h).method_1019(n);
        class_243 b = origin.method_1020(w).method_1020(h).method_1020(n);
        class_243 c = origin.method_1019(w).method_1020(h).method_1019(n);
        class_243 d = origin.method_1020(w).method_1019(h).method_1020(n);
        method_5857(new class_238(
                Math.min(Math.min(a.field_1352, b.field_1352), Math.min(c.field_1352, d.field_1352)),
                Math.min(Math.min(a.field_1351, b.field_1351), Math.min(c.field_1351, d.field_1351)),
                Math.min(Math.min(a.field_1350, b.field_1350), Math.min(c.field_1350, d.field_1350)),
                Math.max(Math.max(a.field_1352, b.field_1352), Math.max(c.field_1352, d.field_1352)),
                Math.max(Math.max(a.field_1351, b.field_1351), Math.max(c.field_1351, d.field_1351)),
                Math.max(Math.max(a.field_1350, b.field_1350), Math.max(c.field_1350, d.field_1350))));
    }

    // Destination

    public void setDestinationDimension(class_5321<class_1937> dimension) {
        this.destDim = dimension;
    }

    public class_5321<class_1937> getDestDim() {
        return destDim;
    }

    public void setDestination(class_243 destination) {
        this.destination = destination;
    }

    public class_243 getDestPos() {
        return destination;
    }

    public class_1937 getDestinationWorld() {
        // On a client-side world, whose server is null, this gives null, whereas Immersive Portals
        // looks up the client's copy of the destination world.
        return method_37908().method_8503() == null ? null : method_37908().method_8503().method_3847(destDim);
    }

    public void setRotation(Quaterniond rotation) {
        this.rotation = rotation;
    }

    public void setScaleTransformation(double scale) {
        this.scale = scale;
    }

    /** A point here, moved to where it is seen at the destination. */
    public class_243 transformPoint(class_243 point) {
        return transformLocalVec(point.method_1020(getOriginPos())).method_1019(destination);
    }

    public class_243 transformLocalVec(class_243 vec) {
        class_243 rotated = vec;
        if (rotation != null) {
            Vector3d v = rotation.transform(new Vector3d(vec.field_1352, vec.field_1351, vec.field_1350));
            rotated = new class_243(v.x, v.y, v.z);
        }
        return rotated.method_1021(scale);
    }

    /** Where the segment crosses the portal's rectangle, or null. */
    public class_243 rayTrace(class_243 from, class_243 to) {
        class_243 normal = getNormal();
        class_243 delta = to.method_1020(from);
        double denominator = delta.method_1026(normal);
        if (Math.abs(denominator) < 1.0E-9D) {
            return null;
        }
        double t = getOriginPos().method_1020(from).method_1026(normal) / denominator;
        if (t < 0.0D || t > 1.0D) {
            return null;
        }
        class_243 hit = from.method_1019(delta.method_1021(t));
        class_243 local = hit.method_1020(getOriginPos());
        if (Math.abs(local.method_1026(axisW)) > width / 2.0D || Math.abs(local.method_1026(axisH)) > height / 2.0D) {
            return null;
        }
        return hit;
    }

    // Flags

    public void setTeleportable(boolean teleportable) {
        this.teleportable = teleportable;
    }

    public boolean isTeleportable() {
        return teleportable;
    }

    /**
     * This setter and the next three have empty bodies, so these options are dropped and never
     * stored, whereas Immersive Portals keeps them on the portal.
     */
    public void setTeleportChangesScale(boolean teleportChangesScale) {
    }

    public void setFuseView(boolean fuseView) {
    }

    public void setCrossPortalCollisionEnabled(boolean enabled) {
    }

    public void disableDefaultAnimation() {
    }

    /** The stand-in's client reads this same entity, so there is nothing to send. */
    public void reloadAndSyncToClientNextTick() {
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    /**
     * Neither this reader nor method_5652 handles rotation or scale, so a freshly loaded portal
     * keeps no rotation and a scale of 1, unlike Immersive Portals, which saves both.
     */
    @Override
    protected void method_5749(class_2487 nbt) {
        portalTag = nbt.method_10545("portalTag") ? nbt.method_10558("portalTag") : null;
        axisW = readVec(nbt, "axisW");
        axisH = readVec(nbt, "axisH");
        width = nbt.method_10574("width");
        height = nbt.method_10574("height");
        destDim = nbt.method_10545("dimensionTo")
                ? class_5321.method_29179(net.minecraft.class_7924.field_41223, class_2960.method_60654(nbt.method_10558("dimensionTo")))
                : null;
        destination = readVec(nbt, "destination");
        teleportable = nbt.method_10577("teleportable");
        method_5814(method_23317(), method_23318(), method_23321());
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        if (portalTag != null) {
            nbt.method_10582("portalTag", portalTag);
        }
        writeVec(nbt, "axisW", axisW);
        writeVec(nbt, "axisH", axisH);
        nbt.method_10549("width", width);
        nbt.method_10549("height", height);
        if (destDim != null) {
            nbt.method_10582("dimensionTo", destDim.method_29177().toString());
        }
        writeVec(nbt, "destination", destination);
        nbt.method_10556("teleportable", teleportable);
    }

    private static void writeVec(class_2487 nbt, String key, class_243 vec) {
        nbt.method_10549(key + "X", vec.field_1352);
        nbt.method_10549(key + "Y", vec.field_1351);
        nbt.method_10549(key + "Z", vec.field_1350);
    }

    private static class_243 readVec(class_2487 nbt, String key) {
        return new class_243(nbt.method_10574(key + "X"), nbt.method_10574(key + "Y"), nbt.method_10574(key + "Z"));
    }
}
