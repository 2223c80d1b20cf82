/*
 * Holds one track block's state between rebuilds: an optional pinned style, the belt appearance,
 * the group leader, the full member list (on the leader only) and the last track error. Server
 * ticks drive rebuilds through TrackWorld.rebuild, either soon after requestRebuild or onLoad, or
 * on a 40-tick recheck. TrackWorld writes results back through install or postpones retries
 * through defer. The same state is saved to NBT as offsets from this block and read back with
 * range checks, and that read path also applies the client sync tag and packet.
 */
package com.evmevel.gear.track;

import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.gear.track.core.TrackVisualState;
import com.evmevel.ui.TrackDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Tile entity of a single track block, caching its style, derived belt
 * appearance and assembly membership.
 */
public final class TrackTile extends GearTileEntity {
    /**
     * -1 means no pinned style, so style() follows the block; 0 to 2 index TrackTopology.Style
     * values.
     */
    private int savedStyle = -1;
    /**
     * A pinned value wins; otherwise the block's own style is used, and COMPACT covers a block
     * that is not a TrackBlock.
     */
    public TrackTopology.Style style() {
        return savedStyle >= 0 ? TrackTopology.Style.values()[savedStyle]
                : func_145838_q() instanceof TrackBlock
                ? ((TrackBlock) func_145838_q()).style() : TrackTopology.Style.COMPACT;
    }

    /**
     * Pins the style currently shown, and only once, so later calls keep the first pinned value.
     */
    public void rememberStyle() {
        if (savedStyle < 0)
            savedStyle = style().ordinal();
    }

    /**
     * Accepts only 0, 1 or 2. After storing the value it updates the world at this position and
     * requests rebuilds for this block and its six neighbours, so the group is rescanned with the
     * new style.
     */
    public void style(int value) {
        if (value < 0 || value >= 3)
            throw new IllegalArgumentException("Invalid track style");
        savedStyle = value;
        func_70296_d();
        if (field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
            TrackWorld.requestAround(field_145850_b, field_174879_c);
        }
    }

    private volatile TrackAppearance appearance = TrackAppearance.SINGLE;
    /**
     * Null until the first install, or after loading a leader offset that fails the range check.
     */
    private BlockPos leader;
    /**
     * Filled only on the leader; other members keep an empty list and are reached through the
     * leader.
     */
    private List<BlockPos> members = Collections.emptyList();
    private boolean complete;
    /**
     * Starts true so the first server tick after creation runs a rebuild.
     */
    private boolean pending = true;
    private long rebuildAfter;
    private long nextCheck;
    private String error = "";

    public TrackAppearance appearance() {
        return appearance;
    }

    @Nullable
    public BlockPos leader() {
        return leader;
    }

    public List<BlockPos> trackMembers() {
        return members;
    }

    public boolean hasCompleteAssembly() {
        return complete;
    }

    public String lastError() {
        return error;
    }

    /**
     * Errors are ranked. A non-empty error from a loaded controller other than this tile comes
     * first. The inherited error follows while a payload is retained or motion is blocked. The
     * track error from the latest install comes last.
     */
    @Override
    public String error() {
        GearTileEntity controller = loadedController();
        if (controller != null && controller != this) {
            String motion = controller.error();
            if (!motion.isEmpty())
                return motion;
        }
        if (hasRetainedPayload() || motionBlocked()) {
            String retained = super.error();
            if (!retained.isEmpty())
                return retained;
        }
        return error;
    }

    public String status() {
        return TrackDialog.status(loadedController() != null,
                TrackVisualState.strict(appearance.key()));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        pending = true;
        rebuildAfter = 0L;
    }

    public void requestRebuild() {
        pending = true;
        // Setting the time one tick ahead lets requests made in the same tick share one rebuild:
        // the first member to run it installs on the whole group, and install clears pending on
        // each tile it reaches.
        rebuildAfter = field_145850_b == null ? 0L : field_145850_b.func_82737_E() + 1L;
    }

    /**
     * Used after a failed scan so the tile stops retrying and waits for the regular 40-tick
     * recheck; the tile must have a world.
     */
    void defer() {
        pending = false;
        nextCheck = field_145850_b.func_82737_E() + 40L;
    }

    @Override
    public void func_73660_a() {
        super.func_73660_a();
        if (field_145850_b == null || field_145850_b.field_72995_K)
            return;
        long now = field_145850_b.func_82737_E();
        // A pending rebuild takes priority and skips this tick's recheck.
        if (pending && now >= rebuildAfter) {
            TrackWorld.rebuild(this);
            return;
        }
        if (now < nextCheck)
            return;
        nextCheck = now + 40L;
        TrackTile owner = leader == null ? null : TrackWorld.tile(field_145850_b, leader);
        // A follower skips the recheck while its leader is loaded, complete and still lists it.
        // The leader itself, a standalone tile or an orphaned member rescans every 40 ticks.
        if (owner != null && !field_174879_c.equals(leader) && owner.hasCompleteAssembly()
                && owner.trackMembers().contains(field_174879_c))
            return;
        TrackWorld.rebuild(this);
    }

