/*
 * Server-side pressure button that reports whether a live cube or a non-spectator player is
 * resting on it. Each tick, tickServer probes a box over the block and compares the result with
 * the PRESSED state. It flips that state only when the debounce countdown allows, playing a sound
 * and marking the signal network dirty. The raw detection result then becomes the button's source
 * power in SignalPropagationService, and onDestroyed removes that source.
 */
package com.jaltatia.portalgun.aperture.button;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.aperture.logic.SignalNodeType;
import com.jaltatia.portalgun.aperture.logic.SignalPropagationService;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public class ApertureButtonBlockEntity extends class_2586 {
    /**
     * Ticks a change must wait after a flip; e.g. with debounce at 4 when a cube leaves,
     * mismatching ticks one to four count it down to 0 and the fifth releases the button.
     */
    private static final int DEBOUNCE_TICKS = 4;
    /**
     * It also drains while detection agrees with the state, so a change after a quiet spell flips
     * at once.
     */
    private int debounce;

    public ApertureButtonBlockEntity(class_2338 pos, class_2680 state) {
        super(FreaPortalGunMod.APERTURE_BUTTON_BLOCK_ENTITY, pos, state);
    }

    public static void tickServer(class_1937 level, class_2338 pos, class_2680 state, ApertureButtonBlockEntity blockEntity) {
        if (!(level instanceof class_3218 serverLevel)) {
            return;
        }

        boolean shouldBePressed = blockEntity.detectPressed(serverLevel, pos);
        boolean isPressed = state.method_11654(ApertureButtonBlock.PRESSED);
        // The visual block state only changes once the debounce countdown has run out
        if (shouldBePressed != isPressed) {
            if (blockEntity.debounce > 0) {
                blockEntity.debounce--;
                // This return also skips setSourcePowered, so the signal keeps its last reported
                // value while waiting.
                return;
            }

            blockEntity.debounce = DEBOUNCE_TICKS;
            blockEntity.setPressed(serverLevel, pos, state, shouldBePressed);
        } else if (blockEntity.debounce > 0) {
            blockEntity.debounce--;
        }

        SignalPropagationService.setSourcePowered(serverLevel, pos, SignalNodeType.BUTTON, shouldBePressed);
    }

    public void onDestroyed() {
        if (this.field_11863 instanceof class_3218 serverLevel) {
            SignalPropagationService.removeSource(serverLevel, this.field_11867);
        }
    }

    private void setPressed(class_3218 level, class_2338 pos, class_2680 state, boolean pressed) {
        if (state.method_11654(ApertureButtonBlock.PRESSED) == pressed) {
            return;
        }

        level.method_8652(pos, state.method_11657(ApertureButtonBlock.PRESSED, pressed), 3);
        level.method_8396(null, pos, pressed ? class_3417.field_14791 : class_3417.field_14954, class_3419.field_15245, 0.7F, pressed ? 0.96F : 0.84F);
        SignalPropagationService.markDirty(level);
    }

    private boolean detectPressed(class_3218 level, class_2338 pos) {
        // The block's own cell grown by 0.02 on each side and stretched 1.15 blocks upward, so
        // entities standing on top overlap it.
        class_238 checkBox = new class_238(pos).method_1014(0.02).method_1012(0.0, 1.15, 0.0);
        if (!level.method_8390(ApertureCubeEntity.class, checkBox, cube -> cube.method_5805()).isEmpty()) {
            return true;
        }
        // Other entity types never count; players count only while alive and not spectating.
        return !level.method_8390(class_1657.class, checkBox, player -> player.method_5805() && !player.method_7325()).isEmpty();
    }
}
