/*
 * Finds the final frame to capture when a shader-related mod is loaded, by using whatever
 * framebuffer is currently bound. candidateFramebuffer and resolveFinalColorSource use the same
 * preference order: a complete draw binding first, then a complete read binding, then the main
 * render target's id. validFramebuffer tests completeness by briefly binding the id as the read
 * framebuffer, then restores the earlier read binding so callers see unchanged GL state. A shader
 * pack counts as active when the chosen framebuffer differs from the main target's.
 */
package com.dorberio.funny_graveyards.client.capture.shader;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

public final class BoundFramebufferShaderCaptureAdapter implements ShaderCaptureAdapter {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "bound_final_framebuffer");

    @Override
    public ResourceLocation providerId() {
        return ID;
    }

    @Override
    public boolean isAvailable(Minecraft minecraft) {
        // candidateFramebuffer yields -1 only when neither binding is complete and there is no
        // main render target, so that case alone fails the second check.
        return shaderModDetected() && candidateFramebuffer(minecraft) >= 0;
    }

    @Override
    public boolean isShaderPackActive(Minecraft minecraft) {
        if (!shaderModDetected() || minecraft.getMainRenderTarget() == null) {
            return false;
        }
        // Example: with main target id 3 and a complete draw framebuffer 7 bound, 7 != 3, so a
        // pack is reported active; with 3 itself bound, it is not.
        return candidateFramebuffer(minecraft) != minecraft.getMainRenderTarget().frameBufferId;
    }

    @Override
    public Optional<CaptureSource> resolveFinalColorSource(Minecraft minecraft) {
        if (minecraft.getMainRenderTarget() == null) {
            return Optional.empty();
        }
        int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int mainFramebuffer = minecraft.getMainRenderTarget().frameBufferId;
        // Same order as candidateFramebuffer; the main target's id is the last resort and is used
        // without a completeness check.
        int framebuffer = validFramebuffer(drawFramebuffer) ? drawFramebuffer : validFramebuffer(readFramebuffer) ? readFramebuffer : mainFramebuffer;
        boolean detected = shaderModDetected();
        // Id 0 is the default framebuffer and is read through its back buffer; any other id is
        // read from its first color attachment.
        int readBuffer = framebuffer == 0 ? GL11C.GL_BACK : GL30C.GL_COLOR_ATTACHMENT0;
        return Optional.of(new CaptureSource(
                ID,
                framebuffer,
                readBuffer,
                minecraft.getMainRenderTarget().width,
                minecraft.getMainRenderTarget().height,
                detected,
                detected && framebuffer != mainFramebuffer,
                readFramebuffer,
                drawFramebuffer,
                mainFramebuffer
        ));
    }

    private static int candidateFramebuffer(Minecraft minecraft) {
        int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        if (validFramebuffer(drawFramebuffer)) {
            return drawFramebuffer;
        }
        if (validFramebuffer(readFramebuffer)) {
            return readFramebuffer;
        }
        return minecraft.getMainRenderTarget() == null ? -1 : minecraft.getMainRenderTarget().frameBufferId;
    }

    private static boolean validFramebuffer(int framebuffer) {
        if (framebuffer < 0) {
            return false;
        }
        // Negative ids are rejected above without touching GL; the finally block restores the
        // earlier read binding even if the status check throws.
        int original = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        try {
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, framebuffer);
            return GL30C.glCheckFramebufferStatus(GL30C.GL_READ_FRAMEBUFFER) == GL30C.GL_FRAMEBUFFER_COMPLETE;
        } finally {
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, original);
        }
    }

    /**
     * Matches any loaded mod whose lower-cased id contains "shader", or is exactly iris or oculus.
     */
    static boolean shaderModDetected() {
        return ModList.get().getMods().stream()
                .map(mod -> mod.getModId().toLowerCase(Locale.ROOT))
                .anyMatch(id -> id.contains("shader") || id.equals("iris") || id.equals("oculus"));
    }
}
