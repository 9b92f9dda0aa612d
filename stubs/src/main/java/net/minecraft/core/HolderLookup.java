// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
