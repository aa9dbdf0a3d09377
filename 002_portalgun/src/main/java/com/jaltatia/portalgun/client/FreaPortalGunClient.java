/*
 * Client-side half of the portal gun: it turns mouse presses into fire requests for the server,
 * stores server-sent shot and opening effects, keeps lunar anchor state in sync, and draws glowing
 * frames around the mod's portals plus short-lived beam and burst effects. Network receivers
 * append timed effect records to two static lists, and each world render prunes and draws them
 * against world time plus the partial tick. The tick handler edge-detects the attack and use keys
 * and hooks the moon dimension's renderers once per world key. All shared state is static and
 * touched on the client thread; it is wiped whenever the player or world is absent.
 */
package com.jaltatia.portalgun.client;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.PortalGunNetworking;
import com.jaltatia.portalgun.client.lunar.LunarAnchorClientState;
import com.jaltatia.portalgun.client.moon.MoonSkyRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.minecraft.class_1297;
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

public class FreaPortalGunClient implements ClientModInitializer {
    /**
     * Plain white texture shared by every effect quad, so the per-vertex colour and alpha alone
     * decide what is seen.
     */
    private static final class_2960 WHITE_TEXTURE = class_2960.method_60655("minecraft", "textures/misc/white.png");

    /**
     * Quad count used by each full elliptical ring; higher values smooth the curve but emit
     * proportionally more vertices.
     */
    private static final int SEGMENTS = 104;
    /**
     * Shot beams are drawn for this many ticks after arrival and pruned one tick later; the flight
     * time is also capped at this value.
     */
    private static final double SHOT_LIFETIME_TICKS = 9.0;
    /**
     * Opening bursts expand and fade over this many ticks, then are pruned one tick later.
     */
    private static final double OPENING_PULSE_LIFETIME_TICKS = 18.0;

    private static final MoonSkyRenderer MOON_SKY_RENDERER = new MoonSkyRenderer();

    /**
     * Active effects, written only inside client.execute tasks and read by the render callback, so
     * both sides stay on the client thread.
     */
    private static final List<ShotBeamFx> SHOT_BEAMS = new ArrayList<>();
    private static final List<OpeningPulseFx> OPENING_PULSES = new ArrayList<>();
    /**
     * World key the moon renderers were last hooked for; compared by reference so a new world
     * session, which gets a new key instance after the reset, is hooked again.
     */
    private static class_5321<class_1937> registeredMoonRenderKey = null;
    /**
     * Previous-tick key states used for edge detection, so holding a button fires once, not every
     * tick.
     */
    private static boolean attackHeldLastTick = false;
    private static boolean useHeldLastTick = false;

    @Override
    public void onInitializeClient() {
        registerReceivers();

        // Key polling runs at the end of each client tick, after input state for that tick is
        // updated.
        ClientTickEvents.END_CLIENT_TICK.register(FreaPortalGunClient::onClientTick);

        // Returning true from this callback cancels the normal attack while the portal gun is in
        // the main hand, so left click only fires the gun.
        ClientPreAttackCallback.EVENT.register((client, player, clickCount) ->
            player.method_6047().method_31574(FreaPortalGunMod.PORTAL_GUN));

        // Effects are drawn after entities so the additive glow sits over already rendered world
        // geometry.
        WorldRenderEvents.AFTER_ENTITIES.register(FreaPortalGunClient::renderPortalFxLayer);

        // The impact glass block is put on a translucent render layer so its alpha is honoured.
        BlockRenderLayerMap.INSTANCE.putBlock(FreaPortalGunMod.IMPACT_GLASS, class_1921.method_23583());

        FreaPortalGunMod.LOGGER.info("Quillbright's Portal Gun client renderer initialized");
    }

