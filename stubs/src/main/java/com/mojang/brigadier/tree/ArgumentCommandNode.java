// Stand-in for Mojang Brigadier (com.mojang.brigadier.tree.ArgumentCommandNode): a node matched by
// one value of an ArgumentType, stored under the node's name.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The whole token must be one value of the type; otherwise this throws. */
    @Override
    public boolean parse(String token, Map<String, Object> arguments) throws CommandSyntaxException {
        StringReader reader = new StringReader(token);
        T value;
        try {
            value = type.parse(reader);
        } catch (CommandSyntaxException e) {
            throw new CommandSyntaxException("Invalid value '" + token + "' for argument " + name
                    + ": " + e.getMessage());
        }
        if (reader.canRead()) {
            throw new CommandSyntaxException("Invalid value '" + token + "' for argument " + name
                    + ": unexpected '" + token.substring(reader.getCursor()) + "'");
        }
        arguments.put(name, value);
        return true;
    }
}
