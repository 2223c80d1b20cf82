/*
 * For every cockpit id, every facing in EnumFacing.field_176754_o, and with and without
 * AnchorOffset, run builds a cockpit and copies each footprint tile 20 blocks along x. It checks
 * that each part resolves to its own root, that settings stay separate, and that removing the copy
 * leaves the original intact. Both footprints are cleared after each case, and also before a
 * failure is rethrown.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.tiles.TileEntityCockpit;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class CockpitCopyRuntimeChecks {
    static void run(WorldServer world, EntityPlayerMP actor) {
        int cases = 0;
        BlockPos source = new BlockPos(400, 104, 120);
        BlockPos delta = new BlockPos(20, 0, 0);
        for (String id : CockpitData.IDS) {
            for (EnumFacing facing : EnumFacing.field_176754_o) for (boolean legacy : new boolean[]{false, true}) {
                Block block = Block.func_149684_b("evmevel:" + id);
                world.func_180501_a(source, block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, facing), 2);
                // Each case builds a fresh cockpit at the same source position, so the previous
                // case's blocks must already be cleared.
                CockpitAssembly.install(world, source, actor);
                TileEntityCockpit original = (TileEntityCockpit) world.func_175625_s(source);
                List<BlockPos> footprint = original.data().cells(source, facing);
                try {
                    for (BlockPos p : footprint) {
                        TileEntity old = world.func_175625_s(p);
                        NBTTagCompound tag = old.func_189515_b(new NBTTagCompound());
                        // Removing AnchorOffset gives the tag its older link form, and the copied
                        // parts must still resolve to the copy.
                        if (legacy) tag.func_82580_o("AnchorOffset");
                        BlockPos next = p.func_177971_a(delta);
                        // Rewriting x, y and z makes the tile entity load at the paste position
                        // rather than the source.
                        tag.func_74768_a("x", next.func_177958_n());
                        tag.func_74768_a("y", next.func_177956_o());
                        tag.func_74768_a("z", next.func_177952_p());
                        // Place the block first, then attach the edited tile entity.
                        world.func_180501_a(next, world.func_180495_p(p), 2);
                        world.func_175690_a(next, TileEntity.func_190200_a(world, tag));
                    }
                    TileEntityCockpit copy = (TileEntityCockpit) world.func_175625_s(source.func_177971_a(delta));
                    for (BlockPos p : footprint) {
                        // Every original part must still resolve to the original root, and every
                        // shifted part to the copy's root.
                        require(CockpitAssembly.root(world, p) == original, "original owner changed");
                        require(CockpitAssembly.root(world, p.func_177971_a(delta)) == copy, "copied part routes to original");
                    }
                    // Changing the copy's side texture must leave the original's texture
                    // unchanged.
                    copy.setSideTexture(12);
                    require(original.sideTexture() != 12, "copy shares settings");
                    CockpitAssembly.remove(world, source.func_177971_a(delta));
                    for (BlockPos p : footprint) {
                        require(world.func_175625_s(p) != null, "copied cockpit removal damaged original");
                        // The copy's root cell is not checked here; every other copied cell must
                        // be air after removal.
                        if (!p.equals(source)) require(world.func_175623_d(p.func_177971_a(delta)), "copied reservation left behind");
                    }
                } catch (Throwable e) {
                    // Both footprints are cleared before rethrowing, so later runs do not find
                    // partial cockpits.
                    for (BlockPos p : footprint) { world.func_175698_g(p.func_177971_a(delta)); world.func_175698_g(p); }
                    throw e;
                }
                cases++;
                for (BlockPos p : footprint) { world.func_175698_g(p.func_177971_a(delta)); world.func_175698_g(p); }
            }
        }
        System.out.println("[evmevel][reprolab] cockpit-worldedit-copy PASS cases=" + cases + " relative-links legacy-absolute-links independent-settings independent-dismantle");
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
