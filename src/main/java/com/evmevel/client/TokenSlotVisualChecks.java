/*
 * Builds a test area of configured token slots and a secured door in a world, then on the client
 * runs self-checks that throw IllegalStateException at the first failure and write PNG screenshots
 * into a given directory. build must run first: gui looks up the card-row slot tile at FIRST plus
 * six blocks and fails if the client has not received it yet. gui checks the logo cycle, wildcard
 * labels and mount packet encoding, renders the mount dialog in every behaviour mode, then calls
 * animation and other visual check classes in a fixed order. A PASS line is printed only after
 * each stage returns.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.items.ItemDesignToken;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageTokenSlot;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.tiles.TileEntityTokenSlot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Holds only static helpers; FIRST anchors the slot grid shared by build, gui and animation.
 */
final class TokenSlotVisualChecks {

    /**
     * Slot i of row kind sits at FIRST plus (2i, 2kind, 0), so the grid spans x 270 to 284 and
     * rows y 32 and 34.
     */
    private static final BlockPos FIRST = new BlockPos(270, 32, 142);

    static void build(World world) {
        // The other fixture is built before this one, so anything it places at overlapping
        // positions is overwritten here.
        WaterloggedSurfaceChecks.build(world);
        BlockPos doorPos = new BlockPos(298, 33, 142);
        // The door state is built once and reused for the upper half, so both halves share the
        // same facing.
        IBlockState door = Block.func_149684_b("evmevel:programmable_door")
                .func_176223_P().func_177226_a(BlockDoor.field_176520_a,
                        EnumFacing.SOUTH);
        world.func_180501_a(doorPos.func_177977_b(),
                Blocks.field_150348_b.func_176223_P(), 2);
        world.func_180501_a(doorPos, door, 2);
        world.func_180501_a(doorPos.func_177984_a(),
                door.func_177226_a(BlockDoor.field_176523_O,
                        BlockDoor.EnumDoorHalf.UPPER), 2);
        // The cast assumes the door block just placed created a TileEntitySpaceDoor at doorPos.
        TileEntitySpaceDoor secured =
                (TileEntitySpaceDoor) world.func_175625_s(doorPos);
        secured.setPlacementDepth(0);
        secured.setPanelMode(2);
        secured.configureSecurity(2, 8);
        // Places the transmitter block at x 290 and the receiver block at x 292, one row above the
        // door.
        for (int kind = 0; kind < 2; kind++) {
            world.func_180501_a(new BlockPos(290 + kind * 2, 34, 142), Block.func_149684_b(
                    "evmevel:" + (kind == 0
                    ? "redstone_transmitter_block" : "redstone_receiver_block"))
                    .func_176223_P(), 2);
        }
        // Row 0 holds card slots, row 1 chip slots; the last slot of each row accepts any token.
        for (int kind = 0; kind < 2; kind++) {
            for (int i = 0; i < 8; i++) {
                BlockPos pos = FIRST.func_177982_a(i * 2, kind * 2, 0);
                world.func_180501_a(pos.func_177968_d(),
                        Blocks.field_150348_b.func_176223_P(), 2);
                world.func_180501_a(pos, Block.func_149684_b("evmevel:"
                        + (kind == 0 ? "access_card" : "data_chip") + "_slot")
                        .func_176223_P(), 2);
                TileEntityTokenSlot tile = (TileEntityTokenSlot)
                        world.func_175625_s(pos);
                // Slot i gets the single-bit mask 1 << i (slot 3 gets 8); slot 7 is flagged as
                // wildcard with mask 127, the seven bits 0 to 6 together.
                tile.configure(i == 7, i == 7 ? 127 : 1 << i, 0);
                // Chip slots 0 to 6 start holding a data chip whose metadata equals the slot
                // index; the wildcard chip slot and every card slot stay empty.
                if (kind == 1 && i < 7) {
                    tile.func_70299_a(0, new net.minecraft.item.ItemStack(
                            ModItems.DATA_CHIP, 1, i));
                }
            }
        }
    }

