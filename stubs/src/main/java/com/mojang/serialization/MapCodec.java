// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

// Host form: reads and writes named entries of a CompoundTag.
public abstract class MapCodec<T> {
    public abstract void encode(T value, CompoundTag into);

    public abstract T decode(CompoundTag from);

    public <O> RecordCodecBuilder<O, T> forGetter(Function<O, T> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public Codec<T> codec() {
        MapCodec<T> self = this;
        return Codec.of(value -> {
            CompoundTag tag = new CompoundTag();
            self.encode(value, tag);
            return tag;
        }, (Tag tag) -> {
            if (tag instanceof CompoundTag compound) {
                return self.decode(compound);
            }
            throw new IllegalArgumentException("Not a map: " + tag);
        });
    }
}
