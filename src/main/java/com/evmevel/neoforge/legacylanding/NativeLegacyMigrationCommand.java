/*
 * Registers an operator-only `evmevel convert-landing-gear <position>` command that finds the
 * stationary wheel owning a block position and asks the migration layer to queue its conversion.
 * The command is registered only while the legacy landing bindings are enabled. `convert` checks
 * the position, resolves the owner and reports an existing operation instead of requesting a
 * second one. Otherwise it requests a new operation and subscribes the calling player to its
 * completion. Feedback goes to chat, and the command returns 1 on success and 0 on failure.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.neoforge.transfer.NativeCellTransactions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Queues the landing gear conversion for the stationary wheel owning the selected position. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeLegacyMigrationCommand {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // While bindings are disabled, the command tree is never registered at all, so the command
        // does not exist rather than failing at run time.
        if (!NativeLegacyLandingBindings.enabled()) return;
        // The requirement that the source entity is a ServerPlayer is what makes the unchecked
        // cast in convert hold.
        event.getDispatcher().register(Commands.literal("evmevel")
            .then(Commands.literal("convert-landing-gear")
                .requires(source -> source.hasPermission(2) && source.getEntity() instanceof ServerPlayer)
                .then(Commands.argument("position", BlockPosArgument.blockPos())
                    .executes(context -> convert(context.getSource(),
                        BlockPosArgument.getBlockPos(context, "position"))))));
    }

    private static int convert(CommandSourceStack source, BlockPos position) {
        ServerLevel level = source.getLevel();
        // Positions outside the world border or build height are rejected before any block lookup
        // happens.
        if (!level.getWorldBorder().isWithinBounds(position) || level.isOutsideBuildHeight(position))
            return failure(source, "Select a position inside the world.");
        NativeLegacyLandingEntity wheel = NativeLegacyLandingBlock.owner(level, position);
        // The owner lookup may return null, and only the WHEEL kind is accepted, so other gear
        // kinds are refused here.
        if (wheel == null || wheel.kind() != NativeLegacyLandingKind.WHEEL)
            return failure(source, "Select a loaded stationary telescopic wheel or one of its verified helpers.");
        try {
            // An existing operation is checked first, so repeating the command never requests
            // twice; a FAILED operation is reported with its stored error, and any other status
            // counts as success.
            NativeCellTransactions.Operation<?> pending = NativeLegacyMigration.pending(wheel);
            if (pending != null) {
                if (pending.status() == NativeCellTransactions.Status.FAILED)
                    return failure(source, "Landing gear conversion is retained for recovery. " + pending.error());
                source.sendSuccess(() -> Component.literal("Landing gear conversion is already pending."), false);
                return 1;
            }
            var operation = NativeLegacyMigration.request(wheel);
            if (operation == null)
                return failure(source, "Conversion could not be queued. Check world saving and try again.");
            NativeLegacyMigration.notifyOnCompletion(wheel, (ServerPlayer) source.getEntity());
            source.sendSuccess(() -> Component.literal("Stationary landing gear conversion queued."), false);
            return 1;
        } catch (IllegalArgumentException refused) {
            return failure(source, refused.getMessage());
        }
    }

    /**
     * Returning 0 makes the dispatcher count the command as unsuccessful.
     */
    private static int failure(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }

    private NativeLegacyMigrationCommand() {}
}
