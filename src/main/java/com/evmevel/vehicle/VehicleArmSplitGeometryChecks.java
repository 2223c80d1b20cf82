/*
 * Diagnostic that only runs on the server thread with the reprolab property set. It gathers live
 * vehicles within 30 blocks of the given one, then prints each one's origin, yaw, bounds,
 * articulation state and coupler head pivots in world coordinates. Next it builds world-space
 * collision boxes for each cell and compares every box of one vehicle with every box of each other
 * vehicle. It counts pairs that overlap by more than 1e-6 on all three axes and prints at most the
 * first 16.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Owning-thread diagnostic that reports positive AABB overlaps between nearby vehicles. */
public final class VehicleArmSplitGeometryChecks {
    /**
     * One world-space box taken from a cell's collision shape, with the vehicle and cell it came
     * from for printing.
     */
    private static final class Shape {
        final EntityGroundVehicle craft; final VehicleStructure.Cell cell; final AxisAlignedBB world;
        Shape(EntityGroundVehicle craft,VehicleStructure.Cell cell,AxisAlignedBB world){this.craft=craft;this.cell=cell;this.world=world;}
    }

    /**
     * Collision boxes are queried with the structure bounds grown by 16. Each local box's eight
     * corners are mapped to world space, and an axis-aligned box is drawn around them, which is
     * larger than the cell when the vehicle is rotated.
     */
    private static List<Shape> shapes(EntityGroundVehicle v) {
        List<Shape> out=new ArrayList<>();
        for (VehicleStructure.Cell c:v.structure.cells) {
            List<AxisAlignedBB> local=new ArrayList<>();
            c.state.func_185908_a(v.view,c.pos,v.structure.bounds.func_186662_g(16.0),local,null,false);
            for (AxisAlignedBB b:local) {
                double minX=Double.POSITIVE_INFINITY,minY=minX,minZ=minX,maxX=Double.NEGATIVE_INFINITY,maxY=maxX,maxZ=maxX;
                // Bits 0, 1 and 2 of i choose min or max on X, Y and Z; i=5 (binary 101) gives
                // maxX, minY, maxZ.
                for (int i=0;i<8;i++) {
                    Vec3d p=v.toWorld(new Vec3d((i&1)==0?b.field_72340_a:b.field_72336_d,
                        (i&2)==0?b.field_72338_b:b.field_72337_e,(i&4)==0?b.field_72339_c:b.field_72334_f),c.pos);
                    minX=Math.min(minX,p.field_72450_a); minY=Math.min(minY,p.field_72448_b); minZ=Math.min(minZ,p.field_72449_c);
                    maxX=Math.max(maxX,p.field_72450_a); maxY=Math.max(maxY,p.field_72448_b); maxZ=Math.max(maxZ,p.field_72449_c);
                }
                out.add(new Shape(v,c,new AxisAlignedBB(minX,minY,minZ,maxX,maxY,maxZ)));
            }
        }
        return out;
    }

    public static void run(EntityGroundVehicle any) {
        // Throws unless the world is a server world, the call is on its server thread and the
        // reprolab property is set.
        if (!(any.field_70170_p instanceof WorldServer)||!((WorldServer)any.field_70170_p).func_73046_m().func_152345_ab()||System.getProperty("evmevel.reprolab")==null) throw new IllegalStateException("Owning-thread diagnostic only");
        List<EntityGroundVehicle> cars=new ArrayList<>();
        // A squared distance under 900 means within 30 blocks; vehicles without a structure are
        // skipped.
        for (Entity e:new ArrayList<>(any.field_70170_p.field_72996_f)) if (e instanceof EntityGroundVehicle&&!e.field_70128_L&&e.func_70068_e(any)<900) if (((EntityGroundVehicle)e).structure!=null) cars.add((EntityGroundVehicle)e);
        int overlaps=0, printed=0;
        for (EntityGroundVehicle car:cars) {
            System.out.println("[evmevel][reprolab] orphan-geometry owner="+car.func_110124_au()+" origin="+car.field_70165_t+","+car.field_70163_u+","+car.field_70161_v+" yaw="+car.field_70177_z+" bounds="+car.structure.bounds+" active="+car.articulation.active());
            for (VehicleArmCouplers.Head h:VehicleArmCouplers.observe(car).heads) {
                Vec3d p=car.toWorld(new Vec3d(h.x,h.y,h.z),h.carrier);
                System.out.println("[evmevel][reprolab] orphan-geometry head="+h.address+" worldPivot="+p+" requested="+h.requested+" locked="+h.locked);
            }
        }
        // i<j compares each unordered pair of vehicles once and never a vehicle with itself.
        for (int i=0;i<cars.size();i++) for (int j=i+1;j<cars.size();j++) for (Shape a:shapes(cars.get(i))) for (Shape b:shapes(cars.get(j))) {
            // Overlap on an axis is the smaller maximum minus the larger minimum; touching or
            // separated boxes give zero or a negative value.
            double ox=Math.min(a.world.field_72336_d,b.world.field_72336_d)-Math.max(a.world.field_72340_a,b.world.field_72340_a);
            double oy=Math.min(a.world.field_72337_e,b.world.field_72337_e)-Math.max(a.world.field_72338_b,b.world.field_72338_b);
            double oz=Math.min(a.world.field_72334_f,b.world.field_72334_f)-Math.max(a.world.field_72339_c,b.world.field_72339_c);
            // Every qualifying pair is counted, but only the first 16 are printed.
            if (!(ox<=1.0E-6)&&!(oy<=1.0E-6)&&!(oz<=1.0E-6)) { overlaps++; if (printed++<16)
                System.out.println("[evmevel][reprolab] orphan-overlap a="+a.craft.func_110124_au()+"/"+a.cell.pos+"/"+a.cell.state+" "+a.world+" b="+b.craft.func_110124_au()+"/"+b.cell.pos+"/"+b.cell.state+" "+b.world+" positiveOverlap="+ox+","+oy+","+oz); }
        }
        System.out.println("[evmevel][reprolab] orphan-geometry crossOwnerPositiveAabbPairs="+overlaps+" (all-axis aligned saved outputs use exact emitted boxes)");
    }

    private VehicleArmSplitGeometryChecks() {}
}
