/*
 * Builds couplers, gear roots carrying arm payloads, and a chest in a live server world, then
 * checks that VehicleArmCouplerNativeReceipt.prepare and Prepared.recheck accept or refuse each
 * setup. need and refused add to one static check count, and refused passes only when an
 * IllegalArgumentException is thrown. run registers Counter on the Forge event bus for its whole
 * body, so comparing attachment counts before and after prepare shows whether planning caused any
 * tile capability attachment. Each scenario sits at its own z offset from one origin so earlier
 * blocks do not overlap later ones, and the check count is printed only if every step passes.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.ArmGridPlacement;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.ArmStoredSections;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Server-side positive and negative checks for native coupler receipts. */
public final class VehicleArmCouplerNativeReceiptChecks {
  private VehicleArmCouplerNativeReceiptChecks() {}

  /**
   * checks counts passing assertions and attachments counts capability attachment events seen by
   * Counter; neither is reset, so repeated run calls accumulate.
   */
  private static int checks, attachments;
  /**
   * OLD and GEN are written into the association proofs built before planning, while NEXT and
   * NEWGEN are the values passed to prepare; the pair check expects each renewed proof to scope to
   * NEXT and NEWGEN.
   */
  private static final UUID OLD = new UUID(11L, 12L), GEN = new UUID(13L, 14L), NEXT = new UUID(15L, 16L), NEWGEN = new UUID(17L, 18L);

  /**
   * The count rises before the test, so a failing check is counted just before the AssertionError
   * ends the run.
   */
  private static void need(boolean condition, String why) {
    checks++;
    if (!condition) {
      throw new AssertionError(why);
    }
  }

  /**
   * Only IllegalArgumentException counts as a refusal; any other exception escapes unchanged, and
   * a normal return fails with the reason prefixed by "accepted".
   */
  private static void refused(Runnable action, String why) {
    try {
      action.run();
    } catch (IllegalArgumentException expected) {
      checks++;
      return;
    }
    throw new AssertionError("accepted " + why);
  }

  /**
   * Registered only inside run; the instanceof test passes for any non-null event object, so every
   * tile capability attachment is counted.
   */
  public static final class Counter {
    @SubscribeEvent
    public void attach(AttachCapabilitiesEvent<TileEntity> event) {
      if (event.getObject() instanceof TileEntity) {
        attachments++;
      }
    }
  }

  /**
   * Reads each origin+local position into a cell keyed by its local position, and a position with
   * no tile gets null data. Tile NBT goes through VehicleTileData.translated with the negated
   * origin; for origin (1900,120,1900) that offset is (-1900,-120,-1900).
   */
  private static VehicleStructure source(WorldServer world, BlockPos origin, List<BlockPos> local) {
    List<VehicleStructure.Cell> rows = new ArrayList<>();
    for (BlockPos localPos : local) {
      TileEntity tile = world.func_175625_s(origin.func_177971_a(localPos));
      rows.add(new VehicleStructure.Cell(localPos, world.func_180495_p(origin.func_177971_a(localPos)),
          tile == null
              ? null
              : VehicleTileData.translated(
                  tile.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(origin))));
    }
    return VehicleStructure.display(rows);
  }

  /**
   * Flag 2 sets the block without neighbour updates. The new tile is saved, optionally given a
   * control identity and an association proof, then reloaded from that compound. With both null it
   * keeps the default data written at placement.
   */
  private static void place(WorldServer world, BlockPos pos, EnumFacing face, boolean locked,
      CouplerAssociation proof, UUID identity) {
    Block block = Block.func_149684_b("evmevel:square_coupler");
    world.func_180501_a(
        pos,
        block
            .func_176223_P()
            .func_177226_a(BlockCoupler.FACING, face)
            .func_177226_a(BlockCoupler.LOCKED, locked),
        2);
    TileCoupler tile = (TileCoupler) world.func_175625_s(pos);
    NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
    if (identity != null) {
      data.func_186854_a("CouplerControlIdentity", identity);
    }
    if (proof != null) {
      CouplerAssociationData.write(data, proof);
    }
    tile.func_145839_a(data);
  }

