/*
 * Points GeckoLib at the portal gun's geometry, texture and animation files. On each animation
 * pass it shows or hides two bones depending on the render perspective.
 */
package com.jaltatia.portalgun.client.model;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.PortalGunItem;

import net.minecraft.class_2960;
import net.minecraft.class_811;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

public class PortalGunGeoModel extends GeoModel<PortalGunItem> {
	@Override
	public class_2960 getModelResource(PortalGunItem animatable) {
		return FreaPortalGunMod.id("geo/portal_gun.geo.json");
	}

	@Override
	public class_2960 getTextureResource(PortalGunItem animatable) {
		return FreaPortalGunMod.id("textures/item/portal_gun_model.png");
	}

	@Override
	public class_2960 getAnimationResource(PortalGunItem animatable) {
		return FreaPortalGunMod.id("animations/portal_gun.animation.json");
	}

	@Override
	public void setCustomAnimations(PortalGunItem animatable, long instanceId, AnimationState<PortalGunItem> animationState) {
		super.setCustomAnimations(animatable, instanceId, animationState);

		// Only perspectives field_4321 and field_4322 show bone and bone2; every other
		// perspective, including a null one, hides them.
		class_811 perspective = animationState.getData(DataTickets.ITEM_RENDER_PERSPECTIVE);
		boolean showHands = perspective == class_811.field_4321 || perspective == class_811.field_4322;

		// getBone returns an Optional, so a model lacking either bone is skipped instead of
		// failing.
		this.getBone("bone").ifPresent(bone -> bone.setHidden(!showHands));
		this.getBone("bone2").ifPresent(bone -> bone.setHidden(!showHands));
	}
}
