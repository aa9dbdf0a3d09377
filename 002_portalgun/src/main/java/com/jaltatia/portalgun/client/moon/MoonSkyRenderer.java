/*
 * Draws the sky of a moon dimension: a fixed field of twinkling stars, a drifting sun with
 * additive bloom, and a separate blocky, spinning Earth built from a 48 by 48 grid of
 * noise-generated cells. render and renderFallback run the same star-and-sun pass.
 * renderPlanetOverlay draws only the Earth, and only when the world id equals
 * FreaPortalGunMod.MOON_DIMENSION_ID. Each entry point copies the current pose matrix with its
 * translation zeroed, sets blend and depth state, calls the draw helpers, then restores that
 * state. The star pass hides stars in a square around the Earth, recomputing the Earth's frame
 * with the same rotation drawEarth uses, and static flags record whether render has run and
 * whether each path has logged yet.
 */
package com.jaltatia.portalgun.client.moon;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Implements the Fabric sky renderer interface, so render is the per-frame hook; every other
 * member is static, so the flags and star table are shared by all instances.
 */
public class MoonSkyRenderer implements DimensionRenderingRegistry.SkyRenderer {
    /**
     * Every frame loops over all stars twice, once for cores and once for glow.
     */
    private static final int STAR_COUNT = 1900;
    /**
     * Distances from the camera origin for stars, sun and Earth; because these quads do not write
     * depth, draw order decides what covers what, not these distances.
     */
    private static final double STAR_DISTANCE = 128.0;
    private static final double SUN_DISTANCE = 96.0;
    private static final double EARTH_DISTANCE = 88.0;
    /**
     * drawEarth makes three passes over EARTH_GRID squared cells, 2304 for 48.
     */
    private static final int EARTH_GRID = 48;
    /**
     * Half the width of the Earth square; one grid cell spans 2 × 15.2 / 48, about 0.633.
     */
    private static final double EARTH_HALF_SIZE = 15.2;
    /**
     * Lift along the Earth normal per height level; the tallest cells, height 5, rise 0.34 above
     * the plate.
     */
    private static final double EARTH_RELIEF_STEP = 0.068;
    /**
     * With loggedFallback, keeps each path's log message to one line until resetHookState clears
     * it.
     */
    private static boolean loggedActive = false;
    private static boolean loggedFallback = false;
    /**
     * Set on every render call, read by isDimensionHookInvoked and cleared by resetHookState.
     */
    private static boolean dimensionHookInvoked = false;

    /**
     * Built once from a fixed seed, so the star layout is identical on every run.
     */
    private static final Star[] STARS = buildStars();
    /**
     * Sun and Earth directions before their slow turn about the vertical axis; drawStars must use
     * the same EARTH_BASE_NORMAL and rate as drawEarth for its mask to line up.
     */
    private static final class_243 SUN_BASE_NORMAL = new class_243(-0.28, 0.90, 0.34).method_1029();
    private static final class_243 EARTH_BASE_NORMAL = new class_243(0.42, 0.60, -0.68).method_1029();

    @Override
    public void render(WorldRenderContext context) {
        class_4587 matrices = context.matrixStack();
        // Nothing is drawn when the context has no matrix stack or no world.
        if (matrices == null || context.world() == null) return;

        // Marked before drawing so callers polling isDimensionHookInvoked see that this path ran.
        dimensionHookInvoked = true;
        if (!loggedActive) {
            loggedActive = true;
            FreaPortalGunMod.LOGGER.info("MoonSkyRenderer active for world {}", context.world().method_27983().method_29177());
        }

        // Every animation rate below is a multiplier on this time value, so all sky motion follows
        // it.
        float time = context.world().method_8510() + context.tickCounter().method_60637(true);

        matrices.method_22903();

        // Culling is off so quads show whichever way their corners wind; depth testing stays on
        // but writes are off, so later sky quads paint over earlier ones and none hide world
        // geometry drawn afterwards.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Zeroing m30, m31 and m32, the JOML translation column, leaves only rotation, so the sky
        // stays centred on the camera wherever it is.
        Matrix4f currentMatrix = new Matrix4f(matrices.method_23760().method_23761());
        currentMatrix.m30(0f);
        currentMatrix.m31(0f);
        currentMatrix.m32(0f);

        // Stars go first so the sun, drawn afterwards without depth writes, paints over them.
        drawStars(currentMatrix, time);
        drawSun(currentMatrix, time);

        // Each draw helper has already returned the blend function to default, so only the
        // remaining state needs restoring.
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();

        // Pops the entry pushed at the top, keeping the stack balanced.
        matrices.method_22909();
    }

    /**
     * True once render has run since class load or since the last resetHookState.
     */
    public static boolean isDimensionHookInvoked() {
        return dimensionHookInvoked;
    }

    /**
     * Clears the invoked flag and both log-once flags, so the next render or renderFallback logs
     * again.
     */
    public static void resetHookState() {
        dimensionHookInvoked = false;
        loggedActive = false;
        loggedFallback = false;
    }

