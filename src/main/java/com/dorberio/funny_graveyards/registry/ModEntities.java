/*
 * Registers the mod's entity types in a deferred register under the "funny_graveyards" namespace;
 * the memorial photo type is a small MISC entity tracked within ten chunks. Its holder resolves
 * only after register has attached the deferred register to the mod event bus.
 */
package com.dorberio.funny_graveyards.registry;

import com.dorberio.funny_graveyards.photo.MemorialPhotoEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "funny_graveyards");

    /**
     * A hanging photo never moves, so it is tracked like a painting and not updated after spawning.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MemorialPhotoEntity>> MEMORIAL_PHOTO =
            ENTITY_TYPES.register("memorial_photo", () -> EntityType.Builder
                    .<MemorialPhotoEntity>of(MemorialPhotoEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(10)
                    .updateInterval(Integer.MAX_VALUE)
                    .build("memorial_photo"));

    private ModEntities() {
    }

    /**
     * Must be given the mod event bus before registration runs, or MEMORIAL_PHOTO.get(), used by
     * the placing constructor of MemorialPhotoEntity, has nothing to return.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
