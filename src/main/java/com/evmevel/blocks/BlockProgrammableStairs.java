/*
 * Implements a stair block whose collision boxes, ray hits, face solidity and neighbour shape come
 * from a settings integer read through ProgrammableStairGeometry.settings. The value 8 hands all
 * of these back to the inherited stair code. Each block owns a TileEntityAnimatedScreenSelector:
 * getExtendedState copies its textures and stair geometry into unlisted properties for rendering.
 * Drops and pick-block stacks carry the tile's saved tag, and placement calls
 * BlockAnimatedScreenSelector.predictItemSettings with the stack. Fluid, fog, viewpoint and light
 * queries are delegated to WaterloggedParts.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.StatList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public final class BlockProgrammableStairs extends BlockStairs
{
    public BlockProgrammableStairs()
    {
        super(Blocks.field_150339_S.func_176223_P());
        setRegistryName("programmable_stairs");
        func_149663_c("evmevel.programmable_stairs");
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        field_149783_u = true;
        func_149711_c(5.0f);
        func_149752_b(10.0f);
        setHarvestLevel("pickaxe", 1);
    }

    /**
     * The three listed properties are the parent class's fields, so the inherited stair logic
     * keeps working, and the five unlisted ones carry per-block tile data. STAIR_GEOMETRY must
     * stay in this list because getExtendedState sets it with withProperty.
     */
    protected BlockStateContainer func_180661_e()
    {
        return new HousingBlockState(this,
                new IProperty[] { field_176309_a, field_176308_b, field_176310_M },
                new net.minecraftforge.common.property.IUnlistedProperty[] {
                        ProgrammableHousingState.FINISH,
                        ProgrammableHousingState.SIDE_FINISH,
                        ProgrammableHousingState.FACES,
                        ProgrammableHousingState.TILE_SIDES,
                        ProgrammableHousingState.STAIR_GEOMETRY
                });
    }

    /**
     * Because this is unconditionally true, createTileEntity runs for every placed block.
     */
    @Override public boolean hasTileEntity(IBlockState state) { return true; }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state)
    {
        TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
        // Layout 1 matches the fallback getExtendedState uses when no tile is found, so a block
        // renders the same before and after its tile exists.
        tile.setMainTextureLayout(1);
        return tile;
    }

    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos)
    {
        TileEntity raw = world.func_175625_s(pos);
        // The tile may be missing or of another type, so tile is null in those cases and each
        // argument below falls back to a fixed default.
        TileEntityAnimatedScreenSelector tile =
                raw instanceof TileEntityAnimatedScreenSelector
                        ? (TileEntityAnimatedScreenSelector) raw : null;

        // With no tile, STAIR_GEOMETRY gets 8, the same value the collision, ray and solidity
        // methods treat as plain inherited stairs.
        return HousingBlockState.sample((IExtendedBlockState) state,
                tile == null ? 0 : tile.getHousingTexture(),
                tile == null ? -1 : tile.getSideTexture(),
                tile == null ? FaceTextures.DEFAULT : tile.getFaceTextures(),
                tile == null ? 1 : tile.getMainTextureLayout(), 63, 0)
                .withProperty(ProgrammableHousingState.STAIR_GEOMETRY,
                        tile == null ? 8 : tile.stairGeometry());
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                 EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ)
    {
        // The GUI opens only when every condition holds, including the tile type check, so no GUI
        // is requested for a missing or foreign tile.
        if (hand == EnumHand.MAIN_HAND && player.func_70093_af() && player.field_71075_bZ.field_75098_d
                && !world.field_72995_K
                && world.func_175625_s(pos) instanceof TileEntityAnimatedScreenSelector)
        {
            player.openGui(EvmeVel.instance, 0, world,
                    pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }

        // The returned flag drops the field_72995_K and tile checks and depends only on hand and
        // player, so both sides of the game report the same result for the same click.
        return hand == EnumHand.MAIN_HAND && player.func_70093_af() && player.field_71075_bZ.field_75098_d;
    }

    @Override
    public void func_180633_a(World world,
                              BlockPos position,
                              IBlockState state,
                              net.minecraft.entity.EntityLivingBase placer,
                              ItemStack stack)
    {
        super.func_180633_a(world, position, state, placer, stack);
        // Runs after the parent's placement handling, with the same stack that was placed.
        BlockAnimatedScreenSelector.predictItemSettings(world, position, stack);
    }

    public ItemStack createConfiguredDrop(@Nullable TileEntity tile)
    {
        ItemStack stack = new ItemStack(Item.func_150898_a(this));

        // A null or foreign tile yields a plain stack with no tag.
        if (tile instanceof TileEntityAnimatedScreenSelector)
        {
            net.minecraft.nbt.NBTTagCompound configuration =
                    tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
            // Removing the id and coordinate keys leaves only configuration in BlockEntityTag, so
            // two blocks with equal settings drop stacks with equal tags whatever their positions.
            configuration.func_82580_o("id");
            configuration.func_82580_o("x");
            configuration.func_82580_o("y");
            configuration.func_82580_o("z");
            stack.func_77983_a("BlockEntityTag", configuration);
        }

        return stack;
    }

    @Override
    public void getDrops(net.minecraft.util.NonNullList<ItemStack> drops,
                        IBlockAccess world,
                        BlockPos position,
                        IBlockState state,
                        int fortune)
    {
        // Looks the tile up at the position; if it is already gone, the drop is a plain untagged
        // stack.
        drops.add(createConfiguredDrop(world.func_175625_s(position)));
    }

    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos position, IBlockState state, @Nullable TileEntity tile, ItemStack stack)
    {
        player.func_71029_a(StatList.func_188055_a(this));
        player.func_71020_j(0.005f);

        net.minecraft.util.NonNullList<ItemStack> drops =
                net.minecraft.util.NonNullList.func_191196_a();
        drops.add(createConfiguredDrop(tile));
        // The tool's level of one enchantment is passed as fortune, and a positive level of
        // another sets silk; both only feed the event.
        int fortune = net.minecraft.enchantment.EnchantmentHelper.func_77506_a(
                net.minecraft.init.Enchantments.field_185308_t, stack);
        boolean silk = net.minecraft.enchantment.EnchantmentHelper.
                func_77506_a(net.minecraft.init.Enchantments.field_185306_r,
                stack) > 0;
        // The event may add or remove drops and returns a chance; each remaining drop spawns when
        // a random float in [0, 1) is at most that chance, so the default 1.0 spawns every drop.
        float chance = ForgeEventFactory.fireBlockHarvesting(
                drops, world, position, state, fortune, 1.0f, silk, player);

        for (ItemStack drop : drops)
            if (world.field_73012_v.nextFloat() <= chance)
                func_180635_a(world, position, drop);
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos position, EntityPlayer player)
    {
        // Pick-block gives the same configured stack as a drop, so copying a block copies its
        // settings.
        return createConfiguredDrop(world.func_175625_s(position));
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos position)
    {
        // Any settings value of 32 or above forces a STRAIGHT shape, ignoring neighbours; for
        // example 8 >> 5 is 0 and keeps the inherited shape, while 40 >> 5 is 1.
        return ProgrammableStairGeometry.settings(world, position) >> 5 != 0
                ? state.func_177226_a(field_176310_M, EnumShape.STRAIGHT)
                : super.func_176221_a(state, world, position);
    }

    @Override
    public void func_185477_a(IBlockState state,
                              World world,
                              BlockPos position,
                              net.minecraft.util.math.AxisAlignedBB entity,
                              List<net.minecraft.util.math.AxisAlignedBB> boxes,
                              @Nullable Entity owner,
                              boolean actual)
    {
        int settings = ProgrammableStairGeometry.settings(world, position);
        // Settings of 8 means the plain stair shape, so the parent's boxes are used unchanged.
        if (settings == 8)
        {
            super.func_185477_a(state, world, position, entity, boxes,
                    owner, actual);
            return;
        }

        // Boxes from ProgrammableStairGeometry are relative to the block corner, so the block
        // coordinates are added before testing against the world-space entity box.
        int x = position.func_177958_n();
        int y = position.func_177956_o();
        int z = position.func_177952_p();
        for (net.minecraft.util.math.AxisAlignedBB box :
                ProgrammableStairGeometry.boxes(func_176221_a(state, world,
                        position), settings))
        {
            // The test uses strict inequalities, so boxes that only touch are skipped; a box
            // ending at 1.0 in block x = 10 reaches 11.0 and does not collect an entity whose min
            // x is 11.0.
            if (box.field_72340_a + x < entity.field_72336_d && box.field_72336_d + x > entity.field_72340_a
                    && box.field_72338_b + y < entity.field_72337_e && box.field_72337_e + y > entity.field_72338_b
                    && box.field_72339_c + z < entity.field_72334_f && box.field_72334_f + z > entity.field_72339_c)
            {
                boxes.add(box.func_72317_d(x, y, z));
            }
        }
    }

    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos position, Vec3d start, Vec3d end)
    {
        int settings = ProgrammableStairGeometry.settings(world, position);
        // As with collision, settings 8 defers to the parent ray trace.
        if (settings == 8)
            return super.func_180636_a(state, world, position, start, end);

        RayTraceResult nearest = null;
        for (net.minecraft.util.math.AxisAlignedBB box :
                ProgrammableStairGeometry.boxes(func_176221_a(state, world,
                        position), settings))
        {
            // Each box is moved to the block position and intersected with the ray; when no box is
            // hit, the method returns null.
            RayTraceResult hit = box.func_186670_a(position).func_72327_a(start,
                    end);
            if (hit != null && (nearest == null || start.func_72436_e(
                    hit.field_72307_f) < start.func_72436_e(nearest.field_72307_f)))
                nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, position);
        }
        return nearest;
    }

    @Override
    public boolean isSideSolid(IBlockState state,
                              IBlockAccess world,
                              BlockPos position,
                              net.minecraft.util.EnumFacing side)
    {
        int settings = ProgrammableStairGeometry.settings(world, position);
        // Settings 8 uses inherited solidity; otherwise solidity comes from the same settings and
        // actual state used for collision.
        return settings == 8
                ? super.isSideSolid(state, world, position, side)
                : ProgrammableStairGeometry.solidFace(func_176221_a(state,
                        world, position), settings, side);
    }

    @Override
    public boolean doesSideBlockRendering(IBlockState state, IBlockAccess world, BlockPos position, EnumFacing face)
    {
        // Neighbour faces are hidden only against faces this block reports as solid, so open sides
        // of custom geometry stay visible.
        return isSideSolid(state, world, position, face);
    }

    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos position, EnumFacing face)
    {
        // Non-solid faces report UNDEFINED rather than a partial shape, so anything needing a
        // solid face treats them as unusable.
        return isSideSolid(state, world, position, face)
                ? BlockFaceShape.SOLID : BlockFaceShape.UNDEFINED;
    }

    @Override
    public Boolean isAABBInsideMaterial(World world, BlockPos position, net.minecraft.util.math.AxisAlignedBB entity, net.minecraft.block.material.Material material)
    {
        // Material overlap is answered from the world and position, not from this block's
        // geometry.
        return WaterloggedParts.intersects(world, position, entity, material);
    }

    public Boolean isAABBInsideLiquid(World world, BlockPos position, net.minecraft.util.math.AxisAlignedBB entity)
    {
        return WaterloggedParts.liquid(world, position, entity);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public Vec3d getFogColor(World world, BlockPos position, IBlockState state, Entity entity, Vec3d color, float partialTicks)
    {
        return WaterloggedParts.fogColor(world, position, entity, color,
                partialTicks);
    }

    public IBlockState getStateAtViewpoint(IBlockState state, IBlockAccess world, BlockPos position, Vec3d viewpoint)
    {
        return WaterloggedParts.viewpoint(state, world, position, viewpoint);
    }

    public Boolean isEntityInsideMaterial(IBlockAccess world,
                                         BlockPos position,
                                         IBlockState state,
                                         Entity entity,
                                         double height,
                                         net.minecraft.block.material.Material material,
                                         boolean head)
    {
        return WaterloggedParts.entity(world, position, entity, height,
                material, head);
    }

    @Override
    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos position)
    {
        // The light value comes from WaterloggedParts using only the world and position; the state
        // argument is not consulted.
        return WaterloggedParts.light(world, position);
    }

}
