/*
 * Defines a screen block that can face any of six directions, together with its tile entity and
 * item form. Placement copies the facing of an adjacent screen of the same block, drops and
 * pick-block results carry the tile's saved configuration as a BlockEntityTag, and placing that
 * item restores the configuration. Light level and redstone output are read from the tile entity
 * at the time they are asked for, and on the server a neighbour change passes the input change to
 * the tile and then rechecks block light. Subclasses can reuse the class by passing their own name
 * and material and by overriding facingProperty.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockContainer;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Enchantments;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.StatList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.event.ForgeEventFactory;

public class BlockAnimatedScreenSelector extends BlockContainer
{
	public static final String NAME = "programmable_viewscreen";

	@Override
	public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side)
	{
		// A side counts as solid only when the material reports so and the block is a full cube,
		// and both checks use the state rather than the side.
		return state.func_185904_a().func_76218_k() && func_149686_d(state);
	}

	@Override
	public boolean func_149744_f(IBlockState state)
	{
		// Whether this block can give redstone power is left to RedstoneScreenInteractions rather
		// than fixed here.
		return RedstoneScreenInteractions.supports(this);
	}

	@Override
	public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side)
	{
		// The output level ignores the side, so every face outputs the same TransmitterSlots
		// level.
		return TransmitterSlots.localOutput(world, pos);
	}

	@Override
	public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side)
	{
		// Strong power is set equal to weak power, so a block this screen powers also passes the
		// same level on.
		return func_180656_a(state, world, pos, side);
	}

	/**
	 * All six facings are allowed, unlike horizontal-only blocks, so the facing needs three bits
	 * of meta.
	 */
	public static final PropertyEnum<EnumFacing> FACING = CachedProperties.enumeration("facing", EnumFacing.class, Arrays.asList(EnumFacing.values()));

	public BlockAnimatedScreenSelector()
	{
		this(NAME);
	}

	protected BlockAnimatedScreenSelector(String name)
	{
		this(name, Material.field_151573_f);
	}

	/**
	 * Subclasses pass their own registry name and material here, and the translation key is built
	 * from that name.
	 */
	protected BlockAnimatedScreenSelector(String name, Material material)
	{
		super(material);

		setRegistryName(name);
		func_149663_c("evmevel." + name);
		func_149647_a(EvmeVel.VANDOR_LABS_TAB);
		func_149711_c(5.0f);
		func_149752_b(10.0f);

		func_149672_a(SoundType.field_185852_e);
		setHarvestLevel("pickaxe", 1);

		// facingProperty is called from this constructor, so an override runs before the
		// subclass's own field initialisers and should return a value that is ready by then, such
		// as a static field.
		func_180632_j(field_176227_L.func_177621_b().func_177226_a(facingProperty(), EnumFacing.NORTH));
	}

	@Override
	public TileEntity func_149915_a(World worldIn, int meta)
	{
		TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
		// A new tile starts with the door_inner housing texture; a placed item can later replace
		// it with its saved settings.
		tile.setHousingTexture(ScreenHousingTextures.screenIndex("door_inner"));
		tile.initializeDisplayArtwork(this);
		return tile;
	}

	@Override
	public EnumBlockRenderType func_149645_b(IBlockState state)
	{
		return EnumBlockRenderType.MODEL;
	}

	protected BlockStateContainer func_180661_e()
	{
		return new BlockStateContainer(this, facingProperty());
	}

	/**
	 * Overriding this one method changes the property used by the state container, meta
	 * conversion, placement, rotation and mirroring together.
	 */
	protected IProperty<EnumFacing> facingProperty()
	{
		return FACING;
	}

	@Override
	public IBlockState func_180642_a(World worldIn, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer)
	{
		return func_176223_P().func_177226_a(facingProperty(), placementFacing(worldIn, pos, facing, placer));
	}

	protected EnumFacing placementFacing(World world, BlockPos pos, EnumFacing clickedFace, EntityLivingBase placer)
	{
		// Stepping from pos opposite to the clicked face reaches the block that was clicked
		// against, which is where the new block is being attached.
		IBlockState clicked = world.func_180495_p(pos.func_177972_a(clickedFace.func_176734_d())); // EnumFacing opposite
		if(clicked.func_177230_c() == this)
		{
			// Placing against a screen of this same block copies its facing, so a row of screens
			// all point the same way.
			return clicked.func_177229_b(facingProperty());
		}
		return DirectionalPlacement.towardPlayer(placer);
	}

	@Override
	public IBlockState func_176203_a(int meta)
	{
		// Only the facing index is stored; masking with 7 keeps the three bits that cover indices
		// 0 to 5.
		return func_176223_P().func_177226_a(facingProperty(), EnumFacing.func_82600_a(meta & 7));
	}

	@Override
	public int func_176201_c(IBlockState state)
	{
		return state.func_177229_b(facingProperty()).func_176745_a(); // getIndex
	}

	public IBlockState func_185499_a(IBlockState state, Rotation rot)
	{
		return state.func_177226_a(facingProperty(), rot.func_185831_a(state.func_177229_b(facingProperty()))); // rotate
	}

	public IBlockState func_185471_a(IBlockState state, Mirror mirrorIn)
	{
		return state.func_185907_a(mirrorIn.func_185800_a(state.func_177229_b(facingProperty()))); // mirror
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ)
	{
		// RedstoneScreenInteractions gets the first chance to handle the click, and if it does,
		// nothing below runs.
		if(RedstoneScreenInteractions.activate(world, pos, state, player, hand))
		{
			return true;
		}
		// Only a sneaking creative player using the main hand opens screen 0, and only on the
		// server with a matching tile present.
		if(hand == EnumHand.MAIN_HAND && player.func_70093_af() && player.field_71075_bZ.field_75098_d && !world.field_72995_K)
		{
			if(world.func_175625_s(pos) instanceof TileEntityAnimatedScreenSelector)
			{
				player.openGui(EvmeVel.instance, 0, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
			}
		}
		// The same condition is checked again without the side test, so the client also consumes
		// the click even though the screen opens only on the server.
		return hand == EnumHand.MAIN_HAND && player.func_70093_af() && player.field_71075_bZ.field_75098_d;
	}

	@Override
	public void func_189540_a(IBlockState state, World world, BlockPos pos, Block blockIn, BlockPos fromPos)
	{
		if(!world.field_72995_K)
		{
			TileEntity tile = world.func_175625_s(pos);

			if(tile instanceof TileEntityAnimatedScreenSelector)
			{
				((TileEntityAnimatedScreenSelector)tile).localInputChanged();
			}

			// The light value depends on the tile's state, so block light at this position is
			// recalculated after the tile has taken in the input change.
			world.func_180500_c(EnumSkyBlock.BLOCK, pos);
		}
	}

	@Override
	public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos)
	{
		// Light is read without a world or position, for example in a state-only query, so the
		// default of 11 is used when either is missing.
		TileEntity te = world == null || pos == null ? null : world.func_175625_s(pos);
		if(!(te instanceof TileEntityAnimatedScreenSelector))
		{
			return 11;
		}
		TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector)te;
		// A surface texture of -2 in any of the four groups forces light level 11 whatever the
		// mode.
		for(int group = 0; group < 4; group++)
		{
			if(screen.getSurfaceTexture(group) == -2)
			{
				return 11;
			}
		}
		// With no group set to -2, the block gives light only when the effective mode is not 0.
		return ((TileEntityAnimatedScreenSelector)te).getEffectiveMode() == 0 ? 0 : 11;
	}

	@Override
	public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack)
	{
		super.func_180633_a(world, pos, state, placer, stack);
		// NBT type 3 is an int tag, so a housingTexture of any other type counts as missing and
		// the default is applied.
		NBTTagCompound settings = stack.func_179543_a("BlockEntityTag");

		if(usesDeviceHousing(this) && (settings == null || !settings.func_150297_b("housingTexture", 3)))
		{
			// Stacks without a saved housing texture get the default one.
			TileEntity tile = world.func_175625_s(pos);
			if(tile instanceof TileEntityAnimatedScreenSelector)
			{
				((TileEntityAnimatedScreenSelector)tile).setHousingTexture(ScreenHousingTextures.screenIndex("door_inner"));
			}
		}

		// This runs after the default housing is set, so on the client a saved housingTexture in
		// the stack overwrites it again.
		predictItemSettings(world, pos, stack);

		// Artwork is set up last, once the housing and any predicted settings are in place.
		TileEntity placed = world.func_175625_s(pos);
		if(placed instanceof TileEntityAnimatedScreenSelector)
		{
			((TileEntityAnimatedScreenSelector)placed).initializeDisplayArtwork(this);
		}
	}

	public static boolean usesDeviceHousing(Block block)
	{
		// The base class is matched exactly, so a subclass of this block uses the device housing
		// only if it is one of the listed types.
		return block.getClass() == BlockAnimatedScreenSelector.class ||
			block instanceof BlockProgrammableInput ||
			block instanceof BlockProgrammableDiagonalScreen ||
			block instanceof BlockProgrammableConsole ||
			block instanceof BlockProgrammableHalfConsole ||
			block instanceof BlockDiagonalHalfConsole;
	}

	public static void predictItemSettings(World world, BlockPos pos, ItemStack stack)
	{
		// This runs only on the client; the server gets the stack's tag through its normal
		// placement handling, and this copy only avoids waiting for it.
		if(!world.field_72995_K)
		{
			return;
		}
		NBTTagCompound settings = stack.func_179543_a("BlockEntityTag");
		TileEntity tile = world.func_175625_s(pos);
		if(settings == null || !(tile instanceof TileEntityAnimatedScreenSelector))
		{
			return;
		}
		// Apply the stack's saved settings on the client right away.
		NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
		data.func_179237_a(settings);
		// The position is written back after the merge so that a position stored in the stack
		// cannot move the tile when it reads the data.
		data.func_74768_a("x", pos.func_177958_n());
		data.func_74768_a("y", pos.func_177956_o());
		data.func_74768_a("z", pos.func_177952_p());
		tile.func_145839_a(data);
		// A render update over the single position pos..pos redraws the block with the applied
		// settings.
		world.func_175704_b(pos, pos);
	}

	public ItemStack createConfiguredDrop(@Nullable TileEntity tile)
	{
		// A null or non-screen tile gives a plain item with no tag, which is what getDrops and
		// pick-block return when the tile is missing.
		ItemStack stack = new ItemStack(Item.func_150898_a(this));
		if(tile instanceof TileEntityAnimatedScreenSelector)
		{
			NBTTagCompound configuration = tile.func_189515_b(new NBTTagCompound());
			// Identity, position and live signal keys are removed so that the item holds only
			// configuration and a placed copy does not start with old signal state.
			configuration.func_82580_o("id");
			configuration.func_82580_o("x");
			configuration.func_82580_o("y");
			configuration.func_82580_o("z");
			configuration.func_82580_o("ChannelLevel");
			configuration.func_82580_o("ChannelSignal");
			configuration.func_82580_o("JoinedSignalLevel");
			configuration.func_82580_o("LightGroupPowered");
			TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector)tile;
			for(int slot = 0; slot < 4; slot++)
			{
				String key = TileEntityAnimatedScreenSelector.redstoneTag(slot);
				// Type 10 is a compound tag; only slots the tile actually saved are replaced with
				// the screen's configuration form.
				if(configuration.func_150297_b(key, 10))
				{
					configuration.func_74782_a(key, screen.redstoneScreen(slot).configuration());
				}
			}
			stack.func_77983_a("BlockEntityTag", configuration);
		}
		return stack;
	}

	@Override
	public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune)
	{
		drops.add(createConfiguredDrop(world.func_175625_s(pos)));
	}

	@Override
	public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, @Nullable TileEntity tile, ItemStack tool)
	{
		// Block harvesting is handled here rather than by the parent method so the drop can be
		// built from the tile passed in, which the world may already have removed.
		player.func_71029_a(StatList.func_188055_a(this));
		player.func_71020_j(0.005F);

		NonNullList<ItemStack> drops = NonNullList.func_191196_a();
		drops.add(createConfiguredDrop(tile));
		int fortune = EnchantmentHelper.func_77506_a(Enchantments.field_185308_t, tool);
		boolean silkTouch = EnchantmentHelper.func_77506_a(Enchantments.field_185306_r, tool) > 0;
		// The harvest event can change the drop list and returns a chance, and each remaining drop
		// is spawned when a random float is at or below it; the chance starts at 1, so unchanged
		// drops always appear.
		float chance = ForgeEventFactory.fireBlockHarvesting(drops, world, pos, state, fortune, 1, silkTouch, player);
		for(ItemStack drop : drops)
		{
			if(world.field_73012_v.nextFloat() <= chance)
			{
				func_180635_a(world, pos, drop);
			}
		}
	}

	@Override
	public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player)
	{
		return createConfiguredDrop(world.func_175625_s(pos));
	}
}
