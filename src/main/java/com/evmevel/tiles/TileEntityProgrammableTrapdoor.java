/*
 * Keeps a trapdoor leaf's settings, receive channels and group links, while open, facing and half
 * live in the block state. Group-wide actions go through group(), which rebuilds the member list
 * from stored positions on every call. group() falls back to the leaf alone when any link is
 * broken or incompatible. formGroup, link, unlink and setGroupOpening write partner, assembly,
 * hinge and travel on all members together, keeping the links symmetric. Power is evaluated once
 * per group: any powered member counts, the result is cached in every member, and requestOpen sets
 * the open property on each leaf.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.render.TrapdoorGroupMotion;
import com.evmevel.render.TrapdoorLeafPose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * A programmable trapdoor leaf: its settings (TrapdoorData), receive channels, contained fluids and
 * its links to the leaves it opens with (a partner, a square or an assembly run). The block state
 * holds facing, half and open; the leaf's geometry comes from the shared TrapdoorLeafPose.
 */
public class TileEntityProgrammableTrapdoor extends TileEntity implements RedstoneChannelMember {
    /**
     * Its geometry is invalidated whenever the leaf's shape or open state changes.
     */
    public final ContainedFluids fluids = new ContainedFluids(this);

    /**
     * Replaced as a whole by every setter, each building a fresh TrapdoorData from the old fields.
     */
    protected TrapdoorData data = new TrapdoorData(ScreenHousingTextures.DEFAULT_TRAPDOOR, 0, -1, 1, true, false, false,
            false, false);
    private ChannelList channels = ChannelList.EMPTY;
    private boolean channelSignal;
    /**
     * While powerKnown is false, the next evaluation counts as a change; evaluatePower copies both
     * values to every member so the group agrees.
     */
    private boolean powerKnown;
    private boolean lastPower;
    /**
     * A two-leaf link, honoured only while the leaf at partner points back.
     */
    private BlockPos partner;
    private BlockPos square;
    /**
     * A sorted, unmodifiable list of all member cells, shared by every member; it is empty outside
     * an assembly.
     */
    private List<BlockPos> assembly = Collections.emptyList();
    /**
     * Per-leaf motion set by setGroupOpening; link and unlink reset it to 0.0625 and 0.9375, and
     * loading clamps it to -8..8 and 0.9375..8.
     */
    private double hinge = 0.0625;
    private double travel = 0.9375;
    protected boolean reverse;
    /** Client copy of the server's split flag; the server computes it from the group. */
    private boolean savedSplit;

    /**
     * Always false here, so the diagonal branches in this class apply only in a subclass that
     * returns true.
     */
    public boolean diagonal() {
        return false;
    }

    // ── Settings ──

    public int getHousingTexture() { return data.texture; }
    public int getTrigger() { return data.trigger; }
    public int getPosition() { return data.position; }
    public boolean isSliding() { return data.sliding; }
    public boolean isCover() { return data.cover; }
    public boolean isSlideOverSurface() { return data.overSurface; }
    public boolean isSlideIntoWall() { return data.intoWall; }
    public boolean isTileTexture() { return data.tileTexture; }
    public int getTextureLayout() { return data.layout(); }
    public TrapdoorData data() { return data; }

