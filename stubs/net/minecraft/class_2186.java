// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2186 stands in for EntityArgumentType: a player argument, read as a name and looked up
// among the server's players.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class class_2186 implements ArgumentType<class_2300> {
    private static final SimpleCommandExceptionType NOT_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    private class_2186() {
    }

    public static class_2186 method_9305() {
        return new class_2186();
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        return new class_2300(reader.readUnquotedString());
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_2300 selector = context.getArgument(name, class_2300.class);
        class_3222 player = context.getSource().method_9211().method_3760().method_14566(selector.standinPlayerName());
        if (player == null) throw NOT_FOUND.create();
        return player;
    }
}
