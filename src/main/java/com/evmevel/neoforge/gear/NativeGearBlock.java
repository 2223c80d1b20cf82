/*
 * Block for modular gear parts whose state holds a horizontal facing, an assembled flag and a part
 * index from 0 to 3, with its block entity created through a supplied type. Its outline and
 * collision shapes come from a cached assembly shape when the controller has an active assembly,
 * and otherwise from a loose per-kind box turned to the part's mount. An empty main hand toggles
 * the controller's target command, and the configurizer item opens the menu through
 * NativeGearBindings. Neighbor changes request a formation rebuild, and removal releases the
 * controller and also breaks the sibling cells of a large wheel.
 */
package com.evmevel.neoforge.gear;

import com.mojang.serialization.MapCodec;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.ArmResourceIndicator;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NativeGearBlock extends BaseEntityBlock
{
    public static final DirectionProperty FACING=BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ASSEMBLED=BooleanProperty.create("assembled");
    /**
     * Only size-2 parts use PART: bit 0 and bit 1 select the cell's offset along the two footprint
     * axes, giving four cells.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty PART=
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("part",0,3);
    private final NativeGearDefinition definition;
    /**
     * A supplier, because the block entity type is registered after the blocks that reference it.
     */
    private final Supplier<BlockEntityType<NativeGearEntity>> entities;

    public NativeGearBlock(NativeGearDefinition definition,Properties properties,Supplier<BlockEntityType<NativeGearEntity>> entities)
    {
        super(properties);
        this.definition=definition;
        this.entities=entities;
        registerDefaultState(stateDefinition.any().setValue(FACING,Direction.NORTH)
                .setValue(ASSEMBLED,false).setValue(PART,0));
    }

    public NativeGearDefinition definition(){return definition;}
    public BlockEntityType<NativeGearEntity>entityType(){return entities.get();}
    /**
     * The codec always yields this very instance rather than decoding any fields.
     */
    @Override protected MapCodec<? extends BaseEntityBlock>codec(){return MapCodec.unit(this);}

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<net.minecraft.world.level.block.Block,BlockState>builder)
    {
        builder.add(FACING,ASSEMBLED,PART);
    }

    @Override
    protected boolean triggerEvent(BlockState state,Level level,BlockPos pos,int id,int value)
    {
        // Block event id 0 carries a resource indicator mode in its value. Returning true on the
        // server lets the event be sent to clients, where the block entity plays the pulse; a
        // DISABLED mode or any other id falls through to the default handling.
        var mode=ArmResourceIndicator.eventMode(value);
        if(id==0&&mode!=ArmResource.DISABLED){
            if(level.isClientSide&&level.getBlockEntity(pos) instanceof NativeGearEntity tile)
                tile.resourcePulse(mode);
            return true;
        }
        return super.triggerEvent(state,level,pos,id,value);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos,BlockState state){return entities.get().create(pos,state);}
    @Override public<T extends BlockEntity>BlockEntityTicker<T> getTicker(Level world,BlockState state,BlockEntityType<T>type)
    {
        // Ticks only on the server; createTickerHelper gives null when the requested type is not
        // this block's entity type.
        return world.isClientSide?null:createTickerHelper(type,entities.get(),
                (level,pos,blockState,entity)->NativeGearEntity.tick(level,pos,blockState,(NativeGearEntity)entity));
    }

    // Metadata bits 0-1 hold the facing; bit 2 the assembled flag (size 1) or bits 2-3 the part index (size 2).
    public BlockState legacyState(int metadata)
    {
        // Example: metadata 6 gives facing from2DDataValue(2) = NORTH. A size-1 part reads bit 2
        // as assembled = true, and a size-2 part reads (6>>2)&3 = 1 as part 1.
        return defaultBlockState().setValue(FACING,Direction.from2DDataValue(metadata&3))
                .setValue(ASSEMBLED,definition.size==1&&(metadata&4)!=0)
                .setValue(PART,definition.size==2?(metadata>>2)&3:0);
    }

    public int legacyMeta(BlockState state)
    {
        // Inverse of legacyState: a size-2 part facing NORTH with part 3 gives 2|12 = 14, and an
        // assembled size-1 part facing NORTH gives 2|4 = 6.
        return state.getValue(FACING).get2DDataValue()|(definition.size==2?state.getValue(PART)<<2:state.getValue(ASSEMBLED)?4:0);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context)
    {
        // Foot parts take a facing preset by NativeGearComponents when one is set, ignoring where
        // the player looks.
        if(definition.foot()&&NativeGearComponents.placementFacing()!=null)
            return defaultBlockState().setValue(FACING,NativeGearComponents.placementFacing());
        Direction facing=context.getHorizontalDirection().getOpposite();
        // The support is the block that was clicked against. Its facing is copied when both parts
        // are feet of the same definition or when both have size 2, so adjacent pieces line up.
        BlockPos support=context.getClickedPos().relative(context.getClickedFace().getOpposite());
        NativeGearEntity neighbor=NativeGearFormation.at(context.getLevel(),support);
        if(neighbor!=null&&((definition.foot()&&neighbor.definition()==definition)||(definition.size==2&&neighbor.definition().size==2)))
            facing=neighbor.getBlockState().getValue(FACING);
        return defaultBlockState().setValue(FACING,facing);
    }

    @Override public RenderShape getRenderShape(BlockState state){return RenderShape.ENTITYBLOCK_ANIMATED;}

    /**
     * For the large wheel, each cell shows its own slice of the whole wheel. The shape starts from
     * the bounding box of the wheel model, yawed by (facing + 2) mod 4, so NORTH gives 0. It is
     * then turned into the component frame and shifted back by this cell's offset, so part 3 is
     * shifted by one step along each footprint axis.
     */
    private static VoxelShape loose(BlockState state,NativeGearEntity tile)
    {
        NativeGearDefinition definition=((NativeGearBlock)state.getBlock()).definition;
        if(definition==NativeGearDefinition.LARGE_WHEEL){
            Direction frame=tile==null?NativeGearComponents.placementFrame():tile.componentFrame();
            int part=state.getValue(PART);
            BlockPos offset=NativeGearComponents.offset(frame,state.getValue(FACING),part&1,part>>1);
            AABB wheel=NativeGearGeometry.yaw(NativeGearGeometry.model("wheel_large",false).stream()
                    .reduce(AABB::minmax).orElseThrow(),
                    Math.floorMod(state.getValue(FACING).get2DDataValue()+2,4));
            return Shapes.create(NativeGearOrientation.box(frame,wheel).move(-offset.getX(),-offset.getY(),-offset.getZ()));
        }
        // Sizes in block units: plates are 3/16 tall, skis 5/16 tall, wheels are a 0.7-wide box
        // 0.75 tall, and every other kind is a full-height centered post 10/16 wide.
        AABB box=switch(definition.kind){
            case PLATE->new AABB(0,0,0,1,3/16.0,1);
            case SKI->new AABB(0,0,0,1,5/16.0,1);
            case WHEEL->new AABB(0.15,0,0.15,0.85,0.75,0.85);
            default->new AABB(3/16.0,0,3/16.0,13/16.0,1,13/16.0);
        };
        // Foot boxes are rotated to the entity's mount, or to the placement frame when no entity
        // exists yet.
        return Shapes.create(definition.foot()?NativeGearOrientation.box(
                tile==null?NativeGearComponents.placementFrame():tile.mount(),box):box);
    }

    private static VoxelShape shape(BlockState state,BlockGetter world,BlockPos pos,boolean collision)
    {
        if(world.getBlockEntity(pos) instanceof NativeGearEntity tile){
            // Excluded targets get an empty shape, so they can be neither selected nor collided
            // with.
            if(NativeGearTargets.excluded(tile)) return Shapes.empty();
            NativeGearEntity root=tile.controllerEntity();
            // A root that has an assembly and is not inert takes the shape from the cache for the
            // whole assembly at this position; otherwise the loose box is used.
            if(root!=null&&root.assembly()!=null&&!root.inert())
                return NativeGearShapeCache.shape(root,pos,collision);
            return loose(state,tile);
        }
        return loose(state,null);
    }

    @Override protected VoxelShape getShape(BlockState state,BlockGetter world,BlockPos pos,CollisionContext context){return shape(state,world,pos,false);}
    @Override protected VoxelShape getCollisionShape(BlockState state,BlockGetter world,BlockPos pos,CollisionContext context){return shape(state,world,pos,true);}
    /**
     * An empty support shape means no face counts as sturdy for holding other blocks, and light
     * level 0 with skylight passing keeps the part from darkening the area.
     */
    @Override protected VoxelShape getBlockSupportShape(BlockState state,BlockGetter world,BlockPos pos){return Shapes.empty();}
    @Override protected int getLightBlock(BlockState state,BlockGetter world,BlockPos pos){return 0;}
    @Override public boolean propagatesSkylightDown(BlockState state,BlockGetter world,BlockPos pos){return true;}

    @Override
    protected InteractionResult useWithoutItem(BlockState state,Level world,BlockPos pos,Player player,BlockHitResult hit)
    {
        if(!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        // The client reports success so the hand swings, and the server makes every real decision.
        if(world.isClientSide) return InteractionResult.SUCCESS;
        if(!NativeConfigurationAccess.canEditDialog(player,world,pos,hit.getDirection())) return InteractionResult.FAIL;
        NativeGearEntity member=NativeGearFormation.at(world,pos);
        if(member==null) return InteractionResult.FAIL;
        NativeGearEntity root=member.controllerEntity();
        // With no controller, the member asks for a rebuild and its error text is shown on the
        // action bar instead of running a command.
        if(root==null){
            member.requestRebuild();
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(member.error()),true);
            return InteractionResult.CONSUME;
        }
        if(player instanceof ServerPlayer actor) root.authorize(actor);
        // Toggles the root's target state; a refused command yields FAIL.
        return root.command(!root.target())?InteractionResult.CONSUME:InteractionResult.FAIL;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack,BlockState state,Level world,BlockPos pos,Player player,
                                              InteractionHand hand,BlockHitResult hit)
    {
        // Only the main hand is handled. The configurizer opens the menu, and any other item falls
        // through to useWithoutItem.
        if(hand!=InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if(stack.is(EvmeVelBootstrap.CONFIGURIZER.get()))
            return NativeGearBindings.open(player,world,pos)?ItemInteractionResult.SUCCESS:ItemInteractionResult.FAIL;
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override protected void neighborChanged(BlockState state,Level world,BlockPos pos,net.minecraft.world.level.block.Block block,BlockPos from,boolean moving)
    {
        // Any neighbor change requests a rebuild of the formation at this position.
        NativeGearEntity tile=NativeGearFormation.at(world,pos);
        if(tile!=null) tile.requestRebuild();
    }

    @Override protected void onRemove(BlockState state,Level world,BlockPos pos,BlockState next,boolean moving)
    {
        // Runs only when the block type really changes on the server, no component removal is
        // already in progress, and the replacement is not a seated section. The root is released
        // unless the journal already owns the change at this position.
        if(!NativeGearComponents.removing()&&state.getBlock()!=next.getBlock()&&!world.isClientSide&&
           !NativeGearSeatedSection.seating(world,pos,next)&&
           world.getBlockEntity(pos) instanceof NativeGearEntity member){
            NativeGearEntity root=member.controllerEntity();
            if(root!=null&&!NativeGearJournal.ownsMutation(root,pos)) root.release();
            if(definition==NativeGearDefinition.LARGE_WHEEL&&
               (root==null||!NativeGearJournal.ownsMutation(root,pos))){
                // A large wheel takes its other cells with it. It finds the origin and every cell,
                // then removes only those that share the same definition and component frame and
                // resolve to the same origin, so a separate wheel next to it is left standing.
                BlockPos origin=NativeGearComponents.root(pos,state,member.componentFrame());
                List<BlockPos>cells=NativeGearComponents.cells(origin,member.componentFrame(),state.getValue(FACING));
                NativeGearComponents.withoutBreak(()->{
                    for(BlockPos cell:cells){
                        if(cell.equals(pos)) continue;
                        NativeGearEntity part=NativeGearFormation.at(world,cell);
                        if(part!=null&&part.definition()==definition&&part.componentFrame()==member.componentFrame()&&
                           NativeGearComponents.root(world,cell).equals(origin)) world.removeBlock(cell,false);
                    }
                });
            }
        }
        // Always reached, so the default removal still runs in every case.
        super.onRemove(state,world,pos,next,moving);
    }

    @Override public ItemStack getCloneItemStack(BlockState state,net.minecraft.world.phys.HitResult hit,net.minecraft.world.level.LevelReader world,BlockPos pos,Player player)
    {return NativeGearItem.pick(asItem(),world.getBlockEntity(pos) instanceof NativeGearEntity tile?tile:null);}

    @Override protected List<ItemStack> getDrops(BlockState state,net.minecraft.world.level.storage.loot.LootParams.Builder context)
    {
        BlockEntity tile=context.getOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY);
        // Drops a single item built from the block entity in the loot context, or from null when
        // that parameter is absent.
        return List.of(NativeGearItem.pick(asItem(),tile instanceof NativeGearEntity owner?owner:null));
    }

    @Override protected BlockState rotate(BlockState state,Rotation rotation){return state.setValue(FACING,rotation.rotate(state.getValue(FACING)));}
    /**
     * Mirroring is expressed as the rotation that the mirror applies to the current facing.
     */
    @Override protected BlockState mirror(BlockState state,Mirror mirror){return rotate(state,mirror.getRotation(state.getValue(FACING)));}
}
