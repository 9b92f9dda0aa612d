/*
 * Fixed set of fallback reason constants: NONE and UNKNOWN alongside specific render, camera,
 * frame, upload, encode and memory cases.
 */
package com.dorberio.funny_graveyards.client.image;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public enum DeathPhotoFallbackReason {
    NONE,
    REAL_RENDER_DISABLED,
    CLIENT_LEVEL_MISSING,
    DIMENSION_MISMATCH,
    RENDER_TARGET_FAILED,
    CAMERA_SELECTION_FAILED,
    OFFSCREEN_RENDER_EXCEPTION,
    EMPTY_OR_BLANK_FRAME,
    PLAYER_NOT_VISIBLE,
    ENCODE_TOO_LARGE,
    UPLOAD_VALIDATION_FAILED,
    MEMORY_SNAPSHOT_FAILED,
    UNKNOWN
}
