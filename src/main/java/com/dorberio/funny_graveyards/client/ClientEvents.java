/*
 * Client-only game event hooks that drive per-tick work and frame capture. Each client tick drains
 * queued server payloads, then advances the death-capture controller and the photo key handler,
 * and logging out clears network and capture state. Frame start and end, GUI start and each
 * rendered living entity are forwarded to the capture controller. Level render stages go to the
 * grave key highlight, and active grave keys get a distance line in their tooltip.
 */
package com.dorberio.funny_graveyards.client;

import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.client.capture.frame.FullFrameDeathCaptureController;
import com.dorberio.funny_graveyards.client.render.GraveKeyHighlightRenderer;
import com.dorberio.funny_graveyards.grave.GraveKeyComponent;
import com.dorberio.funny_graveyards.grave.GraveKeyStatus;
import com.dorberio.funny_graveyards.registry.ModDataComponents;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = Funny_graveyards.MODID, value = Dist.CLIENT)
public class ClientEvents {
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientNetworkHandler.drainPayloads();
        FullFrameDeathCaptureController.tick();
        MemorialPhotoKeyHandler.tick();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientNetworkHandler.clearClientState();
        FullFrameDeathCaptureController.clear();
    }

    /**
     * LOWEST makes this the last frame-start listener to run, while onBeforeGui below uses HIGHEST
     * to run before other GUI pre-render listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderFramePre(RenderFrameEvent.Pre event) {
        FullFrameDeathCaptureController.onFramePre(event);
    }

    @SubscribeEvent
    public static void onRenderFramePost(RenderFrameEvent.Post event) {
        FullFrameDeathCaptureController.onFramePost(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBeforeGui(RenderGuiEvent.Pre event) {
        FullFrameDeathCaptureController.onBeforeGui(event);
    }

    @SubscribeEvent
    public static void onLivingRendered(RenderLivingEvent.Post<?, ?> event) {
        FullFrameDeathCaptureController.onLivingRendered(event.getEntity());
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        GraveKeyHighlightRenderer.render(event);
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        GraveKeyComponent key = event.getItemStack().get(ModDataComponents.GRAVE_KEY.get());
        // A hint is added only for active keys whose grave physically exists, and only when the
        // tooltip is built for an entity.
        if (key == null || key.status() != GraveKeyStatus.ACTIVE || !key.physicalGravePresent() || event.getEntity() == null) {
            return;
        }
        // Dimensions are compared by id string. A key from another dimension gets a notice instead
        // of a number, since a block distance across dimensions would be meaningless.
        if (!event.getEntity().level().dimension().location().toString().equals(key.dimension())) {
            event.getToolTip().add(Component.translatable("gui.funny_graveyards.another_dimension"));
            return;
        }
        // The distance is the rounded straight-line block distance: standing at 0,64,0 with the
        // grave at 3,64,4 gives distSqr 25, sqrt 5, shown as 5.
        int distance = (int) Math.round(Math.sqrt(event.getEntity().blockPosition().distSqr(key.gravePosition())));
        event.getToolTip().add(Component.translatable("gui.funny_graveyards.distance", distance));
    }
}
