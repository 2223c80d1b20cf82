// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;

/** Keeps commands by name and alias and runs a command line against the one it names. */
public abstract class CommandHandler implements ICommandManager {
    private final Map<String, ICommand> commandMap = new LinkedHashMap<>();

    protected abstract net.minecraft.server.MinecraftServer func_184879_a();

    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        // A clashing alias keeps the first command here; in Minecraft a later alias wins unless
        // the key is a command's own name.
        for (String alias : command.func_71514_a()) commandMap.putIfAbsent(alias, command);
        return command;
    }
    @Override public int func_71556_a(ICommandSender sender, String line) {
        line = line.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split(" ");
        ICommand command = commandMap.get(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) { sender.func_145747_a(new TextComponentString("Unknown command. Try /help for a list of commands")); return 0; }
        if (!command.func_184882_a(func_184879_a(), sender)) { sender.func_145747_a(new TextComponentString("You do not have permission to use this command")); return 0; }
        try {
            // Selectors are not expanded here; Minecraft runs the command once per entity an
            // @-selector matches.
            command.func_184881_a(func_184879_a(), sender, args);
            return 1;
        } catch (WrongUsageException e) {
            sender.func_145747_a(new TextComponentTranslation("commands.generic.usage", new TextComponentTranslation(e.getMessage(), e.func_74844_a())));
        } catch (CommandException e) {
            sender.func_145747_a(new TextComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            sender.func_145747_a(new TextComponentString("An unknown error occurred while attempting to perform this command"));
        }
        return 0;
    }
    @Override public List<String> func_180524_a(ICommandSender sender, String input, BlockPos target) {
        String[] words = input.split(" ", -1);
        if (words.length == 1) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, ICommand> e : commandMap.entrySet())
                if (e.getKey().startsWith(words[0]) && e.getValue().func_184882_a(func_184879_a(), sender)) out.add(e.getKey());
            return out;
        }
        ICommand command = commandMap.get(words[0]);
        return command == null ? Collections.emptyList() : command.func_184883_a(func_184879_a(), sender, Arrays.copyOfRange(words, 1, words.length), target);
    }
    @Override public Map<String, ICommand> func_71555_a() { return commandMap; }
}
