/*
 * Runs a one-time sequence of client-side checks over the frame appearance system. It covers the
 * frame catalog in ScreenHousingTextures, NBT save/load and legacy migration on glass tiles,
 * display tiles and vehicle snapshot cells, the fixed-size MessageFrameAppearance encoding, split
 * and diagonal surface geometry, two HousingTextureList pickers, and item settings copying. run is
 * the single entry point and delegates part of the work to checkDiagonalFramePlane and two other
 * check classes. Every condition goes through require, so the first failure throws
 * IllegalStateException and stops the remaining checks. Private picker fields are reached by
 * reflection, and a summary line is printed only when everything passes.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageFrameAppearance;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/**
 * Client-side runtime checks for configurable frames. Runs once; any failed check throws.
 */
final class FrameAppearanceRuntimeChecks {
  /**
   * Set before any check executes, so a run that throws part way is not repeated by later calls.
   */
  private static boolean done;

  /**
   * Several fixtures are reused across sections: bolted, selector, glass, glassTile and
   * engineering all carry state from earlier steps, so reordering sections changes what later
   * checks see.
   */
  static void run() {
    if (done) return;
    done = true;
    ScreenSurfaceGroups.checkInvalidation();
    checkDiagonalFramePlane();
    AnimationFallbackRuntimeChecks.run();

    // frames counts catalog entries whose category is "Frame"; lit counts those for which a
    // FrameAppearance with that front reports a positive light value.
    int frames = 0;
    int lit = 0;
    for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
      if ("Frame".equals(ScreenHousingTextures.category(i))) {
        frames++;
        require(!HousingTextureList.generalTexture(i), "frame leaked into ordinary material picker");
        FrameAppearance a = new FrameAppearance();
        a.front = i;
        if (a.light() > 0) lit++;
        require(a.rail("").length() > 0, "missing rail texture");
        // The rail sprite is looked up in the block texture atlas; a name containing "missingno"
        // means the atlas has no stitched texture for that rail.
        require(!Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(a.rail(""))
                .func_94215_i()
                .contains("missingno"),
            "unstitched packaged frame rail");
      }
    }
    // The catalog must hold exactly 70 frame entries, at least one of them lit.
    require(frames == 70 && lit > 0, "frame catalog coverage");

    // An empty glass tag must keep the default appearance.
    TileEntityProgrammableGlass glass = new TileEntityProgrammableGlass();
    // Reading an empty compound simulates glass saved before frame fields existed.
    glass.func_145839_a(new NBTTagCompound());
    require(glass.frameAppearance.front == -1
        && glass.frameAppearance.interior == -1, "old glass changes appearance");

