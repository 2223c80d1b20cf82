// Stand-in for Mojang's Brigadier (no registry serves it): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

/** The command tree: parses a command line against it (literals before arguments) and runs the command reached. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }
    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        // A leading slash is dropped here; Brigadier's own dispatcher does not strip it and fails
        // on it.
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = walk(root, reader, source, args);
        if (node == null || node == root) throw new CommandSyntaxException("Unknown or incomplete command", reader);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error", reader);
        return node.getCommand().run(new CommandContext<>(source, reader.getString(), args));
    }

    /** The deepest node the whole input reaches, trying literal children before argument children. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        if (node != root) {
            if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
            reader.skip();
        }
        CommandSyntaxException failure = null;
        // Literals are tried before arguments, and the first child whose subtree parses wins, even
        // falling back to arguments after a matching literal fails; Brigadier tries only a literal
        // matching the next word, else keeps the best parse.
        for (int pass = 0; pass < 2; pass++) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child instanceof LiteralCommandNode) != (pass == 0) || !child.canUse(source)) continue;
                int start = reader.getCursor();
                Map<String, Object> tried = new HashMap<>(args);
                try {
                    Object value = child.parse(reader);
                    if (!(child instanceof LiteralCommandNode)) tried.put(child.getName(), value);
                    CommandNode<S> end = walk(child, reader, source, tried);
                    args.clear(); args.putAll(tried);
                    return end;
                } catch (CommandSyntaxException e) {
                    reader.setCursor(start);
                    if (failure == null) failure = e;
                }
            }
        }
        throw failure != null ? failure : new CommandSyntaxException("Incorrect argument for command", reader);
    }
}
