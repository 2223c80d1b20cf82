/*
 * Runs a live in-game check of the landing arm's angle settings, one stage per call to tick, on a
 * client that hosts an integrated server. Server-side setup and assertions run on the server
 * thread through addScheduledTask(...).get(), which blocks until they finish. Client-side stages
 * first wait for the screen, held item or position to arrive, then drive the dialog with synthetic
 * clicks and key presses or send use-item packets. Static fields carry the stage, the tick
 * counters, the open dialog and the number of checks across calls. need throws on the first false
 * condition, and every stage must advance within 420 ticks of starting.
 */
package com.evmevel.client;

import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.Packet;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Live client check of the landing angle configuration.  The dialog, the channel field and the
 * two landing angle sliders are driven through the normal GUI and network path; the server side
 * places the arm/plate column.
 */
@SideOnly(Side.CLIENT)
public final class LandingAnglesLiveChecks {
  /**
   * Centre of the test area: stage 0 clears a box from -6 to +6 horizontally and -4 to +7
   * vertically around it, and lays a stone floor at y-3.
   */
  private static final BlockPos ROOT = new BlockPos(1260, 150, 100);
  /**
   * Current step, 0 to 11, advanced only through next.
   */
  private static int stage;
  /**
   * Count of tick calls that reached the timeout check; it is never reset.
   */
  private static int ticks;
  /**
   * Value of ticks when the current stage began, so ticks - started is the age of that stage.
   */
  private static int started;
  /**
   * Number of need calls, passed or not, printed in the pass line.
   */
  private static int checks;
  /**
   * Dialog captured in stages 2 and 9; button, click, angle and capture all act on it.
   */
  private static GuiModularGear gui;
  private static boolean complete;

  private LandingAnglesLiveChecks() {
  }

  /**
   * Counts the check even when it passes, and puts stage and tick into the failure message.
   */
  private static void need(boolean value, String text) {
    checks++;
    if (!value) {
      throw new IllegalStateException("landing-angles stage=" + stage + " tick=" + ticks + ": "
          + text);
    }
  }

  /**
   * Takes the first player on the integrated server, so the check expects exactly this client's
   * player to be listed first.
   */
  private static EntityPlayerMP actor(Minecraft mc) {
    return mc.getIntegratedServer().getPlayerList().getPlayers().get(0);
  }

  private static GearTileEntity arm(World world) {
    return (GearTileEntity) world.getTileEntity(ROOT);
  }

  private static GuiButton button(int id) {
    List<GuiButton> controls = ReflectionHelper.getPrivateValue(GuiScreen.class,
        gui, "buttonList", "field_146292_n");
    // findFirst().get() throws NoSuchElementException if no button has this id.
    return controls.stream().filter(candidate -> candidate.id == id).findFirst().get();
  }

  private static void click(int id) throws Exception {
    GuiButton btn = button(id);
    need(btn.visible && btn.enabled, "ordinary visible enabled option " + id);
    // Presses and releases at the button centre, e.g. x=100 and width=150 give 175.
    gui.mouseClicked(btn.x + btn.width / 2, btn.y + btn.height / 2, 0);
    gui.mouseReleased(btn.x + btn.width / 2, btn.y + btn.height / 2, 0);
  }

  private static void angle(int id, int degrees) throws Exception {
    GuiButton btn = button(id);
    need(btn.visible && btn.enabled, "landing slider visible/enabled " + id);
    // Maps -180..180 degrees onto the track, inset 4 px per side; with width 150, 0 degrees gives
    // 4 + round(142*180/360) = 75 and 45 gives 4 + round(88.75) = 93.
    int x = btn.x + 4 + (int) Math.round((btn.width - 8) * (degrees + 180) / 360.0);
    int y = btn.y + btn.height / 2;
    gui.mouseClicked(x, y, 0);
    // Drawing one frame between press and release gives the slider a frame at the pointer
    // position, as a real drag would.
    gui.drawScreen(x, y, 0.0F);
    gui.mouseReleased(x, y, 0);
  }

  private static void capture(Minecraft mc, String name) throws Exception {
    mc.getFramebuffer().bindFramebuffer(true);
    mc.entityRenderer.setupOverlayRendering();
    // The pointer at -1,-1 keeps hover highlights out of the image.
    gui.drawScreen(-1, -1, 0);
    // If the evmevel.reprolab property is unset, the parent is null and the file resolves against
    // the working directory.
    File file = new File(System.getProperty("evmevel.reprolab"), "shot_landing_angles_" + name
        + ".png");
    ImageIO.write(ScreenShotHelper.createScreenshot(mc.displayWidth, mc.displayHeight,
        mc.getFramebuffer()), "png", file);
  }