    // Older compounds may contain fewer fields. They deliberately preserve the previous default.
    int bolted = ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_bolted_1254");
    require(bolted > 0, "missing legacy bolted frame");
    TileEntityAnimatedScreenSelector bareTile = new TileEntityAnimatedScreenSelector();
    // A constructor-made tile is saved and read back; it must still have no front frame while
    // isFramed() reports true.
    NBTTagCompound bareTag = bareTile.func_189515_b(new NBTTagCompound());
    bareTile.func_145839_a(bareTag);
    require(bareTile.frameAppearance.front == -1 && bareTile.isFramed(),
        "bare artwork flag on plain programmable blocks invented a frame");
    TileEntityAnimatedScreenSelector selector = new TileEntityAnimatedScreenSelector();
    // Rebuilds a pre-frame save: FrameFront is removed, the legacy "framed" flag is set and an
    // engineering screen is selected; reading must drop the flag and turn it into the bolted
    // front.
    NBTTagCompound old = selector.func_189515_b(new NBTTagCompound());
    old.func_82580_o("FrameFront");
    old.func_74757_a("framed", true);
    old.func_74778_a("selectedScreen", "bridge_framed_engineering");
    selector.func_145839_a(old);
    require(!selector.isFramed() && selector.frameAppearance.front == bolted,
        "previous-release framed display migration");
    // The item-snapshot migration must keep opaque capability data as well.
    NBTTagCompound praOpaque = new NBTTagCompound();
    // An arbitrary int under ForgeCaps stands in for capability data the Cell must pass through
    // unchanged while migrating the same compound.
    praOpaque.func_74768_a("previous_release_opaque", 91);
    old.func_74782_a("ForgeCaps", praOpaque);
    VehicleStructure.Cell migrated = new VehicleStructure.Cell(BlockPos.field_177992_a,
        ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), old);
    require(migrated.tileData().func_74762_e("FrameFront") == bolted
        && migrated.tileData().func_74775_l("ForgeCaps").equals(praOpaque),
        "previous framed snapshot migration lost opaque capability data");
    // An engineering display snapshot without a version marker earns the bolted frame.
    NBTTagCompound engineering =
        new TileEntityAnimatedScreenSelector().func_189515_b(new NBTTagCompound());
    VehicleStructure.Cell migratedDefault = new VehicleStructure.Cell(BlockPos.field_177992_a,
        ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), engineering);
    require(migratedDefault.tileData().func_74762_e("FrameFront") == bolted
        && migratedDefault.tileData().func_74762_e("DisplayArtworkVersion") == 1,
        "old engineering snapshot default frame");
    VehicleStructure.Cell plainScreen = new VehicleStructure.Cell(BlockPos.field_177992_a,
        ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), engineering);
    // The same compound under PROGRAMMABLE_BLOCK must gain neither key, so the defaults depend on
    // the block, not on the tag contents.
    require(!plainScreen.tileData().func_74764_b("FrameFront")
        && !plainScreen.tileData().func_74764_b("DisplayArtworkVersion"),
        "plain block acquired engineering display defaults");

    // An artwork-only migration must not acquire a frame merely because the snapshot came from a
    // former engineering display.
    NBTTagCompound defaultPRA = engineering.func_74737_b();
    // A PrimarySurfaceTexture of 0 marks a material override; initializeDisplay must then leave
    // FrameFront at -1 instead of adding the bolted frame.
    defaultPRA.func_74768_a("PrimarySurfaceTexture", 0);
    FrameAppearance.initializeDisplay(ModBlocks.ANIMATED_SCREEN_SELECTOR, defaultPRA);
    require(defaultPRA.func_74762_e("FrameFront") == -1,
        "material override acquired engineering frame");

    // The negative surface values -2 and -3 must be treated the same way as the material override
    // above.
    for (int sentinel : new int[]{-2, -3}) {
      NBTTagCompound special = engineering.func_74737_b();
      special.func_74768_a("PrimarySurfaceTexture", sentinel);
      FrameAppearance.initializeDisplay(ModBlocks.ANIMATED_SCREEN_SELECTOR, special);
      require(special.func_74762_e("FrameFront") == -1,
          "Redstone/Vehicle Status override acquired engineering frame");
    }

    // All four display factories share the same frame default.
    for (Block displayBlock : new Block[] {ModBlocks.ANIMATED_SCREEN_SELECTOR,
        ModBlocks.PROGRAMMABLE_FULL_INPUT, ModBlocks.PROGRAMMABLE_CONSOLE,
        ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN}) {
      // createTileEntity is called with a null world; the cast throws ClassCastException if a
      // block does not produce this tile type.
      TileEntityAnimatedScreenSelector fresh =
          (TileEntityAnimatedScreenSelector) displayBlock.createTileEntity(null,
              displayBlock.func_176223_P());
      require(fresh.frameAppearance.front == bolted
          && fresh.frameAppearance.artworkVersion == 1, "fresh display factory frame default");
    }

    // A placed TileEntity channel is an NBT merge: save the factory compound and merge the
    // picked Original compound over it. The saved version marker must prevent the merge from
    // restoring the bolted default.
    FrameAppearance originalPick = new FrameAppearance();
    // artworkVersion 1 with the default front models a player who explicitly picked Original.
    originalPick.artworkVersion = 1;
    NBTTagCompound preservedPick = new NBTTagCompound();
    originalPick.write(preservedPick);
    preservedPick.func_74778_a("selectedScreen", "engineering_screen");
    // initializeDisplay must report false for this compound and leave FrameFront at -1.
    require(!FrameAppearance.initializeDisplay(ModBlocks.ANIMATED_SCREEN_SELECTOR, preservedPick)
        && preservedPick.func_74762_e("FrameFront") == -1, "picked Original frame reset to bolted");
    TileEntityAnimatedScreenSelector factoryMerge =
        (TileEntityAnimatedScreenSelector) ModBlocks.ANIMATED_SCREEN_SELECTOR.createTileEntity(null,
            ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P());
    // The factory compound carries the bolted front; merging the pick over it must let the pick's
    // version marker and -1 front win after the read and initializeDisplayArtwork.
    NBTTagCompound factoryPreserved = factoryMerge.func_189515_b(new NBTTagCompound());
    factoryPreserved.func_179237_a(preservedPick);
    factoryMerge.func_145839_a(factoryPreserved);
    factoryMerge.initializeDisplayArtwork(ModBlocks.ANIMATED_SCREEN_SELECTOR);
    require(factoryMerge.frameAppearance.front == -1,
        "vanilla ItemBlock merge restored the factory frame over Original selection");

    // Previously selected unpaired input artwork is existing player content and must be neither
    // replaced nor lose its frame.
    for (String inputId : new String[] {
        "analysis_framed_gas_giant", "analysis_framed_ice_planet",
        "analysis_framed_surface_map", "analysis_framed_terrestrial"
    }) {
      // Guards the fixture itself, so a later failure means lost content rather than a missing id.
      require(TileEntityAnimatedScreenSelector.isValidInputPanel(inputId),
          "legacy analysis input fixture exists");
      NBTTagCompound oldInput = new TileEntityAnimatedScreenSelector().func_189515_b(
          new NBTTagCompound());
      oldInput.func_74778_a("inputPanel", inputId);
      TileEntityAnimatedScreenSelector oldInputTile = new TileEntityAnimatedScreenSelector();
      oldInputTile.func_145839_a(oldInput);
      require(oldInputTile.getInputPanel().equals(inputId)
          && oldInputTile.frameAppearance.front == bolted, "unpaired previous-release input artwork was replaced");
      // A legacy unified analysis surface keeps its source and gains the bolted frame.
      int unified = ScreenHousingTextures.screenIndex("console_inputs/" + inputId + "_static");
      require(unified > 0, "legacy unified analysis artwork exists");
      NBTTagCompound oldSelector = new NBTTagCompound();
      oldSelector.func_74768_a("PrimarySurfaceTexture", unified);
      // migrateLegacyScreen must report true, keep the source surface index and add the bolted
      // frame.
      require(FrameAppearance.migrateLegacyScreen(oldSelector)
          && oldSelector.func_74762_e("PrimarySurfaceTexture") == unified
          && oldSelector.func_74762_e("FrameFront") == bolted, "unpaired unified artwork migration lost its source or frame");
      // An existing unpaired installation may be switched to Original. That selection must
      // survive ordinary save/load.
      oldInputTile.frameAppearance.artworkVersion = 1;
      oldInputTile.frameAppearance.front = -1;
      TileEntityAnimatedScreenSelector originalInputTile =
          new TileEntityAnimatedScreenSelector();
      originalInputTile.func_145839_a(oldInputTile.func_189515_b(new NBTTagCompound()));
      require(originalInputTile.getInputPanel().equals(inputId)
          && originalInputTile.frameAppearance.front == -1,
          "unpaired input Original frame selection did not persist");
    }
    // The screen picker must not expose a row for a framed side.
    HousingTextureList panelPicker = HousingTextureList.forCategory("Screens", 0, 0, 160, 0);
    try {
      // The picker's private options map is read by reflection; each row's choice must be its own
      // bare choice. Reflection failures are rethrown as IllegalStateException, the same type
      // require throws.
      Field f = HousingTextureList.class.getDeclaredField("options");
      f.setAccessible(true);
      for (Object row : ((Map<?, ?>) f.get(panelPicker)).values()) {
        HousingTextureList.Option o = (HousingTextureList.Option) row;
        require(FrameAppearance.bareChoice(o.choice) == o.choice,
            "paired framed artwork leaked into split selector");
      }
    } catch (ReflectiveOperationException failure) {
      throw new IllegalStateException(failure);
    }

    // A configured bare, split display must survive a tile save/load.
    selector.frameAppearance.bare = true;
    selector.frameAppearance.interior = bolted;
    selector.frameAppearance.split = true;
    selector.frameAppearance.splitTop = 0;
    selector.frameAppearance.splitBottom = 1;
    selector.frameAppearance.displayFit = true;
    TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
    tile.func_145839_a(selector.func_189515_b(new NBTTagCompound()));
    require(tile.frameAppearance.bare && tile.frameAppearance.front == bolted
        && tile.frameAppearance.interior == bolted
        && tile.frameAppearance.split && tile.frameAppearance.splitTop == 0
        && tile.frameAppearance.splitBottom == 1 && tile.frameAppearance.displayFit,
        "frame/split tile persistence");
    // The packet carries every frame, Bare and display field at a fixed size.
    MessageFrameAppearance message = new MessageFrameAppearance(selector, selector.frameAppearance);
    ByteBuf packet = Unpooled.buffer();
    message.toBytes(packet);
    require(packet.readableBytes() == 32, "fixed frame packet size including optional Bare flag");
    MessageFrameAppearance roundTrip = new MessageFrameAppearance();
    roundTrip.fromBytes(packet);
    ByteBuf output = Unpooled.buffer();
    roundTrip.toBytes(output);
    // fromBytes consumed the packet's readable bytes, and ByteBuf.equals compares only readable
    // bytes, so the reader index is rewound before comparing.
    packet.readerIndex(0);
    require(packet.equals(output), "frame packet roundtrip");

    // This older datagram stops immediately before the optional Bare byte. It must decode as
    // ordinarily visible, and re-encoding it must leave the earlier fields unchanged.
    ByteBuf legacyPacket = packet.copy(0, 27);
    ByteBuf fullerPacket = Unpooled.buffer();
    MessageFrameAppearance legacyMessage = new MessageFrameAppearance();
    legacyMessage.fromBytes(legacyPacket);
    legacyMessage.toBytes(fullerPacket);
    // getBoolean(27) reads without moving the reader index; a legacy decode must re-encode to the
    // full 32 bytes with Bare false.
    require(fullerPacket.readableBytes() == 32 && !fullerPacket.getBoolean(27),
        "old frame packet did not default to visible front");
    require(packet.slice(0, 27).equals(fullerPacket.slice(0, 27)),
        "optional Bare flag changed legacy frame packet fields");
    // All four buffers were allocated or copied here and are released once the byte checks finish.
    legacyPacket.release();
    fullerPacket.release();
    packet.release();
    output.release();

    // Legacy glass stored only an interior finish. Both sides keep producing it until a write
    // creates an independent exterior.
    NBTTagCompound firstGlassSave = new NBTTagCompound();
    // Legacy glass save: only FrameInterior is present, and exteriorChoice() must fall back to it.
    firstGlassSave.func_74768_a("FrameInterior", bolted);
    FrameAppearance legacyGlass = new FrameAppearance();
    legacyGlass.read(firstGlassSave);
    require(legacyGlass.exteriorChoice() == bolted,
        "legacy exterior must retain its previous interior finish");
    NBTTagCompound unchanged = new NBTTagCompound();
    legacyGlass.write(unchanged);
    // Writing must not add FrameExterior while the exterior is still implicit.
    require(!unchanged.func_74764_b("FrameExterior"), "legacy absent exterior was rewritten");
    // Simulate changing the Interior only. Exterior must become explicit and keep the old finish.
    legacyGlass.exterior = legacyGlass.exteriorChoice();
    legacyGlass.interior = -1;
    NBTTagCompound independentSave = new NBTTagCompound();
    legacyGlass.write(independentSave);
    FrameAppearance independentLoad = new FrameAppearance();
    independentLoad.read(independentSave);
    require(independentLoad.interior == -1
        && independentLoad.exteriorChoice() == bolted, "first Interior change altered legacy Exterior");
    // The independent sides must also survive a glass tile roundtrip.
    glass.frameAppearance.read(independentSave);
    TileEntityProgrammableGlass glassTile = new TileEntityProgrammableGlass();
    glassTile.func_145839_a(glass.func_189515_b(new NBTTagCompound()));
    require(glassTile.frameAppearance.interior == -1
        && glassTile.frameAppearance.exteriorChoice() == bolted,
        "independent glass sides lost on tile roundtrip");

    // Two visible general finishes on independent sides must survive the tile and packet routes.
    int materialA = -1;
    int materialB = -1;
    for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
      if (ScreenHousingTextures.visible(i) && ScreenHousingTextures.generalTexture(i)) {
        if (materialA < 0) materialA = ScreenHousingTextures.choiceAt(i);
        else { materialB = ScreenHousingTextures.choiceAt(i); break; }
      }
    }
    require(materialA >= 0 && materialB >= 0, "two ordinary material finish fixtures");
    glass.frameAppearance.interior = materialA;
    glass.frameAppearance.exterior = materialB;
    // glassTile is reused; reading a new compound overwrites the sides from the previous check.
    glassTile.func_145839_a(glass.func_189515_b(new NBTTagCompound()));
    require(glassTile.frameAppearance.interior == materialA
        && glassTile.frameAppearance.exteriorChoice() == materialB,
        "general Interior/Exterior lost through tile save");
    ByteBuf materialPacket = Unpooled.buffer();
    // Encode, decode and re-encode; the re-encoded interior (offset 12) and exterior (offset 28)
    // must match the two chosen materials, and validSurface must accept both.
    new MessageFrameAppearance(glass, glass.frameAppearance).toBytes(materialPacket);
    MessageFrameAppearance materialFrame = new MessageFrameAppearance();
    materialFrame.fromBytes(materialPacket);
    materialPacket.release();
    ByteBuf materialReply = Unpooled.buffer();
    materialFrame.toBytes(materialReply);
    require(materialReply.getInt(12) == materialA && materialReply.getInt(28) == materialB
        && FrameAppearance.validSurface(materialA) && FrameAppearance.validSurface(materialB),
        "general finishes lost or refused in packet roundtrip");
    materialReply.release();

    // For each surface kind, the top half's bottom-left edge must meet the bottom half's top-left
    // edge in y and z, leaving no gap between split halves.
    for (ScreenSurface.Kind k : ScreenSurface.Kind.values()) {
      ScreenSurface.Quad q = ScreenSurface.quad(k, false);
      ScreenSurface.Quad t = ScreenSurface.half(q, true);
      ScreenSurface.Quad b = ScreenSurface.half(q, false);
      require(t.bottomLeft.y == b.topLeft.y && t.bottomLeft.z == b.topLeft.z, "split display gap");
      // Halves are cached, so repeated calls return the same instance.
      require(t == ScreenSurface.half(q, true), "split geometry allocates repeatedly");
    }

    // Click the Original row in the frame picker; it must select the default rather than
    // toggle the Frame category.
    try {
      // rows holds boxed choice values, so indexOf(-1) finds the Original row; it must not be row
      // 0.
      HousingTextureList picker = HousingTextureList.forFrames(0, 0, 160, -1, 8);
      Field rows = HousingTextureList.class.getDeclaredField("rows");
      Field scroll = HousingTextureList.class.getDeclaredField("scroll");
      Field count = HousingTextureList.class.getDeclaredField("count");
      rows.setAccessible(true);
      scroll.setAccessible(true);
      count.setAccessible(true);
      int originalRow = ((List<?>) rows.get(picker)).indexOf(-1);
      require(originalRow >= 1, "Original artwork has a distinct row from the Frame category");
      // Scrolls just far enough to make Original the last visible row: with originalRow 10 and
      // count 8, scroll is 3.
      scroll.setInt(picker, Math.max(0, originalRow - count.getInt(picker) + 1));
      // Rows are 22 pixels high, offset by one extra row; with row 10 and scroll 3 the click lands
      // at y = (1 + 10 - 3) * 22 + 4 = 180, 4 pixels into the row.
      require(picker.click(4, (1 + originalRow - scroll.getInt(picker)) * 22 + 4, 0)
          && picker.picked() && picker.selected() == -1,
          "actual Original artwork click selects the default instead of toggling the category");
    } catch (ReflectiveOperationException failure) {
      throw new IllegalStateException(failure);
    }

    // Applying copied frame settings to a clean glass item must store them in its glass
    // settings compound.
    NBTTagCompound configuration = new NBTTagCompound();
    NBTTagCompound placement = new NBTTagCompound();
    placement.func_74768_a("FrameFront", bolted);
    placement.func_74768_a("FrameInterior", bolted);
    placement.func_74757_a("FrameTile", true);
    configuration.func_74782_a("FrameAppearance", placement);
    ItemStack copiedGlass = ProgrammableSettings.applyToItem(
        new ItemStack(Block.func_149684_b("evmevel:programmable_glass")),
        configuration);
    // The result must be non-empty, and the glass settings subcompound must hold the bolted front
    // and the FrameTile flag.
    require(!copiedGlass.func_190926_b() && copiedGlass.func_179543_a("ProgrammableGlassSettings")
        .func_74762_e("FrameFront") == bolted && copiedGlass.func_179543_a("ProgrammableGlassSettings")
        .func_74767_n("FrameTile"), "Copifier glass placement settings lost frame finishes");
    // Reached only when no require has thrown.
    System.out.println("[evmevel][reprolab] configurable-frames PASS frames=" + frames
        + " lit=" + lit + " legacy-NBT split-NBT fixed-packet split-geometry");
  }

  /** Checks that the diagonal frame quad lies on the slanted artwork plane, floor and ceiling. */
  private static void checkDiagonalFramePlane() {
    // Renders the diagonal quad once for the floor and once for the ceiling, then compares the
    // emitted vertex positions with the quad's own vertices.
    ScreenSurface.Quad q = ScreenSurface.quad(ScreenSurface.Kind.DIAGONAL, false);
    TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R().func_174944_f();
    for (boolean ceiling : new boolean[] {false, true}) {
      BufferBuilder builder = new BufferBuilder(1024);
      // Draw mode 7 is GL_QUADS, so four vertices make one quad.
      builder.func_181668_a(7, BlockSurfaceFormat.get());
      FrameSurfaceRenderer.region(
          builder, q, sprite, true, ceiling, 1, 0, 0, 1, 1, 0, 0, 1, 1);
      builder.func_178977_d();
      ByteBuffer data = builder.func_178966_f();
      // step is the byte size of one vertex in BlockSurfaceFormat; y and z are read as floats at
      // byte offsets 4 and 8 of each vertex.
      int step = builder.func_178973_g().func_177338_f();
      require(builder.func_178989_h() == 4, "diagonal frame must emit a quad");
      for (int i = 0; i < 4; i++) {
        ScreenSurface.Vertex v = q.vertices[i];
        // The ceiling pass mirrors y about 32 and flips the normal's y. For example, a vertex at y
        // 10 with ny 0.5 is expected at 32 - 10 - 0.5 * 0.06 = 21.97.
        double y = ceiling ? 32.0 - v.y : v.y;
        double ny = ceiling ? -q.ny : q.ny;
        require(Math.abs(data.getFloat(i * step + 4) - (y + ny * 0.06)) < 1.0e-5,
            "diagonal frame is on the wrong upper/lower artwork plane");
        // Depth must also be offset 0.06 along the normal's z, within 1.0e-5.
        require(Math.abs(data.getFloat(i * step + 8) - (v.z + q.nz * 0.06)) < 1.0e-5,
            "diagonal frame has wrong slope/depth");
      }
    }
  }

  /**
   * Single failure point for every check: throws IllegalStateException with the given message.
   */
  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalStateException(message);
  }
}
