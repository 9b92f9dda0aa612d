// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import standin.client.gl.GlContext;

// A real GL framebuffer: an RGBA8 colour texture and, when asked for, a depth renderbuffer.
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void createBuffers(int width, int height, boolean onOsx) {
        RenderSystem.assertOnRenderThread();
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        frameBufferId = GL30C.glGenFramebuffers();
        colorTextureId = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, colorTextureId);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, frameBufferId);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            // Depth is a renderbuffer here, while the game's RenderTarget attaches a depth texture
            // instead.
            depthBufferId = GL30C.glGenRenderbuffers();
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, depthBufferId);
            GL30C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, GL30C.GL_DEPTH_COMPONENT24, width, height);
            GL30C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_RENDERBUFFER, depthBufferId);
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, 0);
        }
        int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        clear(onOsx);
        unbindRead();
    }

    public void resize(int width, int height, boolean onOsx) {
        destroyBuffers();
        createBuffers(width, height, onOsx);
    }

    public void destroyBuffers() {
        RenderSystem.assertOnRenderThread();
        unbindRead();
        unbindWrite();
        if (depthBufferId > -1) {
            GL30C.glDeleteRenderbuffers(depthBufferId);
            depthBufferId = -1;
        }
        if (colorTextureId > -1) {
            GL11C.glDeleteTextures(colorTextureId);
            colorTextureId = -1;
        }
        if (frameBufferId > -1) {
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
            GL30C.glDeleteFramebuffers(frameBufferId);
            frameBufferId = -1;
        }
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    /**
     * onOsx is ignored here, whereas the game passes it on so the clear also reads back the GL
     * error.
     */
    public void clear(boolean onOsx) {
        RenderSystem.assertOnRenderThread();
        bindWrite(true);
        GL11C.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        int mask = GL11C.GL_COLOR_BUFFER_BIT;
        if (useDepth) {
            GL11C.glClearDepth(1.0D);
            mask |= GL11C.GL_DEPTH_BUFFER_BIT;
        }
        GL11C.glClear(mask);
        unbindWrite();
    }

    public void bindRead() {
        RenderSystem.assertOnRenderThread();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, colorTextureId);
    }

    public void unbindRead() {
        RenderSystem.assertOnRenderThread();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
    }

    public void bindWrite(boolean setViewport) {
        RenderSystem.assertOnRenderThread();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) {
            GL11C.glViewport(0, 0, viewWidth, viewHeight);
        }
    }

    public void unbindWrite() {
        RenderSystem.assertOnRenderThread();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    // Host extra: the frame shows this picture (scaled to the target when sizes differ). GL keeps
    // rows bottom-up, so the picture's top row goes into the last GL row. Leaves the target bound.
    public void fillWith(NativeImage picture) {
        RenderSystem.assertOnRenderThread();
        NativeImage frame = picture;
        if (picture.getWidth() != width || picture.getHeight() != height) {
            frame = new NativeImage(width, height, false);
            picture.resizeSubRectTo(0, 0, picture.getWidth(), picture.getHeight(), frame);
        }
        ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer ints = buffer.asIntBuffer();
        for (int row = 0; row < height; row++) {
            int y = height - 1 - row;
            for (int x = 0; x < width; x++) {
                ints.put(frame.getPixelRGBA(x, y));
            }
        }
        if (frame != picture) {
            frame.close();
        }
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, colorTextureId);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, width, height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buffer);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
        bindWrite(true);
        if (useDepth) {
            GL11C.glClearDepth(1.0D);
            GL11C.glClear(GL11C.GL_DEPTH_BUFFER_BIT);
        }
    }

    // Host extra: the frame shows only the sky colour. Leaves the target bound.
    public void clearToSky() {
        RenderSystem.assertOnRenderThread();
        bindWrite(true);
        GlContext.clearCurrentToSky();
    }
}
