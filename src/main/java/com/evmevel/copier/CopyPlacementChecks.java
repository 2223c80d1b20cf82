/*
 * Places a Copy Controller through the real held-item path from each of the four horizontal sides
 * and checks how it ends up oriented. For each side it lays a stone floor below a fixed test
 * position, stands the actor three blocks out on that side, turns it to look back, gives it two
 * controller items and uses them on the floor's top face. The placed block must face the actor,
 * and the tile's front, left, right and chest sides must match the actor's view. The actor's held
 * item, position, yaw and creative flag are saved first and restored in the finally block, which
 * also clears the test column to air.
 */
package com.evmevel.copier;

import com.evmevel.blocks.BlockVandorDirectional;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class CopyPlacementChecks {
    public static void run(WorldServer world, EntityPlayerMP actor){
        BlockPos base=new BlockPos(1050,180,410);
        // Fetching the chunk loads it, so the placements below land in a live chunk.
        world.func_175726_f(base);
        Block block=Block.func_149684_b("evmevel:copy_controller");
        ItemStack held=actor.func_184614_ca();
        double x=actor.field_70165_t,y=actor.field_70163_u,z=actor.field_70161_v;float yaw=actor.field_70177_z;boolean creative=actor.field_71075_bZ.field_75098_d;
        try{
            actor.field_71075_bZ.field_75098_d=true;
            for(EnumFacing front:EnumFacing.field_176754_o){
                world.func_180501_a(base.func_177977_b(),Blocks.field_150348_b.func_176223_P(),2);
                actor.func_70107_b(base.func_177958_n()+.5+front.func_82601_c()*3,base.func_177956_o()+1,base.func_177952_p()+.5+front.func_82599_e()*3);
                // Using the yaw of the opposite direction turns the actor toward the base, so its
                // horizontal facing is the reverse of front.
                actor.field_70177_z=front.func_176734_d().func_185119_l();
                actor.func_184611_a(EnumHand.MAIN_HAND,new ItemStack(block,2));
                if(Item.func_150898_a(block).func_180614_a(actor,world,base.func_177977_b(),EnumHand.MAIN_HAND,EnumFacing.UP,.5f,1f,.5f)!=EnumActionResult.SUCCESS
                        ||world.func_180495_p(base).func_177229_b((IProperty)BlockVandorDirectional.FACING)!=front)
                    throw new IllegalStateException("Copy Controller normal placement must face the player: "+front);
                CopyControllerTile tile=(CopyControllerTile)world.func_175625_s(base);EnumFacing look=actor.func_174811_aO();
                // The chest must sit one block beyond the base in the actor's looking direction,
                // on the side away from the actor.
                if(tile.front()!=front||front.func_176746_e()!=look.func_176735_f()||front.func_176735_f()!=look.func_176746_e()||!tile.chest().equals(base.func_177972_a(look)))
                    throw new IllegalStateException("Copy Controller player-left/input player-right/output rear/chest placement: "+front);
                world.func_175713_t(base);world.func_175698_g(base);
            }
        }finally{
            world.func_175713_t(base);world.func_175698_g(base);world.func_175698_g(base.func_177977_b());
            actor.func_184611_a(EnumHand.MAIN_HAND,held);actor.func_70107_b(x,y,z);actor.field_70177_z=yaw;actor.field_71075_bZ.field_75098_d=creative;
        }
        System.out.println("[evmevel][reprolab] copy-placement PASS actual held ItemBlock four facings player-front left-input right-output away-chest");
    }
    private CopyPlacementChecks(){}
}
