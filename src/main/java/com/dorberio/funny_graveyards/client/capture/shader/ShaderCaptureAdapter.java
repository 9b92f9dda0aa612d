/*
 * Contract for one way of finding the final color frame; the registry calls isAvailable and
 * isFinalCompositeReady, then resolveFinalColorSource, then restoreState. By default an adapter is
 * always ready and has nothing to restore.
 */
package com.dorberio.funny_graveyards.client.capture.shader;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public interface ShaderCaptureAdapter {
    ResourceLocation providerId();

    boolean isAvailable(Minecraft minecraft);

    boolean isShaderPackActive(Minecraft minecraft);

    Optional<CaptureSource> resolveFinalColorSource(Minecraft minecraft);

    default boolean isFinalCompositeReady() {
        return true;
    }

    default void restoreState() {
    }
}
