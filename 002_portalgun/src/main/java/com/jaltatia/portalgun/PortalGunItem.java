/*
 * Makes the portal gun a GeckoLib animated item whose single controller loops an idle animation
 * and also holds a triggerable attack animation. The constructor registers the item for synced
 * animations, so the server can fire attack through triggerAttackAnimation and clients play it on
 * the matching stack. Client rendering goes through a PortalGunGeoRenderer built on first request.
 */
package com.jaltatia.portalgun;

import com.jaltatia.portalgun.client.renderer.PortalGunGeoRenderer;

import java.util.function.Consumer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_756;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class PortalGunItem extends class_1792 implements GeoItem {
    /**
     * CONTROLLER and the "attack" name must match between registerControllers and
     * triggerAttackAnimation, or the trigger finds no animation to play.
     */
    private static final String CONTROLLER = "portal_gun_controller";
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation ATTACK_ANIM = RawAnimation.begin().thenPlay("attack");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public PortalGunItem(class_1792.class_1793 properties) {
        super(properties);
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches animations instantly; the state handler always asks
        // for idle, and a triggered attack plays over it.
        controllers.add(new AnimationController<>(this, CONTROLLER, 0, state -> state.setAndContinue(IDLE_ANIM))
                .triggerableAnim("attack", ATTACK_ANIM));
    }

    @Override
    public boolean isPerspectiveAware() {
        return true;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private PortalGunGeoRenderer renderer;

            @Override
            public class_756 getGeoItemRenderer() {
                // The renderer is built on first use and then reused by this provider.
                if (this.renderer == null) {
                    this.renderer = new PortalGunGeoRenderer();
                }
                return this.renderer;
            }
        });
    }

    public void triggerAttackAnimation(class_3222 player, class_1799 stack) {
        // This runs only for a player in a server world. getOrAssignId gives the stack an
        // animatable id, assigning one if it has none, so the triggered animation targets that
        // exact stack.
        if (player.method_37908() instanceof class_3218 level) {
            this.triggerAnim(player, GeoItem.getOrAssignId(stack, level), CONTROLLER, "attack");
        }
    }
}
