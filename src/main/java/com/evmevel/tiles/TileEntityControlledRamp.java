/*
 * Holds the state of one cell of a deployed ramp and turns it into tread boxes for drawing and
 * collision. A controller drives it through setHalfOffsets, move and setBeltDistance; each of
 * these bumps renderRevision and calls func_70296_d, and sync also sends a block update. pose
 * blends the stored start pose toward the open or closed target by elapsed ticks. geometry and
 * boxes rebuild boxes per origin from that pose and cache them only while the part is settled. The
 * saved tag also keeps the replaced block and the source tile tags, so restoreSource can put them
 * back, and the same tag is the client update payload.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.RampCopyData;
import com.evmevel.ramp.EscalatorGeometry;
import com.evmevel.ramp.RampGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.network.NetworkManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/**
 * One cell of a deployed ramp. It keeps the block it replaced (its source) and draws the treads of
 * its origins at the pose its controller last published.
 */
public class TileEntityControlledRamp extends TileEntity {
    /** The controller that owns this part. */
    public BlockPos controller = BlockPos.field_177992_a;
    /** The block this cell replaced; restored by the controller on retraction. */
    public IBlockState source = Blocks.field_150350_a.func_176223_P();
    /** What this cell held before the ramp took it: the source itself, or air above it. */
    public IBlockState replaced = Blocks.field_150350_a.func_176223_P();
    /** Saved tile data of replaced sources, by source position. */
    public final Map<BlockPos, NBTTagCompound> sourceTileTags = new HashMap<BlockPos, NBTTagCompound>();
    /** Source positions whose treads this cell shows. */
    public final List<BlockPos> origins = new ArrayList<BlockPos>();
    /**
     * Layout settings copied from the controller. length falls back to 1 and treadPixels to 8, the
     * same defaults func_145839_a uses when a key is missing. A nonzero escalator switches
     * geometryUncached to escalator treads and makes hasStationaryTop false.
     */
    public int row, length = 1, sourceY, treadPixels = 8, interpolation, travelAxis, speed = 1, escalator;
    /**
     * Passed unchanged to the tread builders; loading falls back to 0.0 and 1.0 when the keys are
     * absent.
     */
    public double low = 0.0, high = 1.0;
    /**
     * elevator makes geometryUncached build one tread per origin instead of treadCount steps. moat
     * only counts as native geometry when moatGeometryRevision is also positive.
     */
    public boolean extendSegments, elevator, moat, verticalLayout, verticalMoatSources, vehicleFrozen;
    public int moatGeometryRevision;
    /**
     * Incremented by changed and by each load, so a reader can compare it to notice new state; it
     * is never written to the tag.
     */
    public long renderRevision;
    /** Offsets of the first and last tread of the run, in half blocks. */
    private int startHalf, endHalf;
    /**
     * open picks the target pose, 1.0 when true and 0.0 when false; with moving false the part
     * simply rests at from.
     */
    private boolean open, moving;
    private double from;
    private long startTick;
    /**
     * Kept at least 1 by both move and loading.
     */
    private int duration = 1;
    private double beltDistance;

    /**
     * Each cache is paired with the key it was built from. Because the key holds the pose and
     * every layout input, any setting change misses the cache without explicit clearing.
     */
    private List<Object> geometryKey;
    private List<RampGeometry.Box> geometryCache;
    private List<Object> boxesKey;
    private List<AxisAlignedBB> boxesCache;

    public boolean belongsTo(BlockPos owner) {
        // Null on either side gives false rather than throwing.
        return owner != null && controller != null && controller.equals(owner);
    }

    /**
     * Stored in half blocks and halved when used, so start 3 and end 7 become 1.5 and 3.5 block
     * offsets.
     */
    public void setHalfOffsets(int start, int end) {
        startHalf = start;
        endHalf = end;
        changed();
    }

