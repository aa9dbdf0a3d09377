// Stand-in for Mojang Brigadier (com.mojang.brigadier.arguments.StringArgumentType): a one-word
// string argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {
    }

    /** One word: any run of non-whitespace characters (see StringReader.readUnquotedString). */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        // An empty word throws here, unlike Brigadier, whose single-word parse returns the empty
        // string.
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected a word");
        }
        return word;
    }
}
