/*
 * Immutable record of one player death, built once on the server and then projected into tombstone
 * components. memory and photo copy the shared identity, message, cause, location and timestamp
 * fields and take hasPhoto from the caller. The rest, such as pose, killer and camera data, stays
 * only in the snapshot.
 */
package com.dorberio.funny_graveyards.death;

import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.dorberio.funny_graveyards.tombstone.TombstoneMemoryComponent;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record DeathSnapshot(
        UUID photoId,
        UUID ownerUuid,
        String ownerName,
        String deathMessage,
        String deathCauseCategory,
        String dimension,
        BlockPos deathPos,
        DeathVisualSnapshot visualSnapshot,
        float playerYaw,
        float playerPitch,
        int killerEntityId,
        UUID killerUuid,
        String killerTypeId,
        String killerDisplayName,
        String damageSourceType,
        boolean hasKillerPosition,
        double killerX,
        double killerY,
        double killerZ,
        long requestGameTime,
        long timestampMillis,
        int cameraSeed
) {
    public TombstoneMemoryComponent memory(boolean hasPhoto) {
        return new TombstoneMemoryComponent(
                photoId,
                ownerUuid,
                ownerName,
                deathMessage,
                deathCauseCategory,
                dimension,
                deathPos,
                timestampMillis,
                hasPhoto
        );
    }

    /**
     * The photo-only fields get fixed values here: an empty string, two zeros and two 0.5 values.
     */
    public TombstonePhotoComponent photo(boolean hasPhoto) {
        return new TombstonePhotoComponent(
                photoId,
                ownerUuid,
                ownerName,
                deathMessage,
                deathCauseCategory,
                dimension,
                deathPos,
                timestampMillis,
                "",
                0,
                0,
                0.5D,
                0.5D,
                hasPhoto
        );
    }
}
