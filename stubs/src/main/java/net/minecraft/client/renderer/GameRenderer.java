// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;
import standin.client.gl.GlContext;

public class GameRenderer {
    @Nullable
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private boolean panoramicMode;
    private boolean renderHand = true;
    private boolean renderBlockOutline = true;
    @Nullable
    private PostChain postEffect;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // Host form: the client is looked up when the camera is set up.
    public GameRenderer() {
        this(null);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public boolean isPanoramicMode() {
        return panoramicMode;
    }

    public void setPanoramicMode(boolean panoramicMode) {
        this.panoramicMode = panoramicMode;
    }

    public void setRenderHand(boolean renderHand) {
        this.renderHand = renderHand;
    }

    public void setRenderBlockOutline(boolean renderBlockOutline) {
        this.renderBlockOutline = renderBlockOutline;
    }

    @Nullable
    public PostChain currentEffect() {
        return postEffect;
    }

    // Host extra: places the main camera at the camera entity (the player when none is set).
    public void setupCamera(float partialTick) {
        Minecraft minecraft = this.minecraft != null ? this.minecraft : Minecraft.getInstance();
        Entity entity = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        if (minecraft.level != null && entity != null) {
            CameraType type = minecraft.options.getCameraType();
            mainCamera.setup(minecraft.level, entity, !type.isFirstPerson(), type.isMirrored(), partialTick);
        }
    }

    // The stand-in renders no world: the camera is set up, then the bound target shows the sky colour.
    public void renderLevel(DeltaTracker deltaTracker) {
        RenderSystem.assertOnRenderThread();
        setupCamera(deltaTracker.getGameTimeDeltaPartialTick(true));
        GlContext.clearCurrentToSky();
    }
}
