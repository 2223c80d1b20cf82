/*
 * Scans two rectangular surface pads beside the controller (an input on the left and an output on
 * the right, or only the output when useChip is set) and claims their surface tiles under this
 * position and key. It hands copy requests to CopyTransactions. Server ticks rescan the pads when
 * the refresh flag is set and turn redstone transitions into copy requests made for the stored
 * actor. busy() asks CopyTransactions on the server and returns the synced clientBusy flag on the
 * client. changed() marks the tile dirty and pushes a block update, and clients then read the
 * update tag through the same NBT read path.
 */
package com.evmevel.copier;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.copier.core.CopySettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelRange;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.surface.SquareLayout;
import com.evmevel.surface.SurfaceController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.VehicleService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Controller and scanner for one pair of copy pads; submits copies to the transaction queue. */
public final class CopyControllerTile extends TileEntity implements ITickable, SurfaceController {
    /**
     * Binding identity for surface tiles, checked together with this position when claiming,
     * binding and releasing. A missing CopyKey on read produces a new random key.
     */
    public UUID key = UUID.randomUUID();
    /**
     * UUID of the player recorded by requestCopy. Tick-driven rescans and redstone triggers run
     * only while it is set, and they resolve the player through WorldActionAuthorization.actor.
     */
    public UUID actor;
    /**
     * When true, no input pad is scanned and the copy needs only the output surface.
     */
    public boolean useChip;
    public int height = 4;
    public int channelIncrement;
    public int triggerMode; // 0 manual, 1 channels high, 2 channels low
    /**
     * An empty list means the plain redstone power at the controller is sampled instead of
     * channels.
     */
    public ChannelList channels = ChannelList.EMPTY;
    public SquareLayout input, output;
    public String status = "Place matching rectangular surfaces on the left and right";
    public String error = "";

    /**
     * Whether a signal level has been sampled since the edge bank last changed. While it is false,
     * the next sample only records the level and cannot fire an edge.
     */
    private boolean known;
    /**
     * The trigger's active level from the previous sample.
     */
    private boolean high;
    /**
     * Pads need rescanning. This is set by settings, surface changes, loading and NBT reads.
     */
    private boolean refresh = true;
    /**
     * Busy flag received from the server's NBT. It is consulted only on the client.
     */
    private boolean clientBusy;
    /**
     * Countdown in ticks after a completion, during which output cells still report as active.
     */
    private int activeTicks;

    /**
     * On the client this returns the synced flag. On the server, or before a world is set, it asks
     * CopyTransactions.
     */
    public boolean busy() {
        return this.field_145850_b != null && this.field_145850_b.field_72995_K ? clientBusy : CopyTransactions.busy(this);
    }

    public EnumFacing front() {
        return this.field_145850_b.func_180495_p(this.field_174879_c).func_177229_b(BlockVandorDirectional.FACING);
    }

    /**
     * The block directly behind the controller, opposite its facing.
     */
    public BlockPos chest() { return this.field_174879_c.func_177972_a(front().func_176734_d()); }

    /**
     * The candidate settings carry the current useChip. Changes are refused while a copy runs. If
     * the edge bank changes, known is cleared so the new inputs' current level is sampled before
     * any edge can fire. Setting refresh makes the next tick rescan the pads with the new height.
     */
    public void settings(int nextHeight, int nextIncrement, int nextTrigger, ChannelList nextChannels) {
        CopySettings next = new CopySettings(nextHeight, nextIncrement, nextTrigger, nextChannels, useChip);
        if (busy()) throw new IllegalArgumentException("Wait for the current copy to finish");
        boolean rebuildLatch = next.changesEdgeBank(new CopySettings(height, channelIncrement, triggerMode, channels, useChip));
        if (rebuildLatch) known = false;
        height = nextHeight;
        channelIncrement = nextIncrement;
        triggerMode = nextTrigger;
        channels = nextChannels;
        refresh = true;
        changed();
    }

    /**
     * A null message falls back to the default text.
     */
    public void failure(String message) { error = message == null ? "Copy failed; materials retained" : message; changed(); }

    public void status(String next) { status = next; changed(); }

    /**
     * Steps run in order: busy check, clear error, authorize, record actor, rescan, submit. A
     * player refused by authorize is never stored as actor, and an invalid layout stops the
     * request before anything is submitted.
     */
    public void requestCopy(EntityPlayerMP player) throws Exception {
        if (busy()) throw new IllegalArgumentException("A copy is already in progress");
        error = "";
        WorldActionAuthorization.authorize(this, player);
        actor = player.func_110124_au();
        refreshPads(player);
        CopyTransactions.submit(this, player);
    }

