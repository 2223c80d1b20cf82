/*
 * Implements a landing-gear component block whose shape, placement and behaviour depend on its
 * Kind. Block state holds a facing and an assembled flag, and every block gets its own
 * GearTileEntity. Most queries go through that tile entity and its loaded controller: interaction,
 * breaking, ray tracing, collision, bottom height and drops. Placing a block or changing a
 * neighbour asks nearby assemblies to rebuild. While a member or its owner holds taxi data,
 * breaking, explosions and entity destruction are refused. Shared state comes from
 * ArmFootComponentFrame's posed-placement values and the per-thread DISPLACING flag.
 */
package com.evmevel.gear;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockLandingGear;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.items.ModItems;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.ITileEntityProvider;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Size hooks such as width, sizeClass, componentRoot, componentCells and componentIntact describe
 * a one-cell component here and can be overridden. Placement, foot bounds, wheel model and bottom
 * height all read them.
 */
public class GearBlock extends BlockLandingGear implements ITileEntityProvider {
   public static enum Kind { EXTENDER, SWING_ARM, MOUNT, PLATE, SKI, WHEEL, TRACK }
   /**
    * Metadata keeps only the low two bits for facing, so only the four horizontal facings survive
    * a save.
    */
   public static final net.minecraft.block.properties.PropertyDirection FACING = BlockVandorDirectional.FACING;
   /**
    * Stored in metadata bit value 4; the actual-state view can also set it for loose feet without
    * writing it back.
    */
   public static final net.minecraft.block.properties.PropertyBool ASSEMBLED =
      net.minecraft.block.properties.PropertyBool.func_177716_a("assembled");
   private final Kind kind;

   /**
    * The default state is facing NORTH and not assembled. Light opacity 0 lets light pass through
    * the sub-block shapes.
    */
   public GearBlock(String name, Kind kind) {
      super(name, false);
      this.kind = kind;
      this.func_149663_c("evmevel." + name);
      this.func_149647_a(EvmeVel.VANDOR_LABS_TAB);
      this.func_149711_c(2.5F);
      this.func_149752_b(8.0F);
      this.func_149672_a(net.minecraft.block.SoundType.field_185852_e);
      this.func_149713_g(0);
      this.func_180632_j(this.field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(ASSEMBLED, false));
   }

   public Kind kind() { return this.kind; }
   /**
    * A width of 2 selects the large wheel model and lowers the bottom height of a controller-less
    * wheel by one block.
    */
   public int width() { return 1; }