  private static ArmPayload payload(VehicleStructure.Cell cell, BlockPos offset,
      boolean materialized)
      throws Exception {
    // The constructor is looked up as a declared one and made accessible, so the test can build
    // payloads it could not build through public API. The same offset is passed for both BlockPos
    // arguments, and the structure holds only the given cell.
    Constructor<ArmPayload> ctor =
        ArmPayload.class.getDeclaredConstructor(
            VehicleStructure.class, BlockPos.class, boolean.class, BlockPos.class);
    ctor.setAccessible(true);
    return ctor.newInstance(
        VehicleStructure.display(Collections.singletonList(cell)), offset, materialized, offset);
  }

  /**
   * Produces an operational controller root of height 1 with one foot at (0,-1,0), fully deployed
   * at progress 1.0, with the given mount direction and serialized payload. All fields go in
   * through a save and reload of the tile.
   */
  private static void root(
      WorldServer world, BlockPos at, EnumFacing mount, ArmPayload armPayload) {
    world.func_180501_a(at, GearRegistry.GEAR_EXTENDER.func_176223_P(), 2);
    GearTileEntity gear = (GearTileEntity) world.func_175625_s(at);
    NBTTagCompound tag = gear.func_189515_b(new NBTTagCompound());
    tag.func_74757_a("GearController", true);
    tag.func_74757_a("GearOperational", true);
    tag.func_74768_a("GearHeight", 1);
    tag.func_74778_a("GearKind", "NONE");
    NBTTagList feet = new NBTTagList();
    feet.func_74742_a(new NBTTagIntArray(new int[] {0, -1, 0}));
    tag.func_74782_a("GearFeet", feet);
    tag.func_74778_a("ArmMountDirection", mount.name());
    tag.func_74780_a("GearProgress", 1.0D);
    tag.func_74757_a("GearTargetDeployed", true);
    tag.func_74782_a("ArmPayload", armPayload.write());
    gear.func_145839_a(tag);
  }

  /**
   * Keeps the single foot at the same depth as the height, so height 2 gives a foot at (0,-2,0);
   * changing one without the other would describe an inconsistent column.
   */
  private static void height(NBTTagCompound tag, int height) {
    tag.func_74768_a("GearHeight", height);
    NBTTagList feet = new NBTTagList();
    feet.func_74742_a(new NBTTagIntArray(new int[] {0, -height, 0}));
    tag.func_74782_a("GearFeet", feet);
  }