    /**
     * Starts or settles motion: moving parts travel from pose from toward open (1) or closed (0)
     * over duration ticks counted from start; settled parts rest at from.
     */
    public void move(boolean open, double from, long start, int duration, boolean moving) {
        this.open = open;
        // The start pose is clamped to [0, 1], so 1.3 is stored as 1.0 and -0.2 as 0.0.
        this.from = Math.max(0.0, Math.min(1.0, from));
        this.startTick = start;
        this.duration = Math.max(1, duration);
        this.moving = moving;
        changed();
    }

    public void setBeltDistance(double distance) {
        // Only a real change bumps renderRevision, so repeating the same distance every tick
        // causes no redraw or save.
        if (distance != beltDistance) {
            beltDistance = distance;
            changed();
        }
    }

    public double beltDistance(double partial) {
        // The partial tick is ignored; the belt distance is whatever the controller last set.
        return beltDistance;
    }

    public double pose(double partial) {
        // A settled part returns from whatever the time.
        if (!moving) return from;
        // Without field_145850_b, now equals startTick, so the elapsed time is just the partial
        // tick.
        long now = field_145850_b == null ? startTick : field_145850_b.func_82737_E();
        // Example: from 0.0, opening, startTick 100, now 110, partial 0.5 gives 10.5 elapsed ticks
        // out of duration toward target 1.0.
        return ControllerPlatform.pose(from, open ? 1.0 : 0.0, now - startTick + partial, duration);
    }

    public boolean isMoving() {
        // True only while moving is set and the pose at partial 0 is more than 1e-8 from the
        // target. Once the pose reaches the target, the part counts as settled even if moving is
        // still set, and the caches may fill.
        return moving && Math.abs(pose(0.0) - (open ? 1.0 : 0.0)) > 1.0E-8;
    }

    /** The top of a settled, retracted or flat part stands still, so riders may rest on it. */
    public boolean hasStationaryTop() {
        // Escalator cells never count as stationary, because their belt keeps running.
        return !isMoving() && escalator == 0;
    }

    public boolean usesNativeMoatGeometry() {
        return moat && moatGeometryRevision > 0;
    }

    /** Asks the controller to look at its parts again, after a neighbour or block event. */
    public void recoverOnEvent() {
        // Returns early without field_145850_b, when field_72995_K is set, or when the cell has no
        // controller or no origins.
        if (field_145850_b == null || field_145850_b.field_72995_K || controller == null || origins.isEmpty()) return;
        // When func_175667_e is false for the controller position, nothing is decided and the part
        // is left in place.
        if (!field_145850_b.func_175667_e(controller)) return;
        TileEntity owner = field_145850_b.func_175625_s(controller);
        // Restores when the controller position holds some other tile, or a controller whose owns
        // check rejects this cell.
        if (!(owner instanceof TileEntityRampController) || !((TileEntityRampController) owner).owns(this)) {
            // An orphaned part gives its source back.
            restoreSource();
        }
    }

    /** Puts the replaced block (and its tile data) back at this cell. */
    public void restoreSource() {
        if (field_145850_b == null) return;
        BlockPos pos = field_174879_c;
        // A null replaced state puts air back.
        IBlockState state = replaced == null ? Blocks.field_150350_a.func_176223_P() : replaced;
        // The tile data is looked up under this cell's own position only, not under its origins.
        NBTTagCompound tag = sourceTileTags.get(pos);
        field_145850_b.func_175713_t(pos);
        field_145850_b.func_180501_a(pos, state, 3);
        if (tag != null) {
            TileEntity restored = field_145850_b.func_175625_s(pos);
            if (restored != null) {
                // The stored tag is copied and its x, y, z are overwritten, so the restored tile
                // loads at this cell and the map entry stays unchanged.
                NBTTagCompound copy = tag.func_74737_b();
                copy.func_74768_a("x", pos.func_177958_n());
                copy.func_74768_a("y", pos.func_177956_o());
                copy.func_74768_a("z", pos.func_177952_p());
                restored.func_145839_a(copy);
                restored.func_70296_d();
            }
        }
    }

