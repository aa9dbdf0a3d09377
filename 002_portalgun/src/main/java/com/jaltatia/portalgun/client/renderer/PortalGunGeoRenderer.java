/*
 * Renders the portal gun item through GeckoLib, each renderer built on its own PortalGunGeoModel.
 */
package com.jaltatia.portalgun.client.renderer;

import com.jaltatia.portalgun.PortalGunItem;
import com.jaltatia.portalgun.client.model.PortalGunGeoModel;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class PortalGunGeoRenderer extends GeoItemRenderer<PortalGunItem> {
	public PortalGunGeoRenderer() {
		super(new PortalGunGeoModel());
	}
}
