/*
 * Implements a landing gear whose leg fills a variable footprint of cells below a root cell. The
 * root's tile holds the size, extension, redstone settings and progress, and each helper cell's
 * tile points back to it through owner(). Ownership is checked both ways: root(), claimingRoot()
 * and declared() accept a helper only while its root exists and the root's current footprint still
 * covers it. setExtended calls reserve to place or clear helper cells before it flips EXTENDED,
 * and boxes are built per gear from a JSON table loaded once, then clipped to each cell. All
 * footprint writes run inside mutate, whose per-thread counter makes the neighbour and removal
 * handlers ignore them; breaking any claimed cell clears the whole gear and drops one configured
 * item, chosen before removal.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.GuiHandler;
import com.evmevel.gear.core.LegacyLandingLayout;
import com.evmevel.gear.core.LegacyLandingSettings;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelData;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.VehicleWorld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Telescopic landing gear. The root cell (LOWER false) keeps the settings and the extension
 * progress; the cells its leg reaches below are helpers of the same block (LOWER true) whose tiles
 * record the offset back to the root. The root's EXTENDED state is the target the leg moves
 * toward. Geometry comes from the authored legacy landing table: group 0 stays fixed, group 1
 * slides down by the progress and group 2 stretches down with it.
 */
public class BlockTelescopicLandingGear extends BlockLandingGear {
    /**
     * Stored in meta bit 2; reserve writes helpers with it true and roots keep it false, but
     * ownership is decided by the tile's owner position, not by this flag.
     */
    public static final PropertyBool LOWER = PropertyBool.func_177716_a("lower");
    /**
     * On the root, the target the leg moves toward, kept in meta bit 3; helpers are written with
     * it set, and the code here only ever reads it at the root.
     */
    public static final PropertyBool EXTENDED = PropertyBool.func_177716_a("extended");
    /** Model size names; sizes 3 and 4 share the last. */
    public static final String[] SIZES = {"small", "medium", "large", "extra_large"};

    /** Depth of footprint writes in progress on this thread; those writes do not cascade. */
    private static final ThreadLocal<int[]> MUTATING = ThreadLocal.withInitial(() -> new int[1]);
    /** Drops chosen while the broken cell's root still stood, keyed by the broken cell's tile. */
    private static final Map<TileEntity, ItemStack> DROPS = new WeakHashMap<TileEntity, ItemStack>();
    /**
     * Filled lazily by geometry(): family name, then size index, then groups 0 to 2, then boxes in
     * block units; it stays null until a read succeeds.
     */
    private static Map<String, List<List<List<AxisAlignedBB>>>> geometry;

