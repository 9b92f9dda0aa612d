/*
 * Wires the mod into the loader at construction time. Deferred registries for blocks, items, block
 * entities, data components, entities, menus and creative tabs attach to the mod event bus, and
 * optional inventory integrations are bootstrapped. Gameplay listeners for deaths, drops,
 * experience, block breaking, player ticks, respawns and chunk loads go on the game event bus. The
 * per-tick server hook expires pending death photos, screenshot previews and photo transfers. The
 * server-stopped hook wipes those static managers, the last-safe-position tracker and networking
 * state, so a later server in the same process starts empty.
 */
package com.dorberio.funny_graveyards;

import com.dorberio.funny_graveyards.command.FunnyGraveyardsCommands;
import com.dorberio.funny_graveyards.death.DeathEventHandler;
import com.dorberio.funny_graveyards.death.DeathScreenshotPreviewManager;
import com.dorberio.funny_graveyards.death.LastSafePlayerPositionTracker;
import com.dorberio.funny_graveyards.death.PendingDeathPhotoManager;
import com.dorberio.funny_graveyards.grave.GraveManager;
import com.dorberio.funny_graveyards.grave.RecoveryKeyService;
import com.dorberio.funny_graveyards.integration.ExternalInventoryIntegrationBootstrap;
import com.dorberio.funny_graveyards.network.ModNetworking;
import com.dorberio.funny_graveyards.photo.server.ServerPhotoTransferManager;
import com.dorberio.funny_graveyards.registry.ModBlockEntities;
import com.dorberio.funny_graveyards.registry.ModBlocks;
import com.dorberio.funny_graveyards.registry.ModCreativeTabs;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModEntities;
import com.dorberio.funny_graveyards.registry.ModItems;
import com.dorberio.funny_graveyards.registry.ModMenus;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(Funny_graveyards.MODID)
public class Funny_graveyards {
    public static final String MODID = "funny_graveyards";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Funny_graveyards(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModDataComponents.register(modEventBus);
        ModEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        ExternalInventoryIntegrationBootstrap.bootstrap();

        modEventBus.addListener(ModNetworking::register);
        modEventBus.addListener(this::addCreativeTabItems);

        // LOWEST priority makes the death, drop and experience handlers run after every other
        // listener on those events, so they see drops and values other mods have already changed.
        // On block break, HIGHEST runs GraveManager's handler before other listeners can act on
        // the break.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DeathEventHandler::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, GraveManager::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, GraveManager::onExperienceDrop);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, GraveManager::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(LastSafePlayerPositionTracker::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(RecoveryKeyService::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(RecoveryKeyService::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);

        // Common settings and client-only settings use separate specs, so each side loads only the
        // file kinds the loader gives it.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
    }

    private void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        ModCreativeTabs.addToVanillaTabs(event);
    }

    /**
     * Runs after each server tick, so the three expiry cleanups are polled every tick rather than
     * on a separate timer.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        PendingDeathPhotoManager.cleanupExpired(event.getServer());
        DeathScreenshotPreviewManager.cleanupExpired(event.getServer());
        ServerPhotoTransferManager.cleanup(event.getServer());
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        FunnyGraveyardsCommands.register(event.getDispatcher());
    }

    /**
     * Clearing static state here matters in singleplayer, where one client process can start
     * another integrated server that would otherwise inherit photos, positions, transfers and
     * network state from the previous world.
     */
    private void onServerStopped(ServerStoppedEvent event) {
        DeathScreenshotPreviewManager.clear();
        LastSafePlayerPositionTracker.clear();
        ServerPhotoTransferManager.clear();
        PendingDeathPhotoManager.clear();
        ModNetworking.clear();
    }
}
