// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.MapCodec): reads and writes a value
// as some entries of a map (one field, several fields of a record, or none).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {

    /** Decodes the value from the map-shaped input. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    /** Encodes the value as the map entries it owns. */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops);

    /** This MapCodec as a Codec of a whole map. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return self.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return self.encode(value, ops).map(ops::createMap);
            }
        };
    }

    /** Pairs this codec with the getter that reads its value out of a record O, for RecordCodecBuilder. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** A MapCodec with no entries that always decodes to value. */
    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A ignored, DynamicOps<T> ops) {
                return DataResult.success(Map.of());
            }
        };
    }
}
