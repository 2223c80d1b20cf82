/*
 * Captures the block volume above a turntable surface, and the entities inside it, into a snapshot
 * that can be turned by whole quarter turns and stored as NBT or as size-capped bytes. capture
 * checks the volume, permissions and mount links, and stores block cells relative to the volume's
 * minimum corner. It freezes entity data in UUID order and encodes once, so oversize contents fail
 * during capture. rotated derives a new snapshot and leaves the original untouched. read and
 * decode rebuild a snapshot under the same limits and also check the mount graph. The encoded
 * bytes are cached on the first encode and returned by every later call.
 */
package com.evmevel.turntable;

import com.evmevel.persistence.RetiredCockpitGlass;
import com.evmevel.surface.core.SurfaceLayout;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.ProtectionProbe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockDoublePlant;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.BlockEvent;

public final class TurntableSnapshot {
    /**
     * Cap on the encoded byte form, 8 × 1024 × 1024 = 8,388,608 bytes, enforced both while
     * encoding and before decoding.
     */
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    public static final int MAX_ENTITIES = 256;
    public static final int MAX_BLOCKS = 4_096;

    /**
     * Holds an entity's state by value: the constructor stores a copy and data() returns a fresh
     * copy on each call, so callers such as rotated can edit the result without changing the
     * snapshot. parent is the UUID of the entity this one rides, or null.
     */
    public static final class FrozenEntity {
        public final UUID id;
        public final UUID parent;
        private final NBTTagCompound data;

        FrozenEntity(UUID id, UUID parent, NBTTagCompound data) {
            this.id = id; this.parent = parent; this.data = data.func_74737_b();
        }
        public NBTTagCompound data() { return data.func_74737_b(); }
    }

    public final TurntableSurfaceLayout layout;
    public final BlockPos origin;
    public final VehicleStructure blocks;
    public final List<FrozenEntity> entities;
    public final int height;
    /**
     * Filled by the first encode call and returned unchanged afterwards.
     */
    private byte[] encoded;

    private TurntableSnapshot(TurntableSurfaceLayout layout, BlockPos origin, VehicleStructure blocks,
            List<FrozenEntity> entities, int height) {
        this.layout = layout;
        this.origin = origin.func_185334_h();
        this.blocks = blocks;
        // The entity list is copied and wrapped as unmodifiable, so later changes to the caller's
        // list never reach the snapshot.
        this.entities = Collections.unmodifiableList(new ArrayList<FrozenEntity>(entities));
        this.height = height;
    }

