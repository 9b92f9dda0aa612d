// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST("options.graphics.fast"),
    FANCY("options.graphics.fancy"),
    FABULOUS("options.graphics.fabulous");

    private final String key;

    GraphicsStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
