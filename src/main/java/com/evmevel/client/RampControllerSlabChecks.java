/*
 * Exercises the slab form of the ramp controller in three stages: world cases on the integrated
 * server, inspection of block and item models on the client, and a screenshot of the configured
 * item icons. The world stage is a scheduled server task that the caller waits on. It loops over
 * four headings, three pitch bands and both slab halves, clearing a box around one position for
 * each case and restoring the player's view in a finally block. The model stage reads raw vertex
 * data and sprite names from baked quads, and it builds configured stacks through item, whose NBT
 * encodes the seven modes. The screenshot stage swaps in a temporary screen, draws it once, writes
 * a PNG into output, and then puts the previous screen back.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.BlockRampControllerSlab;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityRampController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class RampControllerSlabChecks {
    /**
     * output is the directory that receives ramp-controller-slab-items.png. Failed requirements
     * throw from the future's get or directly from the model checks.
     */
    static void run(Minecraft mc, File output) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP player = (EntityPlayerMP)
                mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            BlockRampControllerSlab block =
                (BlockRampControllerSlab) ModBlocks.PROGRAMMABLE_RAMP_SLAB;
            // The position is separate from the full-size controller checks at 28,70,28, so each
            // suite clears only its own box.
            BlockPos pos = new BlockPos(44, 80, 28);
            Vec3d before = player.func_174791_d();
            float beforeYaw = player.field_70177_z;
            float beforePitch = player.field_70125_A;
            int cases = 0;
            try {
                // Four headings × three pitch bands × two halves gives 24 cases.
                for (EnumFacing heading : EnumFacing.field_176754_o) {
                    for (int vertical = -1; vertical <= 1; vertical++) {
                        for (boolean top : new boolean[]{false, true}) {
                            // Clears −4,−5,−4 to +4,+5,+4 around the slab, so nothing from the
                            // previous case is left behind.
                            for (BlockPos p : BlockPos.func_177980_a(
                                pos.func_177982_a(-4, -5, -4),
                                pos.func_177982_a(4, 5, 4))) world.func_175698_g(p);
                            player.func_70107_b(pos.func_177958_n() + .5,
                                pos.func_177956_o() + 1, pos.func_177952_p() + 2);
                            // Yaw follows the heading, and pitch is −80, 0 or 80, exactly as in
                            // the full-size controller cases.
                            player.field_70177_z = heading.func_185119_l();
                            player.field_70125_A = vertical * 80;
                            // The click lands on an EAST face, so the hit y alone picks the half:
                            // .75 gives a top slab and .25 a bottom slab.
                            IBlockState placed = block.func_180642_a(world, pos,
                                EnumFacing.EAST, .5F, top ? .75F : .25F, .5F, 0, player);
                            // Looking up scans UP, looking down scans DOWN, and a level view scans
                            // the heading.
                            EnumFacing expectedFace = vertical < 0 ? EnumFacing.UP :
                                vertical > 0 ? EnumFacing.DOWN : heading;
                            require(placed.func_177229_b(
                                BlockRampControllerSlab.HALF) == (top ?
                                    BlockSlab.EnumBlockHalf.TOP :
                                    BlockSlab.EnumBlockHalf.BOTTOM),
                                "side-hit top/bottom placement");
                            // Checks the hit-face rules independently of the hit y. A click on an
                            // underside gives a top slab even at y .1, and a click on an upper
                            // surface gives a bottom slab even at y .9. These two states are only
                            // inspected, never placed.
                            require(block.func_180642_a(world, pos,
                                EnumFacing.DOWN, .5F, .1F, .5F, 0, player)
                                    .func_177229_b(BlockRampControllerSlab.HALF) ==
                                BlockSlab.EnumBlockHalf.TOP,
                                "underside placement selects top slab");
                            require(block.func_180642_a(world, pos,
                                EnumFacing.UP, .5F, .9F, .5F, 0, player)
                                    .func_177229_b(BlockRampControllerSlab.HALF) ==
                                BlockSlab.EnumBlockHalf.BOTTOM,
                                "upper surface selects bottom slab");
                            // The round trip through metadata must keep both the scan face and the
                            // half; saved is used again below to check activity.
                            IBlockState saved = block.func_176203_a(
                                block.func_176201_c(placed));
                            require(BlockRampController.scanFacing(saved) ==
                                    expectedFace && saved.func_177229_b(
                                    BlockRampControllerSlab.HALF) == placed
                                    .func_177229_b(BlockRampControllerSlab.HALF),
                                "six faces and halves survive metadata");
                            // The state is written before the placement callback, so the tile
                            // exists for the callback to set up.
                            world.func_180501_a(pos, placed, 2);
                            block.func_180633_a(world, pos, placed, player,
                                new ItemStack(block));
                            TileEntityRampController tile = (TileEntityRampController)
                                world.func_175625_s(pos);
                            require(tile.rampDirection() == heading,
                                "horizontal travel retained");
                            // Stone patch one block past the scan face, 2×2 along the heading and
                            // its clockwise side. These are the blocks capture takes and recovery
                            // must put back.
                            List<BlockPos> sources = new ArrayList<BlockPos>();
                            BlockPos seed = pos.func_177972_a(expectedFace);
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 2; j++) {
                                    BlockPos source = seed.func_177967_a(heading, i)
                                        .func_177967_a(heading.func_176746_e(), j);
                                    sources.add(source);
                                    world.func_180501_a(source,
                                        net.minecraft.init.Blocks.field_150348_b
                                            .func_176223_P(), 2);
                                }
                            }
                            // Uses the same settings as the full-size controller: the fourth
                            // argument is true only when the scan face is DOWN.
                            require(tile.configure(player, 2, 8,
                                expectedFace == EnumFacing.DOWN, true, false, false),
                                "same ramp dialog settings");
                            // A redstone block on the side opposite the scan face powers the slab,
                            // and updatePower applies that power before attached is checked.
                            world.func_180501_a(pos.func_177972_a(
                                expectedFace.func_176734_d()),
                                net.minecraft.init.Blocks.field_150451_bX
                                    .func_176223_P(), 3);
                            tile.updatePower();
                            require(tile.attached(), "platform captured " +
                                expectedFace + " " + tile.status);
                            // saved came from metadata alone, so its ACTIVE value here comes from
                            // the actual-state lookup, which reads the tile; after capture it must
                            // report true.
                            require(block.func_176221_a(saved, world, pos)
                                .func_177229_b(BlockRampController.ACTIVE),
                                "activity restored from tile with twelve-value metadata");
                            // The pick block is requested with a null hit result. The picked stack
                            // must carry a RampSettings compound that contains Direction.
                            ItemStack pick = block.getPickBlock(placed, null, world,
                                pos, player);
                            NBTTagCompound pickedSettings =
                                pick.func_179543_a("RampSettings");
                            require(pickedSettings != null &&
                                pickedSettings.func_74764_b("Direction"),
                                "configured pick retains ramp settings");
                            // Recovery must succeed and return all four stone blocks.
                            require(tile.recover(true), "safe source recovery");
                            for (BlockPos source : sources) {
                                require(world.func_180495_p(source).func_177230_c() ==
                                    net.minecraft.init.Blocks.field_150348_b,
                                    "source restored");
                            }
                            // Counted only after every check in the case has passed.
                            cases++;
                        }
                    }
                }
            } finally {
                // Clears the box and restores position, yaw and pitch even when a check threw, so
                // the model stage runs with the player's original view.
                for (BlockPos p : BlockPos.func_177980_a(
                    pos.func_177982_a(-4, -5, -4), pos.func_177982_a(4, 5, 4))) {
                    world.func_175698_g(p);
                }
                player.func_70107_b(before.field_72450_a, before.field_72448_b,
                    before.field_72449_c);
                player.field_70177_z = beforeYaw;
                player.field_70125_A = beforePitch;
            }
            System.out.println("[evmevel][reprolab] ramp-controller-slab-placement PASS cases=" +
                cases + " six scan faces, top/bottom slabs, metadata, tile activity, capture and recovery");
        }).get();
        // Runs on the calling thread after the server task: 2 halves × 6 faces × 7 modes × 2
        // activity values gives 168 states, counted in models.
        int models = 0;
        BlockRampControllerSlab block =
            (BlockRampControllerSlab) ModBlocks.PROGRAMMABLE_RAMP_SLAB;
        for (BlockSlab.EnumBlockHalf half : BlockSlab.EnumBlockHalf.values()) {
            for (EnumFacing face : EnumFacing.values()) {
                for (int mode = 0; mode < 7; mode++) {
                    for (boolean active : new boolean[]{false, true}) {
                        // A vertical active face is paired with NORTH because FACING must be
                        // horizontal; a horizontal face is paired with itself.
                        IBlockState state = block.func_176223_P()
                            .func_177226_a(BlockRampControllerSlab.HALF, half)
                            .func_177226_a(BlockRampController.ACTIVE_FACE, face)
                            .func_177226_a(BlockRampController.FACING,
                                face.func_176740_k() == EnumFacing.Axis.Y ?
                                    EnumFacing.NORTH : face)
                            .func_177226_a(BlockRampController.MODE, mode)
                            .func_177226_a(BlockRampController.ACTIVE, active);
                        IBakedModel model = mc.func_175602_ab().func_184389_a(state);
                        // Both start values lie outside the 0–1 block range, so the first vertex
                        // replaces both. If the model has no quads, max − min stays −3 and the
                        // height check fails.
                        double min = 2, max = -1;
                        // null gathers the unculled quads and the six faces gather the culled
                        // ones, so every quad of the model is measured.
                        for (EnumFacing side : new EnumFacing[]{null,
                            EnumFacing.NORTH, EnumFacing.SOUTH,
                            EnumFacing.WEST, EnumFacing.EAST,
                            EnumFacing.UP, EnumFacing.DOWN}) {
                            for (BakedQuad quad : model.func_188616_a(state, side, 0)) {
                                int[] data = quad.func_178209_a();
                                // Each quad packs four vertices into one int array, so stride is
                                // the number of ints per vertex; the second int of each vertex
                                // holds the bits of its y float.
                                int stride = data.length / 4;
                                // vertex y coordinate of each of the four corners
                                for (int i = 0; i < 4; i++) {
                                    double y = Float.intBitsToFloat(data[i * stride + 1]);
                                    min = Math.min(min, y);
                                    max = Math.max(max, y);
                                }
                            }
                        }
                        // For UP or DOWN, each of the four horizontal sides must show the side
                        // texture named after the face and the on/off state. For example, UP while
                        // active needs evmevel:block/ramp_slab_side_up_on on every side.
                        if (face.func_176740_k() == EnumFacing.Axis.Y) {
                            for (EnumFacing side : EnumFacing.field_176754_o) {
                                require(model.func_188616_a(state, side, 0).stream().anyMatch(q ->
                                    q.func_187508_a().func_94215_i().equals(
                                        "evmevel:block/ramp_slab_side_" +
                                        face.func_176610_l() + "_" + (active ? "on" : "off"))),
                                    "vertical scan arrows on all four side panels");
                            }
                        } else {
                            // For a horizontal face, the counter-clockwise side shows the left
                            // arrow and the clockwise side shows the right arrow. For example,
                            // face NORTH needs the left texture on WEST and the right texture on
                            // EAST.
                            require(model.func_188616_a(state, face.func_176735_f(), 0)
                                    .stream().anyMatch(q -> q.func_187508_a()
                                        .func_94215_i().equals(
                                            "evmevel:block/ramp_slab_side_left_" +
                                            (active ? "on" : "off"))),
                                "left side arrow points toward active face");
                            require(model.func_188616_a(state, face.func_176746_e(), 0)
                                    .stream().anyMatch(q -> q.func_187508_a()
                                        .func_94215_i().equals(
                                            "evmevel:block/ramp_slab_side_right_" +
                                            (active ? "on" : "off"))),
                                "right side arrow points toward active face");
                        }
                        // Height must be half a block within 1e-6, with a minimum of 0.5 for a top
                        // slab and 0 for a bottom slab. A top slab therefore spans 0.5 to 1.0
                        // whatever its scan face.
                        require(Math.abs(max - min - .5) < 1e-6 && Math.abs(min -
                            (half == BlockSlab.EnumBlockHalf.TOP ? .5 : 0)) < 1e-6,
                            "every scan face keeps a horizontal half-height housing");
                        models++;
                    }
                }
            }
        }
        // The item model is resolved with overrides against the client world and player, so the
        // RampSettings NBT can change which model is returned.
        for (int mode = 0; mode < 7; mode++) {
            ItemStack stack = item(mode);
            IBakedModel model = mc.func_175599_af().func_184393_a(
                stack, mc.field_71441_e, mc.field_71439_g);
            // front records whether any quad uses the mode's off-state slab texture; sprites
            // collects every sprite name, so the failure message can show what was found instead.
            boolean front = false;
            Set<String> sprites = new HashSet<String>();
            for (EnumFacing side : new EnumFacing[]{null, EnumFacing.NORTH,
                EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.EAST,
                EnumFacing.UP, EnumFacing.DOWN}) {
                // Item models are queried with a null state.
                for (BakedQuad quad : model.func_188616_a(null, side, 0)) {
                    sprites.add(quad.func_187508_a().func_94215_i());
                    front |= quad.func_187508_a().func_94215_i().equals(
                        "evmevel:block/ramp_slab_" +
                        BlockRampController.MODE_TEXTURES[mode] + "_off");
                    int[] data = quad.func_178209_a();
                    int stride = data.length / 4;
                    for (int i = 0; i < 4; i++) {
                        // Each vertex is projected by ControlItemPadding.project with the model's
                        // GUI transform. Then |x| and |y + the transform's y translation| must
                        // both stay below .49, which leaves a margin around the icon.
                        Vec3d p = ControlItemPadding.project(new Vec3d(
                            Float.intBitsToFloat(data[i * stride]),
                            Float.intBitsToFloat(data[i * stride + 1]),
                            Float.intBitsToFloat(data[i * stride + 2])),
                            model.func_177552_f().field_178354_e);
                        require(Math.abs(p.field_72450_a) < .49 &&
                            Math.abs(p.field_72448_b +
                                model.func_177552_f().field_178354_e.field_178365_c
                                    .y) < .49, "configured slab icon has padding");
                    }
                }
            }
            require(front, "configured item retains selected mode " + mode +
                " class=" + model.getClass() + " sprites=" + sprites);
        }
        // The current screen is kept so the finally block can restore it, even if drawing or
        // capture fails.
        net.minecraft.client.gui.GuiScreen gui = mc.field_71462_r;
        // Draws the seven configured items in a column, each over an 18-pixel dark square with its
        // mode texture name to the right. For example, mode 3 sits at x = half the width − 90 and
        // y = 20 + 3 × 24 = 92.
        net.minecraft.client.gui.GuiScreen test = new GuiScreen() {
            @Override
            public void func_73863_a(int mouseX, int mouseY, float partial) {
                func_146276_q_();
                RenderHelper.func_74520_c();
                for (int mode = 0; mode < 7; mode++) {
                    int x = field_146294_l / 2 - 90, y = 20 + mode * 24;
                    func_73734_a(x - 1, y - 1, x + 17, y + 17, 0xFF344354);
                    field_146297_k.func_175599_af().func_180450_b(item(mode), x, y);
                    field_146289_q.func_78276_b(BlockRampController.MODE_TEXTURES[mode],
                        x + 26, y + 5, 0xD7F4F5);
                }
                RenderHelper.func_74518_a();
            }
        };
        try {
            mc.func_147108_a(test);
            // The main framebuffer is bound and overlay rendering is set up before one direct
            // draw, so the capture reads exactly this frame at the display size.
            mc.func_147110_a().func_147610_a(true);
            mc.field_71460_t.func_78478_c();
            test.func_73863_a(0, 0, 0);
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c,
                mc.field_71440_d, mc.func_147110_a()), "png",
                new File(output, "ramp-controller-slab-items.png"));
        } finally {
            mc.func_147108_a(gui);
        }
        System.out.println("[evmevel][reprolab] ramp-controller-slab-models PASS models=" +
            models + " horizontal geometry, seven configured item fronts and padded GUI icons");
    }

    /**
     * Encodes a mode in RampSettings: 0 sets no flag, 1 sets ExtendSegments, 2 sets Elevator, 3
     * sets Elevator and ExtendSegments, 4 and 5 set EscalatorMode to 1 and 2, and 6 sets MoatMode.
     * For example, mode 5 gives EscalatorMode 5 − 3 = 2, with Elevator and ExtendSegments both
     * false.
     */
    private static ItemStack item(int mode) {
        ItemStack stack = new ItemStack(ModBlocks.PROGRAMMABLE_RAMP_SLAB);
        NBTTagCompound settings = new NBTTagCompound();
        settings.func_74757_a("MoatMode", mode == 6);
        settings.func_74768_a("EscalatorMode", mode >= 4 && mode < 6 ? mode - 3 : 0);
        settings.func_74757_a("Elevator", mode == 2 || mode == 3);
        // The odd-mode test applies only below 4, so mode 5 does not get ExtendSegments.
        settings.func_74757_a("ExtendSegments", mode < 4 && (mode & 1) != 0);
        stack.func_77983_a("RampSettings", settings);
        return stack;
    }

    /**
     * Every failure throws with the slab suite prefix and the expectation that was broken.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("Ramp Controller Slab: " + message);
        }
    }
}
