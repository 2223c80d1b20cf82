/*
 * Runs six mining fixtures against a swing-arm payload, driven one step per client tick, and
 * returns true once all six have passed. Static state (fixture, stage, ticks, camera) carries
 * progress between calls, so tick must be called repeatedly from the same client loop. Stage 0
 * builds the fixture on the server, stage 1 waits for the arm to settle and places the player,
 * stage 2 fires a real click or held attack, the fall-through stage 3 waits for the payload to
 * vanish and counts drops, and stage 4 waits for the arm to return before moving to the next
 * fixture. Fixtures 0–2 use a two-high arm and 3–5 a one-high arm, while fixture % 3 picks a stone
 * payload in Creative (0), a chest in Survival with a held tool (1), or a chest in Creative (2).
 */
package com.evmevel.gear;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class ArmPayloadMiningRuntimeChecks {
    /**
     * Every placement, camera position and drop search is taken relative to this fixed position,
     * and stage 0 rebuilds the area around it for each fixture.
     */
    private static final BlockPos ROOT = new BlockPos(1103, 100, 0);
    /**
     * Index of the current fixture, from 0 to 5; tick reports completion once it reaches 6.
     */
    private static int fixture;
    private static int stage;
    /**
     * Counts calls since the last reset; it is reset when stage 2, stage 4 or a new fixture
     * begins, so the 700-call budget covers each waiting phase separately.
     */
    private static int ticks;
    /**
     * Set on the server side in stage 1 and read in stage 2 to wait until the client player has
     * actually arrived there.
     */
    private static Vec3d camera;

    /**
     * The message carries fixture and stage so that a failure identifies exactly which case and
     * step stopped.
     */
    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new IllegalStateException("arm-payload-mining fixture=" + fixture
                    + " stage=" + stage + ": " + reason);
        }
    }

    static boolean tick(Minecraft client) throws Exception {
        if (fixture >= 6) return true;
        if (client.field_71462_r != null) client.func_147108_a(null);
        ticks++;
        // Exceeding the budget fails with the client's mode, slot, held stack, position and hit
        // block, which is what is needed to tell why a wait never finished.
        require(ticks < 700, "bounded mining/checkpoint completion mode="
                + client.field_71442_b.func_178889_l() + " slot="
                + client.field_71439_g.field_71071_by.field_70461_c
                + " held=" + client.field_71439_g.func_184614_ca()
                + " position=" + client.field_71439_g.func_180425_c()
                + " hit=" + (client.field_71476_x == null
                ? "none" : client.field_71476_x.func_178782_a()));
        if (stage == 0) {
            // The lambda runs through the scheduling call and get() blocks until it finishes, so
            // the world is fully built before this tick returns.
            client.func_71401_C().func_175586_a(() -> {
                WorldServer world = client.func_71401_C().func_71218_a(0);
                EntityPlayerMP player = client.func_71401_C()
                        .func_184103_al().func_181057_v().get(0);
                player.func_71033_a(GameType.CREATIVE);
                player.field_71071_by.field_70461_c = 0;
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71135_a.func_147364_a(ROOT.func_177958_n() + 3.5, 101.0,
                        ROOT.func_177952_p() + 1.5, 90.0F, 0.0F);
                // The box spans offsets −8..8 horizontally and y 99..105: the y = 99 layer becomes
                // a stone floor and every other cell is emptied, wiping the previous fixture.
                for (BlockPos pos : BlockPos.func_177980_a(
                        ROOT.func_177982_a(-8, -1, -8), ROOT.func_177982_a(8, 5, 8)))
                    world.func_180501_a(pos, pos.func_177956_o() == 99
                            ? Blocks.field_150348_b.func_176223_P()
                            : Blocks.field_150350_a.func_176223_P(), 2);
                player.func_184611_a(EnumHand.MAIN_HAND,
                        new ItemStack(GearRegistry.GEAR_EXTENDER, 2));
                // Each click lands the new block on top of the clicked one: fixtures 0–2 click
                // ROOT.down() and then ROOT, giving a two-high column, and fixtures 3–5 click
                // once, giving one; stage 3 checks these heights.
                for (BlockPos pos : fixture < 3 ? new BlockPos[]
                        {ROOT.func_177977_b(), ROOT} : new BlockPos[] {ROOT.func_177977_b()}) {
                    require(player.func_184614_ca().func_179546_a(player, world, pos,
                            EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 1.0F, 0.5F)
                            == EnumActionResult.SUCCESS,
                            "place stacked arms");
                }
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(
                        fixture % 3 == 0 ? Blocks.field_150348_b : Blocks.field_150486_ae));
                // The payload goes on top of the column, at ROOT.up(2) for two-high and ROOT.up()
                // for one-high, which is where the inventory lookup below expects it.
                require(player.func_184614_ca().func_179546_a(player, world,
                        fixture < 3 ? ROOT.func_177984_a() : ROOT, EnumHand.MAIN_HAND,
                        EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS,
                        "place payload");
                // Chest fixtures put 37 diamonds in slot 0, and all of them must reappear as drops
                // in stage 3.
                if (fixture % 3 != 0) ((IInventory) world.func_175625_s(
                        ROOT.func_177981_b(fixture < 3 ? 2 : 1))).func_70299_a(0,
                        new ItemStack(Items.field_151045_i, 37));
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                GearTileEntity support = (GearTileEntity) world.func_175625_s(ROOT);
                require(support.rebuild(), "form arm");
                // target(false) sends the arm toward progress 0, and stage 1 waits for that.
                support.target(false);
                stage = 1;
                return null;
            }).get(); return false;
        }
        if (stage == 1) {
            boolean ready = client.func_71401_C().func_175586_a(() -> {
                WorldServer world = client.func_71401_C().func_71218_a(0);
                GearTileEntity support = (GearTileEntity) world.func_175625_s(ROOT);
                // Keeps waiting while the arm is still moving or locked, and for two-high fixtures
                // until the payload exists and is materialized.
                if (support.progress() != 0.0
                        || ArmTransactions.locked(world, ROOT)
                        || fixture < 3 && support.payload() == null
                        || fixture < 3 && !support.payload().materialized())
                    return false;
                EntityPlayerMP player = client.func_71401_C()
                        .func_184103_al().func_181057_v().get(0);
                // The payload's transform maps its local centre (0.5, 0.5, 0.5) at parameter 0.0,
                // offset by ROOT, to the world point the camera must aim at.
                Vec3d focus = support.payload().transform(support,
                        0.0, 0.5, 0.5, 0.5).func_178787_e(new Vec3d(ROOT));
                camera = new Vec3d(focus.field_72450_a + 3.0, 100.0, focus.field_72449_c);
                player.field_70143_R = 0.0F;
                player.func_70606_j(20.0F);
                player.func_71033_a(fixture % 3 == 1 ? GameType.SURVIVAL : GameType.CREATIVE);
                player.field_70159_w = player.field_70179_y = player.field_70181_x = 0.0;
                // look back at the payload centre from three blocks east
                player.field_71135_a.func_147364_a(camera.field_72450_a, camera.field_72448_b,
                        camera.field_72449_c, 90.0F, (float) Math.toDegrees(Math.atan2(
                        100.0F + player.func_70047_e() - focus.field_72448_b,
                        3.0)));
                // Only the Survival fixture holds a tool, because there the held attack key does
                // the mining.
                player.func_184611_a(EnumHand.MAIN_HAND, fixture % 3 == 1
                        ? new ItemStack(Items.field_151056_x) : ItemStack.field_190927_a);
                player.field_71069_bz.func_75142_b();
                return true;
            }).get();
            // Only the server-side setup has happened so far, so stage 2 starts with a fresh tick
            // budget.
            if (ready) { stage = 2; ticks = 0; }
            return false;
        }
        if (stage == 2) {
            RayTraceResult hit = client.field_71476_x;
            // Waits until the client has a hit result, its game mode matches what the server set
            // and, in Survival, the tool has reached the client hand; one-high fixtures also need
            // custom hit data.
            if (hit == null || fixture >= 3 && hit.hitInfo == null
                    || client.field_71442_b.func_178889_l()
                    != (fixture % 3 == 1 ? GameType.SURVIVAL : GameType.CREATIVE)
                    || fixture % 3 == 1 && client.field_71439_g.func_184614_ca().func_77973_b()
                    != Items.field_151056_x) return false;
            // Also waits until the client player is within the 0.05 threshold of camera and, for
            // two-high fixtures, aims at block ROOT.up().
            if (camera == null || client.field_71439_g.func_70092_e(camera.field_72450_a,
                    camera.field_72448_b, camera.field_72449_c) > 0.05
                    || fixture < 3 && !hit.func_178782_a().equals(ROOT.func_177984_a()))
                return false;
            require(fixture >= 3 ? hit.hitInfo instanceof ArmPayloadHarvest.Target
                    : hit.func_178782_a().equals(ROOT.func_177984_a()),
                    "payload target identity at current endpoint");
            client.field_71439_g.field_70143_R = 0.0F;
            client.field_71439_g.field_70159_w = client.field_71439_g.field_70181_x
                    = client.field_71439_g.field_70179_y = 0.0;
            client.func_71381_h();
            client.field_71415_G = true;
            // clear the click cooldown so the attack is accepted right away
            ObfuscationReflectionHelper.setPrivateValue(Minecraft.class,
                    client, 0, "field_71429_W");
            // Creative fixtures send one click on the hit block and face, while Survival presses
            // the attack key and keeps it held until it is released at the end of stage 3.
            if (fixture % 3 != 1) {
                client.field_71442_b.func_180511_b(hit.func_178782_a(), hit.field_178784_b);
            } else KeyBinding.func_74510_a(client.field_71474_y
                    .field_74312_F.func_151463_i(), true);
            // There is no stage 3 branch, so stage 3 falls through to the code below on every
            // tick.
            stage = 3;
            return false;
        }
        // The arm must be back at progress 1 with no stored sections and no lock before the next
        // fixture rebuilds the area.
        if (stage == 4) {
            boolean ready = client.func_71401_C().func_175586_a(() -> {
                WorldServer world = client.func_71401_C().func_71218_a(0);
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
                return arm != null && arm.progress() == 1.0 && !arm.hasStoredSections()
                        && !ArmTransactions.locked(world, ROOT);
            }).get();
            if (!ready) return false;
            // Moves to the next fixture with fresh stage and ticks; the PASS line prints only
            // after fixture 5.
            if (++fixture < 6) { stage = 0; ticks = 0; return false; }
            System.out.println("[brassworks] arm-payload-mining PASS cases=6 real Creative click"
                    + " Survival held attack native and fractional endpoints arm length retained"
                    + " Survival and Creative chest inventories once durable unlock");
            return true;
        }
        // Every 100 ticks, prints the input state to diagnose a held attack that is not mining.
        if (ticks % 100 == 0)
            System.out.println("[brassworks] arm-mining-input"
                    + " key=" + client.field_71474_y
                    .field_74312_F.func_151470_d()
                    + " health=" + client.field_71439_g.func_110143_aJ()
                    + " position=" + client.field_71439_g.func_180425_c()
                    + " focus=" + client.field_71415_G
                    + " target=" + (client.field_71476_x == null
                    ? "null" : client.field_71476_x.hitInfo)
                    + " controller=" + client.field_71442_b.getClass().getName());
        boolean ready = client.func_71401_C().func_175586_a(() -> {
            WorldServer world = client.func_71401_C().func_71218_a(0);
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            // The column must keep its height (2 or 1) for the whole time the payload is being
            // mined.
            require(arm != null && arm.assembly().columnHeight()
                    == (fixture < 3 ? 2 : 1),
                    "mining payload preserves arm length");
            // The payload counts as mined once it is gone and the arm is unlocked.
            if (arm.payload() == null
                    && !ArmTransactions.locked(world, ROOT)) {
                int diamonds = 0, chests = 0;
                // Adds up the dropped diamonds and chests within 5 blocks of ROOT.
                for (EntityItem drop : world.func_72872_a(
                        EntityItem.class,
                        new AxisAlignedBB(ROOT).func_186662_g(5.0))) {
                    if (drop.func_92059_d().func_77973_b() == Items.field_151045_i)
                        diamonds += drop.func_92059_d().func_190916_E();
                    if (drop.func_92059_d().func_77973_b()
                            == Item.func_150898_a(Blocks.field_150486_ae))
                        chests += drop.func_92059_d().func_190916_E();
                }
                // Expected drops: fixtures 0 and 3 drop nothing, fixture 1 drops 37 diamonds and 1
                // chest, and fixtures 2 and 5 drop 37 diamonds and no chest.
                require(fixture % 3 == 0 ? diamonds == 0 && chests == 0
                        : diamonds == 37
                        && chests == (fixture % 3 == 1 ? 1 : 0),
                        "normal drops preserved once diamonds="
                        + diamonds + " chests=" + chests);
                // The drops are removed so that the next fixture's count starts from zero, because
                // stage 0 replaces blocks but leaves item entities in place.
                for (EntityItem drop : world.func_72872_a(
                        EntityItem.class,
                        new AxisAlignedBB(ROOT).func_186662_g(5.0)))
                    world.func_72973_f(drop);
                require(world.func_175623_d(ROOT.func_177981_b(2)), "no stale source block");
                // target(true) sends the arm back toward progress 1, which stage 4 waits for.
                arm.target(true);
                return true;
            }
            if (ticks % 100 == 0)
                System.out.println("[brassworks] arm-mining-wait"
                        + " fixture=" + fixture
                        + " payload=" + (arm.payload() != null)
                        + " lock="
                        + ArmTransactions.locked(world, ROOT)
                        + " " + ArmPayloadHarvest.diagnostic(
                        client.func_71401_C().func_184103_al()
                                .func_181057_v().get(0))
                        + " error=" + arm.error());
            return false;
        }).get();
        if (!ready) return false;
        // Releases the attack key held by the Survival fixture before switching to stage 4.
        KeyBinding.func_74510_a(client.field_71474_y
                .field_74312_F.func_151463_i(), false);
        client.field_71442_b.func_78767_c();
        stage = 4; ticks = 0; return false;
    }
}
