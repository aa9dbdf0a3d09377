// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.codecs.RecordCodecBuilder): builds a
// codec for a record from codecs of its fields, each paired with the getter that reads it back.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field F of a record O: where it is stored (a MapCodec) and how to read it from O. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** Usage: create(instance -> instance.group(a.forGetter(..), b.forGetter(..)).apply(instance, O::new)). */
    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    private <T> DataResult<Map<String, T>> encodeFrom(O record, DynamicOps<T> ops) {
        return codec.encode(getter.apply(record), ops);
    }

    /**
     * The codec of the whole record: decodes every field (reporting all distinct field errors together)
     * and hands the values, in order, to constructor; encodes by encoding every field.
     */
    private static <O> RecordCodecBuilder<O, O> combine(List<RecordCodecBuilder<O, ?>> fields,
                                                        Function<Object[], O> constructor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, T input) {
                Object[] values = new Object[fields.size()];
                Set<String> errors = new LinkedHashSet<>();
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> field = fields.get(i).codec.decode(ops, input);
                    if (field.isError()) {
                        errors.add(field.error().get().message());
                    } else {
                        values[i] = field.result().orElse(null);
                    }
                }
                if (!errors.isEmpty()) {
                    return DataResult.error(() -> String.join("; ", errors));
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops) {
                Map<String, T> entries = new LinkedHashMap<>();
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Map<String, T>> encoded = field.encodeFrom(record, ops);
                    if (encoded.isError()) {
                        return encoded;
                    }
                    entries.putAll(encoded.getOrThrow());
                }
                return DataResult.success(entries);
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    /** Handed to the create/mapCodec lambda; group(...) collects the fields. */
    public static final class Instance<O> {
        private Instance() {
        }

        public <F1> Group1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new Group1<>(f1);
        }

        public <F1, F2> Group2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new Group2<>(f1, f2);
        }

        public <F1, F2, F3> Group3<O, F1, F2, F3> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new Group3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4> Group4<O, F1, F2, F3, F4> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4) {
            return new Group4<>(f1, f2, f3, f4);
        }

        public <F1, F2, F3, F4, F5> Group5<O, F1, F2, F3, F4, F5> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new Group5<>(f1, f2, f3, f4, f5);
        }

        /**
         * Six fields is the limit in this stub, while the library's Instance.group takes up to
         * sixteen.
         */
        public <F1, F2, F3, F4, F5, F6> Group6<O, F1, F2, F3, F4, F5, F6> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
            return new Group6<>(f1, f2, f3, f4, f5, f6);
        }
    }

    // The instance argument of each apply(...) only mirrors the library's call shape; it is unused.

    public record Group1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> function) {
            return combine(List.of(f1), v -> function.apply((F1) v[0]));
        }
    }

    public record Group2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> function) {
            return combine(List.of(f1, f2), v -> function.apply((F1) v[0], (F2) v[1]));
        }
    }

    public record Group3<O, F1, F2, F3>(
            RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> function) {
            return combine(List.of(f1, f2, f3), v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }

    public record Group4<O, F1, F2, F3, F4>(
            RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
            RecordCodecBuilder<O, F4> f4) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> function) {
            return combine(List.of(f1, f2, f3, f4),
                    v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }

    public record Group5<O, F1, F2, F3, F4, F5>(
            RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
            RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> function) {
            return combine(List.of(f1, f2, f3, f4, f5),
                    v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }

    public record Group6<O, F1, F2, F3, F4, F5, F6>(
            RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
            RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance,
                                              Function6<F1, F2, F3, F4, F5, F6, O> function) {
            return combine(List.of(f1, f2, f3, f4, f5, f6),
                    v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }
}
