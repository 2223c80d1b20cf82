/*
 * Drives a client-side probe entity through evmevel blocks that hold contained fluid and asserts
 * that the camera's material lookup, eye immersion and fog setup match what native water and lava
 * give. run places each block family at one fixed position, fills its fluid data and sends every
 * point through check, which moves the probe there and compares three readings. checkFog then runs
 * the renderer's fog setup by reflection with the probe as the viewpoint. checkSequence walks a
 * row of native water, an open door, water, a porthole and air, and compares fog colors against
 * the native-water reference. The camera offset, render viewpoint and GL fog state are shared
 * globals, so each method saves them first and puts them back in finally.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Runtime checks that fluid held inside evmevel blocks reads like native fluid for the camera,
 * for eye immersion and for underwater fog. Any failed require throws, so the finally blocks still
 * restore shared state.
 */
final class ContainedFluidImmersionChecks
{
    /**
     * Every check that passes adds to cases, and the total is printed only after all blocks have
     * been placed, probed and removed; a failure throws before the print.
     */
    static void run(Minecraft minecraft) throws Exception
    {
        BlockPos base = new BlockPos(350, 48, 146);
        int cases = 0;
        // A detached other-player entity serves as the probe; the code here only moves it and
        // reads from it.
        EntityLivingBase probe = new EntityOtherPlayerMP(minecraft.field_71441_e, new GameProfile(UUID.fromString("902d3aee-c01d-4ae4-b74d-54925cd02690"), "FluidProbe"));
        // The camera offset field is looked up by reflection under either name and is static,
        // hence get(null); its value is kept so finally can restore it.
        Field cameraPosition = ReflectionHelper.findField(ActiveRenderInfo.class, "position", "field_178811_e");
        Object originalCamera = cameraPosition.get(null);
        try
        {
            // Setting the offset to straight up by the probe's eye height means the viewpoint
            // lookup in check, which adds it to the probe's feet position, lands exactly on the
            // intended eye point.
            cameraPosition.set(null, new Vec3d(0.0, probe.func_70047_e(), 0.0));

            checkSequence(minecraft, probe, base);

            // Each facing in that array is combined with placement depths 0, 1 and 2, and each
            // layout adds eleven cases: six center probes plus five eye-height probes.
            for (EnumFacing facing : EnumFacing.field_176754_o)
                for (int depth = 0; depth < 3; depth++)
                {
                    // Both halves use this same open state and differ only in HALF, so the lower
                    // and upper halves agree on facing and open flag.
                    IBlockState door = Block.func_149684_b("evmevel:programmable_door").func_176223_P()
                        .func_177226_a(BlockVandorDoor.FACING, facing)
                        .func_177226_a(BlockVandorDoor.OPEN, true);
                    minecraft.field_71441_e.func_180501_a(base, door, 2);
                    minecraft.field_71441_e.func_180501_a(base.func_177984_a(), door.func_177226_a(BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
                    ((TileEntitySpaceDoor) minecraft.field_71441_e.func_175625_s(base)).setPlacementDepth(depth);

                    // Both layers of both halves get a full bucket of water, so the whole door
                    // column is wet before probing.
                    for (int section = 0; section < 2; section++)
                        for (int layer = 0; layer < 2; layer++)
                            WaterloggedParts.data(minecraft.field_71441_e.func_175625_s(base.func_177981_b(section))).set(layer, new FluidStack(FluidRegistry.WATER, 1000));

                    // Offsets of one thousandth either side of the center catch a lookup that
                    // flips between cells at the midline; all six points must read as water.
                    for (int section = 0; section < 2; section++)
                        for (double xOffset : new double[] {-1.0E-3, 0.0, 1.0E-3})
                        {
                            check(minecraft, probe, new Vec3d(base.func_177958_n() + 0.5 + xOffset, base.func_177956_o() + section + 0.5, base.func_177952_p() + 0.5),
                                Material.field_151586_h, "door center " + facing + " depth=" + depth);
                            cases++;
                        }
                    // Fog is checked at the upper half's center while both halves are still wet.
                    checkFog(minecraft, probe, new Vec3d(base.func_177958_n() + 0.5, base.func_177956_o() + 1.5, base.func_177952_p() + 0.5));

                    // Draining only the upper half leaves water that stops at the block boundary
                    // one block above base.
                    ContainedFluids dryUpper = WaterloggedParts.data(minecraft.field_71441_e.func_175625_s(base.func_177984_a()));
                    dryUpper.set(0, null);
                    dryUpper.set(1, null);
                    // The heights straddle that boundary: 0.25 and 0.999 lie in the wet lower
                    // block and must read water with exponential fog, while 1.0, 1.001 and 1.5
                    // fall in the drained upper block and must read no fluid with linear fog.
                    for (double eye : new double[] {0.25, 0.999, 1.0, 1.001, 1.5})
                    {
                        check(minecraft, probe, new Vec3d(base.func_177958_n() + 0.5, base.func_177956_o() + eye, base.func_177952_p() + 0.5),
                            eye < 1.0 ? Material.field_151586_h : null, "lower-only door eye height=" + eye);
                        checkFog(minecraft, probe, new Vec3d(base.func_177958_n() + 0.5, base.func_177956_o() + eye, base.func_177952_p() + 0.5), eye < 1.0);
                        cases++;
                    }
                    // Both halves are cleared so the next layout is placed on empty positions.
                    minecraft.field_71441_e.func_175698_g(base.func_177984_a());
                    minecraft.field_71441_e.func_175698_g(base);
                }

            // Each of these ten families gets water in side 0 and lava in side 1, is probed, then
            // drained and probed once more.
            for (String id : new String[] {"programmable_wall", "programmable_porthole_wall", "programmable_glass",
                "programmable_diagonal_wall", "programmable_diagonal_porthole", "programmable_diagonal_glass",
                "programmable_slab", "programmable_stairs", "programmable_trapdoor", "programmable_diagonal_trapdoor"})
            {
                Block block = Block.func_149684_b("evmevel:" + id);
                minecraft.field_71441_e.func_180501_a(base, block.func_176223_P(), 2);
                ContainedFluids data = WaterloggedParts.data(minecraft.field_71441_e.func_175625_s(base));
                data.set(0, new FluidStack(FluidRegistry.WATER, 1000));
                data.set(1, new FluidStack(FluidRegistry.LAVA, 1000));
                // Each cell's box center is moved from block-local to world coordinates; it must
                // read water when the cell belongs to side 0 and lava for any other side.
                for (WaterloggedParts.Cell cell : WaterloggedParts.volume(minecraft.field_71441_e, base).cells)
                {
                    Vec3d point = cell.box.func_189972_c().func_72441_c(base.func_177958_n(), base.func_177956_o(), base.func_177952_p());
                    check(minecraft, probe, point, cell.side == 0 ? Material.field_151586_h : Material.field_151587_i, id + " wet side=" + cell.side);
                    cases++;
                }
                data.set(0, null);
                data.set(1, null);
                // With both sides cleared, a null expectation requires the center to read neither
                // water nor lava and neither immersion test to hold.
                check(minecraft, probe, new Vec3d(base).func_72441_c(0.5, 0.5, 0.5), null, id + " drained");
                cases++;
                minecraft.field_71441_e.func_175698_g(base);
            }
        }
        finally
        {
            // The camera offset is restored first; removing both positions also clears a door left
            // behind when a door check throws mid-layout.
            cameraPosition.set(null, originalCamera);
            minecraft.field_71441_e.func_175698_g(base.func_177984_a());
            minecraft.field_71441_e.func_175698_g(base);
        }
        System.out.println("[evmevel][reprolab] contained-fluid-immersion PASS cases=" + cases
            + " vanilla eye-material camera-viewpoint and underwater fog density/mode door centers four facings three depths both halves dry upper half water/lava panels slabs stairs trapdoors drained states");
    }

    /**
     * A null expected means dry: the camera must see neither water nor lava and both immersion
     * tests must be false; otherwise the camera material must equal expected and only the matching
     * immersion test may be true.
     */
    private static void check(Minecraft minecraft, EntityLivingBase probe, Vec3d eye, Material expected, String context)
    {
        // The feet go eye height below the point so the eye sits exactly on it, and the
        // previous-tick fields copy the current ones so interpolation yields that point whatever
        // the last position was.
        probe.func_70107_b(eye.field_72450_a, eye.field_72448_b - probe.func_70047_e(), eye.field_72449_c);
        probe.field_70169_q = probe.field_70165_t;
        probe.field_70167_r = probe.field_70163_u;
        probe.field_70166_s = probe.field_70161_v;
        Material camera = ActiveRenderInfo.func_186703_a(minecraft.field_71441_e, probe, 1.0F).func_185904_a();
        require(expected == null ? camera != Material.field_151586_h && camera != Material.field_151587_i : camera == expected,
            "camera fluid " + context);
        require(probe.func_70055_a(Material.field_151586_h) == (expected == Material.field_151586_h), "water eye immersion " + context);
        require(probe.func_70055_a(Material.field_151587_i) == (expected == Material.field_151587_i), "lava eye immersion " + context);
    }

    /**
     * Lays out a row running south from z0, one block above start: native water at offset 0, the
     * door's upper half at offset 1 with its lower half at start plus one, water at 2, a
     * north-facing porthole at 3 and air at 4.
     */
    private static void checkSequence(Minecraft minecraft, EntityLivingBase probe, BlockPos start) throws Exception
    {
        BlockPos z0 = start.func_177984_a();
        BlockPos doorPos = start.func_177968_d();
        IBlockState door = Block.func_149684_b("evmevel:programmable_door").func_176223_P()
            .func_177226_a(BlockVandorDoor.FACING, EnumFacing.NORTH).func_177226_a(BlockVandorDoor.OPEN, true);
        // The viewpoint and every GL attribute group are saved because the fog methods below write
        // global GL state and the probe becomes the render viewpoint.
        Entity originalViewpoint = minecraft.func_175606_aa(); GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try
        {
            minecraft.field_71441_e.func_180501_a(z0, Blocks.field_150355_j.func_176223_P(), 2);
            minecraft.field_71441_e.func_180501_a(doorPos, door, 2);
            minecraft.field_71441_e.func_180501_a(doorPos.func_177984_a(), door.func_177226_a(BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
            // Both door halves are filled, so the walk passes through wet fluid in the upper half
            // at z0's height.
            for (int section = 0; section < 2; section++)
                for (int layer = 0; layer < 2; layer++)
                    WaterloggedParts.data(minecraft.field_71441_e.func_175625_s(doorPos.func_177981_b(section))).set(layer, new FluidStack(FluidRegistry.WATER, 1000));
            minecraft.field_71441_e.func_180501_a(z0.func_177970_e(2), Blocks.field_150355_j.func_176223_P(), 2);
            minecraft.field_71441_e.func_180501_a(z0.func_177970_e(3), Block.func_149684_b("evmevel:programmable_porthole_wall")
                .func_176223_P().func_177226_a(BlockProgrammableWall.FACING, EnumFacing.NORTH), 2);
            // Only side 0 of the porthole is wet; the walk crosses it at 3.2 before the dry part
            // at 3.8.
            WaterloggedParts.data(minecraft.field_71441_e.func_175625_s(z0.func_177970_e(3))).set(0, new FluidStack(FluidRegistry.WATER, 1000));
            minecraft.field_71441_e.func_175698_g(z0.func_177970_e(4));

            Method updateFog = ReflectionHelper.findMethod(EntityRenderer.class, "updateFogColor", "func_78466_h", float.class);
            // The probe has to be the render viewpoint for the fog methods to read its position;
            // originalWater stays null until the first point fills it.
            minecraft.func_175607_a(probe); float[] originalWater = null;
            // The offsets map to blocks 0, 1, 2, 3, 3 and 4, so the first four points expect water
            // and the last two expect none.
            double[] zOffsets = {0.5, 1.5, 2.5, 3.2, 3.8, 4.5};
            String[] labels = {"native water", "open door center", "native water after door", "wet porthole side", "dry porthole side", "clear air"};
            for (int index = 0; index < zOffsets.length; index++)
            {
                Vec3d eye = new Vec3d(z0.func_177958_n() + 0.5, z0.func_177956_o() + 0.5, z0.func_177952_p() + zOffsets[index]);
                check(minecraft, probe, eye, index < 4 ? Material.field_151586_h : null, labels[index]);
                updateFog.invoke(minecraft.field_71460_t, 1.0F);
                FloatBuffer color = BufferUtils.createFloatBuffer(16);
                // updateFogColor publishes its result as the clear color
                GL11.glGetFloat(GL11.GL_COLOR_CLEAR_VALUE, color);
                // The native-water color at index 0 becomes the reference and must be strongly
                // blue, with blue above twice red and twice green; every later wet point depends
                // on index 0 running first.
                if (index == 0)
                {
                    originalWater = new float[] {color.get(0), color.get(1), color.get(2)};
                    require(originalWater[2] > originalWater[0] * 2.0F && originalWater[2] > originalWater[1] * 2.0F,
                        "native-water fog reference is dark blue");
                }
                // Each wet point must reproduce the reference RGB within 1e-5 and also pass the
                // water fog mode and density check.
                if (index < 4)
                {
                    for (int channel = 0; channel < 3; channel++)
                        require(Math.abs(color.get(channel) - originalWater[channel]) < 1.0E-5, "fog color changes at " + labels[index]);
                    checkFog(minecraft, probe, eye);
                }
                else
                {
                    // Dry points are only required to get linear fog; their clear color is not
                    // compared.
                    Method setupFog = ReflectionHelper.findMethod(EntityRenderer.class, "setupFog", "func_78468_a", int.class, float.class);
                    setupFog.invoke(minecraft.field_71460_t, 0, 1.0F);
                    require(GL11.glGetInteger(GL11.GL_FOG_MODE) == GL11.GL_LINEAR, "dry exit restores air fog at " + labels[index]);
                }
            }
            System.out.println("[evmevel][reprolab] fluid-transition-sequence PASS water -> open door center -> water -> one-sided porthole -> clear air; identical underwater RGB/density, dry exit restores air");
        }
        finally
        {
            // Offsets 0 to 4 on both the z0 row and the start row cover every position placed,
            // including the door's lower half.
            minecraft.func_175607_a(originalViewpoint); GL11.glPopAttrib();
            for (int offset = 0; offset < 5; offset++)
            {
                minecraft.field_71441_e.func_175698_g(z0.func_177970_e(offset));
                minecraft.field_71441_e.func_175698_g(start.func_177970_e(offset));
            }
        }
    }

    /**
     * Shorthand for a point that must be wet.
     */
    private static void checkFog(Minecraft minecraft, EntityLivingBase probe, Vec3d eye) throws Exception
    {
        checkFog(minecraft, probe, eye, true);
    }

    /**
     * First confirms the point's fluid reading through check, then runs setupFog with arguments 0
     * and 1.0 and the probe as viewpoint: wet points must get exponential fog at density 0.1, dry
     * points linear fog.
     */
    private static void checkFog(Minecraft minecraft, EntityLivingBase probe, Vec3d eye, boolean wet) throws Exception
    {
        check(minecraft, probe, eye, wet ? Material.field_151586_h : null, "fog viewpoint");
        Entity originalViewpoint = minecraft.func_175606_aa();
        // Mode and density are read back from GL so finally can restore them; any mode other than
        // exponential or exp2 is restored as linear.
        int originalMode = GL11.glGetInteger(GL11.GL_FOG_MODE);
        float originalDensity = GL11.glGetFloat(GL11.GL_FOG_DENSITY);
        try
        {
            minecraft.func_175607_a(probe);
            Method setup = ReflectionHelper.findMethod(EntityRenderer.class, "setupFog", "func_78468_a", int.class, float.class);
            setup.invoke(minecraft.field_71460_t, 0, 1.0F);
            require(GL11.glGetInteger(GL11.GL_FOG_MODE) == (wet ? GL11.GL_EXP : GL11.GL_LINEAR),
                "eye height selects water/air fog mode at " + eye + " wet=" + wet + " actual=" + GL11.glGetInteger(GL11.GL_FOG_MODE));
            if (wet) require(Math.abs(GL11.glGetFloat(GL11.GL_FOG_DENSITY) - 0.1F) < 1.0E-5,
                "door-center fog uses vanilla water density");
        }
        finally
        {
            minecraft.func_175607_a(originalViewpoint);
            GlStateManager.func_187430_a(originalMode == GL11.GL_EXP ? GlStateManager.FogMode.EXP
                : originalMode == GL11.GL_EXP2 ? GlStateManager.FogMode.EXP2 : GlStateManager.FogMode.LINEAR);
            GlStateManager.func_179095_a(originalDensity);
        }
    }

    /**
     * A false condition throws with the context text, so the run stops at the first failed check.
     */
    private static void require(boolean condition, String context)
    {
        if (!condition) throw new IllegalStateException(context);
    }
}
