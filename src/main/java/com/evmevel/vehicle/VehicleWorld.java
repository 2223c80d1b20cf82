/*
 * Presents a vehicle's block structure as a read-only World, so its blocks and tile entities can
 * run and render apart from the parent world. Construction and each update rebuild tile entities
 * from the cells' saved data, reuse unchanged ones, and bump tileRevision when the loaded set
 * changes; coupler-scope checks run before and after. Block reads go through the structure, and
 * propulsion lights get a computed powered state. Writes are refused or ignored, and only tile
 * dirty marks and block updates reach controlUpdates. Light, sky and biome queries map each local
 * position to a physical one from the craft's position and yaw, then add the vehicle's own light
 * sources.
 */
package com.evmevel.vehicle;

import com.google.gson.JsonParseException;
import com.evmevel.CommonProxy;
import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityRedstoneLight;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSign;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.profiler.Profiler;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.WorldInfo;

/**
 * The two-argument constructor leaves the coupler scope null and unchecked. The three-argument one
 * makes the given scope explicit, so it is validated now and on every later update that keeps it.
 */
public final class VehicleWorld extends World
{
    /**
     * Identifies one coupler association by owner and generation. Instances come only from
     * external(), and same() compares them by value.
     */
    public static final class CouplerScope
    {
        public final UUID owner;
        public final UUID generation;

        /**
         * Both ids must be non-null. A generation whose two 64-bit halves are both zero throws
         * IllegalArgumentException, so every scope that exists has a nonzero generation.
         */
        private CouplerScope(UUID owner, UUID generation)
        {
            this.owner = Objects.requireNonNull(owner);
            this.generation = Objects.requireNonNull(generation);
            if (generation.getMostSignificantBits() == 0L && generation.getLeastSignificantBits() == 0L)
                throw new IllegalArgumentException("Nonzero Coupler generation required");
        }

        public static CouplerScope external(UUID owner, UUID generation)
        {
            return new CouplerScope(owner, generation);
        }

        /**
         * Two nulls match through the identity test, and one null against a scope never matches.
         * Otherwise both owner and generation must be equal.
         */
        static boolean same(CouplerScope first, CouplerScope second)
        {
            return first == second || first != null && second != null
                && first.owner.equals(second.owner) && first.generation.equals(second.generation);
        }
    }

    private CouplerScope couplerScope;
    /**
     * True after the three-argument constructor or update(next, scope). Only then does the full
     * requireCouplerScope pass run once tiles are loaded.
     */
    private boolean couplerScopeExplicit;

    public CouplerScope couplerScope()
    {
        return couplerScope;
    }

    /**
     * Throws unless the structure accepts the scope and every cell's tile is usable. Each cell's
     * tile is screened for a retained coupler first, even when the cell has no claims. A claimed
     * coupler block then needs a TileCoupler, and a claimed gear block needs a GearTileEntity with
     * a payload and no failed arm snapshot. Claimed cells of any other block pass.
     */
    public void requireCouplerScope()
    {
        structure.requireCouplerScope(couplerScope);
        for (VehicleStructure.Cell cell : structure.cells)
        {
            TileEntity tile = tiles.get(cell.pos);
            requireSupportedTile(tile);
            if (!cell.hasCouplerClaims())
                continue;
            if (cell.state.func_177230_c() instanceof BlockCoupler)
            {
                if (!(tile instanceof TileCoupler))
                    throw new IllegalArgumentException("Claimed Coupler owner tile is unavailable");
            }
            else if (cell.state.func_177230_c() instanceof GearBlock)
            {
                if (!(tile instanceof GearTileEntity) || ((GearTileEntity) tile).payload() == null
                    || ((GearTileEntity) tile).hasFailedArmSnapshot())
                    throw new IllegalArgumentException("Claimed arm payload owner is unavailable");
            }
        }
    }

    /**
     * A separate type lets the tile-loading catch blocks rethrow it, while any other
     * RuntimeException only produces a compatibility warning.
     */
    private static final class RetainedCoupler extends IllegalArgumentException
    {
        RetainedCoupler()
        {
            super("Coupler snapshot retained; unsupported association");
        }
    }

