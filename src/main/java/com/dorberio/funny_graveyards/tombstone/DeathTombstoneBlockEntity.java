/*
 * Holds a tombstone's grave id, an optional photo component, an optional memory component and
 * three display texts. Each setter ends in sync, which marks the data for saving and, on the
 * server, sends a block update; the client receives the saveWithoutMetadata tag and reads it
 * through loadAdditional. applyPhoto and applyMemory both overwrite the texts with their
 * component's values, so the later call decides what the face shows. The texts are never null.
 */
package com.dorberio.funny_graveyards.tombstone;

import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.dorberio.funny_graveyards.registry.ModBlockEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Lives on the master part only. Holds the grave id, the photo or memory and the texts shown on the
 * face. Every change is saved and sent to clients, because the renderer and the key highlight read
 * it there.
 */
public class DeathTombstoneBlockEntity extends BlockEntity {
    /**
     * Null until setGraveId is called.
     */
    @Nullable
    private UUID graveId;
    @Nullable
    private TombstonePhotoComponent photo;
    @Nullable
    private TombstoneMemoryComponent memory;
    /**
     * Kept apart from the components so the face has texts with or without a photo; setTexts turns
     * null into "".
     */
    private String ownerName = "";
    private String deathMessage = "";
    private String deathCauseCategory = "";

    public DeathTombstoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DEATH_TOMBSTONE.get(), pos, state);
    }

    @Nullable
    public UUID getGraveId() {
        return graveId;
    }

    public void setGraveId(UUID graveId) {
        this.graveId = graveId;
        sync();
    }

    /**
     * Leaves any stored memory in place; sync runs inside setTexts.
     */
    public void applyPhoto(TombstonePhotoComponent photo) {
        this.photo = photo;
        setTexts(photo.ownerName(), photo.deathMessage(), photo.deathCauseCategory());
    }

    public void applyMemory(TombstoneMemoryComponent memory) {
        this.memory = memory;
        setTexts(memory.ownerName(), memory.deathMessage(), memory.deathCauseCategory());
    }

    /**
     * Marks the stored photo as uploaded or not. Without a photo there is nothing to mark.
     */
    public void setHasPhoto(boolean hasPhoto) {
        // Returns without syncing, so nothing is saved or sent.
        if (photo == null) {
            return;
        }
        // Copies every other field into a new component; a field added to
        // TombstonePhotoComponent's constructor must also be passed here or this call stops
        // compiling.
        photo = new TombstonePhotoComponent(photo.photoId(), photo.ownerUuid(), photo.ownerName(), photo.deathMessage(),
                photo.deathCauseCategory(), photo.dimension(), photo.deathPosition(), photo.deathTimestamp(),
                photo.pngFileName(), photo.originalWidth(), photo.originalHeight(), photo.subjectScreenX(),
                photo.subjectScreenY(), hasPhoto);
        sync();
    }

    public void clearPhoto() {
        // Only the photo goes; memory and texts stay as they are.
        photo = null;
        sync();
    }

    public boolean hasPhoto() {
        // True only when a photo exists and its own hasPhoto flag is set.
        return photo != null && photo.hasPhoto();
    }

    @Nullable
    public UUID getPhotoId() {
        return photo == null ? null : photo.photoId();
    }

    public Optional<TombstonePhotoComponent> photo() {
        return Optional.ofNullable(photo);
    }

    public Optional<TombstoneMemoryComponent> memory() {
        return Optional.ofNullable(memory);
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    public String getDeathCauseCategory() {
        return deathCauseCategory;
    }

    private void setTexts(String ownerName, String deathMessage, String deathCauseCategory) {
        this.ownerName = ownerName == null ? "" : ownerName;
        this.deathMessage = deathMessage == null ? "" : deathMessage;
        this.deathCauseCategory = deathCauseCategory == null ? "" : deathCauseCategory;
        sync();
    }

    private void sync() {
        // Marks the data for saving even on the client or before the block entity has a level.
        setChanged();
        if (level != null && !level.isClientSide) {
            // UPDATE_CLIENTS makes the server send getUpdatePacket to players tracking the chunk.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Null fields write no key, which loadAdditional reads back as null.
        if (graveId != null) {
            tag.putUUID("GraveId", graveId);
        }
        if (photo != null) {
            tag.put("Photo", photo.toTag());
        }
        if (memory != null) {
            tag.put("Memory", memory.toTag());
        }
        // Texts are always written, "" when unset.
        tag.putString("OwnerName", ownerName);
        tag.putString("DeathMessage", deathMessage);
        tag.putString("DeathCauseCategory", deathCauseCategory);
    }

    /**
     * Absent keys clear the field, so an update without a photo removes it on the client too.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        graveId = tag.hasUUID("GraveId") ? tag.getUUID("GraveId") : null;
        // A photo tag that parses to null leaves the photo empty.
        photo = tag.contains("Photo") ? TombstonePhotoComponent.fromTag(tag.getCompound("Photo")) : null;
        // fromTag returns null when either UUID is missing, so memory ends up empty.
        memory = tag.contains("Memory") ? TombstoneMemoryComponent.fromTag(tag.getCompound("Memory")) : null;
        // getString gives "" for a missing key, which keeps the texts non-null.
        ownerName = tag.getString("OwnerName");
        deathMessage = tag.getString("DeathMessage");
        deathCauseCategory = tag.getString("DeathCauseCategory");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the same fields as a save, without id or position, so the client loads through
        // loadAdditional.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds its payload from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
