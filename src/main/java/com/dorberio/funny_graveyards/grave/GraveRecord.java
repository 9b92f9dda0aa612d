/*
 * Mutable state of a single grave: identity, location, death details, stored items and experience,
 * optional photo, key and claim flags, access settings and the outcome of placing the grave block.
 * A record is created at death through the public constructor with status PENDING_PLACEMENT, or
 * rebuilt from NBT by load, which fills missing or unknown values with fallbacks; save writes the
 * same keys back. Every setter ends in touch(), which stamps lastAccessedMillis from the wall
 * clock and increments revision, and GraveKeyComponent.refresh copies that revision into keys.
 * itemEntries() and explicitlyAllowedPlayers() return the live collections, while
 * attemptedPlacementPositions() returns a copy.
 */
package com.dorberio.funny_graveyards.grave;

import com.dorberio.funny_graveyards.death.DeathCauseCategory;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class GraveRecord {
    private final UUID graveId;
    private final UUID ownerUuid;
    private final String ownerName;
    private ResourceLocation dimension;
    private BlockPos gravePosition;
    private final long createdAtMillis;
    private final long deathGameTime;
    private final String deathMessage;
    private final DeathCauseCategory deathCause;
    private TombstonePhotoComponent photo;
    private GraveStatus status;
    private int storedExperiencePoints;
    /**
     * Returned live by itemEntries(); changes made through that list do not call touch(), so they
     * leave revision unchanged.
     */
    private final List<GraveItemEntry> itemEntries;
    private boolean photoExtracted;
    private boolean keyRedeemed;
    private boolean inventoryClaimed;
    private boolean keyIssued;
    private long lastAccessedMillis;
    /**
     * Starts at 0 for new graves, increases by one per touch(), and load clamps negative stored
     * values to 0.
     */
    private long revision;
    /**
     * Not set independently: setAccess and setOwnerAllowsParty derive it from the owner's choices.
     */
    private GraveAccessPolicy preferredAccessPolicy;
    private boolean ownerAllowsOtherPlayers;
    private boolean ownerAllowsParty;
    private final Set<UUID> explicitlyAllowedPlayers;
    private long privateUntilMillis;
    private boolean becamePublicByTimeout;
    private long becamePublicAtMillis;
    private final boolean keepInventoryAtDeath;
    /**
     * Left false by the public constructor until setPlacementResult reports the outcome of placing
     * the grave.
     */
    private boolean physicalGravePresent;
    private String placementFailureReason;
    /**
     * Kept to at most 64 entries by setPlacementResult.
     */
    private final List<BlockPos> attemptedPlacementPositions;
    private GravePhotoState photoState;

    /**
     * A new grave starts at revision 0 with no experience or items, physicalGravePresent false,
     * ownerAllowsParty false, and ownerAllowsOtherPlayers true under the PUBLIC policy.
     */
    public GraveRecord(UUID graveId,
                       UUID ownerUuid,
                       String ownerName,
                       ResourceLocation dimension,
                       BlockPos gravePosition,
                       long createdAtMillis,
                       long deathGameTime,
                       String deathMessage,
                       DeathCauseCategory deathCause,
                       TombstonePhotoComponent photo,
                       boolean keepInventoryAtDeath,
                       long privateUntilMillis) {
        this.graveId = graveId;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.dimension = dimension;
        // immutable() copies a mutable position, so a caller that later reuses its BlockPos cannot
        // move the stored grave.
        this.gravePosition = gravePosition.immutable();
        this.createdAtMillis = createdAtMillis;
        this.deathGameTime = deathGameTime;
        this.deathMessage = deathMessage;
        this.deathCause = deathCause;
        this.photo = photo;
        this.status = GraveStatus.PENDING_PLACEMENT;
        this.itemEntries = new ArrayList<>();
        this.attemptedPlacementPositions = new ArrayList<>();
        this.placementFailureReason = "";
        // No photo gives EMPTY; a component that already holds an image gives AVAILABLE; a
        // component without one yet gives PROCESSING.
        this.photoState = photo == null ? GravePhotoState.EMPTY : (photo.hasPhoto() ? GravePhotoState.AVAILABLE : GravePhotoState.PROCESSING);
        this.explicitlyAllowedPlayers = new HashSet<>();
        // Seeded from the creation time passed in, not the current clock, so a fresh record
        // reports the time of death.
        this.lastAccessedMillis = createdAtMillis;
        this.preferredAccessPolicy = GraveAccessPolicy.PUBLIC;
        this.ownerAllowsOtherPlayers = true;
        this.keepInventoryAtDeath = keepInventoryAtDeath;
        this.privateUntilMillis = privateUntilMillis;
    }

    /**
     * Missing numeric and boolean keys read as 0 or false through CompoundTag's defaults; the
     * fields that need a different default are handled individually below.
     */
    private GraveRecord(CompoundTag tag, HolderLookup.Provider registries) {
        this.graveId = tag.getUUID("GraveId");
        this.ownerUuid = tag.getUUID("OwnerUuid");
        this.ownerName = tag.getString("OwnerName");
        this.dimension = ResourceLocation.parse(tag.getString("Dimension"));
        // Unpacks the single long that save writes with BlockPos.asLong.
        this.gravePosition = BlockPos.of(tag.getLong("GravePosition"));
        this.createdAtMillis = tag.getLong("CreatedAtMillis");
        this.deathGameTime = tag.getLong("DeathGameTime");
        this.deathMessage = tag.getString("DeathMessage");
        this.deathCause = DeathCauseCategory.fromName(tag.getString("DeathCause"));
        this.photo = tag.contains("Photo", Tag.TAG_COMPOUND) ? TombstonePhotoComponent.fromTag(tag.getCompound("Photo")) : null;
        // A missing or unrecognised status name falls back to ORPHANED.
        this.status = enumValue(GraveStatus.class, tag.getString("Status"), GraveStatus.ORPHANED);
        // Negative stored experience is clamped to 0, matching the floor the setters keep.
        this.storedExperiencePoints = Math.max(0, tag.getInt("StoredExperiencePoints"));
        this.itemEntries = new ArrayList<>();
        ListTag itemTags = tag.getList("ItemEntries", Tag.TAG_COMPOUND);
        for (int index = 0; index < itemTags.size(); index++) {
            GraveItemEntry entry = GraveItemEntry.load(itemTags.getCompound(index), registries);
            // Entries whose stack loads empty are dropped, so a stack that no longer resolves does
            // not linger as an empty entry.
            if (!entry.stack().isEmpty()) {
                this.itemEntries.add(entry);
            }
        }
        this.photoExtracted = tag.getBoolean("PhotoExtracted");
        this.keyRedeemed = tag.getBoolean("KeyRedeemed");
        this.inventoryClaimed = tag.getBoolean("InventoryClaimed");
        this.keyIssued = tag.getBoolean("KeyIssued");
        this.lastAccessedMillis = tag.getLong("LastAccessedMillis");
        this.revision = Math.max(0L, tag.getLong("Revision"));
        this.preferredAccessPolicy = enumValue(GraveAccessPolicy.class, tag.getString("PreferredAccessPolicy"), GraveAccessPolicy.PUBLIC);
        // Defaults to true when the key is absent, matching the constructor; getBoolean alone
        // would give false.
        this.ownerAllowsOtherPlayers = !tag.contains("OwnerAllowsOtherPlayers") || tag.getBoolean("OwnerAllowsOtherPlayers");
        this.ownerAllowsParty = tag.getBoolean("OwnerAllowsParty");
        this.explicitlyAllowedPlayers = new HashSet<>();
        ListTag allowed = tag.getList("ExplicitlyAllowedPlayers", Tag.TAG_COMPOUND);
        for (int index = 0; index < allowed.size(); index++) {
            CompoundTag allowedTag = allowed.getCompound(index);
            // List entries without a Uuid are skipped instead of failing the whole load.
            if (allowedTag.hasUUID("Uuid")) {
                explicitlyAllowedPlayers.add(allowedTag.getUUID("Uuid"));
            }
        }
        this.privateUntilMillis = tag.getLong("PrivateUntilMillis");
        this.becamePublicByTimeout = tag.getBoolean("BecamePublicByTimeout");
        this.becamePublicAtMillis = tag.getLong("BecamePublicAtMillis");
        this.keepInventoryAtDeath = tag.getBoolean("KeepInventoryAtDeath");
        // When the key is absent, presence is inferred from status, true only for ACTIVE. This
        // depends on status having been read earlier in this constructor.
        this.physicalGravePresent = tag.contains("PhysicalGravePresent") ? tag.getBoolean("PhysicalGravePresent") : status == GraveStatus.ACTIVE;
        this.placementFailureReason = tag.getString("PlacementFailureReason");
        this.attemptedPlacementPositions = new ArrayList<>();
        long[] attempted = tag.getLongArray("AttemptedPlacementPositions");
        for (long position : attempted) {
            attemptedPlacementPositions.add(BlockPos.of(position));
        }
        // If the stored name is missing or unknown, the state is rebuilt: an extracted photo gives
        // EXTRACTED, otherwise the same rule as the public constructor applies. photoExtracted and
        // photo must already be loaded at this point.
        this.photoState = enumValue(GravePhotoState.class, tag.getString("PhotoState"), photoExtracted
                ? GravePhotoState.EXTRACTED
                : photo == null ? GravePhotoState.EMPTY : photo.hasPhoto() ? GravePhotoState.AVAILABLE : GravePhotoState.PROCESSING);
    }

    public static GraveRecord load(CompoundTag tag, HolderLookup.Provider registries) {
        return new GraveRecord(tag, registries);
    }

    /**
     * Each key written here must match what the loading constructor reads.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("GraveId", graveId);
        tag.putUUID("OwnerUuid", ownerUuid);
        tag.putString("OwnerName", ownerName);
        tag.putString("Dimension", dimension.toString());
        tag.putLong("GravePosition", gravePosition.asLong());
        tag.putLong("CreatedAtMillis", createdAtMillis);
        tag.putLong("DeathGameTime", deathGameTime);
        tag.putString("DeathMessage", deathMessage);
        tag.putString("DeathCause", deathCause.name());
        // A null photo writes no Photo key, and the loader's contains check turns that absence
        // back into null.
        if (photo != null) {
            tag.put("Photo", photo.toTag());
        }
        tag.putString("Status", status.name());
        tag.putInt("StoredExperiencePoints", storedExperiencePoints);
        ListTag items = new ListTag();
        for (GraveItemEntry entry : itemEntries) {
            // Empty stacks are skipped here as well, so a save and load round trip keeps the same
            // non-empty entries.
            if (!entry.stack().isEmpty()) {
                items.add(entry.save(registries));
            }
        }
        tag.put("ItemEntries", items);
        tag.putBoolean("PhotoExtracted", photoExtracted);
        tag.putBoolean("KeyRedeemed", keyRedeemed);
        tag.putBoolean("InventoryClaimed", inventoryClaimed);
        tag.putBoolean("KeyIssued", keyIssued);
        tag.putLong("LastAccessedMillis", lastAccessedMillis);
        tag.putLong("Revision", revision);
        tag.putString("PreferredAccessPolicy", preferredAccessPolicy.name());
        tag.putBoolean("OwnerAllowsOtherPlayers", ownerAllowsOtherPlayers);
        tag.putBoolean("OwnerAllowsParty", ownerAllowsParty);
        ListTag allowed = new ListTag();
        for (UUID uuid : explicitlyAllowedPlayers) {
            CompoundTag allowedTag = new CompoundTag();
            allowedTag.putUUID("Uuid", uuid);
            allowed.add(allowedTag);
        }
        tag.put("ExplicitlyAllowedPlayers", allowed);
        tag.putLong("PrivateUntilMillis", privateUntilMillis);
        tag.putBoolean("BecamePublicByTimeout", becamePublicByTimeout);
        tag.putLong("BecamePublicAtMillis", becamePublicAtMillis);
        tag.putBoolean("KeepInventoryAtDeath", keepInventoryAtDeath);
        tag.putBoolean("PhysicalGravePresent", physicalGravePresent);
        // A blank reason is omitted; on load getString returns the same empty default.
        if (!placementFailureReason.isBlank()) {
            tag.putString("PlacementFailureReason", placementFailureReason);
        }
        tag.putLongArray("AttemptedPlacementPositions", attemptedPlacementPositions.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putString("PhotoState", photoState.name());
        return tag;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when no constant has that name, and a missing
     * key ends up here as well, so every enum field loads to its fallback instead of aborting the
     * load.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public UUID graveId() {
        return graveId;
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    public String ownerName() {
        return ownerName;
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    public BlockPos gravePosition() {
        return gravePosition;
    }

    public long createdAtMillis() {
        return createdAtMillis;
    }

    public long deathGameTime() {
        return deathGameTime;
    }

    public String deathMessage() {
        return deathMessage;
    }

    public DeathCauseCategory deathCause() {
        return deathCause;
    }

    public TombstonePhotoComponent photo() {
        return photo;
    }

    /**
     * Null when there is no photo component, such as after extractPhoto or markPhotoFailed.
     */
    public UUID photoId() {
        return photo == null ? null : photo.photoId();
    }

    public GraveStatus status() {
        return status;
    }

    public int storedExperiencePoints() {
        return storedExperiencePoints;
    }

    public List<GraveItemEntry> itemEntries() {
        return itemEntries;
    }

    public boolean photoExtracted() {
        return photoExtracted;
    }

    public boolean keyRedeemed() {
        return keyRedeemed;
    }

    public boolean inventoryClaimed() {
        return inventoryClaimed;
    }

    public boolean keyIssued() {
        return keyIssued;
    }

    public long lastAccessedMillis() {
        return lastAccessedMillis;
    }

    public long revision() {
        return revision;
    }

    public GraveAccessPolicy preferredAccessPolicy() {
        return preferredAccessPolicy;
    }

    public boolean ownerAllowsOtherPlayers() {
        return ownerAllowsOtherPlayers;
    }

    public boolean ownerAllowsParty() {
        return ownerAllowsParty;
    }

    /**
     * Live set; additions through it are saved but do not touch the record.
     */
    public Set<UUID> explicitlyAllowedPlayers() {
        return explicitlyAllowedPlayers;
    }

    public long privateUntilMillis() {
        return privateUntilMillis;
    }

    public boolean becamePublicByTimeout() {
        return becamePublicByTimeout;
    }

    public long becamePublicAtMillis() {
        return becamePublicAtMillis;
    }

    public boolean keepInventoryAtDeath() {
        return keepInventoryAtDeath;
    }

    public boolean physicalGravePresent() {
        return physicalGravePresent;
    }

    public String placementFailureReason() {
        return placementFailureReason;
    }

    /**
     * Returns a copy, so callers cannot change the stored list; use setPlacementResult instead.
     */
    public List<BlockPos> attemptedPlacementPositions() {
        return List.copyOf(attemptedPlacementPositions);
    }

    public GravePhotoState photoState() {
        return photoState;
    }

    /**
     * A null photo here gives PROCESSING, unlike the constructor, which gives EMPTY for null.
     * photoExtracted is cleared so a new photo can be extracted again.
     */
    public void setPhoto(TombstonePhotoComponent photo) {
        this.photo = photo;
        this.photoExtracted = false;
        this.photoState = photo == null ? GravePhotoState.PROCESSING : (photo.hasPhoto() ? GravePhotoState.AVAILABLE : GravePhotoState.PROCESSING);
        touch();
    }

    /**
     * Drops the component, so isEmpty can become true once items and experience are gone too.
     */
    public void extractPhoto() {
        this.photo = null;
        this.photoExtracted = true;
        this.photoState = GravePhotoState.EXTRACTED;
        touch();
    }

    /**
     * Clears photoExtracted as well, so the loader's fallback would not derive EXTRACTED for this
     * record.
     */
    public void markPhotoFailed() {
        this.photo = null;
        this.photoExtracted = false;
        this.photoState = GravePhotoState.FAILED;
        touch();
    }

    public void setStatus(GraveStatus status) {
        this.status = status;
        touch();
    }

    /**
     * Negative input is stored as 0.
     */
    public void setStoredExperiencePoints(int storedExperiencePoints) {
        this.storedExperiencePoints = Math.max(0, storedExperiencePoints);
        touch();
    }

    /**
     * A negative amount subtracts, with a floor of 0: 10 plus -25 gives max(0, -15), which is 0. A
     * sum that overflows int wraps negative and is clamped to 0 as well.
     */
    public void addExperiencePoints(int amount) {
        this.storedExperiencePoints = Math.max(0, this.storedExperiencePoints + amount);
        touch();
    }

    public void setInventoryClaimed(boolean inventoryClaimed) {
        this.inventoryClaimed = inventoryClaimed;
        touch();
    }

    public void setKeyRedeemed(boolean keyRedeemed) {
        this.keyRedeemed = keyRedeemed;
        touch();
    }

    public void setKeyIssued(boolean keyIssued) {
        this.keyIssued = keyIssued;
        touch();
    }

    public void setPosition(ResourceLocation dimension, BlockPos gravePosition) {
        this.dimension = dimension;
        this.gravePosition = gravePosition.immutable();
        touch();
    }

    /**
     * A null reason is stored as an empty string. Earlier attempts are replaced, not appended, and
     * only the first 64 positions are kept, each copied with immutable().
     */
    public void setPlacementResult(boolean present, String failureReason, List<BlockPos> attemptedPositions) {
        this.physicalGravePresent = present;
        this.placementFailureReason = failureReason == null ? "" : failureReason;
        this.attemptedPlacementPositions.clear();
        if (attemptedPositions != null) {
            this.attemptedPlacementPositions.addAll(attemptedPositions.stream().map(BlockPos::immutable).limit(64).toList());
        }
        touch();
    }

    /**
     * true selects PUBLIC and false selects OWNER_ONLY, overwriting any earlier PARTY preference.
     */
    public void setAccess(boolean ownerAllowsOtherPlayers) {
        this.ownerAllowsOtherPlayers = ownerAllowsOtherPlayers;
        this.preferredAccessPolicy = ownerAllowsOtherPlayers ? GraveAccessPolicy.PUBLIC : GraveAccessPolicy.OWNER_ONLY;
        touch();
    }

    /**
     * Enabling sets the PARTY policy; disabling leaves the policy as it was, so a later setAccess
     * call decides it.
     */
    public void setOwnerAllowsParty(boolean ownerAllowsParty) {
        this.ownerAllowsParty = ownerAllowsParty;
        if (ownerAllowsParty) {
            this.preferredAccessPolicy = GraveAccessPolicy.PARTY;
        }
        touch();
    }

    /**
     * Records only when the change happened; privateUntilMillis and the access fields are left
     * untouched.
     */
    public void markPublicByTimeout(long nowMillis) {
        this.becamePublicByTimeout = true;
        this.becamePublicAtMillis = nowMillis;
        touch();
    }

    /**
     * True only with no item entries, zero experience and no photo component.
     */
    public boolean isEmpty() {
        return itemEntries.isEmpty() && storedExperiencePoints == 0 && photo == null;
    }

    /**
     * Sums stack counts, not entries: entries holding 64 and 3 items give 67.
     */
    public int totalItemCount() {
        return itemEntries.stream().mapToInt(entry -> entry.stack().getCount()).sum();
    }

    /**
     * Called by every setter above. lastAccessedMillis uses the current wall clock, and revision
     * rises by one per call, so two setters in a row advance it by two.
     */
    public void touch() {
        this.lastAccessedMillis = System.currentTimeMillis();
        this.revision++;
    }
}
