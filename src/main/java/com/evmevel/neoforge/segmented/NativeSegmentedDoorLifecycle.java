/*
 * Keeps vertical stacks of segmented door blocks, and linked side-by-side stacks of equal height,
 * acting as one door on the server. refreshColumn re-forms a stack of up to 32 blocks from its
 * best member, then refreshSpan finds the linked columns with roots and numbers them. Player
 * actions and redstone (refreshPower) resolve roots, expand them to every block with members,
 * check permissions when a player acts, write state to every block and publish it. moveTogether
 * starts one shared motion. Incomplete or unloaded doors raise IllegalArgumentException, which
 * refresh paths swallow and player paths pass on.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedCellArtwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class NativeSegmentedDoorLifecycle {
    /**
     * Climbs to the top first and then collects members downward, so the list runs top to bottom
     * and each index is that block's row offset. Client copies and uninstalled blocks are skipped.
     */
    public static void refreshColumn(NativeSegmentedDoorEntity tile) {
        if (!tile.installed() || tile.getLevel().isClientSide) return;
        Level level = tile.getLevel();
        NativeSegmentedDoorEntity top = tile; int count = 1;
        // Leaves the stack untouched if more than 32 blocks are stacked from tile upward.
        for (NativeSegmentedDoorEntity above; (above = top.neighbor(Direction.UP)) != null; top = above)
            if (++count > 32) return;
        List<NativeSegmentedDoorEntity> members = new ArrayList<>();
        NativeSegmentedDoorEntity source = top;
        for (NativeSegmentedDoorEntity member = top; member != null; member = member.neighbor(Direction.DOWN)) {
            if (members.size() >= 32) return;
            members.add(member);
            // A formed member becomes the source when the source is unformed, when it is
            // configured and the source is not, or when its height is greater. With no formed
            // member the top stays the source.
            if (member.formed && (!source.formed || member.configured && !source.configured
                || member.height > source.height))
                source = member;
        }
        boolean topology = false;
        // Topology changed if any member is unformed, sits at another row than recorded, or
        // records a height other than the stack's current size.
        for (int i = 0; i < members.size(); i++)
            if (!members.get(i).formed || members.get(i).topOffset != i
                || members.get(i).height != members.size())
                topology = true;
        if (topology) {
            // Starts from the source's present pose, so a half-open door continues from where it
            // is.
            double current = source.pose(0.0); long sequence = source.sequence + 1L;
            boolean target = source.targetOpen; boolean local = source.localRedstone;
            boolean opens = source.signalOpens; boolean custom = source.configured;
            int speed = source.ticksPerSection; int texture = source.texture;
            ChannelList channels = source.channels;
            NativeSegmentedDoorSettings settings = source.settings; UUID id = source.identity;
            for (int i = 0; i < members.size(); i++) {
                NativeSegmentedDoorEntity t = members.get(i);
                boolean previous = t.formed || t.configured;
                t.topOffset = i; t.height = members.size(); t.formed = true;
                t.from = current; t.targetOpen = target; t.started = level.getGameTime();
                // Height 4, 10 ticks per section, opening from pose 0.25 gives ceil(4*10*0.75) =
                // 30 ticks; a finished motion still gets 1.
                t.duration = Math.max(1, (int) Math.ceil(t.height * speed
                    * Math.abs((target ? 1 : 0) - current)));
                t.sequence = sequence; t.identity = id; t.channels = channels;
                t.ticksPerSection = speed; t.localRedstone = local; t.signalOpens = opens;
                t.configured = custom || t.configured; t.texture = texture;
                // Members already formed or configured keep their own window, shape, join and
                // glass through shared; new members take the source's settings whole.
                t.settings = previous ? t.settings.shared(settings) : settings;
            }
        }
        // Column numbering runs on every call; with topology true it also publishes when no number
        // moves.
        refreshSpan(top, topology);
        if (topology)
            for (NativeSegmentedDoorEntity t : members)
                NativeRedstoneChannels.channelsChanged(t);
    }

    /**
     * Breadth-first walk to the left and right of each column's facing, accepting only column tops
     * with the root's height. The result starts with tile's own root and holds at most 32 entries.
     * Throws if tile is uninstalled, its column is unformed, a side position is unloaded, or a
     * 33rd column appears.
     */
    public static List<NativeSegmentedDoorEntity> roots(NativeSegmentedDoorEntity tile) {
        if (!tile.installed()) throw new IllegalArgumentException("Segmented door is not installed");
        NativeSegmentedDoorEntity root = tile.root();
        if (!root.formed) throw new IllegalArgumentException(
            "Complete the segmented column (maximum 32 sections)");
        LinkedHashSet<NativeSegmentedDoorEntity> found = new LinkedHashSet<>();
        ArrayDeque<NativeSegmentedDoorEntity> queue = new ArrayDeque<>();
        found.add(root); queue.add(root);
        while (!queue.isEmpty()) {
            NativeSegmentedDoorEntity current = queue.removeFirst();
            for (Direction side : new Direction[] { current.facing().getClockWise(),
                current.facing().getCounterClockWise() }) {
                if (!tile.getLevel().hasChunkAt(current.getBlockPos().relative(side)))
                    throw new IllegalArgumentException(
                        "Load the complete segmented door before changing it");
                NativeSegmentedDoorEntity other = current.neighbor(side);
                if (other == null || other.topOffset != 0 || other.height != root.height
                    || found.contains(other)) continue;
                if (found.size() >= 32)
                    throw new IllegalArgumentException(
                        "Segmented door supports at most 32 linked columns");
                found.add(other); queue.add(other);
            }
        }
        return new ArrayList<>(found);
    }

    static List<NativeSegmentedDoorEntity> columnMembers(NativeSegmentedDoorEntity tile) {
        List<NativeSegmentedDoorEntity> out = new ArrayList<>();
        // Lenient: skips rows with no door block, unlike members.
        NativeSegmentedDoorEntity owner = tile.root();
        for (int row = 0; row < owner.height; row++) {
            NativeSegmentedDoorEntity t = NativeSegmentedDoorEntity.at(tile.getLevel(),
                owner.getBlockPos().below(row));
            if (t != null) out.add(t);
        }
        return out;
    }

    /**
     * Expands column tops to every block, top to bottom per column. A missing block or one with
     * mismatched facing, height or row throws, so callers write nothing until this succeeds.
     */
    static List<NativeSegmentedDoorEntity> members(List<NativeSegmentedDoorEntity> roots) {
        List<NativeSegmentedDoorEntity> all = new ArrayList<>();
        for (NativeSegmentedDoorEntity root : roots) for (int row = 0; row < root.height; row++) {
            NativeSegmentedDoorEntity t = NativeSegmentedDoorEntity.at(root.getLevel(),
                root.getBlockPos().below(row));
            if (t == null || t.facing() != root.facing() || t.height != root.height
                || t.topOffset != row)
                throw new IllegalArgumentException("Load the complete segmented door before changing it");
            all.add(t);
        }
        return all;
    }

    private static void refreshSpan(NativeSegmentedDoorEntity tile, boolean force) {
        List<NativeSegmentedDoorEntity> roots;
        try {
            roots = roots(tile);
        } catch (IllegalArgumentException incomplete) {
            return;
        }
        Direction right = tile.facing().getClockWise();
        // Sorts by position along the clockwise side of facing: facing north that is east (x step
        // 1), so columns at x 10, 8, 9 get numbers 2, 0, 1.
        roots.sort(Comparator.comparingInt(
            (NativeSegmentedDoorEntity t) -> t.getBlockPos().getX() * right.getStepX()
                + t.getBlockPos().getZ() * right.getStepZ()));
        List<NativeSegmentedDoorEntity> all;
        try {
            all = members(roots);
        } catch (IllegalArgumentException incomplete) {
            return;
        }
        boolean changed = force;
        for (int i = 0; i < roots.size(); i++)
            for (NativeSegmentedDoorEntity t : columnMembers(roots.get(i))) {
                changed |= t.column != i || t.columns != roots.size();
                t.column = i; t.columns = roots.size();
            }
        if (changed) NativeSegmentedDoorEntity.publish(all);
    }

    /**
     * Any refusal gives the same message: missing, dead or spectating player, a player in another
     * level, or any block uninstalled, not interactable, or not usable with the main-hand item.
     * One refused block protects the whole door.
     */
    static void permissions(NativeSegmentedDoorEntity owner, Player player,
        List<NativeSegmentedDoorEntity> all) {
        if (player == null || !player.isAlive() || player.isSpectator()
            || player.level() != owner.getLevel())
            throw new IllegalArgumentException("Segmented door is protected");
        for (NativeSegmentedDoorEntity t : all)
            if (!t.installed() || !t.getLevel().mayInteract(player, t.getBlockPos())
                || !player.mayUseItemAt(t.getBlockPos(), Direction.UP, player.getMainHandItem()))
                throw new IllegalArgumentException("Segmented door is protected");
    }

    public static void operate(NativeSegmentedDoorEntity tile, Player player, boolean open) {
        // A positive activation mode hands the door to redstone.
        if (tile.root().settings.activation > 0)
            throw new IllegalArgumentException("This door is controlled by redstone");
        List<NativeSegmentedDoorEntity> roots = roots(tile);
        permissions(tile, player, members(roots));
        moveTogether(roots, open);
    }

    public static void configure(NativeSegmentedDoorEntity tile, Player player,
        ChannelList next, int ticks, boolean local, boolean opens, int texture,
        NativeSegmentedDoorSettings settings, boolean part) {
        configure(tile, player, next, ticks, local, opens, texture, settings, part, null);
    }

    public static void configure(NativeSegmentedDoorEntity tile, Player player,
        ChannelList next, int ticks, boolean local, boolean opens, int texture,
        NativeSegmentedDoorSettings settings, boolean part, SegmentedCellArtwork artwork) {
        // Everything is validated before any block is touched.
        if (artwork != null && artwork.overridden && !NativeSegmentedDoorEntity.validTexture(artwork.choice))
            throw new IllegalArgumentException("Invalid segment artwork");
        if (next == null || ticks < 5 || ticks > 30
            || !NativeSegmentedDoorEntity.validTexture(texture) || settings == null)
            throw new IllegalArgumentException("Invalid Segmented Door settings");
        List<NativeSegmentedDoorEntity> roots = roots(tile);
        List<NativeSegmentedDoorEntity> all = members(roots);
        permissions(tile, player, all);
        for (NativeSegmentedDoorEntity t : all) {
            t.channels = next; t.ticksPerSection = ticks; t.localRedstone = local;
            t.signalOpens = opens; t.texture = texture;
            if (t == tile && artwork != null) t.cellArtwork = artwork;
            // With part set, other blocks take only direction, straight, layout, activation,
            // position and tread and keep their own look.
            t.settings = part && t != tile ? t.settings.shared(settings) : settings;
            t.configured = true;
        }
        NativeSegmentedDoorEntity.publish(all);
        for (NativeSegmentedDoorEntity t : all) NativeRedstoneChannels.channelsChanged(t);
        // Re-evaluates redstone so new channels or activation act at once.
        refreshPower(tile);
    }

    public static void configureLegacy(NativeSegmentedDoorEntity tile, Player player,
        ChannelList next, int ticks, boolean local, boolean opens) {
        if (next == null || ticks < 5 || ticks > 30)
            throw new IllegalArgumentException("Invalid segmented door settings");
        List<NativeSegmentedDoorEntity> roots = roots(tile);
        List<NativeSegmentedDoorEntity> all = members(roots);
        permissions(tile, player, all);
        for (NativeSegmentedDoorEntity t : all) {
            t.channels = next; t.ticksPerSection = ticks; t.localRedstone = local;
            // Forces activation -1, the mode where signalOpens decides which signal opens.
            t.signalOpens = opens; t.settings = t.settings.activation(-1); t.configured = true;
        }
        NativeSegmentedDoorEntity.publish(all);
        for (NativeSegmentedDoorEntity t : all) NativeRedstoneChannels.channelsChanged(t);
        refreshPower(tile);
    }

    public static void configureTexture(NativeSegmentedDoorEntity tile, Player player, int choice) {
        if (!NativeSegmentedDoorEntity.validTexture(choice)) throw new IllegalArgumentException(
            "Invalid Segmented Door texture");
        List<NativeSegmentedDoorEntity> all = members(roots(tile));
        permissions(tile, player, all);
        for (NativeSegmentedDoorEntity t : all) {
            t.texture = choice;
            t.clearCellArtwork();
            t.configured = true;
        }
        NativeSegmentedDoorEntity.publish(all);
    }

    /**
     * The door is enabled if any block listens locally or has channels, and signalled if any block
     * has a channel signal or local power above 0.
     */
    static void refreshPower(NativeSegmentedDoorEntity tile) {
        if (!tile.installed() || tile.getLevel().isClientSide) return;
        List<NativeSegmentedDoorEntity> roots, all;
        try { roots = roots(tile); all = members(roots); }
        catch (IllegalArgumentException incomplete) { return; }
        boolean signal = false; boolean enabled = false;
        for (NativeSegmentedDoorEntity t : all) {
            enabled |= t.localRedstone || !t.channels.isEmpty();
            signal |= t.channelSignal || t.localRedstone
                && NativeLoadedRedstonePower.level(t.getLevel(), t.getBlockPos()) > 0;
        }
        int activation = tile.root().settings.activation;
        // Activation 0 is hand operation; redstone never moves it.
        if (activation == 0) return;
        // Below 0: opens when the signal equals root's signalOpens, and only if some input is set
        // up. 1 opens when signalled; other positive values open when unsignalled, even with no
        // input, so mode 2 with no channels opens.
        if (enabled || activation > 0) moveTogether(roots,
            activation < 0 ? signal == tile.root().signalOpens
                : activation == 1 ? signal : !signal);
    }

    /**
     * Does nothing if every root already targets open. The first root, tile's own root when roots
     * came from roots(), sets timing for all.
     */
    private static void moveTogether(List<NativeSegmentedDoorEntity> roots, boolean open) {
        boolean changing = false;
        for (NativeSegmentedDoorEntity t : roots) changing |= t.targetOpen != open;
        if (!changing) return;
        NativeSegmentedDoorEntity leader = roots.get(0);
        double current = leader.pose(0.0);
        long start = leader.getLevel().getGameTime();
        int ticks = leader.ticksPerSection;
        int duration = Math.max(1, (int) Math.ceil(
            (leader.settings.direction < 2 ? leader.height : leader.columns) * ticks
                * Math.abs((open ? 1 : 0) - current)));
        UUID motion = UUID.randomUUID();
        // Fetched before any write, so an incomplete door throws with no block half-updated.
        List<NativeSegmentedDoorEntity> all = members(roots);
        for (NativeSegmentedDoorEntity owner : roots) {
            // Each column advances its own sequence; all share one motion id, start tick and
            // duration.
            long sequence = owner.sequence + 1L;
            for (NativeSegmentedDoorEntity t : columnMembers(owner)) {
                t.motionIdentity = motion; t.targetOpen = open; t.from = current;
                t.started = start; t.duration = duration;
                t.ticksPerSection = ticks; t.sequence = sequence;
            }
        }
        NativeSegmentedDoorEntity.publishMotion(all);
    }

    private NativeSegmentedDoorLifecycle() {}
}
