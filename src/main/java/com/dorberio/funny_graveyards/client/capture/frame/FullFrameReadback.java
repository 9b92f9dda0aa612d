/*
 * Copies one frame's final colour image from the GPU into a byte array, either at once or through
 * a pixel-pack buffer that is read on a later frame. request asks ShaderCaptureAdapterRegistry for
 * the source framebuffer and reads it. Its result holds either the pixels (synchronous path) or a
 * Pending handle (asynchronous path), plus timings and framebuffer IDs for diagnostics. The caller
 * passes that handle to poll on later frames until it reports ready. poll and cancel both take the
 * handle out of the shared PENDING list and delete its GL buffer and fence, and clear does this
 * for every outstanding handle. Every call issues GL commands, so each needs a current GL context.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.client.capture.shader.CaptureSource;
import com.dorberio.funny_graveyards.client.capture.shader.ShaderCaptureAdapterRegistry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Reads the final colour image of a frame back from the framebuffer the capture adapters pick, as
 * RGBA rows bottom row first. With asyncFramebufferReadback the pixels go into a pixel-pack buffer
 * behind a fence and are mapped by poll once enough frames have passed and the fence has signalled.
 * Every GL binding it touches is restored before it returns.
 */
@OnlyIn(Dist.CLIENT)
public final class FullFrameReadback {
    /**
     * Every asynchronous readback that still owns a GL buffer and fence. cancel deletes GL objects
     * only for handles still in this list, so a handle is never freed twice.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private FullFrameReadback() {
    }

    /**
     * rgbaBottomUp holds width*height*4 bytes, with the bottom image row first, as glReadPixels
     * writes it. pbo is true only for pixels mapped by poll.
     */
    public record PixelBuffer(byte[] rgbaBottomUp, int width, int height, boolean pbo) {
    }

    /**
     * An asynchronous readback in flight: its buffer, fence and the frame it was issued on.
     */
    public static final class Pending {
        private final int buffer;
        private final long fence;
        private final int width;
        private final int height;
        /**
         * The renderFrameIndex passed to request. poll subtracts it from its own frame index to
         * enforce pboReadbackDelayFrames.
         */
        private final long issuedFrame;

        private Pending(int buffer, long fence, int width, int height, long issuedFrame) {
            this.buffer = buffer;
            this.fence = fence;
            this.width = width;
            this.height = height;
            this.issuedFrame = issuedFrame;
        }
    }

    /**
     * success is true exactly when failure is NONE. A synchronous success carries pixels and no
     * pending; an asynchronous success carries pending and no pixels. After a GL error both are
     * null. The last fields are diagnostics: they are "unavailable" and -1 when no source
     * resolved. framebufferClass holds the source's provider id.
     */
    public record RequestResult(
            boolean success,
            FullFrameCaptureFailure failure,
            String detail,
            Pending pending,
            PixelBuffer pixels,
            long requestNanos,
            long readbackNanos,
            long copyNanos,
            String framebufferClass,
            int framebufferWidth,
            int framebufferHeight,
            boolean shaderModDetected,
            boolean shaderPackActive,
            int currentReadFramebufferId,
            int currentDrawFramebufferId,
            int mainFramebufferId,
            int selectedFramebufferId
    ) {
    }

    /**
     * ready false means poll again on a later frame. ready true ends the readback, whether or not
     * it succeeded, because the handle has been freed by then.
     */
    public record PollResult(
            boolean ready,
            boolean success,
            FullFrameCaptureFailure failure,
            String detail,
            PixelBuffer pixels,
            long readbackNanos,
            long copyNanos
    ) {
        /**
         * One shared instance for every not-ready answer, so polling each frame allocates nothing.
         */
        private static final PollResult NOT_READY = new PollResult(false, false, FullFrameCaptureFailure.NONE, "", null, 0L, 0L);
    }