   /** Mounting size class; defaults to width(). */
   public int sizeClass() { return width(); }
   /**
    * A one-cell component is its own root. The world-aware overload delegates here, so subclasses
    * may override either form.
    */
   public BlockPos componentRoot(BlockPos pos, IBlockState state) { return pos; }
   public BlockPos componentRoot(IBlockAccess world, BlockPos pos, IBlockState state) {
      return componentRoot(pos, state);
   }
   /**
    * A single-element list: the component occupies only the given cell.
    */
   public List<BlockPos> componentCells(World world, BlockPos pos) {
      return Collections.singletonList(pos);
   }
   public boolean componentIntact(World world, BlockPos pos) { return true; }
   /**
    * Width 2 gives "wheel_large"; any other width gives "wheel".
    */
   public String wheelModel() { return width() == 2 ? "wheel_large" : "wheel"; }
   @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[]{FACING, ASSEMBLED}); }
   /**
    * Bits 0–1 give the horizontal facing index and bit 2 the assembled flag. For example, meta 6
    * decodes to index 2 (NORTH) with assembled true.
    */
   @Override public IBlockState func_176203_a(int meta) {
      return this.func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
            .func_177226_a(ASSEMBLED, (meta & 4) != 0);
   }
   /**
    * Inverse of the decoder: an EAST block (index 3) that is assembled encodes to 3 | 4 = 7.
    */
   @Override public int func_176201_c(IBlockState state) {
      return ((EnumFacing) state.func_177229_b(FACING)).func_176736_b() | ((Boolean) state.func_177229_b(ASSEMBLED) ? 4 : 0);
   }
   /**
    * Forwards to the older placement signature and drops the hand, so both entry points share the
    * same facing rules.
    */
   @Override
   public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY,
                                           float hitZ, int meta, EntityLivingBase placer, EnumHand hand) {
      return this.func_180642_a(world, pos, facing, hitX, hitY, hitZ, meta, placer);
   }

   @Override
   public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ,
                                    int meta, EntityLivingBase placer) {
      // A large wheel placed during a posed arm-foot placement takes the
      // placement frame's facing.
      if (this instanceof LargeGearBlock && this.kind == Kind.WHEEL
            && ArmFootComponentFrame.posedPlacement() && ArmFootComponentFrame.placementFacing() != null) {
         // Only FACING is set on the default state, so ASSEMBLED stays false.
         return this.func_176223_P().func_177226_a(FACING, ArmFootComponentFrame.placementFacing());
      }
      // The offset goes against the clicked face, so this reads the block that was right-clicked,
      // not the cell being filled.
      IBlockState clicked = world.func_180495_p(pos.func_177972_a(facing.func_176734_d()));
      // Skis and wheels placed against the same block, and size-2 components
      // placed against another size-2 gear block, copy the clicked facing;
      // everything else faces the placer.
      EnumFacing inherited = ((this.kind == Kind.SKI || this.kind == Kind.WHEEL)
            && clicked.func_177230_c() == this)
            || (this.sizeClass() == 2 && clicked.func_177230_c() instanceof GearBlock
            && ((GearBlock) clicked.func_177230_c()).sizeClass() == 2)
            ? (EnumFacing) clicked.func_177229_b(FACING)
            : placer.func_174811_aO().func_176734_d();
      return this.func_176223_P().func_177226_a(FACING, inherited);
   }
   /** Mount direction of a foot without a loaded controller. DOWN when there is
    *  no world or a controller is loaded; without a gear tile entity, the posed
    *  placement face is used if a posed placement is in progress. */
   private static net.minecraft.util.EnumFacing looseMount(IBlockAccess world, BlockPos pos) {
      // DOWN means "no loose mount". footBounds then uses the DOWN orientation and the
      // actual-state view leaves ASSEMBLED alone.
      if (world == null) return net.minecraft.util.EnumFacing.DOWN;
      TileEntity raw = world.func_175625_s(pos);
      // The posed placement face is only used when no gear tile entity exists at the position.
      if (!(raw instanceof GearTileEntity)) {
         return ArmFootComponentFrame.posedPlacement()
               ? ArmFootComponentFrame.placement() : net.minecraft.util.EnumFacing.DOWN;
      }
      GearTileEntity ge = (GearTileEntity) raw;
      // A foot whose controller is loaded reports DOWN, so only feet without a loaded controller
      // turn toward their stored mount direction.
      return ge.hasLoadedController() ? net.minecraft.util.EnumFacing.DOWN : ge.mountDirection();
   }

   /**
    * Bounds of a foot turned toward its loose mount direction. Struts and
    * larger size classes keep the given box.
    */
   private AxisAlignedBB footBounds(IBlockAccess world, BlockPos pos, AxisAlignedBB standing) {
      // Only size-class-1 feet are turned (PLATE, SKI, WHEEL, TRACK). EXTENDER, SWING_ARM and
      // MOUNT keep the standing box.
      if (this.sizeClass() == 1 && this.kind != Kind.EXTENDER && this.kind != Kind.SWING_ARM && this.kind != Kind.MOUNT) {
         return ArmOrientation.box(looseMount(world, pos), standing);
      }
      return standing;
   }

   /**
    * Changes only the state seen for rendering and queries. When ArmLooseGearData.foot accepts the
    * state and the loose mount is not DOWN, it reports ASSEMBLED true without changing the stored
    * metadata.
    */
   @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
      return ArmLooseGearData.foot(state) && looseMount(world, pos) != net.minecraft.util.EnumFacing.DOWN
            ? state.func_177226_a(ASSEMBLED, true) : state;
   }

   /**
    * 0 for every state, independent of the facing and assembled bits.
    */
   @Override public int func_180651_a(IBlockState state) {
      return 0;
   }

   /**
    * Event id 0 whose param decodes to a resource other than DISABLED is consumed here. Only the
    * client plays resourcePulse on the tile, while the server just returns true. Every other event
    * goes to the superclass.
    */
   @Override public boolean func_189539_a(IBlockState state, World world, BlockPos pos, int id, int param) {
      // Decoded before the id test, but only used when the id is 0.
      com.evmevel.gear.core.ArmResource previous = com.evmevel.gear.core.ArmResourceIndicator.eventMode(param);
      if (id == 0 && previous != com.evmevel.gear.core.ArmResource.DISABLED) {
         if (world.field_72995_K) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof GearTileEntity) ((GearTileEntity) tile).resourcePulse(previous);
         }
         return true;
      }
      return super.func_189539_a(state, world, pos, id, param);
   }

   /**
    * Every block gets a fresh GearTileEntity whatever its metadata, matching hasTileEntity
    * returning true for all states.
    */
   @Override public TileEntity func_149915_a(World world, int meta) { return new GearTileEntity(); }
   @Override public boolean hasTileEntity(IBlockState state) { return true; }

   /**
    * Both report false for every state, in line with the partial boxes used below.
    */
   @Override public boolean func_149662_c(IBlockState state) { return false; }
   @Override public boolean func_149686_d(IBlockState state) { return false; }
   @Override public net.minecraft.util.BlockRenderLayer func_180664_k() { return net.minecraft.util.BlockRenderLayer.CUTOUT; }
   @Override public net.minecraft.block.state.BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
      // Sub-block geometry: no face counts as a solid shape.
      return net.minecraft.block.state.BlockFaceShape.UNDEFINED;
   }

   /**
    * Runs three server-only steps in order: apply the item's ModularGearSettings compound (NBT
    * type 10), record the placer as operator, then restore ArmRecovery data if present.
    */
   @Override
   public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
      TileEntity tile = world.func_175625_s(pos);
      if (!world.field_72995_K && tile instanceof GearTileEntity && stack.func_77942_o()
            && stack.func_77978_p().func_150297_b("ModularGearSettings", 10)) {
         ((GearTileEntity) tile).configure(stack.func_77978_p().func_74775_l("ModularGearSettings"));
      }
      if (!world.field_72995_K && tile instanceof GearTileEntity) {
         ((GearTileEntity) tile).operator(placer instanceof EntityPlayer ? (EntityPlayer) placer : null);
      }
      if (!world.field_72995_K && tile instanceof GearTileEntity && stack.func_77942_o()
            && stack.func_77978_p().func_150297_b("ArmRecovery", 10)) {
         // The recovery compound is taken from the stack and its x, y and z are rewritten to the
         // placed position, so the tile reads it as data for this block.
         net.minecraft.nbt.NBTTagCompound recovery = stack.func_77978_p().func_74775_l("ArmRecovery").func_74737_b();
         recovery.func_74768_a("x", pos.func_177958_n());
         recovery.func_74768_a("y", pos.func_177956_o());
         // Reading the recovery data comes after configure, so its values replace the item
         // settings. The operator is set again afterwards so the placer is the last operator
         // written.
         recovery.func_74768_a("z", pos.func_177952_p());
         ((GearTileEntity) tile).func_145839_a(recovery);
         ((GearTileEntity) tile).operator(placer instanceof EntityPlayer ? (EntityPlayer) placer : null);
      }
      // Let nearby assemblies rebuild around the new component.
      GearTileEntity.requestNearbyRebuild(world, pos);
   }
   @Override public void func_189540_a(IBlockState state, World world, BlockPos pos, net.minecraft.block.Block neighbor, BlockPos fromPos) {
      // Any neighbour change, on either side, triggers the same rebuild request as placement.
      GearTileEntity.requestNearbyRebuild(world, pos);
   }

   /** True when this member, or its loaded owner, holds taxi data; such blocks cannot be broken. */
   private static boolean taxiRetained(IBlockAccess world, BlockPos pos) {
      // A member without a gear tile entity is never retained.
      TileEntity raw = world.func_175625_s(pos);
      if (!(raw instanceof GearTileEntity)) return false;
      GearTileEntity gear = (GearTileEntity) raw;
      if (gear.hasTaxiData()) return true;
      BlockPos owner = gear.owner();
      // Returns false when there is no owner, or when the access is a World and the owner position
      // is not loaded. A plain IBlockAccess is always read through to the owner.
      if (owner == null || !(!(world instanceof net.minecraft.world.World)
            || ((net.minecraft.world.World) world).func_175667_e(owner))) return false;
      TileEntity root = world.func_175625_s(owner);
      return root instanceof GearTileEntity && ((GearTileEntity) root).hasTaxiData();
   }

   private static void taxiMessage(World world, EntityPlayer player) {
      // Shown only on the server, in the action bar, since the second argument is true.
      if (!world.field_72995_K) player.func_146105_b(new net.minecraft.util.text.TextComponentString(
            "Raise the retained arm sections in Taxi mode before dismantling this assembly"), true);
   }

   @Override public void func_180649_a(World world, BlockPos pos, EntityPlayer player) {
      // A retained block shows the message instead of the usual left-click handling.
      if (taxiRetained(world, pos)) taxiMessage(world, player);
      else super.func_180649_a(world, pos, player);
   }

   @Override public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean canHarvest) {
      // Returning false refuses the removal, so the block and its tile entity stay in place.
      if (taxiRetained(world, pos)) {
         taxiMessage(world, player);
         return false;
      }
      return super.removedByPlayer(state, world, pos, player, canHarvest);
   }

   @Override public float func_180647_a(IBlockState state, EntityPlayer player, World world, BlockPos pos) {
      // Zero progress per tick means a player can never finish breaking a retained block.
      return taxiRetained(world, pos) ? 0f : super.func_180647_a(state, player, world, pos);
   }

   @Override public boolean canEntityDestroy(IBlockState state, net.minecraft.world.IBlockAccess world, BlockPos pos, net.minecraft.entity.Entity entity) {
      return !taxiRetained(world, pos) && super.canEntityDestroy(state, world, pos, entity);
   }

   @Override public float getExplosionResistance(World world, BlockPos pos, net.minecraft.entity.Entity exploder, net.minecraft.world.Explosion explosion) {
      // Explosions are resisted with 6000000 while retained; otherwise the inherited resistance
      // applies.
      return taxiRetained(world, pos) ? 6000000f : super.getExplosionResistance(world, pos, exploder, explosion);
   }

   /** While true on the current thread, breaking a gear block skips payload
    *  recovery and assembly release. */
   public static final ThreadLocal<Boolean> DISPLACING = ThreadLocal.withInitial(() -> Boolean.FALSE);

   /**
    * The tile entity is still present here because the superclass call, which clears it, comes
    * last. Without that order, recovery and release would find no tile.
    */
   @Override
   public void func_180663_b(World world, BlockPos pos, IBlockState state) {
      TileEntity tile = world.func_175625_s(pos);
      if (!world.field_72995_K && tile instanceof GearTileEntity
            && !DISPLACING.get()) {
         GearTileEntity gear = (GearTileEntity) tile;
         // Controllers and members holding a retained payload recover it
         // before the assembly is released.
         if (gear.isController() || gear.hasRetainedPayload()) gear.recoverOnBreak(this);
         // Release runs for every gear tile on the server unless DISPLACING is set, not only for
         // controllers.
         gear.releaseAssembly();
      }
      super.func_180663_b(world, pos, state);
   }

   @Override
   public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                EnumFacing facing, float hitX, float hitY, float hitZ) {
      // Off-hand clicks fall through. The main hand must be empty or hold the configurizer;
      // anything else also returns false.
      if (hand != EnumHand.MAIN_HAND) return false;
      boolean configurizer = player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER;
      if (!configurizer && !player.func_184586_b(hand).func_190926_b()) return false;
      // The client reports the click as handled and does no work; all effects happen on the
      // server.
      if (world.field_72995_K) return true;
      TileEntity tile = world.func_175625_s(pos);
      if (tile instanceof GearTileEntity) {
         GearTileEntity gear = (GearTileEntity) tile;
         GearTileEntity controller = gear.loadedController();
         if (controller == null) {
            // No controller loaded yet: rebuild from the top of the column
            // and look it up again.
            BlockPos origin = GearAssembly.topOfColumn(world, pos);
            // topOfColumn may give null. Then no rebuild happens and the player gets the
            // incomplete-struts message.
            TileEntity originTile = origin == null ? null : world.func_175625_s(origin);
            if (originTile instanceof GearTileEntity) {
               ((GearTileEntity) originTile).rebuild();
               controller = ((GearTileEntity) originTile).loadedController();
            }
         }
         if (controller == null) {
            player.func_146105_b(new net.minecraft.util.text.TextComponentString(
                  "Complete the mounting struts and connected feet first"), true);
         } else if (configurizer) {
            // GUI id 20 opens with the clicked block's coordinates, not the controller's.
            player.openGui(EvmeVel.instance, 20, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
         } else if (com.evmevel.items.ConfigurationAccess.canEditDialog(player, world, pos)) {
            // With an empty hand and edit access, the player becomes the operator and the
            // controller's boolean target flips. A player without access gets no message.
            controller.operator(player);
            controller.target(!controller.target());
         }
      }
      return true;
   }

   /**
    * Wheel: 0.7-wide footprint, 0.75 high. Plate: full footprint, 3/16 high. Ski: full footprint,
    * 5/16 high. All three may be turned by footBounds. Other kinds use field_185505_j.
    */
   @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
      if (this.kind == Kind.WHEEL) {
         return this.footBounds(world, pos, new AxisAlignedBB(0.15D, 0.0D, 0.15D, 0.85D, 0.75D, 0.85D));
      }
      if (this.kind == Kind.PLATE) return this.footBounds(world, pos, new AxisAlignedBB(0.0D, 0.0D, 0.0D, 1.0D, 0.1875D, 1.0D));
      if (this.kind == Kind.SKI) return this.footBounds(world, pos, new AxisAlignedBB(0.0D, 0.0D, 0.0D, 1.0D, 0.3125D, 1.0D));
      return field_185505_j;
   }

   /**
    * Blocked motion and a missing or non-operational controller both trace the bounding box. An
    * operational controller traces its own assembly boxes instead.
    */
   @Override
   public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
      TileEntity tile = world.func_175625_s(pos);
      GearTileEntity controller = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
      if (controller != null && controller.motionBlocked()) {
         // Blocked motion: trace against the plain block bounds.
         return func_185503_a(pos, start, end, this.func_185496_a(state, world, pos));
      }
      if (controller != null && controller.isOperational()) {
         RayTraceResult nearest = null;
         // Controller boxes are in world coordinates. Each one is clipped to this cell, so a cell
         // only reports hits on the part of an assembly box inside it, and the result carries this
         // pos.
         AxisAlignedBB worldCell = new AxisAlignedBB(pos);
         List<AxisAlignedBB> intrinsicBoxes = controller.collisionBoxes();
         // Payload boxes sit at the end of collisionBoxes and are skipped here. With 5 boxes and a
         // payload count of 2, only indices 0–2 are traced.
         int intrinsic = intrinsicBoxes.size() - (controller.payload() == null ? 0
               : controller.payload().collisionBoxCount(controller));
         for (int itemIndex = 0; itemIndex < intrinsic; itemIndex++) {
            AxisAlignedBB item = intrinsicBoxes.get(itemIndex);
            if (!item.func_72326_a(worldCell)) continue;
            RayTraceResult hit = item.func_191500_a(worldCell).func_72327_a(start, end);
            if (hit == null) continue;
            // Keeps the hit with the smallest squared distance from the ray start.
            if (nearest == null || start.func_72436_e(hit.field_72307_f) < start.func_72436_e(nearest.field_72307_f)) {
               nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, pos);
            }
         }
         RayTraceResult payloadHit = ArmPayloadHarvest.trace(controller, start, end);
         // The payload trace wins ties (<=) and replaces the result wholesale, including its
         // position.
         if (payloadHit != null && (nearest == null
               || start.func_72436_e(payloadHit.field_72307_f) <= start.func_72436_e(nearest.field_72307_f))) {
            nearest = payloadHit;
         }
         // Null when nothing was hit, so the ray passes through this cell.
         return nearest;
      }
      return func_185503_a(pos, start, end, this.func_185496_a(state, world, pos));
   }
   /** True unless this member's gear tile entity marks the part non-collidable. */
   private boolean collidable(IBlockAccess world, BlockPos pos) {
      TileEntity t = world.func_175625_s(pos);
      return !(t instanceof GearTileEntity) || ((GearTileEntity) t).isPartCollidable();
   }

   /** Operational assemblies have no per-block box; non-collidable strut
    *  controllers keep only their upper mount section. */
   @javax.annotation.Nullable @Override
   public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
      TileEntity tile = world.func_175625_s(pos);
      GearTileEntity controller = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
      if (controller != null && controller.isOperational()) return field_185506_k;
      if (this.collidable(world, pos)) return this.func_185496_a(state, world, pos);
      TileEntity self = world.func_175625_s(pos);
      if ((this.kind == Kind.EXTENDER || this.kind == Kind.SWING_ARM || this.kind == Kind.MOUNT)
            && self instanceof GearTileEntity && ((GearTileEntity) self).isController()) {
         return new AxisAlignedBB(0.0D, 0.375D, 0.0D, 1.0D, 1.0D, 1.0D);
      }
      return field_185506_k;
   }

   /**
    * Operational assemblies, non-collidable parts and normal parts each add their own boxes. Only
    * normal plates and skis reach the foot-connection step at the end.
    */
   @Override
   public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB mask, List<AxisAlignedBB> list, @javax.annotation.Nullable Entity entity, boolean actual) {
      TileEntity tile = world.func_175625_s(pos);
      GearTileEntity controller = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
      if (controller != null && controller.isOperational()) {
         // Operational assemblies collide only in vehicle worlds, through the
         // controller's own collision boxes.
         if (world instanceof com.evmevel.vehicle.VehicleWorld && tile == controller
               && !GearGeometry.excluded(controller)) {
            for (AxisAlignedBB local : controller.collisionBoxes()) {
               // Added as-is, without an offset by pos, because controller boxes are already in
               // world coordinates.
               if (local.func_72320_b() > 0.0D && local.func_72326_a(mask)) list.add(local);
            }
         }
         return;
      } else if (!this.collidable(world, pos)) {
         TileEntity self = world.func_175625_s(pos);
         if ((this.kind == Kind.EXTENDER || this.kind == Kind.SWING_ARM || this.kind == Kind.MOUNT)
               && self instanceof GearTileEntity && ((GearTileEntity) self).isController()) {
            // Non-collidable strut controllers keep the mount plate and the
            // central footing.
            func_185492_a(pos, mask, list, new AxisAlignedBB(0.0D, 0.875D, 0.0D, 1.0D, 1.0D, 1.0D));
            func_185492_a(pos, mask, list, new AxisAlignedBB(3D/16D, 3D/8D, 3D/16D, 13D/16D, 7D/8D, 13D/16D));
         }
         return;
      }
      if (this.kind == Kind.WHEEL) {
         // Reuses the bounding box, which footBounds has already turned.
         func_185492_a(pos, mask, list, this.func_185496_a(state, world, pos));
      } else if (this.kind == Kind.PLATE) {
         func_185492_a(pos, mask, list, this.footBounds(world, pos, new AxisAlignedBB(0.0D, 0.0D, 0.0D, 1.0D, 3D/16D, 1.0D)));
      } else if (this.kind == Kind.SKI) {
         // A ski facing NORTH or SOUTH lies along Z: the runner spans z 0–1 at x 0.25–0.75, and
         // the crossbar spans x 0–1 at z 0.375–0.625, from 3/16 to 5/16 high. Other facings swap
         // the axes.
         boolean along = ((EnumFacing) state.func_177229_b(FACING)).func_176740_k() == EnumFacing.Axis.Z;
         func_185492_a(pos, mask, list, this.footBounds(world, pos,
               along ? new AxisAlignedBB(0.25D, 0.0D, 0.0D, 0.75D, 5D/16D, 1.0D)
                     : new AxisAlignedBB(0.0D, 0.0D, 0.25D, 1.0D, 5D/16D, 0.75D)));
         func_185492_a(pos, mask, list, this.footBounds(world, pos,
               along ? new AxisAlignedBB(0.0D, 3D/16D, 0.375D, 1.0D, 5D/16D, 0.625D)
                     : new AxisAlignedBB(0.375D, 3D/16D, 0.0D, 0.625D, 5D/16D, 1.0D)));
      } else {
         GearTileEntity ge = tile instanceof GearTileEntity ? (GearTileEntity) tile : null;
         // Closed means no tile, not assembled, a controller, or no loaded controller. A closed
         // strut stops its central post at 7/8 and adds the plate and footing. An open member runs
         // the post to 1.0 so it meets the member above.
         boolean closedAssembly = ge == null || !state.func_177229_b(ASSEMBLED)
               || ge.isController() || !ge.hasLoadedController();
         if (this.kind == Kind.SWING_ARM) {
            // The quarter-turn count comes from the operational tile's direction ordinal,
            // otherwise from the stored facing.
            int q = ge != null && ge.isOperational() ? ge.direction().ordinal()
                  : GearCollision.quarterTurns((EnumFacing) state.func_177229_b(FACING));
            GearCollision.addSwingArm(pos, mask, list, q, false);
         } else {
            func_185492_a(pos, mask, list, new AxisAlignedBB(5D/16D, 0.0D, 5D/16D, 11D/16D, closedAssembly ? 7D/8D : 1.0D, 11D/16D));
         }
         if (closedAssembly) {
            func_185492_a(pos, mask, list, new AxisAlignedBB(0.0D, 0.875D, 0.0D, 1.0D, 1.0D, 1.0D));
            func_185492_a(pos, mask, list, new AxisAlignedBB(3D/16D, 3D/8D, 3D/16D, 13D/16D, 7D/8D, 13D/16D));
         }
      }
      // Reached only by collidable plates and skis without an operational controller.
      if (this.kind == Kind.PLATE || this.kind == Kind.SKI) {
         this.addFootConnectionCollision(world, pos, mask, list);
      }
   }

   /** Adds the boxes connecting a plate or ski to the extender above it; adds
    *  nothing while an operational assembly is not fully deployed. */
   private void addFootConnectionCollision(World world, BlockPos pos, AxisAlignedBB mask, List<AxisAlignedBB> list) {
      // Adds nothing unless the cell above is loaded and GearAssembly.isExtender accepts its
      // state. Swing arms are only tested after that check passes.
      BlockPos above = pos.func_177984_a();
      if (!GearAssembly.loaded(world, above)) return;
      IBlockState aboveState = world.func_180495_p(above);
      if (!GearAssembly.isExtender(aboveState)) return;
      TileEntity tile = world.func_175625_s(above);
      GearTileEntity gear = tile instanceof GearTileEntity ? (GearTileEntity) tile : null;
      GearTileEntity controller = gear == null ? null : gear.loadedController();
      // An operational controller that is not fully deployed leaves the foot unconnected.
      if (controller != null && controller.isOperational() && !controller.fullyDeployed()) return;
      if (GearAssembly.isSwingArm(aboveState)) {
         int q = controller != null && controller.isOperational() ? controller.direction().ordinal()
               : GearCollision.quarterTurns((EnumFacing) aboveState.func_177229_b(FACING));
         // The final argument true selects the foot-connection variant of the swing-arm boxes.
         GearCollision.addSwingArm(pos, mask, list, q, true);
      } else if (controller != null && controller.isOperational()) {
         func_185492_a(pos, mask, list, new AxisAlignedBB(0.25D, 3D/16D, 0.25D, 0.75D, 5D/16D, 0.75D));
         func_185492_a(pos, mask, list, new AxisAlignedBB(5D/16D, 5D/16D, 5D/16D, 11D/16D, 1.0D, 11D/16D));
      }
   }

   /* ---- Model parts ---- */

   /** Collision boxes of the default swing linkage model. */
   public static List<AxisAlignedBB> movingArmParts() {
      // Uses the model name "swing_linkage".
      return movingArmParts("swing_linkage");
   }

   /** Collision boxes of a named moving gear model. */
   public static List<AxisAlignedBB> movingArmParts(String name) {
      // Unlike the other loaders, this passes an extra argument of 8 to loadParts.
      return loadParts("block/gear/" + name, 8);
   }

   /** Collision boxes of the model at the given path. */
   public static List<AxisAlignedBB> nativeModelParts(String path) {
      // The path is used as given, with no block/gear/ prefix.
      return loadParts(path);
   }

   /** Collision boxes of a named model under block/gear/. */
   public static List<AxisAlignedBB> modelParts(String name) {
      return loadParts("block/gear/" + name);
   }

   /**
    * Returns without a drop when the tile has already dropped its recovery, so the component is
    * not dropped twice.
    */
   @Override
   public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state,
                             TileEntity tile, ItemStack stack) {
      if (tile instanceof GearTileEntity && ((GearTileEntity) tile).recoveryDropped()) return;
      net.minecraft.stats.StatBase stat = net.minecraft.stats.StatList.func_188055_a(this);
      if (stat != null) player.func_71029_a(stat);
      // The exhaustion 0.005 and the stat are only applied when a drop follows.
      player.func_71020_j(0.005F);
      ItemStack drop = new ItemStack(this);
      if (tile instanceof GearTileEntity) {
         // Takes settings from this member's own tile, while pick-block and getDrops use the
         // loaded controller's settings.
         drop.func_77983_a("ModularGearSettings", ((GearTileEntity) tile).settings());
      }
      func_180635_a(world, pos, drop);
   }

   /**
    * Only FACING turns; ASSEMBLED is unchanged. Mirroring below works the same way.
    */
   @Override public IBlockState func_185499_a(IBlockState state, net.minecraft.util.Rotation rot) { return state.func_177226_a(FACING, rot.func_185831_a((EnumFacing) state.func_177229_b(FACING))); }
   @Override public IBlockState func_185471_a(IBlockState state, net.minecraft.util.Mirror mirror) { return state.func_177226_a(FACING, mirror.func_185803_b((EnumFacing) state.func_177229_b(FACING))); }

   /**
    * Chooses the lowest point by case: landing-contact height, lowest collision box of an extended
    * track, controller column, or this block's own y.
    */
   @Override
   public double vehicleBottomY(IBlockAccess world, BlockPos pos) {
      TileEntity tile = world.func_175625_s(pos);
      GearTileEntity ctrl = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
      // Deployed swing-arm landing gear uses its landing contact height.
      if (ctrl != null && ctrl.isLandingAssembly() && ctrl.isSwingArmController()
            && ctrl.landingAnglesVersion() == 1 && ctrl.landingDeployed()) {
         GearGeometry.LandingContact locked = GearGeometry.landingContact(ctrl, pos);
         // A null contact falls through to the later cases.
         if (locked != null) return locked.y;
      }
      // A deployed extended track stroke reaches down to its lowest collision box.
      if (ctrl != null && ctrl.isExtendedTrackStroke() && ctrl.landingDeployed()) {
         double drawn = Double.POSITIVE_INFINITY;
         // The minimum starts at infinity, so an empty box list stays infinite and falls through
         // to the column case.
         for (AxisAlignedBB b : ctrl.collisionBoxes()) drawn = Math.min(drawn, b.field_72338_b);
         if (Double.isFinite(drawn)) return drawn;
      }
      // Example: controller at y 70, column height 3, size-2 wheel assembly gives 70 − 3 − 1 = 66.
      // Without a controller, a width-2 wheel at y 64 gives 63.
      return ctrl != null && ctrl.assembly() != null
            ? ctrl.func_174877_v().func_177956_o() - ctrl.assembly().columnHeight()
                  // Size-2 wheel assemblies reach one block lower.
                  - (ctrl.armSize() == 2
                     && ctrl.assembly().kind() == com.evmevel.gear.core.GearTopology.FootKind.WHEEL ? 1 : 0)
            : pos.func_177956_o() - (this.kind == Kind.WHEEL && width() == 2 ? 1 : 0);
   }

   /** The picked item carries the loaded controller's settings. */
   @Override
   public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
      // Without a loaded controller, the picked stack has no settings tag.
      ItemStack stack = new ItemStack(this);
      TileEntity tile = world.func_175625_s(pos);
      GearTileEntity controller = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
      if (controller != null) stack.func_77983_a("ModularGearSettings", controller.settings());
      return stack;
   }

   /**
    * Adds one stack carrying the loaded controller's settings. Player harvest uses the separate
    * path above with the member's own settings.
    */
   @Override
   public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
      ItemStack stack = new ItemStack(this);
      TileEntity tile = world.func_175625_s(pos);
      // A member holding a retained payload adds no drop at all, leaving the list as it was passed
      // in.
      if (tile instanceof GearTileEntity && ((GearTileEntity) tile).hasRetainedPayload()) {
         return; // the retained payload is recovered when the block breaks
      }
      GearTileEntity controller = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
      if (controller != null) stack.func_77983_a("ModularGearSettings", controller.settings());
      drops.add(stack);
   }
}
