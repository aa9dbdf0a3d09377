// Stand-in for Immersive Portals (ChunkLoader): keeps the chunks within a radius of a centre
// loaded for a player.
package qouteall.imm_ptl.core.chunk_loading;

public record ChunkLoader(DimensionalChunkPos center, int radius) {
}
