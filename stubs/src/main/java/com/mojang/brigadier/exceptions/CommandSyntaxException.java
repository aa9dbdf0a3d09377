// Stand-in for Mojang Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): a command
// line that cannot be parsed or run; getMessage() says why.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
