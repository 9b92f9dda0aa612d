// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.network.protocol;

// A game packet for listener type T; the stand-in delivers packets in-process (see ServerLevel).
public interface Packet<T> {
}
