/*
 * Client command that starts a bounded glass timing capture, stops it, or reports its state; all
 * recording is handled by GlassPaneGpuTimers, and diagnostics text comes from
 * GlassPaneDiagnostics.
 */
package com.evmevel.client;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;

/** Starts, stops and reports glass GPU timing captures. */
public final class CommandGlassProfile extends CommandBase {
    public String func_71517_b() { return "vandorglassprofile"; }
    public String func_71518_a(ICommandSender sender) { return "/vandorglassprofile start [frames]|stop|status"; }
    public int func_82362_a() { return 0; }
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // Zero arguments or more than two is always a usage error; stop and status also need
        // exactly one.
        if (args.length == 0 || args.length > 2) {
            throw new WrongUsageException(func_71518_a(sender), new Object[0]);
        }
        if (args[0].equals("start")) {
            // A second argument is read as a frame count bounded to 1 through 10000; without it
            // the capture runs 600 frames.
            int frames = args.length == 2 ? func_175764_a(args[1], 1, 10000) : 600;
            // A new capture is refused while one is recording or still draining results, so a
            // running capture's output path is never replaced.
            if (GlassPaneGpuTimers.active() || GlassPaneGpuTimers.draining()) {
                throw new CommandException("A glass profile is already recording or awaiting GPU results", new Object[0]);
            }
            GlassPaneGpuTimers.start(frames);
            // The name carries the start time to the second, so two starts in the same second
            // resolve to the same file.
            String name = "glass-profile-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".json";
            Path path = Minecraft.func_71410_x().field_71412_D.toPath().resolve("evmevel-profiles").resolve(name);
            // The path is registered after start so the finished capture writes there by itself;
            // the sender is shown the path at once.
            GlassPaneGpuTimers.automaticOutput(path);
            sender.func_145747_a(new TextComponentString("Recording " + frames
                    + " frames. Keep the same view and settings for comparisons. Result: " + path));
        } else if (args[0].equals("stop") && args.length == 1) {
            GlassPaneGpuTimers.stop();
            sender.func_145747_a(new TextComponentString(GlassPaneGpuTimers.status()));
        } else if (args[0].equals("status") && args.length == 1) {
            // Polling first lets the status line include any results the poll collects.
            GlassPaneGpuTimers.poll();
            sender.func_145747_a(new TextComponentString(GlassPaneGpuTimers.status()));
            sender.func_145747_a(new TextComponentString(GlassPaneDiagnostics.report()));
        } else {
            throw new WrongUsageException(func_71518_a(sender), new Object[0]);
        }
    }

    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
            String[] args, BlockPos pos) {
        // Only the first argument is completed, from the three subcommands; later arguments get no
        // suggestions.
        return args.length == 1 ? func_175762_a(args, Arrays.asList("start", "stop", "status"))
                : Collections.<String>emptyList();
    }
}