    /**
     * A null tile, or a coupler that is not quarantined, passes; a quarantined TileCoupler throws
     * RetainedCoupler.
     */
    private static void requireSupportedTile(TileEntity tile)
    {
        if (tile instanceof TileCoupler && ((TileCoupler) tile).quarantined())
            throw new RetainedCoupler();
    }
    public final World parent;
    public VehicleStructure structure;
    public EntityGroundVehicle craft;
    public GearTileEntity navigationArm;
    /**
     * Loaded tile entities by local position, in insertion order. A cell whose tile failed to load
     * has no entry, so the tile lookup returns null there.
     */
    public final Map<BlockPos, TileEntity> tiles = new LinkedHashMap<>();
    /**
     * Snapshot chunks keyed by chunkKey, added on demand and never removed; each one reads the
     * current structure live, so entries stay valid across updates.
     */
    private final Map<Long, Chunk> chunks = new HashMap<>();
    /**
     * Offset added to local positions for parent-world lookups while no craft is attached.
     */
    public BlockPos origin = BlockPos.field_177992_a;
    /**
     * Drives propulsion lights. propulsionAppearance keeps it in bits 0-3, which hold values from
     * 0 to 15.
     */
    public int propulsionLevel;
    private int controlAppearance;
    /**
     * Last significant motion in the vehicle's local frame, written by recordMotion and read by
     * the propulsion checks.
     */
    public Vec3d propulsionMotion = Vec3d.field_186680_a;
    public boolean hover;
    /**
     * Grows whenever update removes or recreates a tile entity, or a tile cell's state changes; it
     * never decreases.
     */
    public int tileRevision;
    VehicleStatus.Reserves reserveReadout;
    long reserveReadoutTick;
    private final VehicleLight localLight = new VehicleLight(this);
    /**
     * Optional listener that receives an immutable copy of each position whose tile was marked
     * dirty or whose block update was signalled.
     */
    public Consumer<BlockPos> controlUpdates;

    public Map<BlockPos, Integer> lightSources()
    {
        return localLight.sources();
    }

    /**
     * True only for signal controls that report a selectable type.
     */
    public static boolean isMovingControl(Block block)
    {
        return block instanceof BlockSignalControl && ((BlockSignalControl) block).hasSelectableType();
    }

    public static boolean isPropulsion(Block block)
    {
        return block instanceof BlockPropulsionLight;
    }

    /** Stores the world-space displacement rotated into the vehicle's yaw frame and returns its length. */
    public double recordMotion(double dx, double dy, double dz, float yaw)
    {
        // The speed is returned even when it is too small to update the stored direction.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double angle = Math.toRadians(yaw);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // Below 0.002 the previous direction is kept, so a nearly stopped vehicle keeps its axis
        // signs. Example: yaw 90 gives cos 0 and sin 1, so a world move dx 1, dz 0 becomes local x
        // 0, z -1.
        if (speed > 0.002D)
            propulsionMotion = new Vec3d(c * dx + s * dz, dy, -s * dx + c * dz);
        return speed;
    }

    /** Level is bits 0-3, hover is bit 4, and the sign of each local motion axis takes two further bits. */
    public int propulsionAppearance()
    {
        // Each axis has a dead zone of ±0.002. Example: level 7 with hover and local motion (0.5,
        // 0, -0.1) gives 7 | 0x10 | 0x20 | 0x400 = 1079.
        return propulsionLevel | (hover ? 0x10 : 0)
            | (propulsionMotion.field_72450_a > 0.002D ? 0x20 : propulsionMotion.field_72450_a < -0.002D ? 0x40 : 0)
            | (propulsionMotion.field_72448_b > 0.002D ? 0x80 : propulsionMotion.field_72448_b < -0.002D ? 0x100 : 0)
            | (propulsionMotion.field_72449_c > 0.002D ? 0x200 : propulsionMotion.field_72449_c < -0.002D ? 0x400 : 0);
    }

    void controlAppearanceChanged()
    {
        controlAppearance++;
    }

