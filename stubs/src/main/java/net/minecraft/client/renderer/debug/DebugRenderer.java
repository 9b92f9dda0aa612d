// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer.debug;

public class DebugRenderer {
    private boolean renderChunkborder;

    public boolean switchRenderChunkborder() {
        renderChunkborder = !renderChunkborder;
        return renderChunkborder;
    }
}
