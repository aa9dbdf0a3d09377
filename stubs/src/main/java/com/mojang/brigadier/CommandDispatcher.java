// Stand-in for Mojang Brigadier (com.mojang.brigadier.CommandDispatcher): holds the command tree and
// runs typed command lines against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses input (words separated by single spaces, no leading slash) down the tree, one word per
     * node, and runs the command of the node where it ends. Throws for an unknown word, a node the
     * source may not use, a bad argument value, or a line that stops at a node without a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int position = 0;
        for (String token : input.split(" ", -1)) {
            node = matchChild(node, token, position, source, arguments);
            position += token.length() + 1;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command, expected more after '" + input + "'");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The child of node that token stands for; literals are tried before arguments. */
    private CommandNode<S> matchChild(CommandNode<S> node, String token, int position, S source,
                                      Map<String, Object> arguments) throws CommandSyntaxException {
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort(Comparator.comparing((CommandNode<S> child) -> child instanceof ArgumentCommandNode));
        CommandSyntaxException argumentError = null;
        boolean refused = false;
        for (CommandNode<S> child : children) {
            Map<String, Object> parsed = new HashMap<>();
            try {
                if (!child.parse(token, parsed)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                if (argumentError == null) {
                    argumentError = e;
                }
                continue;
            }
            if (!child.canUse(source)) {
                refused = true;
                continue;
            }
            arguments.putAll(parsed);
            return child;
        }
        if (refused) {
            throw new CommandSyntaxException("Not permitted: '" + token + "' at position " + position);
        }
        if (argumentError != null) {
            throw new CommandSyntaxException(argumentError.getMessage() + " at position " + position);
        }
        throw new CommandSyntaxException("Unknown command '" + token + "' at position " + position);
    }
}
