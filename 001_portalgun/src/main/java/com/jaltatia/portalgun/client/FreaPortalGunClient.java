/*
 * Sets up the portal gun's client side through Fabric: network receivers, an end-of-tick handler,
 * a pre-attack hook and an after-entities world render pass. While the gun is in the main hand,
 * the tick handler turns fresh presses of the attack and use keys into blue and orange fire
 * payloads. When the world or player is gone, it resets all client state. Receivers push
 * time-stamped shot and opening effects into two static lists, which the render pass prunes and
 * draws each frame alongside rims for nearby mod portals. All geometry ends up as camera-relative
 * quads written through emitQuad and vertex.
 */
package com.jaltatia.portalgun.client;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.PortalGunNetworking;
import com.jaltatia.portalgun.client.aperture.ApertureCubeRenderer;
import com.jaltatia.portalgun.client.lunar.LunarAnchorClientState;
import com.jaltatia.portalgun.client.moon.MoonSkyRenderer;
import com.jaltatia.portalgun.client.vfx.PortalFrameVfxRenderer;
import com.jaltatia.portalgun.client.vfx.PortalOpenVfxRenderer;
import com.jaltatia.portalgun.client.vfx.PortalShotVfxRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5321;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Holds only static state. The receivers hand their work to client.execute, so the effect lists
 * and key flags are touched on the client thread together with the tick and render callbacks.
 */
public class FreaPortalGunClient implements ClientModInitializer {
    /**
     * Every quad this class emits is drawn with this single texture, and colour and alpha are
     * supplied per vertex in emitQuad.
     */
    private static final class_2960 WHITE_TEXTURE = class_2960.method_60655("minecraft", "textures/misc/white.png");
    /**
     * Number of angular steps around each full ring in drawRimBand, drawRimBandFlow and
     * drawRealityLens. Each step is one quad, so one ring costs 104 quads.
     */
    private static final int SEGMENTS = 104;
    /**
     * Both lifetimes are read once when the class loads. The render loops stop drawing an effect
     * once its age passes them, and cleanupFx removes it one tick later.
     */
    private static final double SHOT_LIFETIME_TICKS = PortalShotVfxRenderer.shotLifetimeTicks();
    private static final double OPENING_PULSE_LIFETIME_TICKS = PortalOpenVfxRenderer.openingLifetimeTicks();
    private static final MoonSkyRenderer MOON_SKY_RENDERER = new MoonSkyRenderer();

    /**
     * Live effects, appended by the network receivers. They leave only through cleanupFx or the
     * reset branch of onClientTick.
     */
    private static final List<ShotBeamFx> SHOT_BEAMS = new ArrayList<>();
    private static final List<OpeningPulseFx> OPENING_PULSES = new ArrayList<>();
    /**
     * Dimension key the moon renderers were last registered for. Null means none yet, which is
     * also the state after each reset in onClientTick.
     */
    private static class_5321<class_1937> registeredMoonRenderKey = null;
    /**
     * Key states from the previous tick, so that a held button fires once on its press instead of
     * on every tick.
     */
    private static boolean attackHeldLastTick = false;
    private static boolean useHeldLastTick = false;

    /**
     * Receivers are registered first, then the hooks. The pre-attack lambda returns true exactly
     * when the main-hand stack matches the portal gun item.
     */
    @Override
    public void onInitializeClient() {
        registerReceivers();

        ClientTickEvents.END_CLIENT_TICK.register(FreaPortalGunClient::onClientTick);
        // Suppress the vanilla attack while the portal gun is held; firing is handled in onClientTick.
        ClientPreAttackCallback.EVENT.register((client, player, clickCount) -> {
            class_1799 mainHand = player.method_6047();
            return mainHand.method_31574(FreaPortalGunMod.PORTAL_GUN);
        });
        // The moon fallback, planet overlay, portal rims, beams and bursts are all drawn from this
        // one callback.
        WorldRenderEvents.AFTER_ENTITIES.register(FreaPortalGunClient::renderPortalFxLayer);
        // Puts the impact glass block on the layer returned by class_1921.method_23583.
        BlockRenderLayerMap.INSTANCE.putBlock(FreaPortalGunMod.IMPACT_GLASS, class_1921.method_23583());
        EntityRendererRegistry.register(
                FreaPortalGunMod.APERTURE_CUBE_ENTITY,
                ApertureCubeRenderer::new
        );

        FreaPortalGunMod.LOGGER.info("Litewer's Portal Gun client renderer initialized");
    }