    /**
     * player may be null, and the per-cell permission check is then skipped. On an invalid layout
     * every currently held surface is released before rethrowing, so a failed scan leaves this
     * controller owning none.
     */
    public void refreshPads(EntityPlayerMP player) {
        if (busy()) throw new IllegalArgumentException("Wait for the current copy to finish");
        try { refreshPadsChecked(player); }
        catch (IllegalArgumentException e) { release(); throw e; }
    }

    private void refreshPadsChecked(EntityPlayerMP player) {
        EnumFacing right = front().func_176735_f();
        // side() is negative for the left half and positive for the right. Cells on the
        // controller's own axis give zero, so they belong to neither pad and a scan cannot cross
        // that line.
        Predicate<BlockPos> left = p -> side(p, right) < 0;
        Predicate<BlockPos> rightSide = p -> side(p, right) > 0;
        SquareLayout nextInput = useChip ? null : scanPad(this.field_174879_c.func_177972_a(right.func_176734_d()), left, "Input (left)");
        SquareLayout nextOutput = scanPad(this.field_174879_c.func_177972_a(right), rightSide, "Output (right)");
        // Both rectangles must agree in width and height, so a 3 x 2 input with a 2 x 3 output is
        // rejected. These checks are skipped in chip mode because nextInput is null.
        if (nextInput != null && (nextInput.width != nextOutput.width || nextInput.height != nextOutput.height)) throw new IllegalArgumentException("Input and output surfaces must have matching rectangle dimensions");
        if (nextInput != null && nextInput.normal != nextOutput.normal) throw new IllegalArgumentException("Input and output surfaces must face the same direction");
        Set<BlockPos> combined = new HashSet<>(nextInput == null ? Collections.emptySet() : nextInput.cells);
        // HashSet.add returns false for a cell already taken by the input, which reveals overlap.
        for (BlockPos p : nextOutput.cells) if (!combined.add(p)) throw new IllegalArgumentException("Input and output surfaces must be separate");
        // Each cell must be a surface tile claimable by this position and key. Every check
        // finishes before input and output are replaced, so a failure leaves the old layouts in
        // place for refreshPads to release.
        for (BlockPos p : combined) {
            TileEntity raw = this.field_145850_b.func_175625_s(p);
            if (!(raw instanceof TileEntityTurntableSurface) || !((TileEntityTurntableSurface) raw).canClaim(this.field_174879_c, key))
                throw new IllegalArgumentException("A surface belongs to another controller");
            if (player != null) VehicleService.permission(player, p);
        }
        // New layouts are installed first. Old cells are then released only when absent from the
        // new set, so kept cells are never released and rebound.
        SquareLayout oldInput = input, oldOutput = output;
        input = nextInput; output = nextOutput;
        releaseCells(oldInput, oldOutput, combined);
        for (SquareLayout area : new SquareLayout[] { input, output }) {
            if (area == null) continue;
            for (BlockPos p : area.cells) {
                TileEntityTurntableSurface tile = (TileEntityTurntableSurface) this.field_145850_b.func_175625_s(p);
                // Only cells not already bound to this position and key are rebound, and every
                // cell is regrouped.
                if (!this.field_174879_c.equals(tile.owner) || !key.equals(tile.ownerKey)) tile.bind(this.field_174879_c, key);
                tile.scheduleGroup();
            }
        }
        refresh = false; error = "";
        // For example, a 3 x 2 output at the default height gives "Ready: 3 x 2, height 4".
        status = "Ready: " + nextOutput.width + " x " + nextOutput.height + ", height " + height;
        changed();
    }

    /**
     * Failures are rethrown with the pad label and seed coordinates so the player sees which side
     * failed.
     */
    private SquareLayout scanPad(BlockPos seed, Predicate<BlockPos> half, String label) {
        try { return SquareLayout.rectangleAnyArtwork(this.field_145850_b, seed, half); }
        catch (IllegalArgumentException e) { throw new IllegalArgumentException(label + " pad at " + seed.func_177958_n() + ", " + seed.func_177956_o() + ", " + seed.func_177952_p() + ": " + e.getMessage() + ". Place a filled rectangle touching that side of the controller" + (useChip ? "" : "; input and output dimensions must match (Chip mode needs only output)")); }
    }

    /**
     * Dot product of the horizontal offset from the controller with the right direction's x and z
     * steps, ignoring y. If right is +x, a block two east gives 2 (right half) and one west gives
     * -1 (left half).
     */
    private int side(BlockPos p, EnumFacing right) {
        return (p.func_177958_n() - this.field_174879_c.func_177958_n()) * right.func_82601_c() + (p.func_177952_p() - this.field_174879_c.func_177952_p()) * right.func_82599_e();
    }

