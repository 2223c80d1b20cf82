/*
 * Runs a seeded, client-started check that a gear arm fed through Thermal Dynamics item ducts
 * neither loses nor duplicates sponges. tick registers an Observer once, and the Observer calls
 * run on each server tick until run returns true or throws. run builds a fixed layout once. Then,
 * for each of three rounds, it waits for the arm to rest, puts 64 sponges into the input chest and
 * right-clicks the arm on a random schedule. Whenever the arm rests, the total from counted must
 * equal the expected count. All progress lives in static fields that are never reset after a pass.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.ArmResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

@SideOnly(Side.CLIENT)
public final class ArmDuctFlowChecks {
    /**
     * INPUT lies at offset (-4, -1, 0) from the arm, and every scan box and placement below is
     * taken relative to ARM.
     */
    private static final BlockPos ARM = new BlockPos(540, 101, 60);
    private static final BlockPos INPUT = ARM.func_177982_a(-4, -1, 0);
    private static final int ADDED = 64;
    private static final int ROUNDS = 3;
    /**
     * The system property evmevel.armDuctFlowSeed sets the seed for the click schedule, with 24301
     * as the default, and each round line and failure message prints it so a schedule can be
     * replayed.
     */
    private static final long SEED = Long.getLong("evmevel.armDuctFlowSeed", 24301L);
    private static final Random RANDOM = new Random(SEED);
    /**
     * step 0 waits for rest and loads the input, step 1 clicks by schedule and step 2 waits for
     * quiet; ticks counts run calls since the step last changed.
     */
    private static int step;
    private static int ticks;
    private static int expected;
    private static int round;
    private static int clicks;
    private static int wait;
    /**
     * pending holds the clicks left in the current burst, or -1 for a pause that reschedules only
     * once the arm rests; wait is the number of ticks to skip before the next action.
     */
    private static int pending;
    private static int quiet;
    /**
     * -1 cannot equal any count, so the first total seen at rest in each round is always recorded
     * and checked.
     */
    private static int lastTotal = -1;
    private static final List<String> history = new ArrayList<>();
    private static boolean registered;
    /**
     * The server tick handler writes these and tick reads them, so they are volatile.
     */
    private static volatile boolean complete;
    private static volatile Throwable failure;
    /**
     * These are side outputs of counted and are overwritten on each call.
     */
    private static int travelling;
    private static int dropped;

    private ArmDuctFlowChecks() {}

    /**
     * The first call registers the Observer with the server obtained from mc; later calls rethrow
     * any failure from the server side, wrapped, and return true once every round has passed.
     */
    public static boolean tick(Minecraft mc) {
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(mc.func_71401_C()));
            registered = true;
        }
        if (failure != null) throw new IllegalStateException("Saved duct flow check", failure);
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
            // Acts only at the end of a tick, only while the check is unfinished and only when a
            // player is online, because run drives the first player in the list.
            if (event.phase != TickEvent.Phase.END || complete || failure != null
                    || server.func_184103_al().func_181057_v().isEmpty()) return;
            try {
                complete = run(server.func_71218_a(0), server.func_184103_al().func_181057_v().get(0));
            } catch (RuntimeException | LinkageError error) {
                failure = error;
            }
            // Unregistering after any outcome stops run from being called again.
            if (complete || failure != null) MinecraftForge.EVENT_BUS.unregister(this);
        }
    }

    /**
     * Accepts a stack-like compound with a numeric Count whose id is either the string
     * "minecraft:sponge" or the numeric item id of the sponge block, so both id encodings are
     * counted.
     */
    private static boolean sponge(NBTTagCompound tag) {
        if (!tag.func_150297_b("Count", Constants.NBT.TAG_ANY_NUMERIC)) return false;
        if (tag.func_150297_b("id", Constants.NBT.TAG_STRING)) {
            return "minecraft:sponge".equals(tag.func_74779_i("id"));
        }
        return tag.func_150297_b("id", Constants.NBT.TAG_ANY_NUMERIC)
                && tag.func_74765_d("id") == Item.func_150891_b(Item.func_150898_a(Blocks.field_150360_v));
    }

    /**
     * Walks compounds and lists recursively, and still searches the children of a matching
     * compound; for example, a list holding sponge stacks of 3 and 5 gives 8.
     */
    private static int sponges(NBTBase tag) {
        int total = 0;
        if (tag instanceof NBTTagCompound) {
            NBTTagCompound compound = (NBTTagCompound) tag;
            if (sponge(compound)) total += compound.func_74762_e("Count");
            for (String key : compound.func_150296_c()) {
                total += sponges(compound.func_74781_a(key));
            }
        } else if (tag instanceof NBTTagList) {
            NBTTagList list = (NBTTagList) tag;
            for (int i = 0; i < list.func_74745_c(); i++) total += sponges(list.func_179238_g(i));
        }
        return total;
    }

    /**
     * Sums sponge stack sizes over the unsided item handler; a tile without a handler counts as 0.
     */
    private static int inventory(TileEntity tile) {
        IItemHandler slots = tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null);
        if (slots == null) return 0;
        int total = 0;
        for (int i = 0; i < slots.getSlots(); i++) {
            ItemStack stack = slots.getStackInSlot(i);
            if (stack.func_77973_b() == Item.func_150898_a(Blocks.field_150360_v)) {
                total += stack.func_190916_E();
            }
        }
        return total;
    }

    /**
     * Scans the same box that build clears and skips gear tiles. Ducts are counted from their
     * saved NBT and also added to travelling, and other tiles are counted through their item
     * handler. Sponge item entities in a wider box are then added and tallied in dropped.
     */
    private static int counted(WorldServer world) {
        int total = 0;
        travelling = 0;
        dropped = 0;
        for (BlockPos at : BlockPos.func_177980_a(ARM.func_177982_a(-8, -3, -4), ARM.func_177982_a(4, 6, 4))) {
            TileEntity tile = world.func_175625_s(at);
            if (tile == null || tile instanceof GearTileEntity) continue;
            if (tile.getClass().getName().startsWith("cofh.thermaldynamics.")) {
                int n = sponges(tile.func_189515_b(new NBTTagCompound()));
                travelling += n;
                total += n;
                continue;
            }
            total += inventory(tile);
        }
        for (EntityItem item : world.func_72872_a(EntityItem.class,
                new AxisAlignedBB(ARM.func_177958_n() - 12, ARM.func_177956_o() - 6, ARM.func_177952_p() - 8,
                ARM.func_177958_n() + 8, ARM.func_177956_o() + 10, ARM.func_177952_p() + 8))) {
            if (item.func_92059_d().func_77973_b() == Item.func_150898_a(Blocks.field_150360_v)) {
                dropped += item.func_92059_d().func_190916_E();
                total += item.func_92059_d().func_190916_E();
            }
        }
        return total;
    }

    private static GearTileEntity arm(WorldServer world) {
        TileEntity raw = world.func_175625_s(ARM);
        return raw instanceof GearTileEntity ? ((GearTileEntity) raw).loadedController() : null;
    }

    /**
     * At rest means the arm exists, its progress equals 1 when target is set and 0 otherwise, no
     * transaction lock is held at ARM, and any payload is materialized.
     */
    private static boolean atRest(WorldServer world, GearTileEntity arm) {
        return arm != null && arm.progress() == (arm.target() ? 1 : 0)
                && !ArmTransactions.locked(world, ARM)
                && (arm.payload() == null || arm.payload().materialized());
    }

    private static String armState(WorldServer world, GearTileEntity arm) {
        return arm == null ? "arm=missing" : "progress=" + arm.progress() + " target=" + arm.target()
                + " payload=" + (arm.payload() == null ? "none" : arm.payload().materialized()
                ? "native" : "captured") + " hold=" + ArmTransactions.diagnostic(world, ARM)
                + " error=" + arm.error();
    }

    private static String lastLedger = "";
    private static boolean built;

    /**
     * Unlike counted, this breakdown includes gear tile NBT and lists the input apart from the
     * other tiles, and it prints only when the line changes so that calling it on every tick does
     * not flood the log.
     */
    private static void ledger(WorldServer world, GearTileEntity arm) {
        int input = inventory(world.func_175625_s(INPUT));
        int chest = 0, ducts = 0, armNbt = 0;
        for (BlockPos at : BlockPos.func_177980_a(ARM.func_177982_a(-8, -3, -4), ARM.func_177982_a(4, 6, 4))) {
            TileEntity tile = world.func_175625_s(at);
            if (tile == null || at.equals(INPUT)) continue;
            if (tile instanceof GearTileEntity) armNbt += sponges(tile.func_189515_b(new NBTTagCompound()));
            else if (tile.getClass().getName().startsWith("cofh.thermaldynamics.")) ducts += sponges(tile.func_189515_b(new NBTTagCompound()));
            else chest += inventory(tile) + ("CopyFrozenTile".equals(tile.getClass().getSimpleName()) ? 1000 : 0);
        }
        String line = "input=" + input + " ducts=" + ducts + " chest=" + chest + " armNbt=" + armNbt + " " + armState(world, arm);
        if (!line.equals(lastLedger)) {
            lastLedger = line;
            System.out.println("[evmevel] arm-duct-flow ledger t=" + world.func_82737_E() + " " + line);
        }
    }

    /**
     * Places the duct_32 block from the thermaldynamics registry; with a null attachment it stops
     * after placement. Otherwise it rewrites the tile's saved Attachments to a single entry on the
     * given side, with Level0 set to level, and reloads the tile. It then marks the tile dirty and
     * sends a block update.
     */
    private static void duct(WorldServer world, BlockPos at, String attachment, int side, int level) {
        Block block = Block.field_149771_c.func_82594_a(new ResourceLocation("thermaldynamics", "duct_32"));
        if (block == null || block == Blocks.field_150350_a) throw new IllegalStateException("Thermal Dynamics item duct missing");
        world.func_180501_a(at, block.func_176203_a(0), 3);
        TileEntity tile = world.func_175625_s(at);
        if (tile == null) throw new IllegalStateException("item duct tile missing at " + at);
        if (attachment == null) return;
        NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
        NBTTagCompound levels = new NBTTagCompound();
        NBTTagCompound entry = new NBTTagCompound();
        levels.func_74774_a("Level0", (byte) level);
        levels.func_74774_a("Level1", (byte) 0);
        levels.func_74774_a("Level2", (byte) 1);
        levels.func_74774_a("Level3", (byte) 0);
        entry.func_74778_a("id", "thermaldynamics:" + attachment);
        entry.func_74774_a("side", (byte) side);
        entry.func_74774_a("rsMode", (byte) 0);
        entry.func_74782_a("Levels", levels);
        entry.func_74774_a("Flags", (byte) 25);
        entry.func_74774_a("power", (byte) 1);
        entry.func_74774_a("type", (byte) 4);
        entry.func_74782_a("Inventory", new NBTTagList());
        NBTTagList attachments = new NBTTagList();
        attachments.func_74742_a(entry);
        tag.func_74782_a("Attachments", attachments);
        tile.func_145839_a(tag);
        tile.func_70296_d();
        world.func_184138_a(at, world.func_180495_p(at), world.func_180495_p(at), 3);
    }

    /**
     * Loads each chunk and removes any tile entity before replacing the block, leaving a floor
     * layer two below the arm and air elsewhere. It then lays a chest, a servo duct facing west
     * into it, two plain ducts and an upward retriever under the arm, all in one line at y-1.
     */
    private static void build(WorldServer world, EntityPlayerMP player) {
        for (BlockPos at : BlockPos.func_177980_a(ARM.func_177982_a(-8, -3, -4), ARM.func_177982_a(4, 6, 4))) {
            world.func_175726_f(at);
            world.func_175713_t(at);
            world.func_180501_a(at, at.func_177956_o() == ARM.func_177956_o() - 2
                    ? Blocks.field_150348_b.func_176223_P()
                    : Blocks.field_150350_a.func_176223_P(), 2);
        }
        world.func_180501_a(INPUT, Blocks.field_150486_ae.func_176223_P(), 3);
        duct(world, INPUT.func_177974_f(), "servo_item",
                EnumFacing.WEST.func_176745_a(), 1);
        duct(world, INPUT.func_177965_g(2), null, 0, 0);
        duct(world, INPUT.func_177965_g(3), null, 0, 0);
        duct(world, ARM.func_177977_b(), "retriever_item",
                EnumFacing.UP.func_176745_a(), 64);
        // Creative mode keeps the two extenders in hand. The first use places an extender on the
        // retriever's top at ARM, and the second places one on top of ARM. A chest goes two above,
        // and rebuild must form the structure before the controller is set to item transfer.
        player.func_71033_a(GameType.CREATIVE);
        player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_EXTENDER, 2));
        if (player.func_184614_ca().func_179546_a(player, world, ARM.func_177977_b(),
                EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F) != EnumActionResult.SUCCESS) {
            throw new IllegalStateException("arm-duct-flow Extender placement on " + ARM.func_177977_b()
                    + " " + world.func_180495_p(ARM.func_177977_b()));
        }
        if (player.func_184614_ca().func_179546_a(player, world, ARM,
                EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F) != EnumActionResult.SUCCESS) {
            throw new IllegalStateException("arm-duct-flow Extender placement on " + ARM
                    + " " + world.func_180495_p(ARM));
        }
        world.func_180501_a(ARM.func_177981_b(2), Blocks.field_150486_ae.func_176223_P(), 3);
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(ARM);
        if (!arm.rebuild()) {
            throw new IllegalStateException("arm-duct-flow Extender forms");
        }
        arm = arm.loadedController();
        arm.operator(player);
        NBTTagCompound settings = arm.settings();
        settings.func_74768_a("ResourceTransfer", ArmResource.ITEM.ordinal());
        arm.configure(settings);
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        System.out.println("[evmevel] arm-duct-flow built reported layout at " + ARM);
    }

    /**
     * Keeps only the newest 40 events by dropping the oldest.
     */
    private static void record(String event) {
        history.add(event);
        if (history.size() > 40) history.remove(0);
    }

    /**
     * Simulates an empty-hand right-click on the arm's north face through the player's interaction
     * manager, then logs the arm state after the click.
     */
    private static void rightClick(WorldServer world, EntityPlayerMP player, GearTileEntity arm) {
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71134_c.func_187251_a(player, world, ItemStack.field_190927_a, EnumHand.MAIN_HAND,
                ARM, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F);
        clicks++;
        record("t=" + world.func_82737_E() + " click#" + clicks + " -> " + armState(world, arm(world)));
    }

    /**
     * nextInt(10) picks the pattern. 0–3 gives one click after 1–80 ticks, 4–5 gives two clicks
     * and 6–7 gives three, both starting at once, and 8–9 gives a pause of 0–39 ticks that then
     * waits for rest.
     */
    private static void schedule() {
        int pattern = RANDOM.nextInt(10);
        if (pattern < 4) {
            pending = 1;
            wait = 1 + RANDOM.nextInt(80);
        } else if (pattern < 6) {
            pending = 2;
            wait = 0;
        } else if (pattern < 8) {
            pending = 3;
            wait = 0;
        } else {
            pending = -1;
            wait = RANDOM.nextInt(40);
        }
    }

    private static boolean run(WorldServer world, EntityPlayerMP player) {
        ticks++;
        if (step == 0 && round == 0 && !built) {
            build(world, player);
            built = true;
        }
        if (step == 0) {
            // Each tick in step 0 resets the player to creative flight near the arm, at x-2, y+2,
            // z-4 with pitch 20.
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71135_a.func_147364_a(ARM.func_177958_n() - 2, ARM.func_177956_o() + 2,
                    ARM.func_177952_p() - 4, 0.0F, 20F);
            // Each round allows 100 settling ticks and fails if the arm has not rested after 2400.
            if (ticks < 100) return false;
            if (ticks > 2_400) {
                throw new IllegalStateException("arm-duct-flow arm never came to rest before round "
                        + round + ": " + armState(world, arm(world)));
            }
            GearTileEntity arm = arm(world);
            if (!atRest(world, arm)) return false;
            int before = counted(world);
            ItemStack rest = world.func_175625_s(INPUT).getCapability(
                    CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null)
                    .insertItem(0, new ItemStack(Blocks.field_150360_v, 64), false);
            if (!rest.func_190926_b()) {
                throw new IllegalStateException("input chest accepts the test stack");
            }
            // For example, if 64 sponges are already in the system from round 0, round 1 expects
            // 128.
            expected = before + ADDED;
            System.out.println("[evmevel] arm-duct-flow round=" + round + " seed=" + SEED
                    + " start sponges=" + before + "+" + ADDED + " " + armState(world, arm)
                    + " mode=" + arm.resourceTransfer());
            schedule();
            step = 1;
            ticks = 0;
            quiet = 0;
            lastTotal = -1;
            return false;
        }
        GearTileEntity arm = arm(world);
        // The limit is 24000 ticks per step, counted from the last reset of ticks.
        if (ticks > 24_000) {
            throw new IllegalStateException("arm-duct-flow timeout round=" + round
                    + " clicks=" + clicks + " " + armState(world, arm));
        }
        boolean rest = atRest(world, arm);
        ledger(world, arm);
        // Conservation is checked only at rest and only when the total changes; a mismatch throws,
        // naming loss or duplication and including the recent history.
        if (rest) {
            int total = counted(world);
            if (total != lastTotal) {
                record("t=" + world.func_82737_E() + " rest total=" + total + " travelling=" + travelling
                        + " dropped=" + dropped + " " + armState(world, arm));
                lastTotal = total;
                if (total != expected) {
                    throw new IllegalStateException("arm-duct-flow round=" + round + " items "
                            + (total < expected ? "lost" : "duplicated")
                            + ": expected " + expected + " found " + total
                            + " (travelling=" + travelling + " dropped=" + dropped + ")"
                            + " after " + clicks + " clicks seed=" + SEED
                            + "; recent: " + String.join(" | ", history));
                }
            }
        }
        boolean inputEmpty = inventory(world.func_175625_s(INPUT)) == 0;
        if (step == 1) {
            if (wait > 0) {
                wait--;
                return false;
            }
            if (pending == -1) {
                if (!rest) return false;
                schedule();
                return false;
            }
            if (pending > 0) {
                rightClick(world, player, arm);
                pending--;
                // Clicks within a burst are 1–15 ticks apart. After the last click the round moves
                // to step 2 only if the input is empty, no sponges are in ducts and the arm rests;
                // otherwise a new schedule begins.
                wait = pending > 0 ? 1 + RANDOM.nextInt(15) : 0;
                if (pending == 0) {
                    if (inputEmpty && travelling == 0 && rest) {
                        step = 2;
                        ticks = 0;
                    } else {
                        schedule();
                    }
                }
                return false;
            }
            return false;
        }
        // In step 2, any activity resets quiet, and 200 quiet ticks in a row end the round.
        if (!rest || travelling > 0 || !inputEmpty) {
            quiet = 0;
            return false;
        }
        if (++quiet < 200) return false;
        System.out.println("[evmevel] arm-duct-flow round=" + round
                + " complete expected=" + expected + " found=" + lastTotal + " clicks=" + clicks);
        // Going back to step 0 adds another 64 sponges to the same system, so expected keeps
        // growing across rounds.
        if (++round < ROUNDS) {
            step = 0;
            ticks = 0;
            return false;
        }
        System.out.println("[evmevel] arm-duct-flow PASS rounds=" + ROUNDS
                + " items=" + ADDED + " each clicks=" + clicks + " seed=" + SEED
                + " no loss at any rest");
        return true;
    }
}
