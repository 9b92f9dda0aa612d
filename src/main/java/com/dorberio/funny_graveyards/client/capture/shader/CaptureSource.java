/*
 * Immutable description of where to read a finished frame: framebuffer, read buffer, size, shader
 * flags, and the GL bindings seen at resolve time.
 */
package com.dorberio.funny_graveyards.client.capture.shader;

import net.minecraft.resources.ResourceLocation;

public record CaptureSource(
        ResourceLocation providerId,
        int framebufferId,
        int readBuffer,
        int width,
        int height,
        boolean shaderModDetected,
        boolean shaderPackActive,
        int currentReadFramebufferId,
        int currentDrawFramebufferId,
        int mainFramebufferId
) {
}
