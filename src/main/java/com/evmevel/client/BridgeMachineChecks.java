/*
 * Builds real machines in a server world through the game's own calls and checks how they behave,
 * then checks client-side models and views, throwing IllegalStateException at the first broken
 * expectation. The client calls tick every frame; once 30 ticks have passed it schedules the world
 * checks on the integrated server thread and blocks until they finish. The world checks share one
 * fixture area that clear wipes between cases. placedMounts and aimedClick also share the
 * mountScenario label, which names the case in any failure message. Player state changed by a
 * check is saved first and put back in a finally block.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockNavigationTable;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.TokenSlotInteractions;
import com.evmevel.client.constructors.MachineMotionChecks;
import com.evmevel.client.constructors.UniversalConstructorModelCache;
import com.evmevel.construction.FrameMachineRuntimeChecks;
import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Runtime regression checks for bridge machines: mounts, navigation tables, models and steering. */
final class BridgeMachineChecks {
    /**
     * Counts calls to tick; the first call sets up the client and the world checks wait until it
     * reaches 30.
     */
    private static int ticks;
    /**
     * Design and facing of the current mount case, added to the failure messages in aimedClick; it
     * keeps its last value after placedMounts returns.
     */
    private static String mountScenario = "";
    /**
     * Once set, each flag makes later ticks skip a finished phase, so the long world checks and
     * the navigation client checks run only once.
     */
    private static boolean runtimeDone, navigationDone;

    /**
     * Every check fails through here, and the fixed prefix marks the failure as coming from these
     * checks.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("bridge machines: " + why);
    }

    /**
     * Builds a machine frame for a design out of programmable blocks around a core at root, one
     * stage at a time. Stage 0 places the core itself, so any later stage assumes the core is
     * already there. For stages 2 and up, the designed cells come from the core's tile, so the
     * core must exist before the call.
     */
    static void frame(WorldServer world, BlockPos root, FrameMachineDesign m, int stage) {
        BlockConstructorCore block = (BlockConstructorCore)
                Block.func_149684_b("evmevel:" + m.block);
        Block matter = Block.func_149684_b("evmevel:programmable_block");
        // Flag 2 in setBlockState sends the change to clients without a block update to
        // neighbours, the same flag every placement in this class uses.
        if (stage == 0) world.func_180501_a(root, block.func_176223_P(), 2);
        // Read on every stage but used only by the frame(x, y, z) branch; on stage 0 it is just
        // the core placed one line above.
        TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(root);
        for (int y = 0; y < m.height; y++) for (int x = 0; x < m.width; x++)
            for (int z = 0; z < m.depth; z++) {
                // The origin cell holds the core, so it is never overwritten with frame matter.
                if (x == 0 && y == 0 && z == 0) continue;
                // Stage 0 fills the bottom layer, stage 1 adds the corner
                // columns, later stages place the designed frame cells.
                boolean include = stage == 0 ? y == 0 : m.width == 1 && m.depth == 1 ? y <= stage
                        : stage == 1 ? y == 0 || (x == 0 || x == m.width - 1)
                        && (z == 0 || z == m.depth - 1) : tile.frame(x, y, z);
                // A 1×1 design instead grows its single column, taking rows y <= stage. In the
                // stage 1 test && binds before ||, so it reads y == 0 or (corner x and corner z).
                // Example: width 3, depth 2, stage 1 takes the whole bottom layer plus the columns
                // at x = 0 or 2 with z = 0 or 1.
                if (include) world.func_180501_a(root.func_177982_a(x, y, z), matter.func_176223_P(), 2);
            }
    }

