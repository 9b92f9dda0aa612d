/*
 * Bundles what the later image stages need for one capture: the request, attempt diagnostics,
 * pixel bytes with their size, the subject's screen position, the output location, the report flag
 * and the shared timing collector.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import com.dorberio.funny_graveyards.network.DeathScreenshotRequestS2CPayload;

import java.nio.file.Path;

public record CapturePixelData(
        DeathScreenshotRequestS2CPayload request,
        CaptureFrameDiagnostics.AttemptData attempt,
        byte[] rgbaBottomUp,
        int width,
        int height,
        double subjectScreenX,
        double subjectScreenY,
        boolean pboReadback,
        Path outputDirectory,
        String pngFileName,
        boolean writeReport,
        CapturePerformanceTimings timings) {
}