    public boolean usable(EntityPlayer player) {
        // Requires the same world and this tile still being the one at its position, so a removed
        // or replaced tile refuses the dialog.
        return field_145850_b != null && !func_145837_r() && player.field_70170_p == field_145850_b
                && field_145850_b.func_175625_s(field_174879_c) == this
                && ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c);
    }

    /** Applies the dialog's choices to the whole group; cover stays only where it may. */
    public void configure(int texture, int position, boolean sliding, int trigger, int channel) {
        // Out-of-range values drop the whole request before anything changes.
        if (position < 0 || position > 2 || trigger < 0 || trigger > 2) return;
        // A diagonal leaf moving into or out of half height leaves its group.
        if (diagonal() && (data.position == 2) != (position == 2)) unlink();
        // Every member gets the same texture, position, trigger and sliding. Layout and tile
        // texture stay per leaf, cover survives only on a leaf that may still offset, and intoWall
        // and overSurface are cleared when sliding is off.
        for (TileEntityProgrammableTrapdoor leaf : group()) {
            TrapdoorData d = leaf.data;
            boolean cover = d.cover && leaf.canOffsetClosedLeaf();
            leaf.data = new TrapdoorData(texture, position, d.rawLayout, trigger, d.tileTexture, cover, sliding,
                    sliding && d.intoWall, sliding && d.overSurface);
            // Changed only on a leaf with at most one channel, so multi-channel lists are kept;
            // channel 0 clears the list and a negative value leaves it alone.
            if (channel >= 0 && leaf.channels.first() != channel && leaf.channels.size() <= 1)
                leaf.setChannelsLocal(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY);
            leaf.changed();
        }
        // Forced, so the new trigger acts even when the power has not changed.
        evaluatePower(true);
    }

    public void setMotion(boolean sliding, boolean cover, boolean intoWall, boolean overSurface) {
        for (TileEntityProgrammableTrapdoor leaf : group()) {
            TrapdoorData d = leaf.data;
            // Cover needs a lone, non-diagonal leaf; intoWall applies only to diagonal leaves and
            // overSurface only to the others, both only while sliding.
            boolean c = cover && leaf.canOffsetClosedLeaf() && !leaf.diagonal();
            leaf.data = new TrapdoorData(d.texture, d.position, d.rawLayout, d.trigger, d.tileTexture, c, sliding,
                    leaf.diagonal() && sliding && intoWall, !leaf.diagonal() && sliding && overSurface);
            leaf.changed();
        }
    }

    public void setCover(boolean cover) {
        // Enabling is refused unless the leaf is lone; once set, a cover also makes group() return
        // this leaf alone.
        if (cover == data.cover || cover && !canOffsetClosedLeaf()) return;
        TrapdoorData d = data;
        data = new TrapdoorData(d.texture, d.position, d.rawLayout, d.trigger, d.tileTexture, cover, d.sliding,
                d.intoWall, d.overSurface);
        changed();
        // A cover is opened at once when its gear needs it.
        evaluatePower(true);
    }

    public void setTextureLayout(int layout) {
        if (!TextureLayoutMode.valid(layout)) return;
        for (TileEntityProgrammableTrapdoor leaf : group()) {
            TrapdoorData d = leaf.data;
            leaf.data = new TrapdoorData(d.texture, d.position, layout, d.trigger, d.tileTexture, d.cover, d.sliding,
                    d.intoWall, d.overSurface);
            leaf.changed();
        }
    }

    public void setTileTexture(boolean tile) {
        // Unlike the layout, the tile texture changes on this leaf only.
        TrapdoorData d = data;
        data = new TrapdoorData(d.texture, d.position, d.rawLayout, d.trigger, tile, d.cover, d.sliding, d.intoWall,
                d.overSurface);
        changed();
    }

    /** Turns a lone, offsettable leaf to the given horizontal facing. */
    public void setHingeFacing(EnumFacing facing) {
        // Accepts only horizontal facings, and only on a lone leaf that has a world.
        if (facing == null || !facing.func_176740_k().func_176722_c() || !canOffsetClosedLeaf()
                || field_145850_b == null) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        if (!(state.func_177230_c() instanceof BlockProgrammableTrapdoor)) return;
        field_145850_b.func_180501_a(field_174879_c, state.func_177226_a(BlockTrapDoor.field_176284_a, facing), 3);
        changed();
    }

    /** Only a lone, non-diagonal leaf (no partner, square or assembly) may offset. */
    public boolean canOffsetClosedLeaf() {
        return !diagonal() && partner == null && square == null && assembly.isEmpty();
    }

    // ── Group ──

    public BlockPos partner() { return partner; }
    public List<BlockPos> assembly() { return assembly; }

    private TileEntityProgrammableTrapdoor leafAt(BlockPos pos) {
        // Returns null unless the position passes the world check, holds a tile of this class, and
        // that tile is not removed.
        if (field_145850_b == null || !field_145850_b.func_175667_e(pos)) return null;
        TileEntity tile = field_145850_b.func_175625_s(pos);
        return tile instanceof TileEntityProgrammableTrapdoor && !tile.func_145837_r()
                ? (TileEntityProgrammableTrapdoor) tile : null;
    }

    boolean compatible(TileEntityProgrammableTrapdoor other) {
        // Requires the same diagonal kind and position; a plain leaf also needs neither side to be
        // a cover, while diagonal leaves ignore cover.
        return other.diagonal() == diagonal() && other.data.position == data.position
                && (diagonal() || !data.cover && !other.data.cover);
    }

    /** The loaded leaves that open together with this one, this one included; all or nothing per link kind. */
    public List<TileEntityProgrammableTrapdoor> group() {
        // A cover is always alone.
        if (field_145850_b == null || data.cover) return Collections.singletonList(this);
        // The assembly counts only if it lists this leaf and every cell is loaded, holds an equal
        // list and is compatible. One failure falls through to the partner check rather than
        // returning part of the assembly.
        if (!assembly.isEmpty() && assembly.contains(field_174879_c)) {
            List<TileEntityProgrammableTrapdoor> members = new ArrayList<TileEntityProgrammableTrapdoor>();
            for (BlockPos pos : assembly) {
                TileEntityProgrammableTrapdoor other = leafAt(pos);
                if (other == null || !assembly.equals(other.assembly) || !compatible(other)) {
                    members = null;
                    break;
                }
                members.add(other);
            }
            if (members != null) return members;
        }
        if (partner != null) {
            TileEntityProgrammableTrapdoor mate = leafAt(partner);
            // The mate must point back; a one-sided link counts as no link.
            if (mate != null && field_174879_c.equals(mate.partner) && compatible(mate)) {
                List<TileEntityProgrammableTrapdoor> pair = new ArrayList<TileEntityProgrammableTrapdoor>();
                pair.add(this);
                pair.add(mate);
                return pair;
            }
        }
        return Collections.singletonList(this);
    }

    /** Links this newly placed leaf with the straight run of compatible leaves it joins. */
    public void formGroup() {
        // Runs only on the server side, and covers never link.
        if (field_145850_b == null || field_145850_b.field_72995_K || data.cover) return;
        // Diagonal leaves also look up and down; the first side with a compatible neighbour wins.
        EnumFacing[] sides = diagonal()
                ? new EnumFacing[] {EnumFacing.DOWN, EnumFacing.UP, EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.WEST,
                        EnumFacing.EAST}
                : new EnumFacing[] {EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.NORTH, EnumFacing.EAST};
        for (EnumFacing side : sides) {
            TileEntityProgrammableTrapdoor next = leafAt(field_174879_c.func_177972_a(side));
            if (next == null || !compatible(next)) continue;
            // Example: side WEST has axis X and positive EAST, so the run is found from its
            // western end eastward.
            EnumFacing positive = EnumFacing.func_181076_a(EnumFacing.AxisDirection.POSITIVE, side.func_176740_k());
            BlockPos start = field_174879_c;
            // Walks back at most 63 steps, so together with this leaf a run holds at most 64
            // leaves, the same cap applied when reading an assembly.
            for (int steps = 0; steps < 63; steps++) {
                TileEntityProgrammableTrapdoor before = leafAt(start.func_177972_a(positive.func_176734_d()));
                if (before == null || !compatible(before)) break;
                start = before.field_174879_c;
            }
            List<TileEntityProgrammableTrapdoor> run = new ArrayList<TileEntityProgrammableTrapdoor>();
            // Collects forward from start, stopping at a gap, an incompatible leaf or 64 leaves.
            for (BlockPos at = start; run.size() < 64; at = at.func_177972_a(positive)) {
                TileEntityProgrammableTrapdoor leaf = leafAt(at);
                if (leaf == null || !compatible(leaf)) break;
                run.add(leaf);
            }
            // A run of two becomes partners, three or more an assembly, and a single leaf changes
            // nothing.
            link(run);
            // The new leaf takes its neighbour's open state.
            IBlockState mine = field_145850_b.func_180495_p(field_174879_c);
            // Example: a closed leaf placed beside an open run opens as well.
            boolean open = field_145850_b.func_180495_p(next.field_174879_c).func_177229_b(BlockTrapDoor.field_176283_b);
            if (mine.func_177229_b(BlockTrapDoor.field_176283_b) != open)
                field_145850_b.func_180501_a(field_174879_c, mine.func_177226_a(BlockTrapDoor.field_176283_b, open), 3);
            // Only the first matching side is linked.
            return;
        }
    }

    private static void link(List<TileEntityProgrammableTrapdoor> run) {
        if (run.size() < 2) return;
        // Leaves leaving another group free it first.
        for (TileEntityProgrammableTrapdoor leaf : run) leaf.unlink();
        if (run.size() == 2) {
            run.get(0).partner = run.get(1).field_174879_c;
            run.get(1).partner = run.get(0).field_174879_c;
        } else {
            List<BlockPos> cells = new ArrayList<BlockPos>();
            for (TileEntityProgrammableTrapdoor leaf : run) cells.add(leaf.field_174879_c);
            // Sorted so every member holds an equal list, which group() compares with equals.
            Collections.sort(cells);
            cells = Collections.unmodifiableList(cells);
            for (TileEntityProgrammableTrapdoor leaf : run) {
                leaf.assembly = cells;
                leaf.hinge = 0.0625;
                leaf.travel = 0.9375;
            }
        }
        // Marked changed only after every member is rewritten.
        for (TileEntityProgrammableTrapdoor leaf : run) leaf.changed();
    }

    /** Drops this leaf's relations; the other members of its group drop theirs as well. */
    public void unlink() {
        // The group is taken before any field is cleared, because clearing them changes what
        // group() finds.
        List<TileEntityProgrammableTrapdoor> members = group();
        for (TileEntityProgrammableTrapdoor leaf : members) {
            leaf.partner = null;
            leaf.square = null;
            leaf.assembly = Collections.emptyList();
            leaf.hinge = 0.0625;
            leaf.travel = 0.9375;
            // This leaf is not marked changed here; callers that go on to change it mark it
            // themselves.
            if (leaf != this) leaf.changed();
        }
        partner = null;
        square = null;
        assembly = Collections.emptyList();
    }

    private static int along(BlockPos pos, EnumFacing.Axis axis) {
        // Returns the coordinate on the given axis, using Y for the vertical axis.
        return axis == EnumFacing.Axis.X ? pos.func_177958_n() : axis == EnumFacing.Axis.Z ? pos.func_177952_p() : pos.func_177956_o();
    }

    private EnumFacing facing() {
        if (field_145850_b == null) return EnumFacing.NORTH;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        return state.func_177230_c() instanceof BlockProgrammableTrapdoor
                ? state.func_177229_b(BlockTrapDoor.field_176284_a) : EnumFacing.NORTH;
    }

    /** 0 centre split, 3..6 north, east, south, west when every member faces that way. */
    public int groupOpening() {
        // Example: an assembly whose members all face EAST gives 4; mixed facings or a partner
        // pair give 0.
        List<TileEntityProgrammableTrapdoor> members = group();
        if (assembly.isEmpty() || members.size() < 2) return 0;
        EnumFacing facing = facing();
        for (TileEntityProgrammableTrapdoor member : members) if (member.facing() != facing) return 0;
        return facing == EnumFacing.NORTH ? 3 : facing == EnumFacing.EAST ? 4 : facing == EnumFacing.SOUTH ? 5 : 6;
    }

    public void setGroupOpening(int mode) {
        List<TileEntityProgrammableTrapdoor> members = group();
        // Mode must lie in 0..6; diagonal leaves and groups of fewer than two are ignored.
        if (diagonal() || members.size() < 2 || mode < 0 || mode >= 7 || field_145850_b == null) return;
        // Modes 3..6 fix the facing, while 0..2 keep this leaf's facing.
        EnumFacing original = mode == 3 ? EnumFacing.NORTH : mode == 4 ? EnumFacing.EAST : mode == 5
                ? EnumFacing.SOUTH : mode == 6 ? EnumFacing.WEST : facing();
        EnumFacing.Axis axis = original.func_176740_k();
        if (mode < 3) {
            // Modes 0-2 are measured along the run.
            boolean across = true;
            // If every member shares this leaf's coordinate on the facing axis, the run lies
            // across it, so measuring moves to the axis of original.func_176746_e().
            for (TileEntityProgrammableTrapdoor member : members)
                if (along(member.field_174879_c, axis) != along(field_174879_c, axis)) across = false;
            if (across) axis = original.func_176746_e().func_176740_k();
        }
        EnumFacing positive = EnumFacing.func_181076_a(EnumFacing.AxisDirection.POSITIVE, axis);
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (TileEntityProgrammableTrapdoor member : members) {
            min = Math.min(min, along(member.field_174879_c, axis));
            max = Math.max(max, along(member.field_174879_c, axis));
        }
        // Modes 3 and 6 give motion mode 1, modes 4 and 5 give 2, and 0..2 pass through.
        int motionMode = mode >= 3 ? mode == 3 || mode == 6 ? 1 : 2 : mode;
        List<BlockPos> cells = new ArrayList<BlockPos>();
        for (TileEntityProgrammableTrapdoor member : members) cells.add(member.field_174879_c);
        Collections.sort(cells);
        cells = Collections.unmodifiableList(cells);
        for (TileEntityProgrammableTrapdoor member : members) {
            // Each member gets its index from the low end and the run length; e.g. the third of
            // five cells gets index 2 of 5.
            TrapdoorGroupMotion motion = new TrapdoorGroupMotion(motionMode, along(member.field_174879_c, axis) - min,
                    max - min + 1);
            // The group becomes an assembly even if it was a partner pair.
            member.partner = null;
            member.square = null;
            member.assembly = cells;
            member.hinge = motion.hinge;
            member.travel = motion.travel;
            // Members on the high half face the positive direction, the others the negative one.
            EnumFacing facing = motion.high ? positive : positive.func_176734_d();
            IBlockState state = field_145850_b.func_180495_p(member.field_174879_c);
            if (state.func_177230_c() instanceof BlockProgrammableTrapdoor
                    && state.func_177229_b(BlockTrapDoor.field_176284_a) != facing)
                field_145850_b.func_180501_a(member.field_174879_c, state.func_177226_a(BlockTrapDoor.field_176284_a, facing), 3);
        }
        // Marked changed only after all members and facings are rewritten.
        for (TileEntityProgrammableTrapdoor member : members) member.changed();
    }

    /** Index of this leaf along its facing axis in a centre-split assembly, with the member count; null otherwise. */
    private int[] splitIndex() {
        if (diagonal() || assembly.isEmpty() || field_145850_b == null) return null;
        List<TileEntityProgrammableTrapdoor> members = group();
        // Only a non-diagonal assembly of two or more in centre-split opening (mode 0) has a split
        // index.
        if (members.size() < 2 || groupOpening() != 0) return null;
        EnumFacing.Axis axis = facing().func_176740_k();
        int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
        for (TileEntityProgrammableTrapdoor member : members) {
            lowest = Math.min(lowest, along(member.field_174879_c, axis));
            highest = Math.max(highest, along(member.field_174879_c, axis));
        }
        // Example: members at x 10..14 facing along X, with this leaf at 12, give {2, 5}.
        return new int[] {along(field_174879_c, axis) - lowest, highest - lowest + 1};
    }

    /** Whether this leaf is the middle of an odd centre-split assembly, built from two half leaves. */
    public boolean splitCenter() {
        // The client returns the flag the server saved instead of inspecting the group.
        if (field_145850_b != null && field_145850_b.field_72995_K) return savedSplit;
        int[] split = splitIndex();
        // True only for the middle of an odd count: {2, 5} qualifies, and {1, 4} never does.
        return split != null && (split[1] & 1) != 0 && split[0] == split[1] / 2;
    }

    public double motionHinge() {
        int[] split = splitIndex();
        // A centre split derives motion with mode 0, a leaf outside any assembly uses the
        // defaults, and any other assembly uses its stored values.
        return split != null ? new TrapdoorGroupMotion(0, split[0], split[1]).hinge : assembly.isEmpty() ? 0.0625 : hinge;
    }

    public double motionTravel() {
        int[] split = splitIndex();
        return split != null ? new TrapdoorGroupMotion(0, split[0], split[1]).travel : assembly.isEmpty() ? 0.9375 : travel;
    }

    // ── Geometry ──

    public static int turns(EnumFacing facing) {
        return facing == EnumFacing.EAST ? 1 : facing == EnumFacing.SOUTH ? 2 : facing == EnumFacing.WEST ? 3 : 0;
    }

    /** Two matching covers three blocks apart that face each other drop their overhang. */
    private double overhang(EnumFacing facing) {
        // Anything other than a cover keeps the 0.0625 overhang.
        if (!data.cover || field_145850_b == null) return 0.0625;
        // Looks three blocks ahead along the facing for a matching cover that faces back.
        TileEntityProgrammableTrapdoor other = leafAt(field_174879_c.func_177967_a(facing, 3));
        return other != null && other.data.cover && other.diagonal() == diagonal() && other.data.position == data.position
                && other.facing() == facing.func_176734_d() ? 0.0 : 0.0625;
    }

    public TrapdoorLeafPose pose(IBlockState state) {
        EnumFacing facing = state.func_177229_b(BlockTrapDoor.field_176284_a);
        boolean split = splitCenter();
        // Clamped to the same ranges applied when loading.
        double h = Math.max(-8.0, Math.min(8.0, motionHinge()));
        double t = Math.max(0.9375, Math.min(8.0, motionTravel()));
        // A split centre never draws as a cover.
        return new TrapdoorLeafPose(false, data.position, turns(facing), false, data.sliding, data.cover && !split,
                data.overSurface, false, false, false, 1, h, t, overhang(facing), split);
    }

    /** The eight leaf corners in block units at the given opening fraction; a split leaf gives its first half. */
    public double[][] corners(IBlockState state, double fraction) {
        double[][] out = new double[8][3];
        pose(state).write(fraction, true, out);
        return out;
    }

    /** Corners of every piece: one for a plain leaf, two halves for a split centre. */
    public List<double[][]> pieces(IBlockState state, double fraction) {
        TrapdoorLeafPose pose = pose(state);
        List<double[][]> pieces = new ArrayList<double[][]>();
        // A split centre yields two pieces, any other leaf one.
        for (int piece = 0; piece < (pose.splitCenter ? 2 : 1); piece++) {
            double[][] out = new double[8][3];
            pose.piece(piece).write(fraction, true, out);
            pieces.add(out);
        }
        return pieces;
    }

    // ── Power ──

    public void requestOpen(boolean open) {
        // Server side only; it sets open on every member whose state differs and drops that leaf's
        // fluid geometry.
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        for (TileEntityProgrammableTrapdoor leaf : group()) {
            IBlockState state = field_145850_b.func_180495_p(leaf.field_174879_c);
            if (state.func_177230_c() instanceof BlockProgrammableTrapdoor
                    && state.func_177229_b(BlockTrapDoor.field_176283_b) != open) {
                field_145850_b.func_180501_a(leaf.field_174879_c, state.func_177226_a(BlockTrapDoor.field_176283_b, open), 3);
                leaf.fluids.invalidateGeometry();
            }
        }
    }

    public boolean isOpen() {
        if (field_145850_b == null) return false;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        return state.func_177230_c() instanceof BlockProgrammableTrapdoor && state.func_177229_b(BlockTrapDoor.field_176283_b);
    }

    /**
     * Trigger 1 opens while any member is powered, 2 while none is, 0 leaves the leaf to hand use. A
     * cover whose landing gear is out always opens. Acts on a change of power, or always when forced.
     */
    public void evaluatePower(boolean force) {
        // Server side only.
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        List<TileEntityProgrammableTrapdoor> members = group();
        boolean powered = false;
        // Any member's redstone or channel signal powers the whole group.
        for (TileEntityProgrammableTrapdoor leaf : members) powered |= leaf.hasLocalRedstoneSignal() || leaf.channelSignal;
        // The first evaluation always counts as a change.
        boolean changed = !powerKnown || powered != lastPower;
        for (TileEntityProgrammableTrapdoor leaf : members) {
            leaf.powerKnown = true;
            leaf.lastPower = powered;
        }
        // Landing gear overrides the trigger, but the cached power is still updated first.
        if (data.cover && LandingGearCovers.needsOpen(this)) {
            requestOpen(true);
            return;
        }
        // Trigger 0 never moves the leaf here; otherwise only a change or a forced call opens or
        // closes it.
        if (data.trigger == 0 || !changed && !force) return;
        // Trigger 1 follows the power and trigger 2 inverts it; e.g. trigger 2 with no powered
        // member opens.
        requestOpen(data.trigger == 1 ? powered : !powered);
    }

    @Override public TileEntity channelTile() { return this; }
    @Override public int getRedstoneChannel() { return channels.first(); }
    @Override public void setRedstoneChannel(int channel) { setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY); }
    @Override public ChannelList getRedstoneChannels() { return channels; }

    @Override
    public void setRedstoneChannels(ChannelList next) {
        // A null list is ignored, and any other list goes to every member.
        if (next == null) return;
        for (TileEntityProgrammableTrapdoor leaf : group()) leaf.setChannelsLocal(next);
    }

    private void setChannelsLocal(ChannelList next) {
        // An equal list changes nothing; otherwise the server reports the previous list to
        // RedstoneChannels.
        if (next.equals(channels)) return;
        ChannelList previous = channels;
        channels = next;
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.channelChanged(this, previous);
    }

    @Override
    public boolean hasLocalRedstoneSignal() {
        return field_145850_b != null && field_145850_b.func_175640_z(field_174879_c);
    }

    @Override
    public void setChannelSignal(boolean on) {
        if (channelSignal == on) return;
        channelSignal = on;
        func_70296_d();
        // Not forced, so the leaves move only when the group's power really changes.
        evaluatePower(false);
    }

    // ── Persistence ──

    protected void changed() {
        func_70296_d();
        // The fluid geometry is dropped because settings or links can change the leaf's shape.
        fluids.invalidateGeometry();
        if (field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    /** The settings a picked or dropped item carries. */
    public NBTTagCompound itemSettings() {
        NBTTagCompound tag = new NBTTagCompound();
        data.write(new NbtPrimitiveData(tag));
        // Channels are stored both as the first channel and as the full array, so readChannels can
        // fall back to the single value.
        tag.func_74768_a("RedstoneChannel", channels.first());
        tag.func_74783_a("RedstoneChannels", channels.toArray());
        return tag;
    }

    /** Installs the settings an item carries, as read by func_145839_a. */
    public void installItem(NBTTagCompound tag) {
        data = readData(tag);
        setChannelsLocal(readChannels(tag));
        changed();
    }

    private TrapdoorData readData(NBTTagCompound tag) {
        return TrapdoorData.read(new NbtPrimitiveData(tag), diagonal(), ScreenHousingTextures.DEFAULT_TRAPDOOR,
                ScreenHousingTextures::clamp);
    }

    private static ChannelList readChannels(NBTTagCompound tag) {
        // A negative stored channel becomes 0.
        ChannelList list = ChannelList.of(Math.max(0, tag.func_74762_e("RedstoneChannel")));
        // The full list is used only when the key holds an int array (tag type 11).
        if (tag.func_150297_b("RedstoneChannels", 11)) {
            try {
                list = ChannelList.of(tag.func_74759_k("RedstoneChannels"));
            } catch (IllegalArgumentException malformed) {
                // A malformed array keeps the single stored channel.
            }
        }
        return list;
    }

    private static BlockPos position(NBTTagCompound tag, String key) {
        // A missing key, or one that is not a long (tag type 4), gives null, meaning no link.
        return tag.func_150297_b(key, 4) ? BlockPos.func_177969_a(tag.func_74763_f(key)) : null;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        data = readData(tag);
        channels = readChannels(tag);
        channelSignal = tag.func_74767_n("ChannelSignal");
        powerKnown = tag.func_74767_n("TrapdoorPowerKnown");
        lastPower = tag.func_74767_n("TrapdoorLastPower");
        partner = position(tag, "TrapdoorPartner");
        square = position(tag, "TrapdoorSquare");
        NBTTagList list = tag.func_150295_c("TrapdoorAssembly", 4);
        List<BlockPos> cells = new ArrayList<BlockPos>();
        // An oversized list is dropped whole, leaving the leaf outside any assembly.
        if (list.func_74745_c() <= 64)
            for (int i = 0; i < list.func_74745_c(); i++) cells.add(BlockPos.func_177969_a(((NBTTagLong) list.func_179238_g(i)).func_150291_c()));
        assembly = Collections.unmodifiableList(cells);
        // Clamped to the same ranges pose() uses.
        hinge = Math.max(-8.0, Math.min(8.0, tag.func_74769_h("TrapdoorHinge")));
        travel = Math.max(0.9375, Math.min(8.0, tag.func_74769_h("TrapdoorTravel")));
        reverse = tag.func_74767_n("DiagonalReverse");
        // Read on both sides but used only by splitCenter on the client.
        savedSplit = tag.func_74767_n("TrapdoorCenterSplit");
        fluids.read(tag);
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        // Settings go first, so the same reader handles items and saved tiles.
        tag.func_179237_a(itemSettings());
        if (partner != null) tag.func_74772_a("TrapdoorPartner", partner.func_177986_g());
        if (square != null) tag.func_74772_a("TrapdoorSquare", square.func_177986_g());
        NBTTagList list = new NBTTagList();
        for (BlockPos cell : assembly) list.func_74742_a(new NBTTagLong(cell.func_177986_g()));
        tag.func_74782_a("TrapdoorAssembly", list);
        tag.func_74780_a("TrapdoorHinge", hinge);
        tag.func_74780_a("TrapdoorTravel", travel);
        tag.func_74757_a("DiagonalReverse", reverse);
        tag.func_74757_a("ChannelSignal", channelSignal);
        tag.func_74757_a("TrapdoorPowerKnown", powerKnown);
        tag.func_74757_a("TrapdoorLastPower", lastPower);
        // Computed from the group at save time, so the client receives the server's answer.
        tag.func_74757_a("TrapdoorCenterSplit", splitCenter());
        fluids.write(tag);
        return tag;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // The full save is also what the client receives.
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        // The client reads the packet with the same reader as a saved tile.
        func_145839_a(packet.func_148857_g());
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (field_145850_b == null) return;
        // Joins the index on both sides, but registers with RedstoneChannels only on the server.
        OffsetTrapdoorInteractions.INDEX.add(this);
        if (!field_145850_b.field_72995_K) RedstoneChannels.register(this);
    }

    @Override
    public void func_145843_s() {
        // Removal and chunk unload both leave the two registries.
        RedstoneChannels.unregister(this);
        OffsetTrapdoorInteractions.INDEX.remove(this);
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        RedstoneChannels.unregister(this);
        OffsetTrapdoorInteractions.INDEX.remove(this);
        super.onChunkUnload();
    }
}
