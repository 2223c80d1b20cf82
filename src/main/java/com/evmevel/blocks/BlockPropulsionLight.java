/*
 * Defines a directional light block whose tile entity holds its settings, whose collision box per
 * facing comes from its definition's depth, and whose metadata packs facing and power. Placement,
 * right-click mode cycling, pick and drop all go through the TileEntityRedstoneLight found at the
 * cell. members() yields the joined cells of a group, and both manual() and configureShape() act
 * on that whole list. configureShape swaps each cell's block to another variant of the family
 * while keeping each cell's existing tile, recording every prior state first so that a failure
 * part-way can be undone in reverse order. Items copy the tile's saved data into BlockEntityTag,
 * whose PropulsionShape entry getStateForPlacement reads back to pick a variant.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.propulsion.PropulsionPlacement;
import com.evmevel.tiles.TileEntityRedstoneLight;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * A propulsion light (thruster, engine wedge, lift plate): it faces its exhaust, shows POWERED and
 * PARTICLES as its TileEntityRedstoneLight decides, and has the depth its PropulsionDefinition
 * gives. Engines of a family switch shape (square, hexagonal, wedge) as a whole group.
 */
public class BlockPropulsionLight extends BlockVandor {
    /**
     * Only FACING and POWERED go into metadata; PARTICLES is not read by func_176203_a, so it
     * comes from the default state unless set elsewhere.
     */
    public static final PropertyDirection FACING = PropertyDirection.func_177714_a("facing");
    public static final PropertyBool POWERED = PropertyBool.func_177716_a("powered");
    public static final PropertyBool PARTICLES = PropertyBool.func_177716_a("particles");
    /**
     * Unlisted properties are filled per position by getExtendedState from the tile, not stored in
     * the block state.
     */
    public static final IUnlistedProperty<Integer> SIDE_TEXTURE = unlisted("side_texture");
    public static final IUnlistedProperty<Integer> BRIGHTNESS = unlisted("brightness");

    /** Test hook: called with "before-write" and "after-write" around each cell of a shape change. */
    public static volatile BiConsumer<String, BlockPos> shapeFailure;

    /**
     * Fixed for the life of the block; configureShape and rotation read the source block's
     * definition to find sibling variants.
     */
    private final PropulsionDefinition definition;
    /**
     * Indexed by the facing's func_176745_a value, so the six boxes are built once here and
     * func_185496_a only looks them up.
     */
    private final AxisAlignedBB[] bounds = new AxisAlignedBB[6];

    /** design is the definition id; lift marks the hover plates, arrays and thrusters (no family). */
    public BlockPropulsionLight(String design, boolean lift, float light) {
        super(design, light);
        this.definition = PropulsionDefinition.of(design);
        // Each facing gets its own box from PropulsionPlacement.bounds, which returns six numbers
        // in the order the AxisAlignedBB constructor takes them.
        for (EnumFacing face : EnumFacing.values()) {
            double[] b = PropulsionPlacement.bounds(definition.depth, face.func_176745_a());
            bounds[face.func_176745_a()] = new AxisAlignedBB(b[0], b[1], b[2], b[3], b[4], b[5]);
        }
        // The default state faces the definition's defaultFacing and starts powered with particles
        // off; placement and variant swaps start from this state.
        func_180632_j(func_176194_O().func_177621_b()
                .func_177226_a(FACING, EnumFacing.func_82600_a(definition.defaultFacing))
                .func_177226_a(POWERED, Boolean.TRUE).func_177226_a(PARTICLES, Boolean.FALSE));
    }

    /** The block a definition names: families join (hexagonal ones in threes), wedges stand alone. */
    public static BlockPropulsionLight create(PropulsionDefinition definition) {
        // An empty family marks a lift block.
        boolean lift = definition.family.isEmpty();
        // Shape 1 is checked first, so a hexagonal definition becomes the hexagonal connected
        // block even when maxConnected is also set.
        if (definition.shape == 1) return new BlockConnectedHexagonalPropulsionLight(definition.id, 1.0F);
        if (definition.maxConnected > 0) return new BlockConnectedPropulsionLight(definition.id, lift, 1.0F, definition.maxConnected);
        return new BlockPropulsionLight(definition.id, lift, 1.0F);
    }

