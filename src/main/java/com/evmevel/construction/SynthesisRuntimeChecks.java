/*
 * Builds a Synthesis Tower at fixed world coordinates and drives it tick by tick through redstone
 * modes, packet decoding, container shift-clicks, save/reload, powered production, battery
 * accounting and output export, stopping at the first unmet expectation through require. run is
 * the only public entry point: it first exercises gantry dismantling in legacyGantry, then
 * assembles the tower and calls firstLoadSignals and batteryInsertion. Reloads replace the tile at
 * the root, so run keeps reassigning its tower variable to the instance now in the world. The
 * world clock is advanced with ++time before each update so each update lands on a fresh tick for
 * the per-tick energy limits. The finally block dismantles and clears the build volume even when a
 * check throws.
 */
package com.evmevel.construction;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.items.ModItems;
import com.evmevel.machines.CoreLayout;
import com.evmevel.machines.SynthesisPresentation;
import com.evmevel.machines.SynthesisRuntime;
import com.evmevel.network.MessageSynthesisRedstone;
import com.evmevel.network.MessageSynthesisTower;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** In-world runtime checks for the Synthesis Tower; throws on the first failed expectation. */
@SideOnly(Side.CLIENT)
public final class SynthesisRuntimeChecks {
    /**
     * Mounts a battery by physically interacting with the rack, once in Survival and once in
     * Creative. The player is moved two blocks out from the first rack slot along the tower's
     * facing and turned back toward it with zero pitch, so the interaction resolves against that
     * slot. Position, rotation, game mode, held item and the installed slot-2 stack are captured
     * first and put back in the finally block, so the player and tower return to how they were
     * even if a check throws.
     */
    private static void batteryInsertion(TileEntityConstructor tower, EntityPlayerMP player) {
        double x = player.field_70165_t;
        double y = player.field_70163_u;
        double z = player.field_70161_v;
        float yaw = player.field_70177_z;
        float pitch = player.field_70125_A;
        boolean creative = player.field_71075_bZ.field_75098_d;
        ItemStack held = player.func_184614_ca().func_77946_l();
        // Slot 2 is copied because each pass clears it; this copy is what the finally block
        // restores.
        ItemStack installed = tower.batteryStack(0).func_77946_l();
        SynthesisPresentation.Spec spec = SynthesisPresentation.forMachine(tower.builderMachine());
        // Rack point in block units: the slot's horizontal centre, slot 0's vertical centre
        // converted from sixteenths of a block, and the rack's front face. It is rotated to the
        // tower's facing and footprint, then shifted by the offset from the pivot to the tower
        // position.
        Vec3d slot = MachineMountSurface.rotate(
                new Vec3d(spec.rackX + .5,
                        spec.rackY + ModuleRackGeometry.slotCenterY(0) / 16.0, spec.rackFront()),
                tower.facing(), tower.core().width, tower.core().depth).func_178787_e(
                        new Vec3d(tower.func_174877_v().func_177973_b(tower.pivot())));
        // Eye point two blocks out along the facing direction; for a north-facing tower this is
        // two blocks north of the slot.
        Vec3d camera = slot.func_178787_e(new Vec3d(tower.facing().func_176730_m()).func_186678_a(2.0));
        try {
            // Positions are set at the feet, so eye height is subtracted to put the eyes exactly
            // at the camera point.
            player.func_70107_b(camera.field_72450_a, camera.field_72448_b - player.func_70047_e(),
                    camera.field_72449_c);
            // The yaw of the opposite direction makes the player look back along the facing,
            // toward the rack slot.
            player.field_70177_z = tower.facing().func_176734_d().func_185119_l();
            player.field_70125_A = 0f;
            for (boolean creativePath : new boolean[] {false, true}) {
                player.field_71075_bZ.field_75098_d = creativePath;
                // Clearing slot 2 on each pass gives the mount room and lets the count check see
                // only this insertion.
                tower.synthesisInventory().setStackInSlot(2, ItemStack.field_190927_a);
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.BATTERY_MODULE));
                require(tower.synthesisModuleInteraction(player, EnumHand.MAIN_HAND)
                        && tower.batteryStack(0).func_190916_E() == 1,
                        "physical battery mount accepts one item creative=" + creativePath);
                // Survival must use up the single held battery, while Creative must leave the
                // one-item stack in hand.
                require(creativePath ? player.func_184614_ca().func_190916_E() == 1
                        : player.func_184614_ca().func_190926_b(),
                        "battery insertion consumes Survival inventory and preserves Creative inventory creative="
                                + creativePath);
            }
        } finally {
            tower.synthesisInventory().setStackInSlot(2, installed);
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_71075_bZ.field_75098_d = creative;
            player.field_70177_z = yaw;
            player.field_70125_A = pitch;
            player.func_70107_b(x, y, z);
        }
    }

    /**
     * Places a formed enclosed gantry core facing north with a 5×3×3 box of constructor parts,
     * each bound to the core and told whether its cell is frame, then dismantles it. Frame cells
     * must come back as the programmable block and every other part cell as air.
     */
    private static void legacyGantry(World world, BlockPos legacyRoot, Block programmable) {
        BlockConstructorCore legacyCore = (BlockConstructorCore) Block.func_149684_b(
                "evmevel:enclosed_gantry_core");
        Block part = Block.func_149684_b("evmevel:constructor_part");
        // 5 wide, 3 high and 3 deep facing north, matching the 4,2,2 box offsets below; its
        // frame() decides what each cell must become.
        CoreLayout legacy = new CoreLayout(5, 3, 3, EnumFacing.NORTH.func_176745_a(), 0, 0);
        // Flag 2 sends the change to clients without neighbour updates, so placing the core and
        // parts triggers no neighbour reactions.
        world.func_180501_a(legacyRoot, legacyCore.func_176223_P()
                .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH)
                .func_177226_a(BlockConstructorCore.FORMED, true), 2);
        for (BlockPos pos : BlockPos.func_177980_a(legacyRoot, legacyRoot.func_177982_a(4, 2, 2))) {
            // The core already occupies the root, so the remaining 44 cells get parts.
            if (pos.equals(legacyRoot)) {
                continue;
            }
            BlockPos local = pos.func_177973_b(legacyRoot);
            // Each part is told its owner and its frame flag, taken from the layout at its local
            // offset.
            world.func_180501_a(pos, part.func_176223_P(), 2);
            ((TileEntityConstructorPart) world.func_175625_s(pos)).owner(legacyRoot,
                    legacy.frame(local.func_177958_n(), local.func_177956_o(), local.func_177952_p()));
        }
        ((TileEntityConstructor) world.func_175625_s(legacyRoot)).dismantle();
        // Walks the same box again; each non-root cell is checked against the layout before being
        // set to air, and the root is simply cleared.
        for (BlockPos pos : BlockPos.func_177980_a(legacyRoot, legacyRoot.func_177982_a(4, 2, 2))) {
            BlockPos local = pos.func_177973_b(legacyRoot);
            if (!pos.equals(legacyRoot)) {
                require(world.func_180495_p(pos).func_177230_c() == (legacy.frame(local.func_177958_n(),
                        local.func_177956_o(), local.func_177952_p()) ? programmable : Blocks.field_150350_a),
                        "2.10 Gantry frame recovery at " + local);
            }
            world.func_175698_g(pos);
        }
    }

    /**
     * Builds a tower facing north at 180,220,180 and runs each check in order. The finally block
     * dismantles whatever tile sits at the root and clears the width×height×depth box from the
     * root, even after a failed check.
     */
    public static void run(World world, EntityPlayerMP player) {
        // Starting world time; each update below is preceded by ++time, so it counts as a new tick
        // for the energy limits.
        long time = world.func_82737_E();
        BlockPos root = new BlockPos(180, 220, 180);
        BlockConstructorCore core = (BlockConstructorCore) Block.field_149771_c.func_82594_a(
                new ResourceLocation("evmevel:synthesis_tower_core"));
        Block programmable = Block.field_149771_c.func_82594_a(
                new ResourceLocation("evmevel:programmable_block"));
        // The gantry check runs before the tower exists and uses its own volume 16 blocks east of
        // the root.
        legacyGantry(world, root.func_177965_g(16), programmable);
        try {
            world.func_175656_a(root, core.func_176223_P()
                    .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH));
            TileEntityConstructor tower = (TileEntityConstructor) world.func_175625_s(root);
            // Fills every cell of the footprint other than the core, with frame cells getting the
            // programmable block and the rest air, so assemble has a complete frame to accept.
            for (int x = 0; x < core.width; ++x) {
                for (int y = 0; y < core.height; ++y) {
                    for (int z = 0; z < core.depth; ++z) {
                        if (!root.equals(tower.cell(x, y, z))) {
                            world.func_175656_a(tower.cell(x, y, z), tower.frame(x, y, z)
                                    ? programmable.func_176223_P()
                                    : Blocks.field_150350_a.func_176223_P());
                        }
                    }
                }
            }
            require(tower.assemble(), "frame assembles");
            // Mode 1 enables only with a signal, and none is present yet, so the tower must stay
            // disabled.
            tower.configureSynthesisRedstone(1, ChannelList.EMPTY);
            require(!tower.synthesisEnabled(), "ON activation awaits signal");
            world.func_175656_a(root.func_177976_e(), Blocks.field_150451_bX.func_176223_P());
            // sampleInput re-reads the inputs at the root so the redstone block just placed to the
            // west is seen before the check.
            tower.sampleInput(root);
            require(tower.synthesisEnabled(), "physical redstone enables ON");
            // Mode 2 inverts the rule: the same signal now disables, and removing the block
            // enables.
            tower.configureSynthesisRedstone(2, ChannelList.EMPTY);
            require(!tower.synthesisEnabled(), "physical redstone disables OFF");
            world.func_175698_g(root.func_177976_e());
            tower.sampleInput(root);
            require(tower.synthesisEnabled(), "OFF enables without signal");
            // With channel 19991 configured, setChannelSignal sets the aggregate channel signal
            // directly, enabling and pausing mode 1 without any block.
            tower.configureSynthesisRedstone(1, ChannelList.of(19991));
            tower.setChannelSignal(true);
            require(tower.synthesisEnabled(), "channel aggregate enables ON");
            tower.setChannelSignal(false);
            require(!tower.synthesisEnabled(), "channel OFF pauses");
            // Mode 0 is set before each phase that must run regardless of signals.
            tower.configureSynthesisRedstone(0, ChannelList.EMPTY);
            // firstLoadSignals replaces the tile at the root through reloads, so the instance it
            // returns must be used from here on.
            tower = firstLoadSignals(world, tower, programmable);
            batteryInsertion(tower, player);
            // The position and open container saved here are put back once the packet and
            // shift-click checks pass.
            double px = player.field_70165_t;
            double py = player.field_70163_u;
            double pz = player.field_70161_v;
            Container previous = player.field_71070_bA;
            // Moves the player beside the tower and installs a tower container with window id 37,
            // which the packet apply calls compare against.
            player.func_70107_b(root.func_177958_n() + 1, root.func_177956_o() + 1, root.func_177952_p() - 2);
            ContainerSynthesisTower container = new ContainerSynthesisTower(player.field_71071_by, tower);
            container.field_75152_c = 37;
            player.field_71070_bA = container;
            MessageSynthesisTower message = new MessageSynthesisTower(37, root, 2);
            ByteBuf bytes = Unpooled.buffer();
            message.toBytes(bytes);
            // 13 bytes matches an int window id, a long packed position and a single design byte;
            // sizes 12 and 14 are rejected further down.
            require(bytes.readableBytes() == 13, "fixed packet bytes");
            MessageSynthesisTower decoded = new MessageSynthesisTower();
            decoded.fromBytes(bytes);
            // The decoded message must pass apply's window and player checks and actually switch
            // the tower to design 2.
            require(MessageSynthesisTower.apply(player, decoded) && tower.selectedDesign() == 2,
                    "packet roundtrip authorized selection");
            bytes.release();
            // Mode 2 with channels 71 and 72. The expected 22 bytes is the 14-byte header written
            // in the malformed cases below plus four bytes per channel.
            MessageSynthesisRedstone redstone = new MessageSynthesisRedstone(37, root, 2,
                    ChannelList.of(71, 72));
            ByteBuf redstoneBytes = Unpooled.buffer();
            redstone.toBytes(redstoneBytes);
            require(redstoneBytes.readableBytes() == 22, "redstone packet bounded bytes");
            MessageSynthesisRedstone decodedRedstone = new MessageSynthesisRedstone();
            decodedRedstone.fromBytes(redstoneBytes);
            require(MessageSynthesisRedstone.apply(player, decodedRedstone)
                    && tower.synthesisActivation() == 2
                    && tower.getRedstoneChannels().equals(ChannelList.of(71, 72)),
                    "redstone packet channels roundtrip");
            redstoneBytes.release();
            // Window 36 differs from the open container's 37, so apply must return false.
            require(!MessageSynthesisRedstone.apply(player,
                    new MessageSynthesisRedstone(36, root, 0, ChannelList.EMPTY)),
                    "redstone wrong window refused");
            // Bad mode, oversized count, count without payload, trailing byte.
            for (int malformed = 0; malformed < 4; ++malformed) {
                ByteBuf bad = Unpooled.buffer();
                // Writes the header as int window id, packed position, mode byte and count byte.
                // Case 0 uses mode 3, case 1 uses count 255, case 2 gives count 1 with no channel
                // bytes, and case 3 gives a valid empty list followed by one extra byte.
                bad.writeInt(37).writeLong(root.func_177986_g())
                        .writeByte(malformed == 0 ? 3 : 0)
                        .writeByte(malformed == 1 ? 255 : malformed == 2 ? 1 : 0);
                if (malformed == 3) {
                    bad.writeByte(1);
                }
                boolean refused = false;
                // Only IllegalArgumentException counts as refusal; any other exception escapes and
                // fails the run. The buffer is released either way.
                try {
                    new MessageSynthesisRedstone().fromBytes(bad);
                } catch (IllegalArgumentException expected) {
                    refused = true;
                } finally {
                    bad.release();
                }
                require(refused, "redstone malformed mode/count/length " + malformed);
            }
            // The redstone packet left mode 2 with channels; mode 0 lets the design and production
            // checks run unpaused.
            tower.configureSynthesisRedstone(0, ChannelList.EMPTY);
            require(!MessageSynthesisTower.apply(player,
                    new MessageSynthesisTower(36, root, 0)), "wrong window refused");
            // Zero-filled buffers of 0, 12, 14 and 8192 bytes: empty, one byte short, one byte
            // over, and far over the 13-byte message.
            for (int size : new int[] {0, 12, 14, 8192}) {
                ByteBuf bad = Unpooled.buffer(size).writeZero(size);
                boolean refused = false;
                try {
                    new MessageSynthesisTower().fromBytes(bad);
                } catch (IllegalArgumentException expected) {
                    refused = true;
                } finally {
                    bad.release();
                }
                require(refused, "malformed packet length " + size);
            }
            // Inventory slot 9 is borrowed for a matter stack, and its copied contents are put
            // back afterwards.
            ItemStack originalMatter = player.field_71071_by.func_70301_a(9).func_77946_l();
            player.field_71071_by.func_70299_a(9, new ItemStack(programmable));
            // Shift-clicking container slot 7 must move exactly one matter into tower input slot
            // 0. Shift-clicking slot 0 must then return a non-empty stack and leave the input
            // empty.
            require(!container.func_82846_b(player, 7).func_190926_b()
                    && tower.synthesisInventory().getStackInSlot(0).func_190916_E() == 1,
                    "shift input routes matter");
            require(!container.func_82846_b(player, 0).func_190926_b()
                    && tower.synthesisInventory().getStackInSlot(0).func_190926_b(),
                    "shift input returns one owned stack");
            // Removes any programmable blocks the shift-clicks left in the player's inventory
            // before slot 9 is restored.
            for (int slot = 0; slot < player.field_71071_by.func_70302_i_(); ++slot) {
                if (player.field_71071_by.func_70301_a(slot).func_77973_b()
                        == Item.func_150898_a(programmable)) {
                    player.field_71071_by.func_70299_a(slot, ItemStack.field_190927_a);
                }
            }
            player.field_71071_by.func_70299_a(9, originalMatter);
            player.field_71070_bA = previous;
            player.func_70107_b(px, py, pz);
            // Builds a save lacking the Synthesis and SynthesisActivation tags. The stack placed
            // in slot 0 before the read must be wiped, leaving six slots, no job and activation 0.
            TileEntityConstructor oldTile = new TileEntityConstructor();
            NBTTagCompound oldState = tower.func_189515_b(new NBTTagCompound());
            oldState.func_82580_o("Synthesis");
            oldState.func_82580_o("SynthesisActivation");
            oldTile.synthesisInventory().setStackInSlot(0, new ItemStack(programmable));
            oldTile.func_145839_a(oldState);
            require(oldTile.synthesisInventory().getSlots() == 6
                    && oldTile.synthesisInventory().getStackInSlot(0).func_190926_b()
                    && !oldTile.processing() && oldTile.synthesisActivation() == 0,
                    "previous-release absent runtime clears stale inventory and defaults always");
            // Each of the three designs runs 800 powered ticks at 20 RF per tick. The job
            // completes on the last update, so working is required only for ticks 0 to 798.
            for (int design = 0; design < 3; ++design) {
                tower.selectDesign(design);
                // One matter per design goes in slot 0, and the job consumes it when it starts.
                tower.synthesisInventory().setStackInSlot(0, new ItemStack(programmable));
                for (int tick = 0; tick < 800; ++tick) {
                    world.func_82738_a(++time);
                    // Read from the current tower on each tick, because tower is reassigned by the
                    // reload at tick 90.
                    TileEntity powerTile = world.func_175625_s(tower.synthesisPowerPort());
                    IEnergyStorage power = powerTile.getCapability(
                            CapabilityEnergy.ENERGY, EnumFacing.SOUTH);
                    require(power != null, "back power port");
                    require(!powerTile.hasCapability(CapabilityEnergy.ENERGY, EnumFacing.NORTH),
                            "power rejects interior face");
                    // Whatever amount is offered, a tick admits 20 RF both when simulating and for
                    // real, and a second transfer in the same tick gets nothing.
                    require(power.receiveEnergy(1000, true) == 20,
                            "simulation admits bounded work");
                    require(power.receiveEnergy(1000, false) == 20, "tick rate bounded");
                    require(power.receiveEnergy(1000, false) == 0,
                            "repeated transfer same tick rejected");
                    // The update runs after this tick's 20 RF has been delivered.
                    tower.func_73660_a();
                    if (tick < 799) {
                        require(tower.working(), "actual powered work enables lasers");
                    }
                    // At tick 90 the tower is paused with mode 1 and no signal, saved, and read
                    // into a fresh tile. The run then resumes in mode 0 and must still finish by
                    // the last tick.
                    if (tick == 90) {
                        float paused = tower.buildProgress();
                        tower.configureSynthesisRedstone(1, ChannelList.EMPTY);
                        world.func_82738_a(++time);
                        // No battery is in slot 2 and the tower is paused, so the port has nowhere
                        // to put energy and must accept 0.
                        require(power.receiveEnergy(20, false) == 0,
                                "paused no battery has no RF sink");
                        tower.func_73660_a();
                        require(tower.buildProgress() == paused && !tower.working(),
                                "paused exact progress and lasers off");
                        // This snapshot is taken while paused; for design 0 it also serves to
                        // check reads with a missing or changed WorkCost.
                        NBTTagCompound persisted = tower.func_189515_b(new NBTTagCompound());
                        if (design == 0) {
                            // A save without WorkCost must keep the original work target.
                            NBTTagCompound legacyFourteen = persisted.func_74737_b();
                            legacyFourteen.func_74775_l("Synthesis").func_82580_o("WorkCost");
                            TileEntityConstructor legacy = new TileEntityConstructor();
                            legacy.func_145839_a(legacyFourteen);
                            // Design 0's target is 16000 RF (800 ticks × 20 RF). Read without
                            // WorkCost, the same Work is measured against 8000, so progress must
                            // be exactly twice the paused value.
                            require(legacy.processing() && legacy.buildProgress() == paused * 2f,
                                    "pre-upgrade job retains original 8000 RF target");
                            // With WorkCost set to 23457, progress must equal the saved Work
                            // divided by that cost.
                            legacyFourteen.func_74775_l("Synthesis").func_74768_a("WorkCost", 23457);
                            legacy.func_145839_a(legacyFourteen);
                            require(legacy.buildProgress()
                                    == legacyFourteen.func_74775_l("Synthesis")
                                            .func_74762_e("Work") / 23457f,
                                    "per-design cost survives reload");
                        }
                        // This tile replaces the running one at the root, so tower must be
                        // reassigned. The input consumed when the job started must not reappear in
                        // slot 0.
                        TileEntityConstructor restored = new TileEntityConstructor();
                        restored.func_145834_a(world);
                        restored.func_174878_a(root);
                        restored.func_145839_a(persisted);
                        world.func_175690_a(root, restored);
                        tower = restored;
                        require(tower.processing()
                                && tower.synthesisInventory().getStackInSlot(0).func_190926_b(),
                                "saved work retains consumed input");
                        // Mode 1, the disabled state and the exact paused progress must all
                        // survive the reload.
                        require(tower.synthesisActivation() == 1 && !tower.synthesisEnabled()
                                && tower.buildProgress() == paused,
                                "paused reload exact progress/mode");
                        tower.configureSynthesisRedstone(0, ChannelList.EMPTY);
                    }
                }
                // Output slot 1 must hold this design's result; it is then extracted so the next
                // design has room.
                require(!tower.processing() && ItemStack.func_179545_c(
                        tower.synthesisInventory().getStackInSlot(1),
                        SynthesisRuntime.result(design)), "selected core completed");
                // No battery is installed, so all the work came straight from the port.
                require(tower.batteryEnergy() == 0, "no built-in battery");
                tower.synthesisInventory().extractItem(1, 1, false);
            }
            // Puts a battery in slot 2 while the tower is disabled in mode 1, so the port's 20 RF
            // must go into the battery.
            tower.synthesisInventory().setStackInSlot(2,
                    new ItemStack(ModItems.BATTERY_MODULE));
            tower.configureSynthesisRedstone(1, ChannelList.EMPTY);
            world.func_82738_a(++time);
            IEnergyStorage sourcePower = world.func_175625_s(tower.synthesisPowerPort())
                    .getCapability(CapabilityEnergy.ENERGY, EnumFacing.SOUTH);
            require(sourcePower.receiveEnergy(20, false) == 20
                    && tower.batteryEnergy() == 20, "disabled tower charges battery");
            // Tops that battery up to 10000 (20 + 9980) without going through the port.
            ModuleBatteryData.receive(
                    tower.synthesisInventory().getStackInSlot(2), 9980, false);
            tower.selectDesign(0);
            tower.synthesisInventory().setStackInSlot(0, new ItemStack(programmable));
            tower.func_73660_a();
            // Matter queued while the tower is disabled must stay unconsumed.
            require(!tower.processing(), "disabled tower preserves queued matter");
            tower.configureSynthesisRedstone(0, ChannelList.EMPTY);
            // A second full battery in slot 3 brings the total to 20000 RF; 800 unpowered ticks
            // must then draw 16000 and leave 4000.
            ItemStack secondBattery = new ItemStack(ModItems.BATTERY_MODULE);
            ModuleBatteryData.receive(secondBattery, 10000, false);
            tower.synthesisInventory().setStackInSlot(3, secondBattery);
            for (int tick = 0; tick < 800; ++tick) {
                world.func_82738_a(++time);
                tower.func_73660_a();
            }
            require(!tower.processing() && tower.batteryEnergy() == 4000
                    && ItemStack.func_179545_c(
                            tower.synthesisInventory().getStackInSlot(1),
                            SynthesisRuntime.result(0)),
                    "two charged banks spend exactly 16000 RF");
            // Output and both batteries are removed before the tick-order comparison.
            tower.synthesisInventory().extractItem(1, 1, false);
            tower.synthesisInventory().extractItem(2, 1, false);
            tower.synthesisInventory().extractItem(3, 1, false);
            // Feeds the port before or after each update while a 4000 RF battery is installed. In
            // either order the 20 RF per tick must carry the whole job, and the battery must end
            // back at 4000.
            for (boolean externalFirst : new boolean[] {false, true}) {
                tower.synthesisInventory().setStackInSlot(2,
                        new ItemStack(ModItems.BATTERY_MODULE));
                ModuleBatteryData.receive(
                        tower.synthesisInventory().getStackInSlot(2), 4000, false);
                tower.synthesisInventory().setStackInSlot(0, new ItemStack(programmable));
                IEnergyStorage input = world.func_175625_s(tower.synthesisPowerPort())
                        .getCapability(CapabilityEnergy.ENERGY, EnumFacing.SOUTH);
                for (int tick = 0; tick < 800; ++tick) {
                    world.func_82738_a(++time);
                    if (externalFirst) {
                        require(input.receiveEnergy(20, false) == 20, "source-first feeds work");
                    }
                    tower.func_73660_a();
                    if (!externalFirst) {
                        require(input.receiveEnergy(20, false) == 20, "source-after replenishes battery");
                    }
                    // processing must hold until the last tick, so the job takes exactly one
                    // 800-tick budget in both orders.
                    if (tick < 799) require(tower.processing(), "one work budget bounds duration");
                }
                require(!tower.processing() && tower.batteryEnergy() == 4000,
                        "external power preserves battery balance independent of tick order "
                                + externalFirst);
                tower.synthesisInventory().extractItem(1, 1, false);
                tower.synthesisInventory().extractItem(2, 1, false);
            }
            // The export target is beside cell (0,0,2), one step counterclockwise from the facing;
            // for a north-facing tower that is the west side.
            BlockPos export = tower.cell(0, 0, 2).func_177972_a(tower.facing().func_176735_f());
            world.func_175656_a(export, Blocks.field_150486_ae.func_176223_P());
            TileEntityChest chest = (TileEntityChest) world.func_175625_s(export);
            // Fills every chest slot with 64 cobblestone so nothing can be exported.
            for (int slot = 0; slot < chest.func_70302_i_(); ++slot) {
                chest.func_70299_a(slot, new ItemStack(Blocks.field_150347_e, 64));
            }
            tower.selectDesign(0);
            // The output slot already holds a finished result and the input holds 2 matter. With
            // the chest full, 9 ticks must neither export nor start a job.
            tower.synthesisInventory().setStackInSlot(1, SynthesisRuntime.result(0));
            tower.synthesisInventory().setStackInSlot(0, new ItemStack(programmable, 2));
            for (int tick = 0; tick < 9; ++tick) {
                world.func_82738_a(++time);
                tower.func_73660_a();
            }
            require(!tower.processing()
                    && tower.synthesisInventory().getStackInSlot(0).func_190916_E() == 2
                    && !tower.synthesisInventory().getStackInSlot(1).func_190926_b(),
                    "full chest preserves queued input and output");
            // Saves the blocked state and reads it into a fresh tile at the root, so the queued
            // output and input must survive a reload.
            NBTTagCompound blocked = tower.func_189515_b(new NBTTagCompound());
            TileEntityConstructor blockedRestored = new TileEntityConstructor();
            blockedRestored.func_145834_a(world);
            blockedRestored.func_174878_a(root);
            blockedRestored.func_145839_a(blocked);
            world.func_175690_a(root, blockedRestored);
            tower = blockedRestored;
            tower.configureSynthesisRedstone(0, ChannelList.EMPTY);
            // Freeing one chest slot lets a single update export the held result, empty the
            // output, and start the next job from one of the two inputs.
            chest.func_70299_a(0, ItemStack.field_190927_a);
            world.func_82738_a(++time);
            tower.func_73660_a();
            require(chest.func_70301_a(0).func_190916_E() == 1 && ItemStack.func_179545_c(
                    chest.func_70301_a(0), SynthesisRuntime.result(0))
                    && tower.synthesisInventory().getStackInSlot(1).func_190926_b()
                    && tower.processing()
                    && tower.synthesisInventory().getStackInSlot(0).func_190916_E() == 1,
                    "reloaded queued output exports once and starts next input");
            // Mode 1 pauses the tower while its state is rewritten: Active false and Work 0 end
            // the running job on re-read. The input is then cleared, mode 0 restored and the chest
            // removed.
            tower.configureSynthesisRedstone(1, ChannelList.EMPTY);
            NBTTagCompound cleanState = tower.func_189515_b(new NBTTagCompound());
            cleanState.func_74775_l("Synthesis").func_74757_a("Active", false);
            cleanState.func_74775_l("Synthesis").func_74768_a("Work", 0);
            tower.func_145839_a(cleanState);
            tower.synthesisInventory().setStackInSlot(0, ItemStack.field_190927_a);
            tower.configureSynthesisRedstone(0, ChannelList.EMPTY);
            world.func_175698_g(export);
            // Builds two copies from the tower's save, each with a 1000 RF battery in slot 2: one
            // idle with matter queued, one marked active with Work 200 and no input. Each is given
            // the world and the root position but never placed there, and one update must leave
            // its saved NBT unchanged.
            for (boolean enabledIdle : new boolean[] {false, true}) {
                TileEntityConstructor staleExact = new TileEntityConstructor();
                staleExact.func_145834_a(world);
                staleExact.func_174878_a(root);
                staleExact.func_145839_a(tower.func_189515_b(new NBTTagCompound()));
                staleExact.synthesisInventory().setStackInSlot(0,
                        enabledIdle ? ItemStack.field_190927_a : new ItemStack(programmable));
                staleExact.synthesisInventory().setStackInSlot(2,
                        new ItemStack(ModItems.BATTERY_MODULE));
                ModuleBatteryData.receive(
                        staleExact.synthesisInventory().getStackInSlot(2), 1000, false);
                NBTTagCompound state = staleExact.func_189515_b(new NBTTagCompound());
                state.func_74775_l("Synthesis").func_74757_a("Active", enabledIdle);
                state.func_74775_l("Synthesis").func_74768_a("Work", enabledIdle ? 200 : 0);
                staleExact.func_145839_a(state);
                NBTTagCompound before = staleExact.func_189515_b(new NBTTagCompound());
                world.func_82738_a(++time);
                staleExact.func_73660_a();
                require(before.equals(staleExact.func_189515_b(new NBTTagCompound()))
                        , "detached stale tile cannot consume input/battery or advance work active="
                                + enabledIdle);
            }
            // Further digitize checks run on the final live tower before the pass line is printed.
            SynthesisDigitizeChecks.run(world, tower);
            System.out.println("[evmevel][reprolab] synthesis PASS cases=3 powered production rate "
                    + "simulation save/reload exact input/output ownership");
        } finally {
            // Only a constructor tile is dismantled; the box is cleared regardless.
            TileEntity dismantleTile = world.func_175625_s(root);
            if (dismantleTile instanceof TileEntityConstructor) {
                ((TileEntityConstructor) dismantleTile).dismantle();
            }
            for (int x = 0; x < core.width; ++x) {
                for (int y = 0; y < core.height; ++y) {
                    for (int z = 0; z < core.depth; ++z) {
                        world.func_175698_g(root.func_177982_a(x, y, z));
                    }
                }
            }
        }
    }

    /**
     * Checks that a tower read from NBT spends neither input nor battery energy on ticks before
     * DeferredTileLoad.flush settles its redstone inputs, once with a wired signal and once with a
     * channel signal, both in mode 2. Each pass reads the current tower's save into a new tile at
     * the root, and that tile becomes the source for the next pass. The last one is returned in
     * mode 0.
     */
    private static TileEntityConstructor firstLoadSignals(World world, TileEntityConstructor oldTower,
            Block programmable) {
        BlockPos root = oldTower.func_174877_v();
        // A chest four blocks west gives the channel member a tile to report.
        BlockPos export = root.func_177985_f(4);
        world.func_175656_a(export, Blocks.field_150486_ae.func_176223_P());
        final TileEntity source = world.func_175625_s(export);
        // Channel 19993 is kept apart from the 19991 that run configures directly.
        final int channel = 19993;
        // Channel member that always reports a local signal on the test channel.
        RedstoneChannelMember signal = new RedstoneChannelMember() {
            @Override
            public TileEntity channelTile() {
                return source;
            }

            @Override
            public int getRedstoneChannel() {
                return 0;
            }

            @Override
            public void setRedstoneChannel(int ignored) {}

            @Override
            public ChannelList getRedstoneChannels() {
                return ChannelList.EMPTY;
            }

            @Override
            public ChannelList transmittedChannels() {
                return ChannelList.of(channel);
            }

            @Override
            public int transmissionRange() {
                return 0;
            }

            @Override
            public boolean hasLocalRedstoneSignal() {
                return true;
            }

            @Override
            public void setChannelSignal(boolean ignored) {}
        };
        // Registered across both passes so the wireless pass has a transmitter that is always
        // signalling.
        RedstoneChannels.register(signal);
        for (boolean wireless : new boolean[] {false, true}) {
            if (!wireless) {
                // The wired pass uses a redstone block west of the root, while the wireless pass
                // relies on the registered channel.
                world.func_175656_a(root.func_177976_e(), Blocks.field_150451_bX.func_176223_P());
            }
            // Mode 2 disables on a signal, so once inputs are settled the tower must stay off. The
            // matter and the 1000 RF battery give it something to spend if it starts.
            oldTower.configureSynthesisRedstone(2,
                    wireless ? ChannelList.of(channel) : ChannelList.EMPTY);
            oldTower.synthesisInventory().setStackInSlot(0, new ItemStack(programmable));
            ItemStack battery = new ItemStack(ModItems.BATTERY_MODULE);
            ModuleBatteryData.receive(battery, 1000, false);
            oldTower.synthesisInventory().setStackInSlot(2, battery);
            NBTTagCompound persisted = oldTower.func_189515_b(new NBTTagCompound());
            TileEntityConstructor tower = new TileEntityConstructor();
            tower.func_145834_a(world);
            tower.func_174878_a(root);
            tower.func_145839_a(persisted);
            world.func_175690_a(root, tower);
            // onLoad, then an immediate update before the deferred flush, during which matter, RF
            // and progress must all stay untouched.
            tower.onLoad();
            tower.func_73660_a();
            require(tower.synthesisInventory().getStackInSlot(0).func_190916_E() == 1
                    && tower.batteryEnergy() == 1000 && !tower.processing()
                    && tower.buildProgress() == 0f,
                    "first tick before deferred input readiness cannot spend Matter/RF OFF-under-ON wireless="
                            + wireless);
            // After the flush the real source is known, so mode 2 must report disabled.
            DeferredTileLoad.flush(world);
            require(!tower.synthesisEnabled(),
                    "deferred registration settles actual ON source before enabling OFF mode wireless="
                            + wireless);
            tower.func_73660_a();
            require(tower.synthesisInventory().getStackInSlot(0).func_190916_E() == 1
                    && tower.batteryEnergy() == 1000 && !tower.processing(),
                    "settled disabled OFF mode remains unchanged wireless=" + wireless);
            // Removes the input and the battery, and clears the wired block, so the next pass
            // starts from this tower without them.
            tower.synthesisInventory().extractItem(0, 1, false);
            tower.synthesisInventory().extractItem(2, 1, false);
            if (!wireless) {
                world.func_175698_g(root.func_177976_e());
            }
            oldTower = tower;
        }
        RedstoneChannels.unregister(signal);
        world.func_175698_g(export);
        oldTower.configureSynthesisRedstone(0, ChannelList.EMPTY);
        return oldTower;
    }

    /**
     * Throws an IllegalStateException whose message is the expectation's label prefixed with
     * "Synthesis: ".
     */
    private static void require(boolean truth, String message) {
        if (!truth) throw new IllegalStateException("Synthesis: " + message);
    }
}
