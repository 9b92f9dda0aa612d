/*
 * Tests that the mod reads its settings from TOML files in the game's config folder. Each test
 * writes its files before the host starts; the constructor records the running method's name so
 * writeConfigs can choose what to write. One test turns tombstones off and halves kept experience,
 * then checks what a death records. The other writes out-of-range and lower-case values and checks
 * the clamped and normalised results, plus the texture filter applied to a death photo.
 */
package com.dorberio.funny_graveyards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.grave.GravePhotoState;
import com.dorberio.funny_graveyards.grave.GraveRecord;
import com.dorberio.funny_graveyards.grave.GraveSavedData;
import com.dorberio.funny_graveyards.grave.GraveStatus;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.lwjgl.opengl.GL11C;

import standin.Game;
import standin.client.ClientHost;

class ConfigFileTest extends HostTestSupport {
    private final String test;

    ConfigFileTest(TestInfo info) {
        test = info.getTestMethod().orElseThrow().getName();
    }

    @Override
    protected void writeConfigs(Path configDir) throws IOException {
        // Only commonConfigFileTurnsOffTheTombstoneAndHalvesTheKeptExperience starts with
        // "common"; every other test gets the second set of files.
        if (test.startsWith("common")) {
            writeConfig(configDir, "common", "enableTombstonePlacement = false\nexperienceRecoveryPercent = 50\n");
        } else {
            writeConfig(configDir, "common", "graveInventorySlots = 500\nuseLargeTombstone = true\nlegacySingleBlockTombstone = false\n");
            writeConfig(configDir, "client", """
                    deathCameraMinDistance = 20.0
                    deathCameraMaxDistance = 10.0
                    deathCameraPreferredDistance = 30.0
                    minDeathPhotoFov = 50.0
                    maxDeathPhotoFov = 40.0
                    photoTextureFiltering = "nearest"
                    tombstonePhotoDisplayMode = "contain"
                    manualDeadPlayerPoseMode = "sideways"
                    """);
        }
    }

    private GraveRecord die(String name) {
        // Gives three apples and 200 experience points, then kills the player with fall damage and
        // returns the newest grave record for that player.
        ServerPlayer player = Game.join(name);
        player.getInventory().add(new ItemStack(Items.APPLE, 3));
        player.giveExperiencePoints(200);
        Game.kill(player, new DamageSource(new DamageType("fall")));
        return GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
    }

    @Test
    void commonConfigFileTurnsOffTheTombstoneAndHalvesTheKeptExperience() {
        GraveRecord record = die("Alex");
        assertEquals(GraveStatus.REMOTE_RECOVERABLE, record.status());
        assertFalse(record.physicalGravePresent());
        assertTrue(level.getBlockState(record.gravePosition()).isAir());
        assertEquals(100, record.storedExperiencePoints());
        assertEquals(3, record.totalItemCount());
    }

    @Test
    void valuesAreClampedAndNormalisedAtLoadAndPhotoTexturesUseTheFileFiltering() throws InterruptedException {
        // Expected results: 500 slots becomes 108, and useLargeTombstone true with
        // legacySingleBlockTombstone false ends as false and true.
        assertEquals(108, Config.graveInventorySlots);
        assertFalse(Config.useLargeTombstone);
        assertTrue(Config.legacySingleBlockTombstone);
        // Min distance 20 above max 10 lifts max to 20, preferred 30 is cut to 20, and the FOV
        // pair 50 and 40 leaves both FOV values at 50.
        assertEquals(20.0D, ClientConfig.deathCameraMaxDistance);
        assertEquals(20.0D, ClientConfig.deathCameraPreferredDistance);
        assertEquals(50.0D, ClientConfig.deathPhotoFov);
        assertEquals(50.0D, ClientConfig.cameraFov);
        // Lower-case names come back as upper-case values; "sideways" is read as
        // LYING_EXPERIMENTAL.
        assertEquals("CONTAIN", ClientConfig.tombstonePhotoDisplayMode);
        assertEquals("LYING_EXPERIMENTAL", ClientConfig.manualDeadPlayerPoseMode);

        NativeImage scene = new NativeImage(ClientHost.WIDTH, ClientHost.HEIGHT, false);
        for (int i = 0; i < ClientHost.WIDTH * ClientHost.HEIGHT; i++) {
            // Gives each pixel a colour from its index with full alpha, so the captured frame is
            // not one flat colour.
            scene.setPixelRGBA(i % ClientHost.WIDTH, i / ClientHost.WIDTH, 0xFF000000 | i * 0x10507);
        }
        GraveRecord record = die("Steve");
        // Ticks the server and renders a frame up to 300 times, with a 20 ms pause each time,
        // until the photo is available.
        for (int i = 0; i < 300 && record.photoState() != GravePhotoState.AVAILABLE; i++) {
            Thread.sleep(20);
            Game.tick(1);
            ClientHost.frame(scene);
        }
        ClientHost.frame(scene);
        Minecraft.getInstance().getTextureManager()
                .getTexture(ResourceLocation.fromNamespaceAndPath(Funny_graveyards.MODID, "dynamic/photo/" + record.photoId())).bind();
        // The client file set "nearest", so the photo texture's magnification filter must be
        // GL_NEAREST.
        assertEquals(GL11C.GL_NEAREST, GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER));
    }
}