    /**
     * Same pass as render, but it neither sets dimensionHookInvoked nor touches loggedActive, so
     * running it does not mark the dimension hook as active.
     */
    public static void renderFallback(WorldRenderContext context) {
        class_4587 matrices = context.matrixStack();
        if (matrices == null || context.world() == null) return;

        if (!loggedFallback) {
            loggedFallback = true;
            FreaPortalGunMod.LOGGER.info("MoonSkyRenderer fallback active for world {}", context.world().method_27983().method_29177());
        }

        float time = context.world().method_8510() + context.tickCounter().method_60637(true);

        matrices.method_22903();

        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        Matrix4f currentMatrix = new Matrix4f(matrices.method_23760().method_23761());
        currentMatrix.m30(0f);
        currentMatrix.m31(0f);
        currentMatrix.m32(0f);

        drawStars(currentMatrix, time);
        drawSun(currentMatrix, time);

        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();

        matrices.method_22909();
    }

    /**
     * Draws the Earth in its own pass, apart from the stars and sun.
     */
    public static void renderPlanetOverlay(WorldRenderContext context) {
        class_4587 matrices = context.matrixStack();
        if (matrices == null || context.world() == null) return;

        // Returns for every world except the moon dimension, so callers need not check first.
        if (!context.world().method_27983().method_29177().equals(FreaPortalGunMod.MOON_DIMENSION_ID)) return;

        float time = context.world().method_8510() + context.tickCounter().method_60637(true);

        matrices.method_22903();

        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        Matrix4f currentMatrix = new Matrix4f(matrices.method_23760().method_23761());
        currentMatrix.m30(0f);
        currentMatrix.m31(0f);
        currentMatrix.m32(0f);

        drawEarth(currentMatrix, time);

        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();

        matrices.method_22909();
    }

    /**
     * Draws the stars in two batches: a small quad per visible star with default blending, then
     * additive glow quads for stars with positive glow. Both loops skip stars near or below the
     * horizon and stars inside the Earth mask, and they must apply the same tests or a halo would
     * appear without its star.
     */
    private static void drawStars(Matrix4f matrix, float time) {
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Twinkle runs on time divided by 20; a twinkleSpeed of 0.1 gives a period of 2π / 0.1 ×
        // 20, about 1257 time units.
        float animTime = time / 20f;

        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1576);

        // Rebuilds the Earth's frame with the same base normal, rate 0.00042 and helper as
        // drawEarth; changing one without the other misaligns the mask.
        class_243 earthNormal = rotateAroundY(EARTH_BASE_NORMAL, time * 0.00042f).method_1029();
        class_243 earthRight = orthogonalRight(earthNormal);
        class_243 earthUp = earthRight.method_1036(earthNormal).method_1029();
        class_243 earthCenter = earthNormal.method_1021(EARTH_DISTANCE);
        // Keep a wider buffer so stars are fully clipped before reaching the Earth silhouette.
        double earthMaskHalf = EARTH_HALF_SIZE * 1.12;

        for (Star star : STARS) {
            class_243 dir = new class_243(star.x, star.y, star.z);
            // Stars whose y component is 0.03 or less are skipped, so none sit at or below the
            // horizon.
            if (dir.field_1351 <= 0.03) {
                continue;
            }

            class_243 starCenter = dir.method_1021(STAR_DISTANCE);
            // px, py and pz place the star relative to the Earth's centre along earthRight,
            // earthUp and earthNormal; the mask is a square in that frame and applies only where
            // pz is positive.
            class_243 toStar = starCenter.method_1020(earthCenter);
            double px = toStar.method_1026(earthRight);
            double py = toStar.method_1026(earthUp);
            double pz = toStar.method_1026(earthNormal);
            // Hide stars that overlap or sit behind the Earth so none render on top of it.
            if (pz > 0.0 && Math.abs(px) <= earthMaskHalf && Math.abs(py) <= earthMaskHalf) {
                continue;
            }

            // Nearly vertical directions use the x axis as reference so the right vector does not
            // collapse when dir and the reference line up.
            class_243 ref = Math.abs(dir.field_1351) > 0.95 ? new class_243(1.0, 0.0, 0.0) : new class_243(0.0, 1.0, 0.0);
            // twinkle ranges 0.8 to 1.0; it nudges size by 1.008 to 1.02 and colour by 0.98 to
            // 1.0, but scales alpha fully, so alpha 200 dims to 160 at the low point.
            float twinkle = 0.9f + 0.1f * (float) Math.sin(animTime * star.twinkleSpeed + star.twinklePhase);
            float size = star.size * (0.96f + twinkle * 0.06f);
            float colorAmp = 0.9f + twinkle * 0.1f;

            // right and up are scaled to size, so each core quad reaches size on every side of the
            // star's point on the sphere of radius STAR_DISTANCE.
            class_243 right = dir.method_1036(ref).method_1029().method_1021(size);
            class_243 up = right.method_1036(dir).method_1029().method_1021(size);
            class_243 center = dir.method_1021(STAR_DISTANCE);

            class_243 p1 = center.method_1020(right).method_1020(up);
            class_243 p2 = center.method_1020(right).method_1019(up);
            class_243 p3 = center.method_1019(right).method_1019(up);
            class_243 p4 = center.method_1019(right).method_1020(up);

            // Each channel is kept within 0 to 255 before it is written.
            int r = class_3532.method_15340((int) (star.r * colorAmp), 0, 255);
            int g = class_3532.method_15340((int) (star.g * colorAmp), 0, 255);
            int b = class_3532.method_15340((int) (star.b * colorAmp), 0, 255);
            int a = class_3532.method_15340((int) (star.alpha * twinkle), 0, 255);

            vertexColor(buffer, matrix, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350, r, g, b, a);
            vertexColor(buffer, matrix, (float) p2.field_1352, (float) p2.field_1351, (float) p2.field_1350, r, g, b, a);
            vertexColor(buffer, matrix, (float) p3.field_1352, (float) p3.field_1351, (float) p3.field_1350, r, g, b, a);
            vertexColor(buffer, matrix, (float) p4.field_1352, (float) p4.field_1351, (float) p4.field_1350, r, g, b, a);
        }

