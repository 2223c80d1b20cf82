/*
 * Self-check for the maxArticulationPoints option. It loads a fresh temporary config and verifies
 * that the default 7 is written. For limits 0, 1, 7 and 8 it checks which lifted train sizes the
 * assembly limit accepts. It then saves a nine-body vehicle, lowers the limit to 0, reloads the
 * vehicle and checks that its structure, eight joints, parking and rotation planning survive. Last
 * it checks clamping at both ends, then reloads the real config and deletes the temporary files.
 */
package com.evmevel.vehicle;

import com.evmevel.config.BlockAvailability;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.Loader;

/** Checks the articulation limit config default, admission limits, saved reload and range bounds. */
public final class VehicleArticulationLimitChecks {
    /**
     * Throws with the given label when a check fails, ending the whole run.
     */
    private static void require(boolean v,String m){if(!v)throw new IllegalStateException("Articulation config: "+m);}

    /**
     * Every body gets lift value 3; the boolean flags are passed through to the shared train
     * builder.
     */
    private static VehicleStructure train(WorldServer world,int bodies,boolean parallel) {
        int[] lift=new int[bodies];
        Arrays.fill(lift,3);
        return VehicleCouplerSectionChecks.train(world,lift,parallel,false,false,true,true);
    }

    /**
     * Overwrites the file with only the vehicles section and reloads it, so each call fully
     * replaces the previous limit.
     */
    private static void limit(Path file,int value) throws Exception {
        Files.write(file,("vehicles {\n I:maxArticulationPoints="+value+"\n}\n").getBytes(StandardCharsets.UTF_8));
        BlockAvailability.load(file.toFile());
    }

    /**
     * Only a refusal whose message mentions the configured limit counts as a rejection; other
     * exceptions propagate out of run.
     */
    private static void admission(WorldServer world,int bodies,boolean parallel,boolean expected) {
        boolean accepted=true;
        try {
            VehicleArticulation.requireAssemblyLimit(train(world,bodies,parallel));
        } catch (IllegalArgumentException expectedRefusal) {
            require(expectedRefusal.getMessage().contains("configured limit"),"specific admission error");
            accepted=false;
        }
        require(accepted==expected,"bodies="+bodies+" parallel="+parallel+" limit="+BlockAvailability.vehicleMaxArticulationPoints());
    }

    public static void run(WorldServer world) throws Exception {
        Path directory=Files.createTempDirectory(world.func_72860_G().func_75765_b().toPath(),"articulation-config-");
        Path config=directory.resolve("blocks.cfg");
        File original=new File(Loader.instance().getConfigDir(),"evmevel-blocks.cfg");
        try {
            BlockAvailability.load(config.toFile());
            require(BlockAvailability.vehicleMaxArticulationPoints()==7,"absent option preserves previous eight-body limit");
            require(new String(Files.readAllBytes(config),StandardCharsets.UTF_8).contains("I:maxArticulationPoints=7"),"default written to real config");
            limit(config,0);
            // Serial trains need one point per extra body: limit 0 accepts one body and rejects
            // two, while a three-body parallel train still passes.
            admission(world,1,false,true); admission(world,2,false,false); admission(world,3,true,true);
            limit(config,1);
            admission(world,2,false,true); admission(world,3,false,false);
            limit(config,7);
            admission(world,8,false,true); admission(world,9,false,false);
            limit(config,8);
            admission(world,9,false,true);

            // Both entities are created before the try so the finally block can always kill them.
            EntityGroundVehicle v=new EntityGroundVehicle(world); EntityGroundVehicle restored=new EntityGroundVehicle(world);
            try {
                v.install(train(world,9,false));
                v.func_70107_b(1500,100,1500);
                NBTTagCompound saved=v.func_189511_e(new NBTTagCompound());
                limit(config,0);
                // The saved vehicle is read back after the limit drops to 0, showing that loading
                // does not apply the admission limit.
                restored.func_70020_e(saved);
                require(restored.structure!=null&&restored.structure.write().equals(v.structure.write())&&restored.articulation.jointCount()==8,"lowered limit preserves complete saved vehicle and eight hinges");
                require(restored.articulation.parkable(),"lowered admission limit does not reject parking alignment");
                // Load the chunks the restored vehicle spans before planning its rotation.
                for (int cx=93;cx<=1500+(int)restored.structure.bounds.field_72336_d>>4;cx++)
                    for (int cz=93;cz<=1500+(int)restored.structure.bounds.field_72334_f>>4;cz++)
                        world.func_72964_e(cx,cz);
                VehicleRotation.plan(restored);
            } finally { v.func_70106_y(); restored.func_70106_y(); }

            // Out-of-range values are clamped: -1 becomes 0, and 16385 becomes 16384.
            limit(config,-1); require(BlockAvailability.vehicleMaxArticulationPoints()==0,"negative input bounded");
            limit(config,16385); require(BlockAvailability.vehicleMaxArticulationPoints()==16384,"oversized input bounded by saved/network joint capacity");
        } finally {
            // The real config file is reloaded even if a check threw, so the limit is not left at
            // a test value.
            BlockAvailability.load(original);
            Files.deleteIfExists(config); Files.deleteIfExists(directory);
        }
        System.out.println("[evmevel][reprolab] articulation-config PASS generated default7 zero/one/seven/eight limits real hinge counts rigid parallel links saved nine-body reload after lowering range bounds");
    }

    private VehicleArticulationLimitChecks() {}
}