  private static void next(int value) {
    stage = value;
    started = ticks;
  }

  /**
   * Returns true only after stage 11 passes; every waiting or advancing call returns false.
   */
  public static boolean tick(Minecraft mc) throws Exception {
    if (complete) {
      return true;
    }
    // The message lists game mode, slot, held item and position, the client state the stages wait
    // on, to show which one never arrived.
    need(++ticks - started < 420,
        "bounded actual UI/motion; mode=" + mc.playerController.getCurrentGameType() + " slot="
            + mc.player.inventory.currentItem + " held=" + mc.player.getHeldItemMainhand()
            + " pos=" + mc.player.getPosition());
    if (stage == 0) {
      // Blocks this client tick until the whole setup has run on the server thread.
      mc.getIntegratedServer().addScheduledTask(() -> {
        EntityPlayerMP player = actor(mc);
        WorldServer world = player.getServerWorld();
        for (BlockPos pos : BlockPos.getAllInBox(ROOT.add(-6, -4, -6), ROOT.add(6, 7, 6))) {
          // Tile entities are removed before the blocks so no stale gear data survives the clear.
          world.removeTileEntity(pos);
          world.setBlockToAir(pos);
        }
        for (BlockPos pos : BlockPos.getAllInBox(ROOT.add(-6, -3, -6), ROOT.add(6, -3, 6))) {
          // Flag 2 sends the change to clients without neighbour updates.
          world.setBlockState(pos, Blocks.STONE.getDefaultState(), 2);
        }
        // Mount block above the arm column.
        world.setBlockState(ROOT.up(), Blocks.STONE.getDefaultState(), 2);
        player.setGameType(GameType.CREATIVE);
        player.capabilities.isFlying = true;
        player.sendPlayerAbilities();
        player.inventory.currentItem = 0;
        player.setHeldItem(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_SWING_ARM, 2));
        // The stack of 2 gives one arm item per use, clicked from the mount downwards; every use
        // must report SUCCESS.
        for (BlockPos pos : new BlockPos[] { ROOT.up(), ROOT }) {
          need(player.getHeldItemMainhand().onItemUse(player, world, pos, EnumHand.MAIN_HAND,
              EnumFacing.DOWN, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
              "ordinary supported arm placement");
        }
        player.setHeldItem(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.LANDING_PLATE));
        need(player.getHeldItemMainhand().onItemUse(player, world, ROOT.down(),
            EnumHand.MAIN_HAND, EnumFacing.DOWN, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
            "ordinary Plate placement");
        GearTileEntity arm = arm(world);
        // The operator is set before rebuild and again after each readFromNBT below.
        arm.operator(player);
        need(arm.rebuild() && arm.isLandingAssembly()
            && arm.assembly().columnHeight() == 2, "complete landing column");
        // Simulate an old save: raw angles present, no landing angles version.
        NBTTagCompound old = arm.writeToNBT(new NBTTagCompound());
        old.setDouble("ArmStartAngle", 45);
        old.setDouble("ArmActiveAngle", 135);
        old.removeTag("ArmLandingAnglesVersion");
        // Reloads the same tile from the altered tag, as if loading that old save.
        arm.readFromNBT(old);
        arm.operator(player);
        // The raw 45 and 135 must not change the pose: progress 1, 0 and 0.5 must give 0, 90 and
        // 45 degrees.
        need(arm.pose(1).angleDegrees() == 0 && arm.pose(0).angleDegrees() == 90
            && arm.pose(0.5).angleDegrees() == 45, "old ignored raw angles retain exact physical0/90 midstroke");
        player.setHeldItem(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
        player.inventoryContainer.detectAndSendChanges();
        // Stage 1 waits until the client shows exactly this position, held item, slot and game
        // mode.
        player.connection.setPlayerLocation(ROOT.getX() + 3.5, ROOT.getY() + 1,
            ROOT.getZ() - 2.5, 0, 0);
        arm.sync();
        return null;
      }).get();
      next(1);
      return false;
    }
    if (stage == 1) {
      if (!(mc.world.getTileEntity(ROOT) instanceof GearTileEntity)
          || mc.playerController.getCurrentGameType() != GameType.CREATIVE
          || mc.player.inventory.currentItem != 0
          || mc.player.getHeldItemMainhand().getItem() != ModItems.CONFIGURIZER
          || mc.player.getDistanceSq(ROOT.getX() + 3.5, ROOT.getY() + 1,
              ROOT.getZ() - 2.5) > 1e-4) return false;
      // Uses the item on ROOT's east face through the normal packet, which is expected to open the
      // dialog.
      mc.player.connection.sendPacket(new CPacketPlayerTryUseItemOnBlock(ROOT, EnumFacing.EAST,
          EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
      next(2);
      return false;
    }
    if (stage == 2) {
      if (!(mc.currentScreen instanceof GuiModularGear)) return false;
      gui = (GuiModularGear) mc.currentScreen;
      // Button 16 is the Start slider and 13 the End slider; their labels must show the legacy 0
      // and 90.
      need(button(16).visible && button(13).visible,
          "landing exposes both angle controls");
      need(button(16).displayString.contains("0") && button(13).displayString.contains("90"),
          "old physical UI baseline0/90");
      capture(mc, "legacy");
      // Non-angle change through the dialog: option 21, then channel 7 typed into the field.
      click(21);
      // channels is private, so it is set through reflection; typing through keyTyped runs the
      // dialog's own key handling.
      Field channelsField = GuiModularGear.class.getDeclaredField("channels");
      channelsField.setAccessible(true);
      GuiTextField channels = (GuiTextField) channelsField.get(gui);
      channels.setFocused(true);
      channels.setText("");
      gui.keyTyped('7', 0);
      next(3);
      return false;
    }
    if (stage == 3) {
      // Returns false until channel 7 reaches the server, then requires the saved tag to keep the
      // raw fields and no version tag.
      boolean ready = mc.getIntegratedServer().addScheduledTask(() -> {
        GearTileEntity tile = arm(actor(mc).world);
        NBTTagCompound saved = tile.writeToNBT(new NBTTagCompound());
        if (tile.getRedstoneChannels().first() != 7) return false;
        need(!saved.hasKey("ArmLandingAnglesVersion")
            && saved.getDouble("ArmStartAngle") == 45
            && saved.getDouble("ArmActiveAngle") == 135,
            "non-angle actual C2S retains ignored raw fields/absence");
        return true;
      }).get();
      if (!ready) return false;
      // Option 20, then the End slider to 0.
      click(20);
      // The first angle edit is expected to set the version tag to 1 and start to 0, as stage 4
      // checks.
      angle(13, 0);
      next(4);
      return false;
    }
    if (stage == 4) {
      boolean ready = mc.getIntegratedServer().addScheduledTask(() -> {
        GearTileEntity tile = arm(actor(mc).world);
        return tile.landingAnglesVersion() == 1 && tile.startAngle() == 0
            && tile.configuredEndAngle() == 0;
      }).get();
      // Also waits for the client's copy of the tile, so the Start slider is moved against synced
      // state.
      if (ready && arm(mc.world).configuredEndAngle() == 0) {
        angle(16, 45);
        next(5);
      }
      return false;
    }
    if (stage == 5) {
      boolean ready = mc.getIntegratedServer().addScheduledTask(() -> {
        GearTileEntity tile = arm(actor(mc).world);
        // Waits until the arm is at progress 1 with target set and start 45 before asserting.
        if (tile.progress() != 1 || !tile.target()) return false;
        if (tile.physicalStartAngle() != 45 || tile.configuredEndAngle() != 0) return false;
        // With Start 45 and End 0, End 0 must be the only safe target and the arm must not count
        // as deployed.
        need(!tile.landingDeployed() && !tile.landingEndpoints().nativeAt(1)
            && tile.landingEndpoints().uprightAt(0) && tile.taxiSafeTarget() == 0,
            "actual Start45 invalid/End0 sole safe native support");
        need(actor(mc).world.getBlockState(ROOT.up()).getBlock() == Blocks.STONE
            && actor(mc).world.getBlockState(ROOT.down(3)).getBlock() == Blocks.STONE,
            "mount/ground preserved");
        return true;
      }).get();
      if (!ready) return false;
      mc.player.closeScreen();
      // Empties the hand on the server so stage 6's use is a plain use rather than a configurizer
      // use.
      mc.getIntegratedServer().addScheduledTask(() -> {
        actor(mc).setHeldItem(EnumHand.MAIN_HAND, ItemStack.EMPTY);
        actor(mc).inventoryContainer.detectAndSendChanges();
        return null;
      }).get();
      next(6);
      return false;
    }
    if (stage == 6) {
      // Waits for the empty hand and closed screen to reach the client.
      if (!mc.player.getHeldItemMainhand().isEmpty() || mc.currentScreen != null) return false;
      mc.player.connection.sendPacket(new CPacketPlayerTryUseItemOnBlock(ROOT, EnumFacing.EAST,
          EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
      next(7);
      return false;
    }
    if (stage == 7) {
      boolean ready = mc.getIntegratedServer().addScheduledTask(() -> {
        World world = actor(mc).world;
        GearTileEntity tile = arm(world);
        // Waits for the stroke to reach progress 0 with target cleared.
        if (tile.progress() != 0 || tile.target()) return false;
        need(tile.landingDeployed() && tile.taxiSafeTarget() == 0,
            "ordinary landing stroke settles valid phase0 support");
        GearGeometry.LandingContact contact = GearGeometry.landingContact(tile, ROOT.down(2));
        // The contact height must match the plate's y and the plate's vehicle bottom within 1e-8.
        need(contact != null && Math.abs(contact.y - (ROOT.getY() - 2)) < 1.0e-8
            && Math.abs(GearRegistry.LANDING_PLATE.vehicleBottomY(world, ROOT.down(2))
            - contact.y) < 1.0e-8,
            "actual authored contact agrees with support admission");
        // A write/read round trip, with the operator set again, must keep progress 0, deployed
        // state and version 1.
        NBTTagCompound saved = tile.writeToNBT(new NBTTagCompound());
        tile.readFromNBT(saved);
        tile.operator(actor(mc));
        need(tile.progress() == 0 && tile.landingDeployed() && tile.landingAnglesVersion() == 1,
            "phase0-only endpoint survives saved reload");
        actor(mc).setHeldItem(EnumHand.MAIN_HAND,
            new ItemStack(ModItems.CONFIGURIZER));
        actor(mc).inventoryContainer.detectAndSendChanges();
        return true;
      }).get();
      if (!ready) return false;
      next(8);
      return false;
    }
    if (stage == 8) {
      // Waits until the configurizer is back in the client's hand before reopening the dialog.
      if (mc.player.getHeldItemMainhand().getItem() != ModItems.CONFIGURIZER) return false;
      mc.player.connection.sendPacket(new CPacketPlayerTryUseItemOnBlock(ROOT, EnumFacing.EAST,
          EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
      next(9);
      return false;
    }
    if (stage == 9) {
      if (!(mc.currentScreen instanceof GuiModularGear)) return false;
      gui = (GuiModularGear) mc.currentScreen;
      // Stage 10 then waits for progress 1, target set and start 45.
      click(2);
      next(10);
      return false;
    }
    if (stage == 10) {
      boolean ready = mc.getIntegratedServer().addScheduledTask(() -> {
        GearTileEntity tile = arm(actor(mc).world);
        return tile.progress() == 1 && tile.target() && tile.physicalStartAngle() == 45;
      }).get();
      if (ready && button(13).enabled) {
        // angle throws if the slider is hidden or disabled, so stage 10 checks enabled first.
        angle(13, 135); // End135 is expected to be refused.
        next(11);
      }
      return false;
    }
    // The 15-tick wait gives the refused request time to reach the server and return.
    if (stage == 11 && ticks - started >= 15) {
      boolean ready = mc.getIntegratedServer().addScheduledTask(() -> {
        GearTileEntity tile = arm(actor(mc).world);
        need(tile.configuredEndAngle() == 0 && tile.physicalStartAngle() == 45
            && tile.progress() == 1, "two-invalid-endpoint selection refused without pose change");
        return true;
      }).get();
      // The client label must still show 0 after the refusal.
      if (!ready || !button(13).displayString.contains("0")) return false;
      capture(mc, "configured");
      mc.player.closeScreen();
      // Further calls return true at once.
      complete = true;
      System.out.println("[gearworks][reprolab] arm-live PASS landing-angles checks=" + checks
          + " ordinary-player-dialog/C2S/legacy0-90/start-adjustment/phase0-only-support/reload/refusal");
      return true;
    }
    // Reached when a stage is still waiting, including stage 11 before its 15 ticks have passed.
    return false;
  }
}
