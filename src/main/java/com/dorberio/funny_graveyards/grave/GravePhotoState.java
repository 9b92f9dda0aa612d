/*
 * Photo lifecycle states that GraveRecord tracks alongside its optional photo component.
 */
package com.dorberio.funny_graveyards.grave;

public enum GravePhotoState {
    EMPTY,
    PROCESSING,
    AVAILABLE,
    EXTRACTED,
    FAILED
}
