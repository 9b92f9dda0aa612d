/*
 * Registers four item data component types under the mod namespace, each with a codec for saving
 * and a stream codec for syncing. register must attach the deferred register to the mod event bus.
 */
package com.dorberio.funny_graveyards.registry;

import com.dorberio.funny_graveyards.grave.GraveKeyComponent;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.dorberio.funny_graveyards.tombstone.TombstoneMemoryComponent;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModDataComponents {
    private static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "funny_graveyards");

    /**
     * persistent saves the component with the item stack, networkSynchronized sends it to clients,
     * and cacheEncoding caches the encoded form of values so repeated encodes of equal values are
     * reused. The other three types follow the same pattern with their own codecs.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TombstoneMemoryComponent>> TOMBSTONE_MEMORY =
            DATA_COMPONENTS.registerComponentType("tombstone_memory", builder -> builder
                    .persistent(TombstoneMemoryComponent.CODEC)
                    .networkSynchronized(TombstoneMemoryComponent.STREAM_CODEC)
                    .cacheEncoding());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TombstonePhotoComponent>> TOMBSTONE_PHOTO =
            DATA_COMPONENTS.registerComponentType("tombstone_photo", builder -> builder
                    .persistent(TombstonePhotoComponent.CODEC)
                    .networkSynchronized(TombstonePhotoComponent.STREAM_CODEC)
                    .cacheEncoding());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<MemorialPhotoComponent>> MEMORIAL_PHOTO =
            DATA_COMPONENTS.registerComponentType("memorial_photo", builder -> builder
                    .persistent(MemorialPhotoComponent.CODEC)
                    .networkSynchronized(MemorialPhotoComponent.STREAM_CODEC)
                    .cacheEncoding());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GraveKeyComponent>> GRAVE_KEY =
            DATA_COMPONENTS.registerComponentType("grave_key", builder -> builder
                    .persistent(GraveKeyComponent.CODEC)
                    .networkSynchronized(GraveKeyComponent.STREAM_CODEC)
                    .cacheEncoding());

    public static void register(IEventBus eventBus) {
        DATA_COMPONENTS.register(eventBus);
    }
}
