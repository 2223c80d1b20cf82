/*
 * Registers the track menu type and the style packet during mod loading, opens the track dialog,
 * and reads and changes track styles. A system property can turn all of it off, in which case no
 * menu is registered and open returns false. open either passes a track with a controller to the
 * root gear dialog, or opens a NativeTrackMenu. For that menu, position and identity are written
 * to the client buffer in the same order the menu factory reads them. Changing a style first
 * gathers every affected track through styleTargets, which returns null on any failed check, so
 * the change is all-or-nothing. canStyle runs the same checks without applying anything.
 */
package com.evmevel.neoforge.gear.track;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.gear.NativeGearAccess;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearFormation;
import com.evmevel.neoforge.gear.NativeGearOrientation;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeTracks {
    /**
     * Stays null until the registry event runs, and stays null when the runtime is disabled; open
     * checks for that.
     */
    public static MenuType<NativeTrackMenu> MENU;

    public static boolean enabled() {
        // With the property unset, the default is "true". Any value other than a case-insensitive
        // "true" disables the track runtime.
        return Boolean.parseBoolean(System.getProperty("evmevel.trackRuntime", "true"));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.MENU, helper -> {
            // Reads the position and then the UUID, the same order open writes them.
            MENU = IMenuTypeExtension.create((window, inventory, buffer) -> new NativeTrackMenu(
                    window, inventory, buffer.readBlockPos(), buffer.readUUID()));
            helper.register(ResourceLocation.parse("evmevel:track"), MENU);
        });
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        NativeTrackStylePayload.register(event);
    }

    public static boolean open(Player actor, Level world, BlockPos pos) {
        if (!enabled() || MENU == null || !NativeConfigurationAccess.canEditDialog(actor, world, pos)
                || !(world.getBlockEntity(pos) instanceof NativeTrackEntity track) || track.inert()) return false;
        NativeGearEntity root = track.controllerEntity();
        // A track driven by a controller shows the controller's root dialog rather than its own.
        if (root != null) return NativeGearBindings.openRoot(actor, root);
        if (actor instanceof ServerPlayer server) {
            // Calls made off the server thread open nothing and report false.
            if (!server.getServer().isSameThread()) return false;
            server.openMenu(new SimpleMenuProvider((window, inventory, ignored) -> new NativeTrackMenu(
                    window, inventory, pos, track.identity()), track.getBlockState().getBlock().getName()),
                    buffer -> {
                        buffer.writeBlockPos(pos);
                        buffer.writeUUID(track.identity());
                    });
        }
        // For a player that is not a ServerPlayer, this reports true without opening a menu.
        return true;
    }

    /**
     * Returns a style ordinal from 0 to 2, or -1 when a non-track owner has no descriptor.
     */
    public static int style(NativeGearEntity owner) {
        if (owner instanceof NativeTrackEntity track) return track.style().ordinal();
        NativeTrackDescriptor descriptor = owner.trackDescriptor();
        if (descriptor == null) return -1;
        // For a controller, the first foot cell that resolves to a track entity decides the style.
        // The descriptor's style is used only when no foot does.
        for (NativeTrackDescriptor.Foot foot : descriptor.feet()) {
            GearTopology.Cell cell = foot.cell();
            // The cell offset is rotated by the owner's mount and then added to the owner's
            // position, the same mapping styleTargets uses.
            BlockPos position = owner.getBlockPos().offset(NativeGearOrientation.vector(
                    owner.mount(), new BlockPos(cell.x, cell.y, cell.z)));
            if (NativeGearFormation.at(owner.getLevel(), position) instanceof NativeTrackEntity residual)
                return residual.style().ordinal();
        }
        return descriptor.style().ordinal();
    }

    private static List<NativeTrackEntity> styleTargets(ServerPlayer actor, NativeGearEntity owner, int style) {
        // This is the same 0..2 range the payload enforces. Returning null here, and at every
        // later refusal, makes both canStyle and style fail.
        if (style < 0 || style > 2 || !actor.getServer().isSameThread()
                || owner.getLevel() != actor.level() || owner.inert()) return null;
        ServerLevel world = actor.serverLevel();
        ArrayList<NativeTrackEntity> targets = new ArrayList<>();
        // Path for a standalone track that has no controller.
        if (owner instanceof NativeTrackEntity requested && requested.controllerEntity() == null) {
            // A track whose visual has an owner is refused, as is a player who cannot edit the
            // dialog at that position.
            if (requested.visual().owner() != null
                    || !NativeConfigurationAccess.canEditDialog(actor, world, requested.getBlockPos()))
                return null;
            // With no leader recorded, the track is its own leader. If the leader position holds
            // no track entity, resolved is null and only the requested track is restyled.
            NativeTrackEntity resolved = requested.trackLeader() == null ? requested
                    : NativeGearFormation.at(world, requested.trackLeader()) instanceof NativeTrackEntity leader ? leader : null;
            if (resolved != null && resolved.complete()) {
                for (BlockPos member : resolved.trackMembers()) {
                    // For a complete group every member is restyled, and a single missing member
                    // refuses the whole request.
                    if (!(NativeGearFormation.at(world, member) instanceof NativeTrackEntity track)) return null;
                    targets.add(track);
                }
            } else {
                targets.add(requested);
            }
        } else {
            // Path for a controller. It needs menu access, a TRACK assembly, progress exactly 1.0
            // and a complete set of members.
            if (!NativeGearAccess.menu(actor, owner) || owner.assembly() == null
                    || owner.assembly().kind() != GearTopology.FootKind.TRACK || owner.progress() != 1.0
                    || !owner.completeMembers()) return null;
            for (GearTopology.Cell cell : owner.assembly().feet()) {
                BlockPos position = owner.getBlockPos().offset(NativeGearOrientation.vector(
                        owner.mount(), new BlockPos(cell.x, cell.y, cell.z)));
                if (!(NativeGearFormation.at(world, position) instanceof NativeTrackEntity part)) return null;
                targets.add(part);
            }
        }
        // Every target must clear the ramp-hold check and both interaction checks. One failure
        // refuses all targets, so a group is never partly restyled.
        for (NativeTrackEntity target : targets) {
            if (NativeRampHeldOwners.blocked(world, target.getBlockPos()) || !world.mayInteract(actor, target.getBlockPos())
                    || !actor.mayUseItemAt(target.getBlockPos(), Direction.UP, actor.getMainHandItem())) return null;
        }
        return List.copyOf(targets);
    }

    public static boolean canStyle(ServerPlayer actor, NativeGearEntity owner, int style) {
        return styleTargets(actor, owner, style) != null;
    }

    public static boolean style(ServerPlayer actor, NativeGearEntity owner, int style) {
        List<NativeTrackEntity> targets = styleTargets(actor, owner, style);
        if (targets == null) return false;
        // All targets are restyled first, and the owner is then rebuilt once.
        for (NativeTrackEntity track : targets) track.trackStyle(style);
        owner.requestRebuild();
        return true;
    }

    private NativeTracks() {
    }
}
