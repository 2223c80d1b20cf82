/*
 * Drives a staged live check, one call per client tick, in which a player uses a Dish Core that an
 * arm carries as its payload, then the arm places it back in the world. Each tick, tick performs
 * the client half of the current stage: it sends a use packet along a real look ray, clicks
 * machine-screen buttons, types channels or sends a stale display packet. It then runs run on the
 * server thread and blocks on the result. run checks the arm, payload and player state and
 * advances stage. The stage, ticks and sent fields are shared by both halves. next resets ticks
 * and sent, so each stage's client action fires at most once. Any failed need throws with the last
 * sampled server state; tick returns true only once the final handback stage passes.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorPart;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.client.GuiNavigationTable;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.network.MessageMachineDisplay;
import com.evmevel.network.MessageModularGearUse;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Client-only because tick reads the Minecraft client, its screen and its player, and reaches the
 * integrated server through it.
 */
@SideOnly(Side.CLIENT)
public final class ArmCoreUseLiveChecks {
    /**
     * Arm controller position from the fixture; every use ray must resolve to this block, whether
     * it hits the controller or its carried payload.
     */
    private static final BlockPos ROOT = ArmCoreFixture.ROOT;
    /**
     * Handle to the server network handler's pending-teleport target, which is non-null until the
     * client confirms a position set by location.
     */
    private static final java.lang.reflect.Field TELEPORT = ReflectionHelper.findField(
            NetHandlerPlayServer.class, "targetPos", "field_184362_y");
    /**
     * Shared progress state: stage is the step number, ticks counts calls since the last next,
     * checks counts need calls for the final report, activity is the Dish activity before the
     * first click, oldWindow is a window id kept for the stale-packet stage, and held selects the
     * expected item (0 empty, 1 data chip, otherwise Configurizer).
     */
    private static int stage, ticks, checks, activity, oldWindow, held;

    /**
     * Each call counts toward checks, whether or not it passes. A failure aborts the run, and the
     * message carries the stage, the tick count and state, the latest server summary written by
     * run.
     */
    private static void need(boolean v, String why) {
        checks++;
        if (!v) throw new IllegalStateException("Carried Core use stage=" + stage + " age=" + ticks + ": " + why + " server=" + state);
    }
    private static String state = "not sampled";

    /**
     * Returns null rather than throwing when the controller tile is missing or of another type, so
     * callers can wait or fail with their own message.
     */
    private static GearTileEntity root(World w) {
        net.minecraft.tileentity.TileEntity raw = w.func_175625_s(ROOT);
        return raw instanceof GearTileEntity ? (GearTileEntity) raw : null;
    }