    /**
     * Retries read the vanilla main target instead of a bound shader framebuffer, unless the config
     * asks to fail the photo rather than bypass the active shader pipeline.
     */
    public static RequestResult request(Minecraft minecraft, long renderFrameIndex, int attempt) {
        long start = System.nanoTime();
        // Attempts 0 and 1 may read a bound shader framebuffer. For example, attempt 2 with
        // failPhotoInsteadOfDisablingShaders off passes false, and the registry must fall back to
        // a non-shader source.
        boolean allowBoundShaderSource = attempt <= 1 || ClientConfig.failPhotoInsteadOfDisablingShaders;
        Optional<CaptureSource> resolved = ShaderCaptureAdapterRegistry.resolveFinalColorSource(minecraft, allowBoundShaderSource);
        if (resolved.isEmpty()) {
            // Returns before any GL state is saved or changed, so there is nothing to restore.
            return new RequestResult(false, FullFrameCaptureFailure.MAIN_TARGET_UNAVAILABLE, "no final colour framebuffer available",
                    null, null, System.nanoTime() - start, 0L, 0L, "unavailable", 0, 0, false, false, -1, -1, -1, -1);
        }
        CaptureSource source = resolved.get();
        int width = source.width();
        int height = source.height();
        FullFrameCaptureFailure failure = FullFrameCaptureFailure.NONE;
        String detail = "";
        Pending pending = null;
        PixelBuffer pixels = null;
        long readbackNanos = 0L;
        long copyNanos = 0L;

        // The previous read framebuffer, pack buffer and pack alignment are saved so the finally
        // block can put them back for the renderer.
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int previousPack = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        int previousAlignment = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, source.framebufferId());
        // The read buffer belongs to the bound framebuffer, so it is queried only after the source
        // framebuffer is bound. The finally block restores it before rebinding previousRead for
        // the same reason.
        int previousReadBuffer = GL11C.glGetInteger(GL11C.GL_READ_BUFFER);
        try {
            GL11C.glReadBuffer(source.readBuffer());
            // Rows are tightly packed at width*4 bytes, which is the size both the pack buffer and
            // the direct buffer are allocated with.
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            long readStart = System.nanoTime();
            if (ClientConfig.asyncFramebufferReadback) {
                int buffer = GL15C.glGenBuffers();
                GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, buffer);
                // The size is computed in long. For example, 1920x1080 needs 8,294,400 bytes.
                GL15C.glBufferData(GL21C.GL_PIXEL_PACK_BUFFER, (long) width * height * 4, GL15C.GL_STREAM_READ);
                // With a pack buffer bound, the last argument is an offset into that buffer rather
                // than a client pointer, so the call queues the copy without waiting for the
                // pixels.
                GL11C.glReadPixels(0, 0, width, height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
                // The fence is inserted after the read, so once it signals the copy into the
                // buffer is complete.
                pending = new Pending(buffer, GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0), width, height, renderFrameIndex);
                PENDING.add(pending);
                readbackNanos = System.nanoTime() - readStart;
            } else {
                // The pack buffer is unbound so that glReadPixels writes to the direct buffer's
                // address. A pack buffer left bound by earlier code would otherwise take the
                // pixels.
                GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
                // Off-heap memory that glReadPixels can write to; the finally block below frees it
                // on every path.
                ByteBuffer direct = MemoryUtil.memAlloc(width * height * 4);
                try {
                    GL11C.glReadPixels(0, 0, width, height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, direct);
                    readbackNanos = System.nanoTime() - readStart;
                    long copyStart = System.nanoTime();
                    byte[] bytes = new byte[width * height * 4];
                    // An absolute bulk get copies from index 0 whatever the buffer's position is.
                    direct.get(0, bytes);
                    copyNanos = System.nanoTime() - copyStart;
                    pixels = new PixelBuffer(bytes, width, height, false);
                } finally {
                    MemoryUtil.memFree(direct);
                }
            }
            // glGetError returns the oldest error flag recorded since the last check, so an error
            // from an earlier GL call also fails this readback.
            int error = GL11C.glGetError();
            if (error != GL11C.GL_NO_ERROR) {
                if (pending != null) {
                    // Frees the buffer and fence that were just queued, so a failed asynchronous
                    // read leaks no GL objects.
                    cancel(pending);
                    pending = null;
                }
                pixels = null;
                failure = FullFrameCaptureFailure.READBACK_FAILED;
                detail = "glReadPixels failed with GL error " + error;
            }
        } catch (RuntimeException exception) {
            failure = FullFrameCaptureFailure.READBACK_FAILED;
            detail = "readback threw " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
        } finally {
            // The saved state is restored on success, GL error and exception alike.
            GL11C.glReadBuffer(previousReadBuffer);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, previousPack);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, previousAlignment);
        }
        return new RequestResult(failure == FullFrameCaptureFailure.NONE, failure, detail, pending, pixels,
                System.nanoTime() - start, readbackNanos, copyNanos, source.providerId().toString(), width, height,
                source.shaderModDetected(), source.shaderPackActive(), source.currentReadFramebufferId(),
                source.currentDrawFramebufferId(), source.mainFramebufferId(), source.framebufferId());
    }

    /**
     * Not ready until pboReadbackDelayFrames frames have passed since the request and its fence has
     * signalled. The pending readback is freed once it is ready, whatever the outcome.
     */
    public static PollResult poll(Pending pending, long renderFrameIndex) {
        // The frame delay is tested first, so the fence is queried only once it has passed. For
        // example, a request issued on frame 100 with a delay of 2 is not ready on frame 101; on
        // frame 102 the fence status decides. glGetSynci reports the status without waiting.
        if (renderFrameIndex - pending.issuedFrame < ClientConfig.pboReadbackDelayFrames
                || GL32C.glGetSynci(pending.fence, GL32C.GL_SYNC_STATUS, null) != GL32C.GL_SIGNALED) {
            return PollResult.NOT_READY;
        }
        int previousPack = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        long readStart = System.nanoTime();
        try {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, pending.buffer);
            int size = pending.width * pending.height * 4;
            // Maps the buffer read-only. A null mapping still counts as ready, so the caller stops
            // polling, and the finally block frees the buffer.
            ByteBuffer mapped = GL30C.glMapBufferRange(GL21C.GL_PIXEL_PACK_BUFFER, 0, size, GL30C.GL_MAP_READ_BIT);
            if (mapped == null) {
                return new PollResult(true, false, FullFrameCaptureFailure.READBACK_FAILED,
                        "pixel buffer could not be mapped", null, System.nanoTime() - readStart, 0L);
            }
            long readbackNanos = System.nanoTime() - readStart;
            long copyStart = System.nanoTime();
            byte[] bytes = new byte[size];
            mapped.get(0, bytes);
            // Unmapped before the finally block rebinds the previous pack buffer, because
            // unmapping applies to whatever buffer is bound.
            GL15C.glUnmapBuffer(GL21C.GL_PIXEL_PACK_BUFFER);
            return new PollResult(true, true, FullFrameCaptureFailure.NONE, "",
                    new PixelBuffer(bytes, pending.width, pending.height, true), readbackNanos, System.nanoTime() - copyStart);
        } finally {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, previousPack);
            // Every path that gets past the readiness check, including exceptions, frees this
            // readback's buffer and fence.
            cancel(pending);
        }
    }

    /**
     * The GL objects are deleted only when the handle was still listed, so calling this again, or
     * on an already polled handle, does nothing.
     */
    public static void cancel(Pending pending) {
        if (PENDING.remove(pending)) {
            GL15C.glDeleteBuffers(pending.buffer);
            GL32C.glDeleteSync(pending.fence);
        }
    }

    public static void clear() {
        // Iterates over a copy, because cancel removes entries from PENDING during the loop.
        for (Pending pending : List.copyOf(PENDING)) {
            cancel(pending);
        }
    }
}
