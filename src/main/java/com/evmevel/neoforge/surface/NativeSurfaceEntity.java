/*
 * Holds the state of one physical surface panel: its on/off artwork ids, layout mode, its claim by
 * a controller (position plus UUID key) and the rectangle of the panel group it belongs to. The
 * group is stored as an offset, a width, a height and a normal, and layout() rebuilds the cell
 * list from these lazily. refreshGroup, driven through NativeSurfaceUpdates, finds connected
 * panels and pushes one shared layout to every member. changed() marks the entity dirty,
 * republishes model data and, on the server, sends a client update built from getUpdateTag.
 * Loading validates the tag strictly, and on any failure the panel becomes inert.
 */
package com.evmevel.neoforge.surface;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.persistence.LegacyBlockPosition;
import com.evmevel.surface.core.SurfaceArtwork;
import com.evmevel.surface.core.SurfaceLayout;
import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Surface-local state for exactly one physical panel. */
public final class NativeSurfaceEntity extends BlockEntity {

    /**
     * Model-data key under which publish() stores the Visual that the client renderer reads
     * through getModelData.
     */
    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();

    /**
     * texture is the active or inactive artwork id; width and height are the appearance layout's
     * size; u and v are this panel's cell within that layout, counted from its minimum corner.
     */
    public record Visual(String texture, int mode, int width, int height, int u, int v,
                         Direction normal, boolean inert) {
    }

    /**
     * These defaults match what loadAdditional uses when keys are absent; mode 2 is also the
     * fallback for a missing SurfaceLayout.
     */
    private String on = SurfaceArtwork.IDS[1];
    private String off = SurfaceArtwork.IDS[0];
    private int mode = 2;
    private boolean configured;
    private boolean inert;
    private boolean active;
    /**
     * owner and ownerKey are set and cleared together. A stored claim counts only when
     * claimedOwner finds a controller at owner with the same key that still owns this position.
     */
    private BlockPos owner;
    /**
     * groupOffset goes from this panel to cell (0,0,0) of its group. groupNormal is a Direction 3D
     * data value, and the default 1 is UP.
     */
    private BlockPos groupOffset = BlockPos.ZERO;
    private UUID ownerKey;
    private int groupWidth = 1;
    private int groupHeight = 1;
    private int groupNormal = 1;
    /**
     * Built lazily by layout() and replaced by setGroup. It is nulled on load so the grid is
     * rebuilt from the stored group fields.
     */
    private NativeSurfaceLayout cached;
    /**
     * Tag data that is not this entity's own. It is merged into every save so those fields
     * survive.
     */
    private CompoundTag retained = new CompoundTag();
    private ModelData model;

    /**
     * Counters bumped by refreshGroup, by server-side changed() and by saveAdditional.
     */
    public long discoveryScans;
    public long visualPackets;
    public long serialized;

