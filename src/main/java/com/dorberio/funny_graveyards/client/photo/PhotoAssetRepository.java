/*
 * Declares a client-side store of photo assets keyed by photo id, where lookups return an empty
 * Optional when nothing is known, captures and tombstone or memorial components add entries, and
 * references are kept or given up per id.
 */
package com.dorberio.funny_graveyards.client.photo;

import com.dorberio.funny_graveyards.client.capture.frame.PhotoProcessingResult;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public interface PhotoAssetRepository {
    Optional<PhotoAssetMetadata> findMetadata(UUID photoId);

    Optional<ResourceLocation> loadPreview(UUID photoId);

    Optional<Path> getLocalPath(UUID photoId);

    void storeCapture(PhotoProcessingResult result);

    void registerMetadata(TombstonePhotoComponent component);

    void registerMetadata(MemorialPhotoComponent component);

    void retainReference(UUID photoId);

    void releaseReference(UUID photoId);

    /**
     * The subject position is held as doubles, while the upload announcement sends it as floats.
     */
    record PhotoAssetMetadata(
            UUID photoId,
            String pngFileName,
            int originalWidth,
            int originalHeight,
            double subjectScreenX,
            double subjectScreenY) {
    }
}
