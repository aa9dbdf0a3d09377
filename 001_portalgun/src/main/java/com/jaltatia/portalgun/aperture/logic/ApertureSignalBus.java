/*
 * Static façade forwarding source updates, removals and door queries to SignalPropagationService.
 * Target positions passed in are ignored.
 */
package com.jaltatia.portalgun.aperture.logic;

import com.jaltatia.portalgun.aperture.button.ApertureButtonBlock;
import com.jaltatia.portalgun.aperture.laser.LaserCatcherBlock;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

@Deprecated(forRemoval = false)
public final class ApertureSignalBus {

    private ApertureSignalBus() {
    }

    /**
     * Marks the level's signal network for recomputation; the target position is ignored.
     */
    public static void setSourceTarget(class_3218 level, class_2338 sourcePos, class_2338 targetPos) {
        SignalPropagationService.markDirty(level);
    }

    /**
     * targetPos is unused; the node type comes from the block currently at sourcePos, and the call
     * has no effect downstream when type and powered state are unchanged.
     */
    public static void setSourcePowered(class_3218 level, class_2338 sourcePos, class_2338 targetPos, boolean powered) {
        SignalNodeType type = inferNodeType(level.method_8320(sourcePos));
        SignalPropagationService.setSourcePowered(level, sourcePos, type, powered);
    }

    public static void clearSource(class_3218 level, class_2338 sourcePos) {
        SignalPropagationService.removeSource(level, sourcePos);
    }

    /**
     * Reads the door set from the last recompute, so it reflects a just-made change only after the
     * next SignalPropagationService.tick.
     */
    public static boolean isTargetPowered(class_3218 level, class_2338 targetPos) {
        return SignalPropagationService.isDoorPowered(level, targetPos);
    }

    /**
     * Always returns null; signal routing follows cable adjacency instead of a search radius.
     */
    public static class_2338 findNearestDoor(class_3218 level, class_2338 sourcePos, int radius) {
        return null;
    }

    /**
     * Checked in order button, catcher, cable; any other block falls back to BUTTON, so DOOR is
     * never returned.
     */
    private static SignalNodeType inferNodeType(class_2680 state) {
        if (state.method_26204() instanceof ApertureButtonBlock) {
            return SignalNodeType.BUTTON;
        }
        if (state.method_26204() instanceof LaserCatcherBlock) {
            return SignalNodeType.CATCHER;
        }
        if (state.method_26204() instanceof ApertureCableBlock) {
            return SignalNodeType.CABLE;
        }
        return SignalNodeType.BUTTON;
    }
}
