// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.damagesource;

// Host form: only the message id that death messages and the mod read.
public record DamageType(String msgId) {
}
