/*
 * Finds paintings hung wholly on a vehicle's blocks, keeps them protected while a vehicle
 * operation holds them, and carries their saved entity data inside the controller cell's tile data
 * so they can be checked, moved, turned and placed again. attached selects the paintings, and hold
 * and release pin and unpin them through the shared GUARDS map. capture stores their NBT, relative
 * to the origin, under ForgeData and KEY. While a painting is guarded, attack cancels hits on it,
 * and saving writes its snapshot flags into chunk data instead of the forced ones. entries
 * validates the stored list and runs first in checkpoint, remove and publish, while translated and
 * rotate adjust stored positions when the tile data moves or turns.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Paintings hung on a vehicle: capture, guarding while held, and restoring them into the world. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class VehiclePaintings {
    /**
     * Tag name inside ForgeData for the list of saved painting compounds; has only recognises it
     * when it is a list.
     */
    static final String KEY = "VandorVehiclePaintings";
    /**
     * Cap applied both when collecting live paintings and when validating a stored list.
     */
    private static final int LIMIT = 64;
    /**
     * Keyed by object identity rather than equality, so each live painting has one Guard shared by
     * every held list that contains it; the map is static and spans all worlds, which is why
     * saving also compares the world.
     */
    private static final Map<EntityPainting, Guard> GUARDS = new IdentityHashMap<>();

    private VehiclePaintings() {}

    /**
     * Snapshot of a painting's two flags taken on its first hold, plus the number of held lists
     * currently containing it.
     */
    private static final class Guard {
        final boolean invulnerable;
        final boolean blocked;
        int references;

        /**
         * computeIfAbsent runs this only when no Guard exists, so the snapshot is never taken from
         * a painting whose flags hold has already forced.
         */
        Guard(EntityPainting entity) {
            invulnerable = entity.func_190530_aW();
            blocked = entity.updateBlocked;
        }
    }

    /**
     * Returns the paintings whose support blocks belong to the structure placed at origin, sorted
     * by UUID string so the order is stable between calls; paintings touching none of its blocks
     * are ignored, while one that is only partly supported, is a subclass, or fails func_70518_d
     * aborts the whole call.
     */
    static List<EntityPainting> attached(World world, VehicleStructure structure, BlockPos origin) {
        List<EntityPainting> result = new ArrayList<>();
        // Candidates come from a box derived from the structure bounds placed at origin, with a
        // 4-block margin so paintings on outer faces are found.
        for (EntityPainting painting : world.func_72872_a(EntityPainting.class,
                structure.bounds.func_186670_a(origin).func_186662_g(4.0D))) {
            if (painting.field_70128_L) continue;
            EnumFacing face = painting.field_174860_b;
            EnumFacing across = face.func_176735_f();
            // The support block is one step behind the hanging position, opposite the direction
            // the painting faces.
            BlockPos base = painting.func_174857_n().func_177972_a(face.func_176734_d());
            // Pixel sizes become block counts; the max keeps a size under 16 at one block.
            int width = Math.max(1, painting.func_82329_d() / 16);
            int height = Math.max(1, painting.func_82330_g() / 16);
            int inside = 0;
            // Offsets are centred by (width - 1) / -2 with truncating division: width 4 gives -1,
            // so columns run -1..2; width 3 gives -1..1; width 2 gives 0..1. Each support block is
            // made origin-relative before the structure lookup.
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++)
                if (structure.at(base.func_177967_a(across, x + (width - 1) / -2).func_177981_b(y + (height - 1) / -2).func_177973_b(origin)) != null) inside++;
            // No support from this vehicle means the painting hangs on something else.
            if (inside == 0) continue;
            if (inside != width * height || painting.getClass() != EntityPainting.class || !painting.func_70518_d())
                throw new IllegalArgumentException("A painting must be supported entirely by this vehicle");
            // Checked before adding, so the 65th matching painting throws.
            if (result.size() == LIMIT) throw new IllegalArgumentException("A vehicle supports up to 64 paintings");
            result.add(painting);
        }
        result.sort(Comparator.comparing(e -> e.func_110124_au().toString()));
        return result;
    }

    /**
     * Adds each painting not already in held, raising its shared count once per list, then forces
     * updateBlocked and the invulnerable flag on; held thus records exactly the references release
     * must drop.
     */
    static void hold(List<EntityPainting> held, List<EntityPainting> paintings) {
        for (EntityPainting painting : paintings) {
            if (held.contains(painting)) continue;
            Guard guard = GUARDS.computeIfAbsent(painting, Guard::new);
            guard.references++;
            held.add(painting);
            painting.updateBlocked = true;
            painting.func_184224_h(true);
        }
    }

    /**
     * Drops one reference per painting in held; only when the last holding list lets go are the
     * snapshot flags put back and the Guard discarded, so overlapping holds cannot restore flags
     * early. Paintings without a Guard are skipped, and held is emptied either way.
     */
    static void release(List<EntityPainting> held) {
        for (EntityPainting painting : held) {
            Guard guard = GUARDS.get(painting);
            if (guard != null && --guard.references == 0) {
                painting.updateBlocked = guard.blocked;
                painting.func_184224_h(guard.invulnerable);
                GUARDS.remove(painting);
            }
        }
        held.clear();
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // Attacks on any guarded painting are cancelled, matched by object identity.
        if (GUARDS.containsKey(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void saving(ChunkDataEvent.Save event) {
        // Skips the scan entirely when nothing is held.
        if (GUARDS.isEmpty()) return;
        NBTTagList entities = event.getData().func_74775_l("Level").func_150295_c("Entities", 10);
        for (int i = 0; i < entities.func_74745_c(); i++) {
            NBTTagCompound data = entities.func_150305_b(i);
            // Entries lacking a UUID cannot match and are left as saved.
            if (!data.func_186855_b("UUID")) continue;
            for (Map.Entry<EntityPainting, Guard> entry : GUARDS.entrySet()) {
                if (entry.getKey().field_70170_p == event.getWorld() && entry.getKey().func_110124_au().equals(data.func_186857_a("UUID"))) {
                    data.func_74757_a("Invulnerable", entry.getValue().invulnerable);
                    data.func_74757_a("UpdateBlocked", entry.getValue().blocked);
                    break;
                }
            }
        }
    }

    /**
     * Builds a new structure whose controller cell carries the painting list with origin-relative
     * positions; returns source itself when there is nothing to store and nothing already stored.
     */
    static VehicleStructure capture(VehicleStructure source, BlockPos origin, List<EntityPainting> paintings) {
        // Both tests are needed: an empty painting list must still run when a list is stored, so
        // the old list gets cleared.
        if (paintings.isEmpty() && source.paintings().func_74745_c() == 0) return source;
        NBTTagList list = new NBTTagList();
        for (EntityPainting painting : paintings) {
            Guard guard = GUARDS.get(painting);
            NBTTagCompound saved = painting.func_189511_e(new NBTTagCompound());
            if (guard != null) {
                // Snapshot values replace the forced ones, so a captured painting is later
                // restored with the flags it had before being held.
                saved.func_74757_a("Invulnerable", guard.invulnerable);
                saved.func_74757_a("UpdateBlocked", guard.blocked);
            }
            // Translating by zero minus origin subtracts origin, e.g. TileX 105 with origin x 100
            // becomes 5.
            translateEntity(saved, BlockPos.field_177992_a.func_177973_b(origin));
            list.func_74742_a(saved);
        }
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        VehicleStructure.Cell controller = source.controller();
        for (VehicleStructure.Cell cell : source.cells) {
            NBTTagCompound data = cell.tileData();
            if (data != null) {
                // Each cell's old painting list is removed first, so no list survives on a cell
                // other than the controller.
                clear(data);
                // The list is attached only on the controller cell, only when that cell has tile
                // data, and only when non-empty.
                if (cell.pos.equals(controller.pos) && list.func_74745_c() > 0) {
                    NBTTagCompound forge = data.func_74775_l("ForgeData");
                    forge.func_74782_a(KEY, list);
                    // Storing forge again makes sure it is attached to data whether or not
                    // ForgeData existed before.
                    data.func_74782_a("ForgeData", forge);
                }
            }
            cells.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
        }
        return new VehicleStructure(cells, source.seat, source.facing, source.gearCount);
    }

    /**
     * Validates and returns the stored list; any bad entry throws, so callers act on all entries
     * or none. Rules: at most 64 entries, unique UUIDs, Facing 0..3, a known motive, exactly three
     * finite Pos doubles and two finite Rotation floats, and every Pos component and Tile
     * coordinate within 72 of the origin.
     */
    public static NBTTagList entries(VehicleStructure structure) {
        NBTTagList result = structure.paintings();
        if (result.func_74745_c() > LIMIT) throw new IllegalArgumentException("Too many saved vehicle paintings");
        Set<UUID> ids = new HashSet<>();
        for (int i = 0; i < result.func_74745_c(); i++) {
            NBTTagCompound data = result.func_150305_b(i);
            if (!data.func_186855_b("UUID") || !ids.add(data.func_186857_a("UUID")) || data.func_74771_c("Facing") < 0
                    || data.func_74771_c("Facing") > 3 || !validMotive(data.func_74779_i("Motive")))
                throw new IllegalArgumentException("Invalid saved vehicle painting");
            NBTTagList position = data.func_150295_c("Pos", 6);
            NBTTagList angles = data.func_150295_c("Rotation", 5);
            if (position.func_74745_c() != 3 || angles.func_74745_c() != 2) throw new IllegalArgumentException("Invalid saved painting coordinates");
            for (int n = 0; n < 3; n++) if (!Double.isFinite(position.func_150309_d(n)) || Math.abs(position.func_150309_d(n)) > 72.0D)
                throw new IllegalArgumentException("Invalid saved painting position");
            if (!Float.isFinite(angles.func_150308_e(0)) || !Float.isFinite(angles.func_150308_e(1))) throw new IllegalArgumentException("Invalid saved painting angles");
            // The long cast keeps Integer.MIN_VALUE from passing: its int absolute value stays
            // negative, while as a long it is 2147483648 and is rejected.
            for (String key : new String[] {"TileX", "TileY", "TileZ"}) if (Math.abs((long) data.func_74762_e(key)) > 72L)
                throw new IllegalArgumentException("Painting is outside the bounded vehicle");
        }
        return result;
    }

    private static boolean validMotive(String motive) {
        // A motive is valid only if it equals field_75702_A of some EnumArt value.
        for (EntityPainting.EnumArt art : EntityPainting.EnumArt.values()) if (art.field_75702_A.equals(motive)) return true;
        return false;
    }

    /**
     * After the same validation as entries, adds to chunks the result of func_175726_f at each
     * stored painting's world position, Pos plus origin.
     */
    static void checkpoint(WorldServer world, VehicleStructure structure, BlockPos origin, Set<Chunk> chunks) {
        NBTTagList list = entries(structure);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagList pos = list.func_150305_b(i).func_150295_c("Pos", 6);
            chunks.add(world.func_175726_f(new BlockPos(pos.func_150309_d(0) + origin.func_177958_n(), pos.func_150309_d(1) + origin.func_177956_o(),
                    pos.func_150309_d(2) + origin.func_177952_p())));
        }
    }

    private static boolean has(NBTTagCompound data) {
        // ForgeData must be a compound and KEY inside it a list; a KEY of any other type counts as
        // no paintings.
        return data.func_150297_b("ForgeData", 10) && data.func_74775_l("ForgeData").func_150297_b(KEY, 9);
    }

    /**
     * Removes the painting list and, if that leaves ForgeData empty, ForgeData itself, so tile
     * data without paintings has no leftover empty compound.
     */
    private static void clear(NBTTagCompound data) {
        if (!has(data)) return;
        NBTTagCompound forge = data.func_74775_l("ForgeData");
        if (!forge.func_150297_b(KEY, 9)) return;
        forge.func_82580_o(KEY);
        if (forge.func_82582_d()) data.func_82580_o("ForgeData");
    }

    /**
     * Shifts every stored painting by delta when tile data moves to a new position; data without a
     * list is ignored.
     */
    public static void translated(NBTTagCompound data, BlockPos delta) {
        if (!has(data)) return;
        NBTTagList list = data.func_74775_l("ForgeData").func_150295_c(KEY, 10);
        for (int i = 0; i < list.func_74745_c(); i++) translateEntity(list.func_150305_b(i), delta);
    }

    /**
     * Adds delta to TileX, TileY and TileZ and to each Pos component, rebuilding Pos as a new
     * three-double list; any other Pos length throws.
     */
    private static void translateEntity(NBTTagCompound data, BlockPos delta) {
        data.func_74768_a("TileX", data.func_74762_e("TileX") + delta.func_177958_n());
        data.func_74768_a("TileY", data.func_74762_e("TileY") + delta.func_177956_o());
        data.func_74768_a("TileZ", data.func_74762_e("TileZ") + delta.func_177952_p());
        NBTTagList old = data.func_150295_c("Pos", 6);
        NBTTagList pos = new NBTTagList();
        if (old.func_74745_c() != 3) throw new IllegalArgumentException("Invalid saved painting position");
        pos.func_74742_a(new NBTTagDouble(old.func_150309_d(0) + delta.func_177958_n()));
        pos.func_74742_a(new NBTTagDouble(old.func_150309_d(1) + delta.func_177956_o()));
        pos.func_74742_a(new NBTTagDouble(old.func_150309_d(2) + delta.func_177952_p()));
        data.func_74782_a("Pos", pos);
    }

    /**
     * Turns stored paintings by turns quarter steps inside a width by depth footprint: Tile cells
     * go through VehicleRotation.cell, Facing through the matching Rotation, Pos through the
     * formulas below, and yaw by 90 degrees per turn.
     */
    static void rotate(NBTTagCompound tile, int width, int depth, int turns) {
        if (!has(tile)) return;
        NBTTagList list = tile.func_74775_l("ForgeData").func_150295_c(KEY, 10);
        // turns indexes Rotation.values(), so it must be 0..3; any other value throws.
        Rotation rotation = Rotation.values()[turns];
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound data = list.func_150305_b(i);
            BlockPos at = VehicleRotation.cell(new BlockPos(data.func_74762_e("TileX"), data.func_74762_e("TileY"), data.func_74762_e("TileZ")), width, depth, turns);
            data.func_74768_a("TileX", at.func_177958_n());
            data.func_74768_a("TileY", at.func_177956_o());
            data.func_74768_a("TileZ", at.func_177952_p());
            data.func_74774_a("Facing", (byte) rotation.func_185831_a(EnumFacing.func_176731_b(data.func_74771_c("Facing"))).func_176736_b());
            NBTTagList old = data.func_150295_c("Pos", 6);
            NBTTagList pos = new NBTTagList();
            double x = old.func_150309_d(0), z = old.func_150309_d(2);
            // For width 4, depth 6 and Pos x 1.5, z 2.0: one turn gives x 6 - 2.0 = 4.0, z 1.5;
            // two turns give x 2.5, z 4.0; three give x 2.0, z 2.5; zero keeps both.
            pos.func_74742_a(new NBTTagDouble(turns == 1 ? depth - z : turns == 2 ? width - x : turns == 3 ? z : x));
            pos.func_74742_a(new NBTTagDouble(old.func_150309_d(1)));
            pos.func_74742_a(new NBTTagDouble(turns == 1 ? x : turns == 2 ? depth - z : turns == 3 ? width - x : z));
            data.func_74782_a("Pos", pos);
            NBTTagList angles = data.func_150295_c("Rotation", 5);
            NBTTagList next = new NBTTagList();
            // Yaw gains 90 per turn and is folded with %, e.g. 300 plus one turn is 390 % 360 =
            // 30; a negative yaw keeps its sign.
            next.func_74742_a(new NBTTagFloat((angles.func_150308_e(0) + turns * 90.0F) % 360.0F));
            next.func_74742_a(new NBTTagFloat(angles.func_150308_e(1)));
            data.func_74782_a("Rotation", next);
        }
    }

    /**
     * For each validated entry, passes the Tile and Pos positions, both offset by origin, to
     * func_175726_f, then looks the UUID up and hands a matching painting to func_72973_f; a UUID
     * owned by any other kind of entity throws, leaving entries earlier in the loop already
     * handled.
     */
    static void remove(WorldServer world, VehicleStructure structure, BlockPos origin) {
        NBTTagList list = entries(structure);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound data = list.func_150305_b(i);
            world.func_175726_f(origin.func_177982_a(data.func_74762_e("TileX"), data.func_74762_e("TileY"), data.func_74762_e("TileZ")));
            NBTTagList position = data.func_150295_c("Pos", 6);
            world.func_175726_f(new BlockPos(position.func_150309_d(0) + origin.func_177958_n(), position.func_150309_d(1) + origin.func_177956_o(),
                    position.func_150309_d(2) + origin.func_177952_p()));
            Entity existing = world.func_175733_a(data.func_186857_a("UUID"));
            if (existing != null) {
                if (!(existing instanceof EntityPainting)) throw new IllegalArgumentException("Painting UUID is owned by another entity");
                world.func_72973_f(existing);
            }
        }
    }

    /**
     * Places each stored painting at origin: an existing painting with the same UUID is reloaded
     * from the translated entry, otherwise a new one is built and added. A painting that fails
     * func_70518_d or is refused by func_72838_d throws, and paintings placed earlier in the loop
     * stay placed.
     */
    static void publish(WorldServer world, VehicleStructure structure, BlockPos origin) {
        NBTTagList list = entries(structure);
        for (int i = 0; i < list.func_74745_c(); i++) {
            // Copied so the translation below does not shift the stored origin-relative entry.
            NBTTagCompound data = list.func_150305_b(i).func_74737_b();
            translateEntity(data, origin);
            world.func_175726_f(new BlockPos(data.func_74762_e("TileX"), data.func_74762_e("TileY"), data.func_74762_e("TileZ")));
            NBTTagList position = data.func_150295_c("Pos", 6);
            world.func_175726_f(new BlockPos(position.func_150309_d(0), position.func_150309_d(1), position.func_150309_d(2)));
            Entity existing = world.func_175733_a(data.func_186857_a("UUID"));
            if (existing != null) {
                if (!(existing instanceof EntityPainting)) throw new IllegalArgumentException("Painting UUID is owned by another entity");
                // Reading the entry into the existing entity moves it instead of adding a second
                // entity with the same UUID.
                existing.func_70020_e(data);
            } else {
                EntityPainting painting = new EntityPainting(world);
                painting.func_70020_e(data);
                if (!painting.func_70518_d() || !world.func_72838_d(painting))
                    throw new IllegalArgumentException("Painting could not be restored; vehicle recovery retained");
            }
        }
    }

    /**
     * Returns data unchanged when null or holding no paintings; otherwise returns a copy with the
     * painting list, and any ForgeData left empty, removed, leaving the input intact.
     */
    static NBTTagCompound nativeTile(NBTTagCompound data) {
        if (data == null || !has(data)) return data;
        NBTTagCompound result = data.func_74737_b();
        clear(result);
        return result;
    }
}