    /**
     * Server only. Both references are cleared before releasing, with an empty keep set, so every
     * held cell is released.
     */
    public void release() {
        if (this.field_145850_b == null || this.field_145850_b.field_72995_K) return;
        SquareLayout oldInput = input, oldOutput = output;
        input = null; output = null;
        releaseCells(oldInput, oldOutput, Collections.emptySet());
    }

    /**
     * Unloaded cells and cells in keep are skipped. A tile is released only while it is still
     * bound to this position and key.
     */
    private void releaseCells(SquareLayout a, SquareLayout b, Set<BlockPos> keep) {
        for (SquareLayout area : new SquareLayout[] { a, b }) {
            if (area == null) continue;
            for (BlockPos p : area.cells) if (!keep.contains(p) && this.field_145850_b.func_175667_e(p)) {
                TileEntity raw = this.field_145850_b.func_175625_s(p);
                if (raw instanceof TileEntityTurntableSurface) {
                    TileEntityTurntableSurface tile = (TileEntityTurntableSurface) raw;
                    if (this.field_174879_c.equals(tile.owner) && key.equals(tile.ownerKey)) tile.release();
                }
            }
        }
    }

    /**
     * True only for the two blocks directly beside the controller, which are the pad seeds.
     */
    public boolean surfaceSeed(BlockPos p) {
        EnumFacing right = front().func_176735_f();
        return p.equals(this.field_174879_c.func_177972_a(right)) || p.equals(this.field_174879_c.func_177972_a(right.func_176734_d()));
    }

    /**
     * Compares signs only, so two on-axis cells (both zero) count as the same side.
     */
    public boolean sameSurfaceSide(BlockPos a, BlockPos b) {
        EnumFacing right = front().func_176735_f();
        return Integer.signum(side(a, right)) == Integer.signum(side(b, right));
    }

    /**
     * Keeps the output reported active for 20 ticks after completion. The tick counts this down
     * and calls changed() at zero.
     */
    public void completed() { activeTicks = 20; status = "Copy complete"; error = ""; changed(); }

    @Override public UUID surfaceKey() { return key; }

    @Override public boolean ownsSurface(BlockPos p) {
        return (input != null && input.cells.contains(p)) || (output != null && output.cells.contains(p));
    }

    /**
     * Input is checked before output.
     */
    @Override public SquareLayout surfaceLayout(BlockPos p) {
        return input != null && input.cells.contains(p) ? input : output != null && output.cells.contains(p) ? output : null;
    }

    @Override public boolean surfaceActive(BlockPos p) { return (busy() || activeTicks > 0) && output != null && output.cells.contains(p); }

    @Override public boolean surfaceLocked() { return busy(); }

    /**
     * While a copy runs, ownership is kept and only refresh and the error are set. Otherwise every
     * surface is released.
     */
    @Override public void surfaceChanged() { if (!busy()) release(); refresh = true; error = "Surfaces changed; check both complete rectangles"; changed(); }

    @Override public void func_145843_s() { WorldActionAuthorization.revoke(this); super.func_145843_s(); }

    @Override public void onChunkUnload() { WorldActionAuthorization.unloaded(this); super.onChunkUnload(); }

    @Override public void onLoad() { WorldActionAuthorization.resumed(this); refresh = true; }

    /**
     * Order per server tick: active countdown, pending rescan, then trigger sampling.
     */
    @Override public void func_73660_a() {
        if (this.field_145850_b == null || this.field_145850_b.field_72995_K) return;
        if (activeTicks > 0 && --activeTicks == 0) changed();
        if (refresh && !busy() && actor != null && !WorldActionAuthorization.awaitingLoad(this)) {
            try {
                EntityPlayerMP player = WorldActionAuthorization.actor(this);
                refreshPads(player);
            } catch (WorldActionAuthorization.AwaitingPlayer pending) {
                if (!pending.getMessage().equals(error)) failure(pending.getMessage());
            } catch (IllegalArgumentException e) {
                // An invalid layout clears refresh so the rescan does not repeat every tick until
                // something sets it again.
                failure(e.getMessage());
                refresh = false;
            }
        }
        // In manual mode, or while busy, nothing is sampled, so known and high keep their earlier
        // values.
        if (triggerMode == 0 || busy()) return;
        boolean signal = channels.isEmpty() ? LoadedRedstonePower.isPowered(this.field_145850_b, this.field_174879_c)
                : RedstoneChannels.allPowered(this.field_145850_b, this.field_174879_c, channels);
        // Mode 1 fires on the signal and mode 2 on its absence.
        boolean active = triggerMode == 1 ? signal : !signal;
        // An edge needs a prior sample that was inactive. In mode 1 with high false, a new signal
        // fires once. A signal still present on the next tick does not fire again.
        boolean edge = known && !high && active; known = true; high = active;
        if (edge && actor != null) {
            try {
                EntityPlayerMP player = WorldActionAuthorization.actor(this);
                if (player == null) throw new IllegalArgumentException("The configuring player must be online to authorize a copy");
                requestCopy(player);
            } catch (Exception e) { failure(e.getMessage()); }
        }
    }