  /**
   * For each of the six faces, builds a retracted height-2 root, clears one of its non-root
   * members, and parks the payload's native head with a stored-section record for the cleared
   * cell. It then checks that planning is read-only and keeps that record, and that recheck and
   * prepare refuse an invalidated native tile, an invalid tile in the vacancy, or a solid block
   * there.
   */
  private static void storedVacancies(WorldServer world, BlockPos origin, VehicleStructure.Cell head)
      throws Exception {
    for (EnumFacing face : EnumFacing.field_82609_l) {
      // A spacing of 12 per face keeps each root and its 4-block payload offset clear of the
      // others; face ordinal 5 lands at z+140.
      BlockPos base = origin.func_177982_a(0, 0, 80 + face.ordinal() * 12);
      // Fetching the chunk first loads it, so the edits below land in a live chunk.
      world.func_175726_f(base);
      BlockPos offset =
          new BlockPos(face.func_82601_c() * 4, face.func_96559_d() * 4, face.func_82599_e() * 4);
      root(world, base, face, payload(head, offset, false));
      GearTileEntity gear = (GearTileEntity) world.func_175625_s(base);
      NBTTagCompound original = gear.func_189515_b(new NBTTagCompound());
      // Height 2 with progress 0 and no deployment target gives a retracted two-member column,
      // which the distinct-member search below depends on.
      height(original, 2);
      original.func_74780_a("GearProgress", 0.0D);
      original.func_74757_a("GearTargetDeployed", false);
      gear.func_145839_a(original);
      BlockPos hole = null;
      for (BlockPos member : gear.members()) {
        if (!member.equals(base)) {
          // Copied to an immutable position, since the position from members() may be reused.
          hole = member.func_185334_h();
          break;
        }
      }
      need(gear.isOperational() && hole != null, "valid stored section has a distinct member all6");
      world.func_175726_f(hole);
      world.func_175698_g(hole);
      // Progress 0 asks for the retracted placement, and the check requires a single cell that is
      // not the cleared member.
      ArmGridPlacement placement = gear.payload().gridPlacement(gear, 0.0D);
      need(
          placement != null
              && placement.cells.size() == 1
              && !placement.cells.get(0).pos.equals(hole),
          "independent integral payload leaves stored construction cell empty");
      VehicleStructure.Cell nativeHead = placement.cells.get(0);
      // Places the native head and loads its tile data, so the world matches what the placement
      // describes.
      world.func_175726_f(nativeHead.pos);
      world.func_180501_a(nativeHead.pos, nativeHead.state, 2);
      ((TileCoupler) world.func_175625_s(nativeHead.pos)).func_145839_a(nativeHead.tileData());

      // The section compound is the root's own save with payload, stored sections and hold removed
      // and controller off. Its coordinates are set to the member's relative position and its
      // owner offset to the inverse. For a member at base+(0,-1,0), x/y/z are (0,-1,0) and
      // GearOwnerOffset packs (0,1,0).
      BlockPos relative = hole.func_177973_b(base);
      NBTTagCompound section = gear.func_189515_b(new NBTTagCompound());
      section.func_82580_o("ArmPayload");
      section.func_82580_o("ArmStoredSections");
      section.func_82580_o("GearParkingHold");
      section.func_74757_a("GearController", false);
      section.func_74772_a("GearOwnerOffset", BlockPos.field_177992_a.func_177973_b(relative).func_177986_g());
      section.func_74768_a("x", relative.func_177958_n());
      section.func_74768_a("y", relative.func_177956_o());
      section.func_74768_a("z", relative.func_177952_p());
      NBTTagCompound retained =
          ArmStoredSections.retain(
              Collections.singletonList(
                  new VehicleStructure.Cell(relative, world.func_180495_p(base), section)));
      // The parked root carries the placement's payload, the retained section and the parking
      // hold. before snapshots it so any write by prepare shows up.
      NBTTagCompound parked = gear.func_189515_b(new NBTTagCompound());
      parked.func_74782_a("ArmPayload", placement.payloadTag());
      parked.func_74782_a("ArmStoredSections", retained);
      parked.func_74757_a("GearParkingHold", true);
      gear.func_145839_a(parked);
      NBTTagCompound before = gear.func_189515_b(new NBTTagCompound());

      // The minimum corner keeps both local positions non-negative; for the DOWN face the head is
      // 4 below, so y comes from the head.
      BlockPos sourceOrigin =
          new BlockPos(
              Math.min(base.func_177958_n(), nativeHead.pos.func_177958_n()),
              Math.min(base.func_177956_o(), nativeHead.pos.func_177956_o()),
              Math.min(base.func_177952_p(), nativeHead.pos.func_177952_p()));
      BlockPos rootLocal = base.func_177973_b(sourceOrigin);
      VehicleStructure source =
          source(
              world,
              sourceOrigin,
              java.util.Arrays.asList(rootLocal, nativeHead.pos.func_177973_b(sourceOrigin)));
      // A snapshot of the attachment count; an unchanged count after prepare means no capability
      // attachment happened during planning.
      int factories = attachments;
      VehicleArmCouplerNativeReceipt.Prepared prepared =
          VehicleArmCouplerNativeReceipt.prepare(world, source, sourceOrigin, NEXT, NEWGEN);
      need(
          attachments == factories && gear.func_189515_b(new NBTTagCompound()).equals(before),
          "stored native vacancy planning stays factory-free and read-only all6");
      need(
          prepared
              .chosenSource()
              .at(rootLocal)
              .tileData()
              .func_74775_l("ArmStoredSections")
              .equals(retained),
          "chosen receipt retains exact stored section ownership all6");
      // A recheck against the unchanged world must pass before the negative cases are tested.
      prepared.recheck();

      // Read from the chunk's tile map directly, so the same instance is found even after it is
      // invalidated.
      TileEntity nativeTile = world.func_175726_f(nativeHead.pos).func_177434_r().get(nativeHead.pos);
      nativeTile.func_145843_s();
      refused(prepared::recheck, "same-instance invalidation refuses without cleanup");
      need(
          world.func_175726_f(nativeHead.pos).func_177434_r().get(nativeHead.pos) == nativeTile,
          "invalid native tile remains present after refused recheck");
      // Validation restores the native tile so the next refusals are caused only by the vacancy
      // changes.
      nativeTile.func_145829_t();

      // A fresh GearTileEntity with world and position set is invalidated and put straight into
      // the chunk map, creating an invalid tile at the vacancy without a block placement.
      TileEntity invalid = new GearTileEntity();
      invalid.func_145834_a(world);
      invalid.func_174878_a(hole);
      invalid.func_145843_s();
      world.func_175726_f(hole).func_177434_r().put(hole, invalid);
      refused(prepared::recheck, "invalid existing tile is not an empty construction cell");
      refused(
          () -> VehicleArmCouplerNativeReceipt.prepare(world, source, sourceOrigin, NEXT, NEWGEN),
          "invalid vacancy tile refuses without CHECK cleanup");
      need(
          world.func_175726_f(hole).func_177434_r().get(hole) == invalid,
          "preflight retains invalid vacancy tile exactly");

      // Removing the fake tile and placing stone turns the stored empty cell into an occupied one.
      world.func_175726_f(hole).func_177434_r().remove(hole);
      world.func_180501_a(hole, Blocks.field_150348_b.func_176223_P(), 2);
      refused(prepared::recheck, "later occupied stored construction cell invalidates receipt");
      refused(
          () -> VehicleArmCouplerNativeReceipt.prepare(world, source, sourceOrigin, NEXT, NEWGEN),
          "occupied omitted member cannot become owned air");
      // Clears the cell back to air after this face's checks.
      world.func_175698_g(hole);
    }
  }

