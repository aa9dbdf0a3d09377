// Stand-in for Fabric Loader (net.fabricmc.loader.api.metadata.ModMetadata): a mod's id, version
// and name from its fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(String getId, Version getVersion, String getName) {
}
