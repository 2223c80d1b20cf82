/*
 * Keeps the state of one canopy cell and, on a root cell, the whole canopy's footprint, motion,
 * pairing, redstone response and posed geometry. Any cell reaches its root through constituent()
 * and the owner of a joined group through owner(); only a tile that passes draws() ticks motion,
 * builds faces and collision boxes, and answers redstone. Geometry is cached in two layers:
 * baseFaces() keyed by kind, width, contact masks and settings, and pose() keyed also by progress
 * and position; invalidateGeometry(), called from sync() and every pairing change, clears both.
 * Server ticks step progress by 1/16 and ask CanopyReservations before closing, while clients step
 * on their own and are corrected by update packets. All state round-trips through the NBT read and
 * write methods, with anchor and pair stored both absolute and as offsets.
 */
package com.evmevel.tiles;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockFixedCanopyGlass;
import com.evmevel.canopy.CanopyConnections;
import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.CanopyReservations;
import com.evmevel.canopy.CanopyVariants;
import com.evmevel.canopy.LargeCanopyGeometry;
import com.evmevel.canopy.LargeCanopyOwnership;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.canopy.OpeningCanopyGeometry;
import com.evmevel.persistence.CanopyFootprintData;
import com.evmevel.persistence.LegacyBlockPosition;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * One cell of a placed canopy. The anchor cell (anchor null or equal to its own position) is the
 * constituent that holds the footprint; joined opening canopies name the leftmost constituent as
 * their pair, which is the owner that draws, moves and collides for the whole group.
 */
public class TileEntityCanopy extends TileEntity implements ITickable, RedstoneChannelMember {
    /** Root cell of this cell's canopy, or null for a root that has not been placed yet. */
    public BlockPos anchor;
    /** Owner of a joined group of opening canopies, or null when unpaired. */
    public BlockPos pair;
    /**
     * Placement flags that repairMembership copies from the root to its members; centeredPlacement
     * widens a space_visor_2x1 to 3 and is part of the base cache key, and hollowPlacement picks
     * the shell footprint for large kinds.
     */
    public boolean centeredPlacement, hollowPlacement;
    /** Chunk-baked mesh of fixed glass, kept by the client renderer. */
    public volatile Object chunkMesh;
    /**
     * Per-canopy settings; its key() is part of both geometry cache keys, and repairMembership
     * copies it to members by writing it to a tag and reading it back.
     */
    public final LargeCanopySettings large = new LargeCanopySettings();
    /**
     * Open fraction from 0 (closed) to 1 (open) in steps of 1/16, so a full swing takes 16 ticks;
     * previous is the value at the start of the latest tick and is pinned to the shown value when
     * a packet arrives.
     */
    public float progress, previous;
    /** Set while this cell is removed on purpose, so its removal does not take the assembly. */
    public boolean removing;
    /**
     * Direction of motion: true moves progress toward 1, false toward 0; saved as Open.
     */
    public boolean targetOpen;
    /**
     * True while a close is held back by CanopyReservations; motion stops while it is set, on the
     * client too.
     */
    public boolean waitingForReservations;

    /**
     * Size of the joined group, clamped to 1..9 on read; localWidth and the NBT write treat it as
     * 1 whenever pair is null.
     */
    private int joinedWidth = 1;
    /** Saved footprint; null when none was saved and the footprint follows the block's size. */
    private List<BlockPos> footprint;
    /** Indexes into cells() of cells released to other blocks while open. */
    private final Set<Integer> released = new TreeSet<>();
    /**
     * powerKnown, lastPower and lastPolarity record the last power state acted on, so refreshPower
     * reacts once per change; channelPowered is the latest signal pushed through setChannelSignal.
     */
    private boolean powerKnown, lastPower, lastPolarity, channelPowered;
    /**
     * Four-bit masks from refreshContacts, one bit per direction; roofContacts only ever holds
     * bits that contacts also holds.
     */
    private int contacts, roofContacts;
    /**
     * review arms one release when fully open, retry arms one prepareClose call while closing, and
     * both start true so a loaded or changed canopy checks once; powerInitialized forces one power
     * check after load.
     */
    private boolean review = true, retry = true, powerInitialized;

    /**
     * Cache keys for baseFaces and pose; null forces a rebuild on the next call.
     */
    private String baseKey, poseKey;
    /**
     * base is the cached rest geometry, posedFaces its posed form, and poseSource the base list
     * posedFaces was built from, compared by identity.
     */
    private List<CanopyMesh.Face> base, posedFaces, poseSource;
    /**
     * World-space collision boxes of posedFaces.
     */
    private List<AxisAlignedBB> boxes;
    /**
     * Union of boxes, or this cell's block when there are no boxes.
     */
    private AxisAlignedBB bounds;

    // ---- lookup ----

    /** The live canopy tile at pos, or null; worlds are not asked to load chunks. */
    public static TileEntityCanopy at(IBlockAccess world, BlockPos pos) {
        // A null world or position gives null rather than an exception.
        if (world == null || pos == null) return null;
        // Only a full World is checked for a loaded position before the tile is read; other
        // IBlockAccess views are read directly.
        if (world instanceof World && !((World) world).func_175667_e(pos)) return null;
        TileEntity tile = world.func_175625_s(pos);
        // Any other tile type, or a tile for which func_145837_r() is true, counts as absent.
        return tile instanceof TileEntityCanopy && !tile.func_145837_r() ? (TileEntityCanopy) tile : null;
    }

