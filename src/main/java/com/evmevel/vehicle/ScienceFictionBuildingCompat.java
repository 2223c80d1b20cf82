/*
 * Decides which blocks from six listed mods may be made into chips or carried on a moving vehicle,
 * judged by exact registry namespace, path and implementing class name. tileFree is the shared
 * base test: the block has no tile entity, and its class and path match that mod's allowlist. chip
 * adds the Mad Science lab materials and leaves out doors. defaultChipState maps plain SCP sign
 * items to their default block state. supported also admits a few tile entities, but only when
 * their saved data shows them empty.
 */
package com.evmevel.vehicle;

import com.evmevel.vehicle.VehicleStructure.Cell;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

/** Exact allowlist policy for data-free Science Fiction Building material blocks. */
public final class ScienceFictionBuildingCompat
{
   private ScienceFictionBuildingCompat(){} private static Set<String> names(String... names){return new HashSet<>(Arrays.asList(names));}
   /**
    * These are the namespaces that domain accepts.
    */
   private static final Set<String> DOMAINS=names("scpnewblocksandstairs","securitycraft","starwars","cyberware","madscience","fp");
   /**
    * These are matched against the block class's simple name, and only for classes in the
    * Futurepack deco package.
    */
   private static final Set<String> FUTUREPACK=names("BlockColorGate","BlockColorFence","BlockColorPane","BlockCompositeDoor","BlockDekoMeta","BlockDekoMetaGlass","BlockErzeBlocke","BlockErzeBlocke2","BlockGitterTreppe","BlockMetalFence","BlockMetalGitter","BlockMetalPane","BlockMetalSlapHalf","BlockMetalSlapDouble","BlockNeonBricks","BlockSlabMultiTextureBottom","BlockSlabMultiTextureTop","BlockTreppe");
   private static final String COLOR="(?:black|blue|brown|cyan|gray|green|lightblue|lightgray|lime|magenta|orange|pink|purple|red|white|yellow)";
   /**
    * For example, "new_black_tile_floor_b" and "gray_metal_wall_a" match, while
    * "black_metal_wall_c" does not.
    */
   private static final Pattern SCP_MATERIAL=Pattern.compile("(?:new_)?"+COLOR+"_(?:hcz_wall(?:_b)?|tile_floor(?:_b)?|metal_panel|metal_wall_[ab]|reinforced_wall)");
   private static final Set<String> SCP_SIGNS=names("airlock_sign","bio_hazard_sign","big_scp_logo","big_scp_logo_2","biological_containment_sign","auxiliary_containment_sign","alpha_warhead_control_sign","alert_supervisor_poster","ask_yourself_poster");
   /**
    * These are the Mad Science paths whose tile may be carried when empty; LAB_MATERIALS is the
    * subset that is also chip eligible.
    */
   private static final Set<String> MAD_SCIENCE=names("reinforced_wall","light_strip_wall","ventilation_wall","observation_glass","laboratory_floor","grated_floor","ceiling_light","cable_conduit","hazard_floor","beaker_set","conical_flask","test_tube_rack","measuring_cylinder","pipette_stand","petri_culture","microscope","research_clipboard","laboratory_tablet","reagent_bottles","safety_goggles");
   private static final Set<String> LAB_MATERIALS=names("reinforced_wall","light_strip_wall","ventilation_wall","observation_glass","laboratory_floor","grated_floor","hazard_floor");

   public static boolean domain(String namespace){return DOMAINS.contains(namespace);}

   /**
    * A block with a tile entity or no registry name fails at once. Any namespace other than the
    * four switched on here, including cyberware and madscience, returns false.
    */
   private static boolean tileFree(IBlockState state)
   {
      Block block=state.func_177230_c();ResourceLocation id=block.getRegistryName();
      if(id==null||block.hasTileEntity(state)) return false;
      String path=id.func_110623_a(),type=block.getClass().getName();
      switch(id.func_110624_b())
      {
         // An SCP block must come from the mcreator package and be a stair, a slab, a matching
         // material name or a listed sign.
         case "scpnewblocksandstairs":return type.startsWith("net.mcreator.scpfr.block.")&&(block instanceof BlockStairs||block instanceof BlockSlab||SCP_MATERIAL.matcher(path).matches()||SCP_SIGNS.contains(path));
         case "securitycraft":return type.equals("net.geforcemods.securitycraft.blocks.CrystalQuartzBlock")||type.equals("net.geforcemods.securitycraft.blocks.CrystalQuartzSlabBlock");
         case "starwars":return type.equals("danirus.starwars.blocks.BlockBase")||type.equals("danirus.starwars.blocks.BlockBaseGlass")||type.equals("danirus.starwars.blocks.BlockLigh")||type.equals("danirus.starwars.blocks.BlockOre");
         case "fp":return type.startsWith("futurepack.common.block.deco.")&&FUTUREPACK.contains(block.getClass().getSimpleName());
         default:return false;
      }
   }

