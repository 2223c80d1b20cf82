/*
 * Runs an in-game check, driven from the server tick, that an arm carrying a chest delivers every
 * item it accepts. The client calls tick each frame, and that call registers an Observer on the
 * event bus once. The Observer advances run once per server tick through the static fields: step 0
 * builds the fixture, step 1 feeds items while reversing the arm, and step 2 waits for the arm to
 * settle and then counts the chest. A pass on fixture 0 resets the counters and repeats with the
 * second arm type, while any exception is stored in failure for the client to rethrow.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.ArmResource;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Live check for item transport by arms: a swing arm and then an extender carry a chest
 * while items are fed into the arm and its target is reversed repeatedly. Once the arm
 * settles, the chest must hold exactly the items the arm accepted.
 */
@SideOnly(Side.CLIENT)
public final class ArmItemFlowLiveChecks {

    private static final BlockPos ROOT = new BlockPos(60, 100, 0);
    private static final BlockPos CHEST = ROOT.func_177981_b(2);
    /**
     * Total items fed per fixture. feed clamps the last batch so offered never passes this value.
     */
    private static final int OFFERED = 64;

    private static GearBlock armBlock() {
        return fixture == 0 ? GearRegistry.GEAR_SWING_ARM : GearRegistry.GEAR_EXTENDER;
    }

    /**
     * Fixture 1 offers three items per tick, so 21 full batches give 63 and the final offer is
     * clamped to 1.
     */
    private static int batch() {
        return fixture == 0 ? 1 : 3;
    }

    private ArmItemFlowLiveChecks() {
    }