    public BlockTelescopicLandingGear(String name) {
        super(name, true);
        // Retired gear: kept for existing worlds, hidden from the creative catalog.
        func_149647_a(null);
        // New roots face north and are neither lower nor extended; reserve derives the helper
        // state from the root's state, so helpers carry the same facing.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH)
            .func_177226_a(LOWER, false).func_177226_a(EXTENDED, false));
    }

    public static float pistonAnchor(int size) { return LegacyLandingSettings.pistonAnchor(size); }
    public static float pistonLength(int size) { return LegacyLandingSettings.pistonLength(size); }

    @Override protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[] {FACING, LOWER, EXTENDED});
    }

    /** Bits 0-1 hold the horizontal index, bit 2 LOWER and bit 3 EXTENDED. */
    @Override public IBlockState func_176203_a(int meta) {
        // Example: meta 14 is 8 | 4 | 2, which gives horizontal index 2 (north), LOWER true and
        // EXTENDED true; the packing method below turns that state back into 14.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
            .func_177226_a(LOWER, (meta & 4) != 0).func_177226_a(EXTENDED, (meta & 8) != 0);
    }

    @Override public int func_176201_c(IBlockState state) {
        // All 16 values are used, so every meta decodes to a valid state and every state
        // round-trips.
        return ((EnumFacing) state.func_177229_b(FACING)).func_176736_b()
            | (state.func_177229_b(LOWER) ? 4 : 0) | (state.func_177229_b(EXTENDED) ? 8 : 0);
    }

    /**
     * Roots and helpers both get a TileEntityLandingGear; a helper's tile gives its root's
     * position through owner().
     */
    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityLandingGear(); }

    /**
     * The block-model pass draws nothing for any cell of the gear; the boxes built below serve
     * bounds and vehicle contact.
     */
    @Override public EnumBlockRenderType func_149645_b(IBlockState state) { return EnumBlockRenderType.INVISIBLE; }

    // Ownership

    static boolean loaded(IBlockAccess world, BlockPos pos) {
        // An access that is not a World has no loaded check and counts as loaded; a null access
        // counts as unloaded, so root() and claimingRoot() return null for it.
        return world != null && (!(world instanceof World) || ((World) world).func_175667_e(pos));
    }

    /** True while a footprint write runs on this thread. */
    public static boolean mutating() { return MUTATING.get()[0] > 0; }

    /**
     * The count rises before the action and falls in finally, so nested calls stack and a write
     * that throws still restores it; neighborChanged and breakBlock test mutating() to skip these
     * writes.
     */
    private static void mutate(Runnable action) {
        int[] depth = MUTATING.get();
        depth[0]++;
        try {
            action.run();
        } finally {
            depth[0]--;
        }
    }

    /**
     * The root that owns this cell: the tile itself when it records no owner, otherwise its
     * recorded owner when that is a root of this block whose footprint reaches the cell. Null when
     * the cell or its owner is unloaded, missing or of another block.
     */
    @Nullable public TileEntityLandingGear root(IBlockAccess world, BlockPos pos) {
        // The cell must still hold this block; a tile at a position now holding another block
        // resolves to nothing.
        if (!loaded(world, pos) || world.func_180495_p(pos).func_177230_c() != this) return null;
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileEntityLandingGear)) return null;
        TileEntityLandingGear tile = (TileEntityLandingGear) raw;
        BlockPos owner = tile.owner();
        // A tile with no owner is a root, whatever its LOWER value.
        if (owner == null) return tile;
        if (!loaded(world, owner) || world.func_180495_p(owner).func_177230_c() != this) return null;
        TileEntity other = world.func_175625_s(owner);
        // The owner must itself be a root; a helper pointing at another helper is not followed.
        if (!(other instanceof TileEntityLandingGear) || ((TileEntityLandingGear) other).owner() != null) return null;
        TileEntityLandingGear root = (TileEntityLandingGear) other;
        // A helper left outside a shrunken footprint fails here, so it stops resolving even while
        // its owner still stands.
        return declared(world, root, pos) ? root : null;
    }

    /**
     * Whether the root's footprint holds the position: a single column below it, the 3x3 around
     * it for size 3, or the 2x2 from it for size 4, as deep as the larger of progress and target.
     */
    private static boolean declared(IBlockAccess world, TileEntityLandingGear root, BlockPos pos) {
        BlockPos delta = pos.func_177973_b(root.func_174877_v());
        int size = root.getSize();
        // The depth comes from the current reach, so a gear still retracting keeps its lower cells
        // declared until its progress drops.
        int depth = LegacyLandingLayout.depth(reach(world, root, root.getSize(), root.getExtensionPixels()), size);
        int radius = size >= 3 ? 1 : 0;
        // Example: size 3 gives radius 1 and min -1, a 3x3 centred on the root; size 4 gives
        // radius 1 and min 0, a 2x2 toward +x and +z; smaller sizes give 0 and 0, a single column.
        int min = size == 4 ? 0 : -radius;
        // y runs from the root's own level down to -depth inclusive, so depth 2 admits three
        // layers.
        return delta.func_177956_o() <= 0 && delta.func_177956_o() >= -depth
            && delta.func_177958_n() >= min && delta.func_177958_n() <= radius
            && delta.func_177952_p() >= min && delta.func_177952_p() <= radius;
    }

    /** The larger of the root's progress and the distance its target asks for. */
    private static float reach(IBlockAccess world, TileEntityLandingGear root, int size, int pixels) {
        // EXTENDED is read from the root's block state, not the tile; if that position no longer
        // holds this block type, the target is taken as retracted.
        IBlockState state = world.func_180495_p(root.func_174877_v());
        boolean extended = state.func_177230_c() instanceof BlockTelescopicLandingGear && state.func_177229_b(EXTENDED);
        // Example: progress 1.5 against a target of 3 gives reach 3, and any larger value is
        // capped at 4.
        return Math.min(4F, Math.max(LegacyLandingSettings.progress(root.progress), LegacyLandingSettings.target(extended, pixels)));
    }

    /**
     * Reserves the cells a leg of this size reaching this far needs below the root, and clears the
     * root's helpers outside them. A needed cell must be loaded and either replaceable without a
     * tile or a helper of this root; otherwise nothing changes and this returns false.
     */
    public boolean reserve(World world, TileEntityLandingGear root, int size, float reach) {
        // The client never writes footprint cells and reports success, so client-side callers
        // carry on as if the cells were reserved.
        if (world == null || world.field_72995_K) return true;
        // Gear inside a VehicleWorld cannot grow or shrink a footprint.
        if (world instanceof VehicleWorld) return false;
        BlockPos origin = root.func_174877_v();
        IBlockState rootState = world.func_180495_p(origin);
        if (rootState.func_177230_c() != this) return false;
        final List<BlockPos> needed = new ArrayList<BlockPos>();
        // This first pass only checks. Any needed cell that is out of bounds or unloaded, not
        // replaceable, or holding a tile aborts before any write, so a refused reserve leaves the
        // world untouched.
        for (LegacyLandingLayout.Offset offset : LegacyLandingLayout.reserved(reach, size)) {
            BlockPos pos = origin.func_177982_a(offset.x, offset.y, offset.z);
            if (!world.func_175701_a(pos) || !world.func_175667_e(pos)) return false;
            // Cells already held by this root's helpers pass and are not rewritten.
            if (helperOf(world, pos, origin)) continue;
            IBlockState state = world.func_180495_p(pos);
            if (!state.func_177230_c().func_176200_f(world, pos) || world.func_175625_s(pos) != null) return false;
            needed.add(pos);
        }
        final List<BlockPos> obsolete = new ArrayList<BlockPos>();
        List<BlockPos> kept = new ArrayList<BlockPos>();
        // kept is every cell the new footprint covers; it is built only to compare positions
        // against.
        for (LegacyLandingLayout.Offset offset : LegacyLandingLayout.reserved(reach, size))
            kept.add(origin.func_177982_a(offset.x, offset.y, offset.z));
        // Scans the 3x3 columns down to MAX_DEPTH, so helpers left over from a larger size or a
        // longer reach are found.
        for (int depth = 0; depth <= LegacyLandingLayout.MAX_DEPTH; depth++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) {
                    BlockPos pos = origin.func_177982_a(x, -depth, z);
                    // Unloaded cells are skipped rather than failing, and only cells whose tile
                    // names this root are collected, so another gear's helpers beside it stay.
                    if (!pos.equals(origin) && !kept.contains(pos) && world.func_175667_e(pos) && helperOf(world, pos, origin))
                        obsolete.add(pos);
                }
        // The helper state copies the root's facing and sets both LOWER and EXTENDED.
        final IBlockState helper = rootState.func_177226_a(LOWER, true).func_177226_a(EXTENDED, true);
        // Flag 2 sends each change to clients without notifying neighbours. Running inside mutate
        // keeps both the new and the cleared cells from triggering the gear's own neighbour or
        // removal handling.
        mutate(() -> {
            for (BlockPos pos : needed) {
                world.func_180501_a(pos, helper, 2);
                TileEntity raw = world.func_175625_s(pos);
                if (raw instanceof TileEntityLandingGear) {
                    ((TileEntityLandingGear) raw).setOwner(origin);
                    raw.func_70296_d();
                }
            }
            // Obsolete helpers become air; their removal handler sees mutating() and does not tear
            // down the rest of the gear.
            for (BlockPos pos : obsolete) world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 2);
        });
        return true;
    }

    /** The root at owner when it is a root of this block whose footprint reaches pos; pos may already be cleared. */
    @Nullable private TileEntityLandingGear claimingRoot(IBlockAccess world, BlockPos owner, BlockPos pos) {
        // These are the same checks as the second half of root(), without requiring pos to hold
        // this block, because breakBlock calls this after the broken cell has been replaced.
        if (!loaded(world, owner) || world.func_180495_p(owner).func_177230_c() != this) return null;
        TileEntity other = world.func_175625_s(owner);
        if (!(other instanceof TileEntityLandingGear) || ((TileEntityLandingGear) other).owner() != null) return null;
        TileEntityLandingGear root = (TileEntityLandingGear) other;
        return declared(world, root, pos) ? root : null;
    }

    /** Whether the cell holds this block with a tile recording the given root as its owner. */
    private boolean helperOf(IBlockAccess world, BlockPos pos, BlockPos origin) {
        // A root's own cell never matches, because its owner() is null and origin.equals(null) is
        // false.
        if (world.func_180495_p(pos).func_177230_c() != this) return false;
        TileEntity raw = world.func_175625_s(pos);
        return raw instanceof TileEntityLandingGear && origin.equals(((TileEntityLandingGear) raw).owner());
    }

    /**
     * Sets the target of the gear this cell belongs to. Extending first reserves the cells the leg
     * will reach; a footprint that cannot be reserved refuses the change.
     */
    public boolean setExtended(World world, BlockPos pos, boolean extended) {
        // Gear in a VehicleWorld is never toggled. root() redirects a helper to its root, so any
        // cell of the gear may be passed.
        TileEntityLandingGear root = world instanceof VehicleWorld ? null : root(world, pos);
        if (root == null) return false;
        BlockPos at = root.func_174877_v();
        IBlockState state = world.func_180495_p(at);
        // Reach uses the requested target, so extending reserves the deeper cells first, while
        // retracting keeps the cells the leg still reaches at its current progress.
        float reach = Math.max(LegacyLandingSettings.progress(root.progress),
            LegacyLandingSettings.target(extended, root.getExtensionPixels()));
        // A refused reservation returns before EXTENDED changes, so the target never asks for
        // cells that could not be held.
        if (!reserve(world, root, root.getSize(), Math.min(4F, reach))) return false;
        // The state is written only when it changes; even an unchanged target refreshes the
        // footprint through reserve.
        if (state.func_177229_b(EXTENDED) != extended) {
            final IBlockState next = state.func_177226_a(EXTENDED, extended);
            // Flag 2 does not notify neighbours, and mutate keeps any handler reached from this
            // write from treating it as an outside change.
            mutate(() -> world.func_180501_a(at, next, 2));
        }
        return true;
    }

    // Geometry

    private static synchronized List<List<List<AxisAlignedBB>>> geometry(String family) {
        // Loaded once for all families under the class lock; a read that throws leaves the cache
        // null, so the next call tries again.
        if (geometry == null) {
            Map<String, List<List<List<AxisAlignedBB>>>> all = new HashMap<String, List<List<List<AxisAlignedBB>>>>();
            try (InputStream stream = BlockTelescopicLandingGear.class.getResourceAsStream(
                    "/assets/evmevel/data/native_legacy_landing_geometry.json")) {
                // A missing resource leaves an empty map, after which every family resolves to an
                // empty list and vehicleBoxes returns nothing.
                if (stream != null) {
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> kind : root.entrySet()) {
                        List<List<List<AxisAlignedBB>>> sizes = new ArrayList<List<List<AxisAlignedBB>>>();
                        for (JsonElement size : kind.getValue().getAsJsonArray()) {
                            List<List<AxisAlignedBB>> groups = new ArrayList<List<AxisAlignedBB>>();
                            for (JsonElement group : size.getAsJsonArray()) {
                                List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
                                for (JsonElement entry : group.getAsJsonArray()) {
                                    JsonArray v = entry.getAsJsonArray();
                                    // Each entry holds six numbers in AxisAlignedBB constructor
                                    // order: x, y and z of one corner, then of the other.
                                    boxes.add(new AxisAlignedBB(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble(),
                                        v.get(3).getAsDouble(), v.get(4).getAsDouble(), v.get(5).getAsDouble()));
                                }
                                // The lists are unmodifiable, so callers cannot alter the shared
                                // cache.
                                groups.add(Collections.unmodifiableList(boxes));
                            }
                            sizes.add(Collections.unmodifiableList(groups));
                        }
                        all.put(kind.getKey(), Collections.unmodifiableList(sizes));
                    }
                }
            } catch (IOException | RuntimeException failure) {
                // Malformed JSON, such as a non-array where an array is expected or an entry with
                // too few numbers, raises a RuntimeException that is wrapped together with I/O
                // failures.
                throw new IllegalStateException("Cannot read legacy landing geometry", failure);
            }
            geometry = all;
        }
        List<List<List<AxisAlignedBB>>> found = geometry.get(family);
        // An unknown family falls back to the landing_gear table, and then to an empty list.
        return found != null ? found : geometry.getOrDefault("landing_gear", Collections.<List<List<AxisAlignedBB>>>emptyList());
    }

    private String family() {
        // Uses the registry path, so a subclass registered under another name reads its own table
        // entry.
        return getRegistryName() == null ? "landing_gear" : getRegistryName().func_110623_a();
    }

    /**
     * The world boxes of the whole gear when pos is its root; nothing for any other cell, so a
     * caller walking every cell gets each gear once. Wheeled gear is turned to its facing here;
     * the non-wheeled subclass turns the boxes itself.
     */
    public List<AxisAlignedBB> vehicleBoxes(IBlockAccess world, BlockPos pos) {
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        TileEntityLandingGear root = root(world, pos);
        // Only the root position yields boxes; facedBoxes and vehicleBottomY therefore always pass
        // the root's position.
        if (root == null || !root.func_174877_v().equals(pos)) return result;
        int size = root.getSize();
        List<List<List<AxisAlignedBB>>> sizes = geometry(family());
        if (sizes.isEmpty()) return result;
        // The size index is capped at 3 and at the table's last entry, and the emptiness check
        // above keeps it from being -1. Example: size 4 picks index 3 in a four-entry table and
        // index 2 in a three-entry table.
        List<List<AxisAlignedBB>> groups = sizes.get(Math.min(sizes.size() - 1, Math.min(3, size)));
        double progress = LegacyLandingSettings.progress(root.progress);
        // Size 4 spans a 2x2 toward +x and +z, so its boxes shift half a block on both axes to
        // centre on that area.
        double center = size == 4 ? 0.5 : 0.0;
        EnumFacing facing = (EnumFacing) world.func_180495_p(pos).func_177229_b(FACING);
        boolean turn = !(this instanceof BlockNonWheeledLandingGear);
        // Groups after the third are ignored.
        for (int group = 0; group < groups.size() && group < 3; group++) {
            for (AxisAlignedBB source : groups.get(group)) {
                // Example: with progress 1.5, a group 1 box from y 0 to 0.5 moves to -1.5..-1,
                // while a group 2 box from 0.2 to 1 becomes -1.3..1, stretching instead of moving;
                // group 0 is used as stored.
                AxisAlignedBB box = group == 1 ? source.func_72317_d(0, -progress, 0)
                    : group == 2 ? new AxisAlignedBB(source.field_72340_a, source.field_72338_b - progress, source.field_72339_c,
                        source.field_72336_d, source.field_72337_e, source.field_72334_f) : source;
                // Rotation happens before the size-4 shift and the move to world coordinates.
                if (turn) box = PanelPlacement.rotateFromNorth(box, facing);
                result.add(box.func_72317_d(center, 0, center).func_186670_a(pos));
            }
        }
        return result;
    }

    /** The gear's boxes that reach into this cell, clipped to it, in block space. */
    @Override protected List<AxisAlignedBB> facedBoxes(IBlockState state, IBlockAccess world, BlockPos pos) {
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        TileEntityLandingGear root = root(world, pos);
        if (root == null) return result;
        AxisAlignedBB cell = new AxisAlignedBB(pos);
        // Every cell clips from the same set of whole-gear boxes built at the root.
        for (AxisAlignedBB box : vehicleBoxes(world, root.func_174877_v()))
            if (box.func_72326_a(cell.func_186664_h(0.000001)))
                result.add(box.func_191500_a(cell).func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p()));
        return result;
    }

    /** A cell without a resolvable root has no extent. */
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        AxisAlignedBB result = null;
        // The union of the clipped pieces is the smallest box holding every part of the gear
        // inside this cell.
        for (AxisAlignedBB box : facedBoxes(state, world, pos)) result = result == null ? box : result.func_111270_a(box);
        // An orphaned cell gets a zero-size box at its corner instead of null.
        return result == null ? new AxisAlignedBB(0, 0, 0, 0, 0, 0) : result;
    }

    /** The lowest point of the whole gear this cell belongs to; the cell's floor without a root. */
    @Override public double vehicleBottomY(IBlockAccess world, BlockPos pos) {
        TileEntityLandingGear root = root(world, pos);
        double bottom = Double.POSITIVE_INFINITY;
        // Every box of the gear is examined, so all cells report the same bottom. Example: a box
        // reaching 2.3 below a root at y 64 gives 61.7 from every cell.
        if (root != null) for (AxisAlignedBB box : vehicleBoxes(world, root.func_174877_v())) bottom = Math.min(bottom, box.field_72338_b);
        // With no root or no boxes, bottom stays infinite and the cell's own floor y is used.
        return Double.isFinite(bottom) ? bottom : pos.func_177956_o();
    }

    // Interaction

    /**
     * Main hand only. An empty hand toggles the gear's target; sneaking or holding the configurizer
     * opens its dialog at the root. Any other held item keeps its own use.
     */
    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
        EnumHand hand, EnumFacing face, float x, float y, float z) {
        // Off-hand clicks are not consumed, so only the main-hand call acts.
        if (hand != EnumHand.MAIN_HAND) return false;
        ItemStack held = player.func_184586_b(hand);
        boolean configurizer = held.func_77973_b() == ModItems.CONFIGURIZER;
        // A non-empty item other than the configurizer returns false, leaving that item to its own
        // use.
        if (!configurizer && !held.func_190926_b()) return false;
        TileEntityLandingGear root = root(world, pos);
        // A cell with no resolvable root still consumes the click.
        if (root == null) return true;
        // The client reports the click as handled and leaves the dialog or toggle to the server.
        if (world.field_72995_K) return true;
        BlockPos at = root.func_174877_v();
        // The dialog opens at the root's coordinates, so clicking a helper edits the same gear.
        if (configurizer || player.func_70093_af()) {
            player.openGui(EvmeVel.instance, GuiHandler.GUI_LANDING_GEAR, world, at.func_177958_n(), at.func_177956_o(), at.func_177952_p());
        } else if (ConfigurationAccess.canEditDialog(player, world, at)) {
            // Asks for the opposite of the root's current target; if reserve refuses, the click
            // still counts as handled and nothing changes.
            setExtended(world, at, !world.func_180495_p(at).func_177229_b(EXTENDED));
        }
        return true;
    }

    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        TileEntity tile = world.func_175625_s(pos);
        // Only a root placed on the server gets placed(); a tile that already records an owner is
        // left as it is.
        if (!world.field_72995_K && tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).owner() == null)
            ((TileEntityLandingGear) tile).placed();
    }

    /**
     * A root's own neighbours change its input; a helper whose root is gone and whose owner cell is
     * empty removes itself. Changes made by the footprint itself are ignored.
     */
    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos, Block changed, BlockPos from) {
        // Writes made inside mutate, including the gear's own footprint changes, are ignored so
        // they cannot feed back into this handler.
        if (world.field_72995_K || mutating()) return;
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileEntityLandingGear)) return;
        TileEntityLandingGear tile = (TileEntityLandingGear) raw;
        BlockPos owner = tile.owner();
        if (owner == null) {
            // For a root, every neighbour change is passed to its tile to handle.
            tile.inputChanged();
        } else if (root(world, pos) == null && world.func_175667_e(owner) && world.func_175623_d(owner)) {
            // Flag 3 also notifies neighbours, and mutate keeps those updates from re-entering
            // this handler.
            mutate(() -> world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 3));
        }
    }

    /** Removing the root, or a helper its root claims, removes the whole gear. */
    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // Removals the gear makes itself (reserve, the loop below, a helper removing itself) skip
        // the cascade.
        if (!world.field_72995_K && !mutating()) {
            TileEntity raw = world.func_175625_s(pos);
            if (raw instanceof TileEntityLandingGear) {
                TileEntityLandingGear tile = (TileEntityLandingGear) raw;
                // claimingRoot is used because this cell no longer holds the block; a helper that
                // no root claims removes nothing else.
                TileEntityLandingGear root = tile.owner() == null ? tile : claimingRoot(world, tile.owner(), pos);
                if (root != null) {
                    final BlockPos origin = root.func_174877_v();
                    mutate(() -> {
                        for (int depth = 0; depth <= LegacyLandingLayout.MAX_DEPTH; depth++)
                            for (int x = -1; x <= 1; x++)
                                for (int z = -1; z <= 1; z++) {
                                    BlockPos cell = origin.func_177982_a(x, -depth, z);
                                    // The broken cell is skipped because it is already being
                                    // removed; unloaded cells are left as they are.
                                    if (cell.equals(pos) || !world.func_175667_e(cell)) continue;
                                    // The root cell is cleared whenever it still holds this block,
                                    // other cells only if their tile names this root, so
                                    // neighbouring gears are left alone.
                                    if (cell.equals(origin) ? world.func_180495_p(cell).func_177230_c() == this
                                        : helperOf(world, cell, origin))
                                        world.func_180501_a(cell, Blocks.field_150350_a.func_176223_P(), 3);
                                }
                    });
                }
            }
        }
        // super is called whether or not the cascade ran.
        super.func_180663_b(world, pos, state);
    }

    // Drops: only the root's settings drop, once, whichever cell was broken.

    /** The item for this gear, carrying the root's settings as block entity data. */
    public ItemStack configured(TileEntityLandingGear root) {
        // BlockEntityTag is the standard key whose contents item placement copies into the placed
        // block's tile, so the settings travel with the item.
        ItemStack stack = new ItemStack(this);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("GearSize", root.getSize());
        tag.func_74768_a("ExtensionPixels", root.getExtensionPixels());
        tag.func_74768_a("RedstoneMode", root.getMode());
        ChannelData.write(tag, root.getRedstoneChannels());
        stack.func_77983_a("BlockEntityTag", tag);
        return stack;
    }

    /** Chosen while the root still stands; creative players get nothing. */
    @Override public void func_176208_a(World world, BlockPos pos, IBlockState state, EntityPlayer player) {
        // Runs before the block is removed, so root() can still reach the root when a helper is
        // broken.
        TileEntity tile = world.func_175625_s(pos);
        if (!world.field_72995_K && tile instanceof TileEntityLandingGear) {
            TileEntityLandingGear root = root(world, pos);
            synchronized (DROPS) {
                // Creative players and orphaned cells store an empty stack rather than no entry,
                // so harvestBlock drops nothing instead of building an item from the tile.
                DROPS.put(tile, player.field_71075_bZ.field_75098_d || root == null ? ItemStack.field_190927_a : configured(root));
            }
        }
        super.func_176208_a(world, pos, state, player);
    }

    @Override public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state,
        @Nullable TileEntity tile, ItemStack stack) {
        ItemStack drop;
        synchronized (DROPS) {
            // The entry is removed so it drops only once; weak keys let tiles whose entry is never
            // taken be collected.
            drop = DROPS.remove(tile);
        }
        // Without a recorded choice, only a root's own tile yields the item; a helper yields
        // nothing.
        if (drop == null && tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).owner() == null)
            drop = configured((TileEntityLandingGear) tile);
        // Records the mined-block statistic and adds 0.005 exhaustion, and the item spawns only
        // when non-empty.
        StatBase stat = StatList.func_188055_a(this);
        if (stat != null) player.func_71029_a(stat);
        player.func_71020_j(0.005F);
        if (drop != null && !drop.func_190926_b()) func_180635_a(world, pos, drop);
    }

    /** Other removals drop the configured item only from a root still in place. */
    @Override public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
        TileEntity tile = world.func_175625_s(pos);
        // Helpers add nothing here, so a gear removed without a player drops at most one item,
        // from its root.
        if (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).owner() == null)
            drops.add(configured((TileEntityLandingGear) tile));
    }

    @Override public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        TileEntityLandingGear root = root(world, pos);
        // Picking any cell of a gear gives its configured item; a cell with no root gives a plain
        // item.
        return root == null ? new ItemStack(this) : configured(root);
    }
}
