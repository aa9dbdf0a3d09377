// Stand-in for Mojang Brigadier (com.mojang.brigadier.Command): what a command node runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the result is a success count. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
