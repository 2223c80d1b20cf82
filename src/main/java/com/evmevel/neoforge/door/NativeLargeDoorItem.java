/*
 * Places a 3x3 large door section from the held item. The section can stand alone, be turned to
 * line up with a neighbouring door, or be added to the edge of an existing joined group. place()
 * first settles the facing and anchor, using joinTarget and beyondGroup when extending a group and
 * orientationPartner when aligning with a neighbour. It then checks all nine cells and reads
 * settings and credential recovery from the item's custom data. Next it picks a supporting
 * neighbour whose settings and channels may be inherited. Finally it installs the door on the
 * server, consuming one item at most once.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.credentials.NativeDoorCredentialService;
import com.evmevel.neoforge.gear.NativeGearSeatedSection;
import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.render.PanelDepthPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class NativeLargeDoorItem extends BlockItem {
   public NativeLargeDoorItem(NativeLargeDoorBlock block, Item.Properties properties) {
      super(block, properties);
   }

   /**
    * Returns the anchor of the door whose cell was clicked, but only when that cell and its anchor
    * are loaded and the anchor is complete and not in placement recovery. Any other cell or state
    * yields null, which makes place() treat the click as an ordinary placement.
    */
   private static NativeLargeDoorEntity joinTarget(Level level, BlockPos clicked, NativeLargeDoorBlock block) {
      if (NativeLargeDoorLifecycle.loaded(level, clicked) && level.getBlockState(clicked).is(block) && level.getBlockEntity(clicked) instanceof NativeLargeDoorEntity part) {
         BlockPos rootPos = part.anchorPos();
         return NativeLargeDoorLifecycle.loaded(level, rootPos)
               && level.getBlockEntity(rootPos) instanceof NativeLargeDoorEntity root
               && root.isAnchor()
               && !root.placementRecovery()
               && NativeLargeDoorLifecycle.complete(level, root)
            ? root
            : null;
      } else {
         return null;
      }
   }

   // Picks the anchor of the next 3x3 section just outside the joined group, on the side nearest the hit.
   private static BlockPos beyondGroup(NativeLargeDoorEntity clicked, Direction across, Direction along, Vec3 hit) {
      // u and v are the hit's block coordinates across and along the whole group, measured from
      // its corner. Each is the offset from the clicked anchor's centre plus 0.5, plus three
      // blocks for every section before it. For example, a hit 0.4 across from the centre of an
      // anchor in column 1 gives u = 0.4 + 0.5 + 3 = 3.9.
      LargeDoorJoin.Group<NativeLargeDoorEntity> group = NativeLargeDoorJoins.group(clicked);
      Vec3 offset = hit.subtract(clicked.getBlockPos().getCenter());
      double u = dot(offset, across) + 0.5 + 3.0 * group.column;
      double v = dot(offset, along) + 0.5 + 3.0 * group.row;
      // du and dv are distances from the group's middle, divided by its section count so that wide
      // and tall groups compare fairly. With 2 columns, the u above gives (3.9 - 3) / 2 = 0.45.
      double du = (u - 1.5 * group.columns) / group.columns;
      double dv = (v - 1.5 * group.rows) / group.rows;
      // The larger of du and dv picks the axis and its sign picks the side. A step of columns -
      // column sections (or -column - 1) lands the new anchor just past that edge of the group;
      // with 2 columns and column 0 on the positive side, that is 6 blocks.
      return Math.abs(du) >= Math.abs(dv)
         ? clicked.getBlockPos().relative(across, 3 * (du >= 0.0 ? group.columns - group.column : -group.column - 1))
         : clicked.getBlockPos().relative(along, 3 * (dv >= 0.0 ? group.rows - group.row : -group.row - 1));
   }

   /**
    * Projects the vector onto a unit direction, giving its signed distance along that direction.
    */
   private static double dot(Vec3 vector, Direction direction) {
      return vector.x * direction.getStepX() + vector.y * direction.getStepY() + vector.z * direction.getStepZ();
   }

   /**
    * Looks for a joinable door next to the proposed section whose middle cell sits exactly three
    * blocks from the proposed middle, so that the new section can be turned to match it. Returns
    * null when any such neighbour already shares the proposed facing, since nothing needs to
    * change. Otherwise it returns the first match in the order width, opposite width, row,
    * opposite row, where a vertical door counts only if its facing lies on the same axis.
    */
   private static NativeLargeDoorEntity orientationPartner(Level level, BlockPos anchor, Direction face, boolean horizontal) {
      Direction width = face.getCounterClockWise();
      Direction row = NativeLargeDoorLifecycle.rows(face, horizontal);
      BlockPos middle = anchor.relative(width).relative(row);
      NativeLargeDoorEntity partner = null;

      for (Direction step : new Direction[]{width, width.getOpposite(), row, row.getOpposite()}) {
         BlockPos at = middle.relative(step, 3);
         if (NativeLargeDoorLifecycle.loaded(level, at) && level.getBlockEntity(at) instanceof NativeLargeDoorEntity part) {
            BlockPos rootPos = part.anchorPos();
            if (NativeLargeDoorLifecycle.loaded(level, rootPos)
               && level.getBlockEntity(rootPos) instanceof NativeLargeDoorEntity root
               && root.isAnchor()
               && root.joinEnabled()
               && root.isHorizontal() == horizontal
               && NativeLargeDoorLifecycle.complete(level, root)) {
               Direction front = (Direction)root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
               // Only the neighbour's own middle cell counts, so the two sections sit edge to edge
               // and in line.
               if (NativeLargeDoorLifecycle.cell(rootPos, front, horizontal, 1, 1).equals(at)) {
                  if (front == face) {
                     return null;
                  }

                  if (partner == null && (horizontal || front.getAxis() == face.getAxis())) {
                     partner = root;
                  }
               }
            }
         }
      }

      return partner;
   }

   @Override
   public InteractionResult place(BlockPlaceContext context) {
      Level level = context.getLevel();
      Player player = context.getPlayer();
      ItemStack stack = context.getItemInHand();
      NativeLargeDoorBlock block = (NativeLargeDoorBlock)this.getBlock();
      BlockPos center = context.getClickedPos();
      // A side face clicked without replacing sets the horizontal flag and uses that face as the
      // facing; otherwise the facing is the player's look direction reversed.
      boolean horizontal = context.getClickedFace().getAxis().isHorizontal() && !context.replacingClickedOnBlock();
      Direction face = horizontal ? context.getClickedFace() : context.getHorizontalDirection().getOpposite();
      Direction width = face.getCounterClockWise();
      // The anchor sits one step against width from the clicked position, so center is the cell
      // one step along width from the anchor.
      BlockPos anchor = center.relative(width, -1);
      // clicked is the block the player targeted: the clicked position itself when it is being
      // replaced, otherwise the block behind the clicked face.
      BlockPos clicked = context.replacingClickedOnBlock()
         ? context.getClickedPos()
         : context.getClickedPos().relative(context.getClickedFace().getOpposite());
      NativeLargeDoorEntity edge = joinTarget(level, clicked, block);
      if (edge != null) {
         Direction front = (Direction)edge.getBlockState().getValue(NativeLargeDoorBlock.FACING);
         Direction across = front.getCounterClockWise();
         Direction along = NativeLargeDoorLifecycle.rows(front, edge.isHorizontal());
         Direction side = context.getClickedFace();
         horizontal = edge.isHorizontal();
         face = front;
         width = across;
         // A click on a side face along one of the section's two in-plane axes puts the new anchor
         // three blocks from the root anchor in that direction. A click on the front or back face
         // leaves the choice to beyondGroup, based on where the hit landed.
         anchor = side.getAxis() != across.getAxis() && side.getAxis() != along.getAxis()
            ? beyondGroup(edge, across, along, context.getClickLocation())
            : edge.getBlockPos().relative(side, 3);
         center = anchor.relative(width);
      }

      // Alignment with a neighbour is tried only for a standalone placement, because an extension
      // already takes its orientation from the edge door.
      NativeLargeDoorEntity partner = edge != null ? null : orientationPartner(level, anchor, face, horizontal);
      if (partner != null) {
         BlockPos middle = anchor.relative(width).relative(NativeLargeDoorLifecycle.rows(face, horizontal));
         face = (Direction)partner.getBlockState().getValue(NativeLargeDoorBlock.FACING);
         width = face.getCounterClockWise();
         // Keeps the same middle cell while switching to the partner's facing, then steps back
         // once along width and once along row to find the anchor again.
         anchor = middle.relative(width, -1).relative(NativeLargeDoorLifecycle.rows(face, horizontal), -1);
         center = anchor.relative(width);
      }

      // normal is Y for horizontal doors and the facing axis otherwise; gear sections use it to
      // decide whether they can seat the door.
      Direction.Axis normal = horizontal ? Direction.Axis.Y : face.getAxis();
      if (player != null
         && !stack.isEmpty()
         && NativeLargeDoorLifecycle.loaded(level, center)
         && (context.canPlace() || NativeGearSeatedSection.canSeat(level, center, normal))
         && !level.isOutsideBuildHeight(anchor)
         && !level.isOutsideBuildHeight(NativeLargeDoorLifecycle.cell(anchor, face, horizontal, 2, 2))) {
         for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
               BlockPos cell = NativeLargeDoorLifecycle.cell(anchor, face, horizontal, x, y);
               // Every one of the nine cells must be loaded, not held by a ramp, and usable by the
               // player; a single failing cell rejects the whole placement.
               if (!NativeLargeDoorLifecycle.loaded(level, cell)
                  || NativeRampHeldOwners.blocked(level, cell)
                  || !level.mayInteract(player, cell)
                  || !player.mayUseItemAt(cell, context.getClickedFace(), stack)) {
                  return InteractionResult.FAIL;
               }

               BlockState previous = level.getBlockState(cell);
               // A cell must be replaceable and hold no block entity, unless a gear section there
               // can seat a door on this axis.
               if ((!previous.canBeReplaced(context) || previous.hasBlockEntity() || level.getBlockEntity(cell) != null)
                  && !NativeGearSeatedSection.canSeat(level, cell, normal)) {
                  return InteractionResult.FAIL;
               }
            }
         }

         CompoundTag configured = null;
         CompoundTag recovery = null;
         CustomData custom = (CustomData)stack.get(DataComponents.CUSTOM_DATA);
         if (custom != null) {
            CompoundTag tag = custom.copyTag();
            // 10 is the NBT compound tag type, so a settings entry of any other type is ignored
            // rather than read.
            if (tag.contains("SpaceDoorSettings", 10)) {
               configured = tag.getCompound("SpaceDoorSettings");
            }

            if (tag.contains("DoorCredentialRecovery")) {
               // A recovery entry of the wrong type, or one that fails validation, fails the
               // placement outright instead of being dropped.
               if (!tag.contains("DoorCredentialRecovery", 10)) {
                  return InteractionResult.FAIL;
               }

               recovery = tag.getCompound("DoorCredentialRecovery");
               if (!NativeDoorCredentialService.validOpaqueRecovery(recovery, level.registryAccess())) {
                  return InteractionResult.FAIL;
               }
            }
         }

         Vec3 hit = NativePlacementHit.hit(context);
         // The panel depth follows where on the block the hit landed: its height for horizontal
         // doors, and its x and z together with the facing for the others.
         int depth = horizontal
            ? PanelDepthPolicy.fromHit((float)hit.y)
            : PanelDepthPolicy.fromHit(face.get3DDataValue(), (float)hit.x, (float)hit.z);
         NativeDoorSettings settings;
         try {
            // Malformed item settings arrive as IllegalArgumentException and become a failed
            // placement.
            settings = NativeLargeDoorPlacement.choices(configured, depth);
         } catch (IllegalArgumentException malformed) {
            return InteractionResult.FAIL;
         }

         NativeLargeDoorEntity support = NativeLargeDoorLifecycle.supportDoor(level, anchor, face, horizontal);
         // Without a join-enabled supporting door, the four anchors three blocks away along width
         // or row are scanned. A later match overwrites an earlier one, so among several
         // candidates the last in dx-then-dy order wins.
         if (support == null || !support.joinEnabled()) {
            Direction row = NativeLargeDoorLifecycle.rows(face, horizontal);
            for (int dx = -1; dx <= 1; dx++) {
               for (int dy = -1; dy <= 1; dy++) {
                  if (Math.abs(dx) + Math.abs(dy) == 1) {
                     BlockPos at = anchor.relative(width, 3 * dx).relative(row, 3 * dy);
                     if (NativeLargeDoorLifecycle.loaded(level, at)
                        && level.getBlockEntity(at) instanceof NativeLargeDoorEntity candidate
                        && candidate.isAnchor()
                        && candidate.joinEnabled()
                        && candidate.isHorizontal() == horizontal
                        && candidate.getBlockState().getValue(NativeLargeDoorBlock.FACING) == face
                        && NativeLargeDoorLifecycle.complete(level, candidate)) {
                        support = candidate;
                     }
                  }
               }
            }
         }

         // An extended edge always supplies both support and settings. Otherwise, a join-enabled
         // supporter's settings replace the chosen ones only when the item carries none of its
         // own.
         if (edge != null) {
            support = edge;
            settings = edge.settings();
         } else if (configured == null && support != null && support.joinEnabled()) {
            settings = support.settings();
         }

         // The new section joins when it extends an edge, when the item's settings set
         // LargeDoorJoin, or when its supporting door has join enabled.
         boolean join = edge != null
            || configured != null && configured.getBoolean("LargeDoorJoin")
            || support != null && support.joinEnabled();
         // Extending a door whose join is off requires its settings to be eligible, because a
         // successful placement turns join on for that door below.
         if (edge != null && !edge.joinEnabled() && !NativeLargeDoorJoins.eligible(edge.settings())) {
            return InteractionResult.FAIL;
         } else if (support != null && !NativeLargeDoorLifecycle.permitted(level, support, player)) {
            return InteractionResult.FAIL;
         } else if ((edge == null || NativeLargeDoorLifecycle.supportDoor(level, anchor, face, horizontal) != edge)
            && !NativeLargeDoorLifecycle.placementSupported(level, anchor, face, horizontal, settings, join)) {
            return InteractionResult.FAIL;
         } else {
            // Channels come from the item's settings, unless the section extends an edge or
            // inherits from a join-enabled supporter without settings of its own; in those cases
            // the supporter's channels are reused.
            ChannelList channels = edge == null && (configured != null || support == null || !support.joinEnabled())
               ? NativeLargeDoorPlacement.channels(configured)
               : support.getRedstoneChannels();
            // With recovery data, a block entity is first built for each of the nine cells as a
            // dry run. A wrong type or any runtime exception fails the placement before the world
            // is touched.
            if (recovery != null && !recovery.isEmpty()) {
               try {
                  for (int x = 0; x < 3; x++) {
                     for (int y = 0; y < 3; y++) {
                        if (!(block.newBlockEntity(
                              NativeLargeDoorLifecycle.cell(anchor, face, horizontal, x, y),
                              block.defaultBlockState().setValue(NativeLargeDoorBlock.FACING, face)
                           )
                           instanceof NativeLargeDoorEntity)) {
                           return InteractionResult.FAIL;
                        }
                     }
                  }
               } catch (RuntimeException unavailable) {
                  return InteractionResult.FAIL;
               }
            }

            // The client only reports success; installation and item consumption happen on the
            // server.
            if (level.isClientSide) {
               return InteractionResult.SUCCESS;
            } else {
               // Consumes the item at most once, whether install or the cleanup below triggers it.
               boolean[] transferred = new boolean[]{false};
               // A one-element array lets the lambda flip the flag, since captured locals must be
               // effectively final.
               Runnable transfer = () -> {
                  if (!transferred[0]) {
                     transferred[0] = true;
                     stack.shrink(1);
                  }
               };
               boolean success = false;

               try {
                  // install receives transfer and may consume the item itself; the finally block
                  // runs even if install throws.
                  success = NativeLargeDoorPlacement.install(context, block, anchor, face, horizontal, settings, channels, recovery, transfer, join);
               } finally {
                  // owns is true when the anchor cell still holds this block in placement
                  // recovery, so the world keeps the door's state even if install reported
                  // failure.
                  boolean owns = level.getBlockState(anchor).is(block)
                     && level.getBlockEntity(anchor) instanceof NativeLargeDoorEntity root
                     && root.placementRecovery();
                  // When the item carried recovery data, ownership also requires the anchor to
                  // hold exactly that recovery tag; otherwise the item is kept.
                  if (recovery != null
                     && !recovery.isEmpty()
                     && (
                        !(level.getBlockEntity(anchor) instanceof NativeLargeDoorEntity anchored)
                           || !anchored.opaqueCredentialRecovery().equals(recovery)
                     )) {
                     owns = false;
                  }

                  // The item is consumed on success or when the world owns the door, and
                  // transfer's flag prevents a second shrink if install already consumed it.
                  if (success || owns) {
                     transfer.run();
                  }
               }

               if (!success) {
                  return InteractionResult.FAIL;
               } else {
                  // An extended edge whose join was off has join turned on, which also queues a
                  // regroup around it through change.
                  if (edge != null && !edge.joinEnabled()) {
                     NativeLargeDoorJoins.change(player, edge, true);
                  }

                  SoundType sound = block.defaultBlockState().getSoundType(level, anchor, player);
                  // The place sound plays at the centre cell with a pitch of 0.8.
                  level.playSound(player, center, sound.getPlaceSound(), SoundSource.BLOCKS, 1.0F, 0.8F);
                  return InteractionResult.CONSUME;
               }
            }
         }
      } else {
         return InteractionResult.FAIL;
      }
   }
}