    public static TurntableSnapshot capture(WorldServer world, TurntableSurfaceLayout layout,
            int height, EntityPlayerMP actor) throws IOException {
        if (height < 1 || height > 16) throw new IllegalArgumentException("Scan height must be between 1 and 16 blocks");
        // The six ints are the minimum corner x, y, z followed by the maximum corner x, y, z, both
        // inclusive.
        int[] volume = SurfaceLayout.volume(layout.basis, layout.minU, layout.minV, layout.plane, layout.width, layout.height, height);
        BlockPos min = new BlockPos(volume[0], volume[1], volume[2]);
        BlockPos max = new BlockPos(volume[3], volume[4], volume[5]);
        // Rejects volumes below y 0, at or above the world height, outside the world border at
        // either corner, or not fully loaded, so every later block and entity read sees real
        // chunks.
        if (min.func_177956_o() < 0 || max.func_177956_o() >= world.func_72800_K()
                || !world.func_175723_af().func_177746_a(min) || !world.func_175723_af().func_177746_a(max)
                || !world.func_175706_a(min, max, false)) throw new IllegalArgumentException("The entire scan volume must be inside the loaded world");

        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        TurntableBoundaries boundaries = new TurntableBoundaries(world, min, max);
        for (BlockPos mutable : BlockPos.func_177980_a(min, max)) {
            BlockPos immutable = mutable.func_185334_h();
            // Air positions produce no cell and do not count toward the block limit.
            if (world.func_175623_d(immutable)) continue;
            // The limit is checked before each add, so the 4,097th non-air block throws and the
            // checks for that block never run.
            if (cells.size() >= MAX_BLOCKS) throw new IllegalArgumentException("Turntables can capture at most 4096 blocks; reduce the scan height or contents");
            // Each stored block must pass VehicleService.permission for the actor and the
            // ProtectionProbe break-event check; a refusal aborts the whole capture rather than
            // skipping the block.
            VehicleService.permission(actor, immutable);
            if (ProtectionProbe.refused(new BlockEvent.BreakEvent(world, immutable, world.func_180495_p(immutable), actor))) throw new IllegalArgumentException("A protection rule prevented scanning at " + immutable);
            TileEntity tile = world.func_175625_s(immutable);
            boundaries.check(immutable, world.func_180495_p(immutable), tile);
            NBTTagCompound tileData = tile == null ? null : tile.func_189515_b(new NBTTagCompound());
            // Tile data of ramp controllers and controlled ramps passes through
            // VehicleEscalators.paused before it is stored.
            if (tile instanceof TileEntityRampController || tile instanceof TileEntityControlledRamp) tileData = VehicleEscalators.paused(tileData);
            // Tile data is shifted by the negated minimum corner, the same offset the cell
            // position gets: a block at (105,64,20) with min (100,60,20) is stored at (5,4,0), and
            // its tile data is translated by (-100,-60,-20).
            tileData = tileData == null ? null : VehicleTileData.translated(tileData, new BlockPos(-min.func_177958_n(), -min.func_177956_o(), -min.func_177952_p()));
            cells.add(new VehicleStructure.Cell(immutable.func_177973_b(min), world.func_180495_p(immutable), tileData));
        }
        VehicleStructure capturedBlocks = VehicleStructure.display(cells);
        // The blocks are validated before any entity is collected, so an invalid structure fails
        // without entity work.
        MovingBlockSupport.validate(capturedBlocks, new VehicleWorld(world, capturedBlocks));

        // The box covers whole blocks by extending max by one: min x 10 and max x 12 give x from
        // 10 to 13.
        AxisAlignedBB box = new AxisAlignedBB(min, max.func_177982_a(1, 1, 1));
        List<Entity> captured = new ArrayList<Entity>();
        Set<UUID> capturedIds = new HashSet<UUID>();
        for (Entity entity : world.func_72839_b(null, box)) {
            // Keeps only live entities whose position lies in the half-open box, so x 13.0 in the
            // example above is excluded. Players and ground vehicles are left in place rather than
            // captured.
            if (entity.field_70128_L || entity instanceof EntityPlayer || entity instanceof EntityGroundVehicle
                    || entity.field_70165_t < box.field_72340_a || entity.field_70165_t >= box.field_72336_d
                    || entity.field_70163_u < box.field_72338_b || entity.field_70163_u >= box.field_72337_e
                    || entity.field_70161_v < box.field_72339_c || entity.field_70161_v >= box.field_72334_f) continue;
            // A turntable entity inside the volume aborts the scan instead of being nested.
            if (entity instanceof EntityTurntable) throw new IllegalArgumentException("Restore the other captured turntable before scanning");
            captured.add(entity); capturedIds.add(entity.func_110124_au());
        }
        // The limit is applied after collection, so 257 matching entities throw.
        if (captured.size() > MAX_ENTITIES) throw new IllegalArgumentException("A turntable can capture at most 256 entities");
        // Sorting by UUID fixes the order of the frozen entities, and with it the encoded bytes,
        // whatever order the world returned them in.
        captured.sort(Comparator.comparing(Entity::func_110124_au));
        List<FrozenEntity> frozen = new ArrayList<FrozenEntity>();
        for (Entity entity : captured) {
            // Only the parent UUID is kept, so every mount link must stay inside the captured set
            // in both directions. A rider whose vehicle is outside throws, and so does a carrier
            // with an outside passenger. Players are never captured, so any player rider counts as
            // outside.
            Entity parent = entity.func_184187_bx();
            if (parent != null && !capturedIds.contains(parent.func_110124_au())) throw new IllegalArgumentException("Dismount entities that extend outside the scan volume");
            for (Entity passenger : entity.func_184188_bt()) {
                if (!capturedIds.contains(passenger.func_110124_au())) throw new IllegalArgumentException("Dismount players and entities outside the scan volume");
            }
            ResourceLocation key = EntityList.func_191301_a(entity);
            // An entity without a registry key cannot be rebuilt from its data, so it aborts the
            // capture.
            if (key == null) throw new IllegalArgumentException("This entity cannot be saved: " + entity.func_70005_c_());
            frozen.add(new FrozenEntity(entity.func_110124_au(), parent == null ? null : parent.func_110124_au(), frozenData(entity, key)));
        }
        TurntableSnapshot result = new TurntableSnapshot(layout, min, capturedBlocks, frozen, height);
        // Encoding here makes the 8 MiB limit fail during capture and fills the cache that later
        // encode calls return.
        result.encode();
        return result;
    }