    /**
     * Stores a rebuild result; owner must not be null and the tile must have a world. Only a real
     * change marks the tile and sends a block update with flag 2, so reinstalling the same
     * appearance, leader, members, validity and error costs no sync.
     */
    void install(TrackAppearance next, BlockPos owner, List<BlockPos> owned, boolean valid, String error) {
        List<BlockPos> immutable = new ArrayList<BlockPos>();
        for (BlockPos member : owned)
            immutable.add(member.func_185334_h());
        boolean changed = !appearance.equals(next) || leader == null || !leader.equals(owner)
                || !members.equals(immutable) || complete != valid || !this.error.equals(error);
        appearance = next;
        leader = owner.func_185334_h();
        members = Collections.unmodifiableList(immutable);
        complete = valid;
        this.error = error;
        pending = false;
        nextCheck = field_145850_b.func_82737_E() + 40L;
        if (changed) {
            func_70296_d();
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 2);
        }
    }

    @Override
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        // Keeps this tile across other state changes, replacing it only when the block or its
        // FACING differs.
        return oldState.func_177230_c() != newState.func_177230_c()
                || oldState.func_177229_b(TrackBlock.FACING) != newState.func_177229_b(TrackBlock.FACING);
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tag.func_74768_a("TrackStyle", style().ordinal());
        tag.func_74778_a("TrackError", error);
        tag.func_74782_a("Appearance", appearance.write());
        if (leader != null)
            tag.func_74772_a("TrackLeaderOffset", leader.func_177973_b(field_174879_c).func_177986_g());
        tag.func_74757_a("Complete", complete);
        NBTTagList list = new NBTTagList();
        for (BlockPos member : members) {
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74772_a("Offset", member.func_177973_b(field_174879_c).func_177986_g());
            list.func_74742_a(entry);
        }
        tag.func_74782_a("TrackMembers", list);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        error = tag.func_74779_i("TrackError");
        // Caps a stored error at 512 characters.
        if (error.length() > 512)
            error = error.substring(0, 512);
        // Type 3 is the NBT integer tag. A present value is clamped into 0..2, and a missing one
        // leaves the style unpinned.
        savedStyle = tag.func_150297_b("TrackStyle", 3)
                ? Math.max(0, Math.min(2, tag.func_74762_e("TrackStyle"))) : -1;
        appearance = tag.func_150297_b("Appearance", 10)
                ? TrackAppearance.read(tag.func_74775_l("Appearance")) : TrackAppearance.SINGLE;
        leader = tag.func_150297_b("TrackLeaderOffset", 4)
                ? field_174879_c.func_177971_a(BlockPos.func_177969_a(tag.func_74763_f("TrackLeaderOffset"))) : null;
        complete = tag.func_74767_n("Complete");
        List<BlockPos> restored = new ArrayList<BlockPos>();
        NBTTagList list = tag.func_150295_c("TrackMembers", 10);
        // More than 64 stored members, the same limit the scan enforces, are discarded as a whole,
        // leaving an empty list and an incomplete group.
        if (list.func_74745_c() <= 64) {
            for (int i = 0; i < list.func_74745_c(); i++) {
                BlockPos member = field_174879_c.func_177971_a(BlockPos.func_177969_a(list.func_150305_b(i).func_74763_f("Offset")));
                // Reject stored member offsets outside the allowed track footprint.
                if (member.func_177956_o() != field_174879_c.func_177956_o()
                        || Math.abs((long) member.func_177958_n() - field_174879_c.func_177958_n()) >= 16L
                        || Math.abs((long) member.func_177952_p() - field_174879_c.func_177952_p()) >= 16L) {
                    // One bad offset also drops the entries already restored, so the list is kept
                    // whole or not at all; an offset of 15 blocks east passes, while 16 fails.
                    restored.clear();
                    complete = false;
                    break;
                }
                restored.add(member);
            }
        } else {
            complete = false;
        }
        // A leader on another level, or 16 or more blocks away along X or Z, is dropped together
        // with the member list.
        if (leader != null && (leader.func_177956_o() != field_174879_c.func_177956_o()
                || Math.abs((long) leader.func_177958_n() - field_174879_c.func_177958_n()) >= 16L
                || Math.abs((long) leader.func_177952_p() - field_174879_c.func_177952_p()) >= 16L)) {
            leader = null;
            restored.clear();
            complete = false;
        }
        members = Collections.unmodifiableList(restored);
        // Whatever was restored, the first server tick rebuilds from the world, so loaded data
        // only bridges until then.
        pending = true;
        rebuildAfter = 0L;
        nextCheck = 0L;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    public void handleUpdateTag(NBTTagCompound tag) {
        // The client applies sync data through the same read path and its range checks.
        func_145839_a(tag);
    }

    @Nullable
    @Override
    public net.minecraft.network.play.server.SPacketUpdateTileEntity func_189518_D_() {
        return new net.minecraft.network.play.server.SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(net.minecraft.network.NetworkManager net,
                             net.minecraft.network.play.server.SPacketUpdateTileEntity packet) {
        func_145839_a(packet.func_148857_g());
        if (field_145850_b != null)
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }
}
