// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package com.mojang.serialization;

import java.util.Objects;
import java.util.function.Function;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

// Host form of DFU's Codec: values encode to and decode from NBT directly; bad input throws
// IllegalArgumentException.
public interface Codec<T> {
    Codec<String> STRING = of(StringTag::valueOf, tag -> {
        if (tag instanceof StringTag s) {
            return s.getAsString();
        }
        throw new IllegalArgumentException("Not a string: " + tag);
    });
    Codec<Boolean> BOOL = of(b -> ByteTag.valueOf((byte) (b ? 1 : 0)), tag -> number(tag).getAsByte() != 0);
    Codec<Integer> INT = of(IntTag::valueOf, tag -> number(tag).getAsInt());
    Codec<Long> LONG = of(LongTag::valueOf, tag -> number(tag).getAsLong());
    Codec<Float> FLOAT = of(FloatTag::valueOf, tag -> number(tag).getAsFloat());
    Codec<Double> DOUBLE = of(DoubleTag::valueOf, tag -> number(tag).getAsDouble());

    Tag encode(T value);

    T decode(Tag tag);

    /**
     * Takes plain NBT functions, whereas DFU's Codec.of joins an Encoder and a Decoder that work
     * over any DynamicOps and report failure in a DataResult instead of throwing.
     */
    static <T> Codec<T> of(Function<? super T, ? extends Tag> encoder, Function<? super Tag, ? extends T> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(T value) {
                return encoder.apply(Objects.requireNonNull(value, "Cannot encode null"));
            }

            @Override
            public T decode(Tag tag) {
                if (tag == null) {
                    throw new IllegalArgumentException("Missing value");
                }
                return decoder.apply(tag);
            }
        };
    }

    private static NumericTag number(Tag tag) {
        if (tag instanceof NumericTag n) {
            return n;
        }
        throw new IllegalArgumentException("Not a number: " + tag);
    }

    default <U> Codec<U> xmap(Function<? super T, ? extends U> to, Function<? super U, ? extends T> from) {
        Codec<T> self = this;
        return of(u -> self.encode(from.apply(u)), tag -> to.apply(self.decode(tag)));
    }

    default MapCodec<T> fieldOf(String name) {
        Codec<T> self = this;
        return new MapCodec<>() {
            @Override
            public void encode(T value, CompoundTag into) {
                into.put(name, self.encode(value));
            }

            @Override
            public T decode(CompoundTag from) {
                Tag tag = from.get(name);
                if (tag == null) {
                    throw new IllegalArgumentException("No key " + name + " in " + from);
                }
                return self.decode(tag);
            }
        };
    }

    // Like DFU 8: a value equal to the default is omitted; a present but malformed value is an error.
    default MapCodec<T> optionalFieldOf(String name, T defaultValue) {
        Codec<T> self = this;
        return new MapCodec<>() {
            @Override
            public void encode(T value, CompoundTag into) {
                if (!Objects.equals(value, defaultValue)) {
                    into.put(name, self.encode(value));
                }
            }

            @Override
            public T decode(CompoundTag from) {
                Tag tag = from.get(name);
                return tag == null ? defaultValue : self.decode(tag);
            }
        };
    }
}