    public NativeSurfaceEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Publishing here means getModelData never returns null. level is still unset at this
        // point, so no model refresh is requested.
        publish();
    }

    public boolean inert() {
        return inert;
    }

    public boolean unclaimed() {
        return owner == null;
    }

    public String activeArtwork() {
        return on;
    }

    public String inactiveArtwork() {
        return off;
    }

    public int layoutMode() {
        return mode;
    }

    public Direction normal() {
        return getBlockState().getValue(NativeSurfaceBlock.FACING);
    }

    public boolean sameArtwork(NativeSurfaceEntity other) {
        return other != null && on.equals(other.on) && off.equals(other.off);
    }

    /**
     * Returns null while the owner's chunk is unloaded, so callers cannot tell an unloaded owner
     * from a missing one without a separate hasChunkAt check.
     */
    public NativeSurfaceController claimedOwner() {
        if (level == null || owner == null || ownerKey == null || !level.hasChunkAt(owner)) return null;
        return level.getBlockEntity(owner) instanceof NativeSurfaceController controller
                && ownerKey.equals(controller.surfaceKey())
                && controller.ownsSurface(worldPosition) ? controller : null;
    }

    public boolean claimedBy(BlockPos controller, UUID identity) {
        return Objects.equals(owner, controller) && Objects.equals(ownerKey, identity);
    }

    public boolean claimedByOther(BlockPos controller, UUID identity) {
        return owner != null && !claimedBy(controller, identity);
    }

    /**
     * Because && binds tighter than ||, a claim is allowed in three cases: the panel is unclaimed,
     * it is already held by the same controller and key, or the owner's chunk is loaded but holds
     * no valid controller. An unloaded owner chunk refuses the claim.
     */
    public boolean canClaim(BlockPos controller, UUID key) {
        return owner == null
                || owner.equals(controller) && Objects.equals(ownerKey, key)
                || level != null && level.hasChunkAt(owner) && claimedOwner() == null;
    }

    /**
     * Inert panels are always locked, and so is a panel whose owner chunk is unloaded. Otherwise
     * the panel is locked only when a valid controller reports surfaceLocked; an unclaimed panel
     * is never locked.
     */
    public boolean locked() {
        if (inert) return true;
        if (owner == null || level == null || level.hasChunkAt(owner)) {
            NativeSurfaceController controller = claimedOwner();
            return controller != null && controller.surfaceLocked();
        }
        return true;
    }

    /**
     * Throws rather than overwriting another controller's live claim. schedule() then queues a
     * group refresh.
     */
    public void bind(BlockPos controller, UUID key) {
        if (!canClaim(controller, key)) {
            throw new IllegalArgumentException("Programmable Surface is claimed by another controller");
        }
        owner = controller.immutable();
        ownerKey = key;
        changed();
        schedule();
    }

    /**
     * Resets the panel to a one-cell group of its own. setGroup may already call changed() itself,
     * so the update can be sent twice.
     */
    public void release() {
        owner = null;
        ownerKey = null;
        setGroup(NativeSurfaceLayout.single(worldPosition, normal()));
        changed();
        schedule();
    }

    /**
     * The grid is rebuilt from the origin (this position plus groupOffset) by stepping u along the
     * columns and v along the rows, using the face basis vectors. For example, width 2 and height
     * 1 give the origin and the origin plus the u vector.
     */
    public NativeSurfaceLayout layout() {
        if (cached == null) {
            Direction face = Direction.from3DDataValue(groupNormal);
            // If the stored normal disagrees with the block's facing, a single cell is returned
            // and is not cached, so the check runs again on the next call.
            if (face != normal()) {
                return NativeSurfaceLayout.single(worldPosition, normal());
            }
            TurntableGeometry.Face basis = NativeSurfaceLayout.face(face);
            BlockPos origin = worldPosition.offset(groupOffset);
            ArrayList<BlockPos> cells = new ArrayList<>();
            for (int v = 0; v < groupHeight; v++) {
                for (int u = 0; u < groupWidth; u++) {
                    cells.add(origin.offset(
                            basis.ux * u + basis.vx * v,
                            basis.uy * u + basis.vy * v,
                            basis.uz * u + basis.vz * v));
                }
            }
            // A grid that NativeSurfaceLayout rejects is replaced by a cached single-cell layout.
            try {
                cached = new NativeSurfaceLayout(cells, face, true);
            } catch (IllegalArgumentException invalid) {
                cached = NativeSurfaceLayout.single(worldPosition, normal());
            }
        }
        return cached;
    }

    /**
     * In modes where the geometry treats artwork as independent, each panel renders as its own
     * one-cell layout even inside a larger group.
     */
    public NativeSurfaceLayout appearanceLayout() {
        NativeSurfaceLayout layout = layout();
        return layout.geometry.independentArtwork(mode)
                ? NativeSurfaceLayout.single(worldPosition, normal())
                : layout;
    }

    /**
     * u and v are this block's face coordinates minus the layout minimum. For example, a panel at
     * face u 5 in a layout with minU 3 gets u 2. The model refresh is requested only on the client
     * and only when this object is the entity at its position.
     */
    private void publish() {
        NativeSurfaceLayout layout = appearanceLayout();
        SurfaceLayout geometry = layout.geometry;
        int u = geometry.face.u(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ())
                - geometry.minU;
        int v = geometry.face.v(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ())
                - geometry.minV;
        model = ModelData.builder().with(VISUAL, new Visual(
                active ? on : off, mode, geometry.width, geometry.height,
                u, v, normal(), inert)).build();
        if (level != null && level.isClientSide && level.getBlockEntity(worldPosition) == this) {
            requestModelDataUpdate();
        }
    }

    @Override
    public ModelData getModelData() {
        return model;
    }

    /**
     * Every state change goes through here so that persistence, local model data and clients stay
     * in step. The packet comes from getUpdatePacket, which uses getUpdateTag.
     */
    private void changed() {
        setChanged();
        publish();
        if (level != null && !level.isClientSide) {
            visualPackets++;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Active means a valid controller reports this position as active. Model data and clients are
     * refreshed only when that value flips.
     */
    public void activityChanged() {
        boolean next = claimedOwner() != null && claimedOwner().surfaceActive(worldPosition);
        if (active != next) {
            active = next;
            changed();
        }
    }

    /**
     * The layout is always cached, but changed() runs only when the stored offset, size or normal
     * differ. A new layout with identical dimensions is therefore not resent.
     */
    public void setGroup(NativeSurfaceLayout layout) {
        BlockPos offset = layout.cell(0, 0, 0).subtract(worldPosition);
        boolean different = !offset.equals(groupOffset)
                || groupWidth != layout.geometry.width
                || groupHeight != layout.geometry.height
                || groupNormal != layout.normal.get3DDataValue();
        groupOffset = offset;
        groupWidth = layout.geometry.width;
        groupHeight = layout.geometry.height;
        groupNormal = layout.normal.get3DDataValue();
        cached = layout;
        if (different) {
            changed();
        }
    }

    public void schedule() {
        NativeSurfaceUpdates.queue(this);
    }

    /**
     * This runs only on the server, for non-inert, non-removed panels whose position is not held
     * by a ramp.
     */
    public void refreshGroup() {
        if (!(level instanceof ServerLevel) || inert || isRemoved()
                || NativeRampHeldOwners.blocked(level, worldPosition)) return;
        discoveryScans++;
        NativeSurfaceController controller = claimedOwner();
        // An unclaimed panel tells the controller of the first adjacent same-facing panel that
        // accepts this extension, then continues with its own refresh.
        if (controller == null && owner == null) {
            for (Direction side : Direction.values()) {
                BlockPos at = worldPosition.relative(side);
                if (level.hasChunkAt(at)
                        && level.getBlockEntity(at) instanceof NativeSurfaceEntity neighbor) {
                    NativeSurfaceController adjacent = neighbor.claimedOwner();
                    if (adjacent != null && neighbor.normal() == normal()
                            && adjacent.acceptsExtension(at, worldPosition)) {
                        adjacent.surfaceChanged();
                        break;
                    }
                }
            }
        }
        // A stale claim is kept while the owner's chunk is unloaded. It is dropped only once the
        // chunk is loaded and no valid controller is found.
        if (owner != null && controller == null) {
            if (!level.hasChunkAt(owner)) return;
            owner = null;
            ownerKey = null;
            changed();
        }
        // A controller that joins artwork supplies the layout directly, which skips the flood
        // search below.
        if (controller != null && controller.joinsArtwork()) {
            NativeSurfaceLayout layout = controller.surfaceLayout(worldPosition);
            if (layout != null) {
                setGroup(layout);
                activityChanged();
                return;
            }
        }

        // The predicate passes unloaded positions and non-surface positions. For surfaces, an
        // unclaimed origin accepts only unclaimed panels, and a claimed origin accepts only panels
        // the same controller owns, joins with this one and that share this mode.
        Set<BlockPos> members;
        try {
            members = NativeSurfaceLayout.connected(level, worldPosition, p -> {
                if (!level.hasChunkAt(p)) return true;
                BlockEntity entity = level.getBlockEntity(p);
                if (entity instanceof NativeSurfaceEntity surface) {
                    return controller == null
                            ? surface.claimedOwner() == null
                            : controller.ownsSurface(p)
                                    && controller.joinsArtwork(worldPosition, p)
                                    && surface.mode == mode;
                }
                return true;
            }, true);
        } catch (IllegalArgumentException unavailable) {
            return;
        }
        // Any member held by a ramp aborts the whole refresh before any panel is changed.
        for (BlockPos pos : members) {
            if (NativeRampHeldOwners.blocked(level, pos)) return;
        }
        // If the members do not form a valid layout, group stays null and each member falls back
        // to its own single cell below.
        NativeSurfaceLayout group = null;
        try {
            group = new NativeSurfaceLayout(members, normal(), true);
        } catch (IllegalArgumentException ignored) {
        }
        // Each member is removed from the update queue before its group is set, so this one scan
        // settles the whole group.
        for (BlockPos pos : members) {
            if (level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile) {
                NativeSurfaceUpdates.settled(tile);
                tile.setGroup(group == null
                        ? NativeSurfaceLayout.single(pos, tile.normal())
                        : group);
                tile.activityChanged();
            }
        }
    }

    /**
     * This throws unless it is called on the server thread, for the entity actually at this
     * position, with valid artwork ids. checkMode rejects an invalid mode.
     */
    public void placedAppearance(String on, String off, int mode) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || server.getBlockEntity(worldPosition) != this || inert
                || !NativeSurfaceArtwork.valid(on)
                || !NativeSurfaceArtwork.valid(off)) {
            throw new IllegalArgumentException("Surface placement settings");
        }
        SurfaceArtwork.checkMode(mode);
        this.on = on;
        this.off = off;
        this.mode = mode;
        this.configured = true;
        changed();
        schedule();
    }

    /**
     * It returns false instead of throwing. Every cell of the current layout is checked first, for
     * a loaded chunk, player permissions, the ramp hold and a non-inert surface, so no panel
     * changes unless all of them can.
     */
    public boolean configure(ServerPlayer player, String on, String off, int mode) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || inert || !NativeSurfaceArtwork.valid(on)
                || !NativeSurfaceArtwork.valid(off) || mode < 0 || mode > 2
                || !NativeConfigurationAccess.canEditDialog(player, this)) {
            return false;
        }
        NativeSurfaceLayout layout = layout();
        ArrayList<NativeSurfaceEntity> tiles = new ArrayList<>();
        for (BlockPos pos : layout.cells) {
            if (!server.hasChunkAt(pos) || !server.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, normal(), player.getMainHandItem())
                    || NativeRampHeldOwners.blocked(server, pos)
                    || !(server.getBlockEntity(pos) instanceof NativeSurfaceEntity tile)
                    || tile.inert) {
                return false;
            }
            tiles.add(tile);
        }
        // Neighbors of each retiled panel are scheduled as well, because a mode or artwork change
        // can split or merge adjacent groups.
        for (NativeSurfaceEntity tile : tiles) {
            tile.on = on;
            tile.off = off;
            tile.mode = mode;
            tile.configured = true;
            tile.changed();
            tile.schedule();
            for (Direction side : Direction.values()) {
                BlockPos next = tile.worldPosition.relative(side);
                if (server.hasChunkAt(next)
                        && server.getBlockEntity(next) instanceof NativeSurfaceEntity other) {
                    other.schedule();
                }
            }
        }
        return true;
    }

    /**
     * The owning controller is told first, so it can recompute while the claim is still readable.
     * This panel is then dropped from the queue, and on the server adjacent panels re-scan.
     */
    public void removed() {
        NativeSurfaceController controller = claimedOwner();
        if (controller != null) {
            controller.surfaceChanged();
        }
        NativeSurfaceUpdates.settled(this);
        if (level != null && !level.isClientSide) {
            for (Direction side : Direction.values()) {
                BlockPos next = worldPosition.relative(side);
                if (level.hasChunkAt(next)
                        && level.getBlockEntity(next) instanceof NativeSurfaceEntity tile) {
                    tile.schedule();
                }
            }
        }
    }

    /**
     * A panel that has just loaded re-derives its group and claim through the update queue.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        schedule();
    }

    /**
     * The panel is dropped from the update queue so no refresh runs on an entity that is no longer
     * in the world.
     */
    @Override
    public void setRemoved() {
        NativeSurfaceUpdates.settled(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        NativeSurfaceUpdates.settled(this);
        super.onChunkUnloaded();
    }

    /**
     * Height is written only when it differs from width; loadAdditional defaults a missing height
     * to the width. The owner is written only when both its position and key are set.
     */
    private void appearance(CompoundTag tag) {
        tag.putString("SurfaceOn", on);
        tag.putString("SurfaceOff", off);
        tag.putInt("SurfaceLayout", mode);
        tag.putBoolean("SurfaceAppearanceConfigured", configured);
        tag.putLong("SurfaceGroupOffset", groupOffset.asLong());
        tag.putInt("SurfaceGroupSize", groupWidth);
        if (groupWidth != groupHeight) tag.putInt("SurfaceGroupHeight", groupHeight);
        else tag.remove("SurfaceGroupHeight");
        tag.putInt("SurfaceGroupNormal", groupNormal);
        if (owner != null && ownerKey != null) {
            tag.putLong("Owner", owner.asLong());
            tag.putUUID("OwnerKey", ownerKey);
        } else {
            tag.remove("Owner");
            tag.remove("OwnerKey");
        }
    }

    /**
     * retained is merged first so this entity's own keys overwrite any stale copies. An inert
     * panel saves only retained, which holds its original tag after a failed load, and skips its
     * own fields.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        serialized++;
        tag.merge(retained.copy());
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        tag.putInt("NativeSurfaceSchema", 1);
        appearance(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The NBT type ids used below are 1 byte, 3 int, 4 long and 8 string. Any RuntimeException
        // thrown during validation or assignment falls through to the inert fallback in the catch.
        CompoundTag original = tag.copy();
        try {
            if (tag.contains("NativeSurfaceSchema")
                    && (!tag.contains("NativeSurfaceSchema", 3)
                    || tag.getInt("NativeSurfaceSchema") != 1)) {
                throw new IllegalArgumentException("Future Surface schema");
            }
            // Surface booleans must be stored as bytes holding 0 or 1.
            for (String key : List.of("SurfaceAppearanceConfigured", "SurfacePublic",
                    "SurfaceActive", "NativeSurfaceInert")) {
                if (tag.contains(key) && (!tag.contains(key, 1)
                        || tag.getByte(key) < 0 || tag.getByte(key) > 1)) {
                    throw new IllegalArgumentException("Surface boolean field");
                }
            }
            // The owner position and owner key must be present together.
            boolean hasOwner = tag.contains("Owner");
            boolean hasOwnerKey = tag.contains("OwnerKey") || tag.contains("OwnerKeyMost")
                    || tag.contains("OwnerKeyLeast");
            if (hasOwner != hasOwnerKey
                    || tag.contains("OwnerKey") && !tag.hasUUID("OwnerKey")) {
                throw new IllegalArgumentException("Surface owner identity");
            }
            for (String key : List.of("SurfaceOn", "SurfaceOff")) {
                if (tag.contains(key) && (!tag.contains(key, 8)
                        || !NativeSurfaceArtwork.valid(tag.getString(key)))) {
                    throw new IllegalArgumentException("Surface artwork");
                }
            }
            int nextMode = tag.contains("SurfaceLayout")
                    ? tag.getInt("SurfaceLayout") : 2;
            SurfaceArtwork.checkMode(nextMode);
            for (String key : List.of("SurfaceLayout", "SurfaceGroupSize",
                    "SurfaceGroupHeight", "SurfaceGroupNormal")) {
                if (tag.contains(key) && !tag.contains(key, 3)) {
                    throw new IllegalArgumentException("Surface integer field");
                }
            }
            for (String key : List.of("Owner", "SurfaceGroupOffset")) {
                if (tag.contains(key) && !tag.contains(key, 4)) {
                    throw new IllegalArgumentException("Surface position field");
                }
            }
            int width = tag.contains("SurfaceGroupSize") ? tag.getInt("SurfaceGroupSize") : 1;
            int height = tag.contains("SurfaceGroupHeight") ? tag.getInt("SurfaceGroupHeight") : width;
            int normal = tag.contains("SurfaceGroupNormal")
                    ? tag.getInt("SurfaceGroupNormal") : 1;
            // Positions are decoded with BlockPos.of when the tag has a schema or comes from a
            // public update tag. Older tags use the LegacyBlockPosition decoding.
            boolean nativePositions = tag.contains("NativeSurfaceSchema") || tag.getBoolean("SurfacePublic");
            BlockPos offset = position(tag.getLong("SurfaceGroupOffset"), nativePositions);
            // Width and height must be from 1 to 32, the normal from 0 to 5, and each offset
            // component within 32 blocks. The long casts keep Math.abs from overflowing on
            // Integer.MIN_VALUE.
            if (width < 1 || width > 32 || height < 1 || height > 32
                    || normal < 0 || normal > 5
                    || Math.abs((long) offset.getX()) > 32L
                    || Math.abs((long) offset.getY()) > 32L
                    || Math.abs((long) offset.getZ()) > 32L) {
                throw new IllegalArgumentException("Surface group bounds");
            }
            // A tag flagged SurfacePublic, as getUpdateTag builds it, is accepted only on the
            // client. On the server it is rejected as persistent data.
            boolean publicView = level != null && level.isClientSide
                    && tag.getBoolean("SurfacePublic");
            if (tag.getBoolean("SurfacePublic") && !publicView) {
                throw new IllegalArgumentException("Public Surface data is not a physical owner");
            }
            // For persistent data, the base block-entity load runs under the platform guard and
            // must report success before any surface field is assigned.
            if (!publicView) {
                NativePlatformComponents.requireSupported(original, registries);
                try (NativePlatformComponents.LoadScope guard =
                             NativePlatformComponents.guardLoad(this)) {
                    super.loadAdditional(original, registries);
                    guard.requireSuccessful();
                }

                // Keep the other block-entity fields; this entity's own fields are
                // dropped here and written again from validated state.
                retained = original.copy();
                NativePlatformComponents.forgetLoadedFields(retained);
                for (String key : List.of("NativeSurfaceSchema", "SurfaceOn", "SurfaceOff",
                        "SurfaceLayout", "SurfaceAppearanceConfigured", "SurfaceGroupOffset",
                        "SurfaceGroupSize", "SurfaceGroupHeight", "SurfaceGroupNormal",
                        "Owner", "OwnerKey", "OwnerKeyMost", "OwnerKeyLeast")) {
                    retained.remove(key);
                }
            }

            // The second argument selects the active (true) or inactive (false) normalization.
            on = NativeSurfaceArtwork.normalize(tag.getString("SurfaceOn"), true);
            off = NativeSurfaceArtwork.normalize(tag.getString("SurfaceOff"), false);
            mode = nextMode;
            configured = tag.getBoolean("SurfaceAppearanceConfigured");
            owner = tag.contains("Owner") ? position(tag.getLong("Owner"), nativePositions) : null;
            ownerKey = tag.hasUUID("OwnerKey") ? tag.getUUID("OwnerKey") : null;
            // The owner key is also accepted as separate most and least long halves, but only when
            // both halves are present as longs.
            if (ownerKey == null && (tag.contains("OwnerKeyMost") || tag.contains("OwnerKeyLeast"))) {
                if (!tag.contains("OwnerKeyMost", 4) || !tag.contains("OwnerKeyLeast", 4)) {
                    throw new IllegalArgumentException("Malformed Surface owner");
                }
                ownerKey = new UUID(tag.getLong("OwnerKeyMost"), tag.getLong("OwnerKeyLeast"));
            }
            groupOffset = offset;
            groupWidth = width;
            groupHeight = height;
            groupNormal = normal;
            // These flags arrive in client update tags; getUpdateTag writes them.
            active = tag.getBoolean("SurfaceActive");
            inert = tag.getBoolean("NativeSurfaceInert");
            cached = null;
            publish();
            // On the client, a block update is posted so the renderer rebuilds with the newly
            // published model data.
            if (level != null && level.isClientSide && level.getBlockEntity(worldPosition) == this) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        } catch (RuntimeException invalid) {
            retained = original;
            inert = true;
            owner = null;
            ownerKey = null;
            groupHeight = 1;
            groupWidth = 1;
            groupOffset = BlockPos.ZERO;
            cached = null;
            publish();
        }
    }

    /**
     * packed is decoded either as a native BlockPos long or through the LegacyBlockPosition
     * accessors.
     */
    private static BlockPos position(long packed, boolean nativePositions) {
        return nativePositions
                ? BlockPos.of(packed)
                : new BlockPos(
                        LegacyBlockPosition.x(packed),
                        LegacyBlockPosition.y(packed),
                        LegacyBlockPosition.z(packed));
    }

    /**
     * Holds the appearance and group fields plus the public, active and inert flags, but none of
     * the retained data. The client's loadAdditional takes its publicView path for this tag.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        appearance(tag);
        tag.putBoolean("SurfacePublic", true);
        tag.putBoolean("SurfaceActive", active);
        tag.putBoolean("NativeSurfaceInert", inert);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Wraps getUpdateTag, so changed() and chunk syncs carry the same public view.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
