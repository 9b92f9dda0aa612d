// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer;

// A post-processing shader chain; the stand-in never loads one.
public class PostChain {
}
