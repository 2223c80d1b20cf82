// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
    }

    protected MapCodec<? extends Block> codec() { return null; }
    /** Block codecs serve data-driven block definitions, which this host never reads. */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) { return null; }
    protected static <B extends Block> com.mojang.serialization.codecs.RecordCodecBuilder<B, Properties> propertiesCodec() {
        return com.mojang.serialization.MapCodec.unit(Properties::of).forGetter(b -> ((BlockBehaviour) b).properties);
    }
    public float defaultDestroyTime() { return properties.destroyTime; }
    public boolean hasDynamicShape() { return properties.dynamicShape; }
    public PushReaction getPistonPushReaction(BlockState state) { return properties.pushReaction; }
    protected Block asBlock() { return (Block) this; }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (state.hasBlockEntity() && !state.is(next.getBlock())) level.removeBlockEntity(pos);
    }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {}
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos other) { return state; }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION; }
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int value) { return false; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    /**
     * There are no loot tables here: a block without noLootTable drops one item of itself, so ore,
     * crop and silk-touch rules do not apply. The game rolls the block's loot table instead.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        return properties.noLootTable || state.isAir() ? List.of() : List.of(new ItemStack(asBlock()));
    }
    /** A full cube; air has no shape, so rays and picks pass through it. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return state.isAir() ? Shapes.empty() : Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return hasCollision ? state.getShape(level, pos, context) : Shapes.empty(); }
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) { return getCollisionShape(state, level, pos, CollisionContext.empty()); }
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return state.getShape(level, pos); }
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return getCollisionShape(state, level, pos, context); }
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }
    /**
     * The result comes from the occlusion flag alone, giving 15 or 0. The game gives the maximum
     * only to a solid-render state, 0 to one that lets skylight down, and 1 to the rest.
     */
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) { return properties.canOcclude ? 15 : 0; }
    /**
     * The result comes from the occlusion flag alone; the game lets skylight through a state whose
     * shape is not a full block and that holds no fluid.
     */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return !properties.canOcclude; }
    /**
     * The result comes from the occlusion flag; the game gives 0.2 when the collision shape is a
     * full block, whatever the occlusion.
     */
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return properties.canOcclude ? 0.2F : 1.0F; }
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return properties.replaceable && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asBlock().asItem())); }
    protected boolean canBeReplaced(BlockState state, Fluid fluid) { return properties.replaceable || !state.isSolid(); }
    /**
     * This is always false here. The game lets mobs path through any state whose collision shape
     * is not a full block, and through water for the water case.
     */
    protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    /**
     * The player's own mining speed is left out, so tools, enchantments and effects do not change
     * the result. For example, hardness 1.5 with the right tool gives 1 / 1.5 / 30 ≈ 0.022 per
     * tick. Zero hardness returns 1 at once instead of dividing by zero.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0) return 0.0F;
        if (hardness == 0) return 1.0F;
        return 1.0F / hardness / (player.hasCorrectToolForDrops(state) ? 30 : 100);
    }
    /**
     * This uses Objects.hash of the coordinates, which differs from the game's Mth.getSeed, so
     * random choices keyed on the seed will not match the game.
     */
    protected long getSeed(BlockState state, BlockPos pos) { return java.util.Objects.hash(pos.getX(), pos.getY(), pos.getZ()); }
    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }

    @FunctionalInterface
    public interface StatePredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos); }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true, canOcclude = true, requiresCorrectToolForDrops, noLootTable, dynamicShape, forceSolidOn, replaceable, isAir, randomlyTicking;
        SoundType soundType = SoundType.STONE;
        float destroyTime, explosionResistance, friction = 0.6F;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        /**
         * The default tests occlusion and air; the game's default tests whether the collision
         * shape is a full block.
         */
        StatePredicate isRedstoneConductor = (s, l, p) -> s.canOcclude() && !s.isAir();
        /**
         * The default tests occlusion and air; the game's default needs the state to block motion
         * and have a full-block collision shape.
         */
        StatePredicate isSuffocating = (s, l, p) -> s.canOcclude() && !s.isAir();
        PushReaction pushReaction = PushReaction.NORMAL;

        private Properties() {}
        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour b) { return b.properties.copy(); }
        public static Properties ofLegacyCopy(BlockBehaviour b) { return b.properties.copy(); }
        private Properties copy() {
            Properties p = new Properties();
            p.mapColor = mapColor; p.hasCollision = hasCollision; p.canOcclude = canOcclude; p.requiresCorrectToolForDrops = requiresCorrectToolForDrops;
            p.noLootTable = noLootTable; p.dynamicShape = dynamicShape; p.forceSolidOn = forceSolidOn; p.replaceable = replaceable; p.isAir = isAir;
            p.soundType = soundType; p.destroyTime = destroyTime; p.explosionResistance = explosionResistance; p.friction = friction;
            p.lightEmission = lightEmission; p.isRedstoneConductor = isRedstoneConductor; p.isSuffocating = isSuffocating; p.pushReaction = pushReaction;
            p.randomlyTicking = randomlyTicking;
            return p;
        }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0, resist); return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties destroyTime(float t) { destroyTime = t; return this; }
        public Properties explosionResistance(float r) { explosionResistance = Math.max(0, r); return this; }
        public Properties instabreak() { return strength(0); }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
        public Properties forceSolidOn() { forceSolidOn = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties randomTicks() { randomlyTicking = true; return this; }
        public Properties friction(float f) { friction = f; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties isRedstoneConductor(StatePredicate p) { isRedstoneConductor = p; return this; }
        public Properties isSuffocating(StatePredicate p) { isSuffocating = p; return this; }
        /**
         * The predicate is dropped here; the game stores it and uses it to decide which states
         * block the view.
         */
        public Properties isViewBlocking(StatePredicate p) { return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) { super(owner, values); }
        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        /** No tag data is loaded in this host. */
        public boolean is(TagKey<Block> tag) { return false; }
        public boolean isAir() { return owner.properties.isAir; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public boolean liquid() { return owner instanceof net.minecraft.world.level.block.LiquidBlock; }
        /**
         * This uses the occlusion flag instead of the size of the collision box, so a full-cube
         * block set with noOcclusion, such as glass, is solid in the game but not here.
         */
        public boolean isSolid() { return owner.properties.forceSolidOn || (!isAir() && owner.hasCollision && owner.properties.canOcclude); }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        /**
         * Any colliding non-air state blocks motion here; the game uses isSolid and exempts cobweb
         * and bamboo sapling.
         */
        public boolean blocksMotion() { return owner.hasCollision && !isAir(); }
        public boolean isRandomlyTicking() { return owner.properties.randomlyTicking; }
        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        public PushReaction getPistonPushReaction() { return owner.getPistonPushReaction(asState()); }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor; }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public int getLightEmission(BlockGetter level, BlockPos pos) { return owner.getLightEmission(asState(), level, pos); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        public long getSeed(BlockPos pos) { return owner.getSeed(asState(), pos); }
        public SoundType getSoundType() { return owner.properties.soundType; }
        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return owner.getSoundType(asState(), level, pos, entity); }
        public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) { return !requiresCorrectToolForDrops() || player.hasCorrectToolForDrops(asState()); }
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties.isRedstoneConductor.test(asState(), level, pos); }
        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties.isSuffocating.test(asState(), level, pos); }
        public boolean isSignalSource() { return owner.isSignalSource(asState()); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction side) { return owner.getSignal(asState(), level, pos, side); }
        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction side) { return owner.getDirectSignal(asState(), level, pos, side); }
        public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(asState()); }
        public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(asState(), level, pos); }
        public boolean shouldCheckWeakPower(SignalGetter level, BlockPos pos, Direction side) { return owner.shouldCheckWeakPower(asState(), level, pos, side); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }
        public boolean canBeReplaced(Fluid fluid) { return owner.canBeReplaced(asState(), fluid); }
        public boolean canBeReplaced() { return owner.properties.replaceable; }
        public boolean isPathfindable(PathComputationType type) { return owner.isPathfindable(asState(), type); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(asState(), level, pos, context); }
        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(asState(), level, pos); }
        public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(asState(), level, pos); }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(asState(), level, pos, context); }
        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.getInteractionShape(asState(), level, pos); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return isFull(getCollisionShape(level, pos)); }
        /** An occluding state whose occlusion shape fills the whole block. */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isFull(getOcclusionShape(level, pos)); }
        /**
         * This needs the whole support shape to be a full cube and ignores the side. The game
         * checks only the face on that side, so a bottom slab's down face counts as sturdy there
         * but not here.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction side) { return isFull(getBlockSupportShape(level, pos)); }
        private static boolean isFull(VoxelShape s) { return !Shapes.joinIsNotEmpty(Shapes.block(), s, net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST); }
        public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(asState(), level, pos); }
        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }
        public float getShadeBrightness(BlockGetter level, BlockPos pos) { return owner.getShadeBrightness(asState(), level, pos); }
        public boolean useShapeForLightOcclusion() { return owner.useShapeForLightOcclusion(asState()); }
        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }
        public BlockState mirror(Mirror mirror) { return owner.mirror(asState(), mirror); }
        public List<ItemStack> getDrops(LootParams.Builder builder) { return owner.getDrops(asState(), builder); }
        public ItemStack getCloneItemStack(net.minecraft.world.phys.HitResult hit, LevelReader level, BlockPos pos, Player player) { return owner.getCloneItemStack(asState(), hit, level, pos, player); }

        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(asState(), level, pos, old, moving); }
        public void onRemove(Level level, BlockPos pos, BlockState next, boolean moving) { owner.onRemove(asState(), level, pos, next, moving); }
        public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) { owner.neighborChanged(asState(), level, pos, neighbor, from, moving); }
        public BlockState updateShape(Direction side, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos other) { return owner.updateShape(asState(), side, neighbor, level, pos, other); }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit); }
        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) { return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit); }
        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }
        public boolean triggerEvent(Level level, BlockPos pos, int id, int value) { return owner.triggerEvent(asState(), level, pos, id, value); }
        public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(asState(), level, pos); }
    }
}