    private static IUnlistedProperty<Integer> unlisted(final String name) {
        return new IUnlistedProperty<Integer>() {
            @Override public String getName() { return name; }
            // Rejects null and negative values, so any integer from zero upward is accepted here.
            @Override public boolean isValid(Integer value) { return value != null && value >= 0; }
            @Override public Class<Integer> getType() { return Integer.class; }
            @Override public String valueToString(Integer value) { return String.valueOf(value); }
        };
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        // An ExtendedBlockState is needed so getExtendedState can attach SIDE_TEXTURE and
        // BRIGHTNESS; a plain container would make the instanceof check there fail.
        return new ExtendedBlockState(this, new IProperty[] { FACING, POWERED, PARTICLES },
                new IUnlistedProperty[] { SIDE_TEXTURE, BRIGHTNESS });
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // PropulsionPlacement decodes the facing using the definition's default as a fallback, so
        // the same meta can map to different facings on different designs.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_82600_a(PropulsionPlacement.facing(meta, definition.defaultFacing)))
                .func_177226_a(POWERED, PropulsionPlacement.powered(meta));
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Inverse of func_176203_a; PARTICLES is left out, so it is lost in any meta round trip.
        return PropulsionPlacement.metadata(state.func_177229_b(FACING).func_176745_a(), state.func_177229_b(POWERED));
    }

