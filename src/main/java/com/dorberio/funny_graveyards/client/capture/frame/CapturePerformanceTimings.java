/*
 * Accumulates per-stage durations for one capture in nanoseconds and reports them as millisecond
 * lines. Each stage call adds its non-negative duration to its own total. Stages that hold a
 * thread also add to the blocked-thread totals, while image crop, PNG encode and disk write add to
 * none. Every method is synchronized, so calls from different threads update one shared set of
 * totals.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Funny_graveyards;

import java.util.Locale;

public final class CapturePerformanceTimings {
    /**
     * Construction time is the starting point for totalCaptureMs.
     */
    private final long startedNanos = System.nanoTime();

    private long cameraSetupNanos;
    private long framebufferReadRequestNanos;
    private long framebufferReadbackNanos;
    private long pixelCopyNanos;
    private long imageCropNanos;
    private long pngEncodeNanos;
    private long diskWriteNanos;
    private long textureCreationNanos;
    private long textureUploadNanos;
    private long clientToServerNotificationNanos;
    private long mainThreadBlockedNanos;
    private long renderThreadBlockedNanos;
    private long completedNanos;

    public synchronized void cameraSetup(long nanos) {
        cameraSetupNanos += positive(nanos);
        blockRender(nanos);
    }

    public synchronized void framebufferRequest(long nanos) {
        framebufferReadRequestNanos += positive(nanos);
        blockRender(nanos);
    }

    public synchronized void framebufferReadback(long nanos) {
        framebufferReadbackNanos += positive(nanos);
        blockRender(nanos);
    }

    public synchronized void pixelCopy(long nanos) {
        pixelCopyNanos += positive(nanos);
        blockRender(nanos);
    }

    public synchronized void imageCrop(long nanos) {
        imageCropNanos += positive(nanos);
    }

    public synchronized void pngEncode(long nanos) {
        pngEncodeNanos += positive(nanos);
    }

    public synchronized void diskWrite(long nanos) {
        diskWriteNanos += positive(nanos);
    }

    /**
     * Texture creation and the client-to-server notification count as main-thread time only.
     */
    public synchronized void textureCreation(long nanos) {
        textureCreationNanos += positive(nanos);
        blockMain(nanos);
    }

    public synchronized void textureUpload(long nanos) {
        textureUploadNanos += positive(nanos);
        blockRender(nanos);
    }

    /**
     * Adds to both blocked totals without a stage total of its own.
     */
    public synchronized void renderThreadBlock(long nanos) {
        blockRender(nanos);
    }

    public synchronized void clientToServerNotification(long nanos) {
        clientToServerNotificationNanos += positive(nanos);
        blockMain(nanos);
    }

    /**
     * Only the first call sets the end time. Zero means the capture has not completed yet.
     */
    public synchronized void complete() {
        if (completedNanos == 0L) {
            completedNanos = System.nanoTime();
        }
    }

    public synchronized String reportLines() {
        // Before complete() is called, the total keeps growing with each report.
        long end = completedNanos == 0L ? System.nanoTime() : completedNanos;
        return String.join(System.lineSeparator(),
                "cameraSetupMs=" + ms(cameraSetupNanos),
                "framebufferReadRequestMs=" + ms(framebufferReadRequestNanos),
                "framebufferReadbackMs=" + ms(framebufferReadbackNanos),
                "pixelCopyMs=" + ms(pixelCopyNanos),
                "imageCropMs=" + ms(imageCropNanos),
                "pngEncodeMs=" + ms(pngEncodeNanos),
                "diskWriteMs=" + ms(diskWriteNanos),
                "textureCreationMs=" + ms(textureCreationNanos),
                "textureUploadMs=" + ms(textureUploadNanos),
                "clientToServerNotificationMs=" + ms(clientToServerNotificationNanos),
                "totalCaptureMs=" + ms(end - startedNanos),
                "mainThreadBlockedMs=" + ms(mainThreadBlockedNanos),
                "renderThreadBlockedMs=" + ms(renderThreadBlockedNanos));
    }

    /**
     * Logs at info level only when performance debugging is on, with the report lines starting on
     * a new line after the header.
     */
    public synchronized void log(String captureId, boolean pboUsed) {
        if (!ClientConfig.debugCapturePerformance) {
            return;
        }
        Funny_graveyards.LOGGER.info("[capture-performance] captureId={} pbo={}{}{}",
                captureId,
                pboUsed,
                System.lineSeparator(),
                reportLines());
    }

    // Render-thread time also counts as blocked main-thread time
    private void blockRender(long nanos) {
        long safe = positive(nanos);
        renderThreadBlockedNanos += safe;
        mainThreadBlockedNanos += safe;
    }

    private void blockMain(long nanos) {
        mainThreadBlockedNanos += positive(nanos);
    }

    /**
     * Clamps negative durations to zero, so they add nothing to any total.
     */
    private static long positive(long nanos) {
        return Math.max(0L, nanos);
    }

    /**
     * Converts nanoseconds to milliseconds with three decimals; for example, 1,234,567 ns gives
     * 1.235.
     */
    private static String ms(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }
}