    /**
     * Reads the block at this tile's own position; null without a world or when that block is not
     * a BlockCanopy, which callers treat as no canopy.
     */
    public BlockCanopy block() {
        if (field_145850_b == null) return null;
        Block block = field_145850_b.func_180495_p(field_174879_c).func_177230_c();
        return block instanceof BlockCanopy ? (BlockCanopy) block : null;
    }

    /**
     * Empty when there is no canopy block, so the equals checks on kind simply fail.
     */
    private String kind() {
        BlockCanopy block = block();
        return block == null ? "" : block.kind;
    }

    /**
     * Falls back to NORTH without a world or canopy block, so geometry and contact code always
     * gets a direction.
     */
    public EnumFacing facing() {
        if (field_145850_b == null) return EnumFacing.NORTH;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        return state.func_177230_c() instanceof BlockCanopy ? state.func_177229_b(BlockCanopy.FACING) : EnumFacing.NORTH;
    }

    /**
     * Compares block objects by identity, so canopies of different blocks never match; false when
     * this tile has no block.
     */
    private boolean sameBlock(TileEntityCanopy other) {
        return other != null && block() != null && other.block() == block();
    }

    /** Follows the anchor one step, falling back to this tile when it is missing or another block. */
    public TileEntityCanopy constituent() {
        if (anchor == null || anchor.equals(field_174879_c)) return this;
        TileEntityCanopy candidate = at(field_145850_b, anchor);
        // Only one step is taken: if the anchor tile itself names another anchor, that is not
        // followed.
        return sameBlock(candidate) ? candidate : this;
    }

    /** The constituent's pair owner, or the constituent itself. */
    public TileEntityCanopy owner() {
        TileEntityCanopy member = constituent();
        // The pair is read from the constituent, not from this cell, so every cell of a joined
        // canopy reaches the same owner.
        if (member.pair == null || member.pair.equals(member.field_174879_c)) return member;
        TileEntityCanopy candidate = at(field_145850_b, member.pair);
        // A pair that no longer resolves to the same block falls back to the constituent, so a
        // broken group acts as separate canopies.
        return member.sameBlock(candidate) ? candidate : member;
    }

    /** Constituents of the owner's group, walking clockwise from the owner. */
    public List<TileEntityCanopy> reservationMembers() {
        TileEntityCanopy root = owner();
        List<TileEntityCanopy> result = new ArrayList<>();
        // An unpaired root yields one member; a paired root scans joinedWidth positions.
        int count = root.pair == null ? 1 : root.joinedWidth;
        for (int i = 0; i < count; i++) {
            // Probes offsets 0 to count-1 along one sideways direction from the owner, e.g.
            // joinedWidth 3 checks offsets 0, 1 and 2.
            TileEntityCanopy member = at(field_145850_b, root.field_174879_c.func_177967_a(root.facing().func_176746_e(), i));
            // A position counts only if it holds a same-block root that is the owner or names the
            // owner as pair; failing positions are skipped, and the scan goes on.
            if (root.sameBlock(member) && member.constituent() == member
                    && (member == root || root.field_174879_c.equals(member.pair)))
                result.add(member);
        }
        // The owner is returned even when its own position failed the checks, so callers never get
        // an empty list.
        if (result.isEmpty()) result.add(root);
        return result;
    }

    // ---- kind rules ----

    public boolean opening() {
        BlockCanopy block = block();
        // Either the block kind opens on its own, or it is a large kind whose settings mark it
        // openable.
        return block != null && (block.opening() || LargeCanopySettings.supports(block.kind) && large.openable);
    }

    public boolean resizable() {
        return LargeCanopySettings.supports(kind());
    }

    public boolean configurable() {
        // Large kinds, kinds with display support, and the canopy and long_canopy kinds accept
        // settings.
        String kind = kind();
        return LargeCanopySettings.supports(kind) || kind.equals("canopy") || kind.equals("long_canopy")
                || LargeCanopySettings.supportsDisplays(kind);
    }

    /** Only a root that is its own pair owner draws; helpers and cells being removed never do. */
    public boolean draws() {
        // Checks only this tile's own fields, so a member whose anchor or pair points at an
        // unloaded tile still does not draw.
        return !removing && (anchor == null || anchor.equals(field_174879_c))
                && (pair == null || pair.equals(field_174879_c));
    }

    /** Fixed glass drawn by the chunk renderer once its mesh is baked. */
    public boolean chunkRendered() {
        // Needs both the fixed-glass block and a baked mesh; mask changes in refreshContacts and
        // in the NBT read drop chunkMesh, so this stays false until a new mesh is baked.
        return block() instanceof BlockFixedCanopyGlass && chunkMesh != null;
    }

    private int localWidth() {
        BlockCanopy block = block();
        // Block width times the group size, e.g. width 1 in a joined group of 3 gives 3.
        return (block == null ? 1 : block.width) * (pair == null ? 1 : joinedWidth);
    }

    /** Width of the drawn canopy; members of a joined group report their owner's. */
    public int width() {
        // Without a world owner() cannot be resolved, so the own width is used.
        if (field_145850_b != null) {
            TileEntityCanopy owner = owner();
            if (owner != this) return owner.localWidth();
        }
        return localWidth();
    }

    public int mask() { return contacts; }
    public int roofMask() { return roofContacts; }

    /** Authored model id this tile draws from. */
    public String model() {
        return modelId(block(), contacts);
    }

