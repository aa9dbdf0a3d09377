// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.DynamicOps): how codecs read and
// build values of one data format T. Only numbers and string-keyed maps are covered.
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {

    /** The format's "nothing" value. */
    T empty();

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    /** Builds a map value from string keys; the stand-in keeps keys as plain strings. */
    T createMap(Map<String, T> entries);

    /** Reads one entry of a map value: an error if input is not a map or has no such key. */
    DataResult<T> get(T input, String key);
}
