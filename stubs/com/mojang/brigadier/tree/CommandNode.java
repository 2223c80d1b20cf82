// Stand-in for Mojang's Brigadier (no registry serves it): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** One node of a command tree: its children, the command it runs, and who may use it. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) { this.command = command; this.requirement = requirement; }
    public abstract String getName();
    /** Reads this node's token; returns the parsed value (null for a literal) or throws if it does not match. */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;
    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    /** Adds the child; a child of the same name is merged into (its children joined, this command kept if set). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.getName());
        if (old == null) { children.put(node.getName(), node); return; }
        // A new node with a command replaces the old, taking its children and dropping its
        // requirement; Brigadier keeps the old node and copies the command over.
        CommandNode<S> merged = node.getCommand() != null ? node : old;
        if (merged == node) for (CommandNode<S> c : old.getChildren()) node.addChild(c);
        else for (CommandNode<S> c : node.getChildren()) old.addChild(c);
        children.put(node.getName(), merged);
    }
}
