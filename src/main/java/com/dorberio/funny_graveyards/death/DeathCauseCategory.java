/*
 * Sorts a player death into one of a fixed set of cause categories. It either parses a stored name
 * back into a constant or matches substrings of a damage source's message id in a fixed priority
 * order. Both paths end on a constant instead of failing.
 */
package com.dorberio.funny_graveyards.death;

import java.util.Locale;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public enum DeathCauseCategory {
    MOB,
    PLAYER,
    FALL,
    LAVA,
    FIRE,
    DROWN,
    VOID,
    EXPLOSION,
    PROJECTILE,
    MAGIC,
    DEBUG,
    UNKNOWN;

    /**
     * The match ignores case, so "lava" and "Lava" both give LAVA. Null, blank or unknown names
     * such as "bogus" give UNKNOWN. DEBUG can only come from here, because fromDamageSource never
     * returns it.
     */
    public static DeathCauseCategory fromName(String name) {
        if (name == null || name.isBlank()) {
            return UNKNOWN;
        }

        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return UNKNOWN;
        }
    }

    public static DeathCauseCategory fromDamageSource(DamageSource source) {
        String msgId = source.type().msgId();
        Entity attacker = source.getEntity();

        // A player attacker beats every message id, so an arrow shot by a player counts as PLAYER,
        // not PROJECTILE.
        if (attacker instanceof Player) {
            return PLAYER;
        }

        if (containsAny(msgId, "fall", "flyIntoWall")) {
            return FALL;
        }

        if (containsAny(msgId, "lava", "hotFloor")) {
            return LAVA;
        }

        // Checked before fire so that "fireball" is not matched by "fire"
        if (containsAny(msgId, "arrow", "trident", "mobProjectile", "fireball", "witherSkull")) {
            return PROJECTILE;
        }

        if (containsAny(msgId, "fire", "onFire", "inFire")) {
            return FIRE;
        }

        if (containsAny(msgId, "drown")) {
            return DROWN;
        }

        if (containsAny(msgId, "outOfWorld", "void")) {
            return VOID;
        }

        if (containsAny(msgId, "explosion", "badRespawnPoint")) {
            return EXPLOSION;
        }

        if (containsAny(msgId, "magic", "indirectMagic", "wither", "dragonBreath")) {
            return MAGIC;
        }

        // When no message id matched, any other entity source gives MOB and no entity gives
        // UNKNOWN.
        return attacker == null ? UNKNOWN : MOB;
    }

    /**
     * Both sides are lower-cased with Locale.ROOT, so the camel-case needles match any casing; for
     * example "flyIntoWall" is compared as "flyintowall".
     */
    private static boolean containsAny(String value, String... needles) {
        String lowerValue = value.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (lowerValue.contains(needle.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