    /** Regular glass keeps all four contact bits, angled kinds ignore bit 4; names are interned. */
    private static String modelId(BlockCanopy block, int mask) {
        if (block == null) return "";
        String kind = block.kind;
        // Formats the low nibble as two hex digits, e.g. mask 5 gives regular_1x1_05 and mask 13
        // gives regular_1x1_0d.
        if (kind.equals("regular_canopy_glass")) return String.format(Locale.ROOT, "regular_1x1_%02x", mask & 15).intern();
        if (kind.startsWith("angled_")) {
            // Masking with 0b1011 drops bit 4, e.g. mask 15 gives 11 and the id kind_0b, while
            // mask 4 alone leaves 0 and the bare kind.
            int connected = mask & 0b1011;
            return connected == 0 ? kind : String.format(Locale.ROOT, "%s_%02x", kind, connected).intern();
        }
        // Other kinds draw the same model whatever their contacts.
        return kind;
    }

    // ---- footprint ----

    public List<BlockPos> cells() {
        // A saved footprint wins over everything below, including later changes to settings.
        if (footprint != null) return footprint;
        BlockCanopy block = block();
        if (block == null) return Collections.singletonList(field_174879_c);
        boolean large = LargeCanopySettings.supports(block.kind);
        // Hollow large placements take the shell of the settings volume.
        if (large && hollowPlacement)
            return LargeCanopyOwnership.shellCells(block, field_174879_c, facing(), this.large, centeredPlacement);
        // A centered space_visor_2x1 widens its footprint from the block width to 3.
        int width = block.kind.equals("space_visor_2x1") && centeredPlacement ? 3 : block.width;
        // Large kinds take their length from the settings, other kinds from the block.
        return block.cells(field_174879_c, facing(), large ? this.large.length() : block.length, width);
    }

    /** Footprint the given settings would give this canopy, ignoring the saved one. */
    public List<BlockPos> cells(LargeCanopySettings settings) {
        BlockCanopy block = block();
        if (block == null) return Collections.singletonList(field_174879_c);
        // Large kinds always use the shell here, whatever hollowPlacement says, unlike cells().
        if (LargeCanopySettings.supports(block.kind))
            return LargeCanopyOwnership.shellCells(block, field_174879_c, facing(), settings, centeredPlacement);
        int width = block.kind.equals("space_visor_2x1") && centeredPlacement ? 3 : block.width;
        // Non-large kinds ignore the given settings.
        return block.cells(field_174879_c, facing(), block.length, width);
    }

    public void setFootprint(List<BlockPos> cells) {
        // Copied into a new unmodifiable list, so later changes to the caller's list do not reach
        // the saved footprint.
        List<BlockPos> copy = new ArrayList<>();
        for (BlockPos cell : cells) copy.add(cell.func_185334_h());
        footprint = Collections.unmodifiableList(copy);
        // Released indexes point into the replaced list, so they are cleared with it.
        released.clear();
        invalidateGeometry();
        func_70296_d();
    }

    /**
     * An empty saved list counts as none here, although cells() would still return it.
     */
    public boolean hasSavedFootprint() { return footprint != null && !footprint.isEmpty(); }
    public boolean hasReleasedCells() { return !released.isEmpty(); }

    public boolean isReleasedCell(BlockPos pos) {
        // Released state is kept by index, so it only holds while cells() keeps its order; a
        // position not in cells() is never released.
        int index = cells().indexOf(pos);
        return index >= 0 && released.contains(index);
    }

    public void releasedCell(BlockPos pos, boolean value) {
        int index = cells().indexOf(pos);
        if (index < 0) return;
        // Marks the tile dirty only when the set actually changed; positions outside cells() are
        // ignored.
        if (value ? released.add(index) : released.remove(index)) func_70296_d();
    }