   /** Final chipping test: lab materials, or tile-free allowlisted blocks that are not doors. */
   public static boolean chip(IBlockState s){return labMaterialChip(s)||(tileFree(s)&&!(s.func_177230_c() instanceof BlockDoor));}
   /** Mad Science lab material blocks backed by the mod's own block and item classes. */
   public static boolean labMaterialChip(IBlockState s){Block block=s.func_177230_c();ResourceLocation id=block.getRegistryName();return id!=null&&id.func_110624_b().equals("madscience")&&LAB_MATERIALS.contains(id.func_110623_a())&&block.getClass().getName().equals("com.gamefantom.madscience.LabBlock")&&Item.func_150898_a(block).getClass().getName().equals("com.gamefantom.madscience.LabItem");}

   /** Returns the default state for an eligible SCP sign item without metadata or tags, otherwise null. */
   public static IBlockState defaultChipState(ItemStack stack)
   {
      // Only plain stacks qualify: an ItemBlock with damage value 0 and no NBT.
      if(stack.func_190926_b()||stack.func_77960_j()!=0||stack.func_77942_o()||!(stack.func_77973_b() instanceof ItemBlock)) return null;
      Block block=((ItemBlock)stack.func_77973_b()).func_179223_d();ResourceLocation id=block.getRegistryName();
      // The block's registered item must be this very item; otherwise the stack is refused even
      // though it places a listed sign.
      if(id==null||!id.func_110624_b().equals("scpnewblocksandstairs")||!SCP_SIGNS.contains(id.func_110623_a())||!block.getClass().getName().startsWith("net.mcreator.scpfr.block.")||Item.func_150898_a(block)!=stack.func_77973_b()) return null;
      return block.func_176223_P();
   }

   /** Accepts tile-free allowlisted blocks, empty Cyberware component boxes and empty Mad Science lab tiles. */
   public static boolean supported(Cell cell,TileEntity tile)
   {
      IBlockState state=cell.state;
      // With no tile, stored data still disqualifies the cell, and the state must pass tileFree.
      if(tile==null) return !cell.hasTileData()&&tileFree(state);
      // A tile with no saved data is refused.
      NBTTagCompound data=cell.tileData();if(data==null) return false;
      ResourceLocation id=state.func_177230_c().getRegistryName();
      if(id.func_110624_b().equals("cyberware"))
      {
         // getCompoundTag returns an empty compound when "inv" is missing, which gives Size 0, so
         // a box without inventory data is refused. The box needs exactly 18 slots, no items and
         // no custom name.
         NBTTagCompound inv=data.func_74775_l("inv");
         return id.func_110623_a().equals("component_box")&&tile.getClass().getName().equals("flaxbeard.cyberware.common.block.tile.TileEntityComponentBox")&&inv.func_74762_e("Size")==18&&inv.func_150295_c("Items",10).func_74745_c()==0&&!data.func_74764_b("CustomName");
      }
      // A Mad Science tile needs an allowlisted path, the LabEntity class, an integer Cell equal
      // to 0, no Occupied flag, no LootTable, and empty Items and SurfaceProps lists. A missing
      // list counts as empty, because getTagList returns an empty list.
      return id.func_110624_b().equals("madscience")&&MAD_SCIENCE.contains(id.func_110623_a())&&tile.getClass().getName().equals("com.gamefantom.madscience.LabEntity")&&data.func_150297_b("Cell",3)&&data.func_74762_e("Cell")==0&&!data.func_74767_n("Occupied")&&!data.func_74764_b("LootTable")&&data.func_150295_c("Items",10).func_74745_c()==0&&data.func_150295_c("SurfaceProps",10).func_74745_c()==0;
   }
}
