/*
 * Says to hide debug overlays only when the config asks for it and a capture frame is currently
 * active.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import com.dorberio.funny_graveyards.ClientConfig;

public final class CaptureDebugOverlaySuppressor {
    private CaptureDebugOverlaySuppressor() {
    }

    public static boolean shouldSuppress() {
        return ClientConfig.suppressDebugOverlaysInPhotos && FullFrameDeathCaptureController.isCaptureFrameActive();
    }
}
