// Stand-in for Mojang Brigadier (com.mojang.brigadier.StringReader): a cursor over command text,
// used by argument types to read their value.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Reads an optionally signed run of digits as an int. */
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        if (canRead() && (peek() == '-' || peek() == '+')) {
            skip();
        }
        while (canRead() && Character.isDigit(peek())) {
            skip();
        }
        String number = string.substring(start, cursor);
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(
                    number.isEmpty() ? "Expected integer" : "Invalid integer '" + number + "'");
        }
    }

    /**
     * Reads up to the next whitespace. Simplification of the stand-in: real Brigadier only allows
     * letters, digits and _-.+ here; this accepts any non-whitespace characters, so that an id
     * such as litewers_portalgun:moon_crater reads as one word.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && !Character.isWhitespace(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }
}
