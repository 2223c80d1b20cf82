/*
 * Builds parked vehicles in a server world and checks how a scan draws the line between the craft
 * it controls and a second complete craft parked on top of it. The run method clears a fixed
 * region and builds a lower deck and a child deck five blocks above it, joined by iron columns. It
 * scans from the lower controls, round-trips the result through write/read, and installs it in an
 * entity. It then checks supports, controls, tile data, Autopilot choice, active-versus-cargo
 * cells, hover lift and a real assemble/park, calling require for each condition. A synthetic
 * boundaryParity case runs last, and the pass line reports the number of require calls.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityVehicleController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Server proof for stacked native craft component/support/control boundaries. */
public final class VehicleStackChecks {
    /**
     * Counts every require call, passed or not; run resets it to zero so the printed total covers
     * only that run, boundaryParity included.
     */
    private static int checks;
    /**
     * Fails fast, so the first false condition aborts the run with its message and later checks
     * never execute.
     */
    private static void require(boolean ok, String message) {
        checks++;
        if (!ok) throw new IllegalStateException("Stacked vehicles: " + message);
    }
    /**
     * Empties the box from base offset (-1,-4,-1) to (8,9,4), which is 10×14×6 = 840 positions,
     * enough to hold both decks, their gear and the stone beneath. Each position gets both calls,
     * for the tile entity and the block.
     */
    private static void clear(WorldServer world, BlockPos base) {
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-1,-4,-1), base.func_177982_a(8,9,4))) {
            world.func_175713_t(p); world.func_175698_g(p);
        }
    }
    /**
     * The controller, seat and autopilot helpers give fixed offsets from a deck origin, so scans
     * and expectations use the same positions as build.
     */
    private static BlockPos controller(BlockPos d) { return d.func_177982_a(2,1,1); }
    private static BlockPos seat(BlockPos d) { return d.func_177982_a(1,1,1); }
    private static BlockPos autopilot(BlockPos d) { return d.func_177982_a(5,1,1); }
    /**
     * Builds one complete craft on deck origin d, with channel keeping the two decks' controls and
     * cargo apart. An Autopilot on channel+1 is added only when auto is true.
     */
    private static void build(WorldServer world, EntityPlayerMP owner, BlockPos d, boolean auto, int channel) {
        // Lays the 7×3 iron deck, x 0..6 and z 0..2, at d's level.
        for(int x=0;x<7;x++)for(int z=0;z<3;z++)world.func_180501_a(d.func_177982_a(x,0,z), Blocks.field_150339_S.func_176223_P(),2);
        // Places a gear extender under the deck at x 0, 3 and 6 with a landing wheel below it,
        // giving the three supports the scans expect.
        for(int x:new int[]{0,3,6}){BlockPos g=d.func_177982_a(x,-1,0);world.func_180501_a(g,GearRegistry.GEAR_EXTENDER.func_176223_P(),2);
            world.func_180501_a(g.func_177977_b(),GearRegistry.LANDING_WHEEL.func_176223_P(),2);
            GearTileEntity gear=(GearTileEntity)world.func_175625_s(g);gear.operator(owner);
            // The gear must rebuild and report the landing gear deployed, or later support counts
            // would be meaningless.
            require(gear.rebuild()&&gear.landingDeployed(),"complete native wheel support");
        }
        world.func_180501_a(seat(d),ModBlocks.PILOT_SEAT.func_176223_P(),2);
        // Runs the block's placement handler with the owner after setting the state, so
        // owner-dependent setup happens as it would for a player placement.
        ModBlocks.PILOT_SEAT.func_180633_a(world,seat(d),world.func_180495_p(seat(d)),owner,new ItemStack(ModBlocks.PILOT_SEAT));
        world.func_180501_a(controller(d),ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),2);
        ModBlocks.VEHICLE_CONTROLLER.func_180633_a(world,controller(d),world.func_180495_p(controller(d)),owner,new ItemStack(ModBlocks.VEHICLE_CONTROLLER));
        TileEntityVehicleController c=(TileEntityVehicleController)world.func_175625_s(controller(d));
        // Binds mode 1 to this deck's channel before initializing controls, so the two decks
        // answer different channels.
        c.setModeChannels(1,ChannelList.of(channel)); c.initializeControls();
        Block engine=Block.func_149684_b("evmevel:impulse_engine");
        // The engine sits at deck offset (0,1,2) facing north; activeCargo later locates both
        // decks' engines by this offset.
        world.func_180501_a(d.func_177982_a(0,1,2),engine.func_176223_P().func_177226_a(BlockPropulsionLight.FACING,EnumFacing.NORTH),2);
        if(auto){world.func_180501_a(autopilot(d),Block.func_149684_b("evmevel:autopilot").func_176223_P(),2);((TileEntityAutopilot)world.func_175625_s(autopilot(d))).setRedstoneChannels(ChannelList.of(channel+1));}
        world.func_180501_a(d.func_177982_a(4,1,1),Blocks.field_150486_ae.func_176223_P(),2);
        // Names the chest after the channel and puts one stack in slot 0: size 3 for channel 1201,
        // the outer deck, and 7 for any other. The later count of 7 can therefore only come from
        // the child's chest.
        TileEntityChest chest=(TileEntityChest)world.func_175625_s(d.func_177982_a(4,1,1));chest.func_190575_a("Parked cargo "+channel);chest.func_70299_a(0,new ItemStack(Items.field_151045_i, channel==1201?3:7));
        // Flushes deferred tile loads so every tile placed above is in place before any scan reads
        // it.
        DeferredTileLoad.flush(world);
    }
    /**
     * Steps a scan in 128-unit slices until step reports completion, giving up after 1000 calls;
     * the caller must check result, which stays null on refusal.
     */
    private static VehicleScan scan(WorldServer w,BlockPos p){VehicleScan s=new VehicleScan(w,p);for(int i=0;i<1000&&!s.step(128);i++){} return s;}
    /**
     * Needs a loaded server world and a server player, whose position and capability flag are
     * changed during the run and restored in finally.
     */
    public static void run(WorldServer world, EntityPlayerMP owner) throws Exception {
        // The base (880,130,352) lies in chunk (55,22); the saved coordinates and flag are
        // restored in finally.
        checks=0; BlockPos base=new BlockPos(880,130,352); double px=owner.field_70165_t,py=owner.field_70163_u,pz=owner.field_70161_v;boolean wasCreative=owner.field_71075_bZ.field_75098_d;
        // Touches the 3×3 chunks 54..56 × 21..23 around the base so the whole test region is
        // present before building.
        for(int cx=-1;cx<=1;cx++)for(int cz=-1;cz<=1;cz++)world.func_72964_e((base.func_177958_n()>>4)+cx,(base.func_177952_p()>>4)+cz);
        try{owner.field_71075_bZ.field_75098_d=true;owner.func_70107_b(base.func_177958_n()+2,base.func_177956_o()+2,base.func_177952_p()+4);
            // The first build is a lone deck with an Autopilot, showing that an unstacked craft
            // still counts its own three supports.
            for(boolean outerAuto:new boolean[]{false,true}){clear(world,base);build(world,owner,base,true,1201);VehicleScan flat=scan(world,controller(base));
                require(flat.result!=null&&flat.supportCount()==3,"unstacked complete craft retains normal support rules: "+flat.error);
                // Runs once with the outer deck lacking an Autopilot and once with one, while the
                // child deck always has its own.
                clear(world,base);build(world,owner,base,outerAuto,1201);
                // The child deck sits five blocks up, so its wheels are at base level +3, directly
                // on top of the iron columns.
                BlockPos c=base.func_177981_b(5);build(world,owner,c,true,2201);
                // iron columns join the lower deck to the child's wheels; stone below stands in for terrain
                for(int x:new int[]{0,3,6})for(int y=1;y<=2;y++)world.func_180501_a(base.func_177982_a(x,y,0),Blocks.field_150339_S.func_176223_P(),2);
                // Stone two levels below the deck sits one block under the lower landing wheels,
                // which are at -2, so a scan that wrongly took in terrain would be caught.
                for(int x=0;x<7;x++)for(int z=0;z<3;z++)world.func_180501_a(base.func_177982_a(x,-3,z),Blocks.field_150348_b.func_176223_P(),2);
                // Insertion order keeps the snapshot loop deterministic; the snapshot is taken
                // before any scan can alter the child tiles.
                Map<BlockPos,NBTTagCompound> childTiles=new LinkedHashMap<BlockPos,NBTTagCompound>();
                // Captures every child tile from c offset (0,-2,0) to (6,2,2), which includes its
                // gear level.
                for(BlockPos p:BlockPos.func_177980_a(c.func_177982_a(0,-2,0),c.func_177982_a(6,2,2))){TileEntity e=world.func_175625_s(p);if(e!=null)childTiles.put(p,e.func_189515_b(new NBTTagCompound()));}
                // Scans from both the lower controller and the lower seat; either start must
                // capture the same stacked craft.
                for(BlockPos selected:new BlockPos[]{controller(base),seat(base)}){VehicleScan s=scan(world,selected);require(s.result!=null,"complete parked child captured from lower selected control: "+s.error);
                    // Exactly three supports and gearCount 3 means the child's three wheel
                    // assemblies, resting on iron, were not counted.
                    require(s.supportCount()==3&&s.result.gearCount==3,"only lowest outer supports count");
                    // Result positions are relative to s.origin, so the expected world positions
                    // are shifted by the same origin before comparing.
                    require(s.result.controller().pos.equals(controller(base).func_177973_b(s.origin))&&s.result.seat.equals(seat(base).func_177973_b(s.origin)),"child controls never replace requested outer Pilot or Controller");
                    for(Map.Entry<BlockPos,NBTTagCompound> e:childTiles.entrySet()){VehicleStructure.Cell cell=s.result.at(e.getKey().func_177973_b(s.origin));
                        // Translating the snapshot by the negated origin puts its NBT in
                        // structure-relative coordinates, so equality shows tile contents survived
                        // unchanged.
                        require(cell!=null&&VehicleTileData.translated(e.getValue(),BlockPos.field_177992_a.func_177973_b(s.origin)).equals(cell.tileData()),"every child settings/inventory tile remains exact");}
                    // base three blocks down is the stone under x=0, which must have no cell.
                    require(s.result.at(base.func_177979_c(3).func_177973_b(s.origin))==null,"terrain below outer supports excluded");
                    // The write/read round trip ensures the installed entity works from serialized
                    // data, not the live scan object.
                    VehicleStructure decoded=VehicleStructure.read(s.result.write());EntityGroundVehicle craft=new EntityGroundVehicle(world);craft.install(decoded);
                    // With no outer Autopilot the installed craft must report none, even though
                    // the child has one; with one present, its relative position must match.
                    BlockPos expected=outerAuto?autopilot(base).func_177973_b(s.origin):null;TileEntityAutopilot live=craft.autopilot.controller();
                    require(expected==null?live==null:live!=null&&live.func_174877_v().equals(expected),"child Autopilot does not control outer craft when main Autopilot absent/present");
                    // Check active/cargo ownership of the decoded craft before the real assemble/park round trip.
                    activeCargo(world,craft,base,c,s.origin);
                    // Removes and re-inserts the live Autopilot under the same key and bumps
                    // tileRevision; controller() must still return that same tile, so map order
                    // cannot decide which Autopilot controls.
                    if(live!=null){craft.view.tiles.remove(expected);craft.view.tiles.put(expected,live);craft.view.tileRevision++;require(craft.autopilot.controller()==live,"mutable tile map order cannot promote child Autopilot");}
                    craft.func_70106_y();
                    // The real assemble runs only on the controller-started pass, so the region is
                    // converted once per outer-loop iteration.
                    if(selected.equals(controller(base))){EntityGroundVehicle actual=null;try{actual=VehicleTransfer.assemble(world,s.result,s.origin,owner);
                        require(actual.structure.controller().pos.equals(controller(base).func_177973_b(s.origin))&&world.func_175623_d(c.func_177982_a(4,1,1)),"actual lower conversion removes complete child into one entity");
                        // 7 is the child chest's stack size, so this reads the child inventory
                        // through the moving view.
                        require(((TileEntityChest)actual.view.func_175625_s(c.func_177982_a(4,1,1).func_177973_b(s.origin))).func_70301_a(0).func_190916_E()==7,"child cargo inventory retained exactly once in moving craft");
                        // Parking with the same origin puts the chest back at its world spot with
                        // the stack still at 7.
                        VehicleTransfer.park(world,actual,s.origin,owner,false);require(world.func_175625_s(c.func_177982_a(4,1,1)) instanceof TileEntityChest&&((TileEntityChest)world.func_175625_s(c.func_177982_a(4,1,1))).func_70301_a(0).func_190916_E()==7,"parking restores child cargo once");
                    }finally{if(actual!=null){actual.signals.close();actual.func_70106_y();world.func_72973_f(actual);}}}
                }
                // Removing only the child controller leaves the child seat behind; the lower scan
                // must then refuse the whole stack.
                world.func_175698_g(controller(c));
                VehicleScan incomplete=scan(world,controller(base));require(incomplete.result==null,"extra child Pilot without complete child controller refused");
            }
        }finally{clear(world,base);owner.field_71075_bZ.field_75098_d=wasCreative;owner.func_70107_b(px,py,pz);} boundaryParity(world);
        // The printed count is the number of require calls made in this run.
        System.out.println("[evmevel][reprolab] stacked-vehicle-boundaries PASS checks="+checks+" complete lower+child actual assemble/park outer-only supports controls inventories terrain normal-unstacked incomplete-child refusal Autopilot none/present stable tile updates");
    }


    /**
     * Works on an installed probe craft, with base and child as world deck origins and origin as
     * the scan origin used to make relative positions.
     */
    private static void activeCargo(WorldServer world, EntityGroundVehicle craft, BlockPos base, BlockPos child, BlockPos origin){
        // The cutoff is child-deck height minus 2, which is base level +3 in relative terms: cells
        // at or above it must be inactive cargo, and everything below, iron columns included, must
        // be active.
        for(VehicleStructure.Cell cell:craft.structure.cells){boolean above=cell.pos.func_177956_o()>=child.func_177956_o()-2-origin.func_177956_o();require(craft.structure.isActive(cell.pos)!=above,"every raised child cell is cargo, every lower hull cell is active: "+cell.pos);}
        // Both engines sit at deck offset (0,1,2), converted to structure-relative positions.
        BlockPos outerEngine=base.func_177982_a(0,1,2).func_177973_b(origin),childEngine=child.func_177982_a(0,1,2).func_177973_b(origin);
        // Full propulsion with +z motion and hover on, so any child engine brightness would show
        // up.
        craft.view.propulsionLevel=15;craft.view.propulsionMotion=new Vec3d(0,0,1);craft.view.hover=true;
        require(craft.view.propulsionBrightness(outerEngine,15)==15&&craft.view.propulsionBrightness(childEngine,15)==0,"outer exhaust runs while child exhaust has zero brightness");
        require(!((Boolean)craft.view.func_180495_p(childEngine).func_177229_b(BlockPropulsionLight.POWERED)),"child native thrust state remains OFF in moving view");
        // Dropping only the outer engine leaves the child engine in the structure, and
        // requireThruster must still throw IllegalArgumentException, so child thrust cannot stand
        // in for the outer engine.
        List<VehicleStructure.Cell> childOnly=new ArrayList<VehicleStructure.Cell>();for(VehicleStructure.Cell c:craft.structure.cells)if(!c.pos.equals(outerEngine))childOnly.add(c);VehicleStructure noLowerThruster=new VehicleStructure(childOnly,craft.structure.seat,craft.structure.facing,craft.structure.gearCount);new VehicleWorld(world,noLowerThruster);boolean refused=false;try{VehicleFlight.requireThruster(noLowerThruster);}catch(IllegalArgumentException expected){refused=true;}require(refused&&!noLowerThruster.activeThruster(),"child propulsion cannot satisfy outer Hover requirement or boost Taxi speed");
        // Three wheels means only the lower deck's three assemblies feed taxi steering.
        require(new VehicleSteering().profile(craft.view).wheels==3,"Taxi wheel profile counts only three active outer wheel assemblies");
        // Three plates go on the child at offset (x,2,2); the check against air ensures the
        // registry name resolved to a real block.
        List<VehicleStructure.Cell> childHoverOnly=new ArrayList<VehicleStructure.Cell>(craft.structure.cells);Block plate=Block.func_149684_b("evmevel:antigravity_plate");require(plate!=Blocks.field_150350_a,"native lift fixture exists");for(int x=1;x<=3;x++)childHoverOnly.add(new VehicleStructure.Cell(child.func_177982_a(x,2,2).func_177973_b(origin),plate.func_176223_P(),null));
        VehicleStructure childLift=new VehicleStructure(childHoverOnly,craft.structure.seat,craft.structure.facing,craft.structure.gearCount);new VehicleWorld(world,childLift);require(!VehicleFlight.canHover(childLift),"three child lift blocks contribute zero outer Hover lift");
        // Three more plates go on the lower deck row z=2, x 1..3, beside the outer engine.
        for(int x=1;x<=3;x++)childHoverOnly.add(new VehicleStructure.Cell(base.func_177982_a(x,1,2).func_177973_b(origin),plate.func_176223_P(),null));
        // 108 is the capacity with three outer plates, the child plates adding nothing, and it is
        // still below the combined load.
        VehicleStructure outerPlatesOnly=new VehicleStructure(childHoverOnly,craft.structure.seat,craft.structure.facing,craft.structure.gearCount);new VehicleWorld(world,outerPlatesOnly);require(VehicleFlight.hoverCapacity(outerPlatesOnly)==108&&!VehicleFlight.canHover(outerPlatesOnly),"three outer plates cannot support the gross weight of both loaded iron decks");
        Block repulsor=Block.func_149684_b("evmevel:repulsor_array");for(int x=1;x<=3;x++)childHoverOnly.add(new VehicleStructure.Cell(base.func_177982_a(x,2,2).func_177973_b(origin),repulsor.func_176223_P(),null));
        // Adding three repulsors above the outer plates raises capacity from 108 to 324, a rise of
        // 216, which is enough to hover.
        VehicleStructure hover=new VehicleStructure(childHoverOnly,craft.structure.seat,craft.structure.facing,craft.structure.gearCount);new VehicleWorld(world,hover);require(VehicleFlight.hoverCapacity(hover)==324&&VehicleFlight.canHover(hover),"reinforcing the outer deck supports the loaded pair; child plates do not contribute");
        // Hover ticks must leave the state of inactive child gear untouched.
        Map<BlockPos,NBTTagCompound> arms=new LinkedHashMap<BlockPos,NBTTagCompound>();for(TileEntity t:craft.view.tiles.values())if(!craft.structure.isActive(t.func_174877_v())&&t instanceof GearTileEntity){GearTileEntity gear=(GearTileEntity)t;if(gear.isController())gear.target(false);arms.put(t.func_174877_v(),t.func_189515_b(new NBTTagCompound()));} 
        // Eight hover ticks through the same tick entry point a live craft uses.
        craft.hover=true;for(int tick=0;tick<8;tick++)ModularGearVehicles.tick(craft);
        // Each inactive child gear tile must serialize byte-for-byte as it did before the ticks.
        for(Map.Entry<BlockPos,NBTTagCompound>arm:arms.entrySet())require(arm.getValue().equals(craft.view.func_175625_s(arm.getKey()).func_189515_b(new NBTTagCompound())),"inactive child arm target/progress/input NBT remains exact through Hover ticks");
        // Re-reading the written structure must give the same active/inactive split without the
        // live view.
        VehicleStructure reread=VehicleStructure.read(craft.structure.write());new VehicleWorld(world,reread);require(reread.isActive(outerEngine)&&!reread.isActive(childEngine),"save/reload rederives identical ownership membership");
        // Adds couplers facing east and west at relative x 7 and 8 beyond the deck corner (6,0,2),
        // then a controller at x 9 with an engine seven blocks above it.
        List<VehicleStructure.Cell>cells=new ArrayList<VehicleStructure.Cell>(craft.structure.cells);BlockPos commandAnchor=base.func_177982_a(6,0,2).func_177973_b(origin);BlockPos bdA=commandAnchor.func_177974_f(), bdB=bdA.func_177974_f(), sideCab=bdB.func_177974_f();Block bd=Block.func_149684_b("evmevel:square_coupler");require(bd instanceof BlockCoupler,"native Coupler fixture exists");cells.add(new VehicleStructure.Cell(bdA,bd.func_176223_P().func_177226_a(BlockCoupler.FACING,EnumFacing.EAST),null));cells.add(new VehicleStructure.Cell(bdB,bd.func_176223_P().func_177226_a(BlockCoupler.FACING,EnumFacing.WEST),null));cells.add(new VehicleStructure.Cell(sideCab,ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),null));cells.add(new VehicleStructure.Cell(sideCab.func_177981_b(7),Block.func_149684_b("evmevel:impulse_engine").func_176223_P(),null));
        // Iron fills y 1..6 between that controller and its raised engine, so the engine stays
        // connected.
        for(int y=1;y<7;y++)cells.add(new VehicleStructure.Cell(sideCab.func_177981_b(y),Blocks.field_150339_S.func_176223_P(),null));
        // Iron below the side controller, then a medium wheel two below it, gives a wheel at the
        // lower wheels' level.
        Block medium=Block.func_149684_b("evmevel:wheel_medium");require(medium instanceof BlockWheel,"native medium side wheel fixture exists");cells.add(new VehicleStructure.Cell(sideCab.func_177977_b(),Blocks.field_150339_S.func_176223_P(),null));cells.add(new VehicleStructure.Cell(sideCab.func_177979_c(2),medium.func_176223_P(),null));
        // Wheels rising from 3 to 4 shows the coupled side wheel joins steering; the yaw call must
        // then give a nonzero turn, and the child engine must stay inactive.
        VehicleStructure walkingOnly=new VehicleStructure(cells,craft.structure.seat,craft.structure.facing,craft.structure.gearCount);new VehicleWorld(world,walkingOnly);VehicleSteering.Profile walkingProfile=new VehicleSteering().profile(new VehicleWorld(world,walkingOnly));require(walkingOnly.isActive(sideCab.func_177979_c(2))&&walkingProfile.wheels==4&&Math.abs(walkingProfile.meanKindRadius-0.5)<1.0e-8,"owned same-level medium side wheel joins three outer regular wheels; raised child wheels remain excluded");require(VehicleControls.yawChange(1f,0.2,false,false,walkingProfile,true)!=0f,"same-level coupled physical running gear participates in actual Taxi steering calculation");require(walkingOnly.isActive(sideCab)&&walkingOnly.isActive(sideCab.func_177981_b(7))&&!walkingOnly.isActive(childEngine),"same-level owned Coupler section and its elevated engine remain active, raised child stays cargo even with released channels");
    }
    /**
     * Runs a small synthetic stack twice: a downward hover thruster as the side support, then a
     * large multi-part wheel.
     */
    private static void boundaryParity(WorldServer world){
        for(boolean large:new boolean[]{false,true}){List<VehicleStructure.Cell>cells=new ArrayList<VehicleStructure.Cell>();for(int x=0;x<=4;x++)cells.add(new VehicleStructure.Cell(new BlockPos(x,0,0),Blocks.field_150339_S.func_176223_P(),null));
            // A lower seat with its upper half and a controller sit on an iron row at x 0..4; side
            // is the support spot and upper the child seat.
            BlockPos lower=new BlockPos(0,1,0),side=new BlockPos(3,1,0),upper=new BlockPos(3,4,0);cells.add(new VehicleStructure.Cell(lower,ModBlocks.PILOT_SEAT.func_176223_P(),null));cells.add(new VehicleStructure.Cell(lower.func_177984_a(),ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(BlockPilotSeat.UPPER,Boolean.TRUE),null));cells.add(new VehicleStructure.Cell(lower.func_177974_f(),ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),null));
            // For the large wheel, members() lists every part position and each gets its PART
            // index i, so every part must pass the checks below.
            List<BlockPos>support=new ArrayList<BlockPos>();if(large){Block wheelBlock=Block.func_149684_b("evmevel:wheel_large");require(wheelBlock instanceof BlockWheel,"native Large Wheel fixture exists");BlockWheel wheel=(BlockWheel)wheelBlock;support.addAll(wheel.members(side,wheel.func_176223_P()));for(int i=0;i<support.size();i++)cells.add(new VehicleStructure.Cell(support.get(i),wheel.func_176223_P().func_177226_a(BlockWheel.PART,Integer.valueOf(i)),null));}else{support.add(side);cells.add(new VehicleStructure.Cell(side,Block.func_149684_b("evmevel:vertical_hover_thruster").func_176223_P().func_177226_a(BlockPropulsionLight.FACING,EnumFacing.DOWN),null));cells.add(new VehicleStructure.Cell(side.func_177984_a(),Blocks.field_150339_S.func_176223_P(),null));}
            cells.add(new VehicleStructure.Cell(side.func_177981_b(2),ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),null));cells.add(new VehicleStructure.Cell(upper,ModBlocks.PILOT_SEAT.func_176223_P(),null));cells.add(new VehicleStructure.Cell(upper.func_177984_a(),ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(BlockPilotSeat.UPPER,Boolean.TRUE),null));
            // Rooted at the lower seat, the child seat and every support part must be inactive, so
            // the support cuts the child off.
            VehicleStructure lowerOnly=new VehicleStructure(cells,lower,EnumFacing.NORTH,3);new VehicleWorld(world,lowerOnly);require(!lowerOnly.isActive(upper),"native downward support cuts child from lower hull: LargeWheel="+large);for(BlockPos m:support)require(!lowerOnly.isActive(m),"all child support members inactive from lower hull");
            // Rooted at the child seat, every support part must be active and the lower seat
            // inactive, the mirror of the lower-rooted case.
            VehicleStructure childOnly=new VehicleStructure(cells,upper,EnumFacing.NORTH,3);new VehicleWorld(world,childOnly);for(BlockPos m:support)require(childOnly.isActive(m),"all native support parts stay internally connected to their child root: LargeWheel="+large+" member="+m);require(!childOnly.isActive(lower),"selecting child component leaves lower hull inactive");
        }}
    /**
     * Private constructor: only static entry points are used.
     */
    private VehicleStackChecks(){}
}
