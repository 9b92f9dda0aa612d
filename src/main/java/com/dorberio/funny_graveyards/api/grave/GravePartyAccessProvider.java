/*
 * Contract for an optional party mod. By default, a player may access a grave when areInSameParty
 * reports them in the same party as the grave's owner, with the owner's id passed first. By
 * default, no party display name is supplied.
 */
package com.dorberio.funny_graveyards.api.grave;

import com.dorberio.funny_graveyards.grave.GraveRecord;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Provider for party access of an optional compatible mod.
 */
public interface GravePartyAccessProvider {
    ResourceLocation providerId();

    boolean isAvailable();

    boolean areInSameParty(UUID first, UUID second);

    default boolean canAccessGrave(ServerPlayer player, GraveRecord grave) {
        return areInSameParty(grave.ownerUuid(), player.getUUID());
    }

    default Optional<Component> getPartyDisplayName(UUID ownerUuid) {
        return Optional.empty();
    }
}