    static TileEntityRedstoneLight light(IBlockAccess world, BlockPos pos) {
        // Null world, null position, a missing tile or a tile of another type all give null, and
        // every caller treats null as having no settings.
        TileEntity tile = world == null || pos == null ? null : world.func_175625_s(pos);
        return tile instanceof TileEntityRedstoneLight ? (TileEntityRedstoneLight) tile : null;
    }

    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Returns the state unchanged when it is not extended.
        if (!(state instanceof IExtendedBlockState)) return state;
        TileEntityRedstoneLight tile = light(world, pos);
        // Without a tile, the side texture falls back to 9 and the brightness to 15.
        return ((IExtendedBlockState) state)
                .withProperty(SIDE_TEXTURE, Integer.valueOf(tile == null ? 9 : tile.getSideTexture()))
                .withProperty(BRIGHTNESS, Integer.valueOf(tile == null ? 15 : tile.getBrightness()));
    }

    @Override
    public boolean hasTileEntity(IBlockState state) { return true; }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityRedstoneLight(); }

    // ── Shape and light ──

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Keyed only by facing, so every state with the same facing shares one box whatever
        // POWERED is.
        return bounds[state.func_177229_b(FACING).func_176745_a()];
    }

    @Override
    public boolean func_149662_c(IBlockState state) { return false; }

    @Override
    public boolean func_149686_d(IBlockState state) { return false; }

    @Override
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        // UNDEFINED on every face means neighbours never treat this block as a solid side to
        // attach to.
        return BlockFaceShape.UNDEFINED;
    }

    /** Dark while unpowered; a signal-brightness light shines in step with its level. */
    @Override
    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The block check guards against a state of another block reaching this method; an
        // unpowered light is always dark.
        if (state.func_177230_c() != this || !state.func_177229_b(POWERED)) return 0;
        TileEntityRedstoneLight tile = light(world, pos);
        int full = func_149750_m(state);
        // The brightness is clamped to 0..15 before scaling, with integer division: full 15 and
        // brightness 7 give 7, full 10 and brightness 7 give 70/15 = 4, and brightness 20 gives
        // full.
        return tile == null ? full : full * Math.max(0, Math.min(15, tile.getBrightness())) / 15;
    }

    // ── Placement and use ──

    /** Faces the clicked face; an item carrying a PropulsionShape places that shape of the family. */
    @Override
    public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ,
            int meta, EntityLivingBase placer, EnumHand hand) {
        BlockPropulsionLight block = this;
        // Without a placer or hand there is no stack to read, so the empty stack skips the tag
        // lookup below.
        ItemStack stack = placer == null || hand == null ? ItemStack.field_190927_a : placer.func_184586_b(hand);
        NBTTagCompound tag = stack.func_190926_b() ? null : stack.func_179543_a("BlockEntityTag");
        // Type 3 requires PropulsionShape to be stored as an int; any other type leaves this block
        // as placed.
        if (tag != null && tag.func_150297_b("PropulsionShape", 3)) {
            // The clicked face and hit point go to select, so the same item can place different
            // variants depending on where it was clicked.
            PropulsionDefinition chosen = PropulsionPlacement.select(definition, tag.func_74762_e("PropulsionShape"),
                    facing.func_176745_a(), hitX, hitY, hitZ);
            BlockPropulsionLight variant = variant(chosen.id);
            // If the chosen id has no registered BlockPropulsionLight, this block is placed
            // instead.
            if (variant != null) block = variant;
        }
        // Only FACING is set here; POWERED and PARTICLES take the chosen block's defaults.
        return block.func_176223_P().func_177226_a(FACING, facing);
    }

    static BlockPropulsionLight variant(String id) {
        // Looks up the registry under this mod's namespace; an unregistered id or a block of
        // another class yields null.
        Block block = Block.func_149684_b(EvmeVel.MODID + ":" + id);
        return block instanceof BlockPropulsionLight ? (BlockPropulsionLight) block : null;
    }

    /** Sneaking creative players open the settings; otherwise the group's manual mode steps on. */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        // Only the main hand acts, and returning true for the off hand consumes that click as
        // well.
        if (hand != EnumHand.MAIN_HAND) return true;
        // Changes happen only where field_72995_K is false; the other side still reports the click
        // as handled.
        if (world.field_72995_K) return true;
        TileEntityRedstoneLight tile = light(world, pos);
        if (tile == null) return true;
        // A sneaking player never changes the mode; gui 2 opens only when field_75098_d is set on
        // the player's capabilities, and the click is consumed either way.
        if (player.func_70093_af()) {
            if (player.field_71075_bZ.field_75098_d)
                player.openGui(EvmeVel.instance, 2, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            return true;
        }
        manual(world, pos);
        return true;
    }

    /** Lights on a channel keep their mode; otherwise every member takes the first member's next mode. */
    static void manual(World world, BlockPos pos) {
        // Collects tiles first, so one cell with a channel can veto the change before any mode is
        // written.
        List<TileEntityRedstoneLight> peers = new ArrayList<>();
        for (BlockPos member : members(world, pos)) {
            TileEntityRedstoneLight peer = light(world, member);
            if (peer != null) peers.add(peer);
        }
        if (peers.isEmpty()) return;
        // If any member's first redstone channel is above zero, the whole group keeps its modes.
        for (TileEntityRedstoneLight peer : peers) if (peer.getRedstoneChannels().first() > 0) return;
        // The mode cycles 0, 1, 2 and back, taken from the first member only: if it is 2, every
        // member becomes (2+1)%3 = 0, even members that were on a different mode.
        int mode = (peers.get(0).getManualMode() + 1) % 3;
        for (TileEntityRedstoneLight peer : peers) peer.setManualMode(mode, false);
    }

    /** The joined cells of the group at pos (only pos itself for blocks that never join). */
    static List<BlockPos> members(IBlockAccess world, BlockPos pos) {
        List<BlockPos> cells = new ArrayList<>();
        IBlockState state = world.func_180495_p(pos);
        // Non-connected blocks, including hexagonal and wedge variants not deriving from
        // BlockConnectedPropulsionLight, count as a group of one.
        if (!(state.func_177230_c() instanceof BlockConnectedPropulsionLight)) {
            cells.add(pos);
            return cells;
        }
        BlockConnectedPropulsionLight block = (BlockConnectedPropulsionLight) state.func_177230_c();
        // The part comes from the actual state (func_176221_a), since the stored state alone may
        // not hold it.
        BlockConnectedPropulsionLight.ConnectedPart part = (BlockConnectedPropulsionLight.ConnectedPart)
                block.func_176221_a(state, world, pos).func_177229_b(block.partProperty());
        PanelPlane plane = PanelPlane.of(state.func_177229_b(FACING));
        // part.x and part.y are this cell's offsets inside the group; stepping back by them along
        // the plane's right and up axes reaches the group's corner. For x 1, y 2, the corner is
        // one step left and two steps down.
        BlockPos corner = pos.func_177967_a(plane.right, -part.x).func_177967_a(plane.up, -part.y);
        // Walks a size-by-size square from the corner, so a size 3 group lists 9 positions,
        // including cells that may no longer hold a light.
        for (int right = 0; right < part.size; right++)
            for (int up = 0; up < part.size; up++) cells.add(corner.func_177967_a(plane.right, right).func_177967_a(plane.up, up));
        return cells;
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos fromPos) {
        // Neighbour changes only refresh the tile on the side where field_72995_K is false.
        if (world.field_72995_K) return;
        TileEntityRedstoneLight tile = light(world, pos);
        if (tile != null) tile.refreshState();
    }

    // ── Shape change ──

    /**
     * Turns the whole joined group at pos into the given shape of its family (0 square, 1
     * hexagonal, 2 wedge: the wedge only the cell itself). Every member keeps its tile and settings.
     * A failed write puts every touched cell back with its own tile; false then.
     */
    public static boolean configureShape(World world, BlockPos pos, int shape, EntityPlayer actor) {
        // Rejects null input, a shape outside 0..2, the side where field_72995_K is set and an
        // unloaded position, without touching anything.
        if (world == null || world.field_72995_K || pos == null || shape < 0 || shape > 2 || !world.func_175667_e(pos)) return false;
        IBlockState origin = world.func_180495_p(pos);
        if (!(origin.func_177230_c() instanceof BlockPropulsionLight) || light(world, pos) == null) return false;
        BlockPropulsionLight source = (BlockPropulsionLight) origin.func_177230_c();
        PropulsionDefinition definition = source.definition;
        // A lift block with no family, or a group already in the requested shape, counts as
        // success with nothing written.
        if (definition.family.isEmpty() || definition.shape == shape) return true;
        // The family's definition is looked up by the family id, and a fixed 0.25 hit point stands
        // in for a click.
        PropulsionDefinition chosen = PropulsionPlacement.select(PropulsionDefinition.of(definition.family), shape,
                origin.func_177229_b(FACING).func_176745_a(), 0.25F, 0.25F, 0.25F);
        BlockPropulsionLight target = variant(chosen.id);
        if (target == null) return false;
        // A wedge target or a non-joining source changes only pos; otherwise every listed member
        // is converted.
        List<BlockPos> cells = shape == 2 || definition.maxConnected <= 0 ? java.util.Collections.singletonList(pos)
                : members(world, pos);
        // Linked maps keep the members' order, so writes run in that order and rollback can
        // retrace it in reverse.
        Map<BlockPos, TileEntityRedstoneLight> owners = new LinkedHashMap<>();
        Map<BlockPos, IBlockState> before = new LinkedHashMap<>();
        for (BlockPos cell : cells) {
            TileEntityRedstoneLight owner = light(world, cell);
            IBlockState state = world.func_180495_p(cell);
            // Every cell must still hold this exact source block with a tile; one gap aborts
            // before any write.
            if (owner == null || state.func_177230_c() != source) return false;
            // Every check runs per cell, so the actor must be alive, in this world, not a
            // spectator, and allowed to act on every cell; failing any one returns false with
            // nothing written.
            if (actor != null && (actor.field_70170_p != world || !actor.func_70089_S() || actor.func_175149_v()
                    || !world.func_175660_a(actor, cell) || !actor.func_175151_a(cell, EnumFacing.UP, actor.func_184614_ca())))
                return false;
            owners.put(cell, owner);
            before.put(cell, state);
        }
        List<BlockPos> touched = new ArrayList<>();
        boolean success = false;
        try {
            for (Map.Entry<BlockPos, IBlockState> entry : before.entrySet()) {
                BlockPos cell = entry.getKey();
                // The cell is recorded before its write, so a failed write is also restored by the
                // rollback.
                touched.add(cell);
                phase("before-write", cell);
                IBlockState old = entry.getValue();
                // Facing, power and particles carry over from the old state into the target's
                // default state.
                IBlockState after = target.func_176223_P().func_177226_a(FACING, old.func_177229_b(FACING))
                        .func_177226_a(POWERED, old.func_177229_b(POWERED)).func_177226_a(PARTICLES, old.func_177229_b(PARTICLES));
                // A write that reports failure is still accepted if the cell already holds exactly
                // the wanted state.
                if (!world.func_180501_a(cell, after, 2) && world.func_180495_p(cell) != after)
                    throw new IllegalStateException("Rejected propulsion shape replacement");
                phase("after-write", cell);
                // The new block may have created its own tile; reattach restores the original one
                // so the settings survive.
                reattach(world, cell, owners.get(cell));
            }
            success = true;
        } catch (RuntimeException failure) {
            // Undoes cells newest first, writing back each recorded state and tile; the failure is
            // then swallowed, so the method returns false.
            for (int i = touched.size() - 1; i >= 0; i--) {
                BlockPos cell = touched.get(i);
                IBlockState old = before.get(cell);
                // If the rollback itself cannot restore a cell, the original failure is wrapped
                // and rethrown, and the remaining cells are left as they are.
                if (!world.func_180501_a(cell, old, 2) && world.func_180495_p(cell) != old)
                    throw new IllegalStateException("Propulsion shape rollback failed", failure);
                reattach(world, cell, owners.get(cell));
            }
        } finally {
            // Runs on success and after rollback alike: every owner tile is marked changed and
            // each cell sends an update from its recorded old state to whatever it holds now.
            for (Map.Entry<BlockPos, TileEntityRedstoneLight> entry : owners.entrySet()) {
                entry.getValue().func_70296_d();
                world.func_184138_a(entry.getKey(), before.get(entry.getKey()), world.func_180495_p(entry.getKey()), 2);
            }
        }
        return success;
    }

    private static void phase(String phase, BlockPos pos) {
        // Read once into a local so a concurrent reset of the volatile field cannot turn into a
        // null call between check and use.
        BiConsumer<String, BlockPos> hook = shapeFailure;
        if (hook != null) hook.accept(phase, pos);
    }

    /** Puts the original tile back in place of whatever the write left at the cell. */
    private static void reattach(World world, BlockPos pos, TileEntityRedstoneLight owner) {
        // A cell that ends up holding any block other than a BlockPropulsionLight is treated as a
        // failure, which sends configureShape into rollback.
        if (!(world.func_180495_p(pos).func_177230_c() instanceof BlockPropulsionLight))
            throw new IllegalStateException("Propulsion cell replaced by a foreign block");
        // If the write kept the same tile object, it only needs func_145836_u called on it again.
        if (world.func_175625_s(pos) == owner) {
            owner.func_145836_u();
            return;
        }
        // Removes whatever tile the write left, clears the owner's removed state, and installs the
        // owner at the same position.
        world.func_175713_t(pos);
        owner.func_145829_t();
        owner.func_145836_u();
        world.func_175690_a(pos, owner);
        // Rejected reattachment throws, so a cell never silently ends up without its original
        // tile.
        if (world.func_175625_s(pos) != owner) throw new IllegalStateException("Propulsion tile reattachment refused");
    }

    // ── Items ──

    /** One engine of the family's square block carrying this light's settings and its shape. */
    private ItemStack configured(IBlockAccess world, BlockPos pos) {
        // Family members drop as the family's base block, while lift blocks drop as themselves; an
        // unregistered base falls back to this block.
        BlockPropulsionLight base = definition.family.isEmpty() ? this : variant(definition.family);
        ItemStack stack = new ItemStack(Item.func_150898_a(base == null ? this : base));
        TileEntityRedstoneLight tile = light(world, pos);
        // The tile writes its full saved data, and the position, id and part keys are stripped so
        // the tag can be placed anywhere.
        NBTTagCompound tag = tile == null ? new NBTTagCompound() : tile.func_189515_b(new NBTTagCompound());
        for (String key : new String[] { "id", "x", "y", "z", "part" }) tag.func_82580_o(key);
        // The shape lets getStateForPlacement restore the same variant from the base item.
        if (!definition.family.isEmpty()) tag.func_74768_a("PropulsionShape", definition.shape);
        // An empty tag is not attached, so a lift block without a tile drops a plain item.
        if (!tag.func_82582_d()) stack.func_77983_a("BlockEntityTag", tag);
        return stack;
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        // Pick block and drops share the same configured stack, so both keep the tile's settings.
        return configured(world, pos);
    }

    @Override
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
        drops.add(configured(world, pos));
    }

    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean canHarvest) {
        // Left in place while harvesting so getDrops still sees the tile; func_180657_a removes it.
        return canHarvest || super.removedByPlayer(state, world, pos, player, false);
    }

    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity tile, ItemStack tool) {
        // Runs the normal harvest first, while the block and tile are still in place, then clears
        // the position.
        super.func_180657_a(world, player, pos, state, tile, tool);
        world.func_175698_g(pos);
    }

    // ── Rotation ──

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        EnumFacing face = state.func_177229_b(FACING);
        // Only wedges facing up or down rotate by swapping to another corner variant; every other
        // case just turns the facing.
        if (definition.shape == 2 && face.func_176740_k() == EnumFacing.Axis.Y) {
            int corner = PropulsionPlacement.rotateCorner(definition.corner, face.func_176745_a(), rotation.ordinal());
            BlockPropulsionLight wedge = variant(PropulsionDefinition.wedgeId(definition.family, corner));
            // The wedge keeps its facing and carries power and particles over; if no such variant
            // is registered, the code falls through to an ordinary facing rotation.
            if (wedge != null) return wedge.func_176223_P().func_177226_a(FACING, face)
                    .func_177226_a(POWERED, state.func_177229_b(POWERED)).func_177226_a(PARTICLES, state.func_177229_b(PARTICLES));
        }
        return state.func_177226_a(FACING, rotation.func_185831_a(face));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        // A mirror becomes the rotation the mirror reports for the current facing, so wedges pick
        // their corner through func_185499_a as well.
        return func_185499_a(state, mirror.func_185800_a(state.func_177229_b(FACING)));
    }
}
