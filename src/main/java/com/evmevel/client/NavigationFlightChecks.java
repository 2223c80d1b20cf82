/*
 * Drives a client-side visual check of the angled navigation map, advanced by one `tick` call per
 * game tick and returning true once every capture has passed. At each of two spots, one near the
 * world origin and one at very large coordinates, it builds a four-table angled assembly on the
 * integrated server and inserts a chip. It then flies the player to each of six distances in turn.
 * The static fields form a state machine shared with `render`: `tick` raises `capture`, and
 * `render` takes the screenshot, checks it and sets `done` to let `tick` move on.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class NavigationFlightChecks {
    /**
     * Camera distances in blocks, visited from farthest to nearest at each location, giving 12
     * captures in total.
     */
    private static final int[] DISTANCES = {64,48,32,16,8,4};
    private static int stage, ticks, index, location;
    private static BlockPos base, owner; private static boolean capture, done; private static File output;
    private static EntityPlayerMP player(Minecraft mc){return (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0);}
    private static void server(Minecraft mc,Runnable r)throws Exception{mc.func_71401_C().func_152344_a(r).get();}
    static boolean tick(Minecraft mc,File out)throws Exception{
        output=out; mc.field_71474_y.field_74319_N=true;
        // `ticks` is reset on most stage changes, so the 1000-tick limit applies per stage; stage
        // 4 keeps counting from stage 3's reset.
        if(++ticks>1_000)throw new IllegalStateException("navigation flight timeout stage="+stage+" location="+location+" distance="+DISTANCES[index]);
        if(stage==0){
            base=location==0?new BlockPos(120,200,120):new BlockPos(12_000_120,200,-12_000_120);
            // Runs on the server thread and waits for it to finish. It clears the box from base-1
            // to base+(5,1,2) before placing the four tables along +x.
            server(mc,()->{WorldServer w=player(mc).func_71121_q();for(BlockPos at:BlockPos.func_177980_a(base.func_177982_a(-1,-1,-1),base.func_177982_a(5,1,2)))w.func_175698_g(at);
                Block table=Block.func_149684_b("evmevel:navigation_table_angled");for(int x=0;x<4;x++)w.func_180501_a(base.func_177965_g(x),table.func_176223_P(),3);
                // `owner` is the position of the tile that `reader()` returns; stage 1 waits until
                // the client sees that tile and its map is ready.
                NavigationAssemblies.rebuild(w,base);TileEntityNavigationTable root=((TileEntityNavigationTable)w.func_175625_s(base)).reader();owner=root.func_174877_v();
                ItemStack pin=new ItemStack(ModItems.DATA_CHIP);NavigationChip.write(pin,0,base.func_177958_n(),base.func_177952_p());root.func_70299_a(0,pin);aim(player(mc),root,4);});
            stage=1;ticks=0;return false;
        }
        if(stage==1){
            // A 40-tick minimum wait comes first, even when the map is already ready.
            if(ticks<40||!(mc.field_71441_e.func_175625_s(owner) instanceof TileEntityNavigationTable)||!NavigationMapRenderer.ready(owner))return false;
            stage=2;ticks=0;return false;
        }
        if(stage==2){server(mc,()->aim(player(mc),((TileEntityNavigationTable)player(mc).field_70170_p.func_175625_s(base)).reader(),DISTANCES[index]));stage=3;ticks=0;return false;}
        // Waits 16 ticks after moving so the view settles, then hands off to `render`.
        if(stage==3){if(ticks<16)return false;capture=true;done=false;stage=4;return false;}
        if(stage==4&&done){
            // Distances advance first; once all six are done, `index` wraps to 0 and the next
            // location rebuilds from stage 0.
            if(++index<DISTANCES.length){stage=2;ticks=0;return false;}index=0;
            if(++location<2){stage=0;ticks=0;return false;}
            System.out.println("[evmevel] navigation-flight PASS actual angled chunk housing/map depth approaches=12 near=4 far=64 large-coordinate=12000120 all sampled centers visible");return true;
        }
        return false;
    }
    private static void aim(EntityPlayerMP p,TileEntityNavigationTable root,int distance){
        // Places the eye `distance` blocks toward -z and 0.4·distance above the map point. For 64
        // that gives yaw 0 and pitch −deg(atan2(−25.6, 64)) ≈ 21.8°, looking down at the map.
        NavigationLayout.Vec3 point=root.navigationPlane().overlayPoint(0.42,0.40);Vec3d target=new Vec3d(point.x,point.y,point.z);Vec3d eye=target.func_72441_c(0.0,distance*0.40,-distance);Vec3d d=target.func_178788_d(eye);
        p.field_71075_bZ.field_75100_b=true;p.func_71016_p();p.field_71135_a.func_147364_a(eye.field_72450_a,eye.field_72448_b-p.func_70047_e(),eye.field_72449_c,(float)Math.toDegrees(Math.atan2(-d.field_72450_a,d.field_72449_c)),(float)-Math.toDegrees(Math.atan2(d.field_72448_b,Math.hypot(d.field_72450_a,d.field_72449_c))));p.field_70181_x=0;p.field_70159_w=0;p.field_70179_y=0;
    }
    static void render(Minecraft mc){
        // Does nothing unless `tick` has set `capture`. Clearing it at once makes each request
        // produce exactly one screenshot.
        if(!capture)return;capture=false;try{BufferedImage image=ScreenShotHelper.func_186719_a(mc.field_71443_c,mc.field_71440_d,mc.func_147110_a());int visible=0;int cx=image.getWidth()/2,cy=image.getHeight()/2;
            // Sample the 3x3 pixels at the screen center; the map counts as visible when enough of them are bright in green or blue.
            for(int y=cy-1;y<=cy+1;y++)for(int x=cx-1;x<=cx+1;x++){int rgb=image.getRGB(x,y);if(((rgb>>8)&255)>45||(rgb&255)>65)visible++;}if(visible<5)throw new IllegalStateException("Angled map hidden/flickering location="+location+" distance="+DISTANCES[index]+" visible samples="+visible);ImageIO.write(image,"png",new File(output,"navigation-flight-"+location+"-"+DISTANCES[index]+".png"));done=true;
        }catch(IOException e){throw new IllegalStateException(e);}
    }
}
