/*
 * Carries constructor-core poses between an arm's payload and the worlds that display it, so a
 * core keeps its MachineVisualMotion pose across payload changes. bind builds or reuses the arm's
 * State and points a view world at it; changed moves matching entries to the next payload;
 * retained and observed let a constructor tile read, or first fill, the pose in its world's State.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Keeps constructor core motion poses across arm payload changes, keyed by cell position. */
public final class CoreArmVisualIdentity {
    private static final class Entry{Entry(Block b,MachineVisualMotion.Pose p){block=b;pose=p;}final Block block;MachineVisualMotion.Pose pose;}
    /**
     * header is held weakly and compared by identity to decide whether the state still belongs to
     * the arm's current payload.
     */
    private static final class State{WeakReference<ArmPayload>header;final Map<BlockPos,Entry>cores=new HashMap<>();State(ArmPayload h){header=new WeakReference<>(h);}}
    private static final Map<GearTileEntity,State>ARMS=new WeakHashMap<>();
    // Bound view worlds and the arm state they render, with weak keys.
    private static final Map<World,State>VIEWS=new WeakHashMap<>();
    // Caps on tracked arms and on the total cores across them.
    private static final int MAX_ARMS=128, MAX_CORES=2048;
    /**
     * Drops arms in WeakHashMap iteration order, not by age, until both caps hold, and unbinds
     * every view that shared a dropped state.
     */
    private static void bound(){int c=0;for(State s:ARMS.values())c+=s.cores.size();
        Iterator<Map.Entry<GearTileEntity,State>>it=ARMS.entrySet().iterator();
        while((ARMS.size()>MAX_ARMS||c>MAX_CORES)&&it.hasNext()){State s=it.next().getValue();c-=s.cores.size();it.remove();
            for(Iterator<State>vs=VIEWS.values().iterator();vs.hasNext();)if(vs.next()==s)vs.remove();}}
    public static void bind(GearTileEntity arm,ArmPayload p,VehicleWorld view){
        // A different payload instance replaces the whole state, and its earlier poses are
        // discarded.
        State s=ARMS.get(arm);if(s==null||s.header.get()!=p){s=new State(p);ARMS.put(arm,s);}VIEWS.put(view,s);
        for(int i=0;i<p.blocks.cells.size();i++){VehicleStructure.Cell c=p.blocks.cells.get(i);
            if(!(c.state.func_177230_c() instanceof BlockConstructorCore)||!(view.tiles.get(c.pos) instanceof TileEntityConstructor))continue;
            // An entry is reused only while the cell keeps the same block; otherwise its pose is
            // taken anew from the arm's world at the cell's placed position.
            Entry e=s.cores.get(c.pos);if(e==null||e.block!=c.state.func_177230_c()){e=new Entry(c.state.func_177230_c(),MachineVisualMotion.takeObserved(arm.func_145831_w(),p.placedCellPosition(arm,i)));
                s.cores.put(c.pos,e);}
            // While the payload is not materialized, the pose is released at the placed position
            // before it is installed in the view.
            if(!p.materialized())MachineVisualMotion.releaseObserved(arm.func_145831_w(),p.placedCellPosition(arm,i),e.pose);
            MachineVisualMotion.installObserved(view,c.pos,e.pose);}bound();}
    public static void changed(GearTileEntity arm,ArmPayload old){State s=ARMS.get(arm);if(s==null)return;ArmPayload current=arm.payload();
        // The tracked state carries over only if it belongs to the previous payload.
        if(s.header.get()!=old||current==null){ARMS.remove(arm);return;}Map<BlockPos,Entry>next=new HashMap<>();
        for(int i=0;i<current.blocks.cells.size();i++){VehicleStructure.Cell c=current.blocks.cells.get(i);Entry e=s.cores.get(c.pos);
        if(e!=null&&e.block==c.state.func_177230_c()){next.put(c.pos,e);
            // Reinstall the retained pose at the cell's placed position in the arm's world.
            if(current.materialized())MachineVisualMotion.installObserved(arm.func_145831_w(),current.placedCellPosition(arm,i),e.pose);}}
        // Cores missing from the current payload or holding another block are dropped; the same
        // State object stays bound in VIEWS.
        s.cores.clear();s.cores.putAll(next);s.header=new WeakReference<>(current);}
    static MachineVisualMotion.Pose retained(TileEntityConstructor tile){State s=VIEWS.get(tile.func_145831_w());Entry e=s==null?null:s.cores.get(tile.func_174877_v());return e==null?null:e.pose;}
    /**
     * Fills only an empty pose, so the first observed pose wins and later ones are ignored.
     */
    static void observed(TileEntityConstructor tile,MachineVisualMotion.Pose pose){State s=VIEWS.get(tile.func_145831_w());Entry e=s==null?null:s.cores.get(tile.func_174877_v());if(e!=null&&e.pose==null)e.pose=pose;}
    /**
     * Removes the arms whose tile is in world and the view bound to world; views bound to other
     * worlds keep their states.
     */
    static void clear(World world){for(Iterator<Map.Entry<GearTileEntity,State>>it=ARMS.entrySet().iterator();it.hasNext();)if(it.next().getKey().func_145831_w()==world)it.remove();VIEWS.remove(world);}
    private CoreArmVisualIdentity(){}
}
