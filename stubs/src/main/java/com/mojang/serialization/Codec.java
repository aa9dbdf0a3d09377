// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.Codec): turns values of type A into
// data of any format (through DynamicOps) and back.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    Codec<Integer> INT = number(Number::intValue);
    Codec<Float> FLOAT = number(Number::floatValue);

    /** Decodes input into a value, or an error saying why it cannot. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Encodes value into the format of ops. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    /** A MapCodec that reads and writes this codec's value under the given key of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.get(input, name)
                        .flatMap(value -> self.parse(ops, value).mapError(message -> name + ": " + message));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops) {
                return self.encodeStart(ops, value)
                        .mapError(message -> name + ": " + message)
                        .map(encoded -> Map.of(name, encoded));
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return range(INT, min, max);
    }

    static Codec<Float> floatRange(float min, float max) {
        return range(FLOAT, min, max);
    }

    /** A codec with no data: decoding any input gives value, encoding gives an empty map. */
    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            @Override
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N value) {
                return DataResult.success(ops.createNumeric(value));
            }
        };
    }

    private static <N extends Number & Comparable<N>> Codec<N> range(Codec<N> base, N min, N max) {
        Function<N, DataResult<N>> check = value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return new Codec<>() {
            @Override
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(check);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N value) {
                return check.apply(value).flatMap(checked -> base.encodeStart(ops, checked));
            }
        };
    }
}
