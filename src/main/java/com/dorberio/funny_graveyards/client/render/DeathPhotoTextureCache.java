/*
 * Keeps client-side textures for death photos keyed by photo UUID and throttles requests for them
 * to the server. requestIfNeeded sends a request unless the photo is cached, was marked missing,
 * or was requested within the cooldown. put decodes the server's data into a DynamicTexture,
 * registers it under a per-photo location and trims the cache to the configured size. TEXTURES is
 * access-ordered, so getTexture refreshes a photo's recency and trim evicts the least recently
 * read photo first. clear releases every registered texture, including the lazy placeholder and
 * white textures, and resets all throttling state.
 */
package com.dorberio.funny_graveyards.client.render;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.network.RequestDeathPhotoC2SPayload;
import com.dorberio.funny_graveyards.photo.DeathPhotoCodec;
import com.dorberio.funny_graveyards.photo.DecodedDeathPhoto;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class DeathPhotoTextureCache {
    /**
     * The game tick of the last request sent for each photo; only requestIfNeeded writes it.
     */
    private static final Map<UUID, Long> LAST_REQUEST_TICKS = new HashMap<>();
    /**
     * The true flag selects access order, so get() moves an entry to the end; containsKey does
     * not.
     */
    private static final Map<UUID, CacheEntry> TEXTURES = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Photos the server reported missing map to the tick before which no new request is sent.
     */
    private static final Map<UUID, Long> MISSING_UNTIL_TICK = new HashMap<>();
    private static ResourceLocation placeholderTexture;
    private static ResourceLocation solidWhiteTexture;

    private DeathPhotoTextureCache() {
    }

    public static Optional<ResourceLocation> getTexture(UUID photoId) {
        CacheEntry entry = TEXTURES.get(photoId);
        return entry == null ? Optional.empty() : Optional.of(entry.location());
    }

    /**
     * Built on first use from the codec's fallback pixels at the configured photo size; clear()
     * resets it so the next call rebuilds it.
     */
    public static ResourceLocation placeholderTexture() {
        if (placeholderTexture == null) {
            DecodedDeathPhoto decoded = new DecodedDeathPhoto(
                    Config.photoWidth,
                    Config.photoHeight,
                    DeathPhotoCodec.fallbackArgb(Config.photoWidth, Config.photoHeight),
                    true
            );
            NativeImage image = toNativeImage(decoded);
            placeholderTexture = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "dynamic/death_photo/placeholder");
            DynamicTexture texture = new DynamicTexture(image);
            DynamicTextureParameters.configure(texture, true);
            Minecraft.getInstance().getTextureManager().register(placeholderTexture, texture);
        }
        return placeholderTexture;
    }

    public static ResourceLocation solidWhiteTexture() {
        if (solidWhiteTexture == null) {
            NativeImage image = new NativeImage(1, 1, false);
            image.setPixelRGBA(0, 0, 0xFFFFFFFF);
            solidWhiteTexture = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "dynamic/death_photo/solid_white");
            Minecraft.getInstance().getTextureManager().register(solidWhiteTexture, new DynamicTexture(image));
        }
        return solidWhiteTexture;
    }

    public static void requestIfNeeded(UUID photoId) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is requested without a loaded level, because the cooldown is measured in that
        // level's game time.
        if (minecraft.level == null || TEXTURES.containsKey(photoId)) {
            return;
        }
        long gameTime = minecraft.level.getGameTime();
        if (MISSING_UNTIL_TICK.getOrDefault(photoId, 0L) > gameTime) {
            return;
        }
        // The default of minus twice the cooldown lets the first request pass at any non-negative
        // game time. With a cooldown of 40, a request at tick 100 blocks others until tick 140.
        long last = LAST_REQUEST_TICKS.getOrDefault(photoId, -ClientConfig.requestCooldownTicks * 2L);
        if (gameTime - last < ClientConfig.requestCooldownTicks) {
            return;
        }
        LAST_REQUEST_TICKS.put(photoId, gameTime);
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(photoId));
    }

    public static void put(UUID photoId, int width, int height, String formatVersion, byte[] compressedData, boolean fallback) {
        DecodedDeathPhoto decoded = DeathPhotoCodec.decodeToArgb(width, height, formatVersion, compressedData, fallback, Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES);
        DynamicTexture texture = new DynamicTexture(toNativeImage(decoded));
        DynamicTextureParameters.configure(texture, true);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "dynamic/death_photo/" + photoId);
        Minecraft.getInstance().getTextureManager().register(location, texture);
        // The map put also refreshes the entry's recency.
        CacheEntry old = TEXTURES.put(photoId, new CacheEntry(location, texture));
        // registering under the same location already replaced the old texture
        if (old != null && !old.location().equals(location)) {
            Minecraft.getInstance().getTextureManager().release(old.location());
        }
        // Trimming after the insert can evict the photo just added when the configured cache size
        // is zero.
        trim();
    }

    public static void markMissing(UUID photoId) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Without a level, "now" is 0, so the missing mark expires at tick cooldown of whatever
        // level loads next.
        MISSING_UNTIL_TICK.put(photoId, now + ClientConfig.requestCooldownTicks);
    }

    public static void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        for (CacheEntry entry : TEXTURES.values()) {
            minecraft.getTextureManager().release(entry.location());
        }
        TEXTURES.clear();
        LAST_REQUEST_TICKS.clear();
        MISSING_UNTIL_TICK.clear();
        if (solidWhiteTexture != null) {
            minecraft.getTextureManager().release(solidWhiteTexture);
            solidWhiteTexture = null;
        }
        if (placeholderTexture != null) {
            minecraft.getTextureManager().release(placeholderTexture);
            placeholderTexture = null;
        }
    }

    private static NativeImage toNativeImage(DecodedDeathPhoto decoded) {
        NativeImage image = new NativeImage(decoded.width(), decoded.height(), false);
        int[] pixels = decoded.argbPixels();
        for (int y = 0; y < decoded.height(); y++) {
            for (int x = 0; x < decoded.width(); x++) {
                // Pixels are read row-major, so the array must hold at least width × height
                // entries.
                image.setPixelRGBA(x, y, argbToNative(pixels[x + y * decoded.width()]));
            }
        }
        return image;
    }

    /**
     * NativeImage stores pixels in ABGR order, so red and blue are swapped; for example,
     * 0xFF112233 becomes 0xFF332211.
     */
    private static int argbToNative(int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    private static void trim() {
        Minecraft minecraft = Minecraft.getInstance();
        while (TEXTURES.size() > ClientConfig.photoCacheSize) {
            // The iterator's first key is the least recently accessed photo, which is the eviction
            // target.
            UUID first = TEXTURES.keySet().iterator().next();
            CacheEntry removed = TEXTURES.remove(first);
            if (removed != null) {
                minecraft.getTextureManager().release(removed.location());
            }
        }
    }

    private record CacheEntry(net.minecraft.resources.ResourceLocation location, DynamicTexture texture) {
    }
}