    private static boolean teleportPending(EntityPlayerMP p) {
        try {
            return TELEPORT.get(p.field_71135_a) != null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Vec3d feet;
    private static Vec3d aim;
    private static GameType mode = GameType.CREATIVE;

    /**
     * Teleports the player so the eye lands on eye and faces at. The feet sit one eye height
     * lower. Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance). Example: eye at
     * ROOT+(.5,.5,-3.5) and target at ROOT+(.5,.5,.5) give d=(0,0,4), so yaw and pitch are both 0
     * and the player looks straight along +z. feet is kept so ready can wait until the client has
     * really arrived there.
     */
    private static void location(EntityPlayerMP p, Vec3d eye, Vec3d at) {
        Vec3d d = at.func_178788_d(eye);
        p.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c,
                (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
                (float) -Math.toDegrees(Math.atan2(d.field_72448_b,
                        Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c))));
        feet = new Vec3d(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c);
        aim = at;
        // Motion is zeroed so that leftover velocity does not carry the player away from the pose
        // before the click.
        p.field_70179_y = 0;
        p.field_70181_x = 0;
        p.field_70159_w = 0;
    }

    /**
     * True only when the box meets neither block collision boxes nor other entities; aimBody uses
     * it to reject eye positions where the player would not fit.
     */
    private static boolean worldClear(EntityPlayerMP p, AxisAlignedBB box) {
        return p.field_70170_p.func_184144_a(p, box).isEmpty()
                && p.field_70170_p.func_72917_a(box, p);
    }

    /**
     * Records the expected game type for ready and resets the player's hands through the fixture
     * for that type.
     */
    private static void mode(EntityPlayerMP p, GameType type) {
        mode = type;
        ArmCoreFixture.emptyHands(p, type);
    }

    /**
     * Scans the payload's virtual view and enforces exactly one Constructor tile. A second one
     * fails the first need, and none fails the second.
     */
    private static TileEntityConstructor core(GearTileEntity arm) {
        TileEntityConstructor result = null;
        for (net.minecraft.tileentity.TileEntity tile : arm.payload().view(arm).tiles.values()) {
            if (tile instanceof TileEntityConstructor) {
                need(result == null, "exactly one carried machine owner");
                result = (TileEntityConstructor) tile;
            }
        }
        need(result != null, "one complete formed Dish owner");
        return result;
    }

    /**
     * Matches what hand last equipped: held 0 needs an empty stack, 1 needs one data chip, and
     * anything else needs one Configurizer, with the count exactly 1.
     */
    private static boolean held(net.minecraft.item.ItemStack stack) {
        return held == 0 ? stack.func_190926_b() :
                stack.func_77973_b() == (held == 1 ? ModItems.DATA_CHIP : ModItems.CONFIGURIZER)
                        && stack.func_190916_E() == 1;
    }

    /**
     * Puts the item in hotbar slot 0 and selects that slot. It then pushes container changes so
     * the client copy matches, since ready checks both sides.
     */
    private static void hand(EntityPlayerMP p, int which) {
        held = which;
        p.field_71071_by.field_70461_c = 0;
        p.func_184611_a(EnumHand.MAIN_HAND, which == 0 ? ItemStack.field_190927_a
                : new ItemStack(which == 1 ? ModItems.DATA_CHIP : ModItems.CONFIGURIZER));
        p.field_71069_bz.func_75142_b();
    }

    /**
     * Resetting sent here lets the next stage's client action fire once; the log line marks each
     * transition.
     */
    private static void next(int value) {
        stage = value;
        ticks = 0;
        sent = false;
        System.out.println("[evmevel][reprolab] carried-core-use stage=" + value);
    }

    /**
     * Gates a click until both sides agree. The client must match the game mode, selected slot and
     * held item, have the capability flag field_75100_b set, and stand within squared distance
     * 0.02 of feet. The server must have the arm, no pending teleport, the same mode, slot and
     * item, and no arm transaction lock. The server part runs as a task on the server thread, and
     * get() blocks until it returns.
     */
    private static boolean ready(Minecraft client) throws Exception {
        if (client.field_71442_b.func_178889_l() != mode
                || client.field_71439_g.field_71071_by.field_70461_c != 0
                || !held(client.field_71439_g.func_184614_ca())
                || !client.field_71439_g.field_71075_bZ.field_75100_b)
            return false;
        if (feet == null || client.field_71439_g.func_70092_e(
                feet.field_72450_a, feet.field_72448_b, feet.field_72449_c) > 0.02) return false;
        return client.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP p = client.func_71401_C().func_184103_al().func_181057_v().get(0);
            GearTileEntity arm = root(p.field_70170_p);
            return arm != null && !teleportPending(p) && p.field_71134_c.func_73081_b() == mode
                    && p.field_71071_by.field_70461_c == 0 && held(p.func_184614_ca())
                    && !ArmTransactions.locked(p.field_70170_p, ROOT);
        }).get();
    }

    /**
     * Called once per client tick; returns true only when run reports the final stage passed.
     */
    public static boolean tick(Minecraft client) throws Exception {
        net.minecraft.client.settings.GameSettings settings = client.field_71474_y;
        settings.field_82881_y = false;
        // Screens are closed while stage is below 8, so only the Configurizer's machine screen,
        // opened from stage 8 on, can stay up.
        if (client.field_71462_r != null && stage < 8) client.func_147108_a(null);
        // Bounds every stage to 349 ticks; the message includes the client's mode, held item,
        // position and screen to show what stalled.
        need(++ticks < 350, "bounded actual click mode=" + client.field_71442_b.func_178889_l()
                + " held=" + client.field_71439_g.func_184614_ca()
                + " pos=" + client.field_71439_g.func_174791_d()
                + " screen=" + client.field_71462_r);
        if (ticks % 80 == 0) System.out.println("[evmevel][reprolab] carried-core-use waiting stage="
                + stage + " " + state);
        // Use packets go out only on click stages, once per stage, after ready. Stages 1 and 16
        // need the ray to hit the controller block itself, not a payload target. Stages 4, 6 and 8
        // need a payload harvest target, and all of them need the hit position to be ROOT.
        if ((stage == 1 || stage == 4 || stage == 6 || stage == 8 || stage == 16) && !sent && ready(client)) {
            Vec3d eyes = client.field_71439_g.func_174824_e(1f);
            // Traces five blocks along the client's real look vector, so the packet matches what
            // the player actually aims at.
            net.minecraft.util.math.RayTraceResult ray = GearInteractions.trace(
                    client.field_71441_e, eyes, eyes.func_178787_e(client.field_71439_g.func_70676_i(1f)
                            .func_186678_a(5)));
            boolean asset = stage == 1 || stage == 16;
            if (ray != null && ray.func_178782_a().equals(ROOT)
                    && asset != (ray.hitInfo instanceof ArmPayloadHarvest.Target)) {
                PacketHandler.INSTANCE.sendToServer(new MessageModularGearUse(ROOT));
                sent = true;
            }
        }
        // Stage 9 waits for the machine screen. It left-clicks button 1, then clears the channels
        // text field and types "61,62" one key at a time through keyTyped. The server side then
        // waits for redstone on with channels 61 and 62.
        if (stage == 9 && !sent && client.field_71462_r instanceof GuiNavigationTable) {
            need(client.field_71439_g.field_71070_bA instanceof ContainerCarriedCore,
                    "Configurator opens the dedicated machine screen and exact configuration-only context");
            click(client.field_71462_r, 1, 0);
            java.lang.reflect.Field field = GuiNavigationTable.class.getDeclaredField("channels");
            field.setAccessible(true);
            net.minecraft.client.gui.GuiTextField channels =
                    (net.minecraft.client.gui.GuiTextField) field.get(client.field_71462_r);
            channels.func_146195_b(true);
            channels.func_146180_a("");
            java.lang.reflect.Method typed = ReflectionHelper.findMethod(
                    net.minecraft.client.gui.GuiScreen.class, "keyTyped", "func_73869_a",
                    char.class, int.class);
            for (char c : "61,62".toCharArray()) typed.invoke(client.field_71462_r, c, 0);
            sent = true;
        }
        // A right-click on the same button 1; the server half of stage 11 expects redstone to turn
        // off.
        if (stage == 11 && !sent && client.field_71462_r instanceof GuiNavigationTable) {
            click(client.field_71462_r, 1, 1);
            sent = true;
        }
        // A left-click on button 1 again; stage 13 on the server expects redstone back on before
        // it saves and reloads the root.
        if (stage == 13 && !sent && client.field_71462_r instanceof GuiNavigationTable) {
            click(client.field_71462_r, 1, 0);
            sent = true;
        }
        // Sends a display edit with the window id recorded before the reload and channel 99. Stage
        // 15 then requires the payload NBT to be unchanged, so the edit must be rejected.
        if (stage == 15 && !sent) {
            PacketHandler.INSTANCE.sendToServer(new MessageMachineDisplay(oldWindow,
                    new NavigationScreenSettings(-1, false, 2, false, false), new int[0],
                    127, 0, ChannelList.of(99)));
            sent = true;
        }
        return client.func_71401_C().func_175586_a(() -> run(client.func_71401_C().func_71218_a(0),
                client.func_71401_C().func_184103_al().func_181057_v().get(0))).get();
    }

    private static NBTTagCompound configured;
    private static boolean sent;

    /**
     * Server half of each stage, run on the server thread. Stage 0 builds the fixture. Later
     * stages return false to wait until their condition holds, then either check state and advance
     * or throw through need.
     */
    private static boolean run(WorldServer world, EntityPlayerMP p) {
        // Stage 0 sets stage directly instead of calling next, so sent stays false for stage 1's
        // click.
        if (stage == 0) {
            ArmCoreFixture.setup(world, p, 2, "standalone_dish_core");
            mode(p, GameType.CREATIVE);
            location(p, new Vec3d(ROOT).func_72441_c(.5, .5, -3.5), new Vec3d(ROOT).func_72441_c(.5, .5, .5));
            stage = 1;
            ticks = 0;
            return false;
        }
        GearTileEntity arm = root(world);
        need(arm != null, "same physical arm controller");
        // state is refreshed every tick, so any need failure in this or a later tick reports the
        // current mode, target, phase, payload form, lock and error.
        NavigationArmChecks.verify(arm);
        state = "mode=" + p.field_71134_c.func_73081_b() + " target=" + arm.target()
                + " phase=" + arm.progress()
                + " payload=" + (arm.payload() == null ? "none"
                : (arm.payload().materialized() ? "native" : "captured"))
                + " lock=" + ArmTransactions.locked(world, ROOT)
                + " held=" + p.func_184614_ca() + " error=" + arm.error();
        // Stage 1 waits for the controller click to finish moving the arm. The payload must still
        // be captured, not materialized, with the arm target cleared. The player then switches to
        // survival, the Dish activity is recorded, and the player is posed on a Core Part body.
        if (stage == 1) {
            if (!sent || ArmTransactions.locked(world, ROOT) || arm.progress() != 0
                    || arm.payload() == null)
                return false;
            need(!arm.payload().materialized(), "actual rotate-level endpoint remains fractional/captured");
            need(!arm.target(), "arm stopped at the captured endpoint");
            mode(p, GameType.SURVIVAL); TileEntityConstructor machine = core(arm);
            activity = machine.activity();
            aimBody(p, arm, machine);
            stage = 4; ticks = 0; sent = false;
        } else if (stage == 4) {
            if (!sent) return false;
            stage = 5; ticks = 0;
        } else if (stage == 5) {
            if (ticks < 4) return false;
            need(!arm.target() && arm.progress() == 0,
                    "posed Core Part click is consumed and never toggles its arm");
            // An empty-hand click must advance activity by one, modulo 3; for example, 2 becomes
            // 0.
            need(core(arm).activity() == (activity + 1) % 3,
                    "ordinary empty-hand click cycles the carried Dish activity");
            hand(p, 1); next(6);
        } else if (stage == 6) {
            if (!sent) return false;
            next(7);
        } else if (stage == 7) {
            if (ticks < 4) return false;
            // The player must still hold one chip and the machine must hold one in slot 0, so the
            // chip was neither moved nor duplicated, and the arm did not toggle.
            need(!arm.target() && arm.progress() == 0 && p.func_184614_ca().func_190916_E() == 1,
                    "chip transfer is safely consumed/refused without arm toggle or player consumption");
            need(core(arm).func_70301_a(0).func_190916_E() == 1,
                    "single arm-owned inserted chip retained");
            hand(p, 2); next(8);
        } else if (stage == 8) {
            if (!sent) return false;
            next(9);
        } else if (stage == 9) {
            // Waits until the typed channels and left-click have reached the server, then requires
            // a container with no slots.
            if (!sent || !core(arm).screenSettings().redstone
                    || !core(arm).getRedstoneChannels().equals(ChannelList.of(61, 62))) return false;
            need(p.field_71070_bA instanceof ContainerCarriedCore
                            && p.field_71070_bA.field_75151_b.isEmpty(),
                    "machine dialog has no transferable inventory slots");
            need(!arm.target() && arm.progress() == 0, "configuration leaves the arm stopped");
            next(11);
        } else if (stage == 11) {
            if (!sent || core(arm).screenSettings().redstone) return false;
            need(!arm.target(), "right-click previous activation applied to machine only");
            next(13);
        } else if (stage == 13) {
            if (!sent || !core(arm).screenSettings().redstone) return false;
            // The current window id is kept for stage 15. Writing the root to NBT and reading it
            // back replaces the payload. The payload NBT must match the snapshot taken before, and
            // the old container must no longer accept the player.
            oldWindow = p.field_71070_bA.field_75152_c;
            configured = arm.payload().write();
            NBTTagCompound save = arm.func_189515_b(new NBTTagCompound());
            arm.func_145839_a(save);
            arm.operator(p);
            arm.sync();
            need(configured.equals(arm.payload().write()),
                    "root save/load retains exact machine settings, chip, and opaque capabilities");
            need(!p.field_71070_bA.func_75145_c(p),
                    "replacement payload invalidates the old exact session");
            next(15);
        } else if (stage == 15) {
            if (!sent || ticks < 4) return false;
            need(configured.equals(arm.payload().write()),
                    "stale window cannot edit a reloaded machine snapshot");
            TileEntityConstructor machine = core(arm);
            // Compares the payload's stored tile data for the machine cell with a fresh write of
            // the machine. ForgeCaps is removed from both first, and different names any
            // mismatching keys.
            NBTTagCompound own = arm.payload().blocks.at(machine.func_174877_v()).tileData();
            NBTTagCompound written = machine.func_189515_b(new NBTTagCompound());
            own.func_82580_o("ForgeCaps");
            written.func_82580_o("ForgeCaps");
            need(own.equals(written), "edited Core own fields remain exactly codec-representable before handback; differing keys="
                    + different(own, written));
            hand(p, 0);
            // Returns to the stage 0 pose facing the controller with empty hands for the handback
            // click.
            location(p, new Vec3d(ROOT).func_72441_c(.5, .5, -3.5), new Vec3d(ROOT).func_72441_c(.5, .5, .5));
            next(16);
        } else if (stage == 16) {
            if (!sent) return false;
            next(17);
        } else if (stage == 17) {
            // An arm error is tolerated only during the first 40 ticks of this stage, and the tick
            // limit in tick still applies.
            need(ticks < 40 || arm.error().isEmpty(), "native handback refused: " + arm.error());
            // Waits for the unlocked arm to reach progress 1 with a materialized payload, then
            // finds the placed Constructor among the placed cells.
            if (ArmTransactions.locked(world, ROOT) || arm.progress() != 1 || arm.payload() == null
                    || !arm.payload().materialized()) return false;
            TileEntityConstructor machine = null;
            for (BlockPos at : arm.payload().placedCells(arm)) {
                if (world.func_175625_s(at) instanceof TileEntityConstructor)
                    machine = (TileEntityConstructor) world.func_175625_s(at);
            }
            need(machine != null && machine.formed(), "complete native machine restored");
            need(machine.activity() == (activity + 1) % 3 && machine.screenSettings().redstone
                            && machine.getRedstoneChannels().equals(ChannelList.of(61, 62)),
                    "native handback retains activity and edited settings/channels");
            need(machine.func_70301_a(0).func_190916_E() == 1,
                    "native handback preserves exactly one inserted chip");
            // Every payload cell must still carry the fixture capability with Representation 22
            // under ForgeCaps.
            for (VehicleStructure.Cell cell : arm.payload().blocks.cells) {
                need(cell.tileData().func_74775_l("ForgeCaps")
                        .func_74775_l(ArmCoreFixture.CAPS.toString())
                        .func_74762_e("Representation") == 22,
                        "physical opaque capability remains exact through operation/configuration");
            }
            System.out.println("[evmevel][reprolab] arm-live PASS carried-core-use checks="
                    + checks + " actualFractionalDishPart/Survival/activity/Configurator/settings/"
                    + "previous/chipRefusal/stale/reload/nativeHandback");
            return true;
        }
        return false;
    }

    /**
     * Finds a real pose for clicking a Core Part body. For each Constructor Part cell, it takes
     * the cell's world center at the current progress, tries an eye point three blocks out along
     * each of the six faces, and needs the player's 0.6-wide body box to fit there. A trace to the
     * center must hit a payload target whose cell holds a Part tile. The ray is then carried into
     * payload space by dotting it with the transformed unit axes, and rays that the machine mount
     * intercepts are skipped. The first remaining hit becomes the player's pose.
     */
    private static void aimBody(EntityPlayerMP p, GearTileEntity arm, TileEntityConstructor machine) {
        VehicleWorld view = arm.payload().view(arm);
        for (VehicleStructure.Cell cell : arm.payload().blocks.cells) {
            if (!(cell.state.func_177230_c() instanceof BlockConstructorPart)) continue;
            Vec3d normal = arm.payload().transform(arm, arm.progress(),
                    cell.pos.func_177958_n() + .5, cell.pos.func_177956_o() + .5,
                    cell.pos.func_177952_p() + .5).func_178787_e(new Vec3d(ROOT));
            for (EnumFacing side : EnumFacing.values()) {
                Vec3d eyes = normal.func_178787_e(new Vec3d(side.func_176730_m()).func_186678_a(3));
                AxisAlignedBB body = new AxisAlignedBB(eyes.field_72450_a - .3,
                        eyes.field_72448_b - p.func_70047_e(), eyes.field_72449_c - .3,
                        eyes.field_72450_a + .3, eyes.field_72448_b - p.func_70047_e() + p.field_70131_O,
                        eyes.field_72449_c + .3);
                if (!worldClear(p, body)) continue;
                net.minecraft.util.math.RayTraceResult ray = GearInteractions.trace(p.field_70170_p, eyes, normal);
                if (ray == null || !(ray.hitInfo instanceof ArmPayloadHarvest.Target)) continue;
                BlockPos local = ((ArmPayloadHarvest.Target) ray.hitInfo).cell;
                if (!(view.func_175625_s(local) instanceof TileEntityConstructorPart)) continue;
                Vec3d origin = arm.payload().transform(arm, arm.progress(), 0, 0, 0).func_178787_e(new Vec3d(ROOT));
                Vec3d x = arm.payload().transform(arm, arm.progress(), 1, 0, 0).func_178787_e(new Vec3d(ROOT)).func_178788_d(origin);
                Vec3d y = arm.payload().transform(arm, arm.progress(), 0, 1, 0).func_178787_e(new Vec3d(ROOT)).func_178788_d(origin);
                Vec3d z = arm.payload().transform(arm, arm.progress(), 0, 0, 1).func_178787_e(new Vec3d(ROOT)).func_178788_d(origin);
                Vec3d start = eyes.func_178788_d(origin);
                Vec3d end = ray.field_72307_f.func_178788_d(origin);
                net.minecraft.util.math.Vec3d localStart =
                        new net.minecraft.util.math.Vec3d(start.func_72430_b(x), start.func_72430_b(y), start.func_72430_b(z));
                net.minecraft.util.math.Vec3d localEnd =
                        new net.minecraft.util.math.Vec3d(end.func_72430_b(x), end.func_72430_b(y), end.func_72430_b(z));
                MachineMountSurface mount = machine.mount();
                if (mount != null && mount.hit(localStart, localEnd)) continue;
                // The chosen Part must report the single Constructor found by core as its owner.
                need(((TileEntityConstructorPart) view.func_175625_s(local)).owner()
                                .equals(machine.func_174877_v()),
                        "actual posed Part resolves the unique machine owner");
                location(p, eyes, ray.field_72307_f);
                return;
            }
        }
        throw new IllegalStateException("No unobstructed actual Dish Part body ray");
    }

    /**
     * Finds the button by id in the screen's button list and needs it enabled and visible. It then
     * calls mouseClicked at the button's center with the given mouse button, 0 for left and 1 for
     * right, so the screen runs its own click handling.
     */
    private static void click(net.minecraft.client.gui.GuiScreen screen, int id, int button) throws Exception {
        java.lang.reflect.Field list = ReflectionHelper.findField(net.minecraft.client.gui.GuiScreen.class,
                "buttonList", "field_146292_n");
        for (Object raw : (java.util.List<?>) list.get(screen)) {
            net.minecraft.client.gui.GuiButton control = (net.minecraft.client.gui.GuiButton) raw;
            if (control.field_146127_k == id) {
                need(control.field_146124_l && control.field_146125_m, "actual machine control available " + id);
                java.lang.reflect.Method click = ReflectionHelper.findMethod(
                        net.minecraft.client.gui.GuiScreen.class, "mouseClicked", "func_73864_a",
                        int.class, int.class, int.class);
                click.invoke(screen, control.field_146128_h + control.field_146120_f / 2,
                        control.field_146129_i + control.field_146121_g / 2, button);
                return;
            }
        }
        throw new IllegalStateException("Machine control absent " + id);
    }

    /**
     * Compares the sorted union of both key sets, so keys present on only one side are also
     * reported, in alphabetical order.
     */
    private static String different(NBTTagCompound a, NBTTagCompound b) {
        java.util.Set<String> keys = new java.util.TreeSet<>(a.func_150296_c());
        keys.addAll(b.func_150296_c());
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String key : keys) if (!java.util.Objects.equals(a.func_74781_a(key), b.func_74781_a(key))) out.add(key);
        return out.toString();
    }

    private ArmCoreUseLiveChecks() {}
}
