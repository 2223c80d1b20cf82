/*
 * Keeps one surface cell's claim, appearance and group layout, for a block whose texture may span
 * several joined cells. A cell is either claimed by a SurfaceController, which must match on both
 * position and key, or left free; for free cells refreshGroup finds the connected unclaimed
 * neighbours and stores one shared rectangle on each member through setGroup. joinedLayout prefers
 * the controller's layout, then the stored group, and availableRoot drops to a single cell once
 * the group's cells stop being surfaces. configure checks every cell of the joined layout before
 * writing one style to all of them, then reschedules discovery. Every edit ends in changed(), and
 * the state is saved and synced through the NBT methods.
 */
package com.evmevel.tiles;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.gear.ArmSurfaceActivity;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.surface.SquareLayout;
import com.evmevel.surface.SurfaceController;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableTextures;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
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
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class TileEntityTurntableSurface extends TileEntity implements ITickable {
    /**
     * owner and ownerKey are set together by bind and cleared together by release. A claim counts
     * only while claimedOwner resolves both to a controller that reports the same key and still
     * owns this cell.
     */
    public BlockPos owner;
    public UUID ownerKey;
    public String surfaceOn = TurntableTextures.IDS[1], surfaceOff = TurntableTextures.IDS[0];
    /**
     * Layout mode, kept in 0..2 by configure's check and by the clamp on read. Mode 2 shows
     * non-square groups as single cells, and the copier branch of refreshGroup only joins cells
     * with an equal mode.
     */
    public int textureLayout = 2;
    public GearTileEntity carriedArm;
    /**
     * Set by migrateLegacy, configure and read; once true, migrateLegacy leaves the appearance
     * alone.
     */
    private boolean configured;
    /** True only after loaded/synced NBT has been applied, not an empty default instance. */
    private boolean appearanceReady;

    public boolean appearanceReady() {
        // True whenever there is no world or field_72995_K is false, so only in the other case
        // does it wait until func_145839_a has run.
        return field_145850_b == null || !field_145850_b.field_72995_K || appearanceReady;
    }

    /**
     * The group is stored relative to this cell: the offset to the layout's cell(0,0,0), its
     * width, its height and the normal's index. Read clamps sizes to 1..32 and resets offsets
     * beyond 32.
     */
    private BlockPos groupOffset = BlockPos.field_177992_a;
    private int groupSize = 1, groupHeight = 1, groupNormal = 1;
    /**
     * Built lazily by joinedLayout from the fields above; cleared on load and on read so it is
     * rebuilt from fresh values.
     */
    private SquareLayout cachedGroup;
    /**
     * Memo for availableRoot inside a VehicleWorld: the cell scan reruns only when the layout
     * object (compared by identity) or the world's tileRevision changes, and -1 forces the first
     * scan.
     */
    private SquareLayout checkedSnapshotGroup, snapshotAppearance;
    private int checkedSnapshotRevision = -1;
    /**
     * Coalesces scheduleGroup. applyAppearanceGroup clears it on every member it regroups, so a
     * pending task for an already covered cell does nothing.
     */
    private boolean groupPending;

    /**
     * Returns null when there is no world, the claim is incomplete, func_175667_e is false for
     * owner, the tile there is not a SurfaceController, its key differs, or it no longer owns this
     * cell. A stale claim therefore reads as unowned here without being cleared; clearing is left
     * to the tick.
     */
    public SurfaceController claimedOwner() {
        if (field_145850_b == null || owner == null || ownerKey == null || !field_145850_b.func_175667_e(owner))
            return null;
        TileEntity raw = field_145850_b.func_175625_s(owner);
        if (!(raw instanceof SurfaceController))
            return null;
        SurfaceController controller = (SurfaceController) raw;
        return ownerKey.equals(controller.surfaceKey()) && controller.ownsSurface(field_174879_c)
                ? controller
                : null;
    }

    /** Turntable-specific adapter over the generic claim owner. */
    public TileEntityTurntableController controller() {
        SurfaceController controller = claimedOwner();
        return controller instanceof TileEntityTurntableController
                && ((TileEntityTurntableController) controller).enabled
                        ? (TileEntityTurntableController) controller
                        : null;
    }

    /** A foreign claim may only be taken over once its loaded owner no longer holds it. */
    public boolean canClaim(BlockPos controller, UUID key) {
        // Three cases allow a claim: the cell is free; the same controller rebinds with the same
        // key; or the current owner is loaded but no longer accepts this cell. A foreign owner
        // whose position is not loaded always refuses.
        return owner == null || owner.equals(controller) && Objects.equals(ownerKey, key)
                || field_145850_b != null && field_145850_b.func_175667_e(owner) && claimedOwner() == null;
    }

    /** Also fail closed if an unloaded owner prevents ownership validation. */
    public boolean locked() {
        // An owner that cannot be checked because func_175667_e is false counts as locked;
        // otherwise only a valid owner's surfaceLocked decides.
        if (owner != null && field_145850_b != null && !field_145850_b.func_175667_e(owner))
            return true;
        SurfaceController controller = claimedOwner();
        return controller != null && controller.surfaceLocked();
    }

    public void bind(BlockPos controller, UUID key) {
        if (!canClaim(controller, key))
            throw new IllegalArgumentException(
                    "Programmable Surface is claimed by another controller");
        owner = controller.func_185334_h();
        ownerKey = key;
        changed();
    }

    /** Binds and seeds the turntable's older appearance config once. */
    public void bind(TileEntityTurntableController controller) {
        bind(controller.func_174877_v(), controller.key);
        // Legacy textures are imported only when the controller reports them, and migrateLegacy
        // skips cells that are already configured.
        if (controller.hasLegacySurfaceAppearance())
            migrateLegacy(controller.surfaceOn, controller.surfaceOff);
    }

    public void release() {
        owner = null;
        ownerKey = null;
        // The freed cell drops to a single cell at once; the scheduled discovery can then join it
        // with its unclaimed neighbours.
        setGroup(SquareLayout.single(field_174879_c, normal()));
        changed();
        scheduleGroup();
    }

    public boolean appearanceConfigured() {
        return configured;
    }

    /** Imports the older turntable's textures without overriding an already configured appearance. */
    public void migrateLegacy(String on, String off) {
        if (configured)
            return;
        surfaceOn = TurntableTextures.normalize(on, true);
        surfaceOff = TurntableTextures.normalize(off, false);
        // Mode 0 rather than the default 2, so appearanceLayout keeps a non-square group joined.
        textureLayout = 0;
        configured = true;
        changed();
    }

    public boolean active() {
        SurfaceController controller = claimedOwner();
        if (controller != null)
            return controller.surfaceActive(field_174879_c);
        // A set but invalid claim reads as inactive; only a fully free cell asks
        // ArmSurfaceActivity, where a null answer also counts as inactive.
        if (owner != null || ownerKey != null)
            return false;
        Boolean arm = ArmSurfaceActivity.activity(this);
        return Boolean.TRUE.equals(arm);
    }

    public boolean sameArtwork(TileEntity other) {
        return other instanceof TileEntityTurntableSurface
                && surfaceOn.equals(((TileEntityTurntableSurface) other).surfaceOn)
                && surfaceOff.equals(((TileEntityTurntableSurface) other).surfaceOff);
    }

    /** The texture for the current activity state. */
    public String selectedTexture() {
        return active() ? surfaceOn : surfaceOff;
    }

    private EnumFacing normal() {
        // The block's FACING when the block here is loaded and a BlockTurntableSurface, else UP.
        return field_145850_b != null && field_145850_b.func_175667_e(field_174879_c)
                && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockTurntableSurface
                        ? field_145850_b.func_180495_p(field_174879_c).func_177229_b(BlockTurntableSurface.FACING)
                        : EnumFacing.UP;
    }

    /** The cells the texture spans; layout mode 2 falls back to a single cell for non-square groups. */
    public SquareLayout appearanceLayout() {
        SquareLayout layout = joinedLayout();
        // Example: a 3x2 group with mode 2 gives this cell alone; with mode 0 or 1 the 3x2 layout
        // is kept.
        return textureLayout == 2 && layout.width != layout.height ? SquareLayout.single(field_174879_c, normal()) : layout;
    }

    private SquareLayout joinedLayout() {
        SurfaceController controller = claimedOwner();
        // Order: a disabled turntable controller gives a single cell, any other non-copier
        // controller supplies the layout, and otherwise the stored group is rebuilt from the
        // fields. Copy controllers rely on the stored group written by refreshGroup.
        if (controller instanceof TileEntityTurntableController
                && !((TileEntityTurntableController) controller).enabled)
            return SquareLayout.single(field_174879_c, normal());
        SquareLayout claimed = controller == null || controller instanceof CopyControllerTile
                ? null : controller.surfaceLayout(field_174879_c);
        if (claimed != null)
            return availableRoot(claimed);
        if (cachedGroup == null) {
            EnumFacing face = EnumFacing.func_82600_a(groupNormal);
            // A stored normal that no longer matches the block's facing (shouldRefresh keeps the
            // tile across facing changes) makes the group stale; a single cell is returned without
            // caching it.
            if (face != normal())
                return SquareLayout.single(field_174879_c, normal());
            TurntableGeometry.Face basis = TurntableGeometry.Face.valueOf(face.name());
            BlockPos origin = field_174879_c.func_177971_a(groupOffset);
            Set<BlockPos> cells = new HashSet<>();
            EnumFacing u = EnumFacing.func_176737_a(basis.ux, basis.uy, basis.uz);
            EnumFacing v = EnumFacing.func_176737_a(basis.vx, basis.vy, basis.vz);
            // Spans origin + x*u + y*v; with groupSize 3 and groupHeight 2 that is six positions.
            for (int y = 0; y < groupHeight; y++)
                for (int x = 0; x < groupSize; x++)
                    cells.add(origin.func_177967_a(u, x).func_177967_a(v, y));
            try {
                cachedGroup = SquareLayout.rectangle(cells, face);
            } catch (IllegalArgumentException invalid) {
                // A failed rectangle is cached as a single cell so the rebuild is not retried on
                // each call.
                cachedGroup = SquareLayout.single(field_174879_c, normal());
            }
        }
        return availableRoot(cachedGroup);
    }

    /** Falls back to a single cell when the group's cells are no longer valid surfaces. */
    private SquareLayout availableRoot(SquareLayout layout) {
        // Inside a VehicleWorld every cell of a multi-cell layout is checked for block, facing and
        // tile; one mismatch makes the whole result this single cell.
        if (field_145850_b instanceof VehicleWorld && layout.cells.size() > 1) {
            if (checkedSnapshotGroup != layout
                    || checkedSnapshotRevision != ((VehicleWorld) field_145850_b).tileRevision) {
                checkedSnapshotRevision = ((VehicleWorld) field_145850_b).tileRevision;
                checkedSnapshotGroup = layout;
                snapshotAppearance = layout;
                for (int u = 0; u < layout.width; u++)
                    for (int v = 0; v < layout.height; v++) {
                        BlockPos at = layout.cell(u, v, 0);
                        IBlockState snapshotState = field_145850_b.func_180495_p(at);
                        if (!(snapshotState.func_177230_c() instanceof BlockTurntableSurface)
                                || snapshotState.func_177229_b(BlockTurntableSurface.FACING) != layout.normal
                                || !(field_145850_b.func_175625_s(at) instanceof TileEntityTurntableSurface))
                            snapshotAppearance = SquareLayout.single(field_174879_c, normal());
                    }
            }
            return snapshotAppearance;
        }
        // Elsewhere the layout is kept when there is no world, this cell is the root, the root is
        // not loaded, or the root still holds a surface tile; only a loaded root without one
        // forces a single cell.
        if (field_145850_b == null || field_174879_c.equals(layout.root) || !field_145850_b.func_175667_e(layout.root)
                || field_145850_b.func_175625_s(layout.root) instanceof TileEntityTurntableSurface)
            return layout;
        return SquareLayout.single(field_174879_c, normal());
    }

    /** Stores the group relative to this cell, marking the tile changed when it differs. */
    public void setGroup(SquareLayout layout) {
        // Example: this cell at (5,64,5) and cell(0,0,0) at (4,64,5) give an offset of (-1,0,0).
        BlockPos next = layout.cell(0, 0, 0).func_177973_b(field_174879_c);
        boolean different = !next.equals(groupOffset) || groupSize != layout.width
                || groupHeight != layout.height || groupNormal != layout.normal.func_176745_a();
        groupOffset = next;
        groupSize = layout.width;
        groupHeight = layout.height;
        groupNormal = layout.normal.func_176745_a();
        // The cache always takes the new object, but changed() runs only when a stored field
        // differs.
        cachedGroup = layout;
        if (different)
            changed();
    }

    /** Defers group discovery; repeated calls before it runs are coalesced. */
    public void scheduleGroup() {
        // Runs only with a world, while field_72995_K is false, and when nothing is pending yet.
        if (field_145850_b == null || field_145850_b.field_72995_K || groupPending)
            return;
        groupPending = true;
        DeferredTileLoad.schedule(this, () -> {
            // Rechecked because applyAppearanceGroup from another cell may have covered this one
            // in the meantime.
            if (groupPending) {
                groupPending = false;
                refreshGroup();
            }
        });
    }

    public void refreshGroup() {
        // Nothing happens unless this position is loaded and still a BlockTurntableSurface.
        if (field_145850_b == null || field_145850_b.field_72995_K || !field_145850_b.func_175667_e(field_174879_c)
                || !(field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockTurntableSurface))
            return;
        SurfaceController controller = claimedOwner();
        if (controller instanceof TileEntityTurntableController
                && !((TileEntityTurntableController) controller).enabled) {
            setGroup(SquareLayout.single(field_174879_c, normal()));
            return;
        }
        if (controller != null) {
            // For a copy controller, a free in-plane neighbour of the same facing on the same
            // copier side makes the copier rerun instead; the loop skips both directions along the
            // normal's axis.
            if (controller instanceof CopyControllerTile) {
                CopyControllerTile copier = (CopyControllerTile) controller;
                for (EnumFacing side : EnumFacing.values())
                    if (side.func_176740_k() != normal().func_176740_k()) {
                        BlockPos next = field_174879_c.func_177972_a(side);
                        if (field_145850_b.func_175667_e(next) && copier.sameSurfaceSide(field_174879_c, next)) {
                            IBlockState state = field_145850_b.func_180495_p(next);
                            TileEntity raw = field_145850_b.func_175625_s(next);
                            if (state.func_177230_c() instanceof BlockTurntableSurface
                                    && state.func_177229_b(BlockTurntableSurface.FACING) == normal()
                                    && raw instanceof TileEntityTurntableSurface && ((TileEntityTurntableSurface) raw).claimedOwner() == null) {
                                copier.surfaceChanged();
                                return;
                            }
                        }
                    }
                try {
                    // Otherwise the group is the connected cells this copier owns that share this
                    // cell's mode; if that set cannot be built, this cell falls back to single.
                    Set<BlockPos> artwork = SquareLayout.connected(field_145850_b, field_174879_c, p -> {
                        if (!copier.ownsSurface(p))
                            return false;
                        TileEntity other = field_145850_b.func_175625_s(p);
                        return other instanceof TileEntityTurntableSurface && ((TileEntityTurntableSurface) other).textureLayout == textureLayout;
                    });
                    applyAppearanceGroup(artwork);
                } catch (IllegalArgumentException unavailable) {
                    setGroup(SquareLayout.single(field_174879_c, normal()));
                }
                return;
            }
            // Other controllers supply the layout directly; a null layout leaves the stored group
            // untouched.
            SquareLayout layout = controller.surfaceLayout(field_174879_c);
            if (layout != null)
                setGroup(layout);
            return;
        }
        // Unloaded positions count as unclaimed; a neighbour with a valid claim ends the group.
        Predicate<BlockPos> unclaimed = p -> {
            if (!field_145850_b.func_175667_e(p))
                return true;
            TileEntity other = field_145850_b.func_175625_s(p);
            return !(other instanceof TileEntityTurntableSurface)
                    || ((TileEntityTurntableSurface) other).claimedOwner() == null;
        };
        Set<BlockPos> members;
        try {
            members = SquareLayout.connected(field_145850_b, field_174879_c, unclaimed);
        } catch (IllegalArgumentException unloaded) {
            // If the connected set cannot be built, every stored group is left as it is.
            return;
        }
        Set<BlockPos> topology;
        try {
            // This wider set is used only to find adjacent copiers; on failure the member set is
            // used instead.
            topology = SquareLayout.connectedAnyArtwork(field_145850_b, field_174879_c, unclaimed);
        } catch (IllegalArgumentException unavailableBoundary) {
            topology = members;
        }
        // Notify each adjacent copy owner once, collected by identity.
        Set<CopyControllerTile> copiers = new HashSet<>();
        for (BlockPos cell : topology) {
            for (EnumFacing side : EnumFacing.values()) {
                BlockPos at = cell.func_177972_a(side);
                if (field_145850_b.func_175667_e(at)) {
                    TileEntity raw = field_145850_b.func_175625_s(at);
                    if (raw instanceof CopyControllerTile && ((CopyControllerTile) raw).surfaceSeed(cell))
                        copiers.add((CopyControllerTile) raw);
                }
            }
        }
        for (CopyControllerTile copier : copiers)
            copier.surfaceChanged();
        // Arm activity and appearance both use the unclaimed members, not the wider set.
        ArmSurfaceActivity.surfaceChanged(field_145850_b, members);
        applyAppearanceGroup(members);
    }

    /**
     * A rectangle gives all members one shared layout; otherwise each member gets its own single
     * cell. This cell's normal is used for every member.
     */
    private void applyAppearanceGroup(Set<BlockPos> members) {
        SquareLayout layout = null;
        try {
            layout = SquareLayout.rectangle(members, normal());
        } catch (IllegalArgumentException ignored) {
            // Not a rectangle: every member falls back to its own single cell.
        }
        for (BlockPos cell : members) {
            TileEntity raw = field_145850_b.func_175625_s(cell);
            if (raw instanceof TileEntityTurntableSurface) {
                TileEntityTurntableSurface surface = (TileEntityTurntableSurface) raw;
                surface.groupPending = false;
                surface.setGroup(layout == null ? SquareLayout.single(cell, normal()) : layout);
            }
        }
    }

    /** Applies one style to every cell of the joined group, after checking all of them. */
    public void configure(String on, String off, int mode, EntityPlayerMP actor) {
        // Only with a world, while field_72995_K is false, with a mode in 0..2 and both textures
        // valid.
        if (field_145850_b == null || field_145850_b.field_72995_K || mode < 0 || mode > 2
                || !TurntableTextures.valid(on) || !TurntableTextures.valid(off))
            throw new IllegalArgumentException("Invalid surface appearance");
        // All cells are checked before any write, so a throw from any check leaves every cell
        // unchanged.
        SquareLayout layout = joinedLayout();
        List<TileEntityTurntableSurface> surfaces = new ArrayList<>();
        for (BlockPos cell : layout.cells) {
            if (!field_145850_b.func_175667_e(cell))
                throw new IllegalArgumentException("Load the complete surface before configuring it");
            VehicleService.permission(actor, cell);
            TileEntity raw = field_145850_b.func_175625_s(cell);
            if (!(raw instanceof TileEntityTurntableSurface))
                throw new IllegalArgumentException("Surface layout changed");
            surfaces.add((TileEntityTurntableSurface) raw);
        }
        for (TileEntityTurntableSurface surface : surfaces) {
            surface.surfaceOn = on;
            surface.surfaceOff = off;
            surface.textureLayout = mode;
            surface.configured = true;
            // Every cell gets the same layout object, so the joined group matches at once, before
            // rediscovery runs.
            surface.setGroup(layout);
            surface.changed();
        }
        // Re-run group discovery for the changed cells and their neighbours.
        for (TileEntityTurntableSurface surface : surfaces) {
            // Neighbours are rescheduled too, since a changed mode or style can split or join
            // groups next to this one.
            surface.scheduleGroup();
            for (EnumFacing face : EnumFacing.values()) {
                BlockPos next = surface.field_174879_c.func_177972_a(face);
                if (field_145850_b.func_175667_e(next)) {
                    TileEntity raw = field_145850_b.func_175625_s(next);
                    if (raw instanceof TileEntityTurntableSurface)
                        ((TileEntityTurntableSurface) raw).scheduleGroup();
                }
            }
        }
    }

    private void changed() {
        // bind, release, migrateLegacy, setGroup and configure all end here after changing stored
        // state.
        func_70296_d();
        if (field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
        }
    }

    private void appearanceChanged() {
        // The proxy may be null, so the hook is skipped then; it runs after load and after each
        // read.
        if (EvmeVel.proxy != null)
            EvmeVel.proxy.surfaceAppearanceChanged(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        appearanceChanged();
        // Clearing the cache forces joinedLayout to rebuild from the read fields before discovery
        // runs.
        cachedGroup = null;
        scheduleGroup();
    }

    @Override
    public void func_73660_a() {
        // Releases a claim whose loaded owner no longer accepts this surface; unloaded owners are kept.
        if (field_145850_b != null && !field_145850_b.field_72995_K && field_145850_b.func_82737_E() % 20L == 0L
                && owner != null && field_145850_b.func_175667_e(owner) && claimedOwner() == null)
            release();
    }

    public boolean shouldRefresh(World world, BlockPos pos, IBlockState before, IBlockState after) {
        // Keep the tile when only the state (such as facing) changes; only a different block replaces it.
        return before.func_177230_c() != after.func_177230_c();
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        // A claim is written only with its key; otherwise the Owner, OwnerKeyMost and
        // OwnerKeyLeast entries are removed, so a reused tag keeps no stale claim.
        if (owner != null && ownerKey != null) {
            tag.func_74772_a("Owner", owner.func_177986_g());
            tag.func_186854_a("OwnerKey", ownerKey);
        } else {
            tag.func_82580_o("Owner");
            tag.func_82580_o("OwnerKeyMost");
            tag.func_82580_o("OwnerKeyLeast");
        }
        tag.func_74778_a("SurfaceOn", surfaceOn);
        tag.func_74778_a("SurfaceOff", surfaceOff);
        tag.func_74768_a("SurfaceLayout", textureLayout);
        tag.func_74757_a("SurfaceAppearanceConfigured", configured);
        tag.func_74772_a("SurfaceGroupOffset", groupOffset.func_177986_g());
        tag.func_74768_a("SurfaceGroupSize", groupSize);
        // Height is written only when it differs from the size; read defaults it to the size, so
        // square groups round-trip.
        if (groupHeight != groupSize)
            tag.func_74768_a("SurfaceGroupHeight", groupHeight);
        else
            tag.func_82580_o("SurfaceGroupHeight");
        tag.func_74768_a("SurfaceGroupNormal", groupNormal);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // Set on every read, including reads from onDataPacket.
        appearanceReady = true;
        owner = tag.func_150297_b("Owner", 4)
                ? BlockPos.func_177969_a(tag.func_74763_f("Owner"))
                : null;
        ownerKey = tag.func_186855_b("OwnerKey")
                ? tag.func_186857_a("OwnerKey")
                : null;
        surfaceOn = TurntableTextures.normalize(tag.func_74779_i("SurfaceOn"), true);
        surfaceOff = TurntableTextures.normalize(tag.func_74779_i("SurfaceOff"), false);
        // Clamped to 0..2 and defaulted to 2 when missing; a stored 7 reads as 2, and -1 reads as
        // 0.
        textureLayout = tag.func_150297_b("SurfaceLayout", 3)
                ? Math.max(0, Math.min(2, tag.func_74762_e("SurfaceLayout")))
                : 2;
        configured = tag.func_74767_n("SurfaceAppearanceConfigured");
        groupOffset = BlockPos.func_177969_a(tag.func_74763_f("SurfaceGroupOffset"));
        groupSize = Math.max(1, Math.min(32, tag.func_74762_e("SurfaceGroupSize")));
        groupHeight = tag.func_150297_b("SurfaceGroupHeight", 3)
                ? Math.max(1, Math.min(32, tag.func_74762_e("SurfaceGroupHeight")))
                : groupSize;
        // Normal index clamped to 0..5, default 1.
        groupNormal = Math.max(0, Math.min(5, tag.func_150297_b("SurfaceGroupNormal", 3) ? tag.func_74762_e("SurfaceGroupNormal") : 1));
        // An offset beyond 32 on any axis resets the group to this cell alone; groupNormal is
        // kept.
        if (Math.abs(groupOffset.func_177958_n()) > 32 || Math.abs(groupOffset.func_177956_o()) > 32
                || Math.abs(groupOffset.func_177952_p()) > 32) {
            groupOffset = BlockPos.field_177992_a;
            groupHeight = 1;
            groupSize = 1;
        }
        cachedGroup = null;
        appearanceChanged();
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // The update tag is the full saved tag, so a sync carries claim, appearance and group.
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 1, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager manager, SPacketUpdateTileEntity packet) {
        // The packet goes through the same read path, then func_175704_b runs over this position.
        func_145839_a(packet.func_148857_g());
        if (field_145850_b != null)
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }

    @Override
    public boolean hasFastRenderer() {
        // True only for a free, single, unshifted cell outside a VehicleWorld.
        return field_145850_b != null && !(field_145850_b instanceof VehicleWorld) && owner == null && ownerKey == null
                && groupSize == 1 && groupHeight == 1 && groupOffset.equals(BlockPos.field_177992_a);
    }

    @Override
    public AxisAlignedBB getRenderBoundingBox() {
        SquareLayout layout = appearanceLayout();
        // Only the root draws the whole group, so other cells return just their own block.
        if (!field_174879_c.equals(layout.root))
            return new AxisAlignedBB(field_174879_c);
        // Half-extents follow the basis. If u runs along x and v along z, a 3x2 layout gives x
        // 1.504, y 0.004 and z 1.004 around the pivot.
        double x = Math.abs(layout.basis.ux) * layout.width * .5
                + Math.abs(layout.basis.vx) * layout.height * .5
                + .004;
        double y = Math.abs(layout.basis.uy) * layout.width * .5
                + Math.abs(layout.basis.vy) * layout.height * .5
                + .004;
        double z = Math.abs(layout.basis.uz) * layout.width * .5
                + Math.abs(layout.basis.vz) * layout.height * .5
                + .004;
        return new AxisAlignedBB(layout.pivot.field_72450_a - x, layout.pivot.field_72448_b - y, layout.pivot.field_72449_c - z,
                layout.pivot.field_72450_a + x, layout.pivot.field_72448_b + y, layout.pivot.field_72449_c + z);
    }

    @Override
    public double func_145833_n() {
        return 256.0 * 256.0;
    }
}
