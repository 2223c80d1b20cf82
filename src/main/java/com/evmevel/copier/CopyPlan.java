/*
 * Builds a copy job, and checks it again later, that reproduces a block volume, or the design
 * stored on a mounted Vehicle Chip, inside an output volume. prepare authorizes the player and
 * snapshots every non-air input block, with its tile data, relative to the input corner. It then
 * rejects block kinds that cannot be copied, centers the snapshot in the output box, and works out
 * the materials and a survival supply. The plan keeps the original snapshot, the shifted result
 * and both corner pairs. validate repeats the player, source, chip, storage, output and supply
 * checks against that stored state, so changes made since prepare are caught.
 */
package com.evmevel.copier;

import com.evmevel.surface.SquareLayout;
import com.evmevel.surface.core.SurfaceLayout;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.turntable.TurntableBoundaries;
import com.evmevel.vehicle.BuildingBlockCompat;
import com.evmevel.vehicle.MekanismTankCompat;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.RFToolsCompat;
import com.evmevel.vehicle.StructuralDecorCompat;
import com.evmevel.vehicle.TransferNetworkCompat;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleMounts;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.ProtectionProbe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.BlockEvent;

public final class CopyPlan {
    /**
     * original holds positions relative to the input corner. result is the same design after
     * channel increments, survival emptying and the centering shift, and is placed relative to the
     * output corner. securedStores maps the relative positions of Mekanism stores to the tiles
     * seen during prepare.
     */
    public final VehicleStructure original,result;public final BlockPos sourceOrigin,targetOrigin,sourceMax,targetMax;public final CopySupply supply;public final List<CopyMaterials.Need> materials;private final Map<BlockPos,TileEntity> securedStores;
    /**
     * These are set only in chip mode; validate compares them with the live mount to detect a
     * swapped chip or a moved mount.
     */
    private CopyControllerTile chipOwner;private ItemStack chip;private BlockPos chipMount;
    private CopyPlan(VehicleStructure o,VehicleStructure r,BlockPos so,BlockPos to,BlockPos sm,BlockPos tm,CopySupply s,List<CopyMaterials.Need> m,Map<BlockPos,TileEntity> store){original=o;result=r;sourceOrigin=so;targetOrigin=to;sourceMax=sm;targetMax=tm;supply=s;materials=m;securedStores=store;}

