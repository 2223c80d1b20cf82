/*
 * Resolves which multi-cell cockpit owns a block and answers shape, collision, ray and click
 * queries for that block. root maps a part, cockpit or backrest-capable canopy cell to the owning
 * cockpit tile, and boxes clips the cockpit's authored boxes to the single cell being asked about.
 * install fills part blocks anchored at the root, while remove clears them; the REMOVING set
 * blocks re-entry during a removal and stops restoreAbove from refilling cells. For the cockpit
 * design, cells behind the cockpit count as owned while its seat slide is targeted or moving.
 */
package com.evmevel.cockpit;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityCockpitPart;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class CockpitAssembly {
    public static TileEntityCockpit root(IBlockAccess world, BlockPos pos) {
        TileEntity t = world.func_175625_s(pos);
        if (t instanceof TileEntityCockpit) return (TileEntityCockpit) t;
        if (t instanceof TileEntityCockpitPart) {
            BlockPos owner = ((TileEntityCockpitPart) t).anchor;
            TileEntityCockpit direct = ownerAt(world, owner, pos);
            if (direct != null) return direct;
            TileEntityCockpit found = null;
            // Fall back to scanning nearby roots; ambiguous ownership yields none.
            for (BlockPos candidate : BlockPos.func_177980_a(pos.func_177982_a(-4, -3, -4), pos.func_177982_a(4, 0, 4))) {
                TileEntityCockpit local = ownerAt(world, candidate, pos);
                if (local == null) continue;
                // A second, different owner makes the answer ambiguous, so nothing is returned.
                if (found != null && found != local) return null;
                found = local;
            }
            return found;
        }
        if (world.func_180495_p(pos).func_177230_c() instanceof BlockCanopy
            && ((BlockCanopy)world.func_180495_p(pos).func_177230_c()).supportsSeatBackrest()) return below(world, pos);
        return null;
    }

    /**
     * Accepts the root only if it is loaded, is a cockpit, and lists member among its cells or,
     * for the cockpit design with a targeted or moving seat slide, among its rear reservation.
     */
    private static TileEntityCockpit ownerAt(IBlockAccess world, BlockPos owner, BlockPos member) {
        if (world instanceof World && !((World)world).func_175667_e(owner)) return null;
        TileEntity tile = world.func_175625_s(owner);
        if (!(tile instanceof TileEntityCockpit)) return null;
        TileEntityCockpit root = (TileEntityCockpit)tile;
        if (root.data().cells(owner, root.facing()).contains(member)) return root;
        if (root.design().equals("cockpit") && root.func_145831_w() != null
            && (root.seatSlide.target() || root.seatSlide.moving(root.func_145831_w().func_82737_E()))
            && CockpitReservations.rear(root, root.facing()).contains(member)) return root;
        return null;
    }

    /**
     * Where a canopy shares the cell, the cockpit responds only if its body is hit before the canopy shell.
     */
    public static TileEntityCockpit pointed(World world, BlockPos pos, EntityPlayer player) {
        TileEntityCockpit cockpit = root(world, pos);
        TileEntityCanopy canopy = TileEntityCanopy.at(world, pos);
        if (cockpit == null || canopy == null) return cockpit;
        Vec3d eye = player.func_174824_e(1);
        Vec3d end = eye.func_178787_e(player.func_70676_i(1).func_186678_a(8));
        RayTraceResult body = ray(world, pos, eye, end);
        RayTraceResult shell = canopy.owner().trace(eye, end);
        // The cockpit answers only when its body is hit and is closer to the eye than any
        // canopy-shell hit; the ray runs from the eye to eight times the look vector.
        return body != null && (shell == null || eye.func_72436_e(body.field_72307_f) < eye.func_72436_e(shell.field_72307_f)) ? cockpit : null;
    }

    /** An owner whose volume occupies the supplied canopy cell. */
    public static TileEntityCockpit below(IBlockAccess world, BlockPos cell) {
        // Returns null when the cell below is not loaded.
        if (world instanceof World && !((World)world).func_175667_e(cell.func_177977_b())) return null;
        TileEntity t = world.func_175625_s(cell.func_177977_b());
        if (!(t instanceof TileEntityCockpit) && !(t instanceof TileEntityCockpitPart)) return null;
        TileEntityCockpit owner = root(world, cell.func_177977_b());
        // The cell must sit exactly one layer above the owner's root. The rear-reservation branch
        // applies only to the cockpit design, and here a targeted seat slide suffices even when
        // the root has no world.
        return owner != null && cell.func_177956_o() == owner.func_174877_v().func_177956_o() + 1
            && (owner.data().cells(owner.func_174877_v(), owner.facing()).contains(cell)
            || owner.design().equals("cockpit")
            && (owner.seatSlide.target() || owner.func_145831_w() != null && owner.seatSlide.moving(owner.func_145831_w().func_82737_E()))
            && CockpitReservations.rear(owner, owner.facing()).contains(cell)) ? owner : null;
    }

    public static boolean shares(World world, BlockPos cell, BlockCanopy canopy) {
        // True only for a backrest-capable canopy whose cell holds a cockpit part that a cockpit
        // below still claims.
        return canopy.supportsSeatBackrest() && world.func_175625_s(cell) instanceof TileEntityCockpitPart && below(world, cell) != null;
    }

    /** Refills an empty cell above with a cockpit part when the cockpit below still claims it. */
    public static void restoreAbove(World world, BlockPos lower) {
        // Runs only on the server, never while VehicleTransfer is mutating the world, and only
        // into a loaded, empty cell.
        if (world.field_72995_K || VehicleTransfer.isMutating(world)
            || !world.func_175667_e(lower.func_177984_a()) || !world.func_175623_d(lower.func_177984_a())) return;
        TileEntityCockpit owner = below(world, lower.func_177984_a());
        if (owner == null) return;
        Set<BlockPos> removing = REMOVING.get(world);
        // Skipping roots listed in REMOVING keeps a removal from refilling the cells it is
        // clearing.
        if (removing != null && removing.contains(owner.func_174877_v())) return;
        world.func_180501_a(lower.func_177984_a(), Block.func_149684_b("evmevel:cockpit_part").func_176223_P(), 2);
        TileEntityCockpitPart part = (TileEntityCockpitPart)world.func_175625_s(lower.func_177984_a());
        // Anchoring at the owner's root lets root resolve the new part directly without the nearby
        // scan.
        part.anchor = owner.func_174877_v().func_185334_h();
        part.func_70296_d();
        world.func_184138_a(lower.func_177984_a(), world.func_180495_p(lower.func_177984_a()),
            world.func_180495_p(lower.func_177984_a()), 3);
    }


    public static List<AxisAlignedBB> boxes(IBlockAccess world, BlockPos pos) {
        return boxes(world, pos, false);
    }

    /** On vehicles, collision spans the whole travel of moving seat and screen parts. */
    private static List<AxisAlignedBB> boxes(IBlockAccess world, BlockPos pos, boolean collision) {
        TileEntityCockpit root = root(world, pos);
        if (root == null) return Collections.emptyList();
        List<AxisAlignedBB> result = new ArrayList<>();
        AxisAlignedBB cell = new AxisAlignedBB(pos);
        for (AxisAlignedBB authored : root.data().boxes) {
            AxisAlignedBB shape = root.posedBox(authored);
            // A slide-tagged box (tag 1) is widened over its full travel of one unit along z while
            // the slide is targeted or moving.
            if (collision && world instanceof VehicleWorld
                && root.data().moving.getOrDefault(authored, 0) == 1
                && (root.seatSlide.target() || root.seatSlide.moving(((World)world).func_82737_E())))
                shape = authored.func_111270_a(authored.func_72317_d(0, 0, 1));
            // A screen-tagged box (tag 2) covers its 0.75 drop only while the lift is moving.
            if (collision && world instanceof VehicleWorld
                && root.data().moving.getOrDefault(authored, 0) == 2
                && root.screenLift.moving(((World)world).func_82737_E()))
                shape = authored.func_111270_a(authored.func_72317_d(0, -0.75, 0));
            // Rotate to the facing, then move to the root position.
            AxisAlignedBB b = CockpitData.rotate(shape, root.facing()).func_186670_a(root.func_174877_v());
            // Only the part of a box inside this cell is kept, shifted to cell-local coordinates;
            // a box spanning two cells yields one clipped piece per cell.
            if (b.func_72326_a(cell))
                result.add(b.func_191500_a(cell).func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p()));
        }
        return result;
    }

    public static AxisAlignedBB bounds(IBlockAccess world, BlockPos pos) {
        AxisAlignedBB found = null;
        for (AxisAlignedBB b : boxes(world, pos)) found = found == null ? b : found.func_111270_a(b);
        // No boxes gives a zero-size box at the cell origin instead of null.
        return found == null ? new AxisAlignedBB(0, 0, 0, 0, 0, 0) : found;
    }

    public static void collision(IBlockAccess world, BlockPos pos, AxisAlignedBB query, List<AxisAlignedBB> out) {
        // boxes returns cell-local boxes, so each is moved back by pos before the query overlap
        // test.
        for (AxisAlignedBB b : boxes(world, pos, true)) { b = b.func_186670_a(pos); if (b.func_72326_a(query)) out.add(b); }
    }

    public static RayTraceResult ray(World world, BlockPos pos, Vec3d start, Vec3d end) {
        RayTraceResult nearest = null; TileEntityCockpit owner = root(world, pos);
        if (owner != null) {
            Vec3d off = new Vec3d(owner.func_174877_v());
            // Controls are traced in the root's local frame by subtracting the root position from
            // both ends.
            RayTraceResult control = owner.controlRay(start.func_178788_d(off), end.func_178788_d(off));
            // The control hit counts for this cell only if it lies inside the cell grown by 1e-7,
            // which also accepts hits on the boundary.
            if (control != null && new AxisAlignedBB(pos).func_186662_g(1e-7)
                .func_72318_a(control.field_72307_f.func_178787_e(off)))
                nearest = new RayTraceResult(control.field_72307_f.func_178787_e(off), control.field_178784_b, pos);
        }
        for (AxisAlignedBB b : boxes(world, pos)) {
            RayTraceResult h = b.func_186670_a(pos).func_72327_a(start, end);
            // Keeps the control hit unless a body box is strictly nearer to start.
            if (h != null && (nearest == null || start.func_72436_e(h.field_72307_f) < start.func_72436_e(nearest.field_72307_f)))
                nearest = new RayTraceResult(h.field_72307_f, h.field_178784_b, pos);
        }
        return nearest;
    }

    /**
     * Returns false as soon as any layout cell is outside the world height, unloaded or fails the
     * block's func_176200_f check; player checks apply only when player is non-null.
     */
    public static boolean available(World world, BlockPos root, EnumFacing facing, String id, EntityPlayer player, ItemStack held) {
        for (BlockPos p : CockpitData.get(id).cells(root, facing))
            if (p.func_177956_o() < 0 || p.func_177956_o() >= world.func_72800_K() || !world.func_175667_e(p) || !world.func_180495_p(p).func_177230_c().func_176200_f(world, p)
                || player != null && (!world.func_175660_a(player, p) || !player.func_175151_a(p, EnumFacing.UP, held)))
                return false;
        return true;
    }

    /** Materializes secondary cells after the root block has been placed. */
    public static void install(World world, BlockPos pos, EntityPlayer owner) {
        // Returns quietly if the root tile is not present yet.
        TileEntityCockpit tile = (TileEntityCockpit)world.func_175625_s(pos);
        if (tile == null) return;
        tile.owner = owner == null ? null : owner.func_110124_au();
        for (BlockPos cell : tile.data().cells(pos, tile.facing())) if (!cell.equals(pos)) {
            world.func_180501_a(cell, Block.func_149684_b("evmevel:cockpit_part").func_176223_P(), 2);
            ((TileEntityCockpitPart)world.func_175625_s(cell)).anchor = pos.func_185334_h();
            world.func_175625_s(cell).func_70296_d();
            world.func_184138_a(cell, world.func_180495_p(cell), world.func_180495_p(cell), 3);
        }
        tile.changed();
    }

    /**
     * Roots whose removal is in progress, per world; an entry lives only inside remove's try
     * block.
     */
    private static final Map<World, Set<BlockPos>> REMOVING = new WeakHashMap<>();

    /** Removes the layout belonging to the cockpit at the given position. */
    public static void remove(World world, BlockPos pos) { remove(world, pos, null); }

    public static void remove(World world, BlockPos pos, EnumFacing removedFacing) {
        if (world.field_72995_K || VehicleTransfer.isMutating(world))
            return;
        TileEntityCockpit tile = root(world, pos);
        if (tile == null) return;
        BlockPos root = tile.func_174877_v();
        Set<BlockPos> active = REMOVING.computeIfAbsent(world, w -> new HashSet<>());
        // A root already being removed is ignored, which stops nested calls from clearing twice.
        if (active.contains(root)) return;
        // Called on a part, this only breaks the root block and returns; part cells are cleared
        // only when pos is the root itself.
        if (!root.equals(pos)) { world.func_175655_b(root, true); return; }
        active.add(root);
        try {
            // Clear every reserved part cell still owned by this cockpit.
            for (BlockPos cell : CockpitReservations.allCells(tile, removedFacing == null ? tile.facing() : removedFacing))
                if (!cell.equals(root) && world.func_175667_e(cell)) {
                    TileEntity t = world.func_175625_s(cell);
                    // Only parts that still resolve to this cockpit are cleared, so a neighbouring
                    // cockpit's parts are kept.
                    if (t instanceof TileEntityCockpitPart && root(world, cell) == tile)
                        world.func_175698_g(cell);
                }
        } finally {
            active.remove(root);
            // Dropping the empty set keeps one world's finished removals from leaving an entry in
            // REMOVING.
            if (active.isEmpty()) REMOVING.remove(world);
        }
    }

    public static boolean activate(World world, BlockPos pos, EntityPlayer player, EnumHand hand) {
        // Off-hand clicks are refused, so main-hand and off-hand calls for one click cannot both
        // act.
        if (hand != EnumHand.MAIN_HAND) return false;
        TileEntityCockpit root = root(world, pos);
        if (root == null) return false;
        // Canopy placement takes precedence over the furnishing underneath it.
        if (player.func_184586_b(hand).func_77973_b() instanceof ItemBlock
            && ((ItemBlock)player.func_184586_b(hand).func_77973_b()).func_179223_d() instanceof BlockCanopy)
            return false;
        // The client reports success without acting; all effects run on the server.
        if (world.field_72995_K) return true;
        // Sneaking or holding the CONFIGURIZER skips controls and seating and opens the container.
        if (!player.func_70093_af() && player.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER) {
            // The look ray is moved into root-local coordinates to match use's control tracing.
            Vec3d eye = player.func_174824_e(1).func_178788_d(new Vec3d(root.func_174877_v()));
            Vec3d end = eye.func_178787_e(Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z)
                .func_186678_a(8));
            if (root.use(eye, end, player))
                return true;
            AxisAlignedBB area = new AxisAlignedBB(root.func_174877_v()).func_186662_g(2);
            if (root.data().seat == null) {
                ContainerCockpit.open(player, root);
                return true;
            }
            for (EntityChairSeat mount : world.func_72872_a(EntityChairSeat.class, area)) {
                if (!root.func_174877_v().equals(mount.getChairPos()) || mount.field_70128_L) continue;
                // An existing seat for this root ends the click even if it is occupied; mounting
                // happens only when it has no passengers.
                if (mount.func_184188_bt().isEmpty() && player.func_184205_a(mount, true))
                    VehicleService.taxiAssembly((EntityPlayerMP) player, root.func_174877_v());
                return true;
            }
            // Reached when no live seat for this root is found within two blocks of it.
            EntityChairSeat mount = new EntityChairSeat(world, root.func_174877_v(), root.seatHeight());
            // The player's standing horizontal position matters, not the authored seat-bottom height.
            Vec3d seat = CockpitData.rotate(root.seatLocation(), root.facing());
            mount.func_70107_b(root.func_174877_v().func_177958_n() + seat.field_72450_a, mount.field_70163_u,
                root.func_174877_v().func_177952_p() + seat.field_72449_c);
            mount.field_70177_z = root.facing().func_185119_l();
            if (world.func_72838_d(mount)) {
                // If mounting fails, the new seat is removed so it is not left empty in the world.
                if (!player.func_184205_a(mount, true)) mount.func_70106_y();
                else VehicleService.taxiAssembly((EntityPlayerMP) player, root.func_174877_v());
            }
            return true;
        }
        ContainerCockpit.open(player, root);
        return true;
    }

    private CockpitAssembly() {}
}
