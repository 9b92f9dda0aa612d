/*
 * Picks how wall photos fill their frame; null or unknown names become COVER.
 */
package com.dorberio.funny_graveyards.client.render;

public enum PhotoDisplayMode {
    COVER,
    CONTAIN;

    public static PhotoDisplayMode fromName(String value) {
        return value != null && value.equalsIgnoreCase("CONTAIN") ? CONTAIN : COVER;
    }
}
