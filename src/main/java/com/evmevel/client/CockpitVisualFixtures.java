/*
 * Builds two rows of preview cockpits, one column per cockpit id, each set on a floor with its
 * assembly installed and taxi mode off. Row 1 only gets a side texture, while row 0 gets
 * role-matched screen textures and numbered controls.
 */
package com.evmevel.client;

import com.google.gson.JsonObject;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCockpit;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class CockpitVisualFixtures {
    static void build(World world) {
        for (int row = 0; row < 2; row++) for (int i = 0; i < CockpitData.IDS.length; i++) {
            // Columns sit 6 apart in x and rows 8 apart in z, so each 6-by-5 floor (x -2..3, z
            // -2..2) stays clear of its neighbours.
            BlockPos root = new BlockPos(222 + i * 6, 30, 120 + row * 8);
            for (int x = -2; x < 4; x++) for (int z = -2; z < 3; z++) world.func_180501_a(root.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(root, Block.func_149684_b("evmevel:" + CockpitData.IDS[i]).func_176223_P(), 2);
            // The cast relies on the block placed at root providing a TileEntityCockpit.
            CockpitAssembly.install(world, root, null); TileEntityCockpit tile = (TileEntityCockpit) world.func_175625_s(root); tile.setTaxiMode(false);
            // The continue skips the screen and control setup, so changed() must be called here
            // too.
            if (row == 1) { tile.setSideTexture(14); tile.changed(); continue; }
            // Give each display the first screen texture whose source matches
            // its role: console inputs for touch areas, other screens otherwise.
            for (TileEntityCockpit.Display display : tile.displays) for (int choice = 0; choice < ScreenHousingTextures.IDS.length; choice++) {
                JsonObject e = ScreenHousingTextures.entry(choice);
                if (e != null && "Screens".equals(ScreenHousingTextures.category(choice)) && (e.get("source").getAsString().startsWith("console_inputs/") == ("touch".equals(display.role)))) { display.texture = choice; break; }
            }
            // c increments after the level is computed, so the third control gets level 2 % 4 * 5
            // = 10 and the label "Channel 3". Levels cycle 0, 5, 10, 15.
            int c = 0; for (TileEntityCockpit.Control control : tile.controls) { control.kind = 1; control.level = c++ % 4 * 5; control.label = "Channel " + c; }
            tile.changed();
        }
    }
}
