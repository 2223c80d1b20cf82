/*
 * Runs live checks of the battery tile on a server world at one fixed position. Every check goes
 * through need, which counts it and throws on the first failure. The checks run in this order:
 * legacy NBT for all six facings, then a freshly placed battery's defaults, configuration and
 * saving, then three malformed snapshots, then inertCopy. After that a real survival harvest takes
 * place, and the dropped item is placed back. The harvested carrier feeds the placement step, and
 * the placed tile is compared against the earlier configured tile. A finally block clears the
 * position and the block below it.
 */
package com.evmevel.ports;

import com.evmevel.blocks.BlockBattery;
import com.evmevel.copier.CopyMaterials;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;

/** Exercises Battery through legacy and detached NBT, exposed capabilities, and the actual mining/placement path. */
public final class BatteryPortRuntimeChecks {
    /**
     * Never reset, so the printed count accumulates across repeated runs in one process.
     */
    private static int checks;
    /**
     * A failure abandons every later check, but run's finally block still clears the blocks.
     */
    private static void need(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("Battery port: " + why); }

    /**
     * Resets the position and sets the battery state with FACING = face (flag 2). A null tag means
     * a fresh place(face); otherwise the given tag is read. The tile is then loaded and the
     * deferred work is flushed, so later checks see bound metadata.
     */
    private static TileEntityBattery put(WorldServer world, BlockBattery block, BlockPos at, EnumFacing face, NBTTagCompound data) {
        world.func_175726_f(at);
        world.func_175713_t(at);
        world.func_180501_a(at, block.func_176223_P().func_177226_a(BlockBattery.FACING, face), 2);
        TileEntityBattery tile = (TileEntityBattery) world.func_175625_s(at);
        if (data == null) tile.place(face); else tile.func_145839_a(data);
        tile.onLoad();
        DeferredTileLoad.flush(world);
        return tile;
    }

    /**
     * Builds a tag in the older layout with no PortFaces key. It carries a foreign capability
     * entry and a field the loader does not know, and both must come back unchanged.
     */
    private static NBTTagCompound legacy(BlockPos at) {
        NBTTagCompound out = new NBTTagCompound();
        out.func_74778_a("id", "evmevel:battery");
        out.func_74768_a("x", at.func_177958_n()); out.func_74768_a("y", at.func_177956_o()); out.func_74768_a("z", at.func_177952_p());
        out.func_74768_a("Energy", 43210);
        out.func_74757_a("BlockShape", false);
        out.func_74768_a("HousingTexture", 1);
        NBTTagCompound caps = new NBTTagCompound();
        NBTTagCompound opaque = new NBTTagCompound();
        opaque.func_74773_a("opaque", new byte[]{7, 0, -1, 22});
        caps.func_74782_a("foreign:unavailable", opaque);
        out.func_74782_a("ForgeCaps", caps);
        out.func_74778_a("UnknownOwnField", "retained");
        return out;
    }

