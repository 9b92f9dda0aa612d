// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.client.gl.GlContext;
import standin.client.gl.WorldPass;

// The client side of the host: brings up Minecraft and plays the client's actions.
// All of it runs on the thread that called start (the render thread). Mouse positions are in
// GUI-scaled pixels (the window is 854x480, GUI scale 2, so screens are 427x240).
public final class ClientHost {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private static final float PARTIAL_TICK = 1.0F;
    private static double mouseX;
    private static double mouseY;
    private static GuiGraphics lastFrame;

    private ClientHost() {
    }

    public static Minecraft start(Path gameDirectory, IEventBus modBus) {
        GlContext.init(WIDTH, HEIGHT);
        Minecraft minecraft = new Minecraft(gameDirectory.toFile(), new Window(GlContext.window(), WIDTH, HEIGHT));
        applyMixins(minecraft);
        MenuScreens.reset();
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterMenuScreensEvent());
        return minecraft;
    }

    private static void applyMixins(Minecraft minecraft) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (Map.Entry<Class<?>, Object> mixed : AccessorMixins.apply(loader == null ? ClientHost.class.getClassLoader() : loader).entrySet()) {
                for (Field field : Minecraft.class.getFields()) {
                    int mods = field.getModifiers();
                    if (field.getType() == mixed.getKey() && !Modifier.isStatic(mods) && !Modifier.isFinal(mods)) {
                        field.set(minecraft, mixed.getValue());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Applying the mixins failed: " + e.getMessage(), e);
        }
    }

    // The local player enters a world (join or respawn): level, player, camera, game mode, connection.
    public static void join(ClientLevel level, LocalPlayer player) {
        Minecraft minecraft = mc();
        minecraft.level = level;
        minecraft.player = player;
        minecraft.setCameraEntity(player);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        minecraft.setConnection(new ClientPacketListener(player));
    }

    // The local player leaves the world: ClientPlayerNetworkEvent.LoggingOut, then the world is cleared.
    public static void leave() {
        Minecraft minecraft = mc();
        if (minecraft.player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        }
        minecraft.setScreen(null);
        minecraft.level = null;
        minecraft.player = null;
        minecraft.gameMode = null;
        minecraft.setConnection(null);
        minecraft.setCameraEntity(null);
    }

    // Frees the client's GL objects; the GL context itself stays for a later start on this thread.
    public static void stop() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.getMainRenderTarget().destroyBuffers();
            minecraft.getTextureManager().close();
            Minecraft.clearInstance();
        }
        lastFrame = null;
    }

    public static void tick() {
        mc().tick();
    }

    // One frame: RenderFrameEvent.Pre, the main target gets the picture (or the sky), queued render
    // calls, the world pass, RenderGuiEvent.Pre, the screen, RenderFrameEvent.Post.
    public static GuiGraphics frame(NativeImage pictureOrNull) {
        Minecraft minecraft = mc();
        DeltaTracker delta = new DeltaTracker.DefaultValue(PARTIAL_TICK);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        RenderTarget main = minecraft.getMainRenderTarget();
        if (pictureOrNull != null) {
            main.fillWith(pictureOrNull);
        } else {
            main.clearToSky();
        }
        RenderSystem.replayQueue();
        Entity cameraEntity = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        if (minecraft.level != null && cameraEntity != null) {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            CameraType type = minecraft.options.getCameraType();
            camera.setup(minecraft.level, cameraEntity, !type.isFirstPerson(), type.isMirrored(), PARTIAL_TICK);
            WorldPass.render(minecraft.level, camera, PARTIAL_TICK);
        }
        GuiGraphics graphics = new GuiGraphics(minecraft);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta));
        if (minecraft.screen != null) {
            minecraft.screen.renderWithTooltip(graphics, (int) mouseX, (int) mouseY, PARTIAL_TICK);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        lastFrame = graphics;
        return graphics;
    }

    public static GuiGraphics lastFrame() {
        return lastFrame;
    }

    public static void setScreen(Screen screen) {
        mc().setScreen(screen);
    }

    // A key press as the keyboard handler sees it: the open screen first; key mappings count a
    // click only while no screen is open.
    public static void pressKey(int glfwKey) {
        Minecraft minecraft = mc();
        if (minecraft.screen != null && minecraft.screen.keyPressed(glfwKey, 0, 0)) {
            return;
        }
        if (minecraft.screen == null) {
            KeyMapping.click(glfwKey);
        }
    }

    // Held modifier keys (Shift, Control) as Screen.hasShiftDown reads them.
    public static void holdKey(int glfwKey, boolean down) {
        InputConstants.setKeyDown(glfwKey, down);
    }

    public static void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public static boolean mousePress(double x, double y, int button) {
        moveMouse(x, y);
        Screen screen = mc().screen;
        return screen != null && screen.mouseClicked(x, y, button);
    }

    public static boolean mouseRelease(double x, double y, int button) {
        moveMouse(x, y);
        Screen screen = mc().screen;
        return screen != null && screen.mouseReleased(x, y, button);
    }

    // Left click: press then release at the same point.
    public static boolean click(double x, double y) {
        boolean handled = mousePress(x, y, 0);
        mouseRelease(x, y, 0);
        return handled;
    }

    // Left-button drag from one point to another in a single move.
    public static void drag(double fromX, double fromY, double toX, double toY) {
        mousePress(fromX, fromY, 0);
        moveMouse(toX, toY);
        Screen screen = mc().screen;
        if (screen != null) {
            screen.mouseDragged(toX, toY, 0, toX - fromX, toY - fromY);
        }
        mouseRelease(toX, toY, 0);
    }

    // Wheel: positive is up (away from the user).
    public static boolean scroll(double x, double y, double amount) {
        moveMouse(x, y);
        Screen screen = mc().screen;
        return screen != null && screen.mouseScrolled(x, y, 0.0D, amount);
    }

    private static Minecraft mc() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            throw new IllegalStateException("The client is not running (Host.start(..., true) starts it)");
        }
        return minecraft;
    }
}
