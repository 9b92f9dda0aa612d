/*
 * Tries each adapter in list order and returns the first source one of them resolves, or empty if
 * none does. The bound-framebuffer adapter is skipped when shader photo compatibility is off in
 * config or when the caller passes false.
 */
package com.dorberio.funny_graveyards.client.capture.shader;

import com.dorberio.funny_graveyards.ClientConfig;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;

public final class ShaderCaptureAdapterRegistry {
    /**
     * Order matters: the bound-framebuffer adapter is tried before the vanilla main-target one,
     * which serves as the fallback.
     */
    private static final List<ShaderCaptureAdapter> ADAPTERS = List.of(
            new BoundFramebufferShaderCaptureAdapter(),
            new VanillaShaderCaptureAdapter()
    );

    private ShaderCaptureAdapterRegistry() {
    }

    public static Optional<CaptureSource> resolveFinalColorSource(Minecraft minecraft) {
        return resolveFinalColorSource(minecraft, true);
    }

    public static Optional<CaptureSource> resolveFinalColorSource(Minecraft minecraft, boolean allowBoundShaderSource) {
        for (ShaderCaptureAdapter adapter : ADAPTERS) {
            if (adapter instanceof BoundFramebufferShaderCaptureAdapter
                    && (!ClientConfig.enableShaderPhotoCompatibility || !allowBoundShaderSource)) {
                continue;
            }
            if (!adapter.isAvailable(minecraft) || !adapter.isFinalCompositeReady()) {
                continue;
            }
            Optional<CaptureSource> source = adapter.resolveFinalColorSource(minecraft);
            // Runs after every resolve attempt, whether or not it produced a source, before the
            // next adapter is tried.
            adapter.restoreState();
            if (source.isPresent()) {
                return source;
            }
        }
        return Optional.empty();
    }
}
