// Stand-in for brigadier's CommandDispatcher: a command tree that parses input against it and runs the matched command.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    /** How far parsing got: the last matched command, arguments read, where it stopped, and the errors met there. */
    private record Parse<S>(Command<S> command, Map<String, Object> arguments, StringReader reader,
                            boolean matched, List<CommandSyntaxException> errors) {
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node held in the tree, so when a literal of the same name was registered
        // before, this is that earlier node with the new one merged in; real brigadier returns the
        // newly built node instead.
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseNodes(root, reader, source, null, new HashMap<>(), false);
        if (parse.reader().canRead()) {
            if (parse.errors().size() == 1) throw parse.errors().get(0);
            throw parse.reader().error(parse.matched() ? "Incorrect argument for command" : "Unknown or incomplete command, see below for error");
        }
        if (parse.command() == null) throw parse.reader().error("Unknown or incomplete command, see below for error");
        return parse.command().run(new CommandContext<>(source, input, parse.arguments()));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Command<S> command,
                                Map<String, Object> arguments, boolean matched) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> parse;
            if (reader.canRead(2)) {
                reader.skip();
                parse = parseNodes(child, reader, source, child.getCommand(), args, true);
            } else {
                parse = new Parse<>(child.getCommand(), args, reader, true, List.of());
            }
            // A parse that used up the whole input wins over one that stopped early.
            if (best == null || best.reader().canRead() && !parse.reader().canRead()) best = parse;
        }
        return best != null ? best : new Parse<>(command, arguments, original, matched, errors);
    }

    /** The literal named by the next word if there is one, else every argument child. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? remaining : remaining.substring(0, space));
        if (literal != null && literal.isLiteral()) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.isLiteral()) arguments.add(child);
        }
        return arguments;
    }
}