    /**
     * SurfaceLayout.volume gives the minimum corner in its first three values and the maximum in
     * the last three; both corners are inclusive, as the +1 on the boxes built below shows.
     */
    public static BlockPos[] volume(SquareLayout a,int h){int[]b=SurfaceLayout.volume(a.basis,a.minU,a.minV,a.plane,a.width,a.height,h);return new BlockPos[]{new BlockPos(b[0],b[1],b[2]),new BlockPos(b[3],b[4],b[5])};}
    public static CopyPlan prepare(CopyControllerTile c,EntityPlayerMP player)throws Exception{
        // Chip mode needs only the output surface; otherwise both surfaces must be set.
        WorldServer w=(WorldServer)c.func_145831_w();authorize(w,player);if((!c.useChip&&c.input==null)||c.output==null)throw new IllegalArgumentException("Complete the required rectangular surfaces first");
        boolean creative=player.field_71075_bZ.field_75098_d;
        // In chip mode the input corners are placeholders at the origin and are never loaded or
        // scanned.
        BlockPos[]ot=volume(c.output,c.height),os=c.useChip?new BlockPos[]{BlockPos.field_177992_a,BlockPos.field_177992_a}:volume(c.input,c.height);
        // The mounted chip stack is copied so validate can later compare it with whatever is in
        // the slot.
        TileEntityTokenSlot mount=c.useChip?VehicleMounts.find(w,c.func_174877_v(),true):null;ItemStack mounted=mount==null?ItemStack.field_190927_a:mount.func_70301_a(0).func_77946_l();
        // Max corners are inclusive, so each box reaches one block past them; because the
        // intersection test is strict, boxes that only touch pass, but sharing any block fails.
        if(!c.useChip&&new AxisAlignedBB(os[0].func_177958_n(),os[0].func_177956_o(),os[0].func_177952_p(),os[1].func_177958_n()+1,os[1].func_177956_o()+1,os[1].func_177952_p()+1).func_72326_a(new AxisAlignedBB(ot[0].func_177958_n(),ot[0].func_177956_o(),ot[0].func_177952_p(),ot[1].func_177958_n()+1,ot[1].func_177956_o()+1,ot[1].func_177952_p()+1)))throw new IllegalArgumentException("Input and output scan volumes overlap");
        // The if guards only the input check, so the output volume is checked in both modes.
        if(!c.useChip)loaded(w,os);loaded(w,ot);
        TurntableBoundaries locks=c.useChip?null:new TurntableBoundaries(w,os[0],os[1]);List<VehicleStructure.Cell>cells=new ArrayList<>();
        // For every non-air block the player needs permission, a simulated break must not be
        // refused, and the turntable locks must allow it; the controller and its chest may not be
        // inside. Other controllers are accepted only when idle and unconnected. Tile data is
        // written with the Thermal-specific writer where it applies, then translated by minus the
        // input corner, so cell positions and stored coordinates both become relative: with the
        // corner at (100,64,200), a block at (102,65,200) becomes cell (2,1,0).
        if(c.useChip){VehicleStructure v=VehicleChip.design(mounted);cells.addAll(v.cells);}else for(BlockPos p:BlockPos.func_177980_a(os[0],os[1])){BlockPos immutable=p.func_185334_h();VehicleService.permission(player,immutable);IBlockState st=w.func_180495_p(immutable);if(st.func_177230_c().isAir(st,w,immutable))continue;if(immutable.equals(c.func_174877_v())||immutable.equals(c.chest()))throw new IllegalArgumentException("Keep the controller and material chest outside the input volume");if(ProtectionProbe.refused(new BlockEvent.BreakEvent(w,immutable,st,player)))throw new IllegalArgumentException("A protection rule prevents reading the input at "+coord(immutable));TileEntity source=w.func_175625_s(immutable);locks.check(immutable,st,source);if(source instanceof CopyControllerTile&&(((CopyControllerTile)source).input!=null||((CopyControllerTile)source).output!=null||((CopyControllerTile)source).busy()))throw new IllegalArgumentException("Disconnect other Copy Controllers from their surfaces before copying them");NBTTagCompound data=source==null?null:VehicleTileData.translated(TransferNetworkCompat.copyableThermal(source)?TransferNetworkCompat.write(source):source.func_189515_b(new NBTTagCompound()),BlockPos.field_177992_a.func_177973_b(os[0]));cells.add(new VehicleStructure.Cell(immutable.func_177973_b(os[0]),st,data));}
        // The centering offset is computed here, before any other checks, so a design too large
        // for the output fails early.
        if(cells.isEmpty())throw new IllegalArgumentException("The input area contains no blocks");VehicleStructure inputDesign=VehicleStructure.display(cells);BlockPos offset=centeringOffset(inputDesign,c.output,c.height);VehicleWorld inputWorld=new VehicleWorld(w,inputDesign);inputWorld.origin=os[0];MovingBlockSupport.validateCopy(inputDesign,inputWorld);
        // Mekanism fluid tanks and energy cubes need the player's access. In chip mode the tile
        // comes from the virtual chip world, otherwise from the live input block, and it is kept
        // under its relative position for validate.
        Map<BlockPos,TileEntity>secured=new LinkedHashMap<>();for(VehicleStructure.Cell cell:inputDesign.cells){TileEntity tile=c.useChip?inputWorld.func_175625_s(cell.pos):w.func_175625_s(os[0].func_177971_a(cell.pos));if(CopyStorage.mekanismStore(tile)){CopyStorage.requireAccess(tile,player);secured.put(cell.pos,tile);}}
        // This and the next three passes reject, in order, vehicle-only shaped blocks, furniture
        // tiles, Mekanism dynamic tanks and RFTools power cells; the first match throws.
        for(VehicleStructure.Cell cell:inputDesign.cells)if(StructuralDecorCompat.vehicleOnly(cell.state))throw new IllegalArgumentException("Copying this shaped block requires a native material adapter");
        for(VehicleStructure.Cell cell:inputDesign.cells)if(BuildingBlockCompat.furniture(inputWorld.func_175625_s(cell.pos)))throw new IllegalArgumentException("Furniture tile data can move as vehicles; copying these tiles needs a separate material adapter");
        for(VehicleStructure.Cell cell:inputDesign.cells)if(MekanismTankCompat.tank(inputWorld.func_175625_s(cell.pos)))throw new IllegalArgumentException("Mekanism Dynamic Tanks can be moved as vehicles; copying their shared inventory is not supported");
        for(VehicleStructure.Cell cell:inputDesign.cells)if(RFToolsCompat.powerCell(inputWorld.func_175625_s(cell.pos)))throw new IllegalArgumentException("RFTools Power Cells can be moved; a copy would join the original's shared power network, so copying them is not supported");
        // Survival copies use tile data with stored contents emptied, and materials are counted
        // from that version; channel increments and the centering shift apply only to the placed
        // result. When emptying changes nothing, the same structure object comes back, so the
        // existing input view is reused. The output must be empty before materials and supply are
        // computed.
        VehicleStructure storageDesign=creative?inputDesign:CopyStorage.survival(inputDesign);VehicleStructure source=shifted(CopyChannels.increment(storageDesign,c.channelIncrement),offset);VehicleWorld design=new VehicleWorld(w,source);design.origin=ot[0];MovingBlockSupport.validateCopy(source,design);empty(w,ot,player);VehicleWorld materialSource=storageDesign==inputDesign?inputWorld:new VehicleWorld(w,storageDesign);materialSource.origin=os[0];List<CopyMaterials.Need>need=CopyMaterials.forSnapshot(storageDesign,materialSource,creative);CopySupply supply=creative?null:CopySupply.prepare(c,player,need);source.encode();CopyPlan p=new CopyPlan(inputDesign,source,os[0],ot[0],os[1],ot[1],supply,need,secured);if(c.useChip){p.chipOwner=c;p.chip=mounted;p.chipMount=mount.func_174877_v();}return p;
    }

