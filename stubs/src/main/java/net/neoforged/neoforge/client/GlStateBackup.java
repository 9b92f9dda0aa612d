// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.neoforged.neoforge.client;

// Filled by RenderSystem.backupGlState: framebuffer bindings, viewport and a few capabilities.
public final class GlStateBackup {
    public int readFramebuffer;
    public int drawFramebuffer;
    public final int[] viewport = new int[4];
    public boolean blendEnabled;
    public boolean depthEnabled;
    public int texture;
}
