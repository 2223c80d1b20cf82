/*
 * Runs a self-test of fixed gear mounts. For each mount size, each of three foot types and each
 * horizontal facing, it builds a mount at one fixed root and checks that it forms in static mode.
 * It then requests retraction and checks that the pose and collision boxes do not change. It also
 * checks that the mount stays fixed and deployed after a save and reload, and that it has exactly
 * one creative-tab item. `fixture` builds a row of the same structures for viewing. `clear` wipes
 * the test area before each case and at the end, and `require` turns any failed check into an
 * exception.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Runtime verifier for fixed gear mounts. A fixed mount must form in the static
 * mode, stay fully deployed with unchanged collision boxes when told to retract,
 * and keep that state through save/load.
 */
final class FixedGearRuntimeChecks {
    /**
     * Covers 2 sizes × 3 feet × 4 facings = 24 cases. The first failed check throws out of `run`,
     * so the PASS line is printed only when every case passes, while `finally` still clears the
     * area.
     */
    static void run(WorldServer world, EntityPlayerMP player) {
        BlockPos root = new BlockPos(545, 210, 180);
        try {
            for (boolean large : new boolean[] {false, true}) {
                for (int foot = 0; foot < 3; foot++) {
                    for (EnumFacing facing : EnumFacing.field_176754_o) {
                        // Clearing at the start of each case stops blocks left by the previous
                        // facing from joining the new structure.
                        clear(world, root);
                        GearBlock mount = large ? GearRegistry.LARGE_GEAR_MOUNT : GearRegistry.GEAR_MOUNT;
                        ItemBlock item = (ItemBlock) Item.func_150898_a(mount);
                        // Placing through the item's `placeBlockAt` with `FACING` already set runs
                        // the normal placement path, and a false return fails the case.
                        require(item.placeBlockAt(new ItemStack(mount), player, world, root,
                                EnumFacing.DOWN, 0.5F, 0.5F, 0.5F,
                                mount.func_176223_P().func_177226_a(GearBlock.FACING, facing)),
                                "mount placement");
                        // Foot 0 is a plate, 1 a ski and 2 a wheel whose size matches the mount.
                        GearBlock base = foot == 0 ? GearRegistry.LANDING_PLATE
                                : foot == 1 ? GearRegistry.LANDING_SKI
                                : large ? GearRegistry.LARGE_LANDING_WHEEL
                                : GearRegistry.LANDING_WHEEL;
                        // A wheel is placed once under the root through its item, while a plate or
                        // ski is set directly under every cell that `componentCells` reports, so a
                        // large mount gets a foot under each of its cells.
                        if (foot == 2) {
                            require(((ItemBlock) Item.func_150898_a(base)).placeBlockAt(
                                    new ItemStack(base), player, world, root.func_177977_b(), EnumFacing.UP,
                                    0.5F, 0.5F, 0.5F,
                                    base.func_176223_P().func_177226_a(GearBlock.FACING, facing)),
                                    "wheel placement");
                        } else {
                            for (BlockPos at : mount.componentCells(world, root)) {
                                world.func_175656_a(at.func_177977_b(), base.func_176223_P()
                                        .func_177226_a(GearBlock.FACING, facing));
                            }
                        }
                        world.func_175656_a(root.func_177984_a(), Blocks.field_150339_S.func_176223_P());
                        GearTileEntity tile = (GearTileEntity) world.func_175625_s(root);
                        // `rebuild` runs only after the cells above and below the root are set,
                        // and it must both succeed and report `STATIC`; `error()` is added to the
                        // message to show why formation failed.
                        require(tile.rebuild() && tile.mode() == GearMotion.Mode.STATIC, "fixed formation " + tile.error());
                        // The boxes are copied into a new list before the retract attempt so the
                        // later comparison checks them against the values from before.
                        List<AxisAlignedBB> before = new ArrayList<AxisAlignedBB>(tile.collisionBoxes());
                        // Each input that could start a retraction is driven at once: deployed
                        // false, trigger 1, target false, and progress forced to 0.
                        NBTTagCompound settings = tile.settings();
                        settings.func_74757_a("Deployed", false);
                        settings.func_74768_a("Trigger", 1);
                        tile.configure(settings);
                        tile.target(false);
                        tile.captureProgress(0.0);
                        // Forty update ticks give any motion time to show up before the pose is
                        // checked.
                        for (int tick = 0; tick < 40; tick++) {
                            tile.func_73660_a();
                        }
                        // A fixed mount must end with target true, fully deployed, progress
                        // exactly 1.0, and collision boxes equal element by element to the
                        // snapshot.
                        require(tile.target() && tile.fullyDeployed() && tile.progress() == 1.0
                                && before.equals(tile.collisionBoxes()), "fixed mount cannot retract or fold");
                        // Writes the tile to a fresh tag and builds a new tile entity from it, so
                        // the flags are read back from the saved data alone.
                        GearTileEntity copy = (GearTileEntity) TileEntity.func_190200_a(world,
                                tile.func_189515_b(new NBTTagCompound()));
                        require(copy.isFixedMount() && copy.fullyDeployed(), "fixed mount save/load");
                        NonNullList<ItemStack> catalog = NonNullList.func_191196_a();
                        mount.func_149666_a(EvmeVel.VANDOR_LABS_TAB, catalog);
                        // The mount must add exactly one stack to its creative tab.
                        require(catalog.size() == 1, "fixed mount creative item");
                    }
                }
            }
        } finally {
            clear(world, root);
        }
        System.out.println("[evmevel][reprolab] fixed-gear PASS both sizes three foot types four facings redstone clicks immutable pose and persistence");
    }

