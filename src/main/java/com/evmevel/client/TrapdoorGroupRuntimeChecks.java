/*
 * Runs in-game checks of programmable trapdoor groups in three phases. run places rows of
 * trapdoors along two axes at widths 3, 5 and 7, under every position and sliding setting. For
 * each row it checks group size, centre split, travel, collision, ray selection, facing per
 * cardinal mode and a save/load round trip. rendered and tick reuse the last row run builds, which
 * is the width-7 row along SOUTH, through its middle tile three cells from BASE. tick is a staged
 * state machine called repeatedly, sharing uiStage and uiTicks, that drives the real dialog and
 * compares the server-side opening after each click.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.OffsetTrapdoorInteractions;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.ui.TrapdoorOptions;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class TrapdoorGroupRuntimeChecks {
  /**
   * Fixed origin for every row; the clearing box in run spans -2 to +9 around it, enough for a
   * width-7 row with margin.
   */
  static final BlockPos BASE = new BlockPos(8, 105, 8);
  /**
   * Current step of tick, 0 through 5, kept across calls.
   */
  private static int uiStage;
  /**
   * Calls since the last reset; need fails once it reaches 300, and each click resets it so the
   * 15-call settle wait restarts.
   */
  private static int uiTicks;

  /**
   * Every failure is an IllegalStateException with a common prefix, so one bad configuration stops
   * the whole check.
   */
  private static void need(boolean ok, String why) {
    if (!ok) throw new IllegalStateException("trapdoor-groups: " + why);
  }

  /**
   * Saves the held stack, yaw and the sneak flag first so the finally block can restore them even
   * when a check throws.
   */
  static void run(World world, EntityPlayer player) {
    ItemStack held = player.func_184614_ca();
    float yaw = player.field_70177_z;
    boolean sneak = player.func_70093_af();
    try {
      player.func_70095_a(false);
      // 2 axes × 3 widths × 3 positions × 2 sliding values gives 36 configurations, each rebuilt
      // from an empty area.
      for (EnumFacing along : new EnumFacing[] {EnumFacing.EAST, EnumFacing.SOUTH})
        for (int width : new int[] {3, 5, 7})
          for (int position : new int[] {0, 1, 2})
            for (boolean sliding : new boolean[] {false, true}) {
              // Clears the previous configuration first, so new placements cannot join leaves left
              // from an earlier row.
              for (BlockPos at :
                  BlockPos.func_177980_a(
                      BASE.func_177982_a(-2, -2, -2), BASE.func_177982_a(9, 3, 9))) {
                world.func_175698_g(at);
              }
              TileEntityProgrammableTrapdoor[] leaves =
                  new TileEntityProgrammableTrapdoor[width];
              // Yaw comes from the direction opposite to along, so every placement in a row is
              // made with the same player orientation.
              player.field_70177_z = along.func_176734_d().func_185119_l();
              for (int i = 0; i < width; i++) {
                BlockPos at = BASE.func_177967_a(along, i);
                // A support block goes under each cell because placement clicks that support's top
                // face.
                world.func_180501_a(
                    at.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                // The settings travel in BlockEntityTag, so every placed tile starts with housing
                // 4, the loop's position and sliding values and trigger 0.
                NBTTagCompound settings = new NBTTagCompound();
                settings.func_74768_a("housingTexture", 4);
                settings.func_74768_a("TrapdoorPosition", position);
                settings.func_74757_a("TrapdoorSliding", sliding);
                settings.func_74768_a("TrapdoorTrigger", 0);
                ItemStack stack =
                    new ItemStack(ModBlocks.PROGRAMMABLE_TRAPDOOR, 2);
                stack.func_77983_a("BlockEntityTag", settings);
                player.func_184611_a(EnumHand.MAIN_HAND, stack);
                // The hit point 0.5, 1, 0.5 on the UP face is the top centre of the support, so
                // the new block lands at the cell itself.
                need(
                    stack.func_77973_b()
                            .func_180614_a(
                                player,
                                world,
                                at.func_177977_b(),
                                EnumHand.MAIN_HAND,
                                EnumFacing.UP,
                                0.5F,
                                1F,
                                0.5F)
                        == EnumActionResult.SUCCESS,
                    "ordinary supported placement member=" + i);
                // The cast assumes placement left a programmable trapdoor tile at the cell;
                // anything else throws ClassCastException.
                leaves[i] = (TileEntityProgrammableTrapdoor) world.func_175625_s(at);
              }
              // Integer division picks the middle index: 3 gives 1, 5 gives 2, 7 gives 3.
              TileEntityProgrammableTrapdoor center = leaves[width / 2];
              need(center.group().size() == width, "actual placement joins all three");
              // Mode 0 is the setting whose saved tag must report TrapdoorCenterSplit, matching
              // the dialog's "Center split" caption checked in tick.
              center.setGroupOpening(0);
              need(
                  center.func_189515_b(new NBTTagCompound())
                      .func_74767_n("TrapdoorCenterSplit"),
                  "odd middle cell contains two geometric half-leaves");
              // Expected travel is half the span minus 0.0625: width 3 gives 1.4375, width 7 gives
              // 3.4375, compared within 1e-9.
              for (TileEntityProgrammableTrapdoor leaf : leaves) {
                need(
                    Math.abs(leaf.motionTravel() - (width / 2.0 - 0.0625)) < 1.0E-9,
                    "all split leaves use exactly half the group span");
              }
              center.requestOpen(true);
              // The shaft is built on the middle cell; once the group is open, no collision box
              // may intersect it.
              AxisAlignedBB shaft =
                  new AxisAlignedBB(BASE.func_177967_a(along, width / 2))
                      .func_186664_h(0.25D)
                      .func_72321_a(0D, 3D, 0D);
              need(
                  world.func_184144_a(null, shaft).isEmpty(),
                  "open centre has no phantom full-cell collision axis=" + along
                      + " position=" + position + " sliding=" + sliding + " shaft=" + shaft
                      + " hits=" + world.func_184144_a(null, shaft));
              // A vertical ray from 4 blocks above the middle cell's centre down to its base must
              // select nothing.
              Vec3d top =
                  new Vec3d(BASE.func_177967_a(along, width / 2)).func_72441_c(0.5D, 4D, 0.5D);
              Vec3d bottom = top.func_72441_c(0D, -4D, 0D);
              need(
                  OffsetTrapdoorInteractions.trace(world, top, bottom) == null,
                  "open centre has no phantom selected leaf");
              // The first split box is one moved half; its centre becomes the probe for the checks
              // that follow.
              AxisAlignedBB moved =
                  BlockProgrammableTrapdoor.splitBoxes(
                          world.func_180495_p(center.func_174877_v()), center)
                      .get(0);
              Vec3d physical =
                  new Vec3d(
                      (moved.field_72340_a + moved.field_72336_d) / 2D,
                      (moved.field_72338_b + moved.field_72337_e) / 2D,
                      (moved.field_72339_c + moved.field_72334_f) / 2D);
              // A cube 0.004 wide around that centre must hit some collision box, proving the
              // moved half is still solid.
              AxisAlignedBB touch =
                  new AxisAlignedBB(
                      physical.field_72450_a - 0.002D,
                      physical.field_72448_b - 0.002D,
                      physical.field_72449_c - 0.002D,
                      physical.field_72450_a + 0.002D,
                      physical.field_72448_b + 0.002D,
                      physical.field_72449_c + 0.002D);
              need(
                  !world.func_184144_a(null, touch).isEmpty(),
                  "distant moved half remains physical width=" + width + " along="
                      + along + " position=" + position + " sliding=" + sliding);
              // Sliding halves are probed with a vertical ray 0.5 above to 0.5 below; rotating
              // halves with a horizontal ray ±0.5 along the row axis. Either way the ray crosses
              // the probe centre and must report the middle tile's position.
              Vec3d a =
                  sliding
                      ? physical.func_72441_c(0D, 0.5D, 0D)
                      : physical.func_72441_c(
                          along.func_82601_c() * 0.5D, 0D, along.func_82599_e() * 0.5D);
              Vec3d b =
                  sliding
                      ? physical.func_72441_c(0D, -0.5D, 0D)
                      : physical.func_72441_c(
                          -along.func_82601_c() * 0.5D, 0D, -along.func_82599_e() * 0.5D);
              RayTraceResult selected = OffsetTrapdoorInteractions.trace(world, a, b);
              need(
                  selected != null && selected.func_178782_a().equals(center.func_174877_v()),
                  "distant moved half remains selectable width=" + width + " along="
                      + along + " position=" + position + " sliding=" + sliding);
              // Modes 3, 4, 5 and 6 map to NORTH, EAST, SOUTH and WEST, and every leaf's state
              // property must match, not just the centre.
              for (int mode : new int[] {3, 4, 5, 6}) {
                center.setGroupOpening(mode);
                need(center.groupOpening() == mode, "cardinal choice publishes mode=" + mode);
                EnumFacing expected =
                    mode == 3
                        ? EnumFacing.NORTH
                        : mode == 4
                            ? EnumFacing.EAST
                            : mode == 5 ? EnumFacing.SOUTH : EnumFacing.WEST;
                for (TileEntityProgrammableTrapdoor leaf : leaves) {
                  need(
                      world.func_180495_p(leaf.func_174877_v())
                              .func_177229_b(BlockProgrammableTrapdoor.field_176284_a)
                          == expected,
                      "every leaf uses requested cardinal edge");
                }
              }
              // Split mode is restored and the group reopened before saving, so the round trip
              // checks the split state.
              center.setGroupOpening(0);
              center.requestOpen(true);
              for (TileEntityProgrammableTrapdoor leaf : leaves) {
                // Writing each leaf's tag and reading it back stands in for a world reload;
                // afterwards the centre must still report split and mode 0.
                NBTTagCompound saved = leaf.func_189515_b(new NBTTagCompound());
                leaf.func_145839_a(saved);
              }
              need(
                  center.func_189515_b(new NBTTagCompound())
                          .func_74767_n("TrapdoorCenterSplit")
                      && center.groupOpening() == 0,
                  "geometric split survives saved world data");
            }
    } finally {
      // Runs even when need throws, so a failed check does not leave the player altered.
      player.field_70177_z = yaw;
      player.func_70095_a(sneak);
      player.func_184611_a(EnumHand.MAIN_HAND, held);
    }
    // Reached only after all 36 configurations pass.
    System.out.println(
        "[evmevel] trapdoor-groups PASS actual placement axes=2 widths=3/5/7 positions=3 rotating/sliding true centre/cardinal directions/saved geometry/ray clearance");
  }

  /**
   * Depends on run's final row being present on the client; the tile three cells from BASE is that
   * row's middle leaf.
   */
  static void rendered(Minecraft mc) {
    TileEntityProgrammableTrapdoor leaf =
        (TileEntityProgrammableTrapdoor)
            mc.field_71441_e.func_175625_s(BASE.func_177970_e(3));
    need(
        leaf != null
            && leaf.func_189515_b(new NBTTagCompound()).func_74767_n("TrapdoorCenterSplit"),
        "client sees the split middle tile");
    BufferBuilder buffer = new BufferBuilder(8192);
    buffer.func_181668_a(
        org.lwjgl.opengl.GL11.GL_QUADS, BlockSurfaceFormat.get());
    TextureAtlasSprite sprite =
        mc.func_147117_R()
            .func_110572_b(
                ScreenHousingTextures.fullTexture(leaf.getHousingTexture()));
    // Draws the leaf into the local buffer rather than the world, so the vertices can be read back
    // directly.
    TEProgrammableTrapdoor.drawConfiguredLeaf(
        buffer,
        sprite,
        leaf,
        mc.field_71441_e.func_180495_p(leaf.func_174877_v()),
        0.5D,
        15728800);
    buffer.func_178977_d();
    // 48 vertices is twelve quads; fewer means the renderer did not emit both halves.
    need(buffer.func_178989_h() >= 48, "both moving half-leaves reach the real renderer");
    ByteBuffer bytes = buffer.func_178966_f();
    // Stride is the byte size of one vertex in the format passed to the buffer above, used to step
    // from vertex to vertex.
    int stride = buffer.func_178973_g().func_177338_f();
    double low = Double.POSITIVE_INFINITY;
    double high = Double.NEGATIVE_INFINITY;
    // The z coordinate is the third float of each vertex.
    for (int i = 0; i < buffer.func_178989_h(); i++) {
      double z = bytes.getFloat(i * stride + 8);
      low = Math.min(low, z);
      high = Math.max(high, z);
    }
    // The cell's middle is z 0.5, so geometry below 0.4 and above 0.6 shows the two halves moved
    // apart in opposite directions.
    need(low < 0.4D && high > 0.6D, "half-open rendered halves separate in opposite directions");
    System.out.println(
        "[evmevel] trapdoor-groups-render PASS synchronized middle cell emits both opposed half-leaves");
  }

  // Stages: 0 prepares the player, 1 waits for sync and opens the dialog,
  // 2 clicks Opening, 3..5 check each transmitted choice.
  static boolean tick(Minecraft mc, File output) throws Exception {
    // Each call counts toward the limit, and the message dumps the client state that stage 1 waits
    // for.
    need(
        ++uiTicks < 300,
        "dialog packet timeout stage="
            + uiStage
            + " mode="
            + mc.field_71442_b.func_178889_l()
            + " slot="
            + mc.field_71439_g.field_71071_by.field_70461_c
            + " held="
            + mc.field_71439_g.func_184614_ca()
            + " position="
            + mc.field_71439_g.func_180425_c()
            + " flying="
            + mc.field_71439_g.field_71075_bZ.field_75100_b
            + " screen="
            + mc.field_71462_r);
    // Before the dialog stage, any open screen is closed so the screen seen later is the one
    // opened here.
    if (uiStage < 2 && mc.field_71462_r != null) mc.func_147108_a(null);
    if (uiStage == 0) {
      // The lambda is handed to the integrated server and get() blocks until it finishes, so the
      // player changes are done before uiStage advances. It assumes the first listed player is the
      // one being tested.
      mc.func_71401_C()
          .func_175586_a(
              (() -> {
                EntityPlayerMP player =
                    mc.func_71401_C()
                        .func_184103_al()
                        .func_181057_v()
                        .get(0);
                player.func_71033_a(GameType.CREATIVE);
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71071_by.field_70461_c = 0;
                player.field_71135_a.func_147359_a(
                    new SPacketHeldItemChange(0));
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                player.field_71069_bz.func_75142_b();
                // Passes coordinates offset 3, 1, 3 from BASE with both angles 0.
                player.field_71135_a.func_147364_a(
                    BASE.func_177958_n() + 3,
                    BASE.func_177956_o() + 1,
                    BASE.func_177952_p() + 3,
                    0F,
                    0F);
                return null;
              }))
          .get();
      uiStage = 1;
      return false;
    }
    if (uiStage == 1) {
      // Returns false and retries on the next call until the client reflects each server-side
      // change made in stage 0.
      if (!(mc.field_71442_b.func_178889_l() == GameType.CREATIVE
          && mc.field_71439_g.field_71075_bZ.field_75100_b
          && mc.field_71439_g.field_71071_by.field_70461_c == 0
          && mc.field_71439_g.func_184614_ca().func_190926_b()
          && !(mc.field_71439_g.func_174818_b(BASE) > 64D))) return false;
      TileEntity observed = mc.field_71441_e.func_175625_s(BASE.func_177970_e(3));
      // Also waits until the middle tile and its split flag have reached the client, because
      // rendered needs them.
      if (!(observed instanceof TileEntityProgrammableTrapdoor
          && ((TileEntityProgrammableTrapdoor) observed)
              .func_189515_b(new NBTTagCompound())
              .func_74767_n("TrapdoorCenterSplit"))) return false;
      rendered(mc);
      mc.func_71401_C()
          .func_175586_a(
              (() -> {
                EntityPlayerMP player =
                    mc.func_71401_C()
                        .func_184103_al()
                        .func_181057_v()
                        .get(0);
                // Opens GUI id 9 for the middle tile, at z + 3 from BASE.
                player.openGui(
                    EvmeVel.instance,
                    9,
                    player.field_70170_p,
                    BASE.func_177958_n(),
                    BASE.func_177956_o(),
                    BASE.func_177952_p() + 3);
                return null;
              }))
          .get();
      uiStage = 2;
      return false;
    }
    if (!(mc.field_71462_r instanceof GuiProgrammableTrapdoor)) return false;
    GuiProgrammableTrapdoor gui = (GuiProgrammableTrapdoor) mc.field_71462_r;
    // The button list is read by reflection, with both field names given for lookup.
    List<GuiButton> buttons =
        ReflectionHelper.getPrivateValue(
            GuiScreen.class, gui, "buttonList", "field_146292_n");
    GuiButton opening =
        buttons.stream()
            .filter(button -> button.field_146127_k == 11)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("joined Opening control missing"));
    if (uiStage == 2) {
      // Before any click the group is in mode 0, so the caption must read centre split.
      need(opening.field_146126_j.equals("Opening: Center split"), "loaded centre caption");
      // Press and release 6 pixels inside the button with mouse button 0. Stage 3 then expects
      // mode 3 (0 steps to 3); stage 4, after button 1, expects 0 (reverse); stage 5, after
      // another button-1 click, expects 6 (wrap back from 0).
      gui.func_73864_a(opening.field_146128_h + 6, opening.field_146129_i + 6, 0);
      gui.func_146286_b(opening.field_146128_h + 6, opening.field_146129_i + 6, 0);
      uiStage = 3;
      uiTicks = 0;
      return false;
    }
    // Allows 15 calls after each click for the packet to reach the server before its value is
    // read.
    if (uiTicks < 15) return false;
    int expected = uiStage == 3 ? 3 : uiStage == 4 ? 0 : 6;
    // Reads the opening from server world 0 on the server thread, so the value is what the
    // dialog's packet actually stored.
    int actual =
        mc.func_71401_C()
            .func_175586_a(
                () ->
                    ((TileEntityProgrammableTrapdoor)
                            mc.func_71401_C()
                                .func_71218_a(0)
                                .func_175625_s(BASE.func_177970_e(3)))
                        .groupOpening())
            .get();
    need(actual == expected, "actual dialog packet opening=" + actual + " expected=" + expected);
    need(
        opening.field_146126_j.equals(
            TrapdoorOptions.groupOpeningLabel(expected)),
        "cardinal label matches transmitted option");
    // Stages 3 and 4 click with button 1 and advance; stage 5 falls through to finish.
    if (uiStage < 5) {
      gui.func_73864_a(opening.field_146128_h + 6, opening.field_146129_i + 6, 1);
      gui.func_146286_b(opening.field_146128_h + 6, opening.field_146129_i + 6, 1);
      uiStage++;
      uiTicks = 0;
      return false;
    }
    // Saves a 480×320 capture of the dialog to the output directory, then closes it and returns
    // true to end the sequence.
    ImageIO.write(
        DialogRenderCapture.image(mc, gui, 480, 320),
        "png",
        new File(output, "trapdoor-cardinal-dialog.png"));
    mc.func_147108_a(null);
    System.out.println(
        "[evmevel] trapdoor-groups-dialog PASS real Opening button, cardinal packet, right-click previous and reverse wrap");
    return true;
  }
}
