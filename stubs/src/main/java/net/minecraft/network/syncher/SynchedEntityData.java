// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;

// Host form: entities here sync through their saved data and spawn data, so the builder holds only its owner.
public class SynchedEntityData {
    private SynchedEntityData() {
    }

    public static class Builder {
        private final Entity entity;

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public Entity entity() {
            return entity;
        }
    }
}
