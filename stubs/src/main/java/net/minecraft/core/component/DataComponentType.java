// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.jetbrains.annotations.Nullable;

public interface DataComponentType<T> {
    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    @Nullable
    Codec<T> codec();

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    class Builder<T> {
        @Nullable
        private Codec<T> codec;
        @Nullable
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean cacheEncoding;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public Builder<T> cacheEncoding() {
            this.cacheEncoding = true;
            return this;
        }

        /**
         * The game's build derives a network codec from the persistent codec when none was set,
         * and wraps that codec in an encoding cache when cacheEncoding was called; this stub does
         * neither and only records the flag.
         */
        public DataComponentType<T> build() {
            if (codec == null && streamCodec == null) {
                throw new IllegalStateException("Missing Codec for component");
            }
            return new Simple<>(codec, streamCodec, cacheEncoding);
        }
    }

    record Simple<T>(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec,
            boolean cachesEncoding) implements DataComponentType<T> {
        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            // A type built with only persistent() throws here, whereas in the game it would carry
            // the derived network codec.
            if (syncCodec == null) {
                throw new IllegalStateException(this + " is not network synchronized");
            }
            return syncCodec;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        public String toString() {
            Object id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            return id == null ? "DataComponentType[unregistered]" : id.toString();
        }
    }
}
