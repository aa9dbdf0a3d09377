/*
 * Runs a cube entity driven by its own physics. Its type, holder UUID, yaw/pitch/roll, angular
 * velocity, sleep flag and physics schema live in synced entity data so clients see them, and its
 * tick counters are plain fields saved to NBT. On the server, each tick turns off vanilla motion,
 * counts down the portal re-entry cooldown, drops the cube if its holder is gone and then hands it
 * to CubePhysicsBridge.tick. On the client, each tick moves a current/previous render sample
 * forward for interpolation. Players pick up and release the cube through toggleHold, and create
 * builds an unspawned instance for placement.
 */
package com.jaltatia.portalgun.aperture.cube;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.physics.bridge.CubePhysicsBridge;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4050;

public class ApertureCubeEntity extends class_1297 {
	/**
	 * Written on every save; a load carrying a lower value, or no value, marks the cube legacy.
	 */
	private static final int CURRENT_PHYSICS_SCHEMA = 2;

	/**
	 * Holds the CubeType ordinal, which is also what gets saved, so reordering CubeType constants
	 * changes what existing saves and synced values mean.
	 */
	private static final class_2940<Integer> DATA_CUBE_TYPE = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13327
	);

	/**
	 * Empty while no player holds the cube; isHeld and toggleHold look only at whether a UUID is
	 * present.
	 */
	private static final class_2940<Optional<UUID>> DATA_HOLDER = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13313
	);

	private static final class_2940<Float> DATA_CUBE_YAW = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13320
	);

	private static final class_2940<Float> DATA_CUBE_PITCH = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13320
	);

	private static final class_2940<Float> DATA_CUBE_ROLL = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13320
	);

	/**
	 * Angular velocity components in radians per second; they are stored as floats, so doubles
	 * passed to the setters lose precision.
	 */
	private static final class_2940<Float> DATA_ANGULAR_X = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13320
	);

	private static final class_2940<Float> DATA_ANGULAR_Y = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13320
	);

	private static final class_2940<Float> DATA_ANGULAR_Z = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13320
	);

	private static final class_2940<Boolean> DATA_SLEEPING = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13323
	);

	/**
	 * Defaults to the current schema, so a freshly created cube is never legacy; only a load can
	 * lower it.
	 */
	private static final class_2940<Integer> DATA_PHYSICS_SCHEMA = class_2945.method_12791(
		ApertureCubeEntity.class,
		class_2943.field_13327
	);

	/**
	 * These counters live only on the server and are saved to NBT; their setters clamp negative
	 * values to zero.
	 */
	private int sleepTicks;
	private int justTeleportedTicks;
	/**
	 * Decremented once per server tick until it reaches zero.
	 */
	private int portalReEnterCooldownTicks;
	/**
	 * Neither saved nor synced, so it is false again after a reload.
	 */
	private boolean portalTransferGuard;
	/**
	 * Set by a load whose stored schema is below the current one; only a later load clears it.
	 */
	private boolean legacyPhysicsEntity;
	/**
	 * Rotation at the start of the current tick, captured before physics runs, so it can be
	 * compared with or interpolated toward the live rotation.
	 */
	private float prevCubeYaw;
	private float prevCubePitch;
	private float prevCubeRoll;

	/**
	 * Client render sample: previous/current feet position and rotation, seeded lazily from live
	 * state.
	 */
	private boolean renderSampleInitialized;
	private double renderPrevX;
	private double renderPrevY;
	private double renderPrevZ;
	private float renderPrevYaw;
	private float renderPrevPitch;
	private float renderPrevRoll;
	private double renderCurrX;
	private double renderCurrY;
	private double renderCurrZ;
	private float renderCurrYaw;
	private float renderCurrPitch;
	private float renderCurrRoll;

	public ApertureCubeEntity(class_1299<? extends ApertureCubeEntity> type, class_1937 level) {
		super(type, level);
		this.field_5960 = false;
	}

	@Override
	protected void method_5693(class_2945.class_9222 builder) {
		builder.method_56912(DATA_CUBE_TYPE, CubeType.WEIGHTED.ordinal());
		builder.method_56912(DATA_HOLDER, Optional.empty());
		builder.method_56912(DATA_CUBE_YAW, 0.0F);
		builder.method_56912(DATA_CUBE_PITCH, 0.0F);
		builder.method_56912(DATA_CUBE_ROLL, 0.0F);
		builder.method_56912(DATA_ANGULAR_X, 0.0F);
		builder.method_56912(DATA_ANGULAR_Y, 0.0F);
		builder.method_56912(DATA_ANGULAR_Z, 0.0F);
		builder.method_56912(DATA_SLEEPING, false);
		builder.method_56912(DATA_PHYSICS_SCHEMA, CURRENT_PHYSICS_SCHEMA);
	}

	@Override
	protected void method_5749(class_2487 tag) {
		// Missing NBT keys read as zero or false, so a tag without CubeType yields
		// CubeType.byId(0).
		setCubeType(CubeType.byId(tag.method_10550("CubeType")));
		if (tag.method_25928("Holder")) {
			this.field_6011.method_12778(DATA_HOLDER, Optional.of(tag.method_25926("Holder")));
		} else {
			this.field_6011.method_12778(DATA_HOLDER, Optional.empty());
		}
		setCubeRotation(
			tag.method_10583("CubeYaw"),
			tag.method_10583("CubePitch"),
			tag.method_10583("CubeRoll")
		);
		setAngularVelocity(new class_243(
			tag.method_10574("AngularX"),
			tag.method_10574("AngularY"),
			tag.method_10574("AngularZ")
		));
		setSleeping(tag.method_10577("Sleeping"));
		sleepTicks = tag.method_10550("SleepTicks");
		justTeleportedTicks = tag.method_10550("JustTeleportedTicks");
		portalReEnterCooldownTicks = tag.method_10550("PortalReEnterCooldownTicks");
		// A tag without the schema key counts as schema 0. Example: an old save gives 0, the
		// synced value is raised to 2, and legacyPhysicsEntity becomes true; a stored 1 stays 1 in
		// synced data and is also legacy.
		int schema = tag.method_10545("CubePhysicsSchema") ? tag.method_10550("CubePhysicsSchema") : 0;
		this.field_6011.method_12778(DATA_PHYSICS_SCHEMA, schema > 0 ? schema : CURRENT_PHYSICS_SCHEMA);
		legacyPhysicsEntity = schema < CURRENT_PHYSICS_SCHEMA;
	}

	@Override
	protected void method_5652(class_2487 tag) {
		tag.method_10569("CubeType", getCubeType().ordinal());
		getHolderUuid().ifPresent(uuid -> tag.method_25927("Holder", uuid));
		tag.method_10548("CubeYaw", getCubeYaw());
		tag.method_10548("CubePitch", getCubePitch());
		tag.method_10548("CubeRoll", getCubeRoll());
		class_243 angularVelocity = getAngularVelocity();
		tag.method_10549("AngularX", angularVelocity.field_1352);
		tag.method_10549("AngularY", angularVelocity.field_1351);
		tag.method_10549("AngularZ", angularVelocity.field_1350);
		tag.method_10556("Sleeping", isSleeping());
		tag.method_10569("SleepTicks", sleepTicks);
		tag.method_10569("JustTeleportedTicks", justTeleportedTicks);
		tag.method_10569("PortalReEnterCooldownTicks", portalReEnterCooldownTicks);
		// Always writes the current schema, so a legacy cube loses that mark after one save and
		// reload.
		tag.method_10569("CubePhysicsSchema", CURRENT_PHYSICS_SCHEMA);
	}

	@Override
	public void method_5773() {
		// Captured before super.tick and the physics step, so the previous rotation is last tick's
		// final one.
		prevCubeYaw = getCubeYaw();
		prevCubePitch = getCubePitch();
		prevCubeRoll = getCubeRoll();
		// Vanilla motion is disabled on the server; CubePhysicsBridge drives the cube.
		if (!method_37908().field_9236) {
			method_5875(true);
			method_18799(class_243.field_1353);
		}
		super.method_5773();
		// Clients only update the render sample; holder checks, the cooldown and physics run on
		// the server alone.
		if (method_37908().field_9236) {
			updateClientRenderSample();
			return;
		}
		if (portalReEnterCooldownTicks > 0) {
			portalReEnterCooldownTicks--;
		}
		Optional<UUID> holderId = getHolderUuid();
		// Drops the cube with zero impulse when the UUID no longer maps to an online, living
		// player in this same world.
		if (holderId.isPresent()) {
			class_3222 holder = getHoldingPlayer((class_3218) method_37908(), holderId.get());
			if (holder == null || !holder.method_5805() || holder.method_37908() != method_37908()) {
				dropFromHolder(class_243.field_1353);
			}
		}
		// Runs after the holder check, so if the holder left this tick, physics already sees the
		// cube released.
		CubePhysicsBridge.tick(this);
	}

	@Override
	public boolean method_5810() {
		return !isHeld();
	}

	public boolean method_5863() {
		return true;
	}

	public boolean method_30948() {
		return true;
	}

	@Override
	public void method_5784(class_1313 type, class_243 movement) {
		super.method_5784(type, movement);
		method_5852();
	}

	public class_4050 method_18376() {
		return class_4050.field_18076;
	}

	public CubeType getCubeType() {
		return CubeType.byId(this.field_6011.method_12789(DATA_CUBE_TYPE));
	}

	public void setCubeType(CubeType type) {
		this.field_6011.method_12778(DATA_CUBE_TYPE, type.ordinal());
	}

	public Optional<UUID> getHolderUuid() {
		return this.field_6011.method_12789(DATA_HOLDER);
	}

	public boolean isHeld() {
		return getHolderUuid().isPresent();
	}

	/**
	 * Only a server player can act; any other player gets false. The current holder releases the
	 * cube with an impulse from computeDropImpulse, and the call returns true. A different holder
	 * blocks the request, which returns false. An unheld cube is claimed and woken, its gravity is
	 * turned off and its velocity zeroed and marked for sending, and the call returns true.
	 */
	public boolean toggleHold(class_1657 player) {
		if (player instanceof class_3222 serverPlayer) {
			Optional<UUID> holderId = getHolderUuid();
			if (holderId.isPresent() && holderId.get().equals(serverPlayer.method_5667())) {
				dropFromHolder(computeDropImpulse(serverPlayer));
				return true;
			}
			if (holderId.isPresent()) {
				return false;
			}
			this.field_6011.method_12778(DATA_HOLDER, Optional.of(serverPlayer.method_5667()));
			method_5875(true);
			method_18799(class_243.field_1353);
			wakeUp();
			field_6007 = true;
			return true;
		}
		return false;
	}

	/**
	 * Clears the holder and wakes the cube with zero velocity and gravity off, because
	 * CubePhysicsBridge moves it from here on.
	 */
	public void dropFromHolder(class_243 impulse) {
		this.field_6011.method_12778(DATA_HOLDER, Optional.empty());
		method_5875(true);
		method_18799(class_243.field_1353);
		wakeUp();
		field_6007 = true;
	}

	public class_243 getAngularVelocity() {
		return new class_243(
			this.field_6011.method_12789(DATA_ANGULAR_X),
			this.field_6011.method_12789(DATA_ANGULAR_Y),
			this.field_6011.method_12789(DATA_ANGULAR_Z)
		);
	}

	public double getAngularVelocityX() {
		return this.field_6011.method_12789(DATA_ANGULAR_X);
	}

	public double getAngularVelocityY() {
		return this.field_6011.method_12789(DATA_ANGULAR_Y);
	}

	public double getAngularVelocityZ() {
		return this.field_6011.method_12789(DATA_ANGULAR_Z);
	}

	public void setAngularVelocity(class_243 angularVelocity) {
		this.field_6011.method_12778(DATA_ANGULAR_X, (float) angularVelocity.field_1352);
		this.field_6011.method_12778(DATA_ANGULAR_Y, (float) angularVelocity.field_1351);
		this.field_6011.method_12778(DATA_ANGULAR_Z, (float) angularVelocity.field_1350);
	}

	public void setAngularVelocity(double wx, double wy, double wz) {
		this.field_6011.method_12778(DATA_ANGULAR_X, (float) wx);
		this.field_6011.method_12778(DATA_ANGULAR_Y, (float) wy);
		this.field_6011.method_12778(DATA_ANGULAR_Z, (float) wz);
	}

	public float getCubeYaw() {
		return this.field_6011.method_12789(DATA_CUBE_YAW);
	}

	public float getCubePitch() {
		return this.field_6011.method_12789(DATA_CUBE_PITCH);
	}

	public float getCubeRoll() {
		return this.field_6011.method_12789(DATA_CUBE_ROLL);
	}

	public float getPrevCubeYaw() {
		return prevCubeYaw;
	}

	public float getPrevCubePitch() {
		return prevCubePitch;
	}

	public float getPrevCubeRoll() {
		return prevCubeRoll;
	}

	public void setCubeRotation(float yaw, float pitch, float roll) {
		this.field_6011.method_12778(DATA_CUBE_YAW, yaw);
		this.field_6011.method_12778(DATA_CUBE_PITCH, pitch);
		this.field_6011.method_12778(DATA_CUBE_ROLL, roll);
	}

	// Angular velocity is in radians per second; rotation angles are in degrees.
	public void applyAngularStep(double deltaSeconds) {
		class_243 angularVelocity = getAngularVelocity();
		// Yaw integrates the Y component, pitch X and roll Z. Example: wy = 3.14159 over 0.05 s
		// adds about 9 degrees, so a yaw of 175 becomes 184 and wraps to -176.
		float yaw = wrapDegrees((float) (getCubeYaw() + angularVelocity.field_1351 * 57.2957795 * deltaSeconds));
		float pitch = wrapDegrees((float) (getCubePitch() + angularVelocity.field_1352 * 57.2957795 * deltaSeconds));
		float roll = wrapDegrees((float) (getCubeRoll() + angularVelocity.field_1350 * 57.2957795 * deltaSeconds));
		setCubeRotation(yaw, pitch, roll);
	}

	public int getSleepTicks() {
		return sleepTicks;
	}

	public void setSleepTicks(int sleepTicks) {
		this.sleepTicks = Math.max(0, sleepTicks);
	}

	public boolean isSleeping() {
		return this.field_6011.method_12789(DATA_SLEEPING);
	}

	public void setSleeping(boolean sleeping) {
		this.field_6011.method_12778(DATA_SLEEPING, sleeping);
	}

	public void wakeUp() {
		setSleeping(false);
		sleepTicks = 0;
	}

	public int getJustTeleportedTicks() {
		return justTeleportedTicks;
	}

	public void setJustTeleportedTicks(int justTeleportedTicks) {
		this.justTeleportedTicks = Math.max(0, justTeleportedTicks);
	}

	public int getPortalReEnterCooldownTicks() {
		return portalReEnterCooldownTicks;
	}

	public void setPortalReEnterCooldownTicks(int ticks) {
		this.portalReEnterCooldownTicks = Math.max(0, ticks);
	}

	public boolean isPortalTransferGuard() {
		return portalTransferGuard;
	}

	public void setPortalTransferGuard(boolean portalTransferGuard) {
		this.portalTransferGuard = portalTransferGuard;
	}

	public boolean isLegacyPhysicsEntity() {
		// Checks both the load-time flag and the synced schema, so either one marks the cube
		// legacy.
		return legacyPhysicsEntity || this.field_6011.method_12789(DATA_PHYSICS_SCHEMA) < CURRENT_PHYSICS_SCHEMA;
	}

	public double getCubeMass() {
		// Companion cubes weigh 1.1 and every other type weighs 1.35.
		return getCubeType() == CubeType.COMPANION ? 1.1 : 1.35;
	}

	@Override
	public void method_5650(class_1297.class_5529 reason) {
		// Releases the hold on the server before removal so the holder UUID is not left set in
		// synced data.
		if (!method_37908().field_9236 && isHeld()) {
			dropFromHolder(class_243.field_1353);
		}
		super.method_5650(reason);
	}

	private static class_3222 getHoldingPlayer(class_3218 level, UUID holderId) {
		// Returns null when the world has no server or the UUID is not an online player; the tick
		// treats that as a lost holder.
		return level.method_8503() == null ? null : level.method_8503().method_3760().method_14602(holderId);
	}

	private static float wrapDegrees(float value) {
		// Maps any angle into [-180, 180). Examples: 190 becomes -170; -190 stays -190 after the
		// remainder and then becomes 170; 540 becomes 180 and then -180.
		value %= 360.0F;
		if (value >= 180.0F) {
			value -= 360.0F;
		}
		if (value < -180.0F) {
			value += 360.0F;
		}
		return value;
	}

	private static class_243 computeDropImpulse(class_3222 holder) {
		class_243 look = holder.method_5720();
		class_243 velocity = holder.method_18798().method_1021(0.5);
		// Look direction scaled by 0.62, plus half the player's velocity, plus 0.05 upward.
		// Example: a player standing still and looking along +Z gives (0, 0.05, 0.62).
		return look.method_1021(0.62).method_1019(velocity).method_1031(0.0, 0.05, 0.0);
	}

	/**
	 * Moves the current sample into the previous one without taking a new sample; setRenderCurrent
	 * then supplies the new current values.
	 */
	public void shiftRenderSampleForServerTick() {
		ensureRenderSampleInitialized();
		renderPrevX = renderCurrX;
		renderPrevY = renderCurrY;
		renderPrevZ = renderCurrZ;
		renderPrevYaw = renderCurrYaw;
		renderPrevPitch = renderCurrPitch;
		renderPrevRoll = renderCurrRoll;
	}

	/**
	 * Seeds the sample first, so previous values are never left at the origin when only this
	 * setter is used.
	 */
	public void setRenderCurrent(double feetX, double feetY, double feetZ, float yaw, float pitch, float roll) {
		ensureRenderSampleInitialized();
		renderCurrX = feetX;
		renderCurrY = feetY;
		renderCurrZ = feetZ;
		renderCurrYaw = yaw;
		renderCurrPitch = pitch;
		renderCurrRoll = roll;
	}

	public double getRenderPrevX() {
		return renderPrevX;
	}

	public double getRenderPrevY() {
		return renderPrevY;
	}

	public double getRenderPrevZ() {
		return renderPrevZ;
	}

	public float getRenderPrevYaw() {
		return renderPrevYaw;
	}

	public float getRenderPrevPitch() {
		return renderPrevPitch;
	}

	public float getRenderPrevRoll() {
		return renderPrevRoll;
	}

	public double getRenderCurrX() {
		return renderCurrX;
	}

	public double getRenderCurrY() {
		return renderCurrY;
	}

	public double getRenderCurrZ() {
		return renderCurrZ;
	}

	public float getRenderCurrYaw() {
		return renderCurrYaw;
	}

	public float getRenderCurrPitch() {
		return renderCurrPitch;
	}

	public float getRenderCurrRoll() {
		return renderCurrRoll;
	}

	/**
	 * Client tick path: moves current into previous, then samples live position and synced
	 * rotation, so interpolation spans one tick.
	 */
	private void updateClientRenderSample() {
		ensureRenderSampleInitialized();
		renderPrevX = renderCurrX;
		renderPrevY = renderCurrY;
		renderPrevZ = renderCurrZ;
		renderPrevYaw = renderCurrYaw;
		renderPrevPitch = renderCurrPitch;
		renderPrevRoll = renderCurrRoll;
		renderCurrX = method_23317();
		renderCurrY = method_23318();
		renderCurrZ = method_23321();
		renderCurrYaw = getCubeYaw();
		renderCurrPitch = getCubePitch();
		renderCurrRoll = getCubeRoll();
	}

	/**
	 * On first use, sets both previous and current to live state so the first interpolation does
	 * not sweep from the origin.
	 */
	private void ensureRenderSampleInitialized() {
		if (renderSampleInitialized) {
			return;
		}
		renderCurrX = method_23317();
		renderCurrY = method_23318();
		renderCurrZ = method_23321();
		renderCurrYaw = getCubeYaw();
		renderCurrPitch = getCubePitch();
		renderCurrRoll = getCubeRoll();
		renderPrevX = renderCurrX;
		renderPrevY = renderCurrY;
		renderPrevZ = renderCurrZ;
		renderPrevYaw = renderCurrYaw;
		renderPrevPitch = renderCurrPitch;
		renderPrevRoll = renderCurrRoll;
		renderSampleInitialized = true;
	}

	/**
	 * Builds a cube without adding it to the world; callers must spawn it. Gravity starts off and
	 * all motion starts at zero, matching what the server tick enforces.
	 */
	public static ApertureCubeEntity create(class_1937 level, CubeType type, class_243 spawnPos) {
		ApertureCubeEntity cube = new ApertureCubeEntity(FreaPortalGunMod.APERTURE_CUBE_ENTITY, level);
		cube.setCubeType(type);
		cube.setCubeRotation(0.0F, 0.0F, 0.0F);
		cube.setAngularVelocity(class_243.field_1353);
		cube.method_5875(true);
		cube.method_18799(class_243.field_1353);
		// Entity yaw and pitch are set to zero; the cube's orientation is kept separately in the
		// synced rotation.
		cube.method_5808(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, 0.0F, 0.0F);
		return cube;
	}
}