    private static void registerReceivers() {
        // The handler defers the list write to client.execute. A shot that arrives while no world
        // is loaded is dropped, not queued.
        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.ShotFxS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> {
                if (client.field_1687 == null) {
                    return;
                }

                // The stamp is the current world time, the same clock renderPortalFxLayer adds
                // tickDelta to, so the effect's age starts near zero.
                double bornTick = client.field_1687.method_8510();
                SHOT_BEAMS.add(new ShotBeamFx(payload.shotStart(), payload.shotEnd(), payload.blue(), bornTick));
            });
        });

        // Follows the same pattern as the shot receiver, for the burst at payload.center().
        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.OpeningFxS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> {
                if (client.field_1687 == null) {
                    return;
                }

                double bornTick = client.field_1687.method_8510();
                OPENING_PULSES.add(new OpeningPulseFx(payload.center(), payload.blue(), bornTick));
            });
        });

        // The sync data is converted before client.execute, so only the upsert itself runs on the
        // client thread.
        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.LunarAnchorUpsertS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            LunarAnchorClientState.ClientAnchor anchor = LunarAnchorClientState.fromSyncData(payload.anchor());
            client.execute(() -> LunarAnchorClientState.upsert(anchor));
        });

        // The owner id is read out of the payload before scheduling, so the lambda captures only a
        // plain UUID.
        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.LunarAnchorRemoveS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            UUID ownerId = payload.ownerId();
            client.execute(() -> LunarAnchorClientState.remove(ownerId));
        });

        // Every anchor is converted up front into a presized list, and the client thread then
        // receives the whole set in a single replaceAll call.
        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.LunarAnchorBulkS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            List<PortalGunNetworking.AnchorSyncData> payloadAnchors = payload.anchors();
            List<LunarAnchorClientState.ClientAnchor> anchors = new ArrayList<>(payloadAnchors.size());
            for (PortalGunNetworking.AnchorSyncData anchor : payloadAnchors) {
                anchors.add(LunarAnchorClientState.fromSyncData(anchor));
            }
            client.execute(() -> LunarAnchorClientState.replaceAll(anchors));
        });
    }

    /**
     * Runs at the end of every client tick. Firing is rising-edge: this tick's key state is
     * compared with the stored one.
     */
    private static void onClientTick(class_310 client) {
        // With no player or world, the flags, both effect lists, the anchors and the moon
        // registration are all reset. The next world therefore starts empty and registers its moon
        // renderers again.
        if (client.field_1724 == null || client.field_1687 == null) {
            attackHeldLastTick = false;
            useHeldLastTick = false;
            SHOT_BEAMS.clear();
            OPENING_PULSES.clear();
            LunarAnchorClientState.clear();
            registeredMoonRenderKey = null;
            MoonSkyRenderer.resetHookState();
            return;
        }

        // Called on every tick that has a world. It returns early unless the current dimension is
        // the moon and is not yet registered.
        ensureMoonRenderRegistration(client);

        boolean hasPortalGun = client.field_1724.method_6047().method_31574(FreaPortalGunMod.PORTAL_GUN);
        // The flags keep tracking the keys while the gun is not held. Switching to the gun with a
        // button already down therefore fires nothing until that button is released and pressed
        // again.
        if (!hasPortalGun) {
            attackHeldLastTick = client.field_1690.field_1886.method_1434();
            useHeldLastTick = client.field_1690.field_1904.method_1434();
            return;
        }

        // Example: attack pressed on tick 10 and held through tick 12 sends one blue payload, on
        // tick 10 only, because attackHeldLastTick is true afterwards. A press made while
        // field_1755 is set, or while method_7904 reports the gun, is not retried later in the
        // hold.
        boolean attackDown = client.field_1690.field_1886.method_1434();
        if (attackDown && !attackHeldLastTick
                && client.field_1755 == null
                && !client.field_1724.method_7357().method_7904(FreaPortalGunMod.PORTAL_GUN)) {
            ClientPlayNetworking.send(new PortalGunNetworking.FireBlueC2SPayload());
        }
        // Updated whether or not a payload was sent, which is what keeps the edge detection
        // correct.
        attackHeldLastTick = attackDown;

        // Mirrors the attack branch and sends the orange payload. The two keys are checked
        // independently, so both can fire on the same tick.
        boolean useDown = client.field_1690.field_1904.method_1434();
        if (useDown && !useHeldLastTick
                && client.field_1755 == null
                && !client.field_1724.method_7357().method_7904(FreaPortalGunMod.PORTAL_GUN)) {
            ClientPlayNetworking.send(new PortalGunNetworking.FireOrangeC2SPayload());
        }
        useHeldLastTick = useDown;
    }

    /**
     * Registers sky, cloud and weather renderers for the moon dimension key seen at runtime, once
     * per key object until the next reset.
     */
    private static void ensureMoonRenderRegistration(class_310 client) {
        if (client.field_1687 == null) {
            return;
        }

        class_5321<class_1937> runtimeKey = client.field_1687.method_27983();
        // Only the moon dimension id passes. Other dimensions leave registeredMoonRenderKey
        // untouched.
        if (!runtimeKey.method_29177().equals(FreaPortalGunMod.MOON_DIMENSION_ID)) {
            return;
        }

        // Compares by reference with the key object from the last registration. The null reset in
        // onClientTick forces a fresh registration.
        if (registeredMoonRenderKey == runtimeKey) {
            return;
        }

        // The cloud and weather lambdas have empty bodies, so no clouds or weather are drawn
        // through these registrations.
        DimensionRenderingRegistry.registerSkyRenderer(runtimeKey, MOON_SKY_RENDERER);
        DimensionRenderingRegistry.registerCloudRenderer(runtimeKey, context -> {
        });
        DimensionRenderingRegistry.registerWeatherRenderer(runtimeKey, context -> {
        });

        registeredMoonRenderKey = runtimeKey;
        FreaPortalGunMod.LOGGER.info("Registered moon render callbacks for runtime key {}", runtimeKey.method_29177());
    }

    /**
     * Draws the moon sky through renderFallback only in the moon dimension, and only when
     * isDimensionHookInvoked reports false, so the sky is not drawn by both paths.
     */
    private static void renderMoonSkyFallback(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }

        if (!client.field_1687.method_27983().method_29177().equals(FreaPortalGunMod.MOON_DIMENSION_ID)) {
            return;
        }

        if (!MoonSkyRenderer.isDimensionHookInvoked()) {
            MoonSkyRenderer.renderFallback(context);
        }
    }

    /**
     * Per-frame order: moon fallback and planet overlay, then pruning, portal rims, shot beams and
     * opening bursts.
     */
    private static void renderPortalFxLayer(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // All later steps need the matrix stack and the camera. The consumers null check comes
        // after the moon calls, so those still receive the context when consumers is null.
        if (client.field_1687 == null || context.matrixStack() == null || context.camera() == null) {
            return;
        }

        renderMoonSkyFallback(context);
        MoonSkyRenderer.renderPlanetOverlay(context);

        class_4597 consumers = context.consumers();
        if (consumers == null) {
            return;
        }

        class_4587 matrices = context.matrixStack();
        class_243 cameraPos = context.camera().method_19326();
        // time is in fractional world ticks. For example, world time 1200 with tickDelta 0.4 gives
        // 1200.4, the clock every effect age is measured against.
        float tickDelta = context.tickCounter().method_60637(true);
        double time = client.field_1687.method_8510() + tickDelta;

        // Pruning runs before drawing, so the loops below only see effects that are at most one
        // tick past their lifetime.
        cleanupFx(time);

        // Only portals whose tag has the mod prefix and whose origin lies within 280 units of the
        // camera get a rim. Comparing squared distances avoids a square root.
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (!(entity instanceof Portal portal)) {
                continue;
            }
            if (!isOurPortal(portal)) {
                continue;
            }

            double distSq = portal.getOriginPos().method_1025(cameraPos);
            if (distSq > 280.0 * 280.0) {
                continue;
            }

            // The frame toggle is checked for each portal. The beam and burst toggles are checked
            // here and again inside their own methods.
            if (PortalFrameVfxRenderer.isEnabled()) {
                renderPortalRim(portal, matrices, consumers, cameraPos, time, tickDelta);
            }
        }

        if (PortalShotVfxRenderer.isEnabled()) {
            renderShotBeams(matrices, consumers, cameraPos, time);
        }

        if (PortalOpenVfxRenderer.isEnabled()) {
            renderOpeningBursts(matrices, consumers, cameraPos, time);
        }
    }

    /**
     * Draws each live shot as a moving head with a trail: four overlapping strips along the tail,
     * two billboards at the head, and an impact flash during the last 8 percent of the flight.
     */
    private static void renderShotBeams(class_4587 matrices,
                                       class_4597 consumers,
                                       class_243 cameraPos,
                                       double time) {
        if (SHOT_BEAMS.isEmpty() || !PortalShotVfxRenderer.isEnabled()) {
            return;
        }

        // All beams share one buffer and one pose, translated by minus the camera position, so
        // world coordinates can be emitted directly. This push is matched by the pop after the
        // loop.
        class_4588 consumer = consumers.getBuffer(class_1921.method_23580(WHITE_TEXTURE));
        matrices.method_22903();
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
        class_4587.class_4665 pose = matrices.method_23760();
        Matrix4f poseMatrix = pose.method_23761();
        Matrix3f normalMatrix = pose.method_23762();

        for (ShotBeamFx fx : SHOT_BEAMS) {
            double age = time - fx.bornTick;
            // Entries with a negative age, or an age past the lifetime, are skipped here but left
            // in the list; only cleanupFx removes them.
            if (age < 0.0 || age > SHOT_LIFETIME_TICKS) {
                continue;
            }

            class_243 start = fx.start;
            class_243 end = fx.end;
            class_243 segment = end.method_1020(start);
            // If start and end nearly coincide, there is no usable direction, so the shot is
            // skipped.
            if (segment.method_1027() < 1.0e-6) {
                continue;
            }

            class_243 dirNorm = segment.method_1029();
            double distance = segment.method_1033();
            PortalShotVfxRenderer.ShotProfile profile = PortalShotVfxRenderer.profile(fx.blue, age, distance);
            // t is flight progress. With flightTicks 4 and age 2 the head is halfway. From age 4
            // onward t is clamped to 1 and the head rests at end.
            double t = class_3532.method_15363((float) (age / profile.flightTicks()), 0.0f, 1.0f);
            double fade = profile.fade();
            class_243 pos = start.method_35590(end, t);

            // Billboards face the camera. If the camera sits on the head, the reversed flight
            // direction is used as the view vector instead.
            class_243 viewNormal = cameraPos.method_1020(pos);
            if (viewNormal.method_1027() < 1.0e-6) {
                viewNormal = dirNorm.method_1021(-1.0);
            }
            viewNormal = viewNormal.method_1029();

            // side must be non-zero to span the strips. When the first result is near zero, the
            // axes (0,1,0) and then (1,0,0) are tried in turn.
            class_243 side = dirNorm.method_1036(viewNormal);
            if (side.method_1027() < 1.0e-6) {
                side = dirNorm.method_1036(new class_243(0.0, 1.0, 0.0));
                if (side.method_1027() < 1.0e-6) {
                    side = dirNorm.method_1036(new class_243(1.0, 0.0, 0.0));
                }
            }
            side = side.method_1029();

            // up is derived from side and the view vector. It serves as the crossing strip's axis
            // and as the vertical axis of the head billboards.
            class_243 up = side.method_1036(viewNormal).method_1029();
            class_243 primary = profile.primary();
            class_243 accent = profile.accent();

            double tailLength = profile.tailLength();
            // The tail runs tailLength back from the head along the flight direction, so early in
            // the flight it can begin behind start.
            class_243 tailStart = pos.method_1020(dirNorm.method_1021(tailLength));

            // Layering: a wide, faint primary strip on side, a crossing primary strip on up, a
            // bright accent core, and a thinner core shifted 0.012 along up and mixed 22 percent
            // toward white.
            drawBeamStrip(consumer, poseMatrix, normalMatrix, tailStart, pos, side, profile.outerWidth(), primary, 0.24 * fade);
            drawBeamStrip(consumer, poseMatrix, normalMatrix, tailStart, pos, up, profile.midWidth(), primary, 0.18 * fade);
            drawBeamStrip(consumer, poseMatrix, normalMatrix, tailStart, pos, side, profile.coreWidth(), accent, 0.65 * fade);
            drawBeamStrip(consumer, poseMatrix, normalMatrix, tailStart.method_1019(up.method_1021(0.012)), pos.method_1019(up.method_1021(0.012)), side, profile.coreWidth() * 0.76, mixColor(accent, new class_243(1.0, 1.0, 1.0), 0.22), 0.44 * fade);

            double orbGlowRadius = profile.glowRadius();
            double orbCoreRadius = profile.coreRadius();
            drawBillboard(consumer, poseMatrix, normalMatrix, pos, side, up, viewNormal, orbGlowRadius, primary, profile.glowAlpha());
            drawBillboard(consumer, poseMatrix, normalMatrix, pos, side, up, viewNormal, orbCoreRadius, accent, profile.coreAlpha());

            // Impact flash over the last 8 percent of the flight. At t 0.96 impactAlpha is 0.5,
            // giving radius 0.32 and alpha 0.25. At t 1 the radius is 0.44 and the alpha is 0.
            if (t > 0.92) {
                double impactAlpha = (t - 0.92) / 0.08;
                drawBillboard(consumer, poseMatrix, normalMatrix, end, side, up, viewNormal, 0.2 + 0.24 * impactAlpha, accent, 0.50 * (1.0 - impactAlpha));
            }
        }

        // Pops the pose pushed before the loop, so the camera translation does not carry into
        // later drawing.
        matrices.method_22909();
    }

    /**
     * Draws each live opening effect as two camera-facing billboards plus three ring layers around
     * the pulse centre, all sized and coloured by the age-based profile.
     */
    private static void renderOpeningBursts(class_4587 matrices,
                                            class_4597 consumers,
                                            class_243 cameraPos,
                                            double time) {
        if (OPENING_PULSES.isEmpty() || !PortalOpenVfxRenderer.isEnabled()) {
            return;
        }

        class_4588 consumer = consumers.getBuffer(class_1921.method_23580(WHITE_TEXTURE));
        matrices.method_22903();
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
        class_4587.class_4665 pose = matrices.method_23760();
        Matrix4f poseMatrix = pose.method_23761();
        Matrix3f normalMatrix = pose.method_23762();

        for (OpeningPulseFx pulse : OPENING_PULSES) {
            double age = time - pulse.bornTick;
            if (age < 0.0 || age > OPENING_PULSE_LIFETIME_TICKS) {
                continue;
            }

            PortalOpenVfxRenderer.OpeningProfile profile = PortalOpenVfxRenderer.profile(pulse.blue, age);
            class_243 center = pulse.center;
            // Camera-facing basis. If the camera sits on the centre, straight up is used. right is
            // built against (0,1,0), or against (1,0,0) when that result is near zero.
            class_243 cameraNormal = cameraPos.method_1020(center);
            if (cameraNormal.method_1027() < 1.0e-6) {
                cameraNormal = new class_243(0.0, 1.0, 0.0);
            }
            cameraNormal = cameraNormal.method_1029();

            class_243 right = cameraNormal.method_1036(new class_243(0.0, 1.0, 0.0));
            if (right.method_1027() < 1.0e-6) {
                right = cameraNormal.method_1036(new class_243(1.0, 0.0, 0.0));
            }
            right = right.method_1029();
            class_243 up = right.method_1036(cameraNormal).method_1029();

            drawBillboard(consumer, poseMatrix, normalMatrix, center, right, up, cameraNormal, profile.burstRadius(), profile.primary(), profile.primaryAlpha());
            drawBillboard(consumer, poseMatrix, normalMatrix, center, right, up, cameraNormal, profile.innerRadius(), profile.accent(), profile.accentAlpha());
            // The rings below are built around the origin, so their pose is moved to the centre.
            Matrix4f centerMatrix = new Matrix4f(poseMatrix).translate((float) center.field_1352, (float) center.field_1351, (float) center.field_1350);
            // The rim band runs from innerRadius to rimOuterRadius with equal x and y radii,
            // making a circular ring in the right/up plane.
            drawRimBand(consumer, centerMatrix, normalMatrix, right, up, cameraNormal, profile.innerRadius(), profile.innerRadius(), profile.rimOuterRadius(), profile.rimOuterRadius(), profile.accent(), profile.rimAlpha(), 0.0);
            // The shockwave and the lens take fade as their opening input. The lens phase clock
            // adds normalizedAge times 11 to the frame time, so it runs ahead as the pulse ages.
            drawOpeningShockwave(consumer, centerMatrix, normalMatrix, right, up, cameraNormal, profile.innerRadius() * 0.88, profile.innerRadius() * 0.88, mixColor(profile.primary(), profile.accent(), 0.52), profile.fade(), 0.0);
            drawRealityLens(consumer, centerMatrix, normalMatrix, right, up, cameraNormal, profile.innerRadius() * 0.8, profile.innerRadius() * 0.8, profile.accent(), profile.fade() * 0.82, time + profile.normalizedAge() * 11.0, 0.0);
        }

        matrices.method_22909();
    }

    /**
     * Removes effects more than one tick past their lifetime. It walks the lists with iterators so
     * entries can be removed mid-walk. Because of the one-tick margin, an entry stays in the list
     * slightly after the render loops stop drawing it.
     */
    private static void cleanupFx(double time) {
        Iterator<ShotBeamFx> shotIterator = SHOT_BEAMS.iterator();
        while (shotIterator.hasNext()) {
            ShotBeamFx fx = shotIterator.next();
            if (time - fx.bornTick > SHOT_LIFETIME_TICKS + 1.0) {
                shotIterator.remove();
            }
        }

        Iterator<OpeningPulseFx> pulseIterator = OPENING_PULSES.iterator();
        while (pulseIterator.hasNext()) {
            OpeningPulseFx fx = pulseIterator.next();
            if (time - fx.bornTick > OPENING_PULSE_LIFETIME_TICKS + 1.0) {
                pulseIterator.remove();
            }
        }
    }

    /**
     * A null tag counts as not belonging to this mod; any tag starting with the mod prefix does.
     */
    private static boolean isOurPortal(Portal portal) {
        return portal.portalTag != null && portal.portalTag.startsWith("litewers_portal_gun:");
    }

    /**
     * Portals with the mod prefix but without the blue segment are drawn with the non-blue colour
     * set.
     */
    private static boolean isBluePortal(Portal portal) {
        return portal.portalTag != null && portal.portalTag.startsWith("litewers_portal_gun:blue:");
    }

    /**
     * Draws a portal's pixel rim as three nested frames. While opening is above 0.001, it adds a
     * flash of cells inside them. Everything lies in the portal's plane, offset toward the
     * camera's side.
     */
    private static void renderPortalRim(Portal portal,
                                        class_4587 matrices,
                                        class_4597 consumers,
                                        class_243 cameraPos,
                                        double time,
                                        float tickDelta) {
        boolean bluePortal = isBluePortal(portal);
        class_243 axisW = portal.getAxisW().method_1029();
        class_243 axisH = portal.getAxisH().method_1029();
        class_243 normal = portal.getNormal().method_1029();
        class_243 center = portal.getOriginPos();

        double halfW = portal.getWidth() * 0.5;
        double halfH = portal.getHeight() * 0.5;
        // The outer half-sizes sit 0.001 inside the portal edge, with floors of 0.06 and 0.12. A 1
        // by 2 portal gives 0.499 and 0.999.
        double outerW = Math.max(0.06, halfW - 0.001);
        double outerH = Math.max(0.12, halfH - 0.001);

        PortalFrameVfxRenderer.FrameProfile frame = PortalFrameVfxRenderer.profile(
                portal,
                bluePortal,
                time,
                tickDelta,
                outerW,
                outerH
        );

        class_243 primary = frame.primary();
        class_243 accent = frame.accent();
        class_243 hot = frame.hot();
        double opening = frame.opening();
        double openAlpha = frame.openAlpha();
        double pulse = frame.pulse();

        // sign is +1 when the camera is on the normal's side and -1 otherwise. faceNormal and
        // every depth offset use it, so the layers stack toward the viewer from either face.
        double side = cameraPos.method_1020(center).method_1026(normal);
        double sign = side >= 0.0 ? 1.0 : -1.0;
        class_243 faceNormal = normal.method_1021(sign);

        matrices.method_22903();
        // Unlike the beams, this pose is translated to the portal centre relative to the camera,
        // so the rim geometry is built around the origin.
        matrices.method_22904(center.field_1352 - cameraPos.field_1352, center.field_1351 - cameraPos.field_1351, center.field_1350 - cameraPos.field_1350);
        class_4587.class_4665 pose = matrices.method_23760();
        Matrix4f poseMatrix = pose.method_23761();
        Matrix3f normalMatrix = pose.method_23762();

        class_4588 glow = consumers.getBuffer(class_1921.method_23689(WHITE_TEXTURE));
        // Layers sit 0.010, 0.0135, 0.016 and 0.018 off the surface along sign, so each inner
        // layer lies slightly nearer the viewer than the one before it.
        double base = 0.010 * sign;
        double ringThickness = frame.thickness();

        // Each inner frame is inset by a multiple of ringThickness. Its phase rate flips sign
        // relative to the frame outside it, and bluePortal flips all three rates.
        drawPixelFrame(glow, poseMatrix, normalMatrix, axisW, axisH, faceNormal,
                outerW, outerH, ringThickness,
                primary, accent, (0.88 + 0.10 * pulse) * openAlpha,
                base, time * (bluePortal ? 0.75 : -0.75));

        drawPixelFrame(glow, poseMatrix, normalMatrix, axisW, axisH, faceNormal,
                outerW - ringThickness * 0.60, outerH - ringThickness * 0.60, ringThickness * 0.62,
                accent, hot, (0.56 + 0.12 * pulse) * openAlpha,
                base + 0.0035 * sign, time * (bluePortal ? -0.92 : 0.92));

        drawPixelFrame(glow, poseMatrix, normalMatrix, axisW, axisH, faceNormal,
                outerW - ringThickness * 1.10, outerH - ringThickness * 1.10, ringThickness * 0.44,
                hot, primary, (0.32 + 0.08 * pulse) * openAlpha,
                base + 0.0060 * sign, time * (bluePortal ? 1.16 : -1.16));

        if (opening > 0.001) {
            drawPixelOpeningFlash(glow, poseMatrix, normalMatrix, axisW, axisH, faceNormal,
                    outerW - ringThickness * 1.65, outerH - ringThickness * 1.75,
                    opening, mixColor(primary, hot, 0.40), 0.40 * opening,
                    base + 0.0080 * sign, time * 2.2);
        }

        matrices.method_22909();
    }

    /**
     * Draws a rectangular frame as rows of small cells along the top, bottom, left and right
     * edges. Their colour and alpha wave with phase.
     */
    private static void drawPixelFrame(class_4588 consumer,
                                       Matrix4f poseMatrix,
                                       Matrix3f normalMatrix,
                                       class_243 axisW,
                                       class_243 axisH,
                                       class_243 normal,
                                       double halfW,
                                       double halfH,
                                       double thickness,
                                       class_243 colorA,
                                       class_243 colorB,
                                       double alpha,
                                       double depth,
                                       double phase) {
        // Frames below these size, thickness and alpha floors emit nothing.
        if (halfW <= 0.01 || halfH <= 0.01 || thickness <= 0.003 || alpha <= 0.001) {
            return;
        }

        // frameHalf is the half-thickness, capped at 95 percent of the smaller half-size.
        double frameHalf = Math.min(thickness * 0.5, Math.min(halfW, halfH) * 0.95);
        // Cells aim for about 0.075 units, with minimum counts. halfW 0.5 gives round(13.33) = 13
        // columns of 0.0769. halfH 1.0 gives 27 rows of about 0.074.
        int xSteps = Math.max(10, (int) Math.round((halfW * 2.0) / 0.075));
        int ySteps = Math.max(14, (int) Math.round((halfH * 2.0) / 0.075));
        double xStep = (halfW * 2.0) / xSteps;
        double yStep = (halfH * 2.0) / ySteps;

        double topY = halfH - frameHalf;
        double sideX = halfW - frameHalf;

        for (int i = 0; i < xSteps; i++) {
            double x = -halfW + (i + 0.5) * xStep;
            // flow runs from 0 to 1 and sets both the colour mix and an alpha scale of 0.72 to
            // 1.0. The bottom row is dimmed to 95 percent.
            double flow = 0.5 + 0.5 * Math.sin(phase + i * 0.56);
            class_243 color = mixColor(colorA, colorB, flow);
            double localAlpha = alpha * (0.72 + 0.28 * flow);

            drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal,
                    x, topY, xStep * 0.49, frameHalf * 0.96, depth, color, localAlpha);
            drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal,
                    x, -topY, xStep * 0.49, frameHalf * 0.96, depth, color, localAlpha * 0.95);
        }

        // Side columns span the full height, so each corner gets cells from both loops.
        for (int i = 0; i < ySteps; i++) {
            double y = -halfH + (i + 0.5) * yStep;
            double flow = 0.5 + 0.5 * Math.sin(phase * 1.2 + i * 0.48 + 1.2);
            class_243 color = mixColor(colorA, colorB, flow);
            double localAlpha = alpha * (0.68 + 0.32 * flow);

            drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal,
                    sideX, y, frameHalf * 0.96, yStep * 0.49, depth, color, localAlpha);
            drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal,
                    -sideX, y, frameHalf * 0.96, yStep * 0.49, depth, color, localAlpha * 0.95);
        }
    }

    /**
     * Fills the inner area with a grid of cells that grows with opening. Only cells whose sine
     * pattern value is at least 0.46 are kept.
     */
    private static void drawPixelOpeningFlash(class_4588 consumer,
                                              Matrix4f poseMatrix,
                                              Matrix3f normalMatrix,
                                              class_243 axisW,
                                              class_243 axisH,
                                              class_243 normal,
                                              double halfW,
                                              double halfH,
                                              double opening,
                                              class_243 color,
                                              double alpha,
                                              double depth,
                                              double phase) {
        if (halfW <= 0.01 || halfH <= 0.01 || opening <= 0.001 || alpha <= 0.001) {
            return;
        }

        // spread grows from 0.22 at opening 0 to 1.0 at opening 1. At opening 0.5 it is 0.61, so
        // halfW 0.4 becomes 0.244 and round(0.488 / 0.12) gives 4 columns.
        double spread = 0.22 + opening * 0.78;
        double flashW = halfW * spread;
        double flashH = halfH * spread;

        int cols = Math.max(4, (int) Math.round((flashW * 2.0) / 0.12));
        int rows = Math.max(6, (int) Math.round((flashH * 2.0) / 0.12));
        double cellW = (flashW * 2.0) / cols;
        double cellH = (flashH * 2.0) / rows;

        for (int cy = 0; cy < rows; cy++) {
            double y = -flashH + (cy + 0.5) * cellH;
            for (int cx = 0; cx < cols; cx++) {
                double x = -flashW + (cx + 0.5) * cellW;
                // noise is a fixed pattern over the grid indices, shifted by phase, so cells
                // switch on and off as time moves. Alpha scales by noise and by 0.55 to 1.0 with
                // opening.
                double noise = 0.5 + 0.5 * Math.sin(phase + cx * 0.90 + cy * 1.30);
                if (noise < 0.46) {
                    continue;
                }

                double localAlpha = alpha * noise * (0.55 + 0.45 * opening);
                drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal,
                        x, y, cellW * 0.44, cellH * 0.44, depth, color, localAlpha);
            }
        }
    }

    /**
     * Emits one quad centred at (localX, localY) in the axisW/axisH plane, raised by depth along
     * the normal, with half extents halfCellW and halfCellH.
     */
    private static void drawPixelCell(class_4588 consumer,
                                      Matrix4f poseMatrix,
                                      Matrix3f normalMatrix,
                                      class_243 axisW,
                                      class_243 axisH,
                                      class_243 normal,
                                      double localX,
                                      double localY,
                                      double halfCellW,
                                      double halfCellH,
                                      double depth,
                                      class_243 color,
                                      double alpha) {
        class_243 center = axisW.method_1021(localX)
                .method_1019(axisH.method_1021(localY))
                .method_1019(normal.method_1021(depth));

        class_243 w = axisW.method_1021(halfCellW);
        class_243 h = axisH.method_1021(halfCellH);

        class_243 p1 = center.method_1019(w).method_1019(h);
        class_243 p2 = center.method_1020(w).method_1019(h);
        class_243 p3 = center.method_1020(w).method_1020(h);
        class_243 p4 = center.method_1019(w).method_1020(h);

        emitQuad(consumer, poseMatrix, normalMatrix, p1, p2, p3, p4, normal, color, alpha);
    }

    /**
     * Emits a flat strip from start to end, widened by width on each side along axis. The quad's
     * normal comes from its own edges, with axis as the fallback when those are parallel.
     */
    private static void drawBeamStrip(class_4588 consumer,
                                      Matrix4f poseMatrix,
                                      Matrix3f normalMatrix,
                                      class_243 start,
                                      class_243 end,
                                      class_243 axis,
                                      double width,
                                      class_243 color,
                                      double alpha) {
        class_243 offset = axis.method_1029().method_1021(width);
        class_243 p1 = start.method_1019(offset);
        class_243 p2 = start.method_1020(offset);
        class_243 p3 = end.method_1020(offset);
        class_243 p4 = end.method_1019(offset);

        class_243 normal = p2.method_1020(p1).method_1036(p4.method_1020(p1));
        if (normal.method_1027() < 1.0e-6) {
            normal = axis;
        }
        normal = normal.method_1029();

        emitQuad(consumer, poseMatrix, normalMatrix, p1, p2, p3, p4, normal, color, alpha);
    }

    /**
     * Square quad whose half-size is radius along each of the two given axes, centred on center,
     * lit with the normal the caller supplies.
     */
    private static void drawBillboard(class_4588 consumer,
                                      Matrix4f poseMatrix,
                                      Matrix3f normalMatrix,
                                      class_243 center,
                                      class_243 axisW,
                                      class_243 axisH,
                                      class_243 normal,
                                      double radius,
                                      class_243 color,
                                      double alpha) {
        class_243 w = axisW.method_1029().method_1021(radius);
        class_243 h = axisH.method_1029().method_1021(radius);

        class_243 p1 = center.method_1019(w).method_1019(h);
        class_243 p2 = center.method_1020(w).method_1019(h);
        class_243 p3 = center.method_1020(w).method_1020(h);
        class_243 p4 = center.method_1019(w).method_1020(h);

        emitQuad(consumer, poseMatrix, normalMatrix, p1, p2, p3, p4, normal, color, alpha);
    }

    /**
     * Ring between two ellipses, cut into SEGMENTS quads. Each quad joins the outer and inner
     * points at neighbouring angles and uses one colour and alpha throughout.
     */
    private static void drawRimBand(class_4588 consumer,
                                    Matrix4f poseMatrix,
                                    Matrix3f normalMatrix,
                                    class_243 axisW,
                                    class_243 axisH,
                                    class_243 normal,
                                    double innerRx,
                                    double innerRy,
                                    double outerRx,
                                    double outerRy,
                                    class_243 color,
                                    double alpha,
                                    double depth) {
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = (Math.PI * 2.0 * i) / SEGMENTS;
            double a1 = (Math.PI * 2.0 * (i + 1)) / SEGMENTS;

            class_243 o0 = ellipse(axisW, axisH, normal, outerRx, outerRy, a0, depth);
            class_243 o1 = ellipse(axisW, axisH, normal, outerRx, outerRy, a1, depth);
            class_243 i1 = ellipse(axisW, axisH, normal, innerRx, innerRy, a1, depth);
            class_243 i0 = ellipse(axisW, axisH, normal, innerRx, innerRy, a0, depth);

            emitQuad(consumer, poseMatrix, normalMatrix, o0, o1, i1, i0, normal, color, alpha);
        }
    }

    /**
     * Same ring shape as drawRimBand, but each segment's colour and alpha follow a sine of its
     * position, with frequency waves per turn. A finer sparkle wave mixes in up to 14 percent
     * white.
     */
    private static void drawRimBandFlow(class_4588 consumer,
                                        Matrix4f poseMatrix,
                                        Matrix3f normalMatrix,
                                        class_243 axisW,
                                        class_243 axisH,
                                        class_243 normal,
                                        double innerRx,
                                        double innerRy,
                                        double outerRx,
                                        double outerRy,
                                        class_243 colorA,
                                        class_243 colorB,
                                        double alpha,
                                        double depth,
                                        double phase,
                                        double frequency) {
        for (int i = 0; i < SEGMENTS; i++) {
            double t = i / (double) SEGMENTS;
            double a0 = (Math.PI * 2.0 * i) / SEGMENTS;
            double a1 = (Math.PI * 2.0 * (i + 1)) / SEGMENTS;

            class_243 o0 = ellipse(axisW, axisH, normal, outerRx, outerRy, a0, depth);
            class_243 o1 = ellipse(axisW, axisH, normal, outerRx, outerRy, a1, depth);
            class_243 i1 = ellipse(axisW, axisH, normal, innerRx, innerRy, a1, depth);
            class_243 i0 = ellipse(axisW, axisH, normal, innerRx, innerRy, a0, depth);

            double flow = 0.5 + 0.5 * Math.sin(t * frequency * Math.PI * 2.0 + phase);
            double sparkle = 0.5 + 0.5 * Math.sin(t * (frequency * 2.1) * Math.PI * 2.0 - phase * 1.45);
            class_243 color = mixColor(colorA, colorB, flow);
            color = mixColor(color, new class_243(1.0, 1.0, 1.0), sparkle * 0.14);
            // Alpha ranges from 0.66 to 1.0 of the given value as flow goes from 0 to 1.
            double localAlpha = alpha * (0.66 + 0.34 * flow);

            emitQuad(consumer, poseMatrix, normalMatrix, o0, o1, i1, i0, normal, color, localAlpha);
        }
    }

    /**
     * Three short trailing arcs, each 0.2 pi radians in 22 quads, starting 2.1 radians apart from
     * angleBase. The band lies 0.010 to 0.042 outside rx and 0.014 to 0.048 outside ry. Alpha
     * fades from full at the leading angle down to 1/22 at the tail.
     */
    private static void drawArcSweep(class_4588 consumer,
                                     Matrix4f poseMatrix,
                                     Matrix3f normalMatrix,
                                     class_243 axisW,
                                     class_243 axisH,
                                     class_243 normal,
                                     double rx,
                                     double ry,
                                     class_243 color,
                                     double angleBase,
                                     double alpha,
                                     double depth) {
        double arcLen = Math.PI * 0.2;
        int segments = 22;

        for (int arc = 0; arc < 3; arc++) {
            double offset = angleBase + arc * 2.1;
            for (int i = 0; i < segments; i++) {
                double t0 = (double) i / segments;
                double t1 = (double) (i + 1) / segments;

                double a0 = offset - arcLen * t0;
                double a1 = offset - arcLen * t1;

                class_243 o0 = ellipse(axisW, axisH, normal, rx + 0.042, ry + 0.048, a0, depth);
                class_243 o1 = ellipse(axisW, axisH, normal, rx + 0.042, ry + 0.048, a1, depth);
                class_243 i1 = ellipse(axisW, axisH, normal, rx + 0.010, ry + 0.014, a1, depth);
                class_243 i0 = ellipse(axisW, axisH, normal, rx + 0.010, ry + 0.014, a0, depth);

                emitQuad(consumer, poseMatrix, normalMatrix, o0, o1, i1, i0, normal, color, alpha * (1.0 - t0));
            }
        }
    }

    /**
     * The ring starts wide and tightens as opening rises. With opening 0.5 and rx 0.4: ring 1.65,
     * outer 0.66, inner 0.53, alpha 0.625. At opening 0 it sits at 2.3 times rx with alpha 0.
     */
    private static void drawOpeningShockwave(class_4588 consumer,
                                             Matrix4f poseMatrix,
                                             Matrix3f normalMatrix,
                                             class_243 axisW,
                                             class_243 axisH,
                                             class_243 normal,
                                             double rx,
                                             double ry,
                                             class_243 color,
                                             double opening,
                                             double depth) {
        double ring = 1.0 + (1.0 - opening) * 1.3;
        double outerRx = rx * ring;
        double outerRy = ry * ring;
        double innerRx = outerRx - (0.10 + opening * 0.06);
        double innerRy = outerRy - (0.12 + opening * 0.07);
        double alpha = Math.min(0.88, opening * 1.25);

        drawRimBand(consumer, poseMatrix, normalMatrix,
                axisW, axisH, normal,
                innerRx, innerRy, outerRx, outerRy,
                color, alpha, depth);
    }

    /**
     * Three wavy rings at 0.6, 0.7 and 0.8 of the radii, each with five lobes. Each layer advances
     * at its own rate, and wobble and alpha (0.26, 0.21 and 0.16 times opening) shrink toward the
     * outer layers.
     */
    private static void drawRealityLens(class_4588 consumer,
                                        Matrix4f poseMatrix,
                                        Matrix3f normalMatrix,
                                        class_243 axisW,
                                        class_243 axisH,
                                        class_243 normal,
                                        double rx,
                                        double ry,
                                        class_243 color,
                                        double opening,
                                        double time,
                                        double depth) {
        // A depth of 0 counts as positive, so the layers step outward along the normal in
        // increments of 0.002.
        double depthSign = depth >= 0.0 ? 1.0 : -1.0;
        int layers = 3;
        for (int layer = 0; layer < layers; layer++) {
            double phase = time * (4.2 + layer * 1.1);
            double wobble = 0.03 * opening * (1.0 - layer * 0.2);
            double innerRx = rx * (0.6 + layer * 0.1);
            double innerRy = ry * (0.6 + layer * 0.1);
            double outerRx = innerRx + 0.085 + opening * 0.08;
            double outerRy = innerRy + 0.095 + opening * 0.09;
            double alpha = opening * (0.26 - layer * 0.05);

            for (int i = 0; i < SEGMENTS; i++) {
                double a0 = (Math.PI * 2.0 * i) / SEGMENTS;
                double a1 = (Math.PI * 2.0 * (i + 1)) / SEGMENTS;

                double wave0 = 1.0 + wobble * Math.sin(a0 * 5.0 + phase);
                double wave1 = 1.0 + wobble * Math.sin(a1 * 5.0 + phase);

                class_243 o0 = ellipse(axisW, axisH, normal, outerRx * wave0, outerRy * wave0, a0, depth + layer * 0.002 * depthSign);
                class_243 o1 = ellipse(axisW, axisH, normal, outerRx * wave1, outerRy * wave1, a1, depth + layer * 0.002 * depthSign);
                class_243 i1 = ellipse(axisW, axisH, normal, innerRx * wave1, innerRy * wave1, a1, depth + layer * 0.002 * depthSign);
                class_243 i0 = ellipse(axisW, axisH, normal, innerRx * wave0, innerRy * wave0, a0, depth + layer * 0.002 * depthSign);

                emitQuad(consumer, poseMatrix, normalMatrix, o0, o1, i1, i0, normal, color, alpha);
            }
        }
    }

    /**
     * Point at the given angle on an ellipse with radii rx and ry in the axisW/axisH plane, offset
     * by depth along the normal. Angle 0 lies on axisW.
     */
    private static class_243 ellipse(class_243 axisW, class_243 axisH, class_243 normal, double rx, double ry, double angle, double depth) {
        return axisW.method_1021(Math.cos(angle) * rx)
                .method_1019(axisH.method_1021(Math.sin(angle) * ry))
                .method_1019(normal.method_1021(depth));
    }

    /**
     * Linear mix with t clamped to 0..1. For example, a=(1,0,0), b=(0,0,1), t=0.4 gives
     * (0.6,0,0.4). Any t above 1 acts as 1.
     */
    private static class_243 mixColor(class_243 a, class_243 b, double t) {
        double k = class_3532.method_15363((float) t, 0.0f, 1.0f);
        return new class_243(
                a.field_1352 + (b.field_1352 - a.field_1352) * k,
                a.field_1351 + (b.field_1351 - a.field_1351) * k,
                a.field_1350 + (b.field_1350 - a.field_1350) * k
        );
    }

    /**
     * Clamps colour and alpha, then truncates them to 0..255, so 0.5 becomes 127. Corners p1 to p4
     * receive UVs (0,1), (1,1), (1,0), (0,0) in that order, so callers pass the corners in order
     * around the quad.
     */
    private static void emitQuad(class_4588 consumer,
                                 Matrix4f poseMatrix,
                                 Matrix3f normalMatrix,
                                 class_243 p1,
                                 class_243 p2,
                                 class_243 p3,
                                 class_243 p4,
                                 class_243 normal,
                                 class_243 color,
                                 double alpha) {
        int r = (int) (class_3532.method_15363((float) color.field_1352, 0.0f, 1.0f) * 255.0f);
        int g = (int) (class_3532.method_15363((float) color.field_1351, 0.0f, 1.0f) * 255.0f);
        int b = (int) (class_3532.method_15363((float) color.field_1350, 0.0f, 1.0f) * 255.0f);
        int a = (int) (class_3532.method_15363((float) alpha, 0.0f, 1.0f) * 255.0f);

        vertex(consumer, poseMatrix, normalMatrix, p1, normal, r, g, b, a, 0.0f, 1.0f);
        vertex(consumer, poseMatrix, normalMatrix, p2, normal, r, g, b, a, 1.0f, 1.0f);
        vertex(consumer, poseMatrix, normalMatrix, p3, normal, r, g, b, a, 1.0f, 0.0f);
        vertex(consumer, poseMatrix, normalMatrix, p4, normal, r, g, b, a, 0.0f, 0.0f);
    }

    /**
     * Writes one vertex: the position transformed by poseMatrix, then colour, UV, overlay, the
     * lightmap value and the given normal.
     */
    private static void vertex(class_4588 consumer,
                               Matrix4f poseMatrix,
                               Matrix3f normalMatrix,
                               class_243 pos,
                               class_243 normal,
                               int r,
                               int g,
                               int b,
                               int a,
                               float u,
                               float v) {
        // Full-bright lightmap coordinate.
        consumer.method_22918(poseMatrix, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350)
                .method_1336(r, g, b, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_22914((float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350);
    }

    /**
     * Ages are always derived from the world time stored at arrival, never counted per tick.
     */
    private record ShotBeamFx(class_243 start, class_243 end, boolean blue, double bornTick) {
    }

    /**
     * blue selects the colour set passed to PortalOpenVfxRenderer.profile.
     */
    private record OpeningPulseFx(class_243 center, boolean blue, double bornTick) {
    }
}
