/*
 * Three states a GraveKeyComponent can hold; INVALID also absorbs unrecognised decoded names.
 */
package com.dorberio.funny_graveyards.grave;

public enum GraveKeyStatus {
    ACTIVE,
    CLAIMED,
    INVALID
}