    /** The saved state of a source; this cell's own source for its own position. */
    public IBlockState sourceState(BlockPos pos) {
        // Only other positions are looked up. If such a position holds another cell of the same
        // controller, that cell's replaced state is returned, not its source.
        if (pos != null && !pos.equals(field_174879_c) && field_145850_b != null) {
            TileEntity other = field_145850_b.func_175625_s(pos);
            if (other instanceof TileEntityControlledRamp && other != this && ((TileEntityControlledRamp) other).belongsTo(controller)) {
                return ((TileEntityControlledRamp) other).replaced;
            }
        }
        // All other cases fall back to this cell's source, or air when it is null.
        return source == null ? Blocks.field_150350_a.func_176223_P() : source;
    }

    private EnumFacing facing() {
        if (field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            // NORTH is used when there is no field_145850_b or the block here is not a
            // BlockVandorDirectional.
            if (state.func_177230_c() instanceof BlockVandorDirectional) {
                return state.func_177229_b(BlockVandorDirectional.FACING);
            }
        }
        return EnumFacing.NORTH;
    }

    static RampGeometry.Direction direction(EnumFacing facing) {
        // UP and DOWN also fall through to NORTH.
        switch (facing) {
            case SOUTH: return RampGeometry.Direction.SOUTH;
            case WEST: return RampGeometry.Direction.WEST;
            case EAST: return RampGeometry.Direction.EAST;
            default: return RampGeometry.Direction.NORTH;
        }
    }

    private List<Object> key(EnumFacing facing, double pose) {
        // origins is copied, so a stored key does not change when the live list is edited later.
        return Arrays.<Object>asList(facing, pose, new ArrayList<BlockPos>(origins), row, length, sourceY, treadPixels,
                interpolation, travelAxis, speed, escalator, low, high, extendSegments, elevator, moat,
                verticalLayout, startHalf, endHalf, beltDistance, field_174879_c);
    }

    /** The cell-local tread boxes at a partial tick; a settled pose reuses one list. */
    public List<RampGeometry.Box> geometry(double partial) {
        EnumFacing facing = facing();
        double pose = pose(partial);
        List<Object> key = key(facing, pose);
        // A moving part rebuilds on every call, since its pose changes between frames.
        if (geometryCache != null && !isMoving() && key.equals(geometryKey)) return geometryCache;
        // The list is unmodifiable because the same instance may be handed to several callers from
        // the cache.
        List<RampGeometry.Box> built = Collections.unmodifiableList(geometryUncached(facing, pose));
        if (!isMoving()) {
            geometryKey = key;
            geometryCache = built;
        }
        return built;
    }

    private List<RampGeometry.Box> geometryUncached(EnumFacing facing, double pose) {
        List<RampGeometry.Box> result = new ArrayList<RampGeometry.Box>();
        RampGeometry.Direction direction = direction(facing);
        BlockPos pos = field_174879_c;
        int x = pos.func_177958_n(), y = pos.func_177956_o(), z = pos.func_177952_p();
        // Half-block offsets are turned into blocks here, for example endHalf 5 becomes 2.5.
        double start = startHalf / 2.0, end = endHalf / 2.0;
        // Elevators use a single tread; other ramps use the count ControllerPlatform derives from
        // treadPixels.
        int steps = elevator ? 1 : ControllerPlatform.treadCount(treadPixels);
        for (BlockPos origin : origins) {
            int ox = origin.func_177958_n(), oy = origin.func_177956_o(), oz = origin.func_177952_p();
            List<RampGeometry.Box> world = new ArrayList<RampGeometry.Box>();
            if (escalator != 0) {
                // Escalator treads depend on beltDistance and the end offset, not on the pose.
                world.addAll(EscalatorGeometry.treads(direction, ox, oy, oz, low, high, row, length, treadPixels, end,
                        beltDistance, interpolation));
            } else {
                // A tread at one pose: the swept box from that pose to itself.
                for (int step = 0; step < steps; step++) {
                    world.add(RampGeometry.movingTread(direction, ox, oy, oz, low, high, row, length, start, end,
                            treadPixels, step, pose, pose, elevator, travelAxis, false, speed == 0, interpolation));
                }
            }
            for (RampGeometry.Box box : world) {
                // World boxes are clipped to this cell and become cell-relative. A null result
                // means the box misses the cell and is dropped.
                RampGeometry.Box local = RampGeometry.clip(box, x, y, z);
                // Boxes equal to ones already kept, for example from overlapping origins, are
                // added only once.
                if (local != null && !result.contains(local)) result.add(local);
            }
        }
        return result;
    }

