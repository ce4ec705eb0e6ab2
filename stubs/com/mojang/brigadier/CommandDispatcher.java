// Replacement for Brigadier's CommandDispatcher (a library no registry serves here): holds the
// registered command trees, reads a typed line against them and runs the command it reaches.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Object result = parseNodes(root, new StringReader(command), source, arguments);
        // A line that cannot run gives no context here, whereas Brigadier's parse still returns
        // the partial context and reader, and the error surfaces only in execute.
        if (result instanceof CommandSyntaxException e) return new ParseResults<>(null, e);
        @SuppressWarnings("unchecked") Command<S> found = (Command<S>) result;
        return new ParseResults<>(new CommandContext<>(source, command.getString(), arguments, found), null);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) throw parse.getException();
        CommandContext<S> context = parse.getContext();
        return context.getCommand().run(context);
    }

    /**
     * Reads the rest of the line below {@code node}. Gives the command reached at the end of the line
     * (the arguments read are left in {@code arguments}), or the error that went furthest.
     */
    private Object parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) return node.getCommand();
            return error(node == root ? "Unknown command" : "Unknown or incomplete command", reader);
        }
        CommandSyntaxException furthest = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader childReader = new StringReader(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            Object result;
            try {
                child.parse(childReader, childArguments);
                if (childReader.canRead()) {
                    if (childReader.peek() != ' ') {
                        throw error("Expected whitespace to end one argument, but found trailing data", childReader);
                    }
                    childReader.skip();
                }
                result = parseNodes(child, childReader, source, childArguments);
            } catch (CommandSyntaxException e) {
                result = e;
            }
            // The first child whose branch reaches a command wins here, whereas Brigadier tries
            // every relevant child and picks the best parse among them.
            if (!(result instanceof CommandSyntaxException e)) {
                arguments.putAll(childArguments);
                return result;
            }
            // The error that read furthest is kept here, whereas Brigadier throws a child's own
            // error only when exactly one child failed, and otherwise a generic unknown-command or
            // unknown-argument error.
            if (furthest == null || e.getCursor() > furthest.getCursor()) furthest = e;
        }
        if (furthest != null) return furthest;
        return error(node == root ? "Unknown command" : "Incorrect argument for command", reader);
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    /** Reports each pair of sibling nodes where an example input of one is also read by the other. */
    public void findAmbiguities(AmbiguityConsumer<S> consumer) {
        findAmbiguities(root, consumer);
    }

    private void findAmbiguities(CommandNode<S> node, AmbiguityConsumer<S> consumer) {
        for (CommandNode<S> child : node.getChildren()) {
            for (CommandNode<S> sibling : node.getChildren()) {
                if (child == sibling) continue;
                List<String> matches = new ArrayList<>();
                for (String input : child.getExamples()) {
                    if (sibling.isValidInput(input)) matches.add(input);
                }
                if (!matches.isEmpty()) consumer.ambiguous(node, child, sibling, matches);
            }
            findAmbiguities(child, consumer);
        }
    }
}