  public static void run(WorldServer world) throws Exception {
    Counter counter = new Counter();
    MinecraftForge.EVENT_BUS.register(counter);
    try {
      // A stone block with no tile gives the plain case, where no coupler head exists.
      BlockPos origin = new BlockPos(1900, 120, 1900);
      world.func_175726_f(origin);
      world.func_180501_a(origin, Blocks.field_150348_b.func_176223_P(), 2);

      VehicleStructure plain = source(world, origin, Collections.singletonList(BlockPos.field_177992_a));
      VehicleArmCouplerNativeReceipt.Prepared empty =
          VehicleArmCouplerNativeReceipt.prepare(world, plain, origin, NEXT, NEWGEN);
      // With no heads the receipt reports no change and keeps the supplied NEWGEN.
      need(
          !empty.changed() && empty.generation().equals(NEWGEN) && empty.observations().heads.isEmpty(),
          "no-head supplied generation retained");
      empty.recheck();

      // A locked east-facing coupler with no proof and no identity, i.e. a bare standalone.
      place(world, origin, EnumFacing.EAST, true, null, null);
      VehicleStructure single = source(world, origin, Collections.singletonList(BlockPos.field_177992_a));
      NBTTagCompound before = single.write();
      // Placing the coupler must have raised the count, which shows the counter is wired before it
      // is used as a zero-change test.
      need(attachments > 0, "actual native setup factory counter is connected");
      int factoryBefore = attachments;
      VehicleArmCouplerNativeReceipt.Prepared one =
          VehicleArmCouplerNativeReceipt.prepare(world, single, origin, NEXT, null);
      need(
          attachments == factoryBefore && one.changed() && one.generation() != null,
          "planning has no tile capability factories");
      need(
          single.write().equals(before)
              && one.observations().vehicle == null
              && one.observations().generation == null,
          "preimage untouched and observations have no authority");
      // Unpaired state 1 must appear only in the chosen copy; the next check shows the physical
      // tile still has no association key.
      need(
          CouplerAssociationData.read(one.chosenSource().at(BlockPos.field_177992_a).tileData()).state
              == 1,
          "bare physical standalone is proven unpaired only in chosen copy");
      need(
          !((TileCoupler) world.func_175625_s(origin))
              .func_189515_b(new NBTTagCompound())
              .func_74764_b("VehicleArmCouplerAssociation"),
          "physical read never mints proof");
      one.recheck();
      // A new TileCoupler loaded with identical data replaces the old one, and recheck must
      // refuse, so the receipt is tied to the tile instance and not only its data.
      TileEntity prior = world.func_175625_s(origin);
      world.func_175713_t(origin);
      TileCoupler replacement = new TileCoupler();
      replacement.func_145839_a(prior.func_189515_b(new NBTTagCompound()));
      world.func_175690_a(origin, replacement);
      refused(one::recheck, "same-data tile replacement");

      UUID identity = new UUID(21L, 22L);
      UUID otherIdentity = new UUID(23L, 24L);
      // A state 2 proof naming OLD/GEN with no neighbouring mate must be refused.
      place(
          world,
          origin,
          EnumFacing.EAST,
          true,
          new CouplerAssociation(2, identity, OLD, GEN),
          identity);
      VehicleStructure lost = source(world, origin, Collections.singletonList(BlockPos.field_177992_a));
      refused(
          () -> VehicleArmCouplerNativeReceipt.prepare(world, lost, origin, NEXT, NEWGEN),
          "old expected mate absent");

      // The mate sits one block east facing west, with its own identity and the same OLD/GEN,
      // which completes the pair.
      place(
          world,
          origin.func_177974_f(),
          EnumFacing.WEST,
          true,
          new CouplerAssociation(2, otherIdentity, OLD, GEN),
          otherIdentity);
      VehicleStructure pair =
          source(world, origin, java.util.Arrays.asList(BlockPos.field_177992_a, BlockPos.field_177992_a.func_177974_f()));
      VehicleArmCouplerNativeReceipt.Prepared joined =
          VehicleArmCouplerNativeReceipt.prepare(world, pair, origin, NEXT, NEWGEN);
      need(
          joined.generation().equals(NEWGEN) && joined.observations().heads.size() == 2,
          "complete old pair rekeys supplied generation");
      // Each chosen proof must scope to its own control identity under NEXT and NEWGEN.
      for (VehicleStructure.Cell cell : joined.chosenSource().couplers) {
        need(
            CouplerAssociationData.read(cell.tileData())
                .scope(cell.tileData().func_186857_a("CouplerControlIdentity"), NEXT, NEWGEN),
            "both chosen pair proofs renewed");
      }

      // Builds one captured arm root per face at z+8+ordinal*4, each with a one-block offset
      // toward the face and a state 1 head at zero coordinates rotated to that face.
      for (EnumFacing face : EnumFacing.field_82609_l) {
        BlockPos base = origin.func_177982_a(0, 0, 8 + face.ordinal() * 4);
        world.func_175726_f(base);
        BlockPos offset = new BlockPos(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
        NBTTagCompound head = pair.at(BlockPos.field_177992_a).tileData();
        head.func_74768_a("x", 0);
        head.func_74768_a("y", 0);
        head.func_74768_a("z", 0);
        head.func_186854_a("CouplerControlIdentity", identity);
        CouplerAssociationData.write(
            head,
            new CouplerAssociation(1, identity, OLD, GEN));
        VehicleStructure.Cell row =
            new VehicleStructure.Cell(
                BlockPos.field_177992_a,
                pair.at(BlockPos.field_177992_a).state.func_177226_a(BlockCoupler.FACING, face),
                head);
        // A non-materialized payload, so the head exists only inside the root's payload and not in
        // the world.
        ArmPayload captured = payload(row, offset, false);
        root(world, base, face, captured);
        VehicleStructure src = source(world, base, Collections.singletonList(BlockPos.field_177992_a));
        VehicleArmCouplerNativeReceipt.Prepared result =
            VehicleArmCouplerNativeReceipt.prepare(world, src, base, NEXT, NEWGEN);
        // The source contains only the root, so the single observed head must have an arm address.
        need(
            result.observations().heads.size() == 1
                && result.observations().heads.get(0).address.arm != null,
            "captured unpaired actual root all6mounts");
        // The renewed proof inside the chosen payload must stay unpaired state 1 and not become a
        // pair.
        need(
            CouplerAssociationData.read(
                    ArmPayload.readForCouplerReceipt(
                            result
                                .chosenSource()
                                .at(BlockPos.field_177992_a)
                                .tileData()
                                .func_74775_l("ArmPayload"))
                        .blocks
                        .at(BlockPos.field_177992_a)
                        .tileData())
                .state
                == 1,
            "unpaired proof renews without fake pair");

        // A copy of the head without its association key stands for a captured coupler of unknown
        // state, which must be refused.
        NBTTagCompound unknown = head.func_74737_b();
        unknown.func_82580_o("VehicleArmCouplerAssociation");
        root(
            world,
            base,
            face,
            payload(
                new VehicleStructure.Cell(BlockPos.field_177992_a, row.state, unknown), offset, false));
        VehicleStructure bad = source(world, base, Collections.singletonList(BlockPos.field_177992_a));
        refused(
            () -> VehicleArmCouplerNativeReceipt.prepare(world, bad, base, NEXT, NEWGEN),
            "captured legacy unknown orphan");
      }

      // At z+36 the native coupler sits east of the root, and the template is materialized with
      // the same east offset.
      BlockPos material = origin.func_177982_a(0, 0, 36);
      world.func_175726_f(material);
      place(
          world,
          material.func_177974_f(),
          EnumFacing.EAST,
          true,
          new CouplerAssociation(1, identity, OLD, GEN),
          identity);
      VehicleStructure nativePart =
          source(world, material.func_177974_f(), Collections.singletonList(BlockPos.field_177992_a));
      ArmPayload template =
          payload(nativePart.at(BlockPos.field_177992_a), BlockPos.field_177992_a.func_177974_f(), true);
      root(world, material, EnumFacing.EAST, template);
      // Editing the native tile's status after the template was captured lets the next check show
      // that the refresh takes native controls.
      TileCoupler edited = (TileCoupler) world.func_175625_s(material.func_177974_f());
      NBTTagCompound editedTag = edited.func_189515_b(new NBTTagCompound());
      editedTag.func_74778_a("CouplerStatus", "Native control edit");
      edited.func_145839_a(editedTag);
      VehicleStructure materialSource =
          source(
              world,
              material,
              java.util.Arrays.asList(BlockPos.field_177992_a, BlockPos.field_177992_a.func_177974_f()));
      VehicleArmCouplerNativeReceipt.Prepared materialReceipt =
          VehicleArmCouplerNativeReceipt.prepare(world, materialSource, material, NEXT, NEWGEN);
      // The materialized payload cell and the native cell count as one head, recorded at the
      // native position.
      need(
          materialReceipt.observations().heads.size() == 1
              && materialReceipt.observations().heads.get(0).nativeCell.equals(BlockPos.field_177992_a.func_177974_f()),
          "materialized native/header is exactly one address");
      ArmPayload renewed =
          ArmPayload.readForCouplerReceipt(
              materialReceipt
                  .chosenSource()
                  .at(BlockPos.field_177992_a)
                  .tileData()
                  .func_74775_l("ArmPayload"));
      need(
          renewed.materialized()
              && renewed
                  .blocks
                  .at(BlockPos.field_177992_a)
                  .tileString("CouplerStatus")
                  .equals("Native control edit"),
          "materialized refresh adopts native controls");
      // The identity in the refreshed payload proof must equal the one in the native coupler's
      // chosen proof.
      need(
          CouplerAssociationData.read(renewed.blocks.at(BlockPos.field_177992_a).tileData()).head
              .equals(
                  CouplerAssociationData.read(
                          materialReceipt
                              .chosenSource()
                              .at(BlockPos.field_177992_a.func_177974_f())
                              .tileData())
                      .head),
          "materialized proof and native owner share one identity");
      // Sets a parking hold on the root; planning must leave this deferred metadata untouched.
      GearTileEntity held = (GearTileEntity) world.func_175625_s(material);
      NBTTagCompound hold = held.func_189515_b(new NBTTagCompound());
      hold.func_74757_a("GearParkingHold", true);
      held.func_145839_a(hold);
      NBTTagCompound holdBefore = held.func_189515_b(new NBTTagCompound());
      VehicleStructure heldSource =
          source(
              world,
              material,
              java.util.Arrays.asList(BlockPos.field_177992_a, BlockPos.field_177992_a.func_177974_f()));
      VehicleArmCouplerNativeReceipt.prepare(world, heldSource, material, NEXT, NEWGEN);
      need(held.func_189515_b(new NBTTagCompound()).equals(holdBefore), "valid parked hold planning does not clear deferred metadata");
      // Stone replaces the native coupler, so the held payload no longer matches the world and
      // prepare must refuse without changing the root or marking a failed arm snapshot.
      world.func_180501_a(material.func_177974_f(), Blocks.field_150348_b.func_176223_P(), 2);
      VehicleStructure incompatible =
          source(world, material, java.util.Arrays.asList(BlockPos.field_177992_a, BlockPos.field_177992_a.func_177974_f()));
      refused(
          () -> VehicleArmCouplerNativeReceipt.prepare(world, incompatible, material, NEXT, NEWGEN),
          "incompatible hold refused read-only");
      need(
          held.func_189515_b(new NBTTagCompound()).equals(holdBefore) && !held.hasFailedArmSnapshot(),
          "failed hold planning does not quarantine/mutate native owner");

      // Restores the native coupler so the only mismatch in the next case is the template's tile
      // id.
      place(
          world,
          material.func_177974_f(),
          EnumFacing.EAST,
          true,
          new CouplerAssociation(1, identity, OLD, GEN),
          identity);
      NBTTagCompound wrong = nativePart.at(BlockPos.field_177992_a).tileData();
      wrong.func_74778_a("id", "minecraft:chest");
      root(
          world,
          material,
          EnumFacing.EAST,
          payload(
              new VehicleStructure.Cell(
                  BlockPos.field_177992_a, nativePart.at(BlockPos.field_177992_a).state, wrong),
              BlockPos.field_177992_a.func_177974_f(),
              true));
      VehicleStructure wrongSource =
          source(world, material, java.util.Arrays.asList(BlockPos.field_177992_a, BlockPos.field_177992_a.func_177974_f()));
      refused(
          () -> VehicleArmCouplerNativeReceipt.prepare(world, wrongSource, material, NEXT, NEWGEN),
          "wrong materialized template id cannot be healed");

      // At z+44 a height-2 root has two members, and a source holding only the root cell omits the
      // second member, so prepare must refuse.
      BlockPos incomplete = origin.func_177982_a(0, 0, 44);
      world.func_175726_f(incomplete);
      NBTTagCompound unpaired = pair.at(BlockPos.field_177992_a).tileData();
      CouplerAssociationData.write(
          unpaired,
          new CouplerAssociation(1, identity, OLD, GEN));
      ArmPayload orphan =
          payload(
              new VehicleStructure.Cell(
                  BlockPos.field_177992_a, pair.at(BlockPos.field_177992_a).state, unpaired),
              BlockPos.field_177992_a.func_177974_f(),
              false);
      root(world, incomplete, EnumFacing.EAST, orphan);
      GearTileEntity incompleteRoot = (GearTileEntity) world.func_175625_s(incomplete);
      NBTTagCompound tall = incompleteRoot.func_189515_b(new NBTTagCompound());
      height(tall, 2);
      incompleteRoot.func_145839_a(tall);
      need(
          incompleteRoot.isOperational() && incompleteRoot.members().size() == 2,
          "incomplete-source negative uses a valid two-member root");
      VehicleStructure incompleteSource =
          source(world, incomplete, Collections.singletonList(BlockPos.field_177992_a));
      refused(
          () -> VehicleArmCouplerNativeReceipt.prepare(world, incompleteSource, incomplete, NEXT, NEWGEN),
          "source omits relevant native column member");

      storedVacancies(
          world,
          origin,
          new VehicleStructure.Cell(
              BlockPos.field_177992_a,
              pair.at(BlockPos.field_177992_a).state,
              unpaired));

      // At z+40 a chest holds a stack of three; after planning, changing it to two must make
      // recheck refuse.
      BlockPos cargo = origin.func_177982_a(0, 0, 40);
      world.func_175726_f(cargo);
      world.func_180501_a(cargo, Blocks.field_150486_ae.func_176223_P(), 2);
      TileEntityChest chest = (TileEntityChest) world.func_175625_s(cargo);
      chest.func_70299_a(0, new ItemStack(Items.field_151045_i, 3));
      VehicleStructure goods = source(world, cargo, Collections.singletonList(BlockPos.field_177992_a));
      VehicleArmCouplerNativeReceipt.Prepared cargoReceipt =
          VehicleArmCouplerNativeReceipt.prepare(world, goods, cargo, NEXT, null);
      chest.func_70299_a(0, new ItemStack(Items.field_151045_i, 2));
      refused(cargoReceipt::recheck, "changed physical cargo");

      // Reached only when every check passed, and prints the accumulated count.
      System.out.println(
          "[evmevel][reprolab] native-coupler-receipt PASS checks=" + checks
              + " physical server/no prototype factories/no read mint/preimage/recheck/cargo/"
              + "all6captured/expectedmate");
    } finally {
      // Unregistering in finally keeps the counter from staying on the bus when a check throws.
      MinecraftForge.EVENT_BUS.unregister(counter);
    }
  }
}
