/*
 * Runs an in-world self-check of the battery and hexagonal fuel tank blocks on a live server
 * world, and throws IllegalStateException with a short label at the first expectation that fails.
 * Blocks are placed at one fixed position and its neighbours, and the first connected multiplayer
 * player is borrowed as the placer for orientation checks. The checks cover sided energy ports,
 * charge transfer between adjacent batteries, NBT round trips, migration of old battery saves,
 * pooled tank stacks, splitting and mixing rules, and cached joined-tank groups. The player's view
 * angles are restored and the fixed positions are cleared in a finally block, whether the checks
 * pass or fail.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockBattery;
import com.evmevel.container.ContainerStorageStatus;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.HexTankGroups;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityHexTank;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;

final class UtilityStorageRuntimeChecks {
    /**
     * Must run on a world that holds at least one EntityPlayerMP, otherwise it fails before
     * touching any block; a passing run ends with a single PASS line on standard output.
     */
    static void run(World world) {
        // Both bases are the same position, so every section clears its blocks before the next
        // section places blocks there again.
        BlockPos energyBase = new BlockPos(145, 230, 145), tankBase = energyBase;
        Block battery =
                Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel:battery_block"));
        Block tank =
                Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel:hexagonal_fuel_tank"));
        EntityPlayer probe =
                world.field_73010_i.stream().filter(player -> player instanceof EntityPlayerMP)
                        .findFirst().orElseThrow(() -> new IllegalStateException(
                                "Storage fixture requires its connected player"));
        // Yaw and pitch are saved because the placement checks below overwrite them to steer the
        // facing the block picks up from the player.
        float priorYaw = probe.field_70177_z;
        float priorPitch = probe.field_70125_A;
        try {
            world.func_175656_a(energyBase, battery.func_176223_P());
            world.func_175656_a(energyBase.func_177968_d(), battery.func_176223_P());
            // The casts assume the registry name resolved to the battery block, so that each
            // placed position carries a TileEntityBattery.
            TileEntityBattery power = (TileEntityBattery) world.func_175625_s(energyBase);
            TileEntityBattery powerNeighbor = (TileEntityBattery) world.func_175625_s(energyBase.func_177968_d());
            // Deferred tile setup is flushed for both positions before any settings are read, so
            // the throughput checks see settled values rather than defaults.
            DeferredTileLoad.flushInstalled(world, java.util.Arrays.asList(energyBase, energyBase.func_177968_d()));
            // A throughput of 0 marks the shared limit as unlimited for newly placed batteries.
            require(power.settings().throughput == 0L
                            && powerNeighbor.settings().throughput == 0L,
                    "new Battery shared limit is unlimited");
            // Two views of the same battery: the north view acts as the input port, and the south
            // view is used to show that this side refuses input.
            IEnergyStorage north = power.getCapability(CapabilityEnergy.ENERGY, EnumFacing.NORTH),
                    south = power.getCapability(CapabilityEnergy.ENERGY, EnumFacing.SOUTH);
            // With simulate set to true the full 2000 is reported as accepted, yet the stored
            // amount must stay at 0.
            require(north.receiveEnergy(2_000, true) == 2_000 && north.getEnergyStored() == 0,
                    "simulated energy receive");
            // A real receive stores 2000; extracting through the input port and receiving through
            // the south side must both return 0.
            require(north.receiveEnergy(2_000, false) == 2_000 && north.extractEnergy(1_000, false) == 0
                    && south.receiveEnergy(1_000, false) == 0, "directional ports");
            // A face off the port axis exposes no energy capability at all.
            require(!power.hasCapability(CapabilityEnergy.ENERGY, EnumFacing.UP),
                    "side insulation");
            // One update tick must move the whole 2000 into the adjacent battery: the source reads
            // 0 and the neighbour's side-less view reads 2000, so the total of 2000 is unchanged.
            power.func_73660_a();
            IEnergyStorage remote = powerNeighbor.getCapability(CapabilityEnergy.ENERGY, null);
            require(north.getEnergyStored() == 0 && remote.getEnergyStored() == 2_000,
                    "neighbor energy transfer conserves charge");
            // A fresh tile read from the neighbour's written NBT must report the same 2000 stored.
            TileEntityBattery powerNbtCopy = new TileEntityBattery();
            powerNbtCopy.func_145839_a(powerNeighbor.func_189515_b(new NBTTagCompound()));
            require(powerNbtCopy.getCapability(CapabilityEnergy.ENERGY, null).getEnergyStored()
                    == 2_000, "energy persists");
            // Both batteries are removed before the facing loop, which reuses energyBase.
            world.func_175698_g(energyBase);
            world.func_175698_g(energyBase.func_177968_d());
            // Metadata 0 to 3 must decode to the facing EnumFacing derives from the same index, so
            // orientations stored in existing worlds keep their meaning.
            for (int meta = 0; meta < 4; ++meta) {
                require(battery.func_176203_a(meta).func_177229_b(BlockBattery.FACING)
                                == EnumFacing.func_176731_b(meta),
                        "old battery orientation metadata");
            }
            // Each of the six facings runs the full cycle: migration of an old save, placement
            // from the player's view, casing, and shape persistence.
            for (EnumFacing inputSide : EnumFacing.values()) {
                world.func_175656_a(energyBase,
                        battery.func_176223_P().func_177226_a(BlockBattery.FACING, inputSide));
                TileEntityBattery legacy = (TileEntityBattery) world.func_175625_s(energyBase);
                NBTTagCompound legacyNbt = legacy.func_189515_b(new NBTTagCompound());
                // Removing the newer port, redstone and rate keys makes the NBT look like an old
                // save, so the load path has to derive its policy from the block state alone.
                for (String key : java.util.Arrays.asList("PortFaces", "PortThroughput",
                        "PortPullInputs", "PortOnTexture", "PortRedstoneMode", "PortHousing",
                        "RedstoneChannels", "BatteryLegacyRate"))
                    legacyNbt.func_82580_o(key);
                // An odd charge of 37 makes the later sums traceable: 37 plus the 1000 accepted
                // gives 1037.
                legacyNbt.func_74768_a("Energy", 37);
                legacyNbt.func_74757_a("BlockShape", true);
                legacy.func_145839_a(legacyNbt);
                // onLoad followed by the flush follows the order of a chunk load, which is where
                // deferred facing gets resolved.
                legacy.onLoad();
                DeferredTileLoad.flushInstalled(world, java.util.Collections.singleton(energyBase));
                IEnergyStorage oldInput = legacy.getCapability(CapabilityEnergy.ENERGY, inputSide);
                // An old battery must come back active, with its input on the block's facing and a
                // 1000 RF/t cap; offering 2000 therefore yields 1000 both when simulated and when
                // real.
                require(!legacy.inert() && legacy.inputSide() == inputSide
                                && legacy.settings().throughput == 1_000L,
                        "old Battery deferred facing and 1000 RF/t policy " + inputSide);
                require(oldInput != null && oldInput.receiveEnergy(2_000, true) == 1_000
                                && oldInput.getEnergyStored() == 37,
                        "old Battery simulation keeps 1000 RF/t " + inputSide);
                require(oldInput.receiveEnergy(2_000, false) == 1_000 && oldInput.getEnergyStored() == 1_037,
                        "old Battery input retains legacy rate " + inputSide);
                // The re-saved NBT must still omit PortFaces, so a second load again sees an old
                // battery and keeps the 1000 cap and the 1037 charge.
                NBTTagCompound legacySaved = legacy.func_189515_b(new NBTTagCompound());
                TileEntityBattery legacyCopy = new TileEntityBattery();
                legacyCopy.func_145839_a(legacySaved);
                require(!legacySaved.func_74764_b("PortFaces")
                                && legacyCopy.getCapability(CapabilityEnergy.ENERGY, null)
                                .getEnergyStored() == 1_037
                                && legacyCopy.settings().throughput == 1_000L,
                        "old Battery save preserves policy omission and charge " + inputSide);
                world.func_175698_g(energyBase);

                // Pitch is 90 for UP, -90 for DOWN and 0 otherwise; yaw is set only for horizontal
                // sides, as the opposite facing's horizontal index times 90, so an index of 2
                // gives 180.
                probe.field_70125_A = inputSide == EnumFacing.UP ? 90.0F
                        : inputSide == EnumFacing.DOWN ? -90.0F : 0.0F;
                if (inputSide.func_176740_k() != EnumFacing.Axis.Y)
                    probe.field_70177_z = inputSide.func_176734_d().func_176736_b() * 90;
                // Placement clicks the top face at the block centre; the chosen facing must equal
                // inputSide and must survive a metadata round trip.
                IBlockState placed = battery.func_180642_a(world, energyBase, EnumFacing.UP,
                        0.5F, 0.5F, 0.5F, 0, probe);
                require(placed.func_177229_b(BlockBattery.FACING) == inputSide
                                && battery.func_176203_a(battery.func_176201_c(placed)) == placed,
                        "battery player-view/meta " + inputSide);
                ItemStack stack = new ItemStack(battery);
                // The ItemBlock places the state computed above and must report success, which
                // also creates the tile checked next.
                require(((ItemBlock) stack.func_77973_b()).placeBlockAt(stack, probe, world, energyBase,
                        EnumFacing.UP, 0.5F, 0.5F, 0.5F, placed),
                        "Battery ItemBlock placement " + inputSide);
                TileEntityBattery cell = (TileEntityBattery) world.func_175625_s(energyBase);
                DeferredTileLoad.flushInstalled(world, java.util.Collections.singleton(energyBase));
                // A battery placed fresh takes the unlimited policy and marks only its input side,
                // looked up by facing index, as an INPUT face.
                require(cell.inputSide() == inputSide
                                && cell.settings().throughput == 0L
                                && cell.settings().face(inputSide.func_176745_a())
                                == ResourcePortSettings.Face.INPUT,
                        "new Battery placement policy settles on " + inputSide);
                // New batteries start in block shape with no custom casing, so the casing check
                // below starts from a known state.
                require(cell.isBlockShape() && !cell.hasCustomHousingTexture(),
                        "new Battery stays block shaped with original casing");
                // Setting a casing must survive an NBT copy as the same texture value.
                cell.setHousingTexture(ScreenHousingTextures.DEFAULT_TRAPDOOR);
                TileEntityBattery shapeCopy = new TileEntityBattery();
                shapeCopy.func_145839_a(cell.func_189515_b(new NBTTagCompound()));
                require(shapeCopy.hasCustomHousingTexture()
                                && shapeCopy.getHousingTexture() == cell.getHousingTexture(),
                        "battery casing persists on " + inputSide);
                // The picked item must carry the casing inside its BlockEntityTag, so placing it
                // again keeps the look.
                ItemStack pickedBattery = battery.getPickBlock(placed, null, world, energyBase,
                        null);
                require(pickedBattery.func_179543_a("BlockEntityTag")
                                .func_74762_e("HousingTexture") == cell.getHousingTexture(),
                        "picked battery preserves casing on " + inputSide);
                // 700 goes in through the input side; with unlimited throughput all of it is
                // accepted.
                cell.getCapability(CapabilityEnergy.ENERGY, inputSide).receiveEnergy(700, false);
                // The loop runs first in one shape and then in the other, and each pass
                // round-trips the tile through NBT.
                for (boolean screen : new boolean[]{false, true}) {
                    cell.setBlockShape(screen);
                    TileEntityBattery persisted = new TileEntityBattery();
                    persisted.func_145839_a(cell.func_189515_b(new NBTTagCompound()));
                    require(persisted.isBlockShape() == screen
                            && persisted.getCapability(CapabilityEnergy.ENERGY, null)
                            .getEnergyStored() == 700,
                            "battery shape/charge persistence " + inputSide);
                    // 700 stored must read as a fraction of 0.007, which holds only for a capacity
                    // of 100000.
                    require(Math.abs(persisted.chargeFraction() - 0.007D) < 1.0E-8D,
                            "live charge fraction");
                    // In either shape, energy is exposed on both faces of the input axis and on
                    // none of the other four.
                    for (EnumFacing side : EnumFacing.values())
                        require(cell.hasCapability(CapabilityEnergy.ENERGY, side)
                                        == (side.func_176740_k() == inputSide.func_176740_k()),
                                "battery axial ports " + inputSide);
                    ItemStack pick = battery.getPickBlock(placed, null, world, energyBase, null);
                    require(pick.func_179543_a("BlockEntityTag").func_74767_n("BlockShape") == screen
                            && pick.func_179543_a("BlockEntityTag").func_74762_e("Energy") == 700,
                            "battery pick retains shape and charge");
                }
                world.func_175698_g(energyBase);
            }

            // Two tanks are stacked upward, both facing UP, so they join along the vertical axis.
            world.func_175656_a(tankBase, tank.func_176223_P().func_177226_a(
                    BlockAnimatedScreenSelector.FACING, EnumFacing.UP));
            world.func_175656_a(tankBase.func_177984_a(), tank.func_176223_P().func_177226_a(
                    BlockAnimatedScreenSelector.FACING, EnumFacing.UP));
            TileEntityHexTank low = (TileEntityHexTank) world.func_175625_s(tankBase);
            TileEntityHexTank high = (TileEntityHexTank) world.func_175625_s(tankBase.func_177984_a());
            // A simulated fill through the upper cell accepts 24000 and leaves the lower cell
            // empty.
            require(high.fill(new FluidStack(FluidRegistry.WATER, 24_000), false) == 24_000
                            && low.tank.getFluidAmount() == 0,
                    "simulated stack fill");
            // Each cell holds 16000, so a real fill of 24000 tops up the lower cell first, 16000,
            // and leaves 8000 in the upper one.
            require(high.fill(new FluidStack(FluidRegistry.WATER, 24_000), true) == 24_000
                            && low.tank.getFluidAmount() == 16_000
                            && high.tank.getFluidAmount() == 8_000,
                    "pooled stack fill bottom first");
            // Either cell reports the pool: 2 × 16000 = 32000 capacity and 24000 contents.
            require(high.getTankProperties()[0].getCapacity() == 32_000
                            && high.getTankProperties()[0].getContents().amount == 24_000,
                    "shared capacity and volume");
            // Lava is refused while the pool holds water.
            require(high.fill(new FluidStack(FluidRegistry.LAVA, 1_000), true) == 0,
                    "reject mixed liquids");
            // A simulated drain of 20000 must succeed without lowering the lower cell's 16000.
            require(high.drain(20_000, false).amount == 20_000
                            && low.tank.getFluidAmount() == 16_000,
                    "simulated stack drain");
            // A cell's NBT holds only its own 8000, not the pooled total.
            TileEntityHexTank restoredTank = new TileEntityHexTank();
            restoredTank.func_145839_a(high.func_189515_b(new NBTTagCompound()));
            require(restoredTank.tank.getFluidAmount() == 8_000, "fluid persists per cell");
            // A vertical stack exposes fluid ports on the top and bottom only.
            require(low.hasCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.UP)
                            && !low.hasCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                            EnumFacing.NORTH),
                    "top and bottom ports only");
            // Removing the lower cell leaves the upper one alone, with 16000 capacity and its own
            // 8000; the 16000 held below leaves with the removed block.
            world.func_175698_g(tankBase);
            require(high.getTankProperties()[0].getCapacity() == 16_000
                            && high.tank.getFluidAmount() == 8_000,
                    "stack split preserves remaining fluid");
            // Asking for 9000 returns only the 8000 stored and empties the cell.
            require(high.drain(new FluidStack(FluidRegistry.WATER, 9_000), true).amount == 8_000
                            && high.tank.getFluidAmount() == 0,
                    "drain clips to stored amount");
            // Once the cell is empty it accepts a different liquid.
            require(high.fill(new FluidStack(FluidRegistry.LAVA, 1_000), true) == 1_000,
                    "empty tank accepts another liquid");
            world.func_175698_g(tankBase.func_177984_a());

            // For each face, the tank placed by clicking that face with no player must face it,
            // and a second tank along the same direction joins with it.
            for (EnumFacing joinedFace : EnumFacing.values()) {
                IBlockState joinedState = tank.func_180642_a(world, tankBase, joinedFace, .5F,
                        .5F, .5F, 0, null);
                require(joinedState.func_177229_b(BlockAnimatedScreenSelector.FACING) == joinedFace,
                        "tank clicked-face orientation " + joinedFace);
                world.func_175656_a(tankBase, joinedState);
                world.func_175656_a(tankBase.func_177972_a(joinedFace), joinedState);
                TileEntityHexTank joined = (TileEntityHexTank) world.func_175625_s(tankBase);
                // 20000 fits only because the joined pair pools to 32000, more than one cell's
                // 16000.
                require(joined.fill(new FluidStack(FluidRegistry.WATER, 20_000), true)
                                == 20_000
                                && joined.getTankProperties()[0].getCapacity() == 32_000,
                        "connected tank capacity on " + joinedFace);
                // A port must exist on the joined face and not on a face off that axis: NORTH is
                // probed for vertical pairs and UP for horizontal ones.
                require(joined.hasCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                                joinedFace)
                                && !joined.hasCapability(
                                CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                                joinedFace.func_176740_k() == EnumFacing.Axis.Y
                                        ? EnumFacing.NORTH
                                        : EnumFacing.UP),
                        "axial ports " + joinedFace);
                // Switching shape must not change the pooled 20000, the port, or what gets saved.
                for (boolean screen : new boolean[]{true, false}) {
                    joined.setBlockShape(screen);
                    require(joined.isBlockShape() == screen
                                    && joined.getTankProperties()[0].getContents().amount
                                    == 20_000,
                            "shape change retains connected fluid " + joinedFace);
                    TileEntityHexTank persisted = new TileEntityHexTank();
                    persisted.func_145839_a(joined.func_189515_b(new NBTTagCompound()));
                    require(persisted.isBlockShape() == screen
                                    && persisted.tank.getFluidAmount() == joined.tank.getFluidAmount(),
                            "shape and fluid survive NBT " + joinedFace);
                    // The same persisted tile is reloaded for each layout, so both layout 1 and
                    // layout 2 must overwrite the previous load and leave shape and storage
                    // untouched.
                    for (int layout : new int[]{1, 2}) {
                        joined.setMainTextureLayout(layout);
                        persisted.func_145839_a(joined.func_189515_b(new NBTTagCompound()));
                        require(persisted.getMainTextureLayout() == layout
                                        && persisted.isBlockShape() == screen
                                        && joined.getTankProperties()[0].getContents().amount
                                        == 20_000,
                                "tank layout persists without changing storage or shape");
                    }
                    require(joined.hasCapability(
                                    CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, joinedFace),
                            "shape retains axial port " + joinedFace);
                }
                // The status container must show the pooled figures: values[0] is the amount of
                // 20000 and values[1] the capacity of 32000.
                ContainerStorageStatus status = new ContainerStorageStatus(joined);
                require(status.values[0] == 20_000 && status.values[1] == 32_000,
                        "live combined fluid meter");
                world.func_175698_g(tankBase);
                world.func_175698_g(tankBase.func_177972_a(joinedFace));
            }

            // Square groups of 2×2 and 3×3 are laid out in the plane spanned by
            // HexTankGroups.right and up for each axis, with tankBase as the corner.
            for (EnumFacing axis : EnumFacing.values()) {
                for (int groupSize : new int[]{2, 3}) {
                    java.util.List<BlockPos> members = new java.util.ArrayList<>();
                    // The inner finally clears every member placed so far, even when a check fails
                    // partway through a group.
                    try {
                        for (int a = 0; a < groupSize; ++a)
                            for (int b = 0; b < groupSize; ++b) {
                                BlockPos at = tankBase.func_177967_a(HexTankGroups.right(axis.func_176740_k()), a)
                                        .func_177967_a(HexTankGroups.up(axis.func_176740_k()), b);
                                members.add(at);
                                world.func_180501_a(at, tank.func_176223_P().func_177226_a(
                                        BlockAnimatedScreenSelector.FACING, axis),
                                        2);
                            }
                        // tankBase, with offsets a = 0 and b = 0, is the expected shared root of
                        // the group.
                        TileEntityHexTank root =
                                (TileEntityHexTank) world.func_175625_s(tankBase);
                        for (BlockPos at : members) {
                            TileEntityHexTank member = (TileEntityHexTank)
                                    world.func_175625_s(at);
                            // Every member must belong to a complete section of the same size and
                            // resolve to tankBase as its root.
                            require(HexTankGroups.part(member).size == groupSize,
                                    "complete joined tank section " + axis + " "
                                            + groupSize);
                            require(HexTankGroups.root(member, HexTankGroups.part(member))
                                            .equals(tankBase),
                                    "same drawing root for every tank member");
                        }
                        // 2×2×16000 = 64000 and 3×3×16000 = 144000.
                        int totalCapacity = groupSize * groupSize * 16000;
                        // After the cache is cleared, 64 capacity queries must cost exactly one
                        // group computation, which shows the partition is built once and reused.
                        HexTankGroups.invalidate(world);
                        long before = HexTankGroups.groupComputations(world);
                        for (int query = 0; query < 64; ++query)
                            require(root.getTankProperties()[0].getCapacity() == totalCapacity,
                                    "cached joined capacity stays exact");
                        long scans = HexTankGroups.groupComputations(world) - before;
                        require(scans == 1L,
                                "repeated joined queries reuse the complete partition for every member");
                        // The printed prior figure is 64 queries × members, for example 256 for a
                        // 2×2 group and 576 for a 3×3 group, set beside the measured count.
                        System.out.println("[evmevel][reprolab] tank-group-cache axis="
                                + axis + " size=" + groupSize
                                + " queries=64 prior-component-searches="
                                + 64 * groupSize * groupSize
                                + " cached-component-searches=" + scans);
                        // Filling 123 short of capacity keeps the pool below full; a simulated
                        // fill must leave the root cell empty.
                        require(root.fill(new FluidStack(FluidRegistry.WATER,
                                        totalCapacity - 123), false)
                                        == totalCapacity - 123
                                        && root.tank.getFluidAmount() == 0,
                                "joined fill simulation preserves native owners");
                        require(root.fill(new FluidStack(FluidRegistry.WATER,
                                        totalCapacity - 123), true) == totalCapacity - 123,
                                "joined fill uses all cells");
                        require(root.getTankProperties()[0].getCapacity() == totalCapacity
                                        && root.getTankProperties()[0].getContents().amount
                                        == totalCapacity - 123,
                                "joined aggregate meter");
                        // The last member, at the far corner, is removed after its own share is
                        // recorded.
                        BlockPos removed = members.get(members.size() - 1);
                        TileEntityHexTank nativeTank =
                                (TileEntityHexTank) world.func_175625_s(removed);
                        int nativeAmount = nativeTank.tank.getFluidAmount();
                        world.func_175698_g(removed);
                        int retained = 0;
                        for (BlockPos at : members)
                            if (world.func_175625_s(at) instanceof TileEntityHexTank)
                                retained += ((TileEntityHexTank) world.func_175625_s(at))
                                        .tank.getFluidAmount();
                        // The fluid left in the remaining cells plus the removed cell's share must
                        // equal the amount filled, and the root drops back to a section of size 1.
                        require(retained + nativeAmount == totalCapacity - 123
                                        && HexTankGroups.part(root).size == 1,
                                "mining splits incomplete section without duplicating fluid");
                    } finally {
                        for (BlockPos cleanup : members) world.func_175698_g(cleanup);
                    }
                }
            }
            System.out.println("[evmevel][reprolab] utility-storage PASS new-unlimited "
                    + "legacy-1000 six-player-view placements deferred-facing "
                    + "sided energy simulation transfer persistence "
                    + "pooled-fluid split no-mixing");
        } finally {
            // The player's view is restored, and the fixed positions, including energyBase through
            // its alias tankBase, are cleared even after a failure.
            probe.field_70177_z = priorYaw;
            probe.field_70125_A = priorPitch;
            world.func_175698_g(tankBase);
            world.func_175698_g(tankBase.func_177984_a());
            world.func_175698_g(energyBase.func_177968_d());
        }
    }

    /**
     * Turns each failed expectation into an IllegalStateException that carries the label, which
     * stops the whole run.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