        // The core batch is drawn before the blend function changes, so cores keep default
        // blending and the glow below adds onto them.
        class_286.method_43433(buffer.method_60800());

        // SRC_ALPHA with ONE adds each glow quad's colour, weighted by alpha, onto what is already
        // there, so overlapping halos brighten rather than hide each other.
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        class_287 glowBuffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        for (Star star : STARS) {
            // Only stars given a glow in buildStars, about 16 percent, get halos.
            if (star.glow <= 0f) {
                continue;
            }

            class_243 dir = new class_243(star.x, star.y, star.z);
            if (dir.field_1351 <= 0.03) {
                continue;
            }

            class_243 starCenter = dir.method_1021(STAR_DISTANCE);
            class_243 toStar = starCenter.method_1020(earthCenter);
            double px = toStar.method_1026(earthRight);
            double py = toStar.method_1026(earthUp);
            double pz = toStar.method_1026(earthNormal);
            if (pz > 0.0 && Math.abs(px) <= earthMaskHalf && Math.abs(py) <= earthMaskHalf) {
                continue;
            }

            class_243 ref = Math.abs(dir.field_1351) > 0.95 ? new class_243(1.0, 0.0, 0.0) : new class_243(0.0, 1.0, 0.0);
            // A narrower range, 0.84 to 1.0, keeps halos steadier than cores.
            float twinkle = 0.92f + 0.08f * (float) Math.sin(animTime * star.twinkleSpeed + star.twinklePhase);

            // Halo size grows with glow: size 0.1, glow 1.0 and full twinkle give 0.1 × 5.5 =
            // 0.55, against 0.1 for the core.
            float bloom = star.size * (3.3f + star.glow * 2.2f) * twinkle;
            class_243 right = dir.method_1036(ref).method_1029().method_1021(bloom);
            class_243 up = right.method_1036(dir).method_1029().method_1021(bloom);
            class_243 center = dir.method_1021(STAR_DISTANCE);

            class_243 p1 = center.method_1020(right).method_1020(up);
            class_243 p2 = center.method_1020(right).method_1019(up);
            class_243 p3 = center.method_1019(right).method_1019(up);
            class_243 p4 = center.method_1019(right).method_1020(up);

            // Alpha peaks at 42 for the outer square and 88 for the inner, since glow and twinkle
            // are at most 1; the upper bounds 72 and 140 only limit them.
            int outerA = class_3532.method_15340((int) (42f * star.glow * twinkle), 0, 72);
            int innerA = class_3532.method_15340((int) (88f * star.glow * twinkle), 0, 140);

            quadColor(glowBuffer, matrix, p1, p2, p3, p4, star.r, star.g, star.b, outerA);

            // The inner square is 52 percent of the outer and brighter, so stacked additively the
            // centre reads hotter.
            class_243 innerRight = right.method_1021(0.52);
            class_243 innerUp = up.method_1021(0.52);
            class_243 q1 = center.method_1020(innerRight).method_1020(innerUp);
            class_243 q2 = center.method_1020(innerRight).method_1019(innerUp);
            class_243 q3 = center.method_1019(innerRight).method_1019(innerUp);
            class_243 q4 = center.method_1019(innerRight).method_1020(innerUp);
            quadColor(glowBuffer, matrix, q1, q2, q3, q4, star.r, star.g, star.b, innerA);
        }
        class_286.method_43433(glowBuffer.method_60800());
        // Back to default blending so later drawing is not additive.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Draws the sun as three nested squares with default blending, then an additive pulsing bloom
     * and three rotating streaks. Its frame comes from SUN_BASE_NORMAL turned about the vertical
     * axis at 0.00025 per unit of time, so the sun drifts around the sky.
     */
    private static void drawSun(Matrix4f matrix, float time) {
        class_243 normal = rotateAroundY(SUN_BASE_NORMAL, time * 0.00025f).method_1029();
        class_243 right = orthogonalRight(normal);
        class_243 up = right.method_1036(normal).method_1029();
        class_243 center = normal.method_1021(SUN_DISTANCE);

        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        // Layers go small to large with half-widths 7.4, 10.2 and 13.5 and alphas 255, 120 and 46;
        // each larger, fainter square blends over the smaller ones, tinting the core.
        quadColor(buffer, matrix, center, right.method_1021(7.4), up.method_1021(7.4), 255, 248, 232, 255);
        quadColor(buffer, matrix, center, right.method_1021(10.2), up.method_1021(10.2), 255, 214, 140, 120);
        quadColor(buffer, matrix, center, right.method_1021(13.5), up.method_1021(13.5), 255, 170, 78, 46);
        class_286.method_43433(buffer.method_60800());

        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        class_287 bloomBuffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        // pulse swings between 0.64 and 1.0, so the outermost bloom's half-width moves between
        // 19.2 and 30.
        float pulse = 0.82f + 0.18f * class_3532.method_15374(time * 0.04f);
        quadColor(bloomBuffer, matrix, center, right.method_1021(18.0 * pulse), up.method_1021(18.0 * pulse), 255, 184, 86, 72);
        quadColor(bloomBuffer, matrix, center, right.method_1021(24.0 * pulse), up.method_1021(24.0 * pulse), 255, 148, 56, 40);
        quadColor(bloomBuffer, matrix, center, right.method_1021(30.0 * pulse), up.method_1021(30.0 * pulse), 255, 124, 40, 22);

        // Each streak has its own angle offset and turn rate, so the three never stay aligned;
        // lengths 40, 34 and 28 pair with widths 1.9, 1.5 and 1.2.
        drawBloomStreak(bloomBuffer, matrix, center, right, up, normal, time * 0.0028f, 40.0, 1.9, 255, 196, 110, 54);
        drawBloomStreak(bloomBuffer, matrix, center, right, up, normal, (float) (Math.PI / 2.0) + time * 0.0022f, 34.0, 1.5, 255, 170, 88, 42);
        drawBloomStreak(bloomBuffer, matrix, center, right, up, normal, (float) (Math.PI / 4.0) + time * 0.0016f, 28.0, 1.2, 255, 150, 74, 28);
        class_286.method_43433(bloomBuffer.method_60800());
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Samples a grid of cells once per frame, then draws in order an ocean plate, walls between
     * cells of different height, each cell's top with an optional cloud square, a faint atmosphere
     * square, and finally additive glow and streaks. Without depth writes this order does the
     * layering, so later parts cover earlier ones.
     */
    private static void drawEarth(Matrix4f matrix, float time) {
        class_243 normal = rotateAroundY(EARTH_BASE_NORMAL, time * 0.00042f).method_1029();
        class_243 baseRight = orthogonalRight(normal);
        class_243 baseUp = baseRight.method_1036(normal).method_1029();

        // Slow spin around Earth's local axis for visible continent drift.
        float spin = time * 0.0018f;
        // rotatePlane(baseRight, baseUp) and rotatePlane(baseUp, -baseRight) turn both axes by the
        // same angle in their plane, keeping them perpendicular: at spin π/2, right becomes baseUp
        // and up becomes -baseRight.
        class_243 rightUnit = rotatePlane(baseRight, baseUp, spin).method_1029();
        class_243 upUnit = rotatePlane(baseUp, baseRight.method_1021(-1.0), spin).method_1029();
        class_243 right = rightUnit.method_1021(EARTH_HALF_SIZE);
        class_243 up = upUnit.method_1021(EARTH_HALF_SIZE);
        class_243 center = normal.method_1021(EARTH_DISTANCE);

        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1576);

        // Cells are sampled in a pass of their own because the wall pass needs each cell's east
        // and north neighbour heights.
        EarthCell[][] cells = new EarthCell[EARTH_GRID][EARTH_GRID];
        int[][] heights = new int[EARTH_GRID][EARTH_GRID];

        for (int y = 0; y < EARTH_GRID; y++) {
            for (int x = 0; x < EARTH_GRID; x++) {
                // Maps a cell index to its centre in -1..1; with 48 cells, x = 0 gives -0.979 and
                // x = 47 gives 0.979.
                double sx = ((x + 0.5) / EARTH_GRID) * 2.0 - 1.0;
                double sy = ((y + 0.5) / EARTH_GRID) * 2.0 - 1.0;
                EarthCell cell = sampleEarthCell(sx, sy, time);
                cells[y][x] = cell;
                heights[y][x] = cell.height;
            }
        }

        // Ocean rim and backing plate.
        quadColor(buffer, matrix, center, right.method_1021(1.015), up.method_1021(1.015), 12, 58, 118, 255);

        // halfCell, about 0.326, is slightly more than half of a 0.633 cell, so neighbouring tops
        // overlap and leave no gaps.
        double cell = (EARTH_HALF_SIZE * 2.0) / EARTH_GRID;
        double halfCell = cell * 0.515;

        for (int y = 0; y < EARTH_GRID; y++) {
            for (int x = 0; x < EARTH_GRID; x++) {
                EarthCell cellData = cells[y][x];
                int height = cellData.height;
                // Height 0 cells have no walls; they still get a top in the next pass.
                if (height <= 0) {
                    continue;
                }

                double sx = ((x + 0.5) / EARTH_GRID) * 2.0 - 1.0;
                double sy = ((y + 0.5) / EARTH_GRID) * 2.0 - 1.0;

                class_243 baseCenter = center
                    .method_1019(rightUnit.method_1021(sx * EARTH_HALF_SIZE))
                    .method_1019(upUnit.method_1021(sy * EARTH_HALF_SIZE));
                // Lifts the top face by height × 0.068, e.g. 0.272 for a height 4 mountain.
                class_243 topCenter = baseCenter.method_1019(normal.method_1021(height * EARTH_RELIEF_STEP));

                // Past the grid edge the neighbour counts as height 0, so border cells get a
                // full-height wall on that side.
                int eastHeight = x + 1 < EARTH_GRID ? heights[y][x + 1] : 0;
                int northHeight = y + 1 < EARTH_GRID ? heights[y + 1][x] : 0;

                // A wall is drawn only on the taller side of a step and covers the height
                // difference; the two wall directions are darkened by different factors so they
                // shade apart.
                if (height > eastHeight) {
                    drawVoxelSide(buffer, matrix, topCenter, rightUnit, upUnit, normal,
                        halfCell, height - eastHeight,
                        scaleColor(cellData.r, 0.58), scaleColor(cellData.g, 0.58), scaleColor(cellData.b, 0.62), 255);
                }
                if (height > northHeight) {
                    // Passing upUnit as the edge axis and rightUnit as the span puts this wall on
                    // the north edge instead of the east one.
                    drawVoxelSide(buffer, matrix, topCenter, upUnit, rightUnit, normal,
                        halfCell, height - northHeight,
                        scaleColor(cellData.r, 0.68), scaleColor(cellData.g, 0.68), scaleColor(cellData.b, 0.72), 255);
                }
            }
        }

        for (int y = 0; y < EARTH_GRID; y++) {
            for (int x = 0; x < EARTH_GRID; x++) {
                EarthCell cellData = cells[y][x];
                int height = cellData.height;

                double sx = ((x + 0.5) / EARTH_GRID) * 2.0 - 1.0;
                double sy = ((y + 0.5) / EARTH_GRID) * 2.0 - 1.0;

                class_243 baseCenter = center
                    .method_1019(rightUnit.method_1021(sx * EARTH_HALF_SIZE))
                    .method_1019(upUnit.method_1021(sy * EARTH_HALF_SIZE));
                class_243 topCenter = baseCenter.method_1019(normal.method_1021(height * EARTH_RELIEF_STEP));

                // Every cell, ocean included, gets a full-colour top at its lifted height.
                quadColor(buffer, matrix, topCenter, rightUnit.method_1021(halfCell), upUnit.method_1021(halfCell),
                    cellData.r, cellData.g, cellData.b, 255);

                // Clouds sit 0.006 above the top and cover 78 percent of the cell, so ground shows
                // around each one.
                if (cellData.cloudAlpha > 0) {
                    quadColor(buffer, matrix, topCenter.method_1019(normal.method_1021(0.006)),
                        rightUnit.method_1021(halfCell * 0.78), upUnit.method_1021(halfCell * 0.78),
                        224, 234, 246, cellData.cloudAlpha);
                }
            }
        }

        // Atmosphere shell.
        quadColor(buffer, matrix, center, right.method_1021(1.06), up.method_1021(1.06), 42, 108, 194, 14);
        // The solid Earth is drawn before switching to additive blending for the glow.
        class_286.method_43433(buffer.method_60800());

        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        class_287 glowBuffer = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        // pulse moves between 0.6 and 1.0 and scales all three glow squares, whose full sizes are
        // 1.08, 1.18 and 1.28 times the Earth's half-width.
        float pulse = 0.8f + 0.2f * class_3532.method_15374(time * 0.038f);
        quadColor(glowBuffer, matrix, center, right.method_1021(1.08 * pulse), up.method_1021(1.08 * pulse), 66, 154, 255, 34);
        quadColor(glowBuffer, matrix, center, right.method_1021(1.18 * pulse), up.method_1021(1.18 * pulse), 38, 116, 224, 20);
        quadColor(glowBuffer, matrix, center, right.method_1021(1.28 * pulse), up.method_1021(1.28 * pulse), 26, 88, 186, 10);
        // Streak sizes follow EARTH_HALF_SIZE, so resizing the Earth resizes them; the second
        // streak turns the opposite way.
        drawBloomStreak(glowBuffer, matrix, center, rightUnit, upUnit, normal, time * 0.0046f, EARTH_HALF_SIZE * 1.92, EARTH_HALF_SIZE * 0.12, 68, 164, 255, 26);
        drawBloomStreak(glowBuffer, matrix, center, rightUnit, upUnit, normal, (float) (Math.PI / 2.0) - time * 0.0038f, EARTH_HALF_SIZE * 1.72, EARTH_HALF_SIZE * 0.10, 46, 132, 236, 18);
        class_286.method_43433(glowBuffer.method_60800());
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Draws one wall hanging from the top face's edge at edgeAxis × halfCell, spanning spanAxis on
     * both sides and dropping along the normal by the height difference plus 0.03. The extra 0.03
     * and the 2 percent wider span cover seams where walls meet tops and each other.
     */
    private static void drawVoxelSide(class_287 buffer, Matrix4f matrix, class_243 topCenter, class_243 edgeAxis,
                                      class_243 spanAxis, class_243 normal, double halfCell,
                                      int heightDelta, int r, int g, int b, int a) {
        class_243 edge = edgeAxis.method_1029().method_1021(halfCell);
        class_243 span = spanAxis.method_1029().method_1021(halfCell * 1.02);

        class_243 p1 = topCenter.method_1019(edge).method_1019(span);
        class_243 p2 = topCenter.method_1019(edge).method_1020(span);
        // E.g. a height 3 cell beside a height 1 cell drops 2 × 0.068 + 0.03 = 0.166.
        class_243 drop = normal.method_1021(-(heightDelta * EARTH_RELIEF_STEP + 0.03));
        class_243 p3 = p2.method_1019(drop);
        class_243 p4 = p1.method_1019(drop);
        quadColor(buffer, matrix, p1, p2, p3, p4, r, g, b, a);
    }

    /**
     * Scales a channel, rounds and keeps it within 0..255, e.g. 200 × 0.58 gives 116.
     */
    private static int scaleColor(int value, double factor) {
        return class_3532.method_15340((int) Math.round(value * factor), 0, 255);
    }

    /**
     * Returns first × cos + second × sin; for perpendicular unit inputs this is first turned
     * toward second by the angle.
     */
    private static class_243 rotatePlane(class_243 first, class_243 second, float angle) {
        double cos = class_3532.method_15362(angle);
        double sin = class_3532.method_15374(angle);
        return first.method_1021(cos).method_1019(second.method_1021(sin));
    }

    /**
     * Turns a vector about the vertical axis, leaving y unchanged; (1, 0, 0) at angle π/2 becomes
     * (0, 0, 1).
     */
    private static class_243 rotateAroundY(class_243 vec, float angle) {
        double cos = class_3532.method_15362(angle);
        double sin = class_3532.method_15374(angle);
        return new class_243(
            vec.field_1352 * cos - vec.field_1350 * sin,
            vec.field_1351,
            vec.field_1352 * sin + vec.field_1350 * cos
        );
    }

    /**
     * Switches to the x axis as reference when the normal lies within about 14 degrees of
     * vertical, so the right vector does not collapse.
     */
    private static class_243 orthogonalRight(class_243 normal) {
        class_243 up = Math.abs(normal.field_1351) > 0.97 ? new class_243(1.0, 0.0, 0.0) : new class_243(0.0, 1.0, 0.0);
        return normal.method_1036(up).method_1029();
    }

    /**
     * Draws a thin rectangle through center whose long axis lies in the basisRight/basisUp plane
     * at the given angle, reaching length on each side with half-width width across it.
     */
    private static void drawBloomStreak(class_287 buffer, Matrix4f matrix, class_243 center, class_243 basisRight,
                                        class_243 basisUp, class_243 normal, float angle, double length, double width,
                                        int r, int g, int b, int a) {
        class_243 dir = rotatePlane(basisRight.method_1029(), basisUp.method_1029(), angle).method_1029();
        class_243 streakRight = dir.method_1021(length);
        class_243 streakUp = dir.method_1036(normal).method_1029().method_1021(width);

        class_243 p1 = center.method_1020(streakRight).method_1020(streakUp);
        class_243 p2 = center.method_1020(streakRight).method_1019(streakUp);
        class_243 p3 = center.method_1019(streakRight).method_1019(streakUp);
        class_243 p4 = center.method_1019(streakRight).method_1020(streakUp);

        quadColor(buffer, matrix, p1, p2, p3, p4, r, g, b, a);
    }

    /**
     * Corners are center ± right ± up, so right and up are half-extents: a quad given 7.4 spans
     * 14.8.
     */
    private static void quadColor(class_287 buffer, Matrix4f matrix, class_243 center, class_243 right, class_243 up,
                                  int r, int g, int b, int a) {
        class_243 p1 = center.method_1020(right).method_1020(up);
        class_243 p2 = center.method_1020(right).method_1019(up);
        class_243 p3 = center.method_1019(right).method_1019(up);
        class_243 p4 = center.method_1019(right).method_1020(up);
        quadColor(buffer, matrix, p1, p2, p3, p4, r, g, b, a);
    }

    /**
     * Corners are written in the order given, so callers list them around the rectangle as (-,-),
     * (-,+), (+,+), (+,-).
     */
    private static void quadColor(class_287 buffer, Matrix4f matrix, class_243 p1, class_243 p2, class_243 p3, class_243 p4,
                                  int r, int g, int b, int a) {
        vertexColor(buffer, matrix, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350, r, g, b, a);
        vertexColor(buffer, matrix, (float) p2.field_1352, (float) p2.field_1351, (float) p2.field_1350, r, g, b, a);
        vertexColor(buffer, matrix, (float) p3.field_1352, (float) p3.field_1351, (float) p3.field_1350, r, g, b, a);
        vertexColor(buffer, matrix, (float) p4.field_1352, (float) p4.field_1351, (float) p4.field_1350, r, g, b, a);
    }

    /**
     * Every vertex in this class passes through here, and every caller's colour channels already
     * lie within 0..255.
     */
    private static void vertexColor(class_287 buffer, Matrix4f matrix, float x, float y, float z, int r, int g, int b, int a) {
        buffer.method_22918(matrix, x, y, z).method_1336(r, g, b, a);
    }

    /**
     * Decides colour, height and cloud cover for the cell centred at (x, y) in -1..1 from noise
     * fields with fixed seeds, so only the clouds change with time. edge is the larger of |x| and
     * |y|, a measure of closeness to the square's border.
     */
    private static EarthCell sampleEarthCell(double x, double y, float time) {
        double edge = Math.max(Math.abs(x), Math.abs(y));
        // edgeFade is 0 inside 0.82 and rises to 1 at the border, removing a 0.11 land bonus so
        // land thins out toward the rim.
        double edgeFade = class_3532.method_15350((edge - 0.82) / 0.18, 0.0, 1.0);

        double continental = layeredNoise(x * 1.9, y * 1.7, 0.31) * 0.62
            + layeredNoise(x * 3.7, y * 3.4, 1.12) * 0.25
            + layeredNoise(x * 7.8, y * 7.1, 2.48) * 0.13;

        // E.g. continental 0.0 away from the rim gives 0.0 + 0.11 − 0.02 = 0.09, above 0.08, so
        // the cell is land and, below 0.14, a beach.
        double landScore = continental + (1.0 - edgeFade) * 0.11 - 0.02;
        boolean land = landScore > 0.08;

        int r;
        int g;
        int b;
        int height;

        if (!land) {
            // Depth grows as landScore falls below 0.24, plus noise: landScore 0.0 and depthNoise
            // 0.5 give 0.372 + 0.11 = 0.482, a mid shade.
            double depthNoise = layeredNoise(x * 5.0, y * 4.7, 1.81) * 0.5 + 0.5;
            double depth = class_3532.method_15350((0.24 - landScore) * 1.55 + depthNoise * 0.22, 0.0, 1.0);
            r = (int) class_3532.method_16436(depth, 18.0, 38.0);
            g = (int) class_3532.method_16436(depth, 78.0, 138.0);
            b = (int) class_3532.method_16436(depth, 148.0, 218.0);
            // Ocean just under the land threshold, landScore between 0.02 and 0.08, is raised one
            // level so it gets walls against deeper water.
            height = landScore > 0.02 ? 1 : 0;
        } else {
            boolean beach = landScore < 0.14;
            // humid and mountain are moved into roughly 0..1 by × 0.5 + 0.5; the coordinate
            // offsets keep their patterns apart from the continental one.
            double humid = layeredNoise(x * 2.8 + 9.0, y * 2.4 - 7.0, 1.44) * 0.5 + 0.5;
            double mountain = layeredNoise(x * 6.1 - 4.0, y * 5.6 + 3.0, 2.31) * 0.5 + 0.5;
            double highLat = Math.abs(y);

            if (beach) {
                r = 206;
                g = 190;
                b = 132;
                height = 1;
            } else if (mountain > 0.82) {
                int stone = (int) class_3532.method_16436((mountain - 0.82) / 0.18, 124.0, 190.0);
                r = stone;
                g = stone - 2;
                b = stone - 10;
                height = 4;
                // Snow caps peaks past |y| 0.56, near the top and bottom of the square, or on the
                // highest mountain values.
                if (highLat > 0.56 || mountain > 0.93) {
                    r = 220;
                    g = 224;
                    b = 230;
                    height = 5;
                }
            } else if (humid > 0.58) {
                r = 60;
                g = 152;
                b = 80;
                height = 3;
            } else {
                r = 104;
                g = 148;
                b = 72;
                height = 2;
            }

            double forestPatch = layeredNoise(x * 9.4 + 4.0, y * 8.6 - 3.0, 1.88);
            // Forest patches darken and raise only heights 2 and above, so beaches stay at 1; max
            // never lowers a mountain.
            if (height >= 2 && forestPatch > 0.36) {
                r = scaleColor(r, 0.88);
                g = scaleColor(g, 0.92);
                b = scaleColor(b, 0.84);
                height = Math.max(height, 3);
            }
        }

        // Clouds are the only time-dependent part, drifting 0.00022 per unit along x and 0.8 of
        // that along −y.
        double cloudDrift = time * 0.00022;
        double cloud = layeredNoise(x * 9.8 + cloudDrift, y * 9.1 - cloudDrift * 0.8, 4.18);
        int cloudAlpha = 0;
        if (edge < 0.95 && cloud > 0.60) {
            // Cloud alpha rises from 0 at noise 0.60 to its cap of 72 at about 0.888; 0.70 gives
            // 25.
            cloudAlpha = class_3532.method_15340((int) ((cloud - 0.60) * 250.0), 0, 72);
        }

        // Cells past 0.88 darken toward the rim, reaching 70, 74 and 78 percent of each channel on
        // the border.
        double edgeDark = class_3532.method_15350((edge - 0.88) / 0.12, 0.0, 1.0);
        r = (int) class_3532.method_16436(edgeDark, r, r * 0.70);
        g = (int) class_3532.method_16436(edgeDark, g, g * 0.74);
        b = (int) class_3532.method_16436(edgeDark, b, b * 0.78);

        return new EarthCell(
            class_3532.method_15340(r, 0, 255),
            class_3532.method_15340(g, 0, 255),
            class_3532.method_15340(b, 0, 255),
            height,
            cloudAlpha
        );
    }

    /**
     * Sums three octaves of valueNoise at frequencies 1, 2 and 4 with weights 1, 0.5 and 0.25,
     * each shifted by seed so different seeds give unrelated patterns; dividing by 1.75, the
     * weight sum, keeps the result on a single octave's scale.
     */
    private static double layeredNoise(double x, double y, double seed) {
        double n1 = valueNoise(x * 1.0 + seed, y * 1.0 - seed);
        double n2 = valueNoise(x * 2.0 - seed * 0.7, y * 2.0 + seed * 1.3) * 0.5;
        double n3 = valueNoise(x * 4.0 + seed * 1.6, y * 4.0 - seed * 0.4) * 0.25;
        return (n1 + n2 + n3) / 1.75;
    }

    /**
     * Blends hashed values at the four integer corners around (x, y); the smoothing ux = t²(3 −
     * 2t) flattens the blend near corners, e.g. t = 0.25 gives 0.156.
     */
    private static double valueNoise(double x, double y) {
        int x0 = class_3532.method_15357(x);
        int y0 = class_3532.method_15357(y);
        int x1 = x0 + 1;
        int y1 = y0 + 1;

        double tx = x - x0;
        double ty = y - y0;
        double ux = tx * tx * (3.0 - 2.0 * tx);
        double uy = ty * ty * (3.0 - 2.0 * ty);

        double v00 = hashToUnit(x0, y0);
        double v10 = hashToUnit(x1, y0);
        double v01 = hashToUnit(x0, y1);
        double v11 = hashToUnit(x1, y1);

        double bottom = class_3532.method_16436(ux, v00, v10);
        double top = class_3532.method_16436(ux, v01, v11);
        return class_3532.method_16436(uy, bottom, top);
    }

    /**
     * Mixes two integer coordinates into a repeatable value in −1..1; int multiplication wraps on
     * overflow, which the mixing uses, and masking the sign bit keeps h / 2147483647 within 0..1.
     */
    private static double hashToUnit(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return ((h & 0x7fffffff) / 2147483647.0) * 2.0 - 1.0;
    }

    /**
     * All values come from one fixed-seed Random in a fixed order, so inserting or reordering a
     * call changes every later star.
     */
    private static Star[] buildStars() {
        Random random = new Random(72134721L);
        Star[] stars = new Star[STAR_COUNT];

        for (int i = 0; i < STAR_COUNT; i++) {
            double x;
            double y;
            double z;
            // Rejection sampling inside the unit ball gives directions without bias toward the
            // cube corners; points within 0.1 of the centre are also rejected, so dir is never
            // built from a near-zero vector.
            do {
                x = random.nextDouble() * 2.0 - 1.0;
                y = random.nextDouble() * 2.0 - 1.0;
                z = random.nextDouble() * 2.0 - 1.0;
            } while (x * x + y * y + z * z < 0.01 || x * x + y * y + z * z > 1.0);

            class_243 dir = new class_243(x, y, z).method_1029();
            // Ranges: size 0.035..0.155, twinkleSpeed 0.06..0.22, phase 0..2π; about 16 percent of
            // stars get glow 0.28..1.0 and the rest 0, which skips them in the glow pass.
            float size = 0.035f + random.nextFloat() * 0.12f;
            float twinkleSpeed = 0.06f + random.nextFloat() * 0.16f;
            float twinklePhase = random.nextFloat() * (float) (Math.PI * 2.0);
            float glow = random.nextFloat() < 0.16f ? 0.28f + random.nextFloat() * 0.72f : 0.0f;

            int r;
            int g;
            int b;
            float tint = random.nextFloat();
            // About 66 percent near white, 21 percent bluish and 13 percent warm; no channel
            // exceeds 255.
            if (tint < 0.66f) {
                r = 210 + random.nextInt(36);
                g = 220 + random.nextInt(28);
                b = 235 + random.nextInt(20);
            } else if (tint < 0.87f) {
                r = 180 + random.nextInt(36);
                g = 205 + random.nextInt(35);
                b = 240 + random.nextInt(16);
            } else {
                r = 230 + random.nextInt(22);
                g = 206 + random.nextInt(26);
                b = 172 + random.nextInt(24);
            }

            // Base alpha 145..234, scaled later by twinkle.
            int alpha = 145 + random.nextInt(90);

            stars[i] = new Star((float) dir.field_1352, (float) dir.field_1351, (float) dir.field_1350, size, r, g, b, alpha, twinkleSpeed, twinklePhase, glow);
        }

        return stars;
    }

    /**
     * Colour channels in 0..255, height from 0 to 5, cloud alpha from 0 to 72.
     */
    private record EarthCell(int r, int g, int b, int height, int cloudAlpha) {}

    /**
     * Direction components form a unit vector; colour and alpha are integers in 0..255.
     */
    private record Star(
        float x,
        float y,
        float z,
        float size,
        int r,
        int g,
        int b,
        int alpha,
        float twinkleSpeed,
        float twinklePhase,
        float glow
    ) {}
}