    /**
     * Non-propulsion cells keep the configured brightness, and inactive ones give 0. Lift blocks
     * show 15 only while hovering. A channelled light goes dark when propulsion runs and
     * VehicleFlight.opposes is false, and otherwise keeps its configured value. An unchannelled
     * light shows propulsionLevel only when opposes is true.
     */
    public int propulsionBrightness(BlockPos pos, int configured)
    {
        VehicleStructure.Cell cell = structure.at(pos);
        if (cell == null || !(cell.state.func_177230_c() instanceof BlockPropulsionLight))
            return configured;
        if (!structure.isActive(pos))
            return 0;
        if (VehicleFlight.lift(cell.state.func_177230_c()))
            return hover ? 15 : 0;
        TileEntityRedstoneLight channel = channelPropulsion(pos);
        if (channel != null)
            return propulsionLevel > 0 && !VehicleFlight.opposes(cell.state, propulsionMotion) ? 0 : configured;
        if (!VehicleFlight.opposes(cell.state, propulsionMotion))
            return 0;
        return propulsionLevel;
    }

    /**
     * Returns the tile only when it is a redstone light with at least one channel, otherwise null,
     * so channel-free lights follow propulsionLevel alone.
     */
    private TileEntityRedstoneLight channelPropulsion(BlockPos pos)
    {
        TileEntity raw = tiles.get(pos);
        return raw instanceof TileEntityRedstoneLight
            && !((TileEntityRedstoneLight) raw).getRedstoneChannels().isEmpty()
            ? (TileEntityRedstoneLight) raw : null;
    }

    public VehicleWorld(World parent, VehicleStructure structure)
    {
        this(parent, structure, null, false);
    }

    public VehicleWorld(World parent, VehicleStructure structure, CouplerScope scope)
    {
        this(parent, structure, scope, true);
    }