    /**
     * Marks the tile dirty and, on a loaded server block, sends a block update with flag 2 so
     * clients receive the update packet.
     */
    public void changed() {
        func_70296_d();
        if (this.field_145850_b != null && !this.field_145850_b.field_72995_K && this.field_145850_b.func_175667_e(this.field_174879_c)) {
            IBlockState state = this.field_145850_b.func_180495_p(this.field_174879_c);
            this.field_145850_b.func_184138_a(this.field_174879_c, state, state, 2);
        }
    }

    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tag.func_186854_a("CopyKey", key);
        if (actor != null) tag.func_186854_a("CopyActor", actor);
        // The busy state at write time travels to clients, where it becomes clientBusy.
        tag.func_74757_a("CopyBusy", busy()); tag.func_74768_a("CopyActiveTicks", activeTicks);
        // Written only when true. A missing tag reads as false.
        if (useChip) tag.func_74757_a("CopyUseChip", true);
        tag.func_74768_a("CopyHeight", height); tag.func_74768_a("CopyIncrement", channelIncrement); tag.func_74768_a("CopyMode", triggerMode);
        tag.func_74778_a("CopyChannels", channels.toString());
        tag.func_74757_a("CopyKnown", known); tag.func_74757_a("CopyHigh", high);
        tag.func_74778_a("CopyStatus", status); tag.func_74778_a("CopyError", error);
        if (input != null) tag.func_74782_a("CopyInput", input.write());
        if (output != null) tag.func_74782_a("CopyOutput", output.write());
        return tag;
    }

    /**
     * Values are clamped on read: activeTicks 0 to 20, height 1 to 16, mode 0 to 2. An unparsable
     * channel list becomes EMPTY, and layouts load only from compound tags (type 10).
     */
    @Override public void func_145839_a(NBTTagCompound tag) {
        // Called before any field is loaded.
        WorldActionAuthorization.reading(this);
        super.func_145839_a(tag); useChip = tag.func_74767_n("CopyUseChip"); clientBusy = tag.func_74767_n("CopyBusy"); activeTicks = Math.max(0, Math.min(20, tag.func_74762_e("CopyActiveTicks")));
        key = tag.func_186855_b("CopyKey") ? tag.func_186857_a("CopyKey") : UUID.randomUUID();
        actor = tag.func_186855_b("CopyActor") ? tag.func_186857_a("CopyActor") : null;
        height = Math.max(1, Math.min(16, tag.func_74762_e("CopyHeight"))); channelIncrement = ChannelRange.clampIncrement(tag.func_74762_e("CopyIncrement")); triggerMode = Math.max(0, Math.min(2, tag.func_74762_e("CopyMode")));
        ChannelList parsed = ChannelList.parse(tag.func_74779_i("CopyChannels")); channels = parsed == null ? ChannelList.EMPTY : parsed;
        known = tag.func_74767_n("CopyKnown"); high = tag.func_74767_n("CopyHigh"); status = tag.func_74779_i("CopyStatus"); error = tag.func_74779_i("CopyError");
        input = tag.func_150297_b("CopyInput", 10) ? SquareLayout.readRectangle(tag.func_74775_l("CopyInput")) : null;
        output = tag.func_150297_b("CopyOutput", 10) ? SquareLayout.readRectangle(tag.func_74775_l("CopyOutput")) : null;
        refresh = true;
    }

    /**
     * Keeps this tile when only the block state changes, such as facing, and replaces it only when
     * the block itself changes.
     */
    @Override public boolean shouldRefresh(World world, BlockPos pos, IBlockState old, IBlockState next) { return old.func_177230_c() != next.func_177230_c(); }

    @Override public NBTTagCompound func_189517_E_() { return func_189515_b(new NBTTagCompound()); }

    @Override public SPacketUpdateTileEntity func_189518_D_() { return new SPacketUpdateTileEntity(this.field_174879_c, 0, func_189517_E_()); }

    /**
     * Clients apply the server's tag through the same read path, including the clamps.
     */
    @Override public void onDataPacket(NetworkManager manager, SPacketUpdateTileEntity packet) { func_145839_a(packet.func_148857_g()); }
}