    /**
     * Counters shared by run, feed and require. complete and failure are volatile because the
     * server thread writes them and the client thread reads them in tick.
     */
    private static int step;
    private static int ticks;
    private static int offered;
    private static int accepted;
    private static int reversals;
    private static int fixture;
    private static final int FIXTURES = 2;
    private static boolean registered;
    private static volatile boolean complete;
    private static volatile Throwable failure;

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("arm-item-flow fixture=" + fixture + " step=" + step + " tick=" + ticks + " offered=" + offered + " accepted=" + accepted + " reversals=" + reversals + " " + message);
        }
    }

    /**
     * Returns true only after every fixture has passed. Closing any open screen keeps the game
     * running while the check waits.
     */
    public static boolean tick(Minecraft mc) {
        if (mc.field_71462_r != null) mc.func_147108_a(null);
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(mc.func_71401_C()));
            registered = true;
        }
        if (failure != null) throw new IllegalStateException("Arm item flow server check", failure);
        return complete;
    }

    @SideOnly(Side.CLIENT)
    public static final class Observer {

        private final MinecraftServer server;

        private Observer(MinecraftServer server) {
            this.server = server;
        }

        @SubscribeEvent
        public void tick(TickEvent.ServerTickEvent event) {
            // Acts only at the END phase, and stops once the check has passed or failed.
            if (event.phase != TickEvent.Phase.END || complete || failure != null) return;
            try {
                complete = run(server.func_71218_a(0), (EntityPlayerMP) server.func_184103_al().func_181057_v().get(0));
            } catch (RuntimeException | LinkageError error) {
                failure = error;
            }
            // Unregistering after the result keeps later ticks from running the fixtures again.
            if (complete || failure != null) MinecraftForge.EVENT_BUS.unregister(this);
        }
    }

    private static int chestCount(WorldServer world) {
        TileEntity chest = world.func_175625_s(CHEST);
        // A missing chest returns -1, which can never equal a non-negative accepted count, so the
        // final check fails.
        if (!(chest instanceof TileEntityChest)) return -1;
        int total = 0;
        IItemHandler slots = chest.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null);
        for (int i = 0; i < slots.getSlots(); i++) {
            ItemStack stack = slots.getStackInSlot(i);
            if (stack.func_77973_b() == Item.func_150898_a(Blocks.field_150360_v)) total += stack.func_190916_E();
        }
        return total;
    }

    /** Offers the next batch of items to the first input slot of the arm that takes any of them. */
    private static void feed(GearTileEntity arm) {
        // The input handler is queried on the side opposite the arm's mount direction.
        IItemHandler input = arm.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, arm.mountDirection().func_176734_d());
        if (input == null) return;
        ItemStack offer = new ItemStack(Blocks.field_150360_v, Math.min(batch(), OFFERED - offered));
        for (int slot = 0; slot < input.getSlots(); slot++) {
            // A simulated insert finds the first slot that takes at least one item. If no slot
            // does, the counters stay unchanged and the same batch is retried next tick.
            ItemStack simulated = input.insertItem(slot, offer.func_77946_l(), true);
            if (simulated.func_190916_E() < offer.func_190916_E()) {
                ItemStack remainder = input.insertItem(slot, offer.func_77946_l(), false);
                offered += offer.func_190916_E();
                // Only items that actually went in are counted. For example, an offer of 3 with a
                // remainder of 1 adds 3 to offered and 2 to accepted.
                accepted += offer.func_190916_E() - remainder.func_190916_E();
                return;
            }
        }
    }

    private static boolean run(WorldServer world, EntityPlayerMP player) {
        // ticks is reset only when step 0 finishes, so this 4000-tick limit covers steps 1 and 2
        // together. On timeout the message records the arm state and the chest count.
        if (++ticks >= 4000) {
            GearTileEntity arm = world.func_175625_s(ROOT) instanceof GearTileEntity ? ((GearTileEntity) world.func_175625_s(ROOT)).loadedController() : null;
            require(false, "bounded fixture arm=" + (arm == null ? "missing" : "progress=" + arm.progress() + " target=" + arm.target() + " locked=" + ArmTransactions.locked(world, ROOT) + " payload=" + (arm.payload() == null ? "none" : "materialized=" + arm.payload().materialized()) + " error=" + arm.error()) + " chest=" + chestCount(world));
        }
        if (step == 0) {
            // Clears a 9×7×9 box around ROOT, filling the layer below it with a solid block and
            // the rest with air. Flag 2 is passed to every block change.
            for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -1, -4), ROOT.func_177982_a(4, 5, 4))) {
                world.func_180501_a(at, at.func_177956_o() == ROOT.func_177956_o() - 1 ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
            }
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(armBlock(), 2));
            // The two arm items are placed first on the block below ROOT and then on ROOT itself.
            for (BlockPos support : new BlockPos[]{ROOT.func_177977_b(), ROOT}) {
                require(player.func_184614_ca().func_179546_a(player, world, support, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS, "rotating arm placement");
            }
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Blocks.field_150486_ae));
            require(player.func_184614_ca().func_179546_a(player, world, ROOT.func_177984_a(), EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS, "chest on the arm tip");
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            // The arm must form before it is set to transfer items through the ResourceTransfer
            // setting.
            require(arm.rebuild(), "arm forms " + arm.error());
            arm.operator(player);
            NBTTagCompound settings = arm.settings();
            settings.func_74768_a("ResourceTransfer", ArmResource.ITEM.ordinal());
            arm.configure(settings);
            step = 1; ticks = 0;
            return false;
        }

        // From step 1 on, the controller is looked up again each tick through the block at ROOT.
        GearTileEntity arm = ((GearTileEntity) world.func_175625_s(ROOT)).loadedController();
        require(arm != null, "arm owner");
        if (step == 1) {
            if (offered < OFFERED) feed(arm);
            // Because ticks is incremented before this test, reversals fall on ticks 25, 50 and so
            // on, and the twelfth comes at tick 300.
            if (ticks % 25 == 0 && reversals < 12) {
                arm.operator(player);
                arm.target(!arm.target());
                reversals++;
            }
            // Step 2 begins only after all items are offered and all reversals are done. The
            // target is then set to true for the final settle.
            if (offered >= OFFERED && reversals >= 12) {
                arm.operator(player);
                arm.target(true);
                step = 2;
            }
            return false;
        }

        // The arm counts as settled at full progress, with no lock and a materialized payload.
        if (arm.progress() == 1.0 && !ArmTransactions.locked(world, ROOT) && arm.payload() != null && arm.payload().materialized()) {
            int stored = chestCount(world);
            require(stored == accepted, "chest holds every accepted item exactly once: stored=" + stored);
            System.out.println("[examplemod] arm-item-flow case PASS fixture=" + fixture + " accepted=" + accepted + " of " + offered + " through " + reversals + " reversals");
            // The counters are cleared so that step 0 rebuilds the area with the next arm type.
            if (++fixture < FIXTURES) {
                step = 0; ticks = 0; offered = 0; accepted = 0; reversals = 0;
                return false;
            }
            System.out.println("[examplemod] arm-item-flow PASS");
            return true;
        }
        return false;
    }
}
