/*
 * Runs the checks in order, and the first one that passes grants access. The owner is checked
 * first, then an operator at permission level 2 when that is allowed. With enforcement off, a
 * single flag decides for everyone else. With enforcement on, timed publication is applied first,
 * followed by public policy, the explicit allow list and party providers.
 */
package com.dorberio.funny_graveyards.grave;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.api.grave.GravePartyAccessProvider;
import com.dorberio.funny_graveyards.api.grave.GravePartyAccessProviders;

import net.minecraft.server.level.ServerPlayer;

/**
 * Решает, может ли игрок открыть могилу: владелец, оператор, публичный доступ по политике
 * или по истечении времени, явный список допущенных игроков и провайдеры доступа группы.
 */
public final class GraveAccessResolver {
    private GraveAccessResolver() {
    }

    public static boolean canAccess(ServerPlayer player, GraveRecord grave) {
        if (grave.ownerUuid().equals(player.getUUID())) {
            return true;
        }

        if (Config.allowOperatorGraveAccess && player.hasPermissions(2)) {
            return true;
        }

        if (!Config.enforceGraveAccessPolicy) {
            return Config.gravesArePublicWhileAccessSystemDisabled;
        }

        // This may mark the record public permanently, so the timeout result persists past this
        // call.
        updateTimedPublicAccess(grave);

        if (grave.becamePublicByTimeout() || grave.preferredAccessPolicy() == GraveAccessPolicy.PUBLIC) {
            return true;
        }

        if (grave.explicitlyAllowedPlayers().contains(player.getUUID())) {
            return true;
        }

        // Party providers are consulted only when the policy is PARTY and the owner allows it, and
        // the first provider that approves wins.
        if (grave.preferredAccessPolicy() == GraveAccessPolicy.PARTY && grave.ownerAllowsParty()) {
            for (GravePartyAccessProvider provider : GravePartyAccessProviders.activeProviders()) {
                if (provider.canAccessGrave(player, grave)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void updateTimedPublicAccess(GraveRecord grave) {
        // A privateUntilMillis of zero or less means no timer, and the comparison uses wall-clock
        // time rather than game time.
        if (Config.enableTimedPublicAccess
            && !grave.becamePublicByTimeout()
            && grave.privateUntilMillis() > 0L
            && System.currentTimeMillis() >= grave.privateUntilMillis()) {
            grave.markPublicByTimeout(System.currentTimeMillis());
        }
    }
}
