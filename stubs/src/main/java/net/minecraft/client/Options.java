// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    /**
     * An empty key list in this stub, unlike the game, whose Options fills it with every key
     * mapping.
     */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70, v -> v >= 30 && v <= 110);
    private final OptionInstance<GraphicsStatus> graphicsMode =
            new OptionInstance<>("options.graphics", GraphicsStatus.FANCY, v -> true);

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }
}
