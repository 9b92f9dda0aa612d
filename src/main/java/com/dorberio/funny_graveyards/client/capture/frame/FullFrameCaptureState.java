/*
 * Names the stages of a full-frame death capture, from IDLE through readback, camera restore and
 * PNG saving to PREVIEW_PLACED.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

public enum FullFrameCaptureState {
    IDLE,
    DEATH_DETECTED,
    WAITING_FOR_DEATH_FRAME,
    CAMERA_READY,
    CAPTURING_NORMAL_FRAME,
    FRAME_RENDERED,
    READBACK_PENDING,
    READBACK_COMPLETE,
    CAMERA_RESTORED,
    PROCESSING,
    PNG_SAVED,
    PREVIEW_PLACED
}
