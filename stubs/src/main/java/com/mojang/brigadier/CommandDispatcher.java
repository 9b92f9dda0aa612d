// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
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

// Parses space-separated input down the node tree (a matching literal wins over arguments;
// nodes whose requirement fails are invisible), then runs the last node's command.
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * This runs only the command of the last matched node. Real Brigadier's execute also follows
     * redirects and forks and reports to a result consumer; this stub does neither.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        StringReader at = new StringReader(input);
        at.setCursor(parse.cursor);
        if (parse.cursor < input.length()) {
            if (parse.node != root && at.peek() == ' ') {
                at.skip();
            }
            if (parse.errors.size() == 1) {
                throw parse.errors.get(0);
            }
            throw (parse.node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(at);
        }
        Command<S> command = parse.node.getCommand();
        if (command == null) {
            throw UNKNOWN_COMMAND.createWithContext(at);
        }
        return command.run(new CommandContext<>(source, input, parse.arguments));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader r = new StringReader(reader.getString());
            r.setCursor(start);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') {
                    throw SEPARATOR.createWithContext(r);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            int end = r.getCursor();
            Parse<S> candidate = new Parse<>(child, args, end, List.of());
            if (r.canRead(2)) {
                r.skip();
                Parse<S> deeper = parse(child, r, source, args);
                candidate = deeper.node == child ? new Parse<>(child, args, end, deeper.errors) : deeper;
            }
            int length = reader.getString().length();
            boolean full = candidate.cursor == length;
            boolean bestFull = best != null && best.cursor == length;
            if (best == null || (full && !bestFull) || (full == bestFull && candidate.cursor > best.cursor)) {
                best = candidate;
            }
        }
        return best != null ? best : new Parse<>(node, arguments, start, errors);
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor, List<CommandSyntaxException> errors) {
    }
}
