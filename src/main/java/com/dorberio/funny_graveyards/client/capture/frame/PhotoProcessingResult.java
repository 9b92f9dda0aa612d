package com.dorberio.funny_graveyards.client.capture.frame;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * What the processing worker made of one capture: the saved PNG, its bytes and hash for the upload,
 * and a preview image for the local texture. A failed result carries no image or bytes.
 */
@OnlyIn(Dist.CLIENT)
public record PhotoProcessingResult(
        UUID photoId,
        boolean success,
        int fullWidth,
        int fullHeight,
        int previewWidth,
        int previewHeight,
        NativeImage previewImage,
        String pngFileName,
        Path pngPath,
        Path reportPath,
        byte[] encodedPng,
        byte[] pngSha256,
        double subjectScreenX,
        double subjectScreenY,
        boolean pboReadback,
        String exposureReport,
        FullFrameCaptureFailure failure,
        String detail,
        CapturePerformanceTimings timings
) {
    /**
     * Frees the preview when nobody took it. Safe to call more than once.
     */
    public void closePreview() {
        if (previewImage != null) {
            previewImage.close();
        }
    }
}
