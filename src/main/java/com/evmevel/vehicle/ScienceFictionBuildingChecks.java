/*
 * Runs self-checks against the optional science-fiction decoration mods that are loaded, and
 * throws IllegalStateException at the first mismatch. For each mod, run passes check one block
 * that must be refused and a list of blocks that must be accepted. check confirms the refusal and
 * then sends every distinct metadata state of each accepted block through verify. verify builds a
 * small vehicle around the state, saves and reloads it, turns it four quarter turns and requires
 * the same save at the end. verifyChip tests data-chip recipe eligibility for each accepted block.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.machines.BlockRecipeData;
import com.evmevel.vehicle.VehicleStructure.Cell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.Loader;

public final class ScienceFictionBuildingChecks
{
   /**
    * SAMPLE is where the tested block sits in every trial structure, and CARGO is where a chest
    * with cargo sits. Both are offsets from the origin, which holds the pilot seat.
    */
   private static final BlockPos SAMPLE=new BlockPos(1,1,0), CARGO=new BlockPos(2,0,0);
   private ScienceFictionBuildingChecks() {}
   /**
    * Every check fails fast through this, and the prefix marks errors that come from this suite.
    */
   private static void require(boolean ok,String message) { if(!ok) throw new IllegalStateException("optional-decor: "+message); }

   /**
    * In each call the second argument is the block that must be refused and the rest must be
    * accepted; check skips mods that are not loaded.
    */
   public static void run(WorldServer world)
   {
      check(world,"scpnewblocksandstairs","blast_door","black_tile_floor","black_metal_panel_slab","black_metal_panel_stairs","airlock_sign");
      check(world,"securitycraft","keypad_door","crystal_quartz","crystal_quartz_slab");
      check(world,"starwars","water_pump","base_clear_glass","quartz_activated","base_buttons");
      check(world,"fp","modular_door","color_glas","color_iron_stair4","color_gate_0","composite_door");
      check(world,"cyberware","surgery_chamber","component_box");
      check(world,"madscience","airlock_door","reinforced_wall","observation_glass","microscope");
   }

   /**
    * Fails when the id is not registered, so a renamed block in an installed mod stops the run
    * instead of being tested as a missing entry.
    */
   private static Block block(String domain,String name)
   {
      ResourceLocation key=new ResourceLocation(domain,name);
      require(Block.field_149771_c.func_148741_d(key),"missing installed block "+key);
      return Block.field_149771_c.func_82594_a(key);
   }

   /**
    * Gives the cell at SAMPLE the NBT that a newly created tile entity would save, or null data
    * when the state makes no tile, so the later checks see what a placed block would carry.
    */
   private static Cell sample(WorldServer world,IBlockState state)
   {
      TileEntity tile=state.func_177230_c().createTileEntity(world,state);
      NBTTagCompound data=null;
      // The tile gets a world and a position before it is saved, so the written NBT carries
      // SAMPLE's coordinates.
      if(tile!=null) {tile.func_145834_a(world);tile.func_174878_a(SAMPLE);data=tile.func_189515_b(new NBTTagCompound());}
      return new Cell(SAMPLE,state,data);
   }

   private static void check(WorldServer world,String domain,String refused,String... names)
   {
      if(!Loader.isModLoaded(domain)) return;
      Block unsupported=block(domain,refused);IBlockState negative=unsupported.func_176223_P();Cell bad=sample(world,negative);
      // The refused block's default state must fail both the moving-block support test and chip
      // eligibility.
      require(!MovingBlockSupport.supported(bad,unsupported.createTileEntity(world,negative)),"placed "+negative);
      require(!ScienceFictionBuildingCompat.chip(negative),"chip "+negative);
      ItemStack cargo=new ItemStack(unsupported);
      // A block with no item form gives an empty stack, and the first accepted name then supplies
      // the cargo, so names needs at least one entry in that case.
      if(cargo.func_190926_b()) cargo=new ItemStack(block(domain,names[0]));
      require(!cargo.func_190926_b(),"missing cargo fixture "+domain);
      // A custom display name adds NBT to the cargo, so the round trip must also keep item tags.
      cargo.func_151001_c("Cargo "+domain);
      int count=0;
      for(String name:names)
      {
         Block block=block(domain,name);
         verifyChip(block);
         Set<IBlockState> seen=new HashSet<>();
         // Metadata runs from 0 to 15, and values that getStateFromMeta rejects are skipped.
         for(int meta=0;meta<16;meta++)
         {
            IBlockState state;try{state=block.func_176203_a(meta);}catch(IllegalArgumentException|IndexOutOfBoundsException invalid){continue;}
            // Skips metas that map to a state already tested, and upper door halves, because
            // verify places the upper half itself above each lower half.
            if(!seen.add(state)||(block instanceof BlockDoor&&state.func_177229_b(BlockDoor.field_176523_O)==BlockDoor.EnumDoorHalf.UPPER)) continue;
            verify(world,state,cargo);count++;
         }
      }
      System.out.println("[evmevel] optional-decor "+domain+" PASS states="+count+" refused="+refused);
   }

   /**
    * The chip eligibility of the item's block state must match BlockRecipeData.eligible. For
    * eligible items, a chip that is written and read back must give an equal stack, and the same
    * item with a BlockEntityTag attached must then be refused.
    */
   private static void verifyChip(Block block)
   {
      ItemStack item=new ItemStack(block);if(item.func_190926_b()||!(item.func_77973_b() instanceof ItemBlock)) return;
      boolean supported=ScienceFictionBuildingCompat.chip(BlockRecipeData.state(item));
      require(BlockRecipeData.eligible(item)==supported,"Tower sample "+block.getRegistryName());if(!supported) return;
      ItemStack chip=new ItemStack(ModItems.DATA_CHIP);BlockRecipeData.write(chip,item);
      require(ItemStack.func_77989_b(item,BlockRecipeData.read(chip)),"Tower recipe "+block.getRegistryName());
      // An empty BlockEntityTag is enough: any embedded tile data must make the item ineligible.
      NBTTagCompound forged=new NBTTagCompound();forged.func_74782_a("BlockEntityTag",new NBTTagCompound());item.func_77982_d(forged);
      require(!BlockRecipeData.eligible(item),"Tower accepted embedded tile data "+block.getRegistryName());
   }

   private static void verify(WorldServer world,IBlockState state,ItemStack cargo)
   {
      List<Cell> cells=new ArrayList<>();
      cells.add(new Cell(BlockPos.field_177992_a,ModBlocks.PILOT_SEAT.func_176223_P(),null));
      Cell sample=sample(world,state);cells.add(sample);
      // Doors fill two cells, so an upper-half state from the same block goes directly above the
      // sample.
      if(state.func_177230_c() instanceof BlockDoor) cells.add(new Cell(SAMPLE.func_177984_a(),state.func_177230_c().func_176203_a(9),null));
      // A copy of the cargo goes into chest slot 17 and the chest's save goes at CARGO, so the
      // round trip also covers a tile's inventory.
      TileEntityChest chest=new TileEntityChest();chest.func_174878_a(CARGO);chest.func_70299_a(17,cargo.func_77946_l());
      cells.add(new Cell(CARGO,Blocks.field_150486_ae.func_176223_P(),chest.func_189515_b(new NBTTagCompound())));
      // The structure is written and read once before any turn, so the rotations start from
      // reloaded data.
      VehicleStructure original=new VehicleStructure(cells,BlockPos.field_177992_a,EnumFacing.NORTH,3),carried=VehicleStructure.read(original.write());
      for(int turn=0;turn<4;turn++)
      {
         VehicleWorld view=new VehicleWorld(world,carried);MovingBlockSupport.validate(carried,view);
         // Finds where SAMPLE lands after turn quarter turns, using the original structure's
         // maximum x and z bounds.
         BlockPos pos=VehicleRotation.cell(SAMPLE,(int)original.bounds.field_72336_d,(int)original.bounds.field_72334_f,turn);
         Cell current=carried.at(pos);
         // Each EnumFacing property must turn with the vehicle: at turn 1, Rotation.values()[1] is
         // CLOCKWISE_90, so a NORTH value must read EAST.
         for(IProperty<?> property:state.func_177227_a())
            if(state.func_177229_b(property) instanceof EnumFacing)
               require(current.state.func_177229_b(property)==Rotation.values()[turn].func_185831_a((EnumFacing)state.func_177229_b(property)),"facing "+state+" turn "+turn);
         // Each pass turns the structure one more quarter turn, so after four passes it has gone
         // full circle.
         carried=VehicleRotation.rotate(carried,view,1);
      }
      // After the full circle, the save must equal the first save, covering block states, tile
      // data and chest cargo.
      require(original.write().equals(carried.write()),"saved block state, tile and cargo round trip "+state);
      // Works out eligibility separately, as a lab material or a state whose sample has no tile
      // data and is not a door, and requires chip to agree.
      boolean chipExpected=ScienceFictionBuildingCompat.labMaterialChip(state)||(!sample.hasTileData()&&!(state.func_177230_c() instanceof BlockDoor));
      require(ScienceFictionBuildingCompat.chip(state)==chipExpected,"chip eligibility "+state);
   }
}
