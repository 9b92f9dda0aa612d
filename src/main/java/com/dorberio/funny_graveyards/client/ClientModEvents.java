/*
 * Registers client-side pieces at startup: the tombstone block entity renderer, the memorial photo
 * entity renderer and the photo-size key mapping. It also registers the screen factory that builds
 * a GraveInventoryScreen for the grave inventory menu type.
 */
package com.dorberio.funny_graveyards.client;

import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.client.render.DeathTombstoneRenderer;
import com.dorberio.funny_graveyards.client.render.MemorialPhotoRenderer;
import com.dorberio.funny_graveyards.client.screen.GraveInventoryScreen;
import com.dorberio.funny_graveyards.registry.ModBlockEntities;
import com.dorberio.funny_graveyards.registry.ModEntities;
import com.dorberio.funny_graveyards.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = Funny_graveyards.MODID, value = Dist.CLIENT)
public class ClientModEvents {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.DEATH_TOMBSTONE.get(), DeathTombstoneRenderer::new);
        event.registerEntityRenderer(ModEntities.MEMORIAL_PHOTO.get(), MemorialPhotoRenderer::new);
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ModKeyMappings.PHOTO_SIZE);
    }

    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // The loader calls this factory each time a grave inventory menu is opened on the client.
        // It builds a fresh screen from the synced menu, the player inventory and the title.
        event.register(ModMenus.GRAVE_INVENTORY.get(),
                (menu, inventory, title) -> new GraveInventoryScreen(menu, inventory, title));
    }
}
