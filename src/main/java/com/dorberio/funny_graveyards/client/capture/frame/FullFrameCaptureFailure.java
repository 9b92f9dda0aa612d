/*
 * Lists reasons a full-frame capture can fail; processing reports NONE on success and
 * PNG_SAVE_FAILED when conversion, encoding or writing throws.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

public enum FullFrameCaptureFailure {
    NONE,
    PLAYER_NOT_RENDERED,
    NO_ENTITIES_RENDERED,
    MAIN_TARGET_UNAVAILABLE,
    READBACK_FAILED,
    BLANK_FRAME,
    WRONG_CAPTURE_FRAME,
    NO_HONEST_CAMERA_ANGLE,
    CAMERA_STATE_RESTORE_FAILED,
    DEATH_STATE_EXPIRED,
    CAPTURE_ALREADY_ACTIVE,
    PNG_SAVING_DISABLED,
    PNG_SAVE_FAILED
}