    /**
     * The parent's save handler, a copy of its world info and its provider back this world, and
     * the final true marks it as a client-side world.
     */
    private VehicleWorld(World parent, VehicleStructure structure, CouplerScope scope, boolean explicit)
    {
        super(parent.func_72860_G(), new WorldInfo(parent.func_72912_H()), parent.field_73011_w,
            new Profiler(), true);
        this.parent = parent;
        this.couplerScope = scope;
        this.couplerScopeExplicit = explicit;
        this.structure = structure;
        // The scope is checked before anything is loaded, so a rejected scope throws before any
        // tile is created.
        if (explicit)
            structure.requireCouplerScope(scope);
        structure.componentView(this, explicit);
        // Installs the local chunk provider, so chunk lookups reach the snapshot chunks below.
        field_73020_y = func_72970_h();
        // Only cells with tile data get a tile entity. Each is bound to this world, not the
        // parent, before it is stored.
        for (VehicleStructure.Cell cell : structure.cells)
        {
            if (!cell.hasTileData())
                continue;
            try
            {
                // A tile that fails to load is skipped with a warning; a retained coupler aborts.
                TileEntity tile = localTile(cell);
                requireSupportedTile(tile);
                if (tile != null)
                {
                    tile.func_145834_a(this);
                    tiles.put(cell.pos, tile);
                }
            }
            catch (RuntimeException | LinkageError error)
            {
                if (error instanceof RetainedCoupler) throw (RetainedCoupler) error;
                VehicleCompatibility.warn(cell.state.func_177230_c(), "local tile", error);
            }
        }
        // The full check runs only after every tile is in place, because claimed cells are judged
        // by their loaded tiles.
        if (couplerScopeExplicit)
            requireCouplerScope();
        prepareForeignVisuals();
    }
    /**
     * NaN differs from every yaw, so the first lookup with a craft always fills the cache.
     */
    private float distanceYaw = Float.NaN;
    private double distanceCos;
    private double distanceSin;
    /** Squared distance from a point to the centre of a tile as placed on the moving vehicle. */
    private double physicalTileDistanceSq(BlockPos at, double x, double y, double z)
    {
        // The tile centre in local coordinates is the starting point; with no craft it is compared
        // unchanged.
        double cx = at.func_177958_n() + .5D;
        double cy = at.func_177956_o() + .5D;
        double cz = at.func_177952_p() + .5D;
        // An articulated craft places each tile through its own transform, bypassing the yaw
        // cache.
        if (craft != null && craft.articulation.active())
        {
            Vec3d point = craft.toWorld(new Vec3d(cx, cy, cz), at);
            cx = point.field_72450_a;
            cy = point.field_72448_b;
            cz = point.field_72449_c;
        }
        else
        {
            // Rotates around the pivot at half the structure's maximum x and z, then adds the
            // craft position. Example: pivot (2, 1) and tile (0, 0, 0) give lx -1.5 and lz -0.5;
            // at yaw 90 the centre lands at craft x + 2.5 and z - 0.5.
            if (craft != null)
            {
                if (distanceYaw != craft.field_70177_z)
                {
                    distanceYaw = craft.field_70177_z;
                    distanceCos = Math.cos(Math.toRadians(distanceYaw));
                    distanceSin = Math.sin(Math.toRadians(distanceYaw));
                }
                double px = structure.bounds.field_72336_d / 2.0D;
                double pz = structure.bounds.field_72334_f / 2.0D;
                double lx = cx - px;
                double lz = cz - pz;
                cx = craft.field_70165_t + px + distanceCos * lx - distanceSin * lz;
                cy += craft.field_70163_u;
                cz = craft.field_70161_v + pz + distanceSin * lx + distanceCos * lz;
            }
        }
        double dx = cx - x;
        double dy = cy - y;
        double dz = cz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Signs get a local subclass below; every other block's tile comes from the compatibility
     * factory with no extra context.
     */
    private TileEntity localTile(final VehicleStructure.Cell cell)
    {
        final NBTTagCompound saved = cell.tileData();
        // The saved id must also be the sign id, so foreign tiles on sign blocks use the general
        // path.
        if ((Object) cell.state.func_177230_c() instanceof BlockSign && "minecraft:sign".equals(saved.func_74779_i("id")))
        {
            // Copies of each line as loaded, used when saving to detect which lines were edited.
            final ITextComponent[] original = new ITextComponent[4];
            TileEntitySign sign = new TileEntitySign()
            {
                // Created on first access, so a sign that never touches its extra data writes none
                // back.
                private NBTTagCompound custom;

                // Distance queries on the sign measure to where it sits on the moving vehicle, not
                // to its local position.
                @Override
                public double func_145835_a(double x, double y, double z)
                {
                    return physicalTileDistanceSq(func_174877_v(), x, y, z);
                }

                @Override
                public NBTTagCompound getTileData()
                {
                    if (custom == null) custom = new NBTTagCompound();
                    return custom;
                }

                // Rebuilds the compound from the saved data plus edits, rather than from the
                // sign's defaults.
                @Override
                public NBTTagCompound func_189515_b(NBTTagCompound output)
                {
                    output.func_74778_a("id", saved.func_74779_i("id"));
                    output.func_74768_a("x", func_174877_v().func_177958_n());
                    output.func_74768_a("y", func_174877_v().func_177956_o());
                    output.func_74768_a("z", func_174877_v().func_177952_p());
                    // An unedited line is written back as the exact saved string, even if it was
                    // not valid JSON; only changed lines are serialized again.
                    for (int i = 0; i < 4; ++i)
                        output.func_74778_a("Text" + (i + 1), Objects.equals(field_145915_a[i], original[i])
                            ? saved.func_74779_i("Text" + (i + 1))
                            : ITextComponent.Serializer.func_150696_a(field_145915_a[i]));
                    func_174880_d().func_179670_b(output);
                    // Extra data is written if it was saved before or has gained entries since,
                    // and the copy keeps later changes out of the output.
                    if (saved.func_150297_b("ForgeData", 10) || custom != null && !custom.func_82582_d())
                        output.func_74782_a("ForgeData", getTileData().func_74737_b());
                    // Capability data is copied back unchanged from what was saved.
                    if (saved.func_150297_b("ForgeCaps", 10))
                        output.func_74782_a("ForgeCaps", saved.func_74781_a("ForgeCaps").func_74737_b());
                    return output;
                }
            };
            sign.func_145834_a(this);
            sign.func_174878_a(cell.pos);
            sign.func_174880_d().func_179668_a(saved);
            // Merges the saved extra data into the lazily created compound, so later edits start
            // from it.
            if (saved.func_150297_b("ForgeData", 10))
                sign.getTileData().func_179237_a(saved.func_74775_l("ForgeData"));
            for (int i = 0; i < 4; ++i)
            {
                String json = saved.func_74779_i("Text" + (i + 1));
                try
                {
                    // A line that is not valid JSON is kept as plain text of the raw string, and a
                    // null parse result becomes empty text.
                    sign.field_145915_a[i] = ITextComponent.Serializer.func_150699_a(json);
                }
                catch (JsonParseException invalid)
                {
                    sign.field_145915_a[i] = new TextComponentString(json);
                }
                if (sign.field_145915_a[i] == null)
                    sign.field_145915_a[i] = new TextComponentString("");
                // A copy is stored so edits made in place to the live component still count as
                // changes.
                original[i] = sign.field_145915_a[i].func_150259_f();
            }
            return sign;
        }
        return BuildingBlockCompat.createTile(cell, null, saved);
    }

    /** On the client, lets the proxy prepare the rendering of this vehicle's blocks. */
    private void prepareForeignVisuals()
    {
        if (parent.field_72995_K && EvmeVel.proxy != null)
            EvmeVel.proxy.vehicleBuildingVisuals(this);
    }

    /**
     * Keeps the current scope and whether it is explicit.
     */
    public void update(VehicleStructure next) { update(next, couplerScope, couplerScopeExplicit); }
    /**
     * Makes the given scope explicit, so it is validated before and after the change.
     */
    public void update(VehicleStructure next, CouplerScope scope) { update(next, scope, true); }

    private void update(VehicleStructure next, CouplerScope scope, boolean explicit)
    {
        // This validation runs before any field changes, so a rejected scope leaves the world as
        // it was.
        if (explicit)
            next.requireCouplerScope(scope);
        couplerScope = scope;
        couplerScopeExplicit = explicit;
        localLight.invalidate();
        // The previous structure is kept to pass its components on and to compare each cell's old
        // state and tile data.
        VehicleStructure before = structure;
        structure = next;
        next.componentView(this, explicit);
        next.inheritComponents(before);
        // One bump covers every tile dropped because its cell vanished or lost its tile data.
        if (tiles.keySet().stream().anyMatch(pos -> next.at(pos) == null || !next.at(pos).hasTileData()))
            tileRevision++;
        tiles.keySet().removeIf(pos -> next.at(pos) == null || !next.at(pos).hasTileData());
        for (VehicleStructure.Cell cell : next.cells)
        {
            if (!cell.hasTileData()) continue;
            VehicleStructure.Cell old = before.at(cell.pos);
            if (old != null && old.state != cell.state) tileRevision++;
            // A tile is reused only when the block, the tile data and a loaded tile all match.
            // Example: a changed state on the same block with the same data bumps the revision
            // once but keeps the tile.
            if (old != null && old.state.func_177230_c() == cell.state.func_177230_c()
                && old.sameTileData(cell) && tiles.containsKey(cell.pos)) continue;
            // The tile is recreated otherwise; a cell whose earlier load failed has no entry and
            // is retried on every update.
            tiles.remove(cell.pos);
            tileRevision++;
            try
            {
                TileEntity tile = localTile(cell);
                requireSupportedTile(tile);
                if (tile != null)
                {
                    tile.func_145834_a(this);
                    tiles.put(cell.pos, tile);
                }
            }
            catch (RuntimeException | LinkageError error)
            {
                if (error instanceof RetainedCoupler) throw (RetainedCoupler) error;
                VehicleCompatibility.warn(cell.state.func_177230_c(), "local tile update", error);
            }
        }
        // Runs only after the new tiles are loaded, because claimed cells are judged by them.
        if (couplerScopeExplicit)
            requireCouplerScope();
        prepareForeignVisuals();
    }

    @Override protected IChunkProvider func_72970_h()
    {
        return new IChunkProvider()
        {
            // The loaded-chunk lookup returns only cached snapshots, while the providing lookup
            // creates and caches one.
            @Override public Chunk func_186026_b(int x, int z) { return chunks.get(chunkKey(x, z)); }
            @Override public Chunk func_186025_d(int x, int z)
            {
                return chunks.computeIfAbsent(chunkKey(x, z),
                    k -> snapshotChunk(x, z));
            }
            // Reports no unloading work, a fixed description, and every chunk as generated.
            @Override public boolean func_73156_b() { return false; }
            @Override public String func_73148_d() { return "Vehicle local storage"; }
            @Override public boolean func_191062_e(int x, int z) { return true; }
        };
    }

    /** A read-only {@link Chunk} view whose valid coordinates are the vehicle components. */
    private Chunk snapshotChunk(int x, int z)
    {
        // Walks up through nested vehicle worlds to the first non-vehicle world, which each chunk
        // is built against.
        World physical = parent;
        while (physical instanceof VehicleWorld) physical = ((VehicleWorld) physical).parent;
        return new Chunk(physical, x, z)
        {
            @Override public IBlockState func_177435_g(BlockPos pos) { return VehicleWorld.this.func_180495_p(pos); }
            @Override public IBlockState func_186032_a(int bx, int by, int bz)
            {
                // Rebuilds an absolute position from the chunk coordinates. Example: chunk x -1
                // with bx 3 gives -16 | 3 = -13.
                return func_177435_g(new BlockPos(field_76635_g << 4 | bx & 15, by, field_76647_h << 4 | bz & 15));
            }
            @Override public TileEntity func_177424_a(BlockPos pos, Chunk.EnumCreateEntityType type)
            { return VehicleWorld.this.func_175625_s(pos); }
            // Writes return null or do nothing, so the snapshot never changes the structure.
            @Override public IBlockState func_177436_a(BlockPos pos, IBlockState state) { return null; }
            @Override public void func_150813_a(TileEntity tile) {}
            @Override public void func_177426_a(BlockPos pos, TileEntity tile) {}
            @Override public void func_177425_e(BlockPos pos) {}
            @Override public void func_76631_c() {}
            @Override public void func_76623_d() {}
            @Override public void func_76630_e() {}
        };
    }
    /**
     * Puts x in the high 32 bits and the masked z in the low 32 bits, so the XOR gives each pair
     * its own key. Example: x 1, z -1 gives 0x1FFFFFFFF.
     */
    private static long chunkKey(int x, int z) { return (long) x << 32 ^ z & 0xffffffffL; }

    /** Every position counts as loaded in the vehicle's local view. */
    @Override protected boolean func_175680_a(int x, int z, boolean allowEmpty) { return true; }
    @Override public boolean func_175667_e(BlockPos pos) { return true; }
    @Override public boolean func_175668_a(BlockPos pos, boolean allowEmpty) { return true; }

    /**
     * Positions outside the structure read as air, and non-propulsion cells return their stored
     * state.
     */
    @Override public IBlockState func_180495_p(BlockPos pos)
    {
        VehicleStructure.Cell c = structure.at(pos);
        if (c == null) return Blocks.field_150350_a.func_176223_P();
        if (!(c.state.func_177230_c() instanceof BlockPropulsionLight))
            return c.state;
        if (!structure.isActive(pos))
            return c.state.func_177226_a(BlockPropulsionLight.POWERED, false)
                .func_177226_a(BlockPropulsionLight.PARTICLES, false);
        TileEntityRedstoneLight light = channelPropulsion(pos);
        // A lift follows hover, and a light without a channel follows propulsionLevel. With signal
        // brightness, the possibly inverted channel level must exceed 0; otherwise the level being
        // above 0 is flipped by the inversion flag. Example: no signal brightness, inverted, level
        // 0 gives powered.
        boolean powered = VehicleFlight.lift(c.state.func_177230_c()) ? hover : light == null
            ? propulsionLevel > 0 : light.isSignalBrightness()
                ? (light.isRedstoneInverted() ? 15 - light.getChannelLevel() : light.getChannelLevel()) > 0
                : light.getChannelLevel() > 0 != light.isRedstoneInverted();
        // Unless a channel drives it while propulsion is off, a non-lift light is forced off when
        // VehicleFlight.opposes is false.
        if (!VehicleFlight.lift(c.state.func_177230_c()) && (light == null || propulsionLevel > 0)
            && !VehicleFlight.opposes(c.state, propulsionMotion))
            powered = false;
        // Particles are always off in the local view.
        return c.state.func_177226_a(BlockPropulsionLight.POWERED, powered)
            .func_177226_a(BlockPropulsionLight.PARTICLES, false);
    }

    @Override public TileEntity func_175625_s(BlockPos pos) { return tiles.get(pos); }
    /**
     * Every block write is refused, and tile placement and removal are ignored.
     */
    @Override public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) { return false; }
    @Override public void func_175690_a(BlockPos pos, TileEntity tile) {}
    @Override public void func_175713_t(BlockPos pos) {}
    /**
     * Only reacts for the tile actually held at that position. An inventory or hex tank also tells
     * the craft its payload changed, and then the control listener runs.
     */
    @Override public void func_175646_b(BlockPos pos, TileEntity tile)
    {
        if (tile != null && tiles.get(pos) == tile)
        {
            if (craft != null && (tile instanceof IInventory || tile instanceof TileEntityHexTank))
                craft.flightPayloadChanged();
            controlChanged(pos);
        }
    }
    @Override public void func_175666_e(BlockPos pos, Block block) {}

