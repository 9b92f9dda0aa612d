/*
 * Mixin accessor that reads DebugRenderer's renderChunkborder field as a boolean, telling whether
 * chunk borders are being drawn.
 */
package com.dorberio.funny_graveyards.mixin.client;

import net.minecraft.client.renderer.debug.DebugRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DebugRenderer.class)
public interface DebugRendererAccessor {
    @Accessor("renderChunkborder")
    boolean funnyGraveyards$chunkBordersEnabled();
}