    /** Cells still held, in footprint order; a repeated cell follows its first index. */
    public List<BlockPos> reservedCells() {
        List<BlockPos> cells = cells();
        Map<BlockPos, Integer> first = new HashMap<>();
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            // A repeated position is judged by its first index, e.g. cells [A, B, A] with released
            // {0} yield [B], and with released {2} yield [A, B, A].
            Integer index = first.putIfAbsent(cells.get(i), i);
            if (!released.contains(index == null ? i : index)) out.add(cells.get(i));
        }
        return out;
    }

    // ---- geometry ----

    private void invalidateGeometry() {
        // Clearing the keys is enough: the cached lists stay in memory but fail their key checks
        // and are rebuilt on next use.
        baseKey = null;
        poseKey = null;
    }

    /** Finished geometry at rest; the same list object is returned while nothing changes. */
    public List<CanopyMesh.Face> baseFaces() {
        BlockCanopy block = block();
        String kind = block == null ? "" : block.kind;
        int width = width();
        // Progress and position are not in this key, so opening and closing reuse the same base
        // faces.
        String key = kind + ":" + width + ":" + contacts + ":" + roofContacts + ":" + centeredPlacement + ":" + large.key();
        // Returning the same list object while the key holds lets pose() detect a rebuild by
        // identity.
        if (base != null && key.equals(baseKey)) return base;
        List<CanopyMesh.Face> geometry;
        if (block == null) geometry = Collections.emptyList();
        else if (LargeCanopySettings.supports(kind)) geometry = LargeCanopyGeometry.faces(width, large, centeredPlacement);
        else if (block.opening()) {
            int depth = block.length;
            // Width is clamped to 1..9 and the angle to 0..3 at depth 3, else 0..2, e.g. angle 5
            // at depth 2 becomes 2.
            geometry = OpeningCanopyGeometry.faces(Math.max(1, Math.min(9, width)), depth,
                    Math.max(0, Math.min(depth == 3 ? 3 : 2, large.angle)), false);
        } else if (kind.equals("regular_canopy_glass")) geometry = CanopyVariants.fixedGlassFaces(contacts, roofContacts);
        else {
            // Other kinds look up the contact-specific model id and fall back to the bare kind's
            // model when that id has none.
            List<CanopyMesh.Face> model = CanopyMesh.MODELS.get(model());
            geometry = CanopyVariants.faces(centeredPlacement, kind, model == null ? CanopyMesh.MODELS.get(kind) : model);
        }
        // A missing model gives empty geometry, so finishes and posing never see null.
        if (geometry == null) geometry = Collections.emptyList();
        // Finishes apply on every path, with the aspect of material(false) and material(true).
        base = CanopyFinishes.faces(geometry, large, aspect(large.material(false)), aspect(large.material(true)),
                LargeCanopySettings.supports(kind));
        baseKey = key;
        return base;
    }

    /**
     * Gives 1.0 when EvmeVel.proxy is null, so geometry can be built without a proxy.
     */
    private static double aspect(int material) {
        return EvmeVel.proxy == null ? 1.0 : EvmeVel.proxy.materialAspect(material);
    }

    public List<CanopyMesh.Face> faces() {
        // Non-opening canopies are always posed at 0, whatever progress holds.
        return faces(opening() ? progress : 0.0);
    }

    public List<CanopyMesh.Face> faces(double at) {
        // Poses this tile's own base faces, with the owner's width through width().
        return CanopyPose.faces(baseFaces(), kind(), width(), large, at);
    }

    private void pose() {
        List<CanopyMesh.Face> source = baseFaces();
        // The key holds the identity hash of the base list, and the identity check below catches a
        // rebuilt base even when the hash text repeats.
        String key = System.identityHashCode(source) + ":" + progress + ":" + facing() + ":" + field_174879_c + ":"
                + opening() + ":" + width() + ":" + large.key();
        if (posedFaces != null && source == poseSource && key.equals(poseKey)) return;
        poseSource = source;
        posedFaces = faces();
        // Large kinds use window collision; the others use the general collision with the drawn
        // width.
        boxes = LargeCanopySettings.supports(kind()) ? CanopyMesh.windowCollision(posedFaces, facing(), field_174879_c)
                : CanopyMesh.collision(posedFaces, "posed", width(), 0.0, facing(), field_174879_c);
        // Without boxes the bounds fall back to this cell's block, so selection and render bounds
        // are never null.
        if (boxes.isEmpty()) bounds = new AxisAlignedBB(field_174879_c);
        else {
            AxisAlignedBB union = boxes.get(0);
            // The union starts from the first box, and including it again in the loop leaves the
            // result unchanged.
            for (AxisAlignedBB box : boxes) union = union.func_111270_a(box);
            bounds = union;
        }
        poseKey = key;
    }

    /** Collision boxes of the posed canopy in world space. */
    public List<AxisAlignedBB> boxes() {
        // Poses first so the boxes match the current progress.
        pose();
        return boxes;
    }

    public AxisAlignedBB selectionBounds() {
        pose();
        return bounds;
    }

    /**
     * Broad test that builds no geometry: the footprint's cells, widened by the reach of any
     * motion. Joined groups keep broad bounds and always pass.
     */
    public boolean mayIntersectCollision(AxisAlignedBB query) {
        // Only drawing tiles have geometry; every other cell adds nothing.
        if (!draws()) return false;
        if (pair != null) return true;
        AxisAlignedBB broad = new AxisAlignedBB(field_174879_c);
        // The broad box spans this position and every footprint cell.
        for (BlockPos cell : cells()) broad = broad.func_111270_a(new AxisAlignedBB(cell));
        BlockCanopy block = block();
        // Opening canopies grow the box by width + length + height, e.g. width 3, length 2, height
        // 1 grows it by 6; fixed ones by 0.01.
        double reach = opening() && block != null ? width() + block.length + block.height : 0.01;
        return broad.func_186662_g(reach).func_72326_a(query);
    }

    public void addCollisionBoxes(AxisAlignedBB query, List<AxisAlignedBB> out) {
        if (!mayIntersectCollision(query)) return;
        // Only posed boxes that touch the query are added.
        for (AxisAlignedBB box : boxes()) if (box.func_72326_a(query)) out.add(box);
    }

    public RayTraceResult trace(Vec3d start, Vec3d end) {
        pose();
        // Traces against the posed faces rather than the collision boxes.
        return CanopyMesh.trace(posedFaces, "posed", width(), 0.0, facing(), field_174879_c, start, end);
    }

    @Override
    public AxisAlignedBB getRenderBoundingBox() {
        // Drawing tiles widen their selection bounds by half a block; others keep the default box.
        return draws() && block() != null ? selectionBounds().func_186662_g(0.5) : super.getRenderBoundingBox();
    }

    /**
     * Gives cells of an old save that still hold this block and name no anchor back to this
     * root and records the footprint; other blocks in the footprint are left alone.
     */
    private void repairMembership() {
        // Runs only on the server, on a root with a canopy block, and not during removal.
        if (!server() || constituent() != this || block() == null || removing) return;
        List<BlockPos> cells = cells();
        for (BlockPos cell : cells) {
            // The own cell and released cells are skipped, so cells lent to other blocks are not
            // claimed.
            if (cell.equals(field_174879_c) || isReleasedCell(cell)) continue;
            TileEntityCanopy member = at(field_145850_b, cell);
            // Members that already name any anchor are left alone, even when it is a different
            // root.
            if (!sameBlock(member) || member.anchor != null) continue;
            member.anchor = field_174879_c;
            member.centeredPlacement = centeredPlacement;
            member.hollowPlacement = hollowPlacement;
            // Settings reach the member by writing them to a fresh tag and reading it back.
            NBTTagCompound settings = new NBTTagCompound();
            large.write(settings);
            member.large.read(settings);
            member.sync();
        }
        // Only an unset anchor becomes this position, and only a missing footprint is saved; from
        // then on cells() returns the saved list.
        if (anchor == null) anchor = field_174879_c;
        if (footprint == null) setFootprint(cells);
        sync();
    }

    // ---- contacts ----

    /** Resolves the contact and roof masks from the neighbouring canopies. */
    private void refreshContacts() {
        BlockCanopy block = block();
        int mask = 0, roof = 0;
        // A removed tile or one without a canopy block resolves to zero masks.
        if (block != null && !removing) {
            EnumFacing facing = facing();
            // Bits 1 and 2 look to the two sides, bit 4 in the facing direction and bit 8 the
            // opposite way.
            for (int bit = 1; bit <= 8; bit <<= 1) {
                EnumFacing direction = bit == 1 ? facing.func_176735_f() : bit == 2 ? facing.func_176746_e()
                        : bit == 4 ? facing : facing.func_176734_d();
                // Each neighbour is probed one block away, except bit 8, which looks block.length
                // blocks back, e.g. three blocks for length 3.
                TileEntityCanopy peer = CanopyReservations.logicalAt(field_145850_b,
                        field_174879_c.func_177967_a(direction, bit == 8 ? block.length : 1));
                // Glass always connects to the constituent of what it finds.
                if (peer != null && block.kind.equals("regular_canopy_glass")) peer = peer.constituent();
                // An opening canopy facing the opposite way behind it is resolved to its root for
                // the back contact.
                if (peer != null && block.opening() && bit == 8 && peer.facing() == facing.func_176734_d())
                    peer = peer.constituent();
                // Neighbours being removed count as absent, so a breaking canopy disconnects.
                if (peer == null || peer.removing || peer.block() == null) continue;
                BlockPos other = peer.field_174879_c;
                // CanopyConnections decides from both kinds, lengths, facings and mounts, the
                // peer's offset and whether the peer is a root.
                if (!CanopyConnections.connects(bit, block.kind, block.length, facing.func_176745_a(), large.mount,
                        peer.block().kind, peer.block().length, peer.facing().func_176745_a(), peer.large.mount,
                        other.func_177958_n() - field_174879_c.func_177958_n(),
                        other.func_177956_o() - field_174879_c.func_177956_o(),
                        other.func_177952_p() - field_174879_c.func_177952_p(), peer.constituent() == peer)) continue;
                mask |= bit;
                // The roof bit is set unless the adjacent cell in that direction holds a canopy
                // whose root kind cuts the roof; this probe is always one block away, even for bit
                // 8.
                TileEntityCanopy above = CanopyReservations.logicalAt(field_145850_b, field_174879_c.func_177972_a(direction));
                if (above == null || above.removing || above.constituent().block() == null
                        || !CanopyConnections.cutsRoof(above.constituent().block().kind)) roof |= bit;
            }
        }
        // Only a real change marks the tile dirty, drops the baked mesh and, on the client, tells
        // the proxy, so the periodic refresh costs little when nothing changed.
        if (mask != contacts || roof != roofContacts) {
            contacts = mask;
            roofContacts = roof;
            chunkMesh = null;
            if (field_145850_b != null && field_145850_b.field_72995_K && EvmeVel.proxy != null)
                EvmeVel.proxy.canopyAppearanceChanged(this);
            func_70296_d();
        }
    }

    // ---- motion ----

    private boolean server() {
        // False on clients, without a world, and once field_145846_f is set.
        return field_145850_b != null && !field_145850_b.field_72995_K && !field_145846_f;
    }

    @Override
    public void func_73660_a() {
        // previous is taken before any early return, so it follows progress on every tick, even
        // for cells that do not move.
        previous = progress;
        if (field_145850_b == null) return;
        // Contacts are refreshed when the world counter is a multiple of 10, e.g. at 120 but not
        // at 121.
        if (field_145850_b.func_82737_E() % 10 == 0) refreshContacts();
        // Only the drawing tile of an opening canopy moves.
        if (!draws() || !opening()) return;
        if (!server()) {
            // The client moves on its own between updates; the server's endpoints correct it.
            if (!waitingForReservations) progress = Math.max(0F, Math.min(1F, progress + (targetOpen ? 1 : -1) / 16F));
            return;
        }
        // A redstone canopy checks power once on its first server tick after load.
        if (!powerInitialized && large.redstone) { powerInitialized = true; refreshPower(); }
        if (targetOpen && waitingForReservations) {
            // Reopening while a close waits drops the wait and releases again.
            waitingForReservations = false;
            review = true;
            CanopyReservations.clearWait(this);
            sync();
        }
        // Reaching or resting at full open releases cells once; review stops repeats.
        if (targetOpen && progress == 1F && review) { review = false; CanopyReservations.releaseOpen(this); }
        if (!targetOpen && retry) {
            retry = false;
            // prepareClose is asked once per retry request; false means the close is blocked.
            boolean blocked = !CanopyReservations.prepareClose(this);
            if (blocked && progress == 0F) {
                // A close blocked at rest goes back to fully open and waits.
                progress = previous = 1F;
                waitingForReservations = true;
                CanopyReservations.releaseOpen(this);
                sync();
            } else if (blocked != waitingForReservations) {
                waitingForReservations = blocked;
                sync();
            }
        }
        // While waiting, progress stays where it is.
        if (waitingForReservations) return;
        // Each tick moves 1/16 and clamps, e.g. opening from 0.9375 gives 1 and closing from
        // 0.0625 gives 0.
        float next = Math.max(0F, Math.min(1F, progress + (targetOpen ? 1 : -1) / 16F));
        if (next != progress) {
            progress = next;
            func_70296_d();
            // Arriving fully open releases held cells at once.
            if (next == 1F) { review = false; CanopyReservations.releaseOpen(this); }
            // Clients are synced only at the endpoints; between them they step on their own.
            if (next == 0F || next == 1F) sync();
        }
    }

    public void toggle() {
        // Only the server's drawing tile of an opening canopy flips.
        if (!server() || !draws() || !opening()) return;
        targetOpen = !targetOpen;
        // Re-arms release and close retry and drops cached geometry before CanopyReservations
        // hears of the new target.
        reservationGeometryChanged();
        CanopyReservations.targetChanged(this);
        sync();
    }

    /** Asks the owner to try its blocked close again on its next tick. */
    public void retryReservationClose() {
        // Set on the owner, because only the owner ticks; calls on the client are ignored.
        if (field_145850_b != null && !field_145850_b.field_72995_K) owner().retry = true;
    }

    public void reservationGeometryChanged() {
        retry = true;
        review = true;
        invalidateGeometry();
    }

    /** Pairs this closed opening canopy with closed neighbours of the same kind and settings. */
    public void tryPair() {
        BlockCanopy block = block();
        // Only a server-side root of an opening block pairs.
        if (!server() || block == null || !block.opening() || constituent() != this || removing) return;
        TileEntityCanopy root = owner();
        // Open or moving groups never join.
        if (root.targetOpen || root.progress != 0) return;
        EnumFacing facing = facing();
        for (EnumFacing direction : new EnumFacing[]{facing.func_176735_f(), facing.func_176746_e()}) {
            // One side is probed one block from the owner, the other root.width() blocks away,
            // just past the group's far end, e.g. offset 2 for a group of width 2.
            BlockPos edge = root.field_174879_c.func_177967_a(direction, direction == facing.func_176735_f() ? 1 : root.width());
            TileEntityCanopy adjacent = at(field_145850_b, edge);
            // The neighbour must be a same-block root facing the same way and not being removed.
            if (!sameBlock(adjacent) || adjacent.removing || adjacent.constituent() != adjacent || adjacent.facing() != facing) continue;
            LargeCanopySettings other = adjacent.large;
            // Mount, motion and angle must match, and slideForward too when motion is 0.
            if (other.mount != large.mount || other.motion != large.motion
                    || large.motion == 0 && other.slideForward != large.slideForward || other.angle != large.angle) continue;
            TileEntityCanopy otherOwner = adjacent.owner();
            // Both groups must be closed and distinct, with a combined width of at most 9.
            if (otherOwner == root || otherOwner.removing || otherOwner.targetOpen || otherOwner.progress != 0
                    || root.width() + otherOwner.width() > 9) continue;
            // Members are gathered before any pair field changes, so each list still reflects its
            // own group.
            List<TileEntityCanopy> group = new ArrayList<>(root.reservationMembers());
            group.addAll(otherOwner.reservationMembers());
            // The leftmost owner leads: the neighbour's owner when found on the first side, else
            // this root.
            TileEntityCanopy left = direction == facing.func_176735_f() ? otherOwner : root;
            for (TileEntityCanopy member : group) {
                member.pair = left.field_174879_c;
                // Every member takes the merged list's size as joinedWidth.
                member.joinedWidth = group.size();
                member.invalidateGeometry();
            }
            // Syncs only after all members changed, so each packet carries the final group.
            for (TileEntityCanopy member : group) member.sync();
            // The search goes on from the merged owner, so one call can join neighbours on both
            // sides.
            root = left;
        }
    }

    /** Removes every other cell of this canopy; the broken cell itself is removed by the world. */
    public void removeAssembly(IBlockState state) {
        if (!server() || removing) return;
        TileEntityCanopy base = constituent();
        // removing is set on this cell and the root before any cell is removed, so nested calls
        // for those cells return here.
        if (base.removing) return;
        World world = field_145850_b;
        BlockPos root = base.field_174879_c;
        Block type = state.func_177230_c();
        base.removing = true;
        removing = true;
        // Unpairs first, so the other group members reset and may re-pair without this canopy.
        base.unpairRemoved();
        // The footprint plus the root, without duplicates, in footprint order.
        Set<BlockPos> footprint = new LinkedHashSet<>(base.cells());
        footprint.add(root);
        List<TileEntityCanopy> owned = new ArrayList<>();
        for (BlockPos cell : footprint) {
            TileEntityCanopy member = at(world, cell);
            // A cell is taken only if it still holds the broken block type and is the root or
            // names the root as anchor, so other blocks and other canopies in the footprint
            // survive.
            if (member != null && world.func_180495_p(cell).func_177230_c() == type
                    && (member == base || root.equals(member.anchor))) {
                member.removing = true;
                owned.add(member);
            }
        }
        for (TileEntityCanopy member : owned) {
            BlockPos cell = member.field_174879_c;
            // Skips the broken cell and any cell whose tile has since changed.
            if (cell.equals(field_174879_c) || at(world, cell) != member) continue;
            // No drops here: the broken cell's harvest gives the configured item.
            world.func_175698_g(cell);
        }
    }

    private void unpairRemoved() {
        TileEntityCanopy root = owner();
        if (root.pair == null) return;
        List<TileEntityCanopy> group = root.reservationMembers();
        // Every member returns to closed and unpaired, with progress reset, so it rebuilds as a
        // single canopy.
        for (TileEntityCanopy member : group) {
            member.pair = null;
            member.joinedWidth = 1;
            member.targetOpen = false;
            member.progress = member.previous = 0F;
            member.invalidateGeometry();
        }
        // This tile is skipped; the others sync and then try pairing again, and tryPair ignores
        // the removed tile because its removing flag is set.
        for (TileEntityCanopy member : group) if (member != this) member.sync();
        for (TileEntityCanopy member : group) if (member != this) member.tryPair();
    }

    // ---- redstone ----

    @Override public TileEntity channelTile() { return this; }

    @Override
    public ChannelList getRedstoneChannels() {
        // Channels are reported only by a drawing opening canopy with redstone enabled; otherwise
        // EMPTY, so the channel system sees nothing.
        return draws() && opening() && large.redstone ? large.channels : ChannelList.EMPTY;
    }

    @Override
    public void setRedstoneChannels(ChannelList next) {
        // before is the reported list, not the stored one, so a change that the filter hides sends
        // no notification.
        ChannelList before = getRedstoneChannels();
        large.channels = next == null ? ChannelList.EMPTY : next;
        // Forgets the last power acted on, so the next refresh acts on the current state.
        powerKnown = false;
        func_70296_d();
        if (server() && !before.equals(getRedstoneChannels())) RedstoneChannels.channelChanged(this, before);
    }

    /**
     * 0 stands for no channel, matching setRedstoneChannel, which turns 0 and below into EMPTY.
     */
    @Override public int getRedstoneChannel() { return getRedstoneChannels().isEmpty() ? 0 : getRedstoneChannels().first(); }

    @Override public void setRedstoneChannel(int channel) { setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY); }

    /** Whether any footprint cell of the group receives redstone power. */
    @Override
    public boolean hasLocalRedstoneSignal() {
        TileEntityCanopy owner = owner();
        if (field_145850_b == null || !owner.draws() || !owner.opening() || !owner.large.redstone) return false;
        // Every cell of every group member is checked where loaded; the first powered cell answers
        // true.
        for (TileEntityCanopy member : owner.reservationMembers())
            for (BlockPos cell : member.cells())
                if (field_145850_b.func_175667_e(cell) && field_145850_b.func_175640_z(cell)) return true;
        return false;
    }

    @Override
    public void setChannelSignal(boolean on) {
        channelPowered = on;
        refreshPower();
    }

    /** Moves toward what power and polarity ask for, once per change of either. */
    public void refreshPower() {
        if (!server() || !draws() || !opening() || !large.redstone) return;
        // Channel power and local signal are combined with OR.
        boolean powered = channelPowered || hasLocalRedstoneSignal();
        boolean polarity = large.activateOnPower;
        // Repeated calls with unchanged power and polarity stop here.
        if (powerKnown && lastPower == powered && lastPolarity == polarity) return;
        // Target is open when power equals polarity, e.g. activateOnPower false and unpowered
        // gives open.
        boolean target = powered == polarity;
        powerKnown = true;
        lastPower = powered;
        lastPolarity = polarity;
        func_70296_d();
        if (target != targetOpen) {
            targetOpen = target;
            reservationGeometryChanged();
            CanopyReservations.targetChanged(this);
            sync();
        }
    }

    // ---- life cycle ----

    /** Marks the tile changed and sends it to watching clients. */
    public void sync() {
        // Cached geometry is dropped on both sides; only the server sends the block update.
        invalidateGeometry();
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    @Override
    public void onLoad() {
        if (field_145850_b == null) return;
        // Joins the index on both sides; the client resolves its contacts at once.
        CanopyInteractions.INDEX.add(this);
        if (field_145850_b.field_72995_K) {
            refreshContacts();
            return;
        }
        // Neighbours and channels are resolved once the chunk's other tiles are in place.
        DeferredTileLoad.schedule(this, () -> {
            refreshContacts();
            // Only a root without a saved footprint is repaired.
            if (!hasSavedFootprint() && (anchor == null || anchor.equals(field_174879_c))) repairMembership();
            RedstoneChannels.register(this);
            CanopyReservations.loaded(this);
        });
    }

    @Override
    public void func_145843_s() {
        CanopyInteractions.INDEX.remove(this);
        super.func_145843_s();
        // The server also leaves the channel system and the reservations.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            RedstoneChannels.unregister(this);
            CanopyReservations.removed(this);
        }
    }

    @Override
    public void onChunkUnload() {
        // Same cleanup as on removal, without the super call.
        CanopyInteractions.INDEX.remove(this);
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            RedstoneChannels.unregister(this);
            CanopyReservations.removed(this);
        }
    }

    @Override
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState before, IBlockState after) {
        // The tile survives state changes within the same block, e.g. a new facing; only a
        // different block replaces it.
        return before.func_177230_c() != after.func_177230_c();
    }

    private static long encode(BlockPos pos) {
        // Used for both absolute positions and offsets.
        return LegacyBlockPosition.pack(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    private static BlockPos decode(long value) {
        return new BlockPos(LegacyBlockPosition.x(value), LegacyBlockPosition.y(value), LegacyBlockPosition.z(value));
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        BlockPos pos = field_174879_c;
        // Settings are read before links and footprint.
        large.read(tag);
        // Offsets win, so a copied or moved canopy resolves its links from the new position.
        anchor = tag.func_74764_b("AnchorOffset") ? pos.func_177971_a(decode(tag.func_74763_f("AnchorOffset")))
                : tag.func_74764_b("Anchor") ? decode(tag.func_74763_f("Anchor")) : null;
        pair = tag.func_74764_b("PairOffset") ? pos.func_177971_a(decode(tag.func_74763_f("PairOffset")))
                : tag.func_74764_b("Pair") ? decode(tag.func_74763_f("Pair")) : null;
        // A saved width is clamped to 1..9; a tag without it gives 2 when paired and 1 when not.
        joinedWidth = tag.func_150297_b("CanopyWidth", 3) ? Math.max(1, Math.min(9, tag.func_74762_e("CanopyWidth")))
                : pair == null ? 1 : 2;
        // The footprint is stored as x, y, z offsets and rebuilt from the current position, so a
        // moved tile keeps its shape.
        CanopyFootprintData.Offsets stored = CanopyFootprintData.decode(tag.func_74759_k("CanopyFootprint"));
        if (stored == null) footprint = null;
        else {
            List<BlockPos> cells = new ArrayList<>();
            for (int i = 0; i < stored.size(); i++) cells.add(pos.func_177982_a(stored.x(i), stored.y(i), stored.z(i)));
            footprint = Collections.unmodifiableList(cells);
        }
        released.clear();
        // Indexes outside 0..999 are dropped.
        for (int index : tag.func_74759_k("CanopyReleasedHelpers")) if (index >= 0 && index < 1000) released.add(index);
        centeredPlacement = tag.func_74767_n("CenteredPlacement");
        hollowPlacement = tag.func_74767_n("HollowPlacement");
        waitingForReservations = tag.func_74767_n("CanopyWaitingForReservations");
        targetOpen = tag.func_74767_n("Open");
        float stage = tag.func_74760_g("Progress");
        // Non-finite values become 0 and others clamp to 0..1; previous matches, so nothing jumps.
        progress = previous = Float.isFinite(stage) ? Math.max(0F, Math.min(1F, stage)) : 0F;
        powerKnown = tag.func_74767_n("CanopyPowerKnown");
        lastPower = tag.func_74767_n("CanopyLastPower");
        lastPolarity = tag.func_74767_n("CanopyLastPolarity");
        // The mask keeps its low 4 bits and the roof is masked by it, so it stays a subset;
        // missing entries keep the current values.
        int mask = tag.func_150297_b("CanopyMask", 3) ? tag.func_74762_e("CanopyMask") & 15 : contacts;
        int roof = tag.func_150297_b("CanopyRoofMask", 3) ? tag.func_74762_e("CanopyRoofMask") & mask : mask;
        // A mask change invalidates the baked mesh.
        if (mask != contacts || roof != roofContacts) chunkMesh = null;
        contacts = mask;
        roofContacts = roof;
        // Re-arms release, close retry and the power check for the loaded state.
        retry = review = true;
        powerInitialized = false;
        invalidateGeometry();
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        large.write(tag);
        BlockPos pos = field_174879_c;
        // Link and footprint keys are removed first, so a tag that already held them loses those
        // that are now null.
        for (String key : new String[]{"Anchor", "AnchorOffset", "Pair", "PairOffset", "CanopyFootprint"}) tag.func_82580_o(key);
        // Both absolute and offset forms are written; the read prefers the offset.
        if (anchor != null) { tag.func_74772_a("Anchor", encode(anchor)); tag.func_74772_a("AnchorOffset", encode(anchor.func_177973_b(pos))); }
        if (pair != null) { tag.func_74772_a("Pair", encode(pair)); tag.func_74772_a("PairOffset", encode(pair.func_177973_b(pos))); }
        tag.func_74768_a("CanopyMask", contacts);
        tag.func_74768_a("CanopyRoofMask", roofContacts);
        // Unpaired canopies always save width 1.
        tag.func_74768_a("CanopyWidth", pair == null ? 1 : joinedWidth);
        if (footprint != null) {
            // Three ints per cell, relative to this position, e.g. a cell at x+1 writes 1, 0, 0.
            int[] offsets = new int[footprint.size() * 3];
            int i = 0;
            for (BlockPos cell : footprint) {
                offsets[i++] = cell.func_177958_n() - pos.func_177958_n();
                offsets[i++] = cell.func_177956_o() - pos.func_177956_o();
                offsets[i++] = cell.func_177952_p() - pos.func_177952_p();
            }
            tag.func_74783_a("CanopyFootprint", offsets);
        }
        int[] indexes = new int[released.size()];
        int i = 0;
        for (int index : released) indexes[i++] = index;
        // Released indexes go out in ascending order, as the TreeSet keeps them.
        tag.func_74783_a("CanopyReleasedHelpers", indexes);
        tag.func_74757_a("CenteredPlacement", centeredPlacement);
        tag.func_74757_a("HollowPlacement", hollowPlacement);
        tag.func_74757_a("CanopyWaitingForReservations", waitingForReservations);
        tag.func_74757_a("Open", targetOpen);
        tag.func_74776_a("Progress", progress);
        tag.func_74757_a("CanopyPowerKnown", powerKnown);
        tag.func_74757_a("CanopyLastPower", lastPower);
        tag.func_74757_a("CanopyLastPolarity", lastPolarity);
        return tag;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // Clients get the full save data, including settings and footprint.
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        NBTTagCompound tag = packet.func_148857_g();
        // Empty or missing tags are ignored.
        if (tag == null || tag.func_82582_d()) return;
        // shown is taken before the read, which resets previous to the saved progress.
        float shown = progress;
        func_145839_a(tag);
        // Keeps the drawn motion continuous across the update.
        previous = shown;
        // The proxy is told on every update, even when the masks did not change.
        if (field_145850_b != null && EvmeVel.proxy != null) EvmeVel.proxy.canopyAppearanceChanged(this);
    }
}