    public static void run(WorldServer world, EntityPlayerMP actor) {
        BlockBattery block = (BlockBattery) Block.func_149684_b("evmevel:battery_block");
        BlockPos at = new BlockPos(938, 112, 48);
        try {
            // All six facings reuse the same position; put resets it each time.
            for (EnumFacing face : EnumFacing.values()) {
                NBTTagCompound old = legacy(at);
                TileEntityBattery tile = put(world, block, at, face, old);
                need(!tile.inert() && tile.stored() == 43210 && !tile.isBlockShape()
                    && tile.getHousingTexture() == 1, "old charge, shape and casing load on " + face);
                // Legacy data derives INPUT on the placed face, OUTPUT on the opposite face and a
                // rate of 1000.
                need(tile.settings().face(face.func_176745_a()) == ResourcePortSettings.Face.INPUT
                    && tile.settings().face(face.func_176734_d().func_176745_a()) == ResourcePortSettings.Face.OUTPUT
                    && tile.settings().throughput == 1000L, "old metadata-derived front/rear/rate " + face);
                IEnergyStorage input = tile.getCapability(CapabilityEnergy.ENERGY, face);
                IEnergyStorage output = tile.getCapability(CapabilityEnergy.ENERGY, face.func_176734_d());
                // Simulated calls must cap 5000 at 1000 and leave the stored 43210 untouched.
                need(input.receiveEnergy(5000, true) == 1000 && output.extractEnergy(5000, true) == 1000
                    && tile.stored() == 43210, "old adapter simulation retains1000 rate and contents");
                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                // Saving must reproduce the input tag exactly, id and coordinates included.
                need(old.equals(saved), "previous-release own fields and opaque caps remain byte-equivalent before configuration");
                need(!saved.func_74764_b("PortFaces") && old.func_74775_l("ForgeCaps").equals(saved.func_74775_l("ForgeCaps"))
                    && saved.func_74779_i("UnknownOwnField").equals("retained"), "opaque old capability/unknown fields preserved");
                // Captured from the installed tile now, for comparison after the copy is
                // installed.
                NBTTagCompound expectedPolicy = tile.configuration();
                // The copy has a world and position but is not registered there. It must report
                // NORTH as its input instead of the installed tile's facing, and the world must
                // still hold the original tile.
                TileEntityBattery copy = new TileEntityBattery();
                copy.func_145834_a(world);
                copy.func_174878_a(at);
                copy.func_145839_a(saved);
                need(!copy.inert() && copy.stored() == 43210 && copy.inputSide() == EnumFacing.NORTH
                        && world.func_175625_s(at) == tile,
                    "detached NBT decode retains charge without borrowing another owner's physical facing");
                need(copy.func_189515_b(new NBTTagCompound()).equals(saved),
                    "detached legacy snapshot retains raw omitted policy fields");
                // Installing the copy and flushing lets deferred binding derive the same policy as
                // the original.
                world.func_175713_t(at);
                world.func_175690_a(at, copy);
                copy.onLoad();
                DeferredTileLoad.flush(world);
                need(!copy.inert() && copy.stored() == 43210 && copy.configuration().equals(expectedPolicy),
                    "installed legacy persistence roundtrip after deferred metadata binding");
                need(copy.func_189515_b(new NBTTagCompound()).equals(saved),
                    "installed legacy roundtrip does not invent saved policy fields");
            }

            // A null tag takes the fresh place(UP) path.
            TileEntityBattery tile = put(world, block, at, EnumFacing.UP, null);
            need(tile.settings().throughput == 0L && !tile.settings().pullInputs, "new battery uses port defaults");
            IEnergyStorage input = tile.getCapability(CapabilityEnergy.ENERGY, EnumFacing.UP);
            // Capacity is 100000: offering 100001 accepts 100000, and a further 1 is refused, so
            // no 1000 cap applies.
            need(input.getMaxEnergyStored() == 100000 && input.receiveEnergy(100001, false) == 100000
                && input.receiveEnergy(1, false) == 0, "one100k owner, no legacy receive cap for new battery");
            ResourcePortSettings policy = ResourcePortSettings.placed(EnumFacing.UP.func_176745_a())
                .withTransfer(7L, false, ResourcePortSettings.OnTexture.CONNECTED).withHousing(1);
            tile.configure(policy, 0, ChannelList.EMPTY);
            IEnergyStorage output = tile.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN);
            // With throughput 7, the second extraction gets 0, and stored becomes 100000 - 7 =
            // 99993.
            need(output.extractEnergy(100000, false) == 7 && output.extractEnergy(100000, false) == 0
                && tile.stored() == 99993, "configured shared output budget, no repeated withdrawal");
            NBTTagCompound snapshot = tile.func_189515_b(new NBTTagCompound());
            need(snapshot.func_74762_e("Energy") == 99993 && !snapshot.func_74764_b("PortEnergy"),
                "canonical Energy key, no duplicate port buffer");
            NBTTagCompound publicData = tile.func_189517_E_();
            need(publicData.func_74762_e("Energy") == 99993 && !publicData.func_74764_b("ForgeCaps")
                && !publicData.func_74764_b("UnknownOwnField"), "public charge display excludes private opaque data");
            // Three corruptions: energy above capacity, a two-entry PortFaces array, and a stray
            // PortEnergy key. Each must yield an inert tile with no capability and no channels
            // that still writes the bad tag back verbatim.
            for (int corruption = 0; corruption < 3; corruption++) {
                NBTTagCompound bad = snapshot.func_74737_b();
                if (corruption == 0) bad.func_74768_a("Energy", 100001);
                else if (corruption == 1) bad.func_74783_a("PortFaces", new int[]{1, 2});
                else bad.func_74768_a("PortEnergy", 1);
                TileEntityBattery failed = new TileEntityBattery();
                failed.func_145839_a(bad);
                need(failed.inert() && failed.getCapability(CapabilityEnergy.ENERGY, null) == null
                    && failed.getRedstoneChannels().isEmpty(), "malformed owner inert, no capability/output");
                need(failed.func_189515_b(new NBTTagCompound()).equals(bad), "malformed original snapshot retained exactly");
            }
            // Uses its own view at the origin, so it does not disturb the tile at the test
            // position.
            inertCopy(world);

            actor.func_71033_a(GameType.SURVIVAL);
            actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Items.field_151035_b));
            // The harvest must succeed through the player's field_71134_c and leave the position
            // empty.
            need(actor.field_71134_c.func_180237_b(at) && world.func_175623_d(at), "actual Battery harvest");
            // Counts battery item stacks near the position and keeps a copy of the last one. Each
            // counted item is killed, so no stray drop remains.
            List<EntityItem> drops = world.func_72872_a(EntityItem.class, new AxisAlignedBB(at).func_186662_g(2.0));
            ItemStack carrier = ItemStack.field_190927_a;
            int owners = 0;
            for (EntityItem item : drops) if (!item.field_70128_L && item.func_92059_d().func_77973_b() == Item.func_150898_a(block)) {
                owners += item.func_92059_d().func_190916_E();
                carrier = item.func_92059_d().func_77946_l();
                item.func_70106_y();
            }
            need(owners == 1 && carrier.func_179543_a("BlockEntityTag").func_74762_e("Energy") == 99993,
                "one configured Battery resource item");
            // A field_150348_b block is put underneath as support, and the player stands three
            // blocks toward negative z.
            world.func_175698_g(at);
            world.func_180501_a(at.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
            actor.func_184611_a(EnumHand.MAIN_HAND, carrier);
            actor.func_70107_b(at.func_177958_n() + 0.5, at.func_177956_o(), at.func_177952_p() - 3);
            // Uses the carrier on the support's top face; the hand must end empty, so exactly one
            // item is spent.
            need(carrier.func_77973_b().func_180614_a(actor, world, at.func_177977_b(), EnumHand.MAIN_HAND,
                EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS && actor.func_184614_ca().func_190926_b(),
                "actual Battery carrier placement consumes once");
            TileEntityBattery placed = (TileEntityBattery) world.func_175625_s(at);
            // tile still refers to the harvested tile, whose configuration is the reference.
            need(placed.stored() == 99993 && placed.configuration().equals(tile.configuration()),
                "placement retains resources and configured six-face policy");
            System.out.println("[evmevel][reprolab] battery-port-runtime PASS checks=" + checks +
                " old-six-facing1000/100k/new-unlimited/opaque-capabilities/inert-original/shared-budget/mine-placement");
        } finally {
            // Runs even after a failed check, so the test position and the block below it are left
            // cleared.
            world.func_175713_t(at);
            world.func_175698_g(at);
            world.func_175698_g(at.func_177977_b());
        }
    }

    /** Inert exact-energy owners must cost their specific carrier, never the blank block. */
    public static void inertCopy(WorldServer world) {
        BlockBattery block = (BlockBattery) Block.func_149684_b("evmevel:battery_block");
        NBTTagCompound inertData = new NBTTagCompound();
        // Writes port data first and then overwrites PortFaces with the same two-entry array that
        // made a snapshot inert above.
        ResourcePortData.write(inertData, ResourcePortSettings.placed(EnumFacing.UP.func_176745_a()), 0, ChannelList.EMPTY);
        inertData.func_74778_a("id", "evmevel:battery");
        inertData.func_74768_a("Energy", 99993);
        inertData.func_74757_a("BlockShape", true);
        inertData.func_74783_a("PortFaces", new int[]{1, 2});
        // A one-cell structure at the origin, read through a VehicleWorld rather than placed in
        // the world.
        VehicleStructure held = VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
            BlockPos.field_177992_a, block.func_176223_P(), inertData)));
        VehicleWorld view = new VehicleWorld(world, held);
        need(view.func_175625_s(BlockPos.field_177992_a) instanceof TileEntityBattery
            && ((TileEntityBattery) view.func_175625_s(BlockPos.field_177992_a)).inert(),
            "unreadable saved policy retains inert Battery in copy view");
        List<CopyMaterials.Need> materials = CopyMaterials.forSnapshot(held, view, false);
        // The retained charge must demand one exact carrier, which a plain block stack cannot
        // satisfy but a copy of the required item can.
        need(materials.size() == 1 && materials.get(0).exact && materials.get(0).count == 1L,
            "inert positive charge requires one exact resource carrier");
        need(!CopyMaterials.satisfies(materials.get(0), new ItemStack(block))
                && CopyMaterials.satisfies(materials.get(0), materials.get(0).item.func_77946_l()),
            "empty block cannot pay for retained inert charge");
        need(materials.get(0).item.func_179543_a("BlockEntityTag").func_74762_e("Energy") == 99993,
            "exact inert carrier retains the original charge");
        System.out.println("[evmevel][reprolab] battery-inert-copy PASS positive-original-energy exact-carrier bare-material-refusal");
    }

    private BatteryPortRuntimeChecks() {}
}
