// Stand-in for Mojang Brigadier (com.mojang.brigadier.tree.RootCommandNode): the nameless top of a
// command tree; its children are the registered commands.
package com.mojang.brigadier.tree;

import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {

    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public boolean parse(String token, Map<String, Object> arguments) {
        return false;
    }
}