    /**
     * Positions inside the world's valid bounds answer from the local state; any other position
     * returns the caller's fallback.
     */
    @Override public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean fallback)
    {
        return func_175701_a(pos) ? func_180495_p(pos).isSideSolid(this, pos, side) : fallback;
    }

    /**
     * Reads opacity from this world's state, so a propulsion light's computed powered state
     * applies.
     */
    public int getBlockLightOpacity(BlockPos pos)
    {
        return func_180495_p(pos).getLightOpacity(this, pos);
    }

    /**
     * Passes an immutable copy, so listeners can keep the position even when the caller's is
     * mutable.
     */
    private void controlChanged(BlockPos pos)
    {
        if (controlUpdates != null)
            controlUpdates.accept(pos.func_185334_h());
    }

    @Override public void func_184138_a(BlockPos pos, IBlockState old, IBlockState now, int flags)
    {
        controlChanged(pos);
    }
    @Override public void func_175704_b(BlockPos from, BlockPos to) {}

    /**
     * Any light check only marks the local light stale and reports no work done.
     */
    @Override public boolean func_175664_x(BlockPos pos)
    {
        localLight.invalidate();
        return false;
    }

    /**
     * Only block light changes mark the local light stale.
     */
    @Override public boolean func_180500_c(EnumSkyBlock type, BlockPos pos)
    {
        if (type == EnumSkyBlock.BLOCK) localLight.invalidate();
        return false;
    }
    @Override public void func_175653_a(EnumSkyBlock type, BlockPos pos, int value) {}
    /**
     * Reads the parent at the physical position, or 0 when that chunk is not loaded there.
     */
    @Override public int func_175699_k(BlockPos pos)
    {
        return loadedParent(pos, 0, parent::func_175699_k);
    }

    /**
     * Only parent light is read here; the vehicle's own sources enter through the combined and
     * typed light methods.
     */
    @Override public int func_175721_c(BlockPos pos, boolean neighbors)
    {
        return neighbors ? neighborLight(pos, at -> func_175721_c(at, false))
            : loadedParent(pos, 0, absolute -> parent.func_175721_c(absolute, false));
    }

    /** Like vanilla, takes the brightest non-downward neighbour where the parent block uses neighbour brightness. */
    private int neighborLight(BlockPos pos, ToIntFunction<BlockPos> read)
    {
        if (loadedParent(pos, false, absolute -> parent.func_180495_p(absolute).func_185916_f()))
        {
            int light = 0;
            for (EnumFacing face : EnumFacing.field_82609_l)
                if (face != EnumFacing.DOWN)
                    light = Math.max(light, read.applyAsInt(pos.func_177972_a(face)));
            return light;
        }
        return read.applyAsInt(pos);
    }

    /**
     * Sky light is 0 when the provider has no sky; otherwise the typed lookup runs, with
     * neighbours where the parent block asks for them.
     */
    public int func_175705_a(EnumSkyBlock type, BlockPos pos)
    {
        return type == EnumSkyBlock.SKY && !field_73011_w.func_191066_m() ? 0
            : neighborLight(pos, at -> func_175642_b(type, at));
    }

    @Override public boolean func_175678_i(BlockPos pos)
    {
        return loadedParent(pos, false, parent::func_175678_i);
    }

    /**
     * NaN never equals a position, so the first call with a craft fills the cache.
     */
    private double lightX = Double.NaN;
    private double lightY;
    private double lightZ;
    private double lightCos;
    private double lightSin;
    private double lightPivotX;
    private double lightPivotZ;
    private float lightYaw;
    private VehicleStructure lightStructure;

    /**
     * Without a craft the origin offset is added. With one, the position is rotated by yaw alone
     * around the structure's half bounds, even when the craft is articulated.
     */
    private BlockPos physical(BlockPos pos)
    {
        if (craft == null)
            return origin.func_177971_a(pos);
        // The yaw-only transform is cached until the structure or the craft's position or yaw changes.
        if (lightStructure != structure || lightX != craft.field_70165_t || lightY != craft.field_70163_u
            || lightZ != craft.field_70161_v || lightYaw != craft.field_70177_z)
        {
            lightStructure = structure;
            lightX = craft.field_70165_t;
            lightY = craft.field_70163_u;
            lightZ = craft.field_70161_v;
            lightYaw = craft.field_70177_z;
            double radians = Math.toRadians(lightYaw);
            lightCos = Math.cos(radians);
            lightSin = Math.sin(radians);
            lightPivotX = structure.bounds.field_72336_d / 2.0;
            lightPivotZ = structure.bounds.field_72334_f / 2.0;
        }
        double x = pos.func_177958_n() + .5 - lightPivotX;
        double z = pos.func_177952_p() + .5 - lightPivotZ;
        // The block centre is rotated and then floored. Example: craft at (10, 64, 20), yaw 0 and
        // pivot (2, 1) map local (0, 0, 0) to (10.5, 64.5, 20.5), which is block (10, 64, 20).
        return new BlockPos(lightX + lightPivotX + lightCos * x - lightSin * z,
            lightY + pos.func_177956_o() + .5, lightZ + lightPivotZ + lightSin * x + lightCos * z);
    }

    /**
     * Returns the fallback when the parent has no loaded block at the physical position.
     */
    private <T> T loadedParent(BlockPos pos, T fallback, Function<BlockPos, T> read)
    {
        BlockPos absolute = physical(pos);
        return parent.func_175667_e(absolute) ? read.apply(absolute) : fallback;
    }

    @Override public int func_175626_b(BlockPos pos, int minimum)
    {
        BlockPos absolute = physical(pos);
        int combined = 0;
        // The proxy computes the parent's packed light when it is present, and the shared helper
        // when it is not; unloaded positions start from 0. Example: local light 12 raises block
        // light 0x50 to 0xC0.
        if (parent.func_175667_e(absolute))
            combined = EvmeVel.proxy == null
                ? CommonProxy.sharedVehicleCombinedLight(parent, absolute, minimum)
                : EvmeVel.proxy.vehicleCombinedLight(
                    parent, absolute, minimum);
        // Sky light comes from the parent world; block light is raised to the vehicle's own sources.
        return combined & 0xffff0000 | Math.max(combined & 0x0000ffff,
            Math.max(minimum, localLight.at(pos)) << 4);
    }

    /**
     * Block light takes the brighter of the parent and the vehicle's sources; sky light comes only
     * from the parent.
     */
    @Override public int func_175642_b(EnumSkyBlock type, BlockPos pos)
    {
        int parentLight = loadedParent(pos, 0, absolute -> parent.func_175642_b(type, absolute));
        return type == EnumSkyBlock.BLOCK
            ? Math.max(parentLight, localLight.at(pos)) : parentLight;
    }

    /**
     * Biome comes from the parent at the physical position.
     */
    @Override public Biome func_180494_b(BlockPos pos)
    {
        return parent.func_180494_b(physical(pos));
    }

    /**
     * Total world time and day time always come from the parent, so tiles tick against the real
     * world's clock.
     */
    @Override public long func_82737_E() { return parent.func_82737_E(); }
    @Override public long func_72820_D() { return parent.func_72820_D(); }
}
