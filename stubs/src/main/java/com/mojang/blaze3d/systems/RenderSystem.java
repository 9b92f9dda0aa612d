// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.neoforged.neoforge.client.GlStateBackup;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;
import standin.client.gl.GlContext;

/**
 * Each method here calls GL directly and keeps no state cache. The game's RenderSystem goes
 * through GlStateManager instead, which skips calls whose state is already set.
 */
public final class RenderSystem {
    private static final ConcurrentLinkedQueue<RenderCall> RECORDED = new ConcurrentLinkedQueue<>();

    private RenderSystem() {
    }

    public static boolean isOnRenderThread() {
        return GlContext.isRenderThread();
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static void recordRenderCall(RenderCall call) {
        RECORDED.add(call);
    }

    // Host extra: runs the recorded calls on the render thread, as the game does once per frame.
    public static void replayQueue() {
        assertOnRenderThread();
        RenderCall call;
        while ((call = RECORDED.poll()) != null) {
            call.execute();
        }
    }

    public static void enableBlend() {
        assertOnRenderThread();
        GL11C.glEnable(GL11C.GL_BLEND);
    }

    public static void disableBlend() {
        assertOnRenderThread();
        GL11C.glDisable(GL11C.GL_BLEND);
    }

    public static void defaultBlendFunc() {
        assertOnRenderThread();
        GL14C.glBlendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ZERO);
    }

    public static void enableDepthTest() {
        assertOnRenderThread();
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        assertOnRenderThread();
        GL11C.glDisable(GL11C.GL_DEPTH_TEST);
    }

    public static void viewport(int x, int y, int width, int height) {
        assertOnRenderThread();
        GL11C.glViewport(x, y, width, height);
    }

    public static void bindTexture(int id) {
        assertOnRenderThread();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
    }

    public static void backupGlState(GlStateBackup state) {
        assertOnRenderThread();
        state.readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        state.drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, state.viewport);
        state.blendEnabled = GL11C.glIsEnabled(GL11C.GL_BLEND);
        state.depthEnabled = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        state.texture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
    }

    public static void restoreGlState(GlStateBackup state) {
        assertOnRenderThread();
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, state.readFramebuffer);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, state.drawFramebuffer);
        int[] v = state.viewport;
        GL11C.glViewport(v[0], v[1], v[2], v[3]);
        setEnabled(GL11C.GL_BLEND, state.blendEnabled);
        setEnabled(GL11C.GL_DEPTH_TEST, state.depthEnabled);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, state.texture);
    }

    private static void setEnabled(int cap, boolean enabled) {
        if (enabled) {
            GL11C.glEnable(cap);
        } else {
            GL11C.glDisable(cap);
        }
    }
}
