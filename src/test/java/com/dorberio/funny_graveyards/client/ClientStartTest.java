/*
 * Checks the client side of a started mod and how it handles one server payload. The photo size
 * key mapping must be among the options' key mappings. The tombstone block entity and the memorial
 * photo entity must get the mod's renderers. A CopyPhotoPathS2CPayload sent to a joined player
 * must leave the request queue empty and the clipboard unchanged at first. After one client tick,
 * the clipboard must hold the photo's absolute path under the game directory.
 */
package com.dorberio.funny_graveyards.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.client.render.DeathTombstoneRenderer;
import com.dorberio.funny_graveyards.client.render.MemorialPhotoRenderer;
import com.dorberio.funny_graveyards.network.ClientPayloadState;
import com.dorberio.funny_graveyards.network.CopyPhotoPathS2CPayload;
import com.dorberio.funny_graveyards.registry.ModBlockEntities;
import com.dorberio.funny_graveyards.registry.ModEntities;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.client.ClientHost;

class ClientStartTest extends HostTestSupport {
    @Test
    void clientRegistrationsAreInPlaceAndAServerPayloadIsHandledThenDrainedOnTheNextClientTick() {
        Minecraft minecraft = host.client();
        assertTrue(Arrays.asList(minecraft.options.keyMappings).contains(ModKeyMappings.PHOTO_SIZE));
        // Builds every block entity renderer from a context that carries only the font, then takes
        // the one mapped to the tombstone type.
        assertInstanceOf(DeathTombstoneRenderer.class, BlockEntityRenderers.createEntityRenderers(
                new BlockEntityRendererProvider.Context(minecraft.font)).get(ModBlockEntities.DEATH_TOMBSTONE.get()));
        assertInstanceOf(MemorialPhotoRenderer.class, EntityRenderers.createEntityRenderers(
                new EntityRendererProvider.Context(minecraft.getEntityRenderDispatcher(), minecraft.font)).get(ModEntities.MEMORIAL_PHOTO.get()));

        ServerPlayer player = Game.join("Alex");
        // A random id makes the expected path unique, so a clipboard value left by another test
        // cannot already match it.
        UUID photoId = UUID.randomUUID();
        PacketDistributor.sendToPlayer(player, new CopyPhotoPathS2CPayload(photoId, photoId + ".png"));
        // The expected value is absolute and normalized, resolved from the file name carried in
        // the payload under gameDir/funny_graveyards_photos.
        String path = gameDir.resolve("funny_graveyards_photos").resolve(photoId + ".png").toAbsolutePath().normalize().toString();
        assertTrue(ClientPayloadState.COPY_PATH_REQUESTS.isEmpty(), "handled on the client thread, not at once");
        // Before any client tick the clipboard must not hold the path yet; this separates deferred
        // handling from handling at once.
        assertNotEquals(path, minecraft.keyboardHandler.getClipboard());

        // A single client tick is enough to drain the request and set the clipboard.
        ClientHost.tick();
        assertTrue(ClientPayloadState.COPY_PATH_REQUESTS.isEmpty());
        assertEquals(path, minecraft.keyboardHandler.getClipboard());
    }
}