    private static void registerReceivers() {
        // Network handlers run off the client thread, so each one queues its state change with
        // client.execute instead of touching the shared lists directly.
        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.ShotFxS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> {
                // A packet can arrive while no world is loaded; there is then no time to stamp the
                // effect with, so it is dropped.
                if (client.field_1687 == null) {
                    return;
                }
                // The birth time is the world's tick count, the same clock the renderer adds the
                // partial tick to, so age starts near zero.
                double bornTick = client.field_1687.method_8510();
                SHOT_BEAMS.add(new ShotBeamFx(payload.shotStart(), payload.shotEnd(), payload.blue(), bornTick));
            });
        });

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

        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.LunarAnchorUpsertS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            // Anchor data is converted on the receiving thread and only the store update is
            // deferred to the client thread.
            LunarAnchorClientState.ClientAnchor anchor = LunarAnchorClientState.fromSyncData(payload.anchor());
            client.execute(() -> LunarAnchorClientState.upsert(anchor));
        });

        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.LunarAnchorRemoveS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            UUID ownerId = payload.ownerId();
            client.execute(() -> LunarAnchorClientState.remove(ownerId));
        });

        ClientPlayNetworking.registerGlobalReceiver(PortalGunNetworking.LunarAnchorBulkS2CPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            // Every synced anchor is converted first, then the whole set replaces the client store
            // in one queued step.
            List<LunarAnchorClientState.ClientAnchor> anchors = new ArrayList<>(payload.anchors().size());
            for (PortalGunNetworking.AnchorSyncData anchor : payload.anchors()) {
                anchors.add(LunarAnchorClientState.fromSyncData(anchor));
            }
            client.execute(() -> LunarAnchorClientState.replaceAll(anchors));
        });
    }

    /**
     * Runs once per client tick: resets everything when out of a world, otherwise hooks the moon
     * renderers and turns fresh key presses into fire packets.
     */
    private static void onClientTick(class_310 client) {
        // With no player or world (for example after leaving a server) all effect, anchor and hook
        // state is dropped, so nothing leaks into the next session and the moon hooks are
        // registered again.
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

        ensureMoonRenderRegistration(client);

        // Without the gun in hand, key states are still recorded so that switching to the gun
        // while a button is held does not count as a new press.
        boolean hasPortalGun = client.field_1724.method_6047().method_31574(FreaPortalGunMod.PORTAL_GUN);
        if (!hasPortalGun) {
            attackHeldLastTick = client.field_1690.field_1886.method_1434();
            useHeldLastTick = client.field_1690.field_1904.method_1434();
            return;
        }

        boolean attackDown = client.field_1690.field_1886.method_1434();
        // A press is a released-to-held transition between ticks: held, held gives false,
        // released, held gives true.
        boolean attackPressed = attackDown && !attackHeldLastTick;
        // Fire requests are skipped while a screen is open or the gun's cooldown is running;
        // attack sends the blue shot.
        if (attackPressed && client.field_1755 == null && !client.field_1724.method_7357().method_7904(FreaPortalGunMod.PORTAL_GUN)) {
            ClientPlayNetworking.send(new PortalGunNetworking.FireBlueC2SPayload());
        }
        // Updated after the check so the next tick compares against this tick's state.
        attackHeldLastTick = attackDown;

        boolean useDown = client.field_1690.field_1904.method_1434();
        boolean usePressed = useDown && !useHeldLastTick;
        // Use fires the orange shot under the same screen and cooldown rules.
        if (usePressed && client.field_1755 == null && !client.field_1724.method_7357().method_7904(FreaPortalGunMod.PORTAL_GUN)) {
            ClientPlayNetworking.send(new PortalGunNetworking.FireOrangeC2SPayload());
        }
        useHeldLastTick = useDown;
    }

    /**
     * Hooks a custom sky and empty cloud and weather renderers for the moon dimension, once per
     * key instance; the empty lambdas mean no clouds or weather are drawn there.
     */
    private static void ensureMoonRenderRegistration(class_310 client) {
        if (client.field_1687 == null) {
            return;
        }

        class_5321<class_1937> runtimeKey = client.field_1687.method_27983();
        // Only the dimension whose identifier matches the moon identifier is hooked; every other
        // world keeps its default renderers.
        if (!runtimeKey.method_29177().equals(FreaPortalGunMod.MOON_DIMENSION_ID)) {
            return;
        }

        // Reference equality is enough because the stored key is cleared on disconnect, so a later
        // session registers again.
        if (registeredMoonRenderKey == runtimeKey) {
            return;
        }

        DimensionRenderingRegistry.registerSkyRenderer(runtimeKey, MOON_SKY_RENDERER);
        DimensionRenderingRegistry.registerCloudRenderer(runtimeKey, context -> {
        });
        DimensionRenderingRegistry.registerWeatherRenderer(runtimeKey, context -> {
        });

        registeredMoonRenderKey = runtimeKey;
        FreaPortalGunMod.LOGGER.info("Registered moon render callbacks for runtime key {}", runtimeKey.method_29177());
    }

    /**
     * Draws the moon sky through MoonSkyRenderer's fallback path, only in the moon dimension and
     * only when MoonSkyRenderer reports its dimension hook was not invoked.
     */
    private static void renderMoonSkyFallback(WorldRenderContext context) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null) {
            return;
        }

        if (!minecraft.field_1687.method_27983().method_29177().equals(FreaPortalGunMod.MOON_DIMENSION_ID)) {
            return;
        }

        if (!MoonSkyRenderer.isDimensionHookInvoked()) {
            MoonSkyRenderer.renderFallback(context);
        }
    }

    /**
     * Per-frame entry point: it draws moon extras, prunes expired effects, then draws portal
     * frames, shot beams and opening bursts in that order.
     */
    private static void renderPortalFxLayer(WorldRenderContext context) {
        class_310 minecraft = class_310.method_1551();
        // Without a world, pose stack or camera there is nothing to draw against.
        if (minecraft.field_1687 == null || context.matrixStack() == null || context.camera() == null) {
            return;
        }

        renderMoonSkyFallback(context);
        MoonSkyRenderer.renderPlanetOverlay(context);

        // The moon passes above run even when no buffer source is available; the vertex-based
        // effects below need one.
        class_4597 consumers = context.consumers();
        if (consumers == null) {
            return;
        }

        class_4587 poseStack = context.matrixStack();
        class_243 cameraPos = context.camera().method_19326();
        float tickDelta = context.tickCounter().method_60637(true);
        // Fractional world time, so animation and effect ages move smoothly between ticks.
        double time = minecraft.field_1687.method_8510() + tickDelta;

        // Pruning here keeps both lists bounded even when no effects are drawn.
        cleanupFx(time);

        for (class_1297 entity : minecraft.field_1687.method_18112()) {
            // Only portals whose tag carries the mod's prefix get a frame; any other portal entity
            // is left alone.
            if (!(entity instanceof Portal portal) || !isOurPortal(portal)) {
                continue;
            }

            // Portals more than 280 blocks away are skipped; comparing squared distances avoids a
            // square root.
            if (portal.getOriginPos().method_1025(cameraPos) > (280.0 * 280.0)) {
                continue;
            }

            renderPortalRim(portal, poseStack, consumers, cameraPos, time, tickDelta);
        }

        renderShotBeams(poseStack, consumers, cameraPos, time);
        renderOpeningBursts(poseStack, consumers, cameraPos, time);
    }

    /**
     * Draws each live shot as a glowing projectile that travels from start to end, trailing a
     * tail, with a short flash at the end point.
     */
    private static void renderShotBeams(class_4587 poseStack, class_4597 consumers, class_243 cameraPos, double time) {
        if (SHOT_BEAMS.isEmpty()) {
            return;
        }

        class_4588 beamConsumer = consumers.getBuffer(class_1921.method_23580(WHITE_TEXTURE));
        poseStack.method_22903();
        // Shifting by the negative camera position lets world coordinates be passed straight to
        // the vertices; the matching pop comes after the loop.
        poseStack.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f poseMatrix = pose.method_23761();
        Matrix3f normalMatrix = pose.method_23762();

        for (ShotBeamFx fx : SHOT_BEAMS) {
            double age = time - fx.bornTick;
            // Effects stamped in the future by clock jumps, and those past their lifetime but not
            // yet pruned, are skipped.
            if (age < 0.0 || age > SHOT_LIFETIME_TICKS) {
                continue;
            }

            class_243 start = fx.start;
            class_243 end = fx.end;
            class_243 direction = end.method_1020(start);
            // A zero-length shot has no direction to draw along.
            if (direction.method_1027() < 1.0e-6) {
                continue;
            }

            class_243 dirNorm = direction.method_1029();
            double distance = direction.method_1033();
            // Travel time scales with distance at 52 blocks per tick, clamped to 2.2..9 ticks: 26
            // blocks gives 0.5, raised to 2.2; 260 blocks gives 5; 520 blocks gives 10, capped at
            // 9.
            double flightTicks = class_3532.method_15363((float) (distance / 52.0), 2.2F, (float) SHOT_LIFETIME_TICKS);
            // Progress along the path, held at 1 once the projectile has arrived, so it then waits
            // at the end point while fading.
            double t = class_3532.method_15363((float) (age / flightTicks), 0.0F, 1.0F);
            double fade = 1.0 - t;

            class_243 pos = start.method_35590(end, t);

            // Vector from the projectile to the camera, used to turn the quads toward the viewer;
            // if the camera sits on the projectile, the reversed travel direction stands in.
            class_243 viewNormal = cameraPos.method_1020(pos);
            if (viewNormal.method_1027() < 1.0e-6) {
                viewNormal = dirNorm.method_1021(-1.0);
            }
            viewNormal = viewNormal.method_1029();

            // Strip width runs across both the travel direction and the view line; if the two are
            // parallel, world up and then world X are tried so the width is never zero.
            class_243 side = dirNorm.method_1036(viewNormal);
            if (side.method_1027() < 1.0e-6) {
                side = dirNorm.method_1036(new class_243(0.0, 1.0, 0.0));
                if (side.method_1027() < 1.0e-6) {
                    side = dirNorm.method_1036(new class_243(1.0, 0.0, 0.0));
                }
            }
            side = side.method_1029();

            // Completes the basis so the billboards lie in the plane facing the camera.
            class_243 up = side.method_1036(viewNormal).method_1029();
            class_243 primary = fx.blue ? new class_243(0.22, 0.68, 1.0) : new class_243(1.0, 0.59, 0.14);
            class_243 accent = fx.blue ? new class_243(0.84, 0.97, 1.0) : new class_243(1.0, 0.86, 0.56);

            // The tail shrinks as the shot fades: 1.3 blocks at launch, 0.35 at arrival.
            double tailLength = 0.35 + 0.95 * fade;
            class_243 tailStart = pos.method_1020(dirNorm.method_1021(tailLength));

            // Two wide translucent strips in crossing planes make a glow, and a narrow bright
            // accent strip forms the core.
            drawBeamStrip(beamConsumer, poseMatrix, normalMatrix, tailStart, pos, side, 0.12, primary, 0.24 * fade);
            drawBeamStrip(beamConsumer, poseMatrix, normalMatrix, tailStart, pos, up, 0.09, primary, 0.18 * fade);
            drawBeamStrip(beamConsumer, poseMatrix, normalMatrix, tailStart, pos, side, 0.05, accent, 0.65 * fade);

            double orbGlowRadius = 0.19 + 0.13 * fade;
            double orbCoreRadius = orbGlowRadius * 0.52;
            // Glow orb with radius 0.32 at launch down to 0.19 at arrival, plus an opaque core at
            // 52% of that.
            drawBillboard(beamConsumer, poseMatrix, normalMatrix, pos, side, up, viewNormal, orbGlowRadius, primary, 0.48 + 0.20 * fade);
            drawBillboard(beamConsumer, poseMatrix, normalMatrix, pos, side, up, viewNormal, orbCoreRadius, accent, 0.95);

            // Over the last 8% of the path a flash at the end point grows from radius 0.20 to 0.44
            // while fading to zero; at t=0.96 impactAlpha is 0.5.
            if (t > 0.92) {
                double impactAlpha = (t - 0.92) / 0.08;
                drawBillboard(beamConsumer, poseMatrix, normalMatrix, end, side, up, viewNormal, 0.20 + 0.24 * impactAlpha, accent, 0.50 * (1.0 - impactAlpha));
            }
        }

        poseStack.method_22909();
    }

    /**
     * Draws each opening pulse as two camera-facing discs plus a ring that expand and fade at the
     * portal's centre.
     */
    private static void renderOpeningBursts(class_4587 poseStack, class_4597 consumers, class_243 cameraPos, double time) {
        if (OPENING_PULSES.isEmpty()) {
            return;
        }

        class_4588 consumer = consumers.getBuffer(class_1921.method_23580(WHITE_TEXTURE));
        poseStack.method_22903();
        poseStack.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f poseMatrix = pose.method_23761();
        Matrix3f normalMatrix = pose.method_23762();

        for (OpeningPulseFx pulse : OPENING_PULSES) {
            double age = time - pulse.bornTick;
            if (age < 0.0 || age > OPENING_PULSE_LIFETIME_TICKS) {
                continue;
            }

            // Unlike shots, progress here is linear over the full pulse lifetime.
            double t = age / OPENING_PULSE_LIFETIME_TICKS;
            double fade = 1.0 - t;
            class_243 center = pulse.center;
            class_243 cameraNormal = cameraPos.method_1020(center);
            // If the camera is at the centre, any fixed normal will do; world up is used.
            if (cameraNormal.method_1027() < 1.0e-6) {
                cameraNormal = new class_243(0.0, 1.0, 0.0);
            }
            cameraNormal = cameraNormal.method_1029();

            // Crossing with world up gives a horizontal right vector; when looking straight up or
            // down that is zero, so world X is used instead.
            class_243 right = cameraNormal.method_1036(new class_243(0.0, 1.0, 0.0));
            if (right.method_1027() < 1.0e-6) {
                right = cameraNormal.method_1036(new class_243(1.0, 0.0, 0.0));
            }
            right = right.method_1029();
            class_243 up = right.method_1036(cameraNormal).method_1029();

            class_243 primary = pulse.blue ? new class_243(0.22, 0.70, 1.0) : new class_243(1.0, 0.58, 0.14);
            class_243 accent = pulse.blue ? new class_243(0.88, 0.99, 1.0) : new class_243(1.0, 0.90, 0.60);

            // Radius eases out from 0.45 to 3.25: at t=0.5, fade 0.5 gives 0.45 + 0.75 × 2.8 =
            // 2.55.
            double burstRadius = 0.45 + (1.0 - Math.pow(fade, 2.0)) * 2.8;
            drawBillboard(consumer, poseMatrix, normalMatrix, center, right, up, cameraNormal, burstRadius, primary, 0.30 * fade);
            drawBillboard(consumer, poseMatrix, normalMatrix, center, right, up, cameraNormal, burstRadius * 0.62, accent, 0.55 * fade);

            // The ring is built around the origin, so its pose is moved to the centre.
            Matrix4f centerMatrix = new Matrix4f(poseMatrix).translate((float) center.field_1352, (float) center.field_1351, (float) center.field_1350);
            // Ring of constant width from 62% to 95% of the burst radius, reusing the normal
            // matrix because translation does not affect normals.
            drawRimBand(consumer, centerMatrix, normalMatrix, right, up, cameraNormal, burstRadius * 0.62, burstRadius * 0.62, burstRadius * 0.95, burstRadius * 0.95, accent, 0.44 * fade, 0.0);
        }

        poseStack.method_22909();
    }

    /**
     * Removes effects more than one tick past their lifetime; the extra tick keeps them until the
     * draw loop has already stopped showing them.
     */
    private static void cleanupFx(double time) {
        Iterator<ShotBeamFx> iterator = SHOT_BEAMS.iterator();
        while (iterator.hasNext()) {
            ShotBeamFx fx = iterator.next();
            if (time - fx.bornTick > SHOT_LIFETIME_TICKS + 1.0) {
                iterator.remove();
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
     * Mod portals are recognised only by the tag prefix; a null tag means the portal is not one of
     * them.
     */
    private static boolean isOurPortal(Portal portal) {
        return portal.portalTag != null && portal.portalTag.startsWith("litewers_portal_gun:");
    }

    /**
     * Blue portals use a longer prefix; any other tagged portal of the mod is coloured orange.
     */
    private static boolean isBluePortal(Portal portal) {
        return portal.portalTag != null && portal.portalTag.startsWith("litewers_portal_gun:blue:");
    }

    /**
     * Draws a three-layer pixelated glowing frame on the camera side of one portal, plus a flicker
     * of cells while the portal is newly spawned.
     */
    private static void renderPortalRim(Portal portal, class_4587 poseStack, class_4597 consumers, class_243 cameraPos, double time, float tickDelta) {
        boolean bluePortal = isBluePortal(portal);
        class_243 basePrimary = bluePortal ? new class_243(0.16, 0.62, 1.0) : new class_243(1.0, 0.56, 0.09);
        class_243 baseAccent = bluePortal ? new class_243(0.78, 0.95, 1.0) : new class_243(1.0, 0.87, 0.52);

        class_243 axisW = portal.getAxisW().method_1029();
        class_243 axisH = portal.getAxisH().method_1029();
        class_243 normal = portal.getNormal().method_1029();
        class_243 center = portal.getOriginPos();

        // Opening progress over the portal's first 8 ticks of age, then eased out with a cubic: at
        // 4 ticks the raw value 0.5 becomes 1 − 0.5³ = 0.875, so opening is 0.125.
        float open = class_3532.method_15363((portal.field_6012 + tickDelta) / 8.0F, 0.0F, 1.0F);
        open = 1.0F - (float) Math.pow(1.0F - open, 3.0);
        double opening = 1.0 - open;

        double halfW = portal.getWidth() * 0.5;
        double halfH = portal.getHeight() * 0.5;
        // The frame sits just inside the portal edge, with minimum half sizes so tiny portals
        // still get a visible frame.
        double outerW = Math.max(0.06, halfW - 0.01);
        double outerH = Math.max(0.12, halfH - 0.01);

        double openAlpha = 0.25 + 0.75 * open;
        // Pulse swings between 0.44 and 1.0; the entity id offsets the phase so neighbouring
        // portals do not throb in step.
        double pulse = 0.72 + 0.28 * Math.sin(time * 0.17 + portal.method_5628() * 0.81);
        double chromaPhase = time * 0.085 + portal.method_5628() * 0.19;
        // Three colour streams sampled at different phase offsets, then blended with the fixed
        // palette and white for the three frame layers.
        class_243 flowA = animatedRimColor(bluePortal, chromaPhase, 0.0);
        class_243 flowB = animatedRimColor(bluePortal, chromaPhase, 1.35);
        class_243 flowC = animatedRimColor(bluePortal, chromaPhase, 2.55);
        class_243 primary = mixColor(basePrimary, flowA, 0.62);
        class_243 accent = mixColor(baseAccent, flowB, 0.66);
        class_243 hot = mixColor(flowC, new class_243(1.0, 1.0, 1.0), 0.34);

        // The sign of the camera's offset along the portal normal picks the face toward the
        // viewer, so the frame is drawn on the visible side.
        double side = cameraPos.method_1020(center).method_1026(normal);
        double sign = side >= 0.0 ? 1.0 : -1.0;
        class_243 faceNormal = normal.method_1021(sign);

        poseStack.method_22903();
        // Translating to the portal centre relative to the camera lets all frame geometry be
        // expressed in portal-local coordinates.
        poseStack.method_22904(center.field_1352 - cameraPos.field_1352, center.field_1351 - cameraPos.field_1351, center.field_1350 - cameraPos.field_1350);

        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f poseMatrix = pose.method_23761();
        Matrix3f normalMatrix = pose.method_23762();

        class_4588 glow = consumers.getBuffer(class_1921.method_23689(WHITE_TEXTURE));

        // Each layer is pushed a few thousandths of a block further toward the camera so stacked
        // layers do not flicker against each other or the portal surface.
        double base = 0.010 * sign;
        double baseThickness = 0.055 + 0.014 * pulse;
        baseThickness *= (0.72 + 0.28 * open);
        // Thickness grows with pulse and opening, but never exceeds 60% of the smaller half
        // extent, so thin portals are not filled solid.
        baseThickness = Math.min(baseThickness, Math.min(outerW, outerH) * 0.60);

        // Three nested frames, each inset and thinner than the last, with colour flow running in
        // alternating directions; blue and orange portals flow opposite ways.
        drawPixelFrame(glow, poseMatrix, normalMatrix, axisW, axisH, faceNormal, outerW, outerH, baseThickness, primary, accent, (0.88 + 0.10 * pulse) * openAlpha, base, time * (bluePortal ? 0.75 : -0.75));
        drawPixelFrame(glow, poseMatrix, normalMatrix, axisW, axisH, faceNormal, outerW - baseThickness * 0.60, outerH - baseThickness * 0.60, baseThickness * 0.62, accent, hot, (0.56 + 0.12 * pulse) * openAlpha, base + 0.0035 * sign, time * (bluePortal ? -0.92 : 0.92));
        drawPixelFrame(glow, poseMatrix, normalMatrix, axisW, axisH, faceNormal, outerW - baseThickness * 1.10, outerH - baseThickness * 1.10, baseThickness * 0.44, hot, primary, (0.32 + 0.08 * pulse) * openAlpha, base + 0.0060 * sign, time * (bluePortal ? 1.16 : -1.16));

        // The flicker runs only while the opening easing is still in progress and fades with it.
        if (opening > 0.001) {
            drawPixelOpeningFlash(glow, poseMatrix, normalMatrix, axisW, axisH, faceNormal, outerW - baseThickness * 1.65, outerH - baseThickness * 1.75, opening, mixColor(primary, hot, 0.40), 0.40 * opening, base + 0.0080 * sign, time * 2.2);
        }

        poseStack.method_22909();
    }

    /**
     * Lays a rectangular frame of separate square cells along the top, bottom and both sides,
     * colouring each cell from a travelling sine so colour appears to flow around the frame.
     */
    private static void drawPixelFrame(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 axisW, class_243 axisH, class_243 normal, double halfW, double halfH, double thickness, class_243 colorA, class_243 colorB, double alpha, double depth, double phase) {
        // Frames too small, too thin or too faint to be seen are skipped.
        if (halfW <= 0.01 || halfH <= 0.01 || thickness <= 0.003 || alpha <= 0.001) {
            return;
        }

        // Half the band thickness, capped just below the smaller half extent so opposite bands
        // cannot cross.
        double frameHalf = Math.min(thickness * 0.5, Math.min(halfW, halfH) * 0.95);
        // Cells are about 0.075 blocks long, with at least 10 across and 14 down: half width 0.49
        // gives round(0.98 / 0.075) = 13 cells of about 0.0754.
        int xSteps = Math.max(10, (int) Math.round((halfW * 2.0) / 0.075));
        int ySteps = Math.max(14, (int) Math.round((halfH * 2.0) / 0.075));
        double xStep = (halfW * 2.0) / xSteps;
        double yStep = (halfH * 2.0) / ySteps;
        double topY = halfH - frameHalf;
        double sideX = halfW - frameHalf;

        for (int i = 0; i < xSteps; i++) {
            double x = -halfW + (i + 0.5) * xStep;
            double flow = 0.5 + 0.5 * Math.sin(phase + i * 0.56);
            class_243 color = mixColor(colorA, colorB, flow);
            double localAlpha = alpha * (0.72 + 0.28 * flow);
            // Half sizes of 0.49 of a step and 0.96 of the band leave thin gaps between cells,
            // giving the pixelated look; the bottom row is slightly dimmer.
            drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal, x, topY, xStep * 0.49, frameHalf * 0.96, depth, color, localAlpha);
            drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal, x, -topY, xStep * 0.49, frameHalf * 0.96, depth, color, localAlpha * 0.95);
        }

        for (int i = 0; i < ySteps; i++) {
            double y = -halfH + (i + 0.5) * yStep;
            // Side cells use a different speed and offset from the top and bottom, so the flow
            // does not line up at the corners.
            double flow = 0.5 + 0.5 * Math.sin(phase * 1.2 + i * 0.48 + 1.2);
            class_243 color = mixColor(colorA, colorB, flow);
            double localAlpha = alpha * (0.68 + 0.32 * flow);
            drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal, sideX, y, frameHalf * 0.96, yStep * 0.49, depth, color, localAlpha);
            drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal, -sideX, y, frameHalf * 0.96, yStep * 0.49, depth, color, localAlpha * 0.95);
        }
    }

    /**
     * Fills a shrinking rectangle of cells, leaving out those where a moving sine pattern is low,
     * to make a flickering fill while the portal opens.
     */
    private static void drawPixelOpeningFlash(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 axisW, class_243 axisH, class_243 normal, double halfW, double halfH, double opening, class_243 color, double alpha, double depth, double phase) {
        if (halfW <= 0.01 || halfH <= 0.01 || opening <= 0.001 || alpha <= 0.001) {
            return;
        }

        // The flash area scales from full size when opening is 1 down to 22% as opening reaches 0.
        double spread = 0.22 + opening * 0.78;
        double flashW = halfW * spread;
        double flashH = halfH * spread;
        // Cells of about 0.12 blocks, at least 4 columns and 6 rows.
        int cols = Math.max(4, (int) Math.round((flashW * 2.0) / 0.12));
        int rows = Math.max(6, (int) Math.round((flashH * 2.0) / 0.12));
        double cellW = (flashW * 2.0) / cols;
        double cellH = (flashH * 2.0) / rows;

        for (int cy = 0; cy < rows; cy++) {
            double y = -flashH + (cy + 0.5) * cellH;
            for (int cx = 0; cx < cols; cx++) {
                double x = -flashW + (cx + 0.5) * cellW;
                double noise = 0.5 + 0.5 * Math.sin(phase + cx * 0.9 + cy * 1.3);
                // Cells whose pattern value is under 0.46 are skipped, so just over half the grid
                // is lit at any moment.
                if (noise < 0.46) {
                    continue;
                }

                double localAlpha = alpha * noise * (0.55 + 0.45 * opening);
                drawPixelCell(consumer, poseMatrix, normalMatrix, axisW, axisH, normal, x, y, cellW * 0.44, cellH * 0.44, depth, color, localAlpha);
            }
        }
    }

    /**
     * Builds one axis-aligned rectangle in the portal plane, offset along the normal by depth, and
     * emits it as a quad.
     */
    private static void drawPixelCell(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 axisW, class_243 axisH, class_243 normal, double localX, double localY, double halfCellW, double halfCellH, double depth, class_243 color, double alpha) {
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
     * Emits a flat strip from start to end whose width runs along the given axis, 2 × width
     * across.
     */
    private static void drawBeamStrip(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 start, class_243 end, class_243 axis, double width, class_243 color, double alpha) {
        class_243 offset = axis.method_1029().method_1021(width);
        class_243 p1 = start.method_1019(offset);
        class_243 p2 = start.method_1020(offset);
        class_243 p3 = end.method_1020(offset);
        class_243 p4 = end.method_1019(offset);
        // The quad normal comes from its edges; if they are degenerate, the axis itself is used.
        class_243 normal = p2.method_1020(p1).method_1036(p4.method_1020(p1));
        if (normal.method_1027() < 1.0e-6) {
            normal = axis;
        }
        normal = normal.method_1029();
        emitQuad(consumer, poseMatrix, normalMatrix, p1, p2, p3, p4, normal, color, alpha);
    }

    /**
     * Emits a square quad of side 2 × radius centred on the point and spanned by the two
     * normalised axes.
     */
    private static void drawBillboard(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 center, class_243 axisW, class_243 axisH, class_243 normal, double radius, class_243 color, double alpha) {
        class_243 w = axisW.method_1029().method_1021(radius);
        class_243 h = axisH.method_1029().method_1021(radius);

        class_243 p1 = center.method_1019(w).method_1019(h);
        class_243 p2 = center.method_1020(w).method_1019(h);
        class_243 p3 = center.method_1020(w).method_1020(h);
        class_243 p4 = center.method_1019(w).method_1020(h);

        emitQuad(consumer, poseMatrix, normalMatrix, p1, p2, p3, p4, normal, color, alpha);
    }

    /**
     * Emits a closed elliptical ring as SEGMENTS quads, each joining two outer and two inner
     * points at consecutive angles.
     */
    private static void drawRimBand(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 axisW, class_243 axisH, class_243 normal, double innerRx, double innerRy, double outerRx, double outerRy, class_243 color, double alpha, double depth) {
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
     * Same ring as drawRimBand, but each segment's colour and alpha follow a sine around the ring
     * with a faint white sparkle; frequency sets how many colour waves fit around it.
     */
    private static void drawRimBandFlow(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 axisW, class_243 axisH, class_243 normal, double innerRx, double innerRy, double outerRx, double outerRy, class_243 colorA, class_243 colorB, double alpha, double depth, double phase, double frequency) {
        for (int i = 0; i < SEGMENTS; i++) {
            double t = i / (double) SEGMENTS;
            double a0 = (Math.PI * 2.0 * i) / SEGMENTS;
            double a1 = (Math.PI * 2.0 * (i + 1)) / SEGMENTS;

            class_243 o0 = ellipse(axisW, axisH, normal, outerRx, outerRy, a0, depth);
            class_243 o1 = ellipse(axisW, axisH, normal, outerRx, outerRy, a1, depth);
            class_243 i1 = ellipse(axisW, axisH, normal, innerRx, innerRy, a1, depth);
            class_243 i0 = ellipse(axisW, axisH, normal, innerRx, innerRy, a0, depth);

            double flow = 0.5 + 0.5 * Math.sin((t * frequency * Math.PI * 2.0) + phase);
            double sparkle = 0.5 + 0.5 * Math.sin((t * (frequency * 2.1) * Math.PI * 2.0) - (phase * 1.45));
            class_243 color = mixColor(colorA, colorB, flow);
            // Sparkle lightens the colour toward white by at most 14%.
            color = mixColor(color, new class_243(1.0, 1.0, 1.0), sparkle * 0.14);
            double localAlpha = alpha * (0.66 + 0.34 * flow);

            emitQuad(consumer, poseMatrix, normalMatrix, o0, o1, i1, i0, normal, color, localAlpha);
        }
    }

    /**
     * Emits three short curved trails spaced 2.1 radians apart, each spanning a fifth of π in 22
     * segments, fading from the head at angleBase back along the trail.
     */
    private static void drawArcSweep(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 axisW, class_243 axisH, class_243 normal, double rx, double ry, class_243 color, double angleBase, double alpha, double depth) {
        double arcLen = Math.PI * 0.2;
        int segments = 22;

        for (int arc = 0; arc < 3; arc++) {
            double offset = angleBase + arc * 2.1;
            for (int i = 0; i < segments; i++) {
                double t0 = i / (double) segments;
                double t1 = (i + 1) / (double) segments;
                double a0 = offset - arcLen * t0;
                double a1 = offset - arcLen * t1;

                // The trail sits just outside the given ellipse radii, a little over 0.03 blocks
                // wide.
                class_243 o0 = ellipse(axisW, axisH, normal, rx + 0.042, ry + 0.048, a0, depth);
                class_243 o1 = ellipse(axisW, axisH, normal, rx + 0.042, ry + 0.048, a1, depth);
                class_243 i1 = ellipse(axisW, axisH, normal, rx + 0.010, ry + 0.014, a1, depth);
                class_243 i0 = ellipse(axisW, axisH, normal, rx + 0.010, ry + 0.014, a0, depth);

                emitQuad(consumer, poseMatrix, normalMatrix, o0, o1, i1, i0, normal, color, alpha * (1.0 - t0));
            }
        }
    }

    /**
     * Draws one ring that shrinks from 2.3 times the given radii when opening is 0 to 1 times when
     * it is 1, with alpha min(0.88, 1.25 × opening).
     */
    private static void drawOpeningShockwave(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 axisW, class_243 axisH, class_243 normal, double rx, double ry, class_243 color, double opening, double depth) {
        double ring = 1.0 + (1.0 - opening) * 1.3;
        double outerRx = rx * ring;
        double outerRy = ry * ring;
        double innerRx = outerRx - (0.10 + opening * 0.06);
        double innerRy = outerRy - (0.12 + opening * 0.07);
        double alpha = Math.min(0.88, opening * 1.25);
        drawRimBand(consumer, poseMatrix, normalMatrix, axisW, axisH, normal, innerRx, innerRy, outerRx, outerRy, color, alpha, depth);
    }

    /**
     * Draws three concentric wavy rings, each wider and fainter than the last, whose five-lobed
     * wobble is scaled by opening and moves with time.
     */
    private static void drawRealityLens(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 axisW, class_243 axisH, class_243 normal, double rx, double ry, class_243 color, double opening, double time, double depth) {
        int layers = 3;
        for (int layer = 0; layer < layers; layer++) {
            double phase = time * (4.2 + layer * 1.1);
            double wobble = 0.03 * opening * (1.0 - layer * 0.2);
            double innerRx = rx * (0.60 + layer * 0.10);
            double innerRy = ry * (0.60 + layer * 0.10);
            double outerRx = innerRx + 0.085 + opening * 0.08;
            double outerRy = innerRy + 0.095 + opening * 0.09;
            double alpha = opening * (0.26 - layer * 0.05);

            for (int i = 0; i < SEGMENTS; i++) {
                double a0 = (Math.PI * 2.0 * i) / SEGMENTS;
                double a1 = (Math.PI * 2.0 * (i + 1)) / SEGMENTS;
                double wave0 = 1.0 + wobble * Math.sin(a0 * 5.0 + phase);
                double wave1 = 1.0 + wobble * Math.sin(a1 * 5.0 + phase);

                // Layers step further along the normal by depth's sign; when depth is zero, signum
                // gives zero and all layers share one plane.
                class_243 o0 = ellipse(axisW, axisH, normal, outerRx * wave0, outerRy * wave0, a0, depth + layer * 0.002 * Math.signum(depth));
                class_243 o1 = ellipse(axisW, axisH, normal, outerRx * wave1, outerRy * wave1, a1, depth + layer * 0.002 * Math.signum(depth));
                class_243 i1 = ellipse(axisW, axisH, normal, innerRx * wave1, innerRy * wave1, a1, depth + layer * 0.002 * Math.signum(depth));
                class_243 i0 = ellipse(axisW, axisH, normal, innerRx * wave0, innerRy * wave0, a0, depth + layer * 0.002 * Math.signum(depth));

                emitQuad(consumer, poseMatrix, normalMatrix, o0, o1, i1, i0, normal, color, alpha);
            }
        }
    }

    /**
     * Point on an ellipse spanned by the two axes, lifted along the normal by depth.
     */
    private static class_243 ellipse(class_243 axisW, class_243 axisH, class_243 normal, double rx, double ry, double angle, double depth) {
        return axisW.method_1021(Math.cos(angle) * rx)
            .method_1019(axisH.method_1021(Math.sin(angle) * ry))
            .method_1019(normal.method_1021(depth));
    }

    /**
     * Blends three palette colours with two sines of different rates, so the result drifts without
     * repeating quickly; the blend toward the lightest colour is capped at 72%.
     */
    private static class_243 animatedRimColor(boolean bluePortal, double phase, double offset) {
        if (bluePortal) {
            class_243 c1 = new class_243(0.09, 0.50, 1.0);
            class_243 c2 = new class_243(0.20, 0.86, 1.0);
            class_243 c3 = new class_243(0.82, 0.99, 1.0);

            double t1 = 0.5 + 0.5 * Math.sin(phase + offset);
            double t2 = 0.5 + 0.5 * Math.sin((phase * 1.41) + offset + 1.18);
            return mixColor(mixColor(c1, c2, t1), c3, t2 * 0.72);
        }

        class_243 c1 = new class_243(0.98, 0.42, 0.04);
        class_243 c2 = new class_243(1.0, 0.64, 0.16);
        class_243 c3 = new class_243(1.0, 0.88, 0.58);

        double t1 = 0.5 + 0.5 * Math.sin(phase + offset);
        double t2 = 0.5 + 0.5 * Math.sin((phase * 1.37) + offset + 1.04);
        return mixColor(mixColor(c1, c2, t1), c3, t2 * 0.72);
    }

    /**
     * Linear blend from a to b, with t clamped to [0, 1] so overshoot cannot push a channel past
     * either colour.
     */
    private static class_243 mixColor(class_243 a, class_243 b, double t) {
        double k = class_3532.method_15363((float) t, 0.0F, 1.0F);
        return new class_243(
            a.field_1352 + (b.field_1352 - a.field_1352) * k,
            a.field_1351 + (b.field_1351 - a.field_1351) * k,
            a.field_1350 + (b.field_1350 - a.field_1350) * k
        );
    }

    /**
     * Converts colour and alpha from unit floats to 0..255 by clamping and truncating (0.59 gives
     * 150), then emits four corners in the order given with UVs covering the whole texture.
     */
    private static void emitQuad(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 p1, class_243 p2, class_243 p3, class_243 p4, class_243 normal, class_243 color, double alpha) {
        int r = (int) (class_3532.method_15363((float) color.field_1352, 0.0F, 1.0F) * 255.0F);
        int g = (int) (class_3532.method_15363((float) color.field_1351, 0.0F, 1.0F) * 255.0F);
        int b = (int) (class_3532.method_15363((float) color.field_1350, 0.0F, 1.0F) * 255.0F);
        int a = (int) (class_3532.method_15363((float) alpha, 0.0F, 1.0F) * 255.0F);

        vertex(consumer, poseMatrix, normalMatrix, p1, normal, r, g, b, a, 0.0F, 1.0F);
        vertex(consumer, poseMatrix, normalMatrix, p2, normal, r, g, b, a, 1.0F, 1.0F);
        vertex(consumer, poseMatrix, normalMatrix, p3, normal, r, g, b, a, 1.0F, 0.0F);
        vertex(consumer, poseMatrix, normalMatrix, p4, normal, r, g, b, a, 0.0F, 0.0F);
    }

    /**
     * Writes one vertex: pose-transformed position, colour, UV, a fixed overlay and light value,
     * and the normal.
     */
    private static void vertex(class_4588 consumer, Matrix4f poseMatrix, Matrix3f normalMatrix, class_243 pos, class_243 normal, int r, int g, int b, int a, float u, float v) {
        consumer.method_22918(poseMatrix, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350)
            .method_1336(r, g, b, a)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(15728880)
            .method_22914((float) normal.field_1352, (float) normal.field_1351, (float) normal.field_1350);
    }

    /**
     * One shot effect: path end points, colour choice and the world tick when it arrived.
     */
    private record ShotBeamFx(class_243 start, class_243 end, boolean blue, double bornTick) {
    }

    /**
     * One opening pulse: centre, colour choice and the world tick when it arrived.
     */
    private record OpeningPulseFx(class_243 center, boolean blue, double bornTick) {
    }
}
