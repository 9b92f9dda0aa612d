/*
 * Client-side singleton that maps photo UUIDs to registered dynamic textures, plus the metadata
 * needed to find and size each photo. loadPreview returns a cached texture or starts work: a
 * background decode of the PNG under the game directory's photo folder, or a request to
 * ClientPhotoTransferManager. The executor callbacks and storeCapture then register the image
 * through putOwned. The loading and failed sets stop repeat attempts for an ID until a download or
 * clear resets them. The texture map is access-ordered, so trim evicts the least recently used
 * entries beyond the configured cache size.
 */
package com.dorberio.funny_graveyards.client.photo;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.client.capture.frame.DeathPhotoProcessingExecutor;
import com.dorberio.funny_graveyards.client.capture.frame.PhotoProcessingResult;
import com.dorberio.funny_graveyards.client.render.DynamicTextureParameters;
import com.dorberio.funny_graveyards.network.BeginPhotoDownloadS2CPayload;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientPhotoAssetRepository implements PhotoAssetRepository {
    /**
     * Folder name resolved under the game directory.
     */
    public static final String PHOTO_DIRECTORY = "funny_graveyards_photos";
    private static final ClientPhotoAssetRepository INSTANCE = new ClientPhotoAssetRepository();

    private final Map<UUID, PhotoAssetMetadata> metadata = new HashMap<>();
    private final Map<UUID, Integer> references = new HashMap<>();
    /**
     * Access order means get and put move an entry to the end, so iteration starts at the least
     * recently used texture, which trim relies on.
     */
    private final Map<UUID, CacheEntry> textures = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * IDs with a decode in flight, removed by the executor callback or when submission is refused.
     */
    private final Set<UUID> loading = new HashSet<>();
    /**
     * IDs whose load failed or that the server reported missing; loadPreview makes no new attempt
     * for them.
     */
    private final Set<UUID> failed = new HashSet<>();
    private ResourceLocation placeholderTexture;
    private ResourceLocation solidWhiteTexture;

    private ClientPhotoAssetRepository() {}
    public static ClientPhotoAssetRepository instance() { return INSTANCE; }

    @Override public Optional<PhotoAssetMetadata> findMetadata(UUID photoId) {
        return Optional.ofNullable(metadata.get(photoId));
    }

    /**
     * Returns empty whenever the texture isn't ready; a call after the callback has run finds it
     * in textures.
     */
    @Override public Optional<ResourceLocation> loadPreview(UUID photoId) {
        CacheEntry cached = textures.get(photoId);
        if (cached != null) return Optional.of(cached.location());
        if (loading.contains(photoId) || failed.contains(photoId)) return Optional.empty();
        // With the disk cache off, path stays null and every miss goes to the transfer manager.
        Path path = ClientConfig.clientPhotoDiskCache ? getLocalPath(photoId).orElse(null) : null;
        if (path != null && Files.isRegularFile(path)) {
            loading.add(photoId);
            boolean submitted = DeathPhotoProcessingExecutor.submitPreviewLoad(path, (image, error) -> {
                loading.remove(photoId);
                if (error == null && image != null) {
                    putOwned(photoId, image, null);
                } else {
                    failed.add(photoId);
                    Funny_graveyards.LOGGER.warn("Could not load memorial photo preview {}", path, error);
                }
            });
            // A refused submission clears the loading mark without marking failure, so a later
            // call can try again.
            if (!submitted) loading.remove(photoId);
        } else {
            ClientPhotoTransferManager.request(photoId);
        }
        return Optional.empty();
    }

    /**
     * The file name comes from metadata, or "<uuid>.png" when there is none or it is blank. After
     * normalizing, the candidate must stay under the photo root, so a name like "../x.png" yields
     * empty.
     */
    @Override public Optional<Path> getLocalPath(UUID photoId) {
        PhotoAssetMetadata value = metadata.get(photoId);
        String fileName = value == null || value.pngFileName().isBlank() ? photoId + ".png" : value.pngFileName();
        Path root = Minecraft.getInstance().gameDirectory.toPath().resolve(PHOTO_DIRECTORY).toAbsolutePath().normalize();
        Path candidate = root.resolve(fileName).toAbsolutePath().normalize();
        return candidate.startsWith(root) ? Optional.of(candidate) : Optional.empty();
    }

    /**
     * A failed capture closes its preview and records nothing; on success the preview image
     * becomes the pixels of the new texture.
     */
    @Override public void storeCapture(PhotoProcessingResult result) {
        if (!result.success() || result.previewImage() == null) {
            result.closePreview();
            return;
        }
        metadata.put(result.photoId(), new PhotoAssetMetadata(
                result.photoId(), result.pngFileName(), result.fullWidth(), result.fullHeight(),
                result.subjectScreenX(), result.subjectScreenY()));
        putOwned(result.photoId(), result.previewImage(), result);
    }

    /**
     * With the disk cache on but no usable path, the download is dropped. With it off, a null path
     * is passed along. Clearing failed lets an ID that had failed load again.
     */
    public void acceptDownload(BeginPhotoDownloadS2CPayload begin, byte[] encodedPng) {
        UUID photoId = begin.photoId();
        Path path = ClientConfig.clientPhotoDiskCache ? getLocalPath(photoId).orElse(null) : null;
        if (ClientConfig.clientPhotoDiskCache && path == null) return;
        failed.remove(photoId);
        // Marked loading so loadPreview doesn't request the same photo while it decodes.
        loading.add(photoId);
        // The file name already registered, such as a tombstone's, is kept, so later disk loads
        // find the file written under it.
        metadata.put(photoId, new PhotoAssetMetadata(photoId, findMetadata(photoId).map(PhotoAssetMetadata::pngFileName).orElse(photoId + ".png"),
                begin.width(), begin.height(), begin.subjectX(), begin.subjectY()));
        boolean submitted = DeathPhotoProcessingExecutor.submitDownloadedPreview(
                path, encodedPng, begin.sha256(), begin.width(), begin.height(), (image, error) -> {
            loading.remove(photoId);
            if (error == null && image != null) putOwned(photoId, image, null);
            else {
                failed.add(photoId);
                Funny_graveyards.LOGGER.warn("Could not decode downloaded memorial photo {}", photoId, error);
            }
        });
        if (!submitted) loading.remove(photoId);
    }

    /**
     * Stays marked until acceptDownload or clear removes it.
     */
    public void markServerMissing(UUID photoId) { failed.add(photoId); }

    /**
     * Tombstone data overwrites any entry, including its file name.
     */
    @Override public void registerMetadata(TombstonePhotoComponent component) {
        metadata.put(component.photoId(), new PhotoAssetMetadata(component.photoId(), component.pngFileName(),
                component.originalWidth(), component.originalHeight(), component.subjectScreenX(), component.subjectScreenY()));
    }

    /**
     * putIfAbsent keeps an entry already registered, so a tombstone's file name is not replaced by
     * the default "<uuid>.png".
     */
    @Override public void registerMetadata(MemorialPhotoComponent component) {
        metadata.putIfAbsent(component.photoId(), new PhotoAssetMetadata(component.photoId(),
                component.photoId() + ".png", component.originalWidth(), component.originalHeight(),
                component.subjectScreenX(), component.subjectScreenY()));
    }

    /**
     * The first retain stores 1; releasing at 1 removes the key, and releasing an unknown ID does
     * nothing.
     */
    @Override public void retainReference(UUID photoId) { references.merge(photoId, 1, Integer::sum); }
    @Override public void releaseReference(UUID photoId) {
        references.computeIfPresent(photoId, (ignored, count) -> count <= 1 ? null : count - 1);
    }

    /**
     * Built lazily once: a 64x64 checkerboard of 8-pixel squares, so (0,0) is light and (8,0) is
     * dark. It stays registered until clear releases it.
     */
    public ResourceLocation placeholderTexture() {
        if (placeholderTexture == null) {
            NativeImage image = new NativeImage(64, 64, false);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
                boolean light = ((x / 8) + (y / 8)) % 2 == 0;
                image.setPixelRGBA(x, y, light ? 0xFF555555 : 0xFF272727);
            }
            placeholderTexture = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "dynamic/photo/placeholder");
            DynamicTexture texture = new DynamicTexture(image);
            DynamicTextureParameters.configure(texture, true);
            Minecraft.getInstance().getTextureManager().register(placeholderTexture, texture);
        }
        return placeholderTexture;
    }

    public ResourceLocation solidWhiteTexture() {
        if (solidWhiteTexture == null) {
            NativeImage image = new NativeImage(1, 1, false);
            image.setPixelRGBA(0, 0, 0xFFFFFFFF);
            solidWhiteTexture = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "dynamic/photo/solid_white");
            Minecraft.getInstance().getTextureManager().register(solidWhiteTexture, new DynamicTexture(image));
        }
        return solidWhiteTexture;
    }

    /**
     * Releases every cached and shared texture and forgets all metadata, counts and marks, so
     * later calls rebuild from scratch.
     */
    public void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        for (CacheEntry entry : textures.values()) minecraft.getTextureManager().release(entry.location());
        textures.clear();
        metadata.clear();
        references.clear();
        loading.clear();
        failed.clear();
        if (placeholderTexture != null) {
            minecraft.getTextureManager().release(placeholderTexture);
            placeholderTexture = null;
        }
        if (solidWhiteTexture != null) {
            minecraft.getTextureManager().release(solidWhiteTexture);
            solidWhiteTexture = null;
        }
    }

    /**
     * Each photo reuses the same location, so the old texture is released before the new one
     * registers. Timings are recorded only for fresh captures.
     */
    private void putOwned(UUID photoId, NativeImage image, PhotoProcessingResult processing) {
        Minecraft minecraft = Minecraft.getInstance();
        CacheEntry old = textures.remove(photoId);
        if (old != null) minecraft.getTextureManager().release(old.location());
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "funny_graveyards", "dynamic/photo/" + photoId);
        long created = System.nanoTime();
        DynamicTexture texture = new DynamicTexture(image.getWidth(), image.getHeight(), false);
        texture.setPixels(image);
        DynamicTextureParameters.configure(
                texture, !"NEAREST".equals(ClientConfig.photoTextureFiltering));
        minecraft.getTextureManager().register(location, texture);
        if (processing != null) processing.timings().textureCreation(System.nanoTime() - created);
        long uploaded = System.nanoTime();
        texture.upload();
        if (processing != null) processing.timings().textureUpload(System.nanoTime() - uploaded);
        textures.put(photoId, new CacheEntry(location));
        // The new entry sits at the end, so it survives trimming whenever the cache size is at
        // least 1.
        trim();
    }

    /**
     * Evicts from the least recently used end. With entries A, B, C and a size of 2, A goes; a
     * size of 0 or less empties the cache.
     */
    private void trim() {
        Minecraft minecraft = Minecraft.getInstance();
        while (textures.size() > ClientConfig.photoCacheSize) {
            UUID first = textures.keySet().iterator().next();
            CacheEntry removed = textures.remove(first);
            minecraft.getTextureManager().release(removed.location());
        }
    }

    private record CacheEntry(ResourceLocation location) {}
}
