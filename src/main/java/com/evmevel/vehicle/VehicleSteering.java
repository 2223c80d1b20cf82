/*
 * Turns a vehicle's lowest ground contacts into a steering Profile of wheel and track counts, mean
 * size factor, wheelbase and, for off-centre wheel layouts, per-position roles. profile caches on
 * two levels: candidate cells are rebuilt when the structure, world or filter set changes by
 * identity, and the measurement is redone when the vehicle's tile revision changes. measure finds
 * each candidate's bottom height and forward coordinate, keeps contacts within a quarter block of
 * the lowest, and hands their forward positions to TaxiWheelLayout for roles.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockLandingGear;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.LargeGearBlock;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.tiles.TileEntityLandingGear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** Measures a vehicle's lowest ground contacts into a steering profile. */
public final class VehicleSteering {
  /**
   * TRACK also serves as a marker: measure counts any contact whose factor equals it as a track,
   * not a wheel.
   */
  public static final double LARGE = 1.0, MEDIUM = .65, SMALL = .45, TRACK = .08, REFERENCE_WHEELBASE = 4.0;
  public static final class Profile {
    public final int wheels, tracks, frontWheels;
    public final double meanKindRadius, wheelbase, radiusFactor;
    public final Map<BlockPos, Integer> roles;
    public final TaxiWheelLayout.Kind layout;
    public final double pivotForward;
    /**
     * Profiles from this constructor have no roles, a CENTRE layout, a NaN pivot and no front
     * wheels.
     */
    Profile(int wheels, int tracks, double mean, double span){this(wheels,tracks,mean,span,Collections.emptyMap(),TaxiWheelLayout.Kind.CENTRE,Double.NaN,0);}
    Profile(int wheels, int tracks, double mean, double span, Map<BlockPos, Integer> roles, TaxiWheelLayout.Kind layout, double pivot, int frontWheels){
      // wheelbase is clamped to 1..64 before scaling; for example, mean .45 over a span of 8 gives
      // .45*8/4 = .9, while a span of 0 clamps to 1 and gives .1125.
      this.frontWheels=frontWheels; this.wheels=wheels; this.tracks=tracks; meanKindRadius=mean; wheelbase=Math.max(1,Math.min(64,span)); radiusFactor=mean*wheelbase/REFERENCE_WHEELBASE;
      this.roles=roles; this.layout=layout; pivotForward=pivot; }
    public boolean tracksOnly(){return tracks>0 && wheels==0;}
    /**
     * Returns null for positions that were given no role.
     */
    public Integer role(BlockPos position){return roles.get(position);}
  }
  /**
   * Mean 1 at the reference wheelbase makes DEFAULT's radiusFactor exactly 1.
   */
  public static final Profile DEFAULT = new Profile(0,0,1,REFERENCE_WHEELBASE);
  private VehicleStructure observed; private VehicleWorld observedWorld; private int revision; private Set<BlockPos> observedFilter;
  private List<VehicleStructure.Cell> candidates = Collections.emptyList(); private Profile cached = DEFAULT;

  public Profile profile(VehicleWorld vehicle){ return profile(vehicle, null);} public Profile profile(VehicleWorld vehicle, Set<BlockPos> only){
    if(vehicle==null) return DEFAULT;
    // Setting revision to Integer.MIN_VALUE after rebuilding forces the next check to re-measure.
    if(observed != vehicle.structure || observedWorld != vehicle || observedFilter != only){ observedFilter=only; observed=vehicle.structure; observedWorld=vehicle;
      candidates=new ArrayList<>(); for(VehicleStructure.Cell cell : observed.cells){ Block block=cell.state.func_177230_c();
        if((only!=null && !only.contains(cell.pos)) || !vehicle.structure.isActive(cell.pos) || (!(block instanceof BlockLandingGear)
          && (!(block instanceof BlockPropulsionLight)||cell.state.func_177229_b(BlockPropulsionLight.FACING)!=EnumFacing.DOWN))) continue; candidates.add(cell); } revision=Integer.MIN_VALUE; }
    // Tile-state changes, such as gear extension, are picked up through tileRevision even when the
    // structure is unchanged.
    if(revision != vehicle.tileRevision) { revision=vehicle.tileRevision; cached=measure(vehicle,candidates); } return cached; }

  /**
   * forward is the contact's X or Z coordinate, whichever lies on the vehicle facing's axis.
   */
  private static final class Contact { final double bottom, forward, factor; final BlockPos pos; Contact(double bottom,double forward,double factor,BlockPos pos){this.bottom=bottom;this.forward=forward;this.factor=factor;this.pos=pos;} }