    /** The entity's data as capture freezes it: with its type id, and without Passengers and Riding, because mounting is kept only through the parent UUID. */
    static NBTTagCompound frozenData(Entity entity, ResourceLocation key) {
        NBTTagCompound data = entity.func_189511_e(new NBTTagCompound());
        data.func_74778_a("id", key.toString()); data.func_82580_o("Passengers"); data.func_82580_o("Riding");
        return data;
    }

    public TurntableSnapshot rotated(double current, VehicleWorld view) {
        // Snaps the angle to the nearest quarter turn. A wrapped angle of 170 gives 170/90 ≈ 1.89,
        // which rounds to 2. A wrapped angle of −90 gives −1, which floorMod turns into 3. Quarter
        // 0 returns this snapshot itself, with its cache.
        int quarter = Math.floorMod((int) Math.round(TurntableGeometry.wrap(current) / 90.0), 4);
        if (quarter == 0) return this;
        double angle = quarter * 90;
        List<VehicleStructure.Cell> turned = new ArrayList<VehicleStructure.Cell>();
        BlockPos rotatedOrigin = origin;
        VehicleStructure rotatedBlocks;
        // Surfaces facing up or down rotate their blocks through VehicleRotation, which keeps tile
        // data. quarter is multiplied by the normal's Y offset, so with a downward normal quarter
        // 1 becomes floorMod(−1,4) = 3, a turn in the opposite direction as seen from above.
        if (layout.normal.func_176740_k() == EnumFacing.Axis.Y) {
            rotatedBlocks = VehicleRotation.rotate(blocks, view, Math.floorMod(quarter * layout.normal.func_96559_d(), 4));
            if (!blocks.cells.isEmpty()) {
                // The new origin comes from the first cell: its world position is turned around
                // the pivot, and its relative position in the rotated structure is then
                // subtracted. This relies on the rotated structure keeping that cell first.
                BlockPos anchor = rotatedCell(origin.func_177971_a(blocks.cells.get(0).pos), quarter);
                rotatedOrigin = anchor.func_177973_b(rotatedBlocks.cells.get(0).pos);
            }
        } else {
            // Sideways surfaces turn each world position around the pivot and take the
            // component-wise minimum as the new origin, so the relative positions stay
            // non-negative.
            List<BlockPos> rotated = new ArrayList<BlockPos>();
            int mx = Integer.MAX_VALUE, my = mx, mz = mx;
            for (VehicleStructure.Cell cell : blocks.cells) {
                BlockPos position = rotatedCell(origin.func_177971_a(cell.pos), quarter);
                rotated.add(position);
                mx = Math.min(mx, position.func_177958_n()); my = Math.min(my, position.func_177956_o()); mz = Math.min(mz, position.func_177952_p());
            }
            if (!rotated.isEmpty()) rotatedOrigin = new BlockPos(mx, my, mz);
            for (int i = 0; i < blocks.cells.size(); i++) {
                VehicleStructure.Cell cell = blocks.cells.get(i);
                // Tile-entity blocks are refused for sideways headings, because these cells are
                // rebuilt with null tile data.
                if (cell.hasTileData()) throw new IllegalArgumentException("This component cannot face sideways in block mode; rotate back to a supported heading before restoring");
                turned.add(new VehicleStructure.Cell(rotated.get(i).func_177973_b(rotatedOrigin), sideways(cell.state, angle, quarter), null));
            }
            rotatedBlocks = VehicleStructure.display(turned);
        }

        List<FrozenEntity> rotatedEntities = new ArrayList<FrozenEntity>();
        for (FrozenEntity entity : entities) {
            NBTTagCompound data = entity.data();
            // NBT tag type 6 is double and type 5 is float. The position is rotated about the
            // pivot, so entities orbit it together with the blocks.
            NBTTagList pos = data.func_150295_c("Pos", 6);
            double[] position = TurntableGeometry.rotate(pos.func_150309_d(0) - layout.pivot.field_72450_a,
                    pos.func_150309_d(1) - layout.pivot.field_72448_b, pos.func_150309_d(2) - layout.pivot.field_72449_c,
                    layout.basis, angle);
            NBTTagList newPos = new NBTTagList();
            newPos.func_74742_a(new NBTTagDouble(position[0] + layout.pivot.field_72450_a));
            newPos.func_74742_a(new NBTTagDouble(position[1] + layout.pivot.field_72448_b));
            newPos.func_74742_a(new NBTTagDouble(position[2] + layout.pivot.field_72449_c));
            data.func_74782_a("Pos", newPos);
            NBTTagList rotation = data.func_150295_c("Rotation", 5);
            float yaw = rotation.func_150308_e(0), pitch = rotation.func_150308_e(1);
            // Yaw and pitch become a look vector, which is rotated and converted back. atan2(−x,
            // z) and −asin(y) invert the conversion, and y is clamped to [−1, 1] so rounding just
            // past 1 cannot produce NaN.
            Vec3d look = Vec3d.func_189986_a(pitch, yaw);
            double[] direction = TurntableGeometry.rotate(look.field_72450_a, look.field_72448_b, look.field_72449_c, layout.basis, angle);
            NBTTagList newRotation = new NBTTagList();
            newRotation.func_74742_a(new NBTTagFloat((float) Math.toDegrees(Math.atan2(-direction[0], direction[2]))));
            newRotation.func_74742_a(new NBTTagFloat((float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, direction[1]))))));
            data.func_74782_a("Rotation", newRotation);
            NBTTagList motion = data.func_150295_c("Motion", 6);
            // Motion is a direction, so it is rotated without any pivot offset.
            position = TurntableGeometry.rotate(motion.func_150309_d(0), motion.func_150309_d(1), motion.func_150309_d(2), layout.basis, angle);
            NBTTagList newMotion = new NBTTagList();
            for (double v : position) newMotion.func_74742_a(new NBTTagDouble(v));
            data.func_74782_a("Motion", newMotion);
            // The id and parent are kept, so mount links survive the rotation.
            rotatedEntities.add(new FrozenEntity(entity.id, entity.parent, data));
        }
        return new TurntableSnapshot(layout, rotatedOrigin, rotatedBlocks, rotatedEntities, height);
    }

    /**
     * Turns a whole-block position around the pivot by quarter steps through
     * TurntableGeometry.rotateCell.
     */
    private BlockPos rotatedCell(BlockPos position, int quarter) {
        int[] rotated = TurntableGeometry.rotateCell(position.func_177958_n(), position.func_177956_o(), position.func_177952_p(),
                layout.pivot.field_72450_a, layout.pivot.field_72448_b, layout.pivot.field_72449_c, layout.basis, quarter);
        return new BlockPos(rotated[0], rotated[1], rotated[2]);
    }

    /**
     * Rewrites orientation properties for a sideways turn. Each facing property is rotated as a
     * unit vector and snapped to the nearest facing; the call fails if the property does not allow
     * the result, such as a horizontal-only facing turned to point up. Axis properties become the
     * axis of the rotated unit vector. Doors, beds and double plants are refused as multi-part
     * blocks.
     */
    private IBlockState sideways(IBlockState state, double angle, int quarter) {
        if (state.func_177230_c() instanceof BlockDoor || state.func_177230_c() instanceof BlockBed
                || state.func_177230_c() instanceof BlockDoublePlant) throw new IllegalArgumentException("This multi-part block cannot face sideways; rotate back to a supported heading before restoring");
        for (IProperty property : state.func_177227_a()) {
            Comparable value = state.func_177229_b(property);
            if (value instanceof EnumFacing) {
                EnumFacing facing = (EnumFacing) value;
                double[] r = TurntableGeometry.rotate(facing.func_82601_c(), facing.func_96559_d(), facing.func_82599_e(), layout.basis, angle);
                EnumFacing result = EnumFacing.func_176737_a((float) r[0], (float) r[1], (float) r[2]);
                if (!property.func_177700_c().contains(result)) throw new IllegalArgumentException("This block cannot face sideways; rotate back to a supported heading before restoring");
                state = state.func_177226_a(property, result);
            } else if (value instanceof EnumFacing.Axis) {
                EnumFacing.Axis axis = (EnumFacing.Axis) value;
                double[] r = TurntableGeometry.rotate(axis == EnumFacing.Axis.X ? 1 : 0, axis == EnumFacing.Axis.Y ? 1 : 0, axis == EnumFacing.Axis.Z ? 1 : 0, layout.basis, angle);
                state = state.func_177226_a(property, EnumFacing.func_176737_a((float) r[0], (float) r[1], (float) r[2]).func_176740_k());
            }
            else if (property.func_177701_a().equals("half")) {
                // Half-blocks only survive a half turn, which swaps top and bottom.
                if ((quarter & 1) != 0) throw new IllegalArgumentException("This half-block cannot face sideways; rotate back to a supported heading before restoring");
                // Maps top to bottom and upper to lower, and back, by value name, then sets the
                // allowed value with that name; if no allowed value matches, the state is left
                // unchanged.
                String old = property.func_177702_a(value), opposite = old.equals("top") ? "bottom" : old.equals("bottom") ? "top" : old.equals("upper") ? "lower" : "upper";
                for (Object allowed : property.func_177700_c()) if (property.func_177702_a((Comparable) allowed).equals(opposite)) state = state.func_177226_a(property, (Comparable) allowed);
            }
        }
        return state;
    }

    public NBTTagCompound write() {
        NBTTagCompound nbt = new NBTTagCompound();
        // Schema 1 is the only version read accepts.
        nbt.func_74768_a("Schema", 1); nbt.func_74782_a("Surface", layout.write());
        nbt.func_74772_a("Origin", origin.func_177986_g()); nbt.func_74768_a("Height", height);
        nbt.func_74782_a("Blocks", blocks.write());
        NBTTagList list = new NBTTagList();
        for (FrozenEntity entry : entities) {
            NBTTagCompound item = new NBTTagCompound();
            item.func_186854_a("Entity", entry.id); if (entry.parent != null) item.func_186854_a("Parent", entry.parent);
            item.func_74782_a("Data", entry.data()); list.func_74742_a(item);
        }
        nbt.func_74782_a("Entities", list); return nbt;
    }

    public static TurntableSnapshot read(NBTTagCompound nbt) {
        int height = nbt.func_74762_e("Height"); NBTTagList list = nbt.func_150295_c("Entities", 10);
        // Rejects an unknown schema, a height outside 1 to 16, or more than MAX_ENTITIES entries
        // before any entity is read. Tag type 10 selects compound entries.
        if (nbt.func_74762_e("Schema") != 1 || height < 1 || height > 16 || list.func_74745_c() > MAX_ENTITIES) throw new IllegalArgumentException("Invalid turntable snapshot");
        List<FrozenEntity> entries = new ArrayList<FrozenEntity>(); Set<UUID> ids = new HashSet<UUID>();
        for (int index = 0; index < list.func_74745_c(); index++) {
            NBTTagCompound item = list.func_150305_b(index);
            // Each entry needs a UUID and compound data. ids.add returning false rejects a
            // duplicate UUID.
            if (!item.func_186855_b("Entity") || !item.func_150297_b("Data", 10) || !ids.add(item.func_186857_a("Entity")))
                throw new IllegalArgumentException("Invalid captured entity");
            entries.add(new FrozenEntity(item.func_186857_a("Entity"), item.func_186855_b("Parent") ? item.func_186857_a("Parent") : null,
                    RetiredCockpitGlass.itemData(item.func_74775_l("Data"))));
        }
        // A parent must name another stored entity. Self-parenting is rejected here and longer
        // loops below.
        for (FrozenEntity entry : entries) if (entry.parent != null && (!ids.contains(entry.parent) || entry.parent.equals(entry.id))) throw new IllegalArgumentException("Invalid captured mount");
        Map<UUID, UUID> parents = new HashMap<UUID, UUID>();
        for (FrozenEntity entry : entries) parents.put(entry.id, entry.parent);
        // Walks each entity's parent chain; a repeated UUID means a cycle. If A rides B and B
        // rides A, the path is A, B, then A again, which throws. Chains without a cycle end at a
        // null parent.
        for (FrozenEntity entry : entries) {
            Set<UUID> path = new HashSet<UUID>(); UUID cursor = entry.id;
            while (cursor != null) if (!path.add(cursor)) throw new IllegalArgumentException("Cyclic captured mount"); else cursor = parents.get(cursor);
        }
        VehicleStructure loadedBlocks = VehicleStructure.readDisplay(nbt.func_74775_l("Blocks"));
        // The block count is checked only after the blocks are parsed.
        if (loadedBlocks.cells.size() > MAX_BLOCKS) throw new IllegalArgumentException("Oversize turntable snapshot");
        return new TurntableSnapshot(TurntableSurfaceLayout.read(nbt.func_74775_l("Surface")),
                BlockPos.func_177969_a(nbt.func_74763_f("Origin")), loadedBlocks, entries, height);
    }

    /**
     * Synchronized and cached, so concurrent callers share one byte array. Every call after the
     * first returns that same array, so callers must not modify it.
     */
    public synchronized byte[] encode() throws IOException {
        if (encoded != null) return encoded;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Counts written bytes and aborts once the size limit is passed.
        DataOutputStream output = new DataOutputStream(new FilterOutputStream(bytes) {
            private int size;
            // Single-byte writes count one each. Array writes add their whole length before
            // writing, so a chunk that crosses the limit is never partly written.
            public void write(int value) throws IOException { if (++size > MAX_BYTES) throw new IOException("Turntable contents exceed 8 MiB"); out.write(value); }
            public void write(byte[] value, int offset, int length) throws IOException { size += length; if (size > MAX_BYTES) throw new IOException("Turntable contents exceed 8 MiB"); out.write(value, offset, length); }
        });
        // The limit counts bytes as they leave the NBT writer, so it caps exactly the stored form.
        CompressedStreamTools.func_74800_a(write(), output); output.flush();
        encoded = bytes.toByteArray(); return encoded;
    }

    public static TurntableSnapshot decode(byte[] data) throws IOException {
        // Rejects input over MAX_BYTES before parsing. The parsed NBT is further bounded by a size
        // tracker of 32 × 1024 × 1024 = 33,554,432.
        if (data.length > MAX_BYTES) throw new IOException("Oversize turntable snapshot");
        return read(CompressedStreamTools.func_152456_a(new DataInputStream(new ByteArrayInputStream(data)), new NBTSizeTracker(32L * 1024 * 1024)));
    }
}
