/*
 * Drives the real Duplifier item, its dialog and server-side gameplay through the integrated
 * client and server, one step per call of tick. Every 20th call advances a static phase counter.
 * Phase 0 gives the server player a fresh Duplifier in creative mode, and phase 1 waits for the
 * client to see it and then uses the item. Phases 2 to 6 click dialog toggles, save screenshots
 * and check that the flags round-trip through the server and a reopened dialog. Phase 7 runs the
 * world, join, segmented-undo and crafting checks. Server work is queued with server() and waited
 * on, and any failed require throws IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.DuplifierConnectedApply;
import com.evmevel.items.DuplifierUndo;
import com.evmevel.items.ItemDuplifier;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.ui.CopifierDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Uses the real registered item/container/GUI and committed server-side gameplay. */
final class DuplifierDirectionLiveChecks {
  /**
   * Counts every call of tick across the whole run; it is never reset, so the timeout in phase 1
   * measures from the first call.
   */
  private static int ticks;
  /**
   * Current step of the scripted sequence, from 0 to 7; phases 2 to 6 share the increment at the
   * end of tick.
   */
  private static int phase;

  /**
   * Returns true only once phase 7 has passed, and false while work remains; a failed check
   * surfaces as an exception rather than false.
   */
  static boolean tick(Minecraft mc, File output) throws Exception {
    mc.field_71474_y.field_82881_y = false;
    // Only every 20th call does work: with the pre-increment, phase 0 runs at tick 20, phase 1 at
    // tick 40 and so on. This gives packets and screens time to settle between steps.
    if (++ticks % 20 != 0) return false;
    if (phase == 0) {
      mc.field_71439_g.func_71053_j();
      mc.field_71442_b.func_78746_a(GameType.CREATIVE);
      // The lambda runs on the server thread and server() blocks until it completes, so the next
      // phase only has to wait for the client to sync.
      server(mc, () -> {
        EntityPlayerMP p = player(mc);
        p.field_71134_c.func_73076_a(GameType.CREATIVE);
        p.field_71071_by.field_70461_c = 0;
        p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.DUPLIFIER));
        p.field_71075_bZ.field_75100_b = true;
        p.func_71016_p();
        p.field_71135_a.func_147364_a(240.5, 91, 243, 180, 0);
        p.field_71069_bz.func_75142_b();
      });
      phase++;
      return false;
    }
    if (phase == 1) {
      // Creative mode, hotbar slot 0 and a held Duplifier must all be visible on the client before
      // the item is used; otherwise the dialog would open with stale client data.
      boolean ready = mc.field_71439_g.func_184812_l_()
          && mc.field_71439_g.field_71071_by.field_70461_c == 0
          && mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.DUPLIFIER;
      if (!ready) {
        // Not-ready checks at ticks 40 through 220 just retry; at tick 240 the require fails and
        // reports the client's mode, slot and held stack.
        require(ticks < 240, "sync phase=" + phase
            + " mode=" + mc.field_71442_b.func_178889_l()
            + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
            + " held=" + mc.field_71439_g.func_184614_ca());
        return false;
      }
      // Uses the held item through the client controller, the same path a player's right click
      // takes; the next phase expects this to have opened GuiDuplifier.
      mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND);
      phase++;
      return false;
    }
    // Every phase from 2 onward needs the dialog on screen, including phase 6 after the
    // close-and-reopen in phase 5.
    require(mc.field_71462_r instanceof GuiDuplifier, "dialog did not open phase=" + phase);
    GuiDuplifier gui = (GuiDuplifier) mc.field_71462_r;
    if (phase == 2) {
      require(!DuplifierApplyOptions.ignoreDirectionality(
          mc.field_71439_g.func_184614_ca()), "new tool defaults");
      // Button 95 is clicked with mouse button 1 to exercise the reverse click; phase 3 then
      // expects the connected, respect-joins and ignore-direction flags all set on the server.
      click(gui, 98, 0); click(gui, 95, 1); click(gui, 96, 0);
    }
    if (phase == 3) {
      check(mc, true);
      DuplifierRuntimeChecks.checkDialog(gui);
      // The button whose id equals the page index is handed to the screen's button handler to
      // switch pages, so each page's layout is checked and captured.
      for (int page = 0; page < DuplifierApplyOptions.PAGES.length; page++) {
        gui.func_146284_a(button(gui, page));
        GuiButton left = button(gui, 98), right = button(gui, 95);
        // The two top toggles must sit on one row with equal widths and a gap of at least 8
        // pixels. For example, a left button at x=10 and width 100 needs the right one at x of at
        // least 118.
        require(left.field_146129_i == right.field_146129_i
            && right.field_146128_h >= left.field_146128_h + left.field_146120_f + 8
            && left.field_146120_f == right.field_146120_f, "top toggles are not spaced columns");
        // Label width must leave 12 pixels of the button width free, so a 100-wide button allows
        // at most 88 pixels of text.
        require(mc.field_71466_p.func_78256_a(left.field_146126_j) <= left.field_146120_f - 12
            && mc.field_71466_p.func_78256_a(right.field_146126_j) <= right.field_146120_f - 12,
            "top toggle text clipped");
        snapshot(mc, gui, output, "duplifier-direction-page-" + page);
      }
      for (int id : new int[] { 98, 95, 96 }) {
        GuiButton hover = button(gui, id);
        require(!CopifierDialog.tooltip(id).isEmpty(), "selection option help " + id);
        // The mouse is placed at the button's horizontal centre, 7 pixels below its top edge, so
        // the dialog draws that button's hover tooltip into the capture.
        snapshotAt(mc, gui, output, "copifier-tooltip-" + id,
            hover.field_146128_h + hover.field_146120_f / 2, hover.field_146129_i + 7);
      }
    }
    // Confirms the flags are still set on the server, then reverse-clicks button 96, which phase 5
    // expects to have cleared ignore-direction.
    if (phase == 4) { check(mc, true); click(gui, 96, 1); }
    if (phase == 5) {
      check(mc, false);
      // Closing and using the item again makes the dialog rebuild from the tool's stored state,
      // which tests persistence rather than in-memory state.
      mc.field_71439_g.func_71053_j();
      mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND);
    }
    if (phase == 6) {
      require(button(gui, 96).field_146126_j.endsWith("Off"), "reopened direction option lost state");
      snapshot(mc, gui, output, "duplifier-direction-off");
      // A second reverse click flips the option back, so phase 7 sees ignore-direction true again.
      click(gui, 96, 1);
    }
    if (phase == 7) {
      check(mc, true);
      mc.field_71439_g.func_71053_j();
      // All server-side scenarios run in one task, in order, on the server thread; the mask checks
      // run afterwards on the calling thread.
      server(mc, () -> {
        DuplifierRuntimeChecks.run(player(mc));
        worldChecks(player(mc));
        respectJoins(player(mc));
        segmentedUndo(player(mc));
        crafting(player(mc));
      });
      DuplifierMaskRuntimeChecks.run();
      System.out.println("[evmevel][reprolab] duplifier-direction-live PASS real item "
          + "opening held/container packets toggle persistence reverse clicks five rendered "
          + "pages cube/slab/stairs strict/ignored mounting data undo adjacent connected "
          + "regressions");
      return true;
    }
    // Phases 2 to 6 fall through to this increment, so each gets exactly one 20-tick step.
    phase++;
    return false;
  }

  /**
   * Places six programmable blocks around root with different join policies. It checks that
   * respecting joins limits a connected apply to the clicked group, while turning the option off
   * restores the whole-region count of six.
   */
  private static void respectJoins(EntityPlayerMP player) {
    World world = player.field_70170_p;
    BlockPos root = new BlockPos(256, 100, 256);
    BlockPos[] cells = {
        root, root.func_177974_f(), root.func_177965_g(2),
        root.func_177968_d(), root.func_177976_e(),
        root.func_177974_f().func_177968_d()
    };
    try {
      for (BlockPos pos : cells) {
        world.func_180501_a(pos, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 2);
        ((TileEntityAnimatedScreenSelector) world.func_175625_s(pos)).setMainTextureLayout(0);
      }
      ((TileEntityAnimatedScreenSelector) world.func_175625_s(root))
          .setTextureJoin(new TextureJoinSettings(5, 2));
      ((TileEntityAnimatedScreenSelector) world.func_175625_s(root.func_177976_e()))
          .setTextureJoin(new TextureJoinSettings(0, 0));
      ItemStack tool = new ItemStack(ModItems.DUPLIFIER);
      NBTTagCompound source = ProgrammableSettings.capture(world, root);
      long[] mask = DuplifierApplyOptions.maskWords(tool);
      // With the default mask, the selected settings contain texture_join_policy as a compound tag
      // (NBT type id 10).
      require(DuplifierApplyOptions.selected(source, mask)
          .func_150297_b("texture_join_policy", 10),
          "cube copy retains default/enabled join policy without legacy boolean");
      // Clears the mask bit of the option keyed "join": option i lives in word i/64 at bit i%64,
      // so i=70 clears bit 6 of word 1.
      for (int i = 0; i < DuplifierApplyOptions.OPTIONS.length; i++) {
        if (DuplifierApplyOptions.OPTIONS[i].key.equals("join")) {
          mask[i / 64] &= ~(1L << (i % 64));
        }
      }
      require(!DuplifierApplyOptions.selected(source, mask).func_74764_b("texture_join_policy"),
          "disabled Join omits policy");
      NBTTagCompound copied = new NBTTagCompound();
      copied.func_74768_a("wall_texture", 14);
      tool.func_77983_a("DuplifierSettings", copied);
      DuplifierApplyOptions.setConnected(tool, true);
      DuplifierApplyOptions.setRespectJoins(tool, true);
      // Only root and the cells from func_177974_f() and func_177965_g(2) may be counted, even
      // though the others hold the same texture.
      require(DuplifierConnectedApply.apply(world, root, tool, player, EnumFacing.UP) == 3,
          "respect joins copies only clicked directional group including different neighbour policy");
      for (BlockPos pos : cells) {
        // Cells in the clicked group must now carry housing texture 14; every other cell must
        // still be 0.
        require(((TileEntityAnimatedScreenSelector) world.func_175625_s(pos)).getHousingTexture()
            == (pos.equals(root) || pos.equals(root.func_177974_f())
            || pos.equals(root.func_177965_g(2)) ? 14 : 0),
            "separate same-texture group untouched " + pos);
      }
      // Round-trips the tool through NBT into a separate stack. Clearing the copy state on that
      // stack must keep the respect flag and leave the original tool's copy intact.
      ItemStack saved = new ItemStack(tool.func_77955_b(new NBTTagCompound()).func_74737_b());
      require(DuplifierApplyOptions.respectJoins(saved), "respect joins survives save");
      ItemDuplifier.clearCopyState(saved);
      require(DuplifierApplyOptions.respectJoins(saved), "clear copy retains respect flag");
      require(ItemDuplifier.hasCopy(tool), "saved-item clear does not alias original tool");
      // Each cell is removed and placed again, then its texture, layout and join policy are reset,
      // so the legacy run starts from uniform blocks.
      for (BlockPos pos : cells) {
        world.func_175698_g(pos);
        world.func_180501_a(pos, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 2);
        TileEntityAnimatedScreenSelector tile =
            (TileEntityAnimatedScreenSelector) world.func_175625_s(pos);
        tile.setHousingTexture(0);
        tile.setMainTextureLayout(0);
        tile.setTextureJoin(TextureJoinSettings.DEFAULT);
      }
      DuplifierApplyOptions.setRespectJoins(tool, false);
      int legacy = DuplifierConnectedApply.apply(world, root, tool, player, EnumFacing.UP);
      require(legacy == cells.length, "disabled option retains legacy corner and edge region count=" + legacy);
      System.out.println("[evmevel][reprolab] duplifier-respect-joins PASS "
          + "directional-group=3 legacy-region=6 legacy-parity-All/different-neighbour-"
          + "policy/explicit-off/saved-clear");
    } finally {
      // Removes the test blocks even when a require throws midway.
      for (BlockPos pos : cells) world.func_175698_g(pos);
    }
  }

  /**
   * Crafts with the real player container: a tool holding wall_texture 7 plus an extra PrivateTool
   * tag sits beside 17 programmable blocks. A pickup and then a quick-move must each consume
   * sources while the tool's full NBT stays unchanged.
   */
  private static void crafting(EntityPlayerMP player) {
    // Empties the inventory and the cursor stack so the later totals only count crafted output.
    player.field_71071_by.func_174888_l();
    player.field_71071_by.func_70437_b(ItemStack.field_190927_a);
    ContainerPlayer container = (ContainerPlayer) player.field_71069_bz;
    ItemStack tool = new ItemStack(ModItems.DUPLIFIER);
    NBTTagCompound values = new NBTTagCompound();
    values.func_74768_a("wall_texture", 7);
    tool.func_77983_a("DuplifierSettings", values);
    tool.func_77983_a("PrivateTool", new NBTTagString("retained"));
    NBTTagCompound original = tool.func_77955_b(new NBTTagCompound());
    container.field_75181_e.func_70299_a(0, tool);
    container.field_75181_e.func_70299_a(
        1, new ItemStack(ModBlocks.PROGRAMMABLE_BLOCK, 17));
    require(!container.field_75179_f.func_70301_a(0).func_190926_b(),
        "registered copied-settings recipe result");
    // Slot 0 of the player container is the crafting result, so a pickup crafts once and leaves
    // the single output on the cursor.
    container.func_184996_a(0, 0, ClickType.PICKUP, player);
    require(player.field_71071_by.func_70445_o().func_190916_E() == 1
        && container.field_75181_e.func_70301_a(1).func_190916_E() == 16,
        "ordinary crafting consumes one source");
    require(original.equals(container.field_75181_e.func_70301_a(0)
        .func_77955_b(new NBTTagCompound())), "ordinary crafting retains complete tool");

    // Moves the first output into slot 8 and empties the cursor, so the quick-move can push the
    // rest into the inventory.
    player.field_71071_by.func_70299_a(8, player.field_71071_by.func_70445_o());
    player.field_71071_by.func_70437_b(ItemStack.field_190927_a);
    container.func_184996_a(0, 0, ClickType.QUICK_MOVE, player);
    require(container.field_75181_e.func_70301_a(1).func_190926_b(), "shift crafting consumes remaining stack");
    require(original.equals(container.field_75181_e.func_70301_a(0)
        .func_77955_b(new NBTTagCompound())), "shift crafting retains complete tool");
    int count = 0;
    for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) {
      ItemStack stack = player.field_71071_by.func_70301_a(i);
      if (!stack.func_190926_b()) {
        require(stack.func_77973_b() == Item.func_150898_a(ModBlocks.PROGRAMMABLE_BLOCK),
            "unexpected crafting owner");
        require(stack.func_179543_a("BlockEntityTag").func_74762_e("housingTexture") == 7,
            "crafted housing choice");
        count += stack.func_190916_E();
      }
    }
    // 1 from the pickup plus 16 from the quick-move gives 17, and every stack must carry
    // housingTexture 7 in its BlockEntityTag.
    require(count == 17, "exact crafted output count=" + count);
    // Clears the grid, the inventory and the cursor, then syncs the container, so later code
    // starts empty.
    container.field_75181_e.func_174888_l();
    player.field_71071_by.func_174888_l();
    player.field_71071_by.func_70437_b(ItemStack.field_190927_a);
    container.func_75142_b();
    System.out.println("[evmevel][reprolab] duplifier-crafting PASS actual registered "
        + "ContainerPlayer pickup and quick-move consumption=17 complete tool remainder");
  }

  /**
   * For cube, slab and stairs, places a row of blocks that each differ in orientation and applies
   * a connected copy twice. With ignore off only the clicked block changes; with ignore on the
   * whole row does. Orientation must survive, and undo must restore every texture.
   */
  private static void worldChecks(EntityPlayerMP player) {
    World world = player.field_70170_p;
    BlockPos origin = new BlockPos(240, 100, 240);
    for (Block block : new Block[] {
        ModBlocks.PROGRAMMABLE_BLOCK, ModBlocks.PROGRAMMABLE_SLAB,
        ModBlocks.PROGRAMMABLE_STAIRS }) {
      for (boolean ignore : new boolean[] { false, true }) {
        // 6 cubes take each EnumFacing value; 2 slabs are one bottom and one top; 8 stairs are
        // four horizontal facings, the first four bottom and the last four top.
        int count = block == ModBlocks.PROGRAMMABLE_BLOCK ? 6
            : block == ModBlocks.PROGRAMMABLE_SLAB ? 2 : 8;
        Map<BlockPos, IBlockState> states = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
          BlockPos pos = origin.func_177965_g(i);
          world.func_175698_g(pos);
          IBlockState state = block.func_176223_P();
          if (block == ModBlocks.PROGRAMMABLE_BLOCK) {
            state = state.func_177226_a(BlockAnimatedScreenSelector.FACING,
                EnumFacing.values()[i]);
          } else if (block == ModBlocks.PROGRAMMABLE_SLAB) {
            state = state.func_177226_a(BlockProgrammableSlab.HALF,
                i == 0 ? BlockSlab.EnumBlockHalf.BOTTOM : BlockSlab.EnumBlockHalf.TOP);
          } else {
            state = state.func_177226_a(BlockStairs.field_176309_a, EnumFacing.field_176754_o[i % 4])
                .func_177226_a(BlockStairs.field_176308_b,
                    i < 4 ? BlockStairs.EnumHalf.BOTTOM : BlockStairs.EnumHalf.TOP);
          }
          world.func_180501_a(pos, state, 2);
          states.put(pos, state);
          if (block == ModBlocks.PROGRAMMABLE_BLOCK) {
            TileEntityAnimatedScreenSelector tile =
                (TileEntityAnimatedScreenSelector) world.func_175625_s(pos);
            // Mounting fields vary with i, e.g. i=3 gives ceiling mounted with wall and ceiling
            // position 0, so the row also carries mixed mounting data.
            tile.setCeilingMounted((i & 1) != 0);
            tile.setWallPosition(i % 3);
            tile.setCeilingPosition(i % 3);
          }
        }
        ItemStack tool = new ItemStack(ModItems.DUPLIFIER);
        DuplifierApplyOptions.setIgnoreDirectionality(tool, ignore);
        NBTTagCompound copied = new NBTTagCompound();
        copied.func_74768_a("wall_texture", 4);
        tool.func_77983_a("DuplifierSettings", copied);
        // Wrapping the apply in begin/finish records the changes so the undo below can revert
        // them.
        DuplifierUndo.begin(player, world);
        int changed = DuplifierConnectedApply.apply(world, origin, tool, player, EnumFacing.UP);
        DuplifierUndo.finish(player);
        // Because each neighbour's orientation differs, a strict copy stops at origin (1);
        // ignoring direction reaches all count blocks.
        require(changed == (ignore ? count : 1),
            "group selection " + block + " ignore=" + ignore + " count=" + changed);
        int index = 0;
        for (Map.Entry<BlockPos, IBlockState> entry : states.entrySet()) {
          require(world.func_180495_p(entry.getKey()).equals(entry.getValue()),
              "changed target orientation " + block);
          require(((TileEntityAnimatedScreenSelector) world.func_175625_s(entry.getKey()))
              .getHousingTexture() == ((ignore || index++ == 0) ? 4 : 0), "group texture " + block);
        }
        require(DuplifierUndo.undo(player), "group undo failed " + block);
        for (BlockPos pos : states.keySet()) {
          require(((TileEntityAnimatedScreenSelector) world.func_175625_s(pos))
              .getHousingTexture() == 0, "group undo texture");
          world.func_175698_g(pos);
        }
      }
    }
  }

  /**
   * Builds a 2-by-2 segmented door and applies shared door settings plus a redstone channel to it.
   * Undo must then return each section's captured settings exactly.
   */
  private static void segmentedUndo(EntityPlayerMP player) {
    World world = player.field_70170_p;
    BlockPos base = new BlockPos(240, 102, 250);
    Block block = Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel:segmented_door"));
    List<SegmentedDoorTile> tiles = new ArrayList<>();
    List<NBTTagCompound> before = new ArrayList<>();
    try {
      for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
        BlockPos pos = base.func_177965_g(x).func_177979_c(y);
        // Make sure the chunk is loaded before placing.
        world.func_175726_f(pos);
        world.func_180501_a(pos, block.func_176223_P()
            .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH), 2);
        tiles.add((SegmentedDoorTile) world.func_175625_s(pos));
      }
      // Only the two base-row tiles get refreshColumn, one call for each column.
      for (int x = 0; x < 2; x++) ((SegmentedDoorTile) world.func_175625_s(
          base.func_177965_g(x))).refreshColumn();
      // Captures every section's settings before the apply, in the same order as tiles, for the
      // comparison after undo.
      for (SegmentedDoorTile tile : tiles) before.add(ProgrammableSettings.capture(
          world, tile.func_174877_v()));
      NBTTagCompound values = new NBTTagCompound();
      NBTTagCompound configuration = new NBTTagCompound();
      new SegmentedDoorSettings(3, true, 2, 0, true, 2,
          true, new DoorGlassAppearance(-1, 2, 1, 2), 2)
          .write(configuration);
      configuration.func_74768_a("SegmentedSpeed", 7);
      values.func_74782_a("segmented_door", configuration);
      values.func_74768_a("redstone_channel", 31);
      ItemStack tool = new ItemStack(ModItems.DUPLIFIER);
      tool.func_77983_a("DuplifierSettings", values);
      DuplifierUndo.begin(player, world);
      int applied;
      // finish runs even if apply throws, so the undo session is always closed.
      try {
        applied = DuplifierConnectedApply.apply(
            world, base, tool, player, EnumFacing.NORTH);
      } finally {
        DuplifierUndo.finish(player);
      }
      // All four sections must be selected as one connected door from the clicked base position.
      require(applied == 4, "Segmented connected selection=" + applied);
      require(DuplifierUndo.undo(player), "Segmented shared-settings undo");
      for (int i = 0; i < tiles.size(); i++) require(before.get(i).equals(
          ProgrammableSettings.capture(world, tiles.get(i).func_174877_v())),
          "Segmented complete original choices section=" + i);
      System.out.println("[evmevel][reprolab] duplifier-segmented-undo PASS four "
          + "selected sections original shared settings and local choices");
    } finally {
      for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
        world.func_175698_g(base.func_177965_g(x).func_177979_c(y));
      }
    }
  }

  /**
   * Runs on the server: the held tool must have connected and respect-joins set and the expected
   * ignore flag, and an NBT-rebuilt copy must keep that flag.
   */
  private static void check(Minecraft mc, boolean ignore) throws Exception {
    server(mc, () -> {
      ItemStack tool = player(mc).func_184614_ca();
      require(DuplifierApplyOptions.connected(tool)
          && DuplifierApplyOptions.respectJoins(tool)
          && DuplifierApplyOptions.ignoreDirectionality(tool) == ignore, "server flag round trip");
      ItemStack saved = new ItemStack(tool.func_77955_b(new NBTTagCompound()));
      require(DuplifierApplyOptions.ignoreDirectionality(saved) == ignore, "saved flag");
    });
  }

  private static GuiButton button(GuiDuplifier gui, int id) {
    // Reads GuiScreen's private button list by reflection, trying each of the two field names
    // given.
    List<GuiButton> buttons = ReflectionHelper.getPrivateValue(
        GuiScreen.class, gui, "buttonList", "field_146292_n");
    // get() throws NoSuchElementException when no button has the id, which also fails the run.
    return buttons.stream().filter(b -> b.field_146127_k == id).findFirst().get();
  }

  private static void click(GuiDuplifier gui, int id, int mouse) throws Exception {
    GuiButton b = button(gui, id);
    // Presses at the button's centre, e.g. x=20, width 100, y=40, height 20 gives (70, 50).
    gui.func_73864_a(b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, mouse);
  }

  private static void snapshot(Minecraft mc, GuiDuplifier gui, File output, String name)
      throws Exception {
    // A mouse position of -1, -1 lies outside every button, so no hover tooltip is drawn.
    snapshotAt(mc, gui, output, name, -1, -1);
  }

  private static void snapshotAt(Minecraft mc, GuiDuplifier gui, File output, String name,
      int x, int y) throws Exception {
    // Prepares the framebuffer and GL state, draws the dialog with the given mouse position, then
    // reads the framebuffer at the display size into output/name.png.
    mc.func_147110_a().func_147610_a(true);
    mc.field_71460_t.func_78478_c();
    mc.field_71460_t.func_175072_h();
    GlStateManager.func_179140_f();
    GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    gui.func_73863_a(x, y, 0.0f);
    ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c,
        mc.field_71440_d, mc.func_147110_a()), "png", new File(output, name + ".png"));
  }

  private static EntityPlayerMP player(Minecraft mc) {
    // Takes the first player on the integrated server, so the checks rely on exactly the local
    // player being present.
    return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
  }

  private static void server(Minecraft mc, Runnable work) throws Exception {
    // Queues work on the server and blocks on its future; an exception thrown by work comes back
    // wrapped from get().
    mc.func_71401_C().func_152344_a(work).get();
  }

  private static void require(boolean value, String message) {
    // Each failure carries a fixed prefix, so every check's message is reported under the same
    // heading.
    if (!value) throw new IllegalStateException("Duplifier direction live: " + message);
  }

  private DuplifierDirectionLiveChecks() {}
}
