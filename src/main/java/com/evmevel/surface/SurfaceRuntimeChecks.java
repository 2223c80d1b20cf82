/*
 * Runs server-side assertions in a live world for programmable turntable surfaces. run works in
 * order: pure layout and save checks, timed large-pad scans and tile NBT round trips, then a try
 * block. That block builds pads around a fixed base, migrates legacy controller data, and
 * exercises the Configurizer and the packet codec. Its finally clause restores the acting player
 * and clears the area. Every check goes through require, so the PASS line prints only if all of
 * them held.
 */
package com.evmevel.surface;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.container.ContainerSurface;
import com.evmevel.items.ItemConfigurizer;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableTarget;
import com.evmevel.network.MessageProgrammableSurface;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableSnapshot;
import com.evmevel.turntable.TurntableSurfaceLayout;
import com.evmevel.turntable.TurntableTextures;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Runtime checks for programmable surface layout, persistence and packets in a live server world. */
public final class SurfaceRuntimeChecks {
    /**
     * Builds flat pads 16 and then 32 cells wide at a base well away from run's, times repeated
     * scans of each, and removes the pad afterwards. The first loop visits the ring from -1 to
     * size, one cell past the pad's edge, before anything is placed.
     */
    private static void largePadScans(WorldServer world, EntityPlayerMP actor) {
        BlockPos base=new BlockPos(600,110,180); Block surface=Block.func_149684_b("evmevel:turntable_surface");
        for(int size:new int[]{16,32}){
            for(int x=-1;x<=size;x++)for(int z=-1;z<=size;z++)world.func_175726_f(base.func_177982_a(x,0,z));
            for(int x=0;x<size;x++)for(int z=0;z<size;z++)world.func_180501_a(base.func_177982_a(x,0,z),surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING,EnumFacing.UP),2);
            long[] samples=new long[15];
            // Each of the fifteen runs stores its scan time in nanoseconds. A scan that reports a
            // wrong size or cell count fails at once. After sorting, index 7 holds the median,
            // which is printed in microseconds.
            for(int run=0;run<samples.length;run++){long start=System.nanoTime(); SquareLayout layout=SquareLayout.scan(world,base); samples[run]=System.nanoTime()-start; require(layout.size==size&&layout.cells.size()==size*size,"large live pad scan");}
            Arrays.sort(samples);
            System.out.println("[evmevel][reprolab] surface-size-scan size="+size+" cells="+size*size+" median-us="+samples[samples.length/2]/1000L);
            if(size==32){
                TurntableSurfaceLayout layout=TurntableSurfaceLayout.scan(world,base);
                // Writes 4097 stone cells. Because of i/1024+1, indices 0 to 4095 fill layers 1 to
                // 4 (32×32 each), and i=4096 alone lands at cell (0,0,5), one cell past the 4096
                // limit.
                for(int i=0;i<=4096;i++)world.func_180501_a(layout.cell(i%32,(i/32)%32,i/1024+1),Blocks.field_150348_b.func_176223_P(),2);
                // Only an IllegalArgumentException whose message names 4096 counts as a refusal.
                // An IOException is a different failure and is rethrown unchecked.
                boolean refused=false; try{TurntableSnapshot.capture(world,layout,5,actor);}catch(IllegalArgumentException invalid){refused=invalid.getMessage().contains("4096");}catch(IOException failure){throw new IllegalStateException(failure);}
                // Stone still present at (0,0,5) shows that the refused capture left the blocks
                // untouched.
                require(refused&&world.func_180495_p(layout.cell(0,0,5)).func_177230_c()==Blocks.field_150348_b,"large pad cannot publish an unreadable oversized turntable snapshot");
                for(int i=0;i<=4096;i++)world.func_175698_g(layout.cell(i%32,(i/32)%32,i/1024+1));
            }
            for(int x=0;x<size;x++)for(int z=0;z<size;z++)world.func_175698_g(base.func_177982_a(x,0,z));
        }
    }

    /**
     * Throws IllegalStateException, which the IllegalArgumentException handlers in run do not
     * catch, so a failed assertion inside those try blocks always escapes.
     */
    private static void require(boolean value,String why){if(!value)throw new IllegalStateException("Programmable Surface: "+why);}

    /**
     * Nothing placed near base before the try block matters, because the finally clause restores
     * the player's held item and position and clears around base even when a check throws.
     */
    public static void run(WorldServer world,EntityPlayerMP actor){
        // Sizes 17 and 32 must build a square on every face that survives write and read. Size 33
        // must be refused by SquareLayout.of; if of accepted it, the size<=32 check would throw an
        // uncaught IllegalStateException instead.
        for(EnumFacing normal:EnumFacing.values())for(int size:new int[]{17,32,33}){List<BlockPos> cells=new ArrayList<BlockPos>();TurntableGeometry.Face basis=TurntableGeometry.Face.valueOf(normal.name());for(int u=0;u<size;u++)for(int v=0;v<size;v++){double[] p=basis.point(u,v,0);cells.add(new BlockPos(p[0],p[1],p[2]));}
            boolean refused=false;try{SquareLayout layout=SquareLayout.of(cells,normal);require(size<=32&&SquareLayout.read(layout.write()).size==size,"large pad save round trip");}catch(IllegalArgumentException expected){refused=true;}require(refused==(size==33),"32-block pad bound on every face");}
        // Every rectangle, including the 1×32 and 32×1 extremes, must reload its width and height
        // through readRectangle. The square reader read must reject each non-square rectangle and
        // accept 32×32.
        for(EnumFacing normal:EnumFacing.values())for(int[] dimensions:new int[][]{{1,32},{32,1},{2,3},{3,2},{32,32}}){List<BlockPos> cells=new ArrayList<BlockPos>();TurntableGeometry.Face basis=TurntableGeometry.Face.valueOf(normal.name());for(int u=0;u<dimensions[0];u++)for(int v=0;v<dimensions[1];v++){double[] at=basis.point(u,v,0);cells.add(new BlockPos(at[0],at[1],at[2]));}SquareLayout area=SquareLayout.rectangle(cells,normal);SquareLayout reload=SquareLayout.readRectangle(area.write());require(reload.width==dimensions[0]&&reload.height==dimensions[1],"rectangle layout reload");boolean refused=false;try{SquareLayout.read(area.write());}catch(IllegalArgumentException invalid){refused=true;}require(refused==(dimensions[0]!=dimensions[1]),"turntable square reader remains strict");}
        largePadScans(world,actor);

        // This base lies 60 blocks from the large-pad base, so the ±5 clear never reaches those
        // pads. cases counts mount faces that passed.
        BlockPos base=new BlockPos(540,110,180);Block surface=Block.func_149684_b("evmevel:turntable_surface");int cases=0;
        // Remember the actor's state so it can be restored afterwards.
        ItemStack oldHeld=actor.func_184614_ca(); double oldX=actor.field_70165_t,oldY=actor.field_70163_u,oldZ=actor.field_70161_v; float oldYaw=actor.field_70177_z,oldPitch=actor.field_70125_A;

        // Each texture id with each of the three mapping modes must produce identical NBT after
        // being loaded from a copy into a fresh tile.
        for(String texture:TurntableTextures.IDS)for(int mode=0;mode<3;mode++){TileEntityTurntableSurface fresh=new TileEntityTurntableSurface();fresh.surfaceOn=texture;fresh.textureLayout=mode;NBTTagCompound original=fresh.func_189515_b(new NBTTagCompound());TileEntityTurntableSurface restored=new TileEntityTurntableSurface();restored.func_145839_a(original.func_74737_b());require(original.equals(restored.func_189515_b(new NBTTagCompound())),"exact fresh surface NBT round trip "+texture+mode);}
        // Mode 2 (Fit) is the value both for a new tile and after reading an empty compound.
        TileEntityTurntableSurface defaults=new TileEntityTurntableSurface();require(defaults.textureLayout==2,"fresh surface defaults to Fit");defaults.func_145839_a(new NBTTagCompound());require(defaults.textureLayout==2,"missing saved mapping defaults to Fit");

        try{
            // The pad's in-plane axes come from the face's u and v vectors, so the same 2×2
            // placement works on all six faces. DeferredTileLoad is flushed before scanning so
            // queued tile setup has run.
            for(EnumFacing normal:EnumFacing.values()){clear(world,base);TurntableGeometry.Face face=TurntableGeometry.Face.valueOf(normal.name());EnumFacing u=EnumFacing.func_176737_a(face.ux,face.uy,face.uz);EnumFacing v=EnumFacing.func_176737_a(face.vx,face.vy,face.vz);for(int x=0;x<2;x++)for(int y=0;y<2;y++)world.func_180501_a(base.func_177967_a(u,x).func_177967_a(v,y),surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING,normal),3);DeferredTileLoad.flush(world);SquareLayout layout=SquareLayout.scan(world,base);require(layout.size==2&&layout.cells.size()==4&&layout.normal==normal,"complete pad on every mount axis");
                // Configuring only the base tile must give all four cells the artwork, mode 1 and
                // a joined size of 2.
                TileEntityTurntableSurface tile=(TileEntityTurntableSurface)world.func_175625_s(base);tile.configure("landing","landing-grey",1,actor);for(BlockPos cell:layout.cells){TileEntityTurntableSurface part=(TileEntityTurntableSurface)world.func_175625_s(cell);require(part.surfaceOn.equals("landing")&&part.surfaceOff.equals("landing-grey")&&part.textureLayout==1&&part.appearanceLayout().size==2,"shared square appearance persisted on each surface");}
                // Place a second 2x2 pad beside the first; its different
                // artwork keeps the two squares separate.
                for(int x=2;x<4;x++)for(int y=0;y<2;y++)world.func_180501_a(base.func_177967_a(u,x).func_177967_a(v,y),surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING,normal),3);
                // Each pad scans as its own four cells from its own corner, and after a flush the
                // first pad still reports a joined size of 2.
                require(SquareLayout.scan(world,base).cells.size()==4&&SquareLayout.scan(world,base.func_177967_a(u,2)).cells.size()==4,"different artwork isolates adjacent squares");DeferredTileLoad.flush(world);for(BlockPos cell:layout.cells)require(((TileEntityTurntableSurface)world.func_175625_s(cell)).appearanceLayout().size==2,"different artwork neighbors keep joined square");
                // With matching artwork the two pads form a rectangle, which
                // the square scanner must refuse.
                for(int x=2;x<4;x++)for(int y=0;y<2;y++){TileEntityTurntableSurface neighbor=(TileEntityTurntableSurface)world.func_175625_s(base.func_177967_a(u,x).func_177967_a(v,y));neighbor.surfaceOn="landing";neighbor.surfaceOff="landing-grey";}
                // With matching artwork, a scan from base meets a 4×2 block and must throw.
                boolean refused=false;try{SquareLayout.scan(world,base);}catch(IllegalArgumentException expected){refused=true;}require(refused,"adjacent two-pad rectangle is not an arbitrary full square");
                // The predicates split cells on their u offset from base (below 2, or 2 and up),
                // so each scan sees one 2×2 half. The halves must both be complete and share no
                // cell.
                SquareLayout left=SquareLayout.scan(world,base,pos->face.u(pos.func_177958_n()-base.func_177958_n(),pos.func_177956_o()-base.func_177956_o(),pos.func_177952_p()-base.func_177952_p())<2);SquareLayout right=SquareLayout.scan(world,base.func_177967_a(u,2),pos->face.u(pos.func_177958_n()-base.func_177958_n(),pos.func_177956_o()-base.func_177956_o(),pos.func_177952_p()-base.func_177952_p())>=2);require(left.cells.size()==4&&right.cells.size()==4&&Collections.disjoint(left.cells,right.cells),"shared seam defines two disjoint complete squares");cases++;
            }

            clear(world,base);for(int x=0;x<2;x++)for(int z=0;z<2;z++)world.func_180501_a(base.func_177982_a(x,0,z),surface.func_176223_P(),3);BlockPos control=base.func_177978_c();world.func_180501_a(control,Block.func_149684_b("evmevel:turntable_controller").func_176223_P(),3);
            // Removing SurfaceAppearanceMigrated and storing SurfaceOn and SurfaceOff makes the
            // controller's own save look unmigrated before it is reloaded.
            TileEntityTurntableController owner=(TileEntityTurntableController)world.func_175625_s(control);owner.layout=TurntableSurfaceLayout.scan(world,base);NBTTagCompound old=owner.func_189515_b(new NBTTagCompound());old.func_82580_o("SurfaceAppearanceMigrated");old.func_74778_a("SurfaceOn","docking");old.func_74778_a("SurfaceOff","maintenance-grey");owner.func_145839_a(old);
            // Each cell is reloaded with Owner set to the controller position (as a long) and
            // OwnerKey set to the controller key, as if it had been saved while claimed.
            for(BlockPos cell:owner.layout.cells){TileEntityTurntableSurface tile=(TileEntityTurntableSurface)world.func_175625_s(cell);NBTTagCompound saved=tile.func_189515_b(new NBTTagCompound());saved.func_74772_a("Owner",control.func_177986_g());saved.func_186854_a("OwnerKey",owner.key);tile.func_145839_a(saved);}
            // After onLoad and a flush, each cell must carry the controller's legacy artwork with
            // mode 0 and belong to this controller. It must also refuse a claim from a
            // neighbouring position that uses a random key.
            owner.onLoad();DeferredTileLoad.flush(world);for(BlockPos cell:owner.layout.cells){TileEntityTurntableSurface tile=(TileEntityTurntableSurface)world.func_175625_s(cell);require(tile.surfaceOn.equals("docking")&&tile.surfaceOff.equals("maintenance-grey")&&tile.textureLayout==0,"deferred legacy appearance migration");require(tile.claimedOwner()==owner&&!tile.canClaim(control.func_177974_f(),UUID.randomUUID()),"controller claims cannot overlap");}

            TileEntityTurntableSurface selected=(TileEntityTurntableSurface)world.func_175625_s(base);selected.configure("copier-input","copier-output",2,actor);
            // A later migrateLegacy call must leave the artwork set by configure in place.
            owner.surfaceOn="basalt";owner.surfaceOff="original_off";selected.migrateLegacy(owner.surfaceOn,owner.surfaceOff);require(selected.surfaceOn.equals("copier-input")&&selected.surfaceOff.equals("copier-output"),"later legacy/controller values cannot overwrite configured surface");
            // The player holds a Configurizer and looks down at base. The right-click must be
            // cancelled and must open a usable ContainerSurface for the selected tile, so a
            // claimed pad still targets its own surface.
            actor.func_71053_j();actor.func_184611_a(EnumHand.MAIN_HAND,new ItemStack(ModItems.CONFIGURIZER));actor.field_71135_a.func_147364_a(base.func_177958_n()+.5,base.func_177956_o()+1,base.func_177952_p()+.5,0,90);require(ProgrammableTarget.settingsPos(world,base).equals(base),"claimed pad keeps surface texture target");PlayerInteractEvent.RightClickBlock click=new PlayerInteractEvent.RightClickBlock(actor,EnumHand.MAIN_HAND,base,EnumFacing.UP,new Vec3d(base).func_72441_c(.5,1,.5));ItemConfigurizer.onRightClickBlock(click);require(click.isCanceled()&&actor.field_71070_bA instanceof ContainerSurface&&((ContainerSurface)actor.field_71070_bA).tile==selected&&actor.field_71070_bA.func_75145_c(actor),"real Configurizer opens claimed pad artwork dialog");actor.func_71053_j();
            TileEntityTurntableSurface loaded=new TileEntityTurntableSurface();loaded.func_145839_a(selected.func_189515_b(new NBTTagCompound()));require(loaded.textureLayout==2&&loaded.surfaceOff.equals("copier-output")&&selected.func_189515_b(new NBTTagCompound()).equals(loaded.func_189515_b(new NBTTagCompound())),"surface save/load appearance");
            ByteBuf bytes=Unpooled.buffer();try{MessageProgrammableSurface packet=new MessageProgrammableSurface(4,"copier-input","landing",1);packet.toBytes(bytes);new MessageProgrammableSurface().fromBytes(bytes);require(!bytes.isReadable(),"surface settings exact round trip");}finally{bytes.release();}
            // The hand-built message declares a texture length of 257 and actually supplies 257
            // bytes, so the refusal has to come from the length check and not from running out of
            // data.
            bytes=Unpooled.buffer();try{bytes.writeInt(4);bytes.writeByte(1);bytes.writeShort(257);bytes.writeZero(257);boolean refused=false;try{new MessageProgrammableSurface().fromBytes(bytes);}catch(IllegalArgumentException expected){refused=true;}require(refused,"texture length bounded before allocation");}finally{bytes.release();}
        } finally{actor.func_71053_j();actor.func_184611_a(EnumHand.MAIN_HAND,oldHeld);actor.field_71135_a.func_147364_a(oldX,oldY,oldZ,oldYaw,oldPitch);clear(world,base);}

        System.out.println("[evmevel] programmable-surface PASS axes="+cases+" square/seam discovery surface-owned appearance legacy DeferredTileLoad migration no-overlap claims NBT bounded packet round trip");
    }

    /**
     * Removes every block in the 11×11×11 cube from base-5 to base+5. This covers both pads, the
     * 4×2 row and the controller.
     */
    private static void clear(WorldServer world,BlockPos base){for(BlockPos p:BlockPos.func_177980_a(base.func_177982_a(-5,-5,-5),base.func_177982_a(5,5,5)))world.func_175698_g(p);}

    private SurfaceRuntimeChecks() {}
}
