/*
 * Runs a staged in-game self-test of the appliance blocks, driven by repeated calls to tick
 * through the static stage counter. Stage 0 switches to Survival and runs a server-side placement
 * matrix. Stages 1 to 3 then place each of the six kinds through the real client packet path and
 * verify the result on the server, after which model and name checks run and stage 4 hands every
 * later tick to ChipApplianceLiveChecks. Indices below 4 are programmable presets whose per-face
 * data lives in a tile, while 4 and 5 are standalone blocks looked up by registry name.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.appliance.ApplianceCatalog;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.AppliancePresets;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityChipAppliance;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Staged in-game checks for appliance placement, persistence and models, advanced one step per tick. */
final class ApplianceLiveChecks {
    /**
     * Origin for the packet-driven stages; the matrix works 12 blocks further along +x so the two
     * areas do not overlap.
     */
    private static final BlockPos ROOT = new BlockPos(40, 90, 40);
    /**
     * Current step of tick, from 0 to 4; each transition also resets ticks.
     */
    private static int stage;
    /**
     * Ticks spent in the current stage; more than 700 aborts the run with a timeout exception.
     */
    private static int ticks;
    /**
     * Appliance index tested by stages 1 to 3, advanced from 0 through 5.
     */
    private static int kind;
    /**
     * Counts every need call, passing or failing, and is printed in both PASS lines.
     */
    private static int checks;

    /**
     * Failure throws at once, and the message carries stage and kind so the failing step and
     * appliance can be identified.
     */
    private static void need(boolean value, String why) {
        checks++;
        if (!value) throw new IllegalStateException("Appliances stage=" + stage + " kind=" + kind + ": " + why);
    }

    /**
     * Takes the first entry of the integrated server's player list, so a player must already be
     * logged in.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Schedules work on the server thread and blocks on the returned future, so an exception
     * thrown inside work surfaces here through get.
     */
    private static void server(Minecraft mc, Runnable work) throws Exception {
        mc.func_71401_C().func_152344_a(work).get();
    }

    /**
     * Presets come from AppliancePresets, which carries their face data; other kinds are plain
     * stacks of the block named "evmevel:" plus the catalog id.
     */
    private static ItemStack item(int index) {
        return index < 4 ? AppliancePresets.stack(index)
                : new ItemStack(Block.func_149684_b("evmevel:" + ApplianceCatalog.IDS[index]));
    }

    /**
     * Presets share the programmable slab or full block, chosen by the catalog slab flag; callers
     * compare world block identity against this.
     */
    private static Block block(int index) {
        return index < 4 ? (ApplianceCatalog.slab(index) ? ModBlocks.PROGRAMMABLE_SLAB : ModBlocks.PROGRAMMABLE_BLOCK)
                : Block.func_149684_b("evmevel:" + ApplianceCatalog.IDS[index]);
    }

    private static void placed(WorldServer world, BlockPos at, int index, EnumFacing facing, boolean upper) {
        IBlockState state = world.func_180495_p(at);
        need(state.func_177230_c() == block(index), "actual block identity " + ApplianceCatalog.IDS[index]);
        if (index < 4) {
            // The cast expects every preset block to carry this tile; a null tile fails the next
            // need before any dereference.
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                    world.func_175625_s(at);
            need(tile != null && tile.getFaceTextures().enabled
                            && Arrays.equals(tile.getFaceTextures().choices(), AppliancePresets.faces(index)),
                    "six saved local face materials");
            need(tile.getMainTextureLayout() == 0, "full face artwork stretched once per face");
            need(state.func_177229_b(BlockAnimatedScreenSelector.FACING) == facing, "player-facing material orientation");
            // Only indices 0 and 1 are checked as slabs, for their half and a collision box
            // exactly 0.5 tall.
            if (index < 2) {
                need(state.func_177229_b(BlockProgrammableSlab.HALF) == (upper
                                ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM),
                        "top/bottom slab placement");
                AxisAlignedBB bounds = state.func_185900_c(world, at);
                need(bounds.field_72337_e - bounds.field_72338_b == 0.5, "actual half-height collision");
            }
            // Snapshots the tile NBT before editing so the edit can be undone by reading it back.
            NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
            int[] edited = tile.getFaceTextures().choices();
            // Copies face 3 onto face 2, so choices a,b,c,d,e,f become a,b,d,d,e,f; the block must
            // stay the same, showing that face editing never swaps the block.
            edited[2] = edited[3];
            tile.setFaceTextures(new FaceTextures(true, edited));
            need(tile.getFaceTextures().choice(2) == edited[3]
                    && world.func_180495_p(at).func_177230_c() == block(index), "ordinary programmable face editing");
            // Reading the snapshot must restore the preset faces exactly, which proves the
            // write/read round trip.
            tile.func_145839_a(saved);
            need(Arrays.equals(tile.getFaceTextures().choices(), AppliancePresets.faces(index)),
                    "save round trip");
            // Collects drops with fortune 0; the size check runs first, so get(0) in the next
            // check always has an element.
            NonNullList<ItemStack> drops = NonNullList.func_191196_a();
            state.func_177230_c().getDrops(drops, world, at, state, 0);
            need(drops.size() == 1 && Block.func_149634_a(drops.get(0).func_77973_b()) == block(index),
                    "ordinary programmable drop");
            // The dropped stack must map back to the same preset index, so the face data travels
            // with the mined item.
            need(AppliancePresets.matching(drops.get(0)) == index,
                    "mined appearance retains six faces and inventory preview");
        } else {
            // Standalone kinds keep a functional tile and take their facing from
            // BlockVandorDirectional instead.
            need(world.func_175625_s(at) instanceof TileEntityChipAppliance,
                    "standalone functional appliance tile");
            need(state.func_177229_b(BlockVandorDirectional.FACING) == facing, "standalone facing");
        }
    }

