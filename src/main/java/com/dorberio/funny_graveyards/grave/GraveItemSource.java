/*
 * Item origins; the grave menu picks each entry's section by these.
 */
package com.dorberio.funny_graveyards.grave;

public enum GraveItemSource {
    VANILLA_MAIN,
    VANILLA_HOTBAR,
    VANILLA_ARMOR,
    VANILLA_OFFHAND,
    CURIOS,
    EXTERNAL_PROVIDER,
    NORMAL_DEATH_DROP,
    ADDITIONAL_DROP
}