    static VehicleStructure centered(VehicleStructure design,SquareLayout area,int height){return shifted(design,centeringOffset(design,area,height));}
    /**
     * Along each axis in the surface plane, the design's extent must fit and is centered. With
     * length 7 and cells from 2 to 4, the offset is (7-3)/2-2=0; with length 6 and cells from 0 to
     * 2, it is 1, leaving the odd spare block on the high side. Along the surface normal the
     * design keeps its own position and only needs hi+1 to fit; hi starts at zero, so that test
     * counts from position 0.
     */
    private static BlockPos centeringOffset(VehicleStructure design,SquareLayout area,int height){
        if(design.cells.isEmpty())throw new IllegalArgumentException("The design contains no blocks");int[]lo={Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MAX_VALUE},hi={0,0,0};
        for(VehicleStructure.Cell cell:design.cells){int[]q={cell.pos.func_177958_n(),cell.pos.func_177956_o(),cell.pos.func_177952_p()};for(int i=0;i<3;i++){lo[i]=Math.min(lo[i],q[i]);hi[i]=Math.max(hi[i],q[i]);}}
        BlockPos[]box=volume(area,height);int[]lengths={box[1].func_177958_n()-box[0].func_177958_n()+1,box[1].func_177956_o()-box[0].func_177956_o()+1,box[1].func_177952_p()-box[0].func_177952_p()+1};int[]normal={area.normal.func_82601_c(),area.normal.func_96559_d(),area.normal.func_82599_e()};int[]offset={0,0,0};
        for(int i=0;i<3;i++){int size=hi[i]-lo[i]+1,required=normal[i]==0?size:hi[i]+1;if(required>lengths[i])throw new IllegalArgumentException("Design does not fit the output Surface area and height");if(normal[i]==0)offset[i]=(lengths[i]-size)/2-lo[i];}
        return new BlockPos(offset[0],offset[1],offset[2]);
    }
    /**
     * A zero offset returns the same structure object; otherwise positions and any tile data are
     * moved by the offset.
     */
    private static VehicleStructure shifted(VehicleStructure design,BlockPos offset){
        if(offset.equals(BlockPos.field_177992_a))return design;List<VehicleStructure.Cell>cells=new ArrayList<>();
        for(VehicleStructure.Cell cell:design.cells)cells.add(new VehicleStructure.Cell(cell.pos.func_177971_a(offset),cell.state,cell.hasTileData()?VehicleTileData.translated(cell.tileData(),offset):null));
        return VehicleStructure.display(cells);
    }

