// Stand-in for Mojang DataFixerUpper (com.mojang.datafixers.types.Type): only a marker type here;
// callers pass null wherever one is asked for.
package com.mojang.datafixers.types;

public interface Type<A> {
}