  private static Profile measure(VehicleWorld vehicle, List<VehicleStructure.Cell> cells){
    List<Contact> contacts=new ArrayList<>(); double lowest=Double.POSITIVE_INFINITY; Set<BlockPos> seen=new HashSet<>();
    for(VehicleStructure.Cell cell : cells){ Block block=cell.state.func_177230_c(); BlockPos pos=cell.pos; IBlockState state=cell.state; double factor=0, bottom, x=pos.func_177958_n()+.5, z=pos.func_177952_p()+.5;
      // Only a gear's component root is measured, so a multi-block gear yields one contact.
      if(block instanceof GearBlock){ GearBlock gear=(GearBlock)block; if(!gear.componentRoot(vehicle,pos,state).equals(pos)) continue; TileEntity raw=vehicle.func_175625_s(pos);
        GearTileEntity root=raw instanceof GearTileEntity?((GearTileEntity)raw).loadedController():null;
        boolean folded= root!=null&&gear.kind()==GearBlock.Kind.WHEEL&&root.foldedWheelSupport(root.progress());
        // A gear is kept when its wheel is folded in support, when it is a downward, deployed
        // landing assembly, or when it is a track block with no controller.
        if((root!=null&&!folded&&(!root.isLandingAssembly()||root.mountDirection()!=EnumFacing.DOWN||!root.landingDeployed()))||(root==null&&!(block instanceof TrackBlock))) continue;
        // Two-wide wheels shift their centre by half the facing-based offset, placing it between
        // the two columns.
        if(gear.kind()==GearBlock.Kind.WHEEL){ factor=gear.sizeClass()==2?LARGE:SMALL; if(gear.width()==2){ BlockPos offset=LargeGearBlock.offset(state.func_177229_b(GearBlock.FACING),1,1); x+=offset.func_177958_n()*.5; z+=offset.func_177952_p()*.5; } }
        else if(gear.kind()==GearBlock.Kind.TRACK) factor=TRACK; else if(root==null||!pos.equals(root.func_174877_v())) continue;
        // Folded wheels and version-1 swing-arm controllers take position and bottom from the
        // landing contact; with no contact the cell is skipped.
        if(folded||(root!=null&&root.isSwingArmController()&&root.landingAnglesVersion()==1)){ GearGeometry.LandingContact contact=GearGeometry.landingContact(root,pos); if(contact==null) continue; x=contact.x; z=contact.z; bottom=contact.y; }
        else bottom=gear.vehicleBottomY(vehicle,pos);
      }else if(block instanceof BlockWheel){ BlockWheel gear=(BlockWheel)block; if(state.func_177229_b(BlockWheel.PART)!=0) continue; factor=gear.wheelSize()==2?LARGE:gear.wheelSize()==1?MEDIUM:SMALL;
        // Large wheels shift half a block along the facing rotated once, to the middle of the
        // wheel.
        if(gear.wheelSize()==2){EnumFacing axis=state.func_177229_b(BlockWheel.FACING).func_176746_e(); x+=axis.func_82601_c()*.5;z+=axis.func_82599_e()*.5;} bottom=gear.vehicleBottomY(vehicle,pos);
      }else if(block instanceof BlockTelescopicLandingGear){ if(state.func_177229_b(BlockTelescopicLandingGear.LOWER)||!state.func_177229_b(BlockTelescopicLandingGear.EXTENDED)) continue; TileEntity raw=vehicle.func_175625_s(pos); int size=raw instanceof TileEntityLandingGear?((TileEntityLandingGear)raw).getSize():0; factor=block instanceof BlockNonWheeledLandingGear?0:size>=2?LARGE:size==1?MEDIUM:SMALL; bottom=((BlockLandingGear)block).vehicleBottomY(vehicle,pos);
      }else if(block instanceof BlockLandingGear){ bottom=((BlockLandingGear)block).vehicleBottomY(vehicle,pos);
      }else bottom=pos.func_177956_o();
      // Non-finite bottoms are dropped, and seen stops the same position from being added twice.
      if(Double.isFinite(bottom)&&seen.add(pos)){ double f= vehicle.structure.facing.func_176740_k()==EnumFacing.Axis.X?x:z; contacts.add(new Contact(bottom,f,factor,pos)); lowest=Math.min(lowest,bottom);} }
    int wheels=0,tracks=0; double total=0,front=Double.POSITIVE_INFINITY,rear=Double.NEGATIVE_INFINITY;
    // Contacts with factor 0, such as lights and plain landing gear, can set lowest but never
    // count; with bottoms 0, .2 and .5, only the first two count.
    for(Contact contact:contacts) if(contact.bottom-lowest<=.250001&&contact.factor>0){ if(contact.factor==TRACK) tracks++; else wheels++; total+=contact.factor;front=Math.min(front,contact.forward);rear=Math.max(rear,contact.forward);}
    // Any track makes a profile with no roles, skipping layout analysis.
    if(wheels+tracks==0) return DEFAULT; if(tracks>0) return new Profile(wheels,tracks,total/(wheels+tracks),rear-front);
    List<Contact> used=new ArrayList<>(); for(Contact c:contacts) if(c.bottom-lowest<=.250001&&c.factor>0) used.add(c); double[]forward=new double[used.size()]; for(int i=0;i<forward.length;i++) forward[i]=used.get(i).forward;
    // The layout gets the forward coordinates and the facing's axis-direction sign, so it can tell
    // front from rear.
    TaxiWheelLayout layout=TaxiWheelLayout.of(forward,vehicle.structure.facing.func_176743_c().func_179524_a()); if(layout.centred()) return new Profile(wheels,tracks,total/(wheels+tracks),rear-front);
    // Contacts outside the counted set get role 0, so every measured position has an entry.
    Map<BlockPos,Integer> roles=new HashMap<>(); for(int i=0;i<forward.length;i++) roles.put(used.get(i).pos,layout.role(i)); for(Contact c:contacts) if(!roles.containsKey(c.pos)) roles.put(c.pos,0);
    return new Profile(wheels,tracks,total/(wheels+tracks),rear-front,Collections.unmodifiableMap(roles),layout.kind,layout.pivotForward,layout.frontWheels); }
}