    /**
     * The game mode is compared through supply, which prepare creates only in survival.
     */
    public void validate(WorldServer w,EntityPlayerMP player){authorize(w,player);if((supply==null)!=player.field_71075_bZ.field_75098_d)throw new IllegalArgumentException("Game mode changed; copy again");if(chipOwner==null)loaded(w,new BlockPos[]{sourceOrigin,sourceMax});loaded(w,new BlockPos[]{targetOrigin,targetMax});
        // Chip mode requires the same mount position and an equal chip stack; otherwise the input
        // blocks must still match the original snapshot at the input corner.
        if(chipOwner!=null){TileEntityTokenSlot mount=VehicleMounts.find(w,chipOwner.func_174877_v(),true);if(!chipOwner.useChip||mount==null||!mount.func_174877_v().equals(chipMount)||!ItemStack.func_77989_b(chip,mount.func_70301_a(0)))throw new IllegalArgumentException("Vehicle Chip or source settings changed; copy again");}else if(!original.matchesExact(w,sourceOrigin))throw new IllegalArgumentException("Input blocks or stored contents changed; copy again");
        // In chip mode secured stores are rechecked on the captured tile. Otherwise they are
        // rechecked on whatever tile now stands at that input position, which must still be a
        // Mekanism store.
        for(Map.Entry<BlockPos,TileEntity>e:securedStores.entrySet())CopyStorage.requireAccess(chipOwner!=null?e.getValue():w.func_175625_s(sourceOrigin.func_177971_a(e.getKey())),player);empty(w,new BlockPos[]{targetOrigin,targetMax},player);if(supply!=null)supply.validate(w);
    }

    /**
     * A missing or dead player, a spectator, or a player in another world fails.
     */
    private static void authorize(WorldServer w,EntityPlayerMP player){if(player==null||player.field_70170_p!=w||player.field_70128_L||player.func_175149_v())throw new IllegalArgumentException("The configuring player must remain alive in this dimension to authorize the copy");}
    /**
     * Both corners must lie within build height and the world border, and the box plus a one-block
     * margin on every side must be loaded.
     */
    private static void loaded(WorldServer w,BlockPos[]b){if(b[0].func_177956_o()<0||b[1].func_177956_o()>=w.func_72800_K()||!w.func_175723_af().func_177746_a(b[0])||!w.func_175723_af().func_177746_a(b[1])||!w.func_175706_a(b[0].func_177982_a(-1,-1,-1),b[1].func_177982_a(1,1,1),false))throw new IllegalArgumentException("Load the complete copy areas and their boundaries inside the world");}
    /**
     * Every output block needs permission, must be air and must have no tile entity; after that,
     * any entity in the box that is not marked dead rejects the area.
     */
    private static void empty(WorldServer w,BlockPos[]b,EntityPlayerMP player){for(BlockPos p:BlockPos.func_177980_a(b[0],b[1])){VehicleService.permission(player,p);if(!w.func_175623_d(p)||w.func_175625_s(p)!=null)throw new IllegalArgumentException("Output area is occupied at "+coord(p));}for(Entity entity:w.func_72839_b(null,new AxisAlignedBB(b[0].func_177958_n(),b[0].func_177956_o(),b[0].func_177952_p(),b[1].func_177958_n()+1,b[1].func_177956_o()+1,b[1].func_177952_p()+1)))if(!entity.field_70128_L)throw new IllegalArgumentException("Clear players and entities from the output area");}
    private static String coord(BlockPos p){return p.func_177958_n()+", "+p.func_177956_o()+", "+p.func_177952_p();}
}
