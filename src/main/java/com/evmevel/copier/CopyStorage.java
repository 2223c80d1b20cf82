/*
 * Handles the stored contents of copied blocks. It recognizes Mekanism fluid tanks and energy
 * cubes by class name and checks a player's access to them through Mekanism's security utility,
 * found by reflection. It also builds a survival version of a design whose captured tile data has
 * its energy, fluids and fuel removed. Emptying walks each cell's tile data and, recursively, the
 * tiles captured inside this mod's arm payloads and ramp sources, up to eight levels deep.
 */
package com.evmevel.copier;

import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;

final class CopyStorage {
    private CopyStorage(){}

    static boolean mekanismStore(TileEntity tile){if(tile==null)return false;String n=tile.getClass().getName();return n.equals("mekanism.common.tile.TileEntityFluidTank")||n.equals("mekanism.common.tile.TileEntityEnergyCube");}
    /**
     * The utility class is loaded through the tile's own class loader without being initialized. A
     * missing class, method or signature becomes an IllegalArgumentException, and a tile that is
     * no longer a store also fails.
     */
    static void requireAccess(TileEntity tile,EntityPlayer player){if(!mekanismStore(tile))throw new IllegalArgumentException("Mekanism storage changed; copy again");try{Class<?>utils=Class.forName("mekanism.common.util.SecurityUtils",false,tile.getClass().getClassLoader());if(!(Boolean)utils.getMethod("canAccess",EntityPlayer.class,TileEntity.class).invoke(null,player,tile))throw new IllegalArgumentException("You do not have access to this Mekanism storage");}catch(ReflectiveOperationException | LinkageError e){throw new IllegalArgumentException("Cannot verify security on this installed Mekanism storage",e);}}
    static VehicleStructure survival(VehicleStructure source){List<VehicleStructure.Cell>cells=new ArrayList<>(source.cells.size());boolean changed=false;
        // Cells whose data changed are rebuilt with the same position and state, and unchanged
        // cells are reused. If nothing changed, the original structure itself is returned, which
        // CopyPlan checks by identity.
        for(VehicleStructure.Cell cell:source.cells){NBTTagCompound data=cell.tileData();if(data!=null&&empty(data,0)){changed=true;cells.add(new VehicleStructure.Cell(cell.pos,cell.state,data));}else cells.add(cell);}
        return changed?VehicleStructure.display(cells):source;
    }

    // Clears stored energy, fluids and fuel from captured tile data, including nested captured tiles; returns whether anything was removed.
    private static boolean empty(NBTTagCompound data,int depth){if(depth>=8)throw new IllegalArgumentException("Captured material nesting exceeds eight structures");String id=data.func_74779_i("id");boolean changed=false;
        if(id.equals("evmevel:battery")&&data.func_74762_e("Energy")>0){data.func_74768_a("Energy",0);changed=true;}
        // In these hasKey checks, NBT type 8 is a string and 10 is a compound.
        if(id.equals("evmevel:hex_tank")&&data.func_74775_l("Tank").func_150297_b("FluidName",8)){NBTTagCompound empty=new NBTTagCompound();empty.func_74778_a("Empty","");data.func_74782_a("Tank",empty);changed=true;}
        if(id.equals("evmevel:constructor")&&data.func_150297_b("MaxwellFuel",10)){data.func_82580_o("MaxwellFuel");data.func_82580_o("MaxwellBurnUnits");data.func_82580_o("MaxwellBurnMicro");data.func_82580_o("MaxwellActiveLevel");changed=true;}
        if(id.equals("mekanism:fluid_tank")&&data.func_150297_b("fluidTank",10)){data.func_82580_o("fluidTank");changed=true;}
        if(id.equals("mekanism:energy_cube")&&data.func_74769_h("electricityStored")>0){data.func_74780_a("electricityStored",0);changed=true;}
        // getCompoundTag yields a detached empty tag when the key is absent, so a missing Energy
        // or Fluid section changes nothing.
        if(id.startsWith("thermaldynamics:duct_fluid_")||id.startsWith("thermaldynamics:duct_energy_")){NBTTagCompound energy=data.func_74775_l("Energy");if(energy.func_74764_b("Energy")){energy.func_82580_o("Energy");changed=true;}NBTTagCompound fluid=data.func_74775_l("Fluid");for(String key:new String[]{"FluidName","Amount","Tag","ConnFluid"})if(fluid.func_74764_b(key)){fluid.func_82580_o(key);changed=true;}}
        // Nested tiles sit in the ArmPayload.Blocks.Blocks and RampSourceTiles lists; the edits go
        // into the existing child tags in place.
        if(id.startsWith("evmevel:")){NBTTagCompound payload=data.func_74775_l("ArmPayload");changed|=emptyTiles(payload.func_74775_l("Blocks").func_150295_c("Blocks",10),depth);changed|=emptyTiles(data.func_150295_c("RampSourceTiles",10),depth);}
        return changed;
    }
    /**
     * Only rows carrying a Tile compound are visited, each one level deeper, so the eight-level
     * limit bounds the recursion.
     */
    private static boolean emptyTiles(NBTTagList rows,int depth){boolean changed=false;for(int i=0;i<rows.func_74745_c();i++){NBTTagCompound row=rows.func_150305_b(i);if(row.func_150297_b("Tile",10))changed|=empty(row.func_74775_l("Tile"),depth+1);}return changed;}
}
