/*
 * Checks the installed Industrial Renewal catwalks against three door blocks, asserting both the
 * rail the catwalk renders and the collision box it has on the side that faces a doorway. `run`
 * clears an area around `origin` and, for each catwalk, door, horizontal facing and open state,
 * places the door and rings every door block with a catwalk. Each such catwalk must show no rail
 * toward the door and keep its tile NBT unchanged. Once the door is gone, a catwalk beside its
 * root must show a rail again. `run` leaves a programmable door beside a catwalk at `origin`, the
 * layout that `verifyClient` checks later from the client world.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Installed-mod, actual-state assertions for doorway catwalk rails. */
@SideOnly(Side.CLIENT)
public final class IndustrialRenewalCatwalkRuntimeChecks {
    private IndustrialRenewalCatwalkRuntimeChecks() {}

    public static void run(World world, BlockPos origin) throws Exception {
        // `required` throws an AssertionError when a catwalk or door id is not registered, so a
        // missing mod stops the run before any block is placed.
        Block[] catwalks = {required("industrialrenewal:catwalk"), required("industrialrenewal:catwalk_steel")};
        Block[] doors = {Blocks.field_150454_av, required("evmevel:programmable_door"), required("evmevel:large_programmable_door")};
        // Loads the chunk of each column, then clears y -1..5 over an 11×11 square, so blocks from
        // earlier runs cannot affect connections.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
            world.func_175726_f(origin.func_177982_a(x, 0, z));
            for (int y = -1; y <= 5; y++) world.func_175698_g(origin.func_177982_a(x, y, z));
        }
        int cases = 0, removals = 0;
        // Each pass counts once in `removals`, and adds to `cases` once per catwalk placed beside
        // a door block. A one-column door gives 2 blocks × 4 sides = 8 cases; a 3×3 door gives 24,
        // since its inner sides touch other door blocks.
        for (Block catwalk : catwalks) for (Block door : doors) for (EnumFacing f : EnumFacing.field_176754_o) for (boolean open : new boolean[]{false, true}) {
            List<BlockPos> members = placeDoor(world, origin, door, f, open);
            for (BlockPos member : members) for (EnumFacing side : EnumFacing.field_176754_o) {
                BlockPos walk = member.func_177972_a(side);
                // Skips neighbours that are door blocks themselves, such as the inner columns of a
                // large door.
                if (members.contains(walk)) continue;
                world.func_180501_a(walk, catwalk.func_176223_P(), 3);
                TileEntity te = world.func_175625_s(walk);
                require(te != null, "catwalk tile exists");
                // Sets the catwalk's own facing by reflection, so the test needs the installed
                // tile to have a public `activeFacing(EnumFacing)` method.
                te.getClass().getMethod("activeFacing", EnumFacing.class).invoke(te, side);
                NBTTagCompound before = te.func_189515_b(new NBTTagCompound());
                // `side` points from the door to the catwalk, so its opposite is the catwalk face
                // toward the door, which must have no rail.
                assertSide(world, walk, side.func_176734_d(), false);
                require(before.equals(te.func_189515_b(new NBTTagCompound())), "automatic doorway must not mutate manual side settings");
                world.func_175698_g(walk);
                cases++;
            }
            for (BlockPos member : members) world.func_175698_g(member);
            BlockPos walk = origin.func_177972_a(f);
            world.func_180501_a(walk, catwalk.func_176223_P(), 3);
            // With the door gone, the catwalk next to the root is checked for a rail on its face
            // toward the now empty root.
            assertSide(world, walk, f.func_176734_d(), true);
            world.func_175698_g(walk);
            // Removes the stone supports that `placeDoor` put under each door column.
            for (int x = 0; x < (door instanceof BlockLargeProgrammableDoor ? 3 : 1); x++)
                world.func_175698_g(origin.func_177967_a(f.func_176735_f(), x).func_177977_b());
            removals++;
        }
        // Leaves the door and catwalk in place for `verifyClient`, which requires a
        // `BlockVandorDoor` east of `origin` and no rail on the catwalk's east face.
        placeDoor(world, origin.func_177974_f(), doors[1], EnumFacing.WEST, false);
        world.func_180501_a(origin, catwalks[0].func_176223_P(), 3);
        assertSide(world, origin, EnumFacing.EAST, false);
        System.out.println("[evmevel][reprolab] industrial-renewal-catwalk PASS connectionCases=" + cases
            + " removalCases=" + removals + " actualMod=industrialrenewal manualSettingsPreserved=true");
    }

    public static boolean verifyClient(World world, BlockPos origin) {
        if (world.func_180495_p(origin).func_177230_c() != required("industrialrenewal:catwalk")
                || !(world.func_180495_p(origin.func_177974_f()).func_177230_c() instanceof BlockVandorDoor)
                || world.func_175625_s(origin) == null) return false;
        assertSide(world, origin, EnumFacing.EAST, false);
        System.out.println("[evmevel][reprolab] industrial-renewal-catwalk-client PASS actual-state-and-collision");
        return true;
    }

    /**
     * Builds the door upward from `root` on stone supports: 3 columns by 3 rows for
     * `BlockLargeProgrammableDoor`, otherwise one column of lower and upper halves. Columns run
     * along `f` rotated, and each tile of a large door is assigned to `root`. Returns the
     * positions column by column, bottom row first.
     */
    private static List<BlockPos> placeDoor(World world, BlockPos root, Block door, EnumFacing f, boolean open) {
        int columns = door instanceof BlockLargeProgrammableDoor ? 3 : 1;
        int rows = columns == 3 ? 3 : 2;
        EnumFacing width = f.func_176735_f();
        List<BlockPos> result = new ArrayList<>();
        for (int x = 0; x < columns; x++) world.func_180501_a(root.func_177967_a(width, x).func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
        for (int x = 0; x < columns; x++) for (int y = 0; y < rows; y++) {
            BlockPos at = root.func_177967_a(width, x).func_177981_b(y);
            IBlockState state = door.func_176223_P().func_177226_a(BlockDoor.field_176520_a, f).func_177226_a(BlockDoor.field_176519_b, open);
            if (columns == 1) state = state.func_177226_a(BlockDoor.field_176523_O, y == 0 ? BlockDoor.EnumDoorHalf.LOWER : BlockDoor.EnumDoorHalf.UPPER);
            world.func_180501_a(at, state, 2);
            if (columns == 3) ((TileEntityLargeProgrammableDoor) world.func_175625_s(at)).assign(root);
            result.add(at);
        }
        return result;
    }

    private static void assertSide(World world, BlockPos pos, EnumFacing f, boolean rail) {
        IBlockState stored = world.func_180495_p(pos);
        IBlockState actual = stored.func_185899_b(world, pos);
        // Finds the actual-state property whose name equals the facing's name, so the check
        // depends on how the installed catwalk names its connection properties.
        IProperty<?> property = actual.func_177227_a().stream().filter(p -> p.func_177701_a().equals(f.func_176610_l()))
            .findFirst().orElseThrow(() -> new AssertionError("Installed catwalk has no " + f + " connection property"));
        require(Boolean.valueOf(rail).equals(actual.func_177229_b(property)), "rendered catwalk rail " + f + " should be " + rail);
        // Probes a slab 0.04 thick against the checked face, spanning 0.2..0.8 on the other axis
        // and 0.2..1.2 in height. For EAST the slab covers x+0.96..x+1, z+0.2..z+0.8, so a box
        // added there means a physical rail.
        double x0 = .2, x1 = .8, z0 = .2, z1 = .8;
        if (f == EnumFacing.WEST) { x0 = 0; x1 = .04; }
        if (f == EnumFacing.EAST) { x0 = .96; x1 = 1; }
        if (f == EnumFacing.NORTH) { z0 = 0; z1 = .04; }
        if (f == EnumFacing.SOUTH) { z0 = .96; z1 = 1; }
        List<AxisAlignedBB> collisions = new ArrayList<>();
        stored.func_177230_c().func_185477_a(stored, world, pos, new AxisAlignedBB(pos.func_177958_n() + x0, pos.func_177956_o() + .2,
            pos.func_177952_p() + z0, pos.func_177958_n() + x1, pos.func_177956_o() + 1.2, pos.func_177952_p() + z1), collisions, null, false);
        require(!collisions.isEmpty() == rail, "physical catwalk rail " + f + " should be " + rail);
    }

    private static Block required(String id) {
        Block block = Block.func_149684_b(id);
        // A lookup that finds no block, or finds air, counts as not installed.
        require(block != null && block != Blocks.field_150350_a, "fixture requires " + id);
        return block;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