    /**
     * Wipes the fixture box from root-1 to root+8 on each axis so every case starts empty.
     */
    private static void clear(WorldServer world, BlockPos root) {
        // First pass: any constructor tile in the box, including the layer below root, is set to
        // air before anything else is removed.
        for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-1, -1, -1), root.func_177982_a(8, 8, 8)))
            if (world.func_175625_s(p) instanceof TileEntityConstructor) world.func_175698_g(p);
        // Second pass starts at y offset 0, so the support block placed under root is left alone
        // here; callers remove it themselves.
        for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-1, 0, -1), root.func_177982_a(8, 8, 8)))
            world.func_175698_g(p);
    }

    /**
     * Plain click with no stale head yaw.
     */
    private static void aimedClick(WorldServer world, EntityPlayerMP player, Vec3d target) {
        aimedClick(world, player, target, false);
    }

    /** Aims the player at the target and dispatches a right click on the real ray-trace result. */
    private static void aimedClick(WorldServer world, EntityPlayerMP player, Vec3d target, boolean staleHead) {
        // Vector from the player's eye to the target, with partial tick 1 so the current position
        // is used rather than an interpolated one.
        Vec3d delta = target.func_178788_d(player.func_174824_e(1));
        // Minecraft yaw 0 faces +Z, and it grows toward -X, hence atan2(-dx, dz). Example: a
        // target straight along -X gives atan2(positive, 0) = 90°. The previous yaw is set too, so
        // interpolation cannot drift the look vector.
        player.field_70177_z = player.field_70126_B =
                (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
        // Pitch is negative when looking up. Example: a target 1 block up at a horizontal distance
        // of 1 gives -45°.
        player.field_70125_A = player.field_70127_C = (float) -Math.toDegrees(
                Math.atan2(delta.field_72448_b, Math.hypot(delta.field_72450_a, delta.field_72449_c)));
        // Keep the head aligned with the body while tracing the ray.
        player.field_70759_as = player.field_70758_at = player.field_70177_z;
        // Eye position is read again after the rotation, which is the start of the ray.
        Vec3d start = player.func_174824_e(1);
        // Traces 5 blocks along the look vector, the same path a real click would take; a miss or
        // a non-block hit fails the case with full eye, look and hit details.
        RayTraceResult hit = world.func_147447_a(start,
                start.func_178787_e(player.func_70676_i(1).func_186678_a(5)), false, false, false);
        require(hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK,
                "standing player ray reaches actual assembly reservation " + mountScenario
                + " eye=" + start + " target=" + target + " look=" + player.func_70676_i(1) + " hit=" + hit);
        BlockPos cell = hit.func_178782_a();
        world.func_180495_p(cell);
        // With staleHead, the head yaw is set 90° off the body only after the trace, so the click
        // dispatch must not depend on head yaw.
        if (staleHead) player.field_70759_as = player.field_70177_z + 90.0f;
        ItemStack used = player.func_184614_ca();
        // Goes through the server's normal right-click-on-block handler. Hit coordinates become
        // offsets inside the block, each in 0..1, taken from the exact hit vector.
        EnumActionResult result = player.field_71134_c.func_187251_a(player, world, used,
                EnumHand.MAIN_HAND, cell, hit.field_178784_b,
                (float) (hit.field_72307_f.field_72450_a - cell.func_177958_n()),
                (float) (hit.field_72307_f.field_72448_b - cell.func_177956_o()),
                (float) (hit.field_72307_f.field_72449_c - cell.func_177952_p()));
        // An empty hand may get PASS; anything held must report SUCCESS.
        require(result == EnumActionResult.SUCCESS
                        || result == EnumActionResult.PASS && used.func_190926_b(),
                "normal server interaction dispatch handles mount interaction " + mountScenario
                + " mode=" + player.field_71134_c.func_73081_b()
                + " sneaking=" + player.func_70093_af() + " held=" + player.func_184614_ca());
    }

    /** Real ItemBlock placement, then server-side reservation ray tracing
     * performs insert, hand-empty removal and off-reservation guard. */
    private static void placedMounts(WorldServer world, EntityPlayerMP player) {
        // Fixed fixture spot, shared with chipMachines.
        BlockPos root = new BlockPos(80, 100, 80);
        // The inventory is saved as NBT because the case swaps the held item many times; the
        // finally block reads it back.
        NBTTagList inventory = player.field_71071_by.func_70442_a(new NBTTagList());
        Vec3d old = player.func_174791_d();
        float yaw = player.field_70177_z, pitch = player.field_70125_A;
        float head = player.field_70759_as, previousHead = player.field_70758_at;
        boolean creative = player.field_71075_bZ.field_75098_d;
        int cases = 0;
        GameType oldMode = player.field_71134_c.func_73081_b();
        boolean oldSneaking = player.func_70093_af();
        try {
            // Survival, not sneaking and not creative, so an insert really takes an item from the
            // stack and sneak handling cannot change the result.
            player.field_71134_c.func_73076_a(GameType.SURVIVAL);
            player.func_70095_a(false);
            player.field_71075_bZ.field_75098_d = false;
            for (FrameMachineDesign spec : FrameMachineDesign.all())
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    mountScenario = spec.design + " facing=" + facing;
                    clear(world, root);
                    // Stone under root gives the ItemBlock a face to be used on.
                    world.func_180501_a(root.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                    BlockConstructorCore block = (BlockConstructorCore) Block.func_149684_b(
                            "evmevel:" + spec.block);
                    // The player faces the opposite of the expected facing; the check at the next
                    // require demands the placed core end up with exactly that facing.
                    player.field_70177_z = facing.func_176734_d().func_185119_l();
                    player.field_70125_A = 0;
                    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block));
                    // Using the item on the top face of the block below places the core at root,
                    // the way a player would.
                    require(player.func_184614_ca().func_179546_a(player, world, root.func_177977_b(),
                                    EnumHand.MAIN_HAND, EnumFacing.UP, 0.5f, 0.5f, 0.5f) == EnumActionResult.SUCCESS,
                            "actual Core ItemBlock placement " + spec.design + facing);
                    require(world.func_180495_p(root).func_177229_b(BlockVandorDirectional.FACING) == facing,
                            "placed facing retained");
                    // The core already exists from the item placement, so the frame starts at
                    // stage 2.
                    frame(world, root, spec, 2);
                    TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(root);
                    require(tile.assemble(), "item-placed Core forms " + spec.design + facing);
                    // A design without a chip has no mount surface and must refuse a chip, so the
                    // click part of the case is skipped.
                    if (!spec.hasChip()) {
                        require(tile.mount() == null && !tile.accepts(new ItemStack(ModItems.DATA_CHIP)),
                                "unmounted Core never invents chip storage");
                        continue;
                    }
                    MachineMountSurface mount = tile.mount();
                    // Feet stand 2.5 blocks out along the mount normal at root height, in front of
                    // the socket and within the 5-block ray.
                    player.func_70107_b(mount.center.field_72450_a + mount.normal.field_72450_a * 2.5,
                            root.func_177956_o(), mount.center.field_72449_c + mount.normal.field_72449_c * 2.5);
                    int activity = tile.activity();
                    Container container = player.field_71070_bA;
                    // A stack of 2 with damage 4, so a single insert can be seen as the count
                    // dropping to 1.
                    ItemStack chip = new ItemStack(ModItems.DATA_CHIP, 2, 4);
                    chip.func_151001_c("Placed mount real ray");
                    player.func_184611_a(EnumHand.MAIN_HAND, chip);
                    aimedClick(world, player, mount.center);
                    // Same activity and same open container prove the insert neither toggled the
                    // machine nor opened a screen.
                    require(!tile.func_191420_l() && chip.func_190916_E() == 1
                                    && tile.activity() == activity && player.field_71070_bA == container,
                            "real standing ray inserts without activity/GUI change " + spec.design + facing);
                    // Turn the logical head ninety degrees without updating
                    // the body yaw. The placed-machine hit must remain true.
                    player.field_70759_as = player.field_70177_z + 90.0f;
                    require(mount.hit(player),
                            "mount follows authoritative yaw even before server head synchronization " + mountScenario);
                    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    // Empty hand plus a stale head yaw: the removal has to work from body yaw
                    // alone.
                    aimedClick(world, player, mount.center, true);
                    require(tile.func_191420_l() && tile.activity() == activity
                                    && player.field_71070_bA == container,
                            "empty-hand socket ray removes without toggling " + spec.design + facing);
                    // A click beside the socket must not cycle activity.
                    ItemStack missed = new ItemStack(ModItems.DATA_CHIP);
                    player.func_184611_a(EnumHand.MAIN_HAND, missed);
                    // 0.4 above the socket center: the block is still hit, but the mount must
                    // report a miss.
                    aimedClick(world, player, mount.center.func_72441_c(0, 0.4, 0));
                    require(!mount.hit(player) && tile.activity() == activity,
                            "off-socket click cannot cycle activity " + mountScenario);
                    // Builders open their Production dialog and keep the chip;
                    // other machines still take the held chip.
                    if (tile.builder()) {
                        // The builder branch expects the held chip untouched and a
                        // ContainerSynthesisTower bound to this tile; the screen is closed before
                        // the next case.
                        require(tile.func_191420_l() && missed.func_190916_E() == 1
                                        && player.field_71070_bA instanceof ContainerSynthesisTower
                                        && ((ContainerSynthesisTower) player.field_71070_bA).tile == tile,
                                "off-socket builder click keeps the chip in hand and opens its Production dialog "
                                        + mountScenario);
                        player.func_71053_j();
                    } else {
                        require(!tile.func_191420_l() && missed.func_190926_b()
                                        && player.field_71070_bA == container,
                                "held chip retains direct mount interaction on an off-socket drive click "
                                        + mountScenario);
                    }
                    // Clears the socket so the chip does not carry over to the next design or
                    // facing.
                    tile.takeForDrop();
                    cases++;
                }
            // Navigation Tables of both kinds insert and remove a chip through
            // the same real ray.
            for (String kind : new String[] { "flat", "angled" })
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    mountScenario = "navigation_" + kind + " facing=" + facing;
                    clear(world, root);
                    world.func_180501_a(root.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                    BlockNavigationTable block = (BlockNavigationTable) Block.func_149684_b(
                            "evmevel:navigation_table_" + kind);
                    player.field_70177_z = facing.func_176734_d().func_185119_l();
                    player.field_70125_A = 0;
                    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block));
                    require(player.func_184614_ca().func_179546_a(player, world, root.func_177977_b(),
                                    EnumHand.MAIN_HAND, EnumFacing.UP, 0.5f, 0.5f, 0.5f) == EnumActionResult.SUCCESS,
                            "actual navigation ItemBlock placement");
                    // Placement alone is not enough here: deferred tile loading is flushed and the
                    // assembly formed around root before the tile is read.
                    DeferredTileLoad.flush(world);
                    // Without this, the new table has no assembly and mount() would be null.
                    NavigationAssemblies.around(world, root);
                    TileEntityNavigationTable tile = (TileEntityNavigationTable) world.func_175625_s(root);
                    MachineMountSurface mount = tile.mount();
                    require(mount != null, "single placed navigation module owns holder");
                    // Same standing spot as for the cores: 2.5 blocks along the normal at root
                    // height.
                    player.func_70107_b(mount.center.field_72450_a + mount.normal.field_72450_a * 2.5,
                            root.func_177956_o(), mount.center.field_72449_c + mount.normal.field_72449_c * 2.5);
                    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.DATA_CHIP));
                    aimedClick(world, player, mount.center);
                    require(!tile.func_191420_l(), "navigation actual ray inserts " + kind + facing);
                    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    aimedClick(world, player, mount.center);
                    require(tile.func_191420_l(), "navigation actual ray removes " + kind + facing);
                    cases++;
                }
        } finally {
            // Restores mode, sneaking, inventory, creative flag, position and rotations even when
            // a check throws.
            player.field_71134_c.func_73076_a(oldMode);
            player.func_70095_a(oldSneaking);
            clear(world, root);
            world.func_175698_g(root.func_177977_b());
            player.field_71071_by.func_70443_b(inventory);
            player.field_71075_bZ.field_75098_d = creative;
            player.func_70107_b(old.field_72450_a, old.field_72448_b, old.field_72449_c);
            player.field_70177_z = yaw;
            player.field_70125_A = pitch;
            player.field_70759_as = head; player.field_70758_at = previousHead;
        }
        System.out.println("[evmevel] placed-machine-mounts PASS cases=" + cases
                + " actual ItemBlock placement standing eye world ray clicked reservations"
                + " insert/remove no activity or GUI changes");
    }

    /** End-to-end machine-native chip mounts on real placed Cores. */
    private static void chipMachines(WorldServer world, EntityPlayerMP player) {
        // Reuses the placedMounts fixture spot; clear runs before each design.
        BlockPos root = new BlockPos(80, 100, 80);
        int cases = 0;
        ItemStack held = player.func_184614_ca();
        boolean creative = player.field_71075_bZ.field_75098_d;
        Vec3d before = player.func_174791_d();
        float yaw = player.field_70177_z, pitch = player.field_70125_A;
        try {
            for (FrameMachineDesign spec : FrameMachineDesign.all()) {
                if (!spec.hasChip()) continue;
                clear(world, root);
                // Builds core and frame directly, without item placement, so only the mount
                // behavior is under test.
                frame(world, root, spec, 0); frame(world, root, spec, 2);
                TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(root);
                require(tile.assemble(), spec.design + " chip fixture forms");
                // Display and channel setup comes first, so the later checks can show that a chip
                // changes neither output nor channel 64123.
                tile.configureDisplay(new com.evmevel.navigation.NavigationScreenSettings(
                        -1, true, 1, false, true), true, 127, 0, ChannelList.EMPTY);
                tile.setRedstoneChannels(ChannelList.of(64123));
                RedstoneChannels.register(tile);
                MachineMountSurface mount = tile.mount();
                // Eye point 2.5 blocks out along the normal, aimed back at the center.
                Vec3d eye = mount.center.func_178787_e(mount.normal.func_186678_a(2.5));
                Vec3d direction = mount.center.func_178788_d(eye);
                // Align the actual eye with the authored plane.
                player.func_70107_b(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(),
                        eye.field_72449_c);
                // Same yaw formula as aimedClick; pitch stays 0, and mount.hit must still accept
                // it.
                player.field_70177_z = (float) Math.toDegrees(Math.atan2(-direction.field_72450_a, direction.field_72449_c));
                player.field_70125_A = 0; player.field_71075_bZ.field_75098_d = false;
                require(mount.hit(player), "authored chip plane is reachable");
                // Modes 0 to 3 are passed to configure, but each time the policy must come back as
                // any, 127, behavior 0 and no Security.
                for (int mode = 0; mode < 4; mode++) {
                    tile.configure(false, 16, mode);
                    ItemStack stack = new ItemStack(ModItems.DATA_CHIP, 2, 4);
                    stack.func_151001_c("Integrated reader fixture");
                    player.func_184611_a(EnumHand.MAIN_HAND, stack);
                    // Confirms configure(false, 16, mode) left the normalized policy in place.
                    require(tile.any && tile.allowed == 127 && tile.behavior == 0
                                    && !tile.screenSettings().security,
                            "direct legacy configure cannot enable filtering, return behavior or Security");
                    require(TokenSlotInteractions.activate(tile, player, EnumHand.MAIN_HAND),
                            "same mount interaction accepts chip");
                    require(stack.func_190916_E() == 1 && !tile.func_191420_l(),
                            "one real item is consumed/borrowed");
                    // expire is given a time 8 ticks ahead; a fresh chip must stay in and leave
                    // the screen on with zero output.
                    tile.expire(world.func_82737_E() + 8L);
                    require(tile.screenOn() && tile.getOutputLevel() == 0 && !tile.returning(),
                            "new chips stay inserted and never gate activation or output");
                    // Level is read through the channel registry, not the tile, for the channel
                    // registered above.
                    require(RedstoneChannels.level(world, 64123) == 0,
                            "embedded chip never publishes channel power");
                    // Writes the tile and then injects the old policy keys, to prove loading them
                    // normalizes them away.
                    NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                    saved.func_74757_a("NavigationSecurity", true);
                    saved.func_74757_a("AnyToken", false); saved.func_74768_a("AllowedTokens", 16);
                    saved.func_74768_a("TokenBehavior", mode);
                    // Modes 2 and up also store a return owner and insert time, which makes the
                    // copy report a pending return.
                    if (mode >= 2) {
                        saved.func_186854_a("TokenReturnTo", player.func_110124_au());
                        saved.func_74772_a("TokenInsertStarted", world.func_82737_E());
                    }
                    TileEntityConstructor copy = new TileEntityConstructor();
                    copy.func_145839_a(saved); copy.func_145834_a(world);
                    // Display name, pending return and normalized policy must all survive the read
                    // into a fresh tile.
                    require(copy.func_70301_a(0).func_82833_r().equals("Integrated reader fixture")
                                    && copy.returning() == (mode >= 2)
                                    && copy.any && copy.allowed == 127 && copy.behavior == 0
                                    && !copy.screenSettings().security,
                            "full legacy item and pending return survive normalized policy");
                    // The real tile loads the pending-return data and expires 25 ticks ahead,
                    // which must empty the slot while the screen stays on.
                    if (mode >= 2) {
                        tile.func_145839_a(saved); tile.expire(world.func_82737_E() + 25L);
                        require(tile.func_191420_l() && tile.screenOn(),
                                "existing pending chip return settles without becoming an activation gate");
                    } else tile.takeForDrop();
                    tile.configure(true, 127, 0);
                    require(tile.getOutputLevel() == 0, "configuration resets output");
                    cases++;
                    // Moves world time on 30 ticks after each mode, past the 25-tick offset used
                    // above.
                    world.func_82738_a(world.func_82737_E() + 30L);
                }
                // A real integrated holder accepts every company as ordinary
                // data, but remains distinct from an Access Card slot.
                tile.configure(false, 16, 0);
                // Damages 0 to 6 all count as plain data chips.
                for (int company = 0; company <= 6; company++)
                    require(tile.authorized(new ItemStack(ModItems.DATA_CHIP, 1, company)),
                            "integrated holder accepts every Data Chip company");
                require(!tile.authorized(new ItemStack(ModItems.ACCESS_CARD, 1, 3)),
                        "Data Chip holder still rejects Access Cards");
                ItemStack eject = new ItemStack(ModItems.DATA_CHIP, 1, 4);
                eject.func_151001_c("Dismantled " + spec.design);
                // Dismantled twice; the second call must not eject another copy.
                tile.func_70299_a(0, eject); tile.dismantle(); tile.dismantle();
                require(tile.func_191420_l() && tile.getOutputLevel() == 0,
                        "dismantled core ejects its chip and cannot emit output");
                int drops = 0;
                // Counts dropped entities within 2 blocks of root by display name and kills them,
                // so they cannot count again for later designs.
                for (EntityItem item : world.func_72872_a(EntityItem.class,
                        new AxisAlignedBB(root).func_186662_g(2))) {
                    if (item.func_92059_d().func_82833_r().equals(eject.func_82833_r())) {
                        drops += item.func_92059_d().func_190916_E();
                        item.func_70106_y();
                    }
                }
                // Exactly 1 item: zero means the chip was lost, 2 means it was duplicated.
                require(drops == 1, "dismantling emits one complete chip without duplication");
            }
        } finally {
            clear(world, root);
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_71075_bZ.field_75098_d = creative;
            player.func_70107_b(before.field_72450_a, before.field_72448_b, before.field_72449_c);
            player.field_70177_z = yaw; player.field_70125_A = pitch;
        }
        System.out.println("[evmevel] integrated-chip-mounts PASS cases=" + cases
                + " authored hits data-only retained chips all companies legacy flags ignored"
                + " full NBT pending-return recovery zero output dismantling");
    }

    /** Mount ownership, migration and reload checks on real placed
     * Navigation Tables of both kinds in every horizontal facing. */
    private static void navigation(WorldServer world) {
        // Own spot, apart from the core fixtures at 80.
        BlockPos base = new BlockPos(96, 100, 96);
        int cases = 0;
        // Loads chunks 5 to 7 on both axes, which covers blocks 80 to 127 around base.
        for (int x = 5; x <= 7; x++) for (int z = 5; z <= 7; z++) world.func_72964_e(x, z);
        for (String kind : new String[] { "flat", "angled" })
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                BlockNavigationTable block = (BlockNavigationTable) Block.func_149684_b(
                        "evmevel:navigation_table_" + kind);
                // Flat tables are 2 deep and angled ones 1 deep, so a row is 3×2 or 3×1 cells.
                int depth = kind.equals("flat") ? 2 : 1;
                // Place a three-wide table rotated to the facing, then join it.
                for (int x = 0; x < 3; x++) for (int z = 0; z < depth; z++) {
                    // Rotates each cell center inside the 3×depth footprint to the facing, then
                    // floors it to a block offset from base.
                    Vec3d p = MachineMountSurface.rotate(new Vec3d(x + 0.5, 0, z + 0.5), facing, 3, depth);
                    world.func_180501_a(base.func_177982_a((int) Math.floor(p.field_72450_a), 0,
                            (int) Math.floor(p.field_72449_c)),
                            block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, facing), 2);
                }
                // Forms the joined table before any reader owner is looked up.
                NavigationAssemblies.rebuild(world, base);
                List<TileEntityNavigationTable> tiles = new ArrayList<>();
                // Scans a 4×1×4 box from base, which holds any rotated 3×2 footprint.
                for (BlockPos p : BlockPos.func_177980_a(base, base.func_177982_a(3, 0, 3)))
                    if (world.func_175625_s(p) instanceof TileEntityNavigationTable)
                        tiles.add((TileEntityNavigationTable) world.func_175625_s(p));
                // Exactly one table may own the reader after joining, whatever the facing.
                require(tiles.stream().filter(TileEntityNavigationTable::ownsReader).count() == 1,
                        "exactly one mount in every joined facing");
                TileEntityNavigationTable owner = tiles.stream()
                        .filter(TileEntityNavigationTable::ownsReader).findFirst().get();
                // Configures, loads and registers the owner, so the migration can be checked to
                // carry chip and channel 64124.
                owner.configureDisplay(new com.evmevel.navigation.NavigationScreenSettings(
                        -1, true, 1, false, true), true, 127, 0, ChannelList.EMPTY);
                owner.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 4));
                owner.setRedstoneChannels(ChannelList.of(64124));
                RedstoneChannels.register(owner);
                // Append two new columns. The one chip/config must follow the
                // recalculated front center.
                for (int x = 3; x < 5; x++) for (int z = 0; z < depth; z++) {
                    EnumFacing right = facing.func_176746_e();
                    BlockPos origin = base;
                    // The new cells are placed to the right of the owner, offset x - 1 = 2 and 3
                    // along the facing's clockwise side and z blocks back.
                    BlockPos at = owner.func_174877_v()
                            .func_177967_a(right, x - 1).func_177967_a(facing.func_176734_d(), z);
                    world.func_180501_a(at,
                            block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, facing), 2);
                }
                // Rebuilds from the old owner, and the reader must move to another module.
                NavigationAssemblies.rebuild(world, owner.func_174877_v());
                // The chip must leave the old owner and now sit only in the new one, so nothing is
                // lost or doubled.
                TileEntityNavigationTable moved = owner.reader();
                require(moved != null && moved != owner && !moved.func_191420_l()
                                && owner.func_191420_l(),
                        "chip moves once to the new front-center module");
                require(moved.getRedstoneChannels().contains(64124), "reader configuration follows its mount");
                // Write and read back into a fresh tile: mount and chip must reload together.
                NBTTagCompound nbt = moved.func_189515_b(new NBTTagCompound());
                TileEntityNavigationTable restored = new TileEntityNavigationTable();
                restored.func_145839_a(nbt);
                require(restored.hasMount() && !restored.func_191420_l(), "layout and chip reload together");
                // Clears -6..8 horizontally and -1..1 vertically around base; there is no finally,
                // so a failed case leaves its blocks.
                for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-6, -1, -6),
                        base.func_177982_a(8, 1, 8))) world.func_175698_g(p);
                cases++;
            }
        System.out.println("[evmevel] navigation-tables PASS cases=" + cases
                + " both kinds four facings one mount owner migration item conservation NBT");
    }

    /** Hover steering must mirror its yaw when driving in reverse. */
    private static void steering(WorldServer world) {
        try {
            // advance is reached by reflection because it is not public; the flag passed makes one
            // controller step.
            Method advance = EntityGroundVehicle.class.getDeclaredMethod("advance", boolean.class);
            advance.setAccessible(true);
            // A minimal vehicle: stone at the origin with both halves of a pilot seat stacked on
            // it, anchored at the lower seat facing north.
            VehicleStructure snapshot = new VehicleStructure(Arrays.asList(
                    new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null),
                    new VehicleStructure.Cell(BlockPos.field_177992_a.func_177984_a(),
                            ModBlocks.PILOT_SEAT.func_176223_P(), null),
                    new VehicleStructure.Cell(BlockPos.field_177992_a.func_177981_b(2),
                            ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(
                                    BlockPilotSeat.UPPER, true), null)
            ), BlockPos.field_177992_a.func_177984_a(), EnumFacing.NORTH, 1);
            // Loads chunks 0 to 2, which contain the craft at 16, 120, 16.
            for (int x = 0; x <= 2; x++) for (int z = 0; z <= 2; z++) world.func_72964_e(x, z);
            for (int steer : new int[] { -1, 1 }) {
                float[] yaw = new float[2];
                for (int reverse = 0; reverse < 2; reverse++) {
                    EntityGroundVehicle craft = new EntityGroundVehicle(world);
                    craft.install(snapshot); craft.hover = true; craft.hoverTarget = 120;
                    craft.func_70107_b(16, 120, 16);
                    // Same speed magnitude 0.18 in both runs; only the sign and the control byte
                    // flip between forward and reverse.
                    craft.driveSpeed = reverse == 0 ? 0.18 : -0.18; craft.steering = steer;
                    craft.autopilotControls((byte) (reverse == 0 ? 1 : -1), (byte) steer, false);
                    // One step per fresh craft, so the yaw read next is that step's change alone.
                    advance.invoke(craft, true);
                    yaw[reverse] = craft.field_70177_z;
                    craft.func_70106_y();
                }
                // Forward and reverse yaw must be exact opposites within 1e-6 and larger than 1°
                // for each steer. Example: forward 3.2° needs reverse -3.2°.
                require(Math.abs(yaw[0] + yaw[1]) < 1e-06 && Math.abs(yaw[0]) > 1.0F,
                        "actual Hover simulation reverses left/right yaw");
            }
        } catch (ReflectiveOperationException error) {
            // Reflection failures become the same exception type as a failed check.
            throw new IllegalStateException(error);
        }
        System.out.println("[evmevel] reverse-hover-steering PASS actual controller steps forward reverse left right");
    }

    /** Invoked every client tick; returns true once every check has passed. */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // The first tick turns off tutorial hints and clears toasts, so later client checks see a
        // plain screen.
        if (++ticks == 1) {
            mc.func_193032_ao().func_193292_a(net.minecraft.client.tutorial.TutorialSteps.NONE);
            mc.func_193033_an().func_191788_b();
        }
        // Waits until tick 30 before running any check.
        if (ticks < 30) return false;
        if (!runtimeDone) {
            // Runs on the integrated server thread; get() blocks the client until all world checks
            // finish, and any failure there comes out of get() as an exception.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_152612_a(
                        mc.field_71439_g.func_70005_c_());
                world.func_82736_K().func_82764_b("doDaylightCycle", "false");
                // Daylight cycle off and time fixed at 6000, so the world does not change light
                // during the checks.
                world.func_72877_b(6000L);
                FrameMachineRuntimeChecks.run(world, player);
                TokenSlotRuntimeChecks.run(world);
                chipMachines(world, player);
                placedMounts(world, player);
                navigation(world);
                NavigationRuntimeChecks.run(world);
                MachineDisplayRuntimeChecks.run(world, player);
                steering(world);
            }).get();
            // Each design must have a baked model with more than 10 quads. longburn_drive uses
            // maxwell_body.obj, designs with state models use index 1, and all others use
            // complete.obj.
            for (FrameMachineDesign spec : FrameMachineDesign.all()) {
                String path = "longburn_drive".equals(spec.design) ? "maxwell_body.obj"
                        : spec.state_models != null ? spec.state_models[1] : "complete.obj";
                require(UniversalConstructorModelCache.get(spec.design, path).getQuadCount() > 10,
                        "actual baked OBJ is available for " + spec.design);
            }
            // Client model, item, render and display checks run right after the world checks on
            // this same tick.
            MachineMotionChecks.run(mc); UtilityItemRuntimeChecks.run(mc, output);
            ConstructorRenderLifetimeChecks.run(mc);
            MachineDisplayVisualChecks.run(mc, output); runtimeDone = true;
        }
        // Navigation client checks may take many ticks; each call returns false until they are
        // done, and the flag keeps them from running again.
        if (!navigationDone) {
            if (!NavigationClientChecks.tick(mc, output)) return false;
            navigationDone = true;
        }
        // The mount client checks are asked every tick until they pass, and only then is the whole
        // run reported as passed.
        if (!MachineMountClientChecks.tick(mc)) return false;
        System.out.println("[evmevel] bridge-machines PASS assembly regressions embedded mount behavior"
                + " joining models item padding reverse steering");
        return true;
    }
}
