// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, USAGE }
