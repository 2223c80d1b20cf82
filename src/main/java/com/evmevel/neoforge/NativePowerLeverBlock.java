/*
 * Block for a lever mounted on a wall or a floor, with an on/off POWERED state that does not
 * spring back. Its size and mount settings live in a NativeBinaryControlBlockEntity. Its outline
 * and collision shapes are built from those values, with defaults used when the entity is missing.
 * Item custom data under "RedstoneChannelSettings" carries the configuration both ways:
 * setPlacedBy applies it on the server and getCloneItemStack writes it back. Use, neighbour
 * updates and removal go to NativeMountedControlActions, and redstone output comes from
 * physicalSignal.
 */
package com.evmevel.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.PowerLeverSize;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Mounted NeoForge power lever. */
public final class NativePowerLeverBlock extends HorizontalDirectionalBlock implements EntityBlock, NativeMountedControl{public static final BooleanProperty POWERED=BooleanProperty.create("powered");public static final BooleanProperty FLOOR=BooleanProperty.create("floor");
 /**
  * Decoding goes through the constructor, so a decoded default_size that fails validation throws
  * instead of building a block.
  */
 public static final MapCodec<NativePowerLeverBlock> CODEC=RecordCodecBuilder.mapCodec(i->i.group(propertiesCodec(),Codec.BOOL.fieldOf("twin").forGetter(NativePowerLeverBlock::isTwin),Codec.INT.fieldOf("default_size").forGetter(NativePowerLeverBlock::defaultSize)).apply(i,NativePowerLeverBlock::new));
 /**
  * DEFAULT_MOUNT is used for shapes when the position has no NativeBinaryControlBlockEntity.
  */
 private static final ControlMountSettings DEFAULT_MOUNT=ControlMountSettings.of(0,0,0);private final boolean twin;private final int defaultSize;
 /**
  * Rejects any size PowerLeverSize.valid refuses. The default state faces north, unpowered, on a
  * wall.
  */
 public NativePowerLeverBlock(BlockBehaviour.Properties properties,boolean twin,int defaultSize){super(properties);if(!PowerLeverSize.valid(defaultSize))throw new IllegalArgumentException("Invalid lever default size");this.twin=twin;this.defaultSize=defaultSize;registerDefaultState(stateDefinition.any().setValue(FACING,Direction.NORTH).setValue(POWERED,Boolean.FALSE).setValue(FLOOR,Boolean.FALSE));}
 public boolean isTwin(){return twin;}public int defaultSize(){return defaultSize;}
 /**
  * A floor lever is supported from below, and a wall lever from the side opposite FACING; for
  * example, FACING=EAST is supported from the WEST.
  */
 @Override public int defaultPowerLeverSize(){return defaultSize;}@Override public boolean isTwinPowerLever(){return twin;}@Override public boolean isMomentary(){return false;}@Override public boolean powered(BlockState state){return state.getValue(POWERED);}@Override public BlockState withPowered(BlockState state,boolean value){return state.setValue(POWERED,value);}@Override public Direction supportDirection(BlockState state){return state.getValue(FLOOR)?Direction.DOWN:state.getValue(FACING).getOpposite();}
 @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec(){return CODEC;}@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block,BlockState>builder){builder.add(FACING,POWERED,FLOOR);}@Override public BlockEntity newBlockEntity(BlockPos pos,BlockState state){return new NativeBinaryControlBlockEntity(pos,state);}
 /**
  * Clicking a block's underside gives no placement, so ceiling mounts are impossible. The top face
  * gives a floor lever facing the player; for example, a player looking north gets FACING=SOUTH. A
  * side face gives a wall lever facing out of that face. The result is dropped if it cannot
  * survive there.
  */
 @Override public BlockState getStateForPlacement(BlockPlaceContext context){Direction face=context.getClickedFace();if(face==Direction.DOWN)return null;boolean floor=face==Direction.UP;BlockState state=defaultBlockState().setValue(FLOOR,floor).setValue(FACING,floor?context.getHorizontalDirection().getOpposite():face);return state.canSurvive(context.getLevel(),context.getClickedPos())?state:null;}
 /**
  * Survival is decided by the shared supported check, so placement and later neighbour checks
  * agree.
  */
 @Override protected boolean canSurvive(BlockState state,LevelReader level,BlockPos pos){return supported(state,level,pos);}
 /**
  * Size and mount come from the block entity when present, else defaultSize and DEFAULT_MOUNT. The
  * outline geometry is used for selection and the power geometry for collision.
  */
 private VoxelShape controlShape(BlockState state,BlockGetter world,BlockPos pos,boolean outline){BlockEntity tile=world.getBlockEntity(pos);ControlMountSettings mount=tile instanceof NativeBinaryControlBlockEntity c?c.mountSettings():DEFAULT_MOUNT;int size=tile instanceof NativeBinaryControlBlockEntity c?c.getPowerLeverSize():defaultSize;return outline?NativeMountedControlGeometry.outline(state,mount,size):NativeMountedControlGeometry.powerShape(state,mount,size);}
 /**
  * An empty support shape means neighbouring blocks find no solid face on the lever to attach to.
  */
 @Override protected VoxelShape getBlockSupportShape(BlockState state,BlockGetter world,BlockPos pos){return Shapes.empty();}@Override protected VoxelShape getShape(BlockState state,BlockGetter world,BlockPos pos,CollisionContext context){return controlShape(state,world,pos,true);}@Override protected VoxelShape getCollisionShape(BlockState state,BlockGetter world,BlockPos pos,CollisionContext context){return controlShape(state,world,pos,false);}
 /**
  * Runs only on the server. If the item has no custom data or no settings key, an empty compound
  * is passed to place.
  */
 @Override public void setPlacedBy(Level level,BlockPos pos,BlockState state,LivingEntity placer,ItemStack stack){super.setPlacedBy(level,pos,state,placer,stack);if(!level.isClientSide&&level.getBlockEntity(pos)instanceof NativeBinaryControlBlockEntity tile)tile.place(stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getCompound("RedstoneChannelSettings"),0);}
 /**
  * Twin levers clone as the small item, and others as the industrial one. Configuration is copied
  * only when the block entity exists; otherwise the plain item is returned.
  */
 @Override public ItemStack getCloneItemStack(BlockState state,HitResult hit,LevelReader level,BlockPos pos,Player player){ItemStack stack=new ItemStack(twin?EvmeVelBootstrap.SMALL_POWER_LEVER_ITEM.get():EvmeVelBootstrap.INDUSTRIAL_POWER_LEVER_ITEM.get());if(level.getBlockEntity(pos)instanceof NativeBinaryControlBlockEntity tile){CompoundTag tag=new CompoundTag();tag.put("RedstoneChannelSettings",tile.configuration());stack.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));}return stack;}
 /**
  * The removal helper runs before super.onRemove, which removes the block entity when the block
  * changes, so the helper can still see it.
  */
 @Override protected void neighborChanged(BlockState state,Level level,BlockPos pos,Block source,BlockPos from,boolean moving){NativeMountedControlActions.neighborChanged(this,state,level,pos);}@Override protected void onRemove(BlockState state,Level level,BlockPos pos,BlockState after,boolean moving){NativeMountedControlActions.removed(this,state,level,pos,after);super.onRemove(state,level,pos,after,moving);}
 /**
  * Plain use without an item goes through activate, which is public so it can also be called
  * directly.
  */
 public InteractionResult activate(BlockState state,Level level,BlockPos pos,Player player){return NativeMountedControlActions.activate(this,state,level,pos,player,.3F,.6F);}@Override protected InteractionResult useWithoutItem(BlockState state,Level level,BlockPos pos,Player player,BlockHitResult hit){return activate(state,level,pos,player);}
 /**
  * The direct signal equals the normal signal, so the lever also strongly powers the block it
  * powers. Mirroring is done as the rotation the mirror maps FACING to.
  */
 @Override protected boolean isSignalSource(BlockState state){return true;}@Override protected int getSignal(BlockState state,BlockGetter level,BlockPos pos,Direction side){return physicalSignal(state,level,pos);}@Override protected int getDirectSignal(BlockState state,BlockGetter level,BlockPos pos,Direction side){return getSignal(state,level,pos,side);}@Override protected BlockState rotate(BlockState state,Rotation rotation){return state.setValue(FACING,rotation.rotate(state.getValue(FACING)));}@Override protected BlockState mirror(BlockState state,Mirror mirror){return rotate(state,mirror.getRotation(state.getValue(FACING)));}}