    /** Collision boxes of this cell, relative to the cell. */
    public List<AxisAlignedBB> boxes(double partial) {
        EnumFacing facing = facing();
        double pose = pose(partial);
        List<Object> key = key(facing, pose);
        // boxes keeps its own cache under the same key rule, so a settled cell converts geometry
        // to AxisAlignedBB once per key.
        if (boxesCache != null && !isMoving() && key.equals(boxesKey)) return boxesCache;
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        // This call may itself be served from the geometry cache.
        for (RampGeometry.Box box : geometry(partial)) {
            result.add(new AxisAlignedBB(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        }
        result = Collections.unmodifiableList(result);
        if (!isMoving()) {
            boxesKey = key;
            boxesCache = result;
        }
        return result;
    }

    private double offset(RampGeometry.Box box, double partial) {
        RampGeometry.Direction direction = direction(facing());
        // Finds which tread segment the box belongs to, then the pixel offset of that segment at
        // the current pose.
        int step = RampGeometry.segmentAtPixels(direction, box, treadPixels, elevator);
        return ControllerPlatform.offsetPixels(row, step, length, treadPixels, startHalf / 2.0, endHalf / 2.0,
                pose(partial), elevator, speed == 0, interpolation);
    }

    public double sideTextureV(RampGeometry.Box box, double boxY, double partial) {
        // Only sideways travel (travelAxis 0) shifts V; the last argument is true when boxY is the
        // top of the box.
        return ControllerPlatform.sideTextureV(field_174879_c.func_177956_o(), boxY, sourceY,
                travelAxis == 0 ? offset(box, partial) : 0.0, boxY == box.maxY);
    }

    /** Texture shift of a box: sideways travel moves U, vertical travel moves V. */
    public double[] textureShift(RampGeometry.Box box, double partial) {
        double offset = offset(box, partial);
        // Example: travelAxis 0 with an offset of 3 gives {0.0, 3.0}; any other axis gives {3.0,
        // 0.0}.
        return travelAxis == 0 ? new double[] {0.0, offset} : new double[] {offset, 0.0};
    }

    public SourceMaterial sourceMaterial(RampGeometry.Box box, double partial) {
        NBTTagCompound tag = sourceTileTags.get(field_174879_c);
        // Falls back to the first origin's saved tile data when none is saved under this cell's
        // position.
        if (tag == null && !origins.isEmpty()) tag = sourceTileTags.get(origins.get(0));
        return new SourceMaterial(source, tag);
    }

    public int sourceHousing(RampGeometry.Box box, double partial, EnumFacing normal) {
        return sourceMaterial(box, partial).texture(normal);
    }

    /** Per-face housing textures a source carried, -1 where it used its own model. */
    public static final class SourceMaterial {
        public final IBlockState state;
        /**
         * Indexed by func_176745_a of the face; -1 marks a face with no stored texture.
         */
        private final int[] faces = {-1, -1, -1, -1, -1, -1};

        private final NBTTagCompound tag;

        public SourceMaterial(IBlockState state, NBTTagCompound tag) {
            this.state = state;
            this.tag = tag;
            // NBT type 11 is an int array. At most six entries are copied; a four-entry array
            // leaves faces 4 and 5 at -1.
            if (tag != null && tag.func_150297_b("FaceTextures", 11)) {
                int[] stored = tag.func_74759_k("FaceTextures");
                for (int i = 0; i < Math.min(6, stored.length); i++) faces[i] = stored[i];
            }
        }

        public int texture(EnumFacing face) {
            return faces[face.func_176745_a()];
        }

        /** Stairs whose housing layout is Stretch map their sides once over the whole box height. */
        public boolean stretchSides() {
            // Gives false before any settings are parsed unless the state's block is
            // BlockProgrammableStairs and a tag is present.
            return state != null && state.func_177230_c() instanceof com.evmevel.blocks.BlockProgrammableStairs && tag != null
                    && com.evmevel.persistence.HousingSettings.read(new com.evmevel.persistence.NbtPrimitiveData(tag), 0, true,
                            ScreenHousingTextures::canonicalChoice, ScreenHousingTextures::validChoice).layout()
                            == com.evmevel.render.TextureLayoutMode.STRETCH;
        }
    }

    private void changed() {
        // Every setter goes through here, so renderRevision grows with each change and
        // func_70296_d is called.
        renderRevision++;
        func_70296_d();
    }

    /** Pushes this part's state to clients. */
    public void sync() {
        changed();
        // The update is sent only when field_72995_K is false, passing the current state as both
        // old and new.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    private static NBTTagCompound at(BlockPos pos) {
        // Upper-case X, Y, Z keys, read back through TileEntityRampController.position;
        // restoreSource's tile copies use lower-case keys instead.
        NBTTagCompound entry = new NBTTagCompound();
        entry.func_74768_a("X", pos.func_177958_n());
        entry.func_74768_a("Y", pos.func_177956_o());
        entry.func_74768_a("Z", pos.func_177952_p());
        return entry;
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        // Positions are stored as single longs from func_177986_g and decoded with func_177969_a
        // on load.
        tag.func_74772_a(RampCopyData.ORIGIN, field_174879_c.func_177986_g());
        tag.func_74772_a("Controller", controller.func_177986_g());
        // A null source or replaced state is left out. On load, a missing Source becomes air and a
        // missing Replaced copies source.
        if (source != null) tag.func_74782_a("Source", NBTUtil.func_190009_a(new NBTTagCompound(), source));
        if (replaced != null) tag.func_74782_a("Replaced", NBTUtil.func_190009_a(new NBTTagCompound(), replaced));
        NBTTagList list = new NBTTagList();
        for (BlockPos origin : origins) list.func_74742_a(at(origin));
        tag.func_74782_a("Origins", list);
        NBTTagList tiles = new NBTTagList();
        for (Map.Entry<BlockPos, NBTTagCompound> entry : sourceTileTags.entrySet()) {
            NBTTagCompound item = at(entry.getKey());
            // The tile tag is copied, so the saved tag does not share structure with the live map.
            item.func_74782_a("Tile", entry.getValue().func_74737_b());
            tiles.func_74742_a(item);
        }
        tag.func_74782_a("RampSourceTiles", tiles);
        tag.func_74768_a("Row", row);
        tag.func_74768_a("Length", length);
        tag.func_74768_a("SourceY", sourceY);
        tag.func_74768_a("TreadPixels", treadPixels);
        tag.func_74768_a("RampInterpolation", interpolation);
        tag.func_74768_a("TravelAxis", travelAxis);
        tag.func_74768_a("SpeedMode", speed);
        tag.func_74768_a("EscalatorMode", escalator);
        tag.func_74780_a("Low", low);
        tag.func_74780_a("High", high);
        tag.func_74757_a("ExtendSegments", extendSegments);
        tag.func_74757_a("Elevator", elevator);
        tag.func_74757_a("MoatMode", moat);
        tag.func_74757_a("RampVerticalLayout", verticalLayout);
        tag.func_74757_a("MoatVerticalSources", verticalMoatSources);
        tag.func_74757_a("VehicleRampFrozen", vehicleFrozen);
        tag.func_74768_a("MoatGeometryRevision", moatGeometryRevision);
        tag.func_74768_a("StartOffsetHalfSteps", startHalf);
        tag.func_74768_a("EndOffsetHalfSteps", endHalf);
        // Motion fields are saved, so a part loaded mid-move resumes from the same start tick and
        // duration.
        tag.func_74757_a("Open", open);
        tag.func_74757_a("Moving", moving);
        tag.func_74780_a("StartPose", from);
        tag.func_74772_a("StartTick", startTick);
        tag.func_74768_a("Duration", duration);
        tag.func_74780_a("EscalatorDistance", beltDistance);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // Every position read below is offset by this shift, including sourceY's Y component:
        // shift Y 5 and SourceY 60 load as 65.
        BlockPos shift = TileEntityRampController.journalShift(tag);
        controller = BlockPos.func_177969_a(tag.func_74763_f("Controller")).func_177971_a(shift);
        source = tag.func_150297_b("Source", 10) ? NBTUtil.func_190008_d(tag.func_74775_l("Source")) : Blocks.field_150350_a.func_176223_P();
        replaced = tag.func_150297_b("Replaced", 10) ? NBTUtil.func_190008_d(tag.func_74775_l("Replaced")) : source;
        origins.clear();
        NBTTagList list = tag.func_150295_c("Origins", 10);
        // Origins and tile data are cleared first, so reloading the same tile, for example from an
        // update packet, replaces entries instead of adding to them.
        for (int i = 0; i < list.func_74745_c(); i++) origins.add(TileEntityRampController.position(list.func_150305_b(i), shift));
        sourceTileTags.clear();
        NBTTagList tiles = tag.func_150295_c("RampSourceTiles", 10);
        for (int i = 0; i < tiles.func_74745_c(); i++) {
            NBTTagCompound item = tiles.func_150305_b(i);
            sourceTileTags.put(TileEntityRampController.position(item, shift), item.func_74775_l("Tile").func_74737_b());
        }
        row = tag.func_74762_e("Row");
        length = tag.func_74764_b("Length") ? Math.max(1, tag.func_74762_e("Length")) : 1;
        sourceY = tag.func_74762_e("SourceY") + shift.func_177956_o();
        treadPixels = tag.func_74764_b("TreadPixels") ? tag.func_74762_e("TreadPixels") : 8;
        // A stored value that validTreadPixels rejects is replaced by 8, as if the key were
        // missing.
        if (!ControllerPlatform.validTreadPixels(treadPixels)) treadPixels = 8;
        interpolation = tag.func_74762_e("RampInterpolation");
        travelAxis = tag.func_74762_e("TravelAxis");
        speed = tag.func_74764_b("SpeedMode") ? tag.func_74762_e("SpeedMode") : 1;
        escalator = tag.func_74762_e("EscalatorMode");
        low = tag.func_74764_b("Low") ? tag.func_74769_h("Low") : 0.0;
        high = tag.func_74764_b("High") ? tag.func_74769_h("High") : 1.0;
        extendSegments = tag.func_74767_n("ExtendSegments");
        elevator = tag.func_74767_n("Elevator");
        moat = tag.func_74767_n("MoatMode");
        verticalLayout = tag.func_74767_n("RampVerticalLayout");
        verticalMoatSources = tag.func_74767_n("MoatVerticalSources");
        vehicleFrozen = tag.func_74767_n("VehicleRampFrozen");
        moatGeometryRevision = tag.func_74762_e("MoatGeometryRevision");
        startHalf = tag.func_74762_e("StartOffsetHalfSteps");
        endHalf = tag.func_74762_e("EndOffsetHalfSteps");
        open = tag.func_74767_n("Open");
        moving = tag.func_74767_n("Moving");
        // The same clamps as move, so saved data cannot hold a pose outside [0, 1] or a zero
        // duration.
        from = Math.max(0.0, Math.min(1.0, tag.func_74769_h("StartPose")));
        startTick = tag.func_74763_f("StartTick");
        duration = Math.max(1, tag.func_74762_e("Duration"));
        beltDistance = tag.func_74769_h("EscalatorDistance");
        // Unlike changed, a load only bumps the revision and does not call func_70296_d.
        renderRevision++;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // The update tag is the full save tag, so clients receive every field, including motion
        // timing.
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 1, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        // The client applies the packet through the normal load path, so journalShift and every
        // fallback apply there too.
        func_145839_a(packet.func_148857_g());
    }

    @Override
    public boolean shouldRefresh(net.minecraft.world.World world, BlockPos pos, IBlockState before, IBlockState after) {
        // The tile survives state changes within the same block, such as a new facing, and is
        // replaced only when the block itself changes.
        return before.func_177230_c() != after.func_177230_c();
    }

    static boolean air(Block block) {
        return block == Blocks.field_150350_a;
    }
}