    /** Builds a showcase of both mount sizes with each fixed foot type. */
    static void fixture(WorldServer world, EntityPlayerMP player) {
        for (boolean large : new boolean[] {false, true}) {
            for (int foot = 0; foot < 3; foot++) {
                // Fixtures sit 4 blocks apart along x (470, 474, 478), with small mounts at z 120
                // and large mounts at z 126.
                BlockPos root = new BlockPos(470 + foot * 4, 32, large ? 126 : 120);
                GearBlock mount = large ? GearRegistry.LARGE_GEAR_MOUNT : GearRegistry.GEAR_MOUNT;
                ((ItemBlock) Item.func_150898_a(mount)).placeBlockAt(new ItemStack(mount), player,
                        world, root, EnumFacing.DOWN, 0.5F, 0.5F, 0.5F, mount.func_176223_P());
                GearBlock base = foot == 0 ? GearRegistry.LANDING_PLATE
                        : foot == 1 ? GearRegistry.LANDING_SKI
                        : large ? GearRegistry.LARGE_LANDING_WHEEL : GearRegistry.LANDING_WHEEL;
                if (foot == 2) {
                    ((ItemBlock) Item.func_150898_a(base)).placeBlockAt(new ItemStack(base),
                            player, world, root.func_177977_b(), EnumFacing.UP, 0.5F, 0.5F, 0.5F,
                            base.func_176223_P());
                } else {
                    for (BlockPos at : mount.componentCells(world, root)) {
                        world.func_175656_a(at.func_177977_b(), base.func_176223_P());
                    }
                }
                world.func_175656_a(root.func_177984_a(), Blocks.field_150339_S.func_176223_P());
                // Only formation is checked here; neither mode nor facing is tested.
                require(((GearTileEntity) world.func_175625_s(root)).rebuild(), "fixed visual fixture");
            }
        }
    }

    private static void clear(WorldServer world, BlockPos root) {
        // Clears an 8×9×8 box from (-3,-5,-3) to (+4,+3,+4) around the root, touching only cells
        // that are not air.
        for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-3, -5, -3), root.func_177982_a(4, 3, 4))) {
            if (!world.func_175623_d(at)) world.func_175698_g(at);
        }
    }

    private static void require(boolean value, String message) {
        // Adds the "fixed gear: " prefix so failures from this check are easy to identify.
        if (!value) throw new IllegalStateException("fixed gear: " + message);
    }
}
