// Stand-in for Mojang Brigadier (com.mojang.brigadier.arguments.ArgumentType): reads one argument
// value of type T from command text.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