    /**
     * Places every kind directly from the server side in every horizontal facing, and slabs in
     * both halves. That makes 4 kinds times 4 facings plus 2 slab kinds times 4 facings times 2
     * halves, which is 32 placements, each checked by placed.
     */
    private static void matrix(EntityPlayerMP p) {
        WorldServer world = p.func_71121_q();
        BlockPos root = ROOT.func_177965_g(12);
        Vec3d old = p.func_174791_d();
        float yaw = p.field_70177_z;
        try {
            for (int index = 0; index < 6; index++) {
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    for (boolean upper : index < 2 ? new boolean[] {false, true} : new boolean[] {false}) {
                        // Clears the 3x3x3 cube around root so every placement starts from air.
                        for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-1, -1, -1), root.func_177982_a(1, 1, 1))) {
                            world.func_175698_g(at);
                        }
                        // The player looks along the opposite of facing, and placed expects the
                        // block's FACING to equal facing.
                        p.field_70177_z = facing.func_176734_d().func_185119_l();
                        p.func_70107_b(root.func_177958_n() + 0.5D, root.func_177956_o() + 2D, root.func_177952_p() - 2D);
                        ItemStack stack = item(index);
                        // Holding two items lets the check below observe exactly one being
                        // consumed.
                        stack.func_190920_e(2);
                        p.func_184611_a(EnumHand.MAIN_HAND, stack);
                        // Upper slabs are placed against the underside of a stone block above
                        // root, with hit y 0; everything else goes on top of stone below root,
                        // with hit y 1.
                        BlockPos support = root.func_177982_a(0, upper ? 1 : -1, 0);
                        world.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 2);
                        need(stack.func_179546_a(p, world, support, EnumHand.MAIN_HAND,
                                upper ? EnumFacing.DOWN : EnumFacing.UP,
                                0.5F, upper ? 0F : 1F, 0.5F) == EnumActionResult.SUCCESS, "native ItemBlock placement");
                        need(stack.func_190916_E() == 1, "Survival consumes one");
                        placed(world, root, index, facing, upper);
                    }
                }
            }
        } finally {
            p.func_70107_b(old.field_72450_a, old.field_72448_b, old.field_72449_c);
            p.field_70177_z = yaw;
        }
        // The four preset ids must not exist as block or item registry entries, because presets
        // live only as programmable blocks carrying data.
        for (int index = 0; index < 4; index++) {
            need(!Block.field_149771_c.func_148741_d(new ResourceLocation("evmevel", ApplianceCatalog.IDS[index])),
                    "no AC block registration");
            need(!Item.field_150901_e.func_148741_d(new ResourceLocation("evmevel", ApplianceCatalog.IDS[index])),
                    "no AC item registration");
        }
        System.out.println("[evmevel] appliances-placement PASS checks=" + checks
                + " all facings top/bottom slabs standard registry identity per-face data drops persistence"
                + " standalone decorations");
    }

    /**
     * Always returns false except through the stage-4 delegate, whose result is passed straight
     * through.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (stage == 4) return ChipApplianceLiveChecks.tick(mc, output);
        if (++ticks > 700) throw new IllegalStateException("Appliance timeout stage=" + stage + " kind=" + kind
                + " mode=" + mc.field_71439_g.func_184812_l_() + " held=" + mc.field_71439_g.func_184614_ca());
        if (stage == 0) {
            // The client switches to Survival and slot 0 and sends the slot packet so the server
            // agrees. The server then also sets Survival, enables flying, sends the abilities and
            // clears the inventory before running the matrix.
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(0));
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                p.func_71033_a(GameType.SURVIVAL);
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.field_71071_by.func_174888_l();
                p.field_71071_by.field_70461_c = 0;
                matrix(p);
            });
            stage = 1;
            ticks = 0;
            return false;
        }
        if (stage == 1) {
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                // Clears a region 5 wide, 4 tall and 6 deep around ROOT, which is 120 positions,
                // then puts stone under ROOT as the surface to click.
                for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-2, -1, -3), ROOT.func_177982_a(2, 2, 2))) {
                    p.field_70170_p.func_175698_g(at);
                }
                p.field_70170_p.func_180501_a(ROOT.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                ItemStack stack = item(kind);
                stack.func_190920_e(2);
                p.func_184611_a(EnumHand.MAIN_HAND, stack);
                // Tells the client that slot 0 is held, syncs the new stack through the container
                // and teleports the player to ROOT plus (0.5, 1, -2) with yaw 0, which fits the
                // NORTH facing stage 3 expects.
                p.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
                p.field_71069_bz.func_75142_b();
                p.field_71135_a.func_147364_a(ROOT.func_177958_n() + 0.5D, ROOT.func_177956_o() + 1D,
                        ROOT.func_177952_p() - 2D, 0F, 40F);
            });
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Waits at least 20 ticks and until the client reflects the server's setup: Survival,
            // slot 0, two items held and a squared distance to the teleport target of no more than
            // 0.05.
            if (ticks < 20 || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_190916_E() != 2
                    || mc.field_71439_g.func_70092_e(ROOT.func_177958_n() + 0.5D, ROOT.func_177956_o() + 1D,
                    ROOT.func_177952_p() - 2D) > 0.05D) {
                return false;
            }
            // A real client right-click on the top of the stone under ROOT, hitting its centre, so
            // placement goes through the network packet rather than a server-side call.
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, ROOT.func_177977_b(), EnumFacing.UP,
                    new Vec3d(ROOT).func_72441_c(0.5D, 0D, 0.5D), EnumHand.MAIN_HAND);
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3) {
            // Waits until the client world shows the expected block at ROOT.
            if (ticks < 20 || mc.field_71441_e.func_180495_p(ROOT).func_177230_c() != block(kind)) return false;
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                need(p.func_184614_ca().func_190916_E() == 1, "actual Survival packet consumes one");
                placed(p.func_71121_q(), ROOT, kind, EnumFacing.NORTH, false);
            });
            // Loops back to stage 1 for each of the six kinds; after kind 5, the model checks run
            // once and control passes to stage 4.
            if (++kind < 6) {
                stage = 1;
                ticks = 0;
                return false;
            }
            models(mc, output);
            stage = 4;
            System.out.println("[evmevel] appliances PASS checks=" + checks
                    + " creative names/identities actual Survival packets per-face model sprites padded icons"
                    + " and mutable programmable AC");
            return false;
        }
        return false;
    }

    /**
     * For each kind, checks the localized name, that the creative tab lists a matching variant,
     * and that the baked item model uses every authored face sprite.
     */
    private static void models(Minecraft mc, File output) throws Exception {
        for (int i = 0; i < 6; i++) {
            ItemStack stack = item(i);
            need(stack.func_82833_r().equals(ApplianceCatalog.LABELS[i]),
                    "localized creative entry " + stack.func_82833_r());
            NonNullList<ItemStack> menu = NonNullList.func_191196_a();
            stack.func_77973_b().func_150895_a(EvmeVel.VANDOR_LABS_TAB, menu);
            int index = i;
            need(menu.stream().anyMatch(s -> iMatch(s, index)), "creative variant enumerated");
            IBakedModel model = mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
            Set<String> textures = new HashSet<>();
            // Index -1 maps to the null side, so general quads are collected along with the six
            // face lists before each authored texture is looked up.
            for (int f = -1; f < 6; f++) {
                for (BakedQuad quad : model.func_188616_a(null, f < 0 ? null : EnumFacing.func_82600_a(f), 0L)) {
                    textures.add(quad.func_187508_a().func_94215_i());
                }
            }
            for (int f = 0; f < 6; f++) {
                need(textures.contains("evmevel:blocks/" + ApplianceCatalog.texture(i, f)),
                        "authored inventory face " + i + " " + f + " " + textures);
            }
        }
        // The standalone cores are also checked by their exact display strings before the visual
        // checks run.
        need(new ItemStack(Block.func_149684_b("evmevel:standalone_dish_core")).func_82833_r()
                .equals("Survey Dish Core"), "plain Survey Dish Core name");
        need(new ItemStack(Block.func_149684_b("evmevel:standalone_antenna_core")).func_82833_r()
                .equals("Sentinel Array Core"), "plain Sentinel Array Core name");
        ApplianceVisualChecks.run(mc, output);
    }

    /**
     * Presets are recognised through their face data and standalone kinds by item identity alone,
     * matching how item builds each stack.
     */
    private static boolean iMatch(ItemStack stack, int index) {
        return index < 4 ? AppliancePresets.matching(stack) == index
                : stack.func_77973_b() == Item.func_150898_a(block(index));
    }
}
