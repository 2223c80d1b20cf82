/*
 * Drives a staged, tick-paced client test of the programmable block's housing-texture picker. It
 * has two modes: by default it checks three finishes, and when the
 * evmevel.filesystemDiscoveryChecksOnly property is true it checks a single filesystem portrait.
 * Every twentieth call to tick runs one phase: fixture setup on the integrated server, opening the
 * picker, and clicking the matching row through the real mouse handler. It then verifies the
 * server save, an NBT round trip, client synchronization, the rendered models and a screenshot.
 * Server work is queued with addScheduledTask and awaited with get, so each phase sees the
 * server's changes before it continues.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.FilesystemTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;

final class MaterialFinishRuntimeChecks {
    /**
     * Fixed test position shared by setup, the distance check, the opened GUI and every tile
     * lookup.
     */
    private static final BlockPos POS = new BlockPos(240, 90, 240);
    /**
     * Each name is looked up under "materials/" via screenIndex, and the number of entries sets
     * how many verify passes run outside filesystem mode.
     */
    private static final String[] FINISHES =
            {"satin_silver", "cool_steel", "pale_titanium"};
    /**
     * Boolean.getBoolean is true only when the system property is the text "true"; the flag
     * switches choice lookup, row matching, fixture steps and the final phase.
     */
    private static final boolean FILESYSTEM_ONLY =
            Boolean.getBoolean("evmevel.filesystemDiscoveryChecksOnly");
    /**
     * Static and never reset here: ticks counts calls, phase selects the stage and finish indexes
     * the finish under test.
     */
    private static int ticks, phase, finish;

    // Phases: 0 = fixture setup, 1 = open picker, 2 = click row, 3 = verify, 4 = finish.
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Stops the game from pausing when the window loses focus, since a paused client would
        // stop the calls that drive the phases.
        mc.gameSettings.pauseOnLostFocus = false;
        // Acting only on every twentieth call leaves nineteen calls between phases for packets to
        // arrive.
        if (++ticks % 20 != 0) return false;
        // Filesystem mode ends right after its single verify pass, without the cube-dialog checks.
        if (phase == 4 && FILESYSTEM_ONLY) {
            mc.player.closeScreen();
            System.out.println("[evmevel][reprolab] filesystem-discovery-live PASS actual category row click server packet client synchronization saved-ID reload three configured models");
            return true;
        }
        if (phase == 4) {
            // Hands control to CubeDialogRuntimeChecks at the same position and keeps returning
            // false until that check reports completion.
            if (!CubeDialogRuntimeChecks.tick(mc, output, POS)) return false;
            mc.player.closeScreen();
            System.out.println("[evmevel][reprolab] material-finishes-live PASS three Materials picker rows real save packets client synchronization NBT reload nine configured block/slab/stairs models screenshots");
            return true;
        }
        if (phase == 0) {
            if (!FILESYSTEM_ONLY) PbrMaterialRuntimeChecks.run(mc);
            mc.player.closeScreen();
            mc.playerController.setGameType(GameType.CREATIVE);
            // In filesystem mode the client also selects hotbar slot 0, matching the slot set on
            // the server below.
            if (FILESYSTEM_ONLY) mc.player.inventory.currentItem = 0;
            // Runs on the server thread; get blocks this client thread until the task finishes and
            // rethrows any failure from it.
            mc.getIntegratedServer().addScheduledTask(() -> {
                EntityPlayerMP player = player(mc);
                player.interactionManager.setGameType(GameType.CREATIVE);
                if (!FILESYSTEM_ONLY) TextureJoinItemRuntimeChecks.run(player, POS.add(5, 10, 0));
                player.inventory.currentItem = 0;
                player.setHeldItem(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                player.capabilities.isFlying = true;
                player.sendPlayerAbilities();
                // Flag 2 sends the block change to clients.
                player.world.setBlockState(POS, ModBlocks.PROGRAMMABLE_BLOCK.getDefaultState(), 2);
                // Places the player at (240.5, 91, 243), so the filesystem readiness check sees a
                // squared distance of 0.25 + 1 + 9 = 10.25, within its limit of 16.
                player.connection.setPlayerLocation(POS.getX() + 0.5,
                        POS.getY() + 1, POS.getZ() + 3, 180.0F, 0.0F);
                player.inventoryContainer.detectAndSendChanges();
            }).get();
            ++phase;
            return false;
        }
        if (phase == 1) {
            // Readiness is judged only from the client's copies of the mode, the slot, the held
            // item and the tile.
            boolean ready = mc.player.isCreative() &&
                    mc.player.inventory.currentItem == 0 &&
                    mc.player.getHeldItemMainhand().getItem()
                            == ModItems.CONFIGURIZER &&
                    mc.world.getTileEntity(POS) != null;
            if (FILESYSTEM_ONLY) {
                ready &= mc.playerController.getCurrentGameType()
                        == GameType.CREATIVE &&
                        mc.player.getDistanceSq(POS) <= 16;
            }
            if (!ready) {
                // Phase 1 starts at call 40, so readiness is retried at calls 40 through 220 and
                // fails at 240, with the client state in the message.
                require(ticks < 240, "fixture synchronization stage=" + phase +
                        " mode=" + mc.playerController.getCurrentGameType() +
                        " slot=" + mc.player.inventory.currentItem +
                        " held=" + mc.player.getHeldItemMainhand() +
                        " position=" + mc.player.getPosition() +
                        " tile=" + mc.world.getTileEntity(POS));
                return false;
            }
            mc.getIntegratedServer().addScheduledTask(() -> {
                EntityPlayerMP p = player(mc);
                // Opens GUI id 0 from the server side; the next phase expects it on the client as
                // a GuiProgrammableWall.
                p.openGui(EvmeVel.instance, 0, p.world,
                        POS.getX(), POS.getY(), POS.getZ());
            }).get();
            ++phase;
            return false;
        }
        // Reached only in phases 2 and 3, and both need the picker still open.
        require(mc.currentScreen instanceof GuiProgrammableWall,
                "picker did not open stage=" + phase);
        GuiProgrammableWall gui = (GuiProgrammableWall) mc.currentScreen;
        // A global texture index, recomputed on each call for the current finish.
        int choice = FILESYSTEM_ONLY
                ? FilesystemTextures.identifier("Reference/portrait.png")
                : ScreenHousingTextures.screenIndex("materials/"
                        + FINISHES[finish]);
        // An index of zero or below, or one filed under another category, fails before any click
        // is made.
        require(choice > 0 && (FILESYSTEM_ONLY ? "Reference" : "Materials")
                .equals(ScreenHousingTextures.category(choice)),
                "material category/choice missing");
        if (phase == 2) {
            HousingTextureList picker = gui.materialPicker();
            // After setSelected, the private selected field is overwritten with the tile's stored
            // texture before the click.
            picker.setSelected(choice);
            field("selected").setInt(picker,
                    ((TileEntityAnimatedScreenSelector)
                            mc.world.getTileEntity(POS)).getHousingTexture());
            Field rows = field("rows"), scroll = field("scroll"),
                    x = field("x"), y = field("y");
            @SuppressWarnings("unchecked")
            List<Integer> values = (List<Integer>) rows.get(picker);
            // In filesystem mode the rows are searched for localIndex(choice); otherwise they are
            // searched for the global choice itself.
            int row = values.indexOf(FILESYSTEM_ONLY
                    ? ScreenHousingTextures.localIndex(choice) : choice);
            require(row >= 0, "material omitted from picker");
            // Click the centre area of the matching picker row (rows are 22 px tall).
            gui.mouseClicked(x.getInt(picker) + 8,
                    y.getInt(picker) + (row - scroll.getInt(picker)) * 22 + 8, 0);
            ++phase;
            return false;
        }
        // The server tile must hold the choice sent by the click, and a fresh tile loaded from its
        // NBT must hold it too.
        mc.getIntegratedServer().addScheduledTask(() -> {
            TileEntityAnimatedScreenSelector tile =
                    (TileEntityAnimatedScreenSelector)
                            player(mc).world.getTileEntity(POS);
            require(tile.getHousingTexture() == choice,
                    "real picker packet did not save " +
                            (FILESYSTEM_ONLY ? "filesystem portrait"
                                    : FINISHES[finish]));
            TileEntityAnimatedScreenSelector saved =
                    new TileEntityAnimatedScreenSelector();
            saved.readFromNBT(tile.writeToNBT(new NBTTagCompound()));
            require(saved.getHousingTexture() == choice,
                    "material save/reload changed choice");
        }).get();
        // The client tile is read only after the server task completes, and at least twenty calls
        // after the click.
        require(((TileEntityAnimatedScreenSelector)
                mc.world.getTileEntity(POS)).getHousingTexture() == choice,
                "client choice did not synchronize");
        // In filesystem mode only, the placed block's world model must use the portrait sprite,
        // and that sprite's aspect must be 0.5 within 0.00001.
        if (FILESYSTEM_ONLY) {
            IBlockState state = mc.world.getBlockState(POS);
            IBakedModel model = mc.getBlockRendererDispatcher()
                    .getModelForState(state);
            boolean textured = false;
            for (BakedQuad quad : model.getQuads(
                    state.getBlock().getExtendedState(state, mc.world, POS),
                    null, 0)) {
                if (quad.getSprite().getIconName().equals(
                        ScreenHousingTextures.fullTexture(choice)))
                    textured = true;
            }
            require(textured, "discovered filesystem artwork missing from " +
                    "actual world model");
            require(Math.abs(UnifiedTextureSprites.aspect(mc.getTextureMapBlocks()
                    .getAtlasSprite(ScreenHousingTextures.fullTexture(choice)))
                    - 0.5) < 0.00001,
                    "filesystem portrait lost authored aspect");
        }
        // Each of the three block items gets a BlockEntityTag whose housingTexture is the choice,
        // and its item model must contain a quad with that texture.
        for (Block block : new Block[] {ModBlocks.PROGRAMMABLE_BLOCK,
                ModBlocks.PROGRAMMABLE_SLAB, ModBlocks.PROGRAMMABLE_STAIRS}) {
            ItemStack stack = new ItemStack(block);
            NBTTagCompound tag = new NBTTagCompound();
            tag.setInteger("housingTexture", choice);
            stack.setTagInfo("BlockEntityTag", tag);
            IBakedModel model = mc.getRenderItem().getItemModelWithOverrides(
                    stack, mc.world, mc.player);
            boolean textured = false;
            // Side -1 queries the quads with a null face; sides 0 to 5 query each EnumFacing.
            for (int side = -1; side < 6; ++side)
                for (BakedQuad quad : model.getQuads(null,
                        side < 0 ? null : EnumFacing.byIndex(side), 0))
                    if (quad.getSprite().getIconName().equals(
                            ScreenHousingTextures.fullTexture(choice)))
                        textured = true;
            require(textured, "configured item rendered material " + block);
        }
        // Draws the picker onto the main framebuffer with overlay projection, no lightmap or
        // lighting and white colour, then writes the framebuffer to a PNG in output.
        mc.getFramebuffer().bindFramebuffer(true);
        mc.entityRenderer.setupOverlayRendering();
        mc.entityRenderer.disableLightmap();
        GlStateManager.disableLighting();
        GlStateManager.color(1, 1, 1, 1);
        // Cursor position (-1, -1) lies off the screen.
        gui.drawScreen(-1, -1, 0.0F);
        ImageIO.write(ScreenShotHelper.createScreenshot(mc.displayWidth,
                mc.displayHeight, mc.getFramebuffer()), "png",
                new File(output, "material-" +
                        (FILESYSTEM_ONLY ? "filesystem-portrait"
                                : FINISHES[finish]) + ".png"));
        // One pass in filesystem mode, three otherwise; after the last pass phase 4 follows, else
        // phase 2 repeats for the next finish.
        if (++finish == (FILESYSTEM_ONLY ? 1 : FINISHES.length)) {
            phase = 4; return false;
        }
        phase = 2; return false;
    }

    private static EntityPlayerMP player(Minecraft mc) {
        // Takes the first player in the integrated server's list, so the checks expect a single
        // local player.
        return mc.getIntegratedServer().getPlayerList().getPlayers().get(0);
    }

    // Private fields of the picker are read reflectively to locate rows on screen.
    private static Field field(String name) throws Exception {
        // A missing field throws NoSuchFieldException, which tick passes on to its caller.
        Field field = HousingTextureList.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void require(boolean value, String message) {
        // Every failure is an IllegalStateException with a common prefix; failures raised inside a
        // server task reach tick through get.
        if (!value) throw new IllegalStateException("Material finishes: " +
                message);
    }

    private MaterialFinishRuntimeChecks() {}
}
