/*
 * Polled by the caller until it returns true. After a 40-call wait it runs
 * MekanismReactorGlassChecks through the integrated server's scheduling call and blocks on the
 * result. It then wraps the returned VehicleStructure in a VehicleWorld over the client world and
 * counts the carried reactor-glass cells and the baked-model quads they produce. Exactly two panes
 * with at least one quad pass; anything else throws.
 */
package com.evmevel.client;

import com.evmevel.vehicle.MekanismReactorGlassChecks;
import com.evmevel.vehicle.MekanismTankCompat;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumFacing;

final class MekanismReactorGlassLiveChecks {
   private static int ticks;
   private static boolean done;
   private MekanismReactorGlassLiveChecks(){}

   /**
    * Returns false while waiting; once done is set, later calls return true at once.
    */
   static boolean tick(Minecraft mc) throws Exception{
      if(done) return true;
      mc.func_147108_a(null);
      mc.field_71474_y.field_82881_y=false;
      // The first 39 calls only wait, and the check runs on the 40th.
      if(++ticks<40) return false;
      // The structure is taken from the server's first world-index-0 world using the first player
      // in the list.
      VehicleStructure snapshot=mc.func_71401_C().func_175586_a(()->MekanismReactorGlassChecks.run(
         mc.func_71401_C().func_71218_a(0),(EntityPlayerMP)mc.func_71401_C()
            .func_184103_al().func_181057_v().get(0))).get();
      VehicleWorld view=new VehicleWorld(mc.field_71441_e,snapshot);
      int panes=0, quads=0;
      for(VehicleStructure.Cell cell:snapshot.cells) if(MekanismTankCompat.reactorGlass(view.func_175625_s(cell.pos))){
         panes++;
         // Both the actual and the extended state are resolved against the vehicle view, so
         // neighbor-dependent properties reflect the carried structure rather than the world.
         IBlockState actual=cell.state.func_185899_b(view,cell.pos);
         IBlockState extended=cell.state.func_177230_c().getExtendedState(actual,view,cell.pos);
         IBakedModel model=mc.func_175602_ab().func_184389_a(actual);
         // Counts the general quads (null face) plus the quads for each of the six faces.
         quads+=model.func_188616_a(extended,null,0L).size();
         for(EnumFacing face:EnumFacing.values()) quads+=model.func_188616_a(extended,face,0L).size();
      }
      if(panes!=2 || quads==0) throw new IllegalStateException(
         "Carried reactor glass has no native client geometry: panes="+panes+" quads="+quads);
      System.out.println("[evmevel] reactor-glass-client PASS panes="+panes+" native-quads="+quads);
      done=true;
      return true;
   }
}
