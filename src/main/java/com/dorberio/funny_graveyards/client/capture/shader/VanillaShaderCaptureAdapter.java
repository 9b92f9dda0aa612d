/*
 * Always points capture at the main render target's framebuffer and first color attachment, with
 * both shader flags false. It records the read and draw bindings current at resolve time alongside
 * the main id, and reads them without changing them.
 */
package com.dorberio.funny_graveyards.client.capture.shader;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

public final class VanillaShaderCaptureAdapter implements ShaderCaptureAdapter {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "vanilla_main_target");

    @Override
    public ResourceLocation providerId() {
        return ID;
    }

    @Override
    public boolean isAvailable(Minecraft minecraft) {
        // Needs a main render target whose framebuffer id is non-negative.
        return minecraft.getMainRenderTarget() != null && minecraft.getMainRenderTarget().frameBufferId >= 0;
    }

    @Override
    public boolean isShaderPackActive(Minecraft minecraft) {
        // This adapter never reports a shader pack, whatever is loaded.
        return false;
    }

    @Override
    public Optional<CaptureSource> resolveFinalColorSource(Minecraft minecraft) {
        // Rechecked here because resolveFinalColorSource can be called without going through
        // isAvailable first.
        if (!isAvailable(minecraft)) {
            return Optional.empty();
        }
        int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int mainFramebuffer = minecraft.getMainRenderTarget().frameBufferId;
        return Optional.of(new CaptureSource(
                ID,
                mainFramebuffer,
                GL30C.GL_COLOR_ATTACHMENT0,
                minecraft.getMainRenderTarget().width,
                minecraft.getMainRenderTarget().height,
                false,
                false,
                readFramebuffer,
                drawFramebuffer,
                mainFramebuffer
        ));
    }
}