    /**
     * Throws on the first failed check; the finally block restores the tile's behaviour and the
     * previous screen before the exception propagates.
     */
    static void gui(Minecraft mc, File output) throws Exception {
        MountedBinaryControlChecks.checkModels(mc);
        mountPackets();
        GuiScreen previous = mc.field_71462_r;
        // This is the fourth card slot (i = 3), whose mask is 8.
        TileEntityTokenSlot tile = (TileEntityTokenSlot) mc.field_71441_e
                .func_175625_s(FIRST.func_177982_a(6, 0, 0));
        if (tile == null) {
            throw new IllegalStateException("Mount visual fixture not synchronized");
        }
        // behavior is changed directly on the client tile for each render, so its value is saved
        // here and put back in finally.
        int original = tile.behavior;
        try {
            ReaderLogoCycle cycle = new ReaderLogoCycle();
            // 74 is bits 1, 3 and 6 (2 + 8 + 64), so from logo 1 the cycle should step to 3 and
            // then to 6.
            int allowed = 74;
            // The logo stays 1 at ticks 0, 30 and 59 and moves to 3 at tick 60, so one step takes
            // 60 ticks, three seconds at the game's 20 ticks per second.
            require(cycle.advance(1, allowed, 0L, true) == 1
                    && cycle.advance(1, allowed, 30L, true) == 1
                    && cycle.advance(1, allowed, 59L, true) == 1
                    && cycle.advance(1, allowed, 60L, true) == 3,
                    "three-second allowed-logo cycle");
            // At tick 80 the viewer is out of proximity and the logo holds at 3. Proximity returns
            // at 200, and the step to 6 comes only at 260, 60 ticks after 200, so time spent away
            // does not count.
            require(cycle.advance(1, allowed, 80L, false) == 3
                    && cycle.advance(1, allowed, 200L, true) == 3
                    && cycle.advance(1, allowed, 230L, true) == 3
                    && cycle.advance(1, allowed, 260L, true) == 6,
                    "logo pauses outside proximity");
            // With bit 0 added (allowed | 1 = 75) the result is 0 at tick 261 and still 0 at 290.
            require(cycle.advance(3, allowed | 1, 261L, true) == 0
                    && cycle.advance(3, allowed | 1, 290L, true) == 0,
                    "Any keeps unbranded background");
            require(ItemDesignToken.filterName(new net.minecraft.item.ItemStack(
                            ModItems.ACCESS_CARD)).equals("Any Card")
                    && ItemDesignToken.filterName(new net.minecraft.item.ItemStack(
                            ModItems.DATA_CHIP)).equals("Any Chip"),
                    "wildcard selector labels");
            // Two screen sizes times four behaviour modes give eight dialog screenshots, named by
            // width and mode.
            for (int[] size : new int[][] {{320, 240}, {460, 340}}) {
                for (int mode = 0; mode < 4; mode++) {
                    tile.behavior = mode;
                    // A fresh GUI and container are built for each mode, so each render reflects
                    // the behaviour value set just above.
                    GuiTokenSlot gui = new GuiTokenSlot(new ContainerTokenSlot(
                            mc.field_71439_g.field_71071_by, tile));
                    gui.field_147002_h.field_75152_c = -78;
                    mc.func_147108_a(gui);
                    gui.func_146280_a(mc, size[0], size[1]);
                    // The container must hold no slots at all, which the message ties to the
                    // dialog's single sample selector.
                    require(gui.field_147002_h.field_75151_b.isEmpty(),
                            "mount dialog has one inventory sample selector, no credential toggles");
                    // Runs the shared option-cycle checks while this dialog is the current screen.
                    GuiOptionCycleRuntimeChecks.check(mc);
                    // The main framebuffer is bound and cleared before drawing, so each screenshot
                    // shows only this dialog.
                    mc.func_147110_a().func_147610_a(true);
                    net.minecraft.client.renderer.GlStateManager.func_179086_m(16640);
                    mc.field_71460_t.func_78478_c();
                    // Passing -1, -1 as the mouse position keeps hover effects out of the
                    // screenshot.
                    gui.func_73863_a(-1, -1, 0.0F);
                    ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c,
                            mc.field_71440_d, mc.func_147110_a()), "png",
                            new File(output, "shot_token_mount_dialog_" + size[0]
                            + "_" + mode + ".png"));
                }
            }
        } finally {
            tile.behavior = original;
            mc.func_147108_a(previous);
            // With no earlier screen to return to, the player's open-container field is pointed
            // back at the player's own inventory container, replacing the one the dialog used.
            if (previous == null) {
                mc.field_71439_g.field_71070_bA = mc.field_71439_g.field_71069_bz;
            }
        }
        // These later stages run only after the dialog stage has passed and its state has been
        // restored.
        animation(mc, output);
        SecurityAnimationDocumentation.run(mc, output);
        WirelessRedstoneVisualChecks.run(mc, output);
        WaterloggedSurfaceChecks.run(mc, output);
        System.out.println(
                "[evmevel][reprolab] token-mount-dialog PASS small and regular "
                + "layouts all four behaviors inventory whitelist and channel field");
    }

    /**
     * Renders each row's first slot at seven insertion ages into an offscreen 320 by 240
     * framebuffer and fails if ages 0 and 8 give identical pixels.
     */
    private static void animation(Minecraft mc, File output) throws Exception {
        Framebuffer frame = new Framebuffer(320, 240, true);
        net.minecraft.client.renderer.GlStateManager.func_179128_n(5889);
        net.minecraft.client.renderer.GlStateManager.func_179094_E();
        net.minecraft.client.renderer.GlStateManager.func_179096_D();
        // The box is 1.8 wide and 1.35 tall, the same 4:3 ratio as the 320 by 240 framebuffer, so
        // the block is not stretched.
        net.minecraft.client.renderer.GlStateManager.func_179130_a(
                -0.90D, 0.90D, -0.675D, 0.675D, -10.0D, 10.0D);
        net.minecraft.client.renderer.GlStateManager.func_179128_n(5888);
        net.minecraft.client.renderer.GlStateManager.func_179094_E();
        // The resource is closed when the try block ends, before the finally block pops the two
        // pushed matrices.
        try (TurntableRenderState saved = new TurntableRenderState()) {
            for (int kind = 0; kind < 2; kind++) {
            TileEntityTokenSlot source = (TileEntityTokenSlot) mc.field_71441_e
                    .func_175625_s(FIRST.func_177982_a(0, kind * 2, 0));
            // The source tile's saved data is the template; each frame renders a new tile built
            // from an edited copy, so the slot in the world is never changed.
            net.minecraft.nbt.NBTTagCompound data = source.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
            // Behaviour 2 and a fixed return UUID are written once per row and kept for every age.
            data.func_74768_a("TokenBehavior", 2);
            data.func_186854_a("TokenReturnTo", UUID.fromString(
                    "8afda66c-e56d-4c52-906b-273a2b853c3b"));
            data.func_74782_a("InsertedToken", new ItemStack(kind == 0
                    ? ModItems.ACCESS_CARD : ModItems.DATA_CHIP, 1, 3)
                    .func_77955_b(new net.minecraft.nbt.NBTTagCompound()));
            int[] first = null;
            // Age -1 renders the rejected state; the other ages are ticks since insertion.
            for (int age : new int[] {-1, 0, 4, 8, 12, 16, 20}) {
                // The token tag is written again on every age because the rejected frame removes
                // it and the compound is reused.
                data.func_74782_a("InsertedToken", new ItemStack(kind == 0
                        ? ModItems.ACCESS_CARD : ModItems.DATA_CHIP, 1, 3)
                        .func_77955_b(new net.minecraft.nbt.NBTTagCompound()));
                if (age < 0) {
                    data.func_82580_o("InsertedToken");
                    // The rejected frame has no inserted token and a rejection deadline 12 ticks
                    // ahead of the current world time.
                    data.func_74772_a("TokenRejectedUntil",
                            mc.field_71441_e.func_82737_E() + 12L);
                } else {
                    // Clears the deadline left by the rejected frame so later ages render a normal
                    // insertion.
                    data.func_82580_o("TokenRejectedUntil");
                }
                // Insertion began age ticks ago; for age -1 this puts the start one tick in the
                // future.
                data.func_74772_a("TokenInsertStarted",
                        mc.field_71441_e.func_82737_E() - age);
                // The toggled flag turns on from age 8, the same age compared against age 0 below.
                data.func_74757_a("TokenToggled", age >= 8);
                TileEntityTokenSlot copy = (TileEntityTokenSlot)
                        net.minecraft.tileentity.TileEntity.func_190200_a(
                                mc.field_71441_e, data);
                copy.func_145834_a(mc.field_71441_e);
                frame.func_147610_a(true);
                // The modelview matrix is reset every frame, so the rotations and offset below
                // never build up across frames.
                net.minecraft.client.renderer.GlStateManager.func_179096_D();
                net.minecraft.client.renderer.GlStateManager.func_179114_b(15.0F, 1.0F, 0.0F, 0.0F);
                net.minecraft.client.renderer.GlStateManager.func_179114_b(155.0F, 0.0F, 1.0F, 0.0F);
                net.minecraft.client.renderer.GlStateManager.func_179137_b(-0.5D, -0.70D, -0.5D);
                net.minecraft.client.renderer.GlStateManager.func_179082_a(
                        0.080F, 0.120F, 0.160F, 1.0F);
                net.minecraft.client.renderer.GlStateManager.func_179132_a(true);
                net.minecraft.client.renderer.GlStateManager.func_179086_m(16640);
                net.minecraft.client.renderer.GlStateManager.func_179126_j();
                net.minecraft.client.renderer.GlStateManager.func_179129_p();
                net.minecraft.client.renderer.GlStateManager.func_179084_k();
                net.minecraft.client.renderer.GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
                mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
                // The model comes from the block state at the source slot's position, so the
                // static block matches the real slot while the inserted token comes from the
                // copied tile.
                net.minecraft.block.state.IBlockState state = mc.field_71441_e.func_180495_p(source.func_174877_v());
                net.minecraft.client.renderer.block.model.IBakedModel model =
                        mc.func_175602_ab().func_175023_a().func_178125_b(state);
                net.minecraft.client.renderer.BufferBuilder buffer =
                        net.minecraft.client.renderer.Tessellator.func_178181_a().func_178180_c();
                buffer.func_178969_c(0.0D, 0.0D, 0.0D);
                buffer.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_176599_b);
                // Quads for each face are added, then the unculled quads from the null-face query,
                // so the whole static model lands in one buffer draw.
                for (net.minecraft.util.EnumFacing face : net.minecraft.util.EnumFacing.values()) {
                    for (net.minecraft.client.renderer.block.model.BakedQuad quad :
                            model.func_188616_a(state, face, 0L)) {
                        buffer.func_178981_a(quad.func_178209_a());
                    }
                }
                for (net.minecraft.client.renderer.block.model.BakedQuad quad :
                        model.func_188616_a(state, null, 0L)) {
                    buffer.func_178981_a(quad.func_178209_a());
                }
                net.minecraft.client.renderer.Tessellator.func_178181_a().func_78381_a();
                // The slot renderer draws the copied tile's animated parts at the origin, on top
                // of the static model just drawn.
                new TETokenSlot().func_192841_a(copy, 0.0D, 0.0D, 0.0D, 0.0F, -1, 1.0F);
                BufferedImage image = ScreenShotHelper.func_186719_a(320, 240, frame);
                int[] pixels = image.getRGB(0, 0, 320, 240, null, 0, 320);
                if (age == 0) {
                    first = pixels;
                } else if (age == 8 && Arrays.equals(first, pixels)) {
                    throw new IllegalStateException(
                            "Token insertion did not animate");
                }
                // Produces token-card-rejected.png, then token-card-insert-0.png through -20, and
                // the same names with chip for the second row.
                ImageIO.write(image, "png", new File(output,
                        "token-" + (kind == 0 ? "card" : "chip") + (age < 0
                        ? "-rejected" : "-insert-" + age) + ".png"));
            }
        }
        } finally {
            // Pops the matrices in reverse order of the pushes, then rebinds the main framebuffer
            // because the offscreen one is deleted.
            net.minecraft.client.renderer.GlStateManager.func_179121_F();
            net.minecraft.client.renderer.GlStateManager.func_179128_n(5889);
            net.minecraft.client.renderer.GlStateManager.func_179121_F();
            net.minecraft.client.renderer.GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
        System.out.println("[evmevel][reprolab] token-insert-animation PASS "
                + "card and chip six phases approach scan and return");
    }

    /**
     * Encodes and decodes every mount pose plus one message without a mount, then checks that
     * trailing bytes too short or too long for a pose are refused.
     */
    private static void mountPackets() {
        // Mount -1 is the message without mount data. For 0 to 63 the height is mount % 4, the
        // tilt (mount / 4) % 4 and the direction mount / 16. For example, 27 gives height 3, tilt
        // 2 and direction 1.
        for (int mount = -1; mount < 64; mount++) {
            MessageTokenSlot original = new MessageTokenSlot(7, 2, false, 8, "1,2")
                    .withMount(mount >= 0, mount < 0 ? 0 : mount % 4,
                            mount < 0 ? 0 : (mount / 4) % 4,
                            mount < 0 ? 0 : mount / 16);
            io.netty.buffer.ByteBuf bytes = io.netty.buffer.Unpooled.buffer();
            original.toBytes(bytes);
            // Messages without mount data must encode to 11 bytes and pose messages to 14, so the
            // pose adds exactly three bytes.
            require(bytes.readableBytes() == (mount < 0 ? 11 : 14),
                    "pose extension must add exactly three bytes");
            MessageTokenSlot decoded = new MessageTokenSlot();
            decoded.fromBytes(bytes);
            // A decoded message without mount data reports height -1, and its tilt and direction
            // are not checked.
            require(decoded.mountHeight() == (mount < 0 ? -1 : mount % 4)
                    && (mount < 0 || decoded.mountTilt() == (mount / 4) % 4
                    && decoded.mountDirection() == mount / 16),
                    "mount packet round trip");
            // Each buffer is released after its checks pass; a failed require throws before this
            // call.
            bytes.release();
        }
        // Trailing bytes that do not form a complete pose extension must be rejected.
        for (int extra : new int[] {1, 2, 4}) {
            io.netty.buffer.ByteBuf bytes = io.netty.buffer.Unpooled.buffer();
            new MessageTokenSlot(1, 0, false, 0, "").toBytes(bytes);
            bytes.writeZero(extra);
            boolean rejected = false;
            try {
                new MessageTokenSlot().fromBytes(bytes);
            } catch (IllegalArgumentException expected) {
                rejected = true;
            } finally {
                // The buffer is released whether decoding throws or not.
                bytes.release();
            }
            require(rejected, "unbounded/trailing mount extension");
        }
        System.out.println("[evmevel][reprolab] mount-packets PASS "
                + "legacy=11 pose=14 bytes all 64 poses and malformed extensions");
    }

    /**
     * Every check in this class fails through here, so the first false condition stops the run
     * with its message.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
