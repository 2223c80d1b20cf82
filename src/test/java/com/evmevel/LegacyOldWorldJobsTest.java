/*
 * Builds an old-format save in a temporary game folder, opens it in the launcher and checks that
 * retired glass blocks and a renamed block come back converted. oldSave writes level.dat with FML
 * registry maps that give the mod's blocks the ids 3000 to 3003. It also writes one region chunk
 * whose section packs those ids into its Blocks and Add arrays, while the player's inventory and a
 * chest carry the same items. The test reads the transcript for the unregistered-id notice, the
 * blocks shown at x 0 to 4, the chest's and player's items, and what a click hits.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.persistence.RenamedBlocks;
import com.evmevel.persistence.RetiredCockpitGlass;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.chunk.storage.RegionFileCache;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 62: a world saved by an earlier version opened in the Forge launcher. */
class LegacyOldWorldJobsTest {
    /** The earlier version's save: its registry ids, a chunk and the player, at data version 0 of the mod. */
    private static void oldSave(File game) throws Exception {
        File world = new File(game, "saves/world");
        // The checks below expect glass[0], glass[1] and glass[2] to become plain glass, cyan and
        // gray stained glass, in that order.
        String[] glass = RetiredCockpitGlass.IDS;
        // Slot 0 holds four of glass[1] and slot 1 two of the old half console with damage 3; they
        // are expected back as stained glass damage 9 and the new name with damage 3.
        String inventory = "[{Slot:0b,id:\"evmevel:" + glass[1] + "\",Count:4b,Damage:0s},{Slot:1b,id:\"" + RenamedBlocks.OLD + "\",Count:2b,Damage:3s}]";
        NBTTagCompound level = JsonToNBT.func_180713_a("{Data:{LevelName:\"old\",generatorName:\"flat\",SpawnY:64,Player:{Pos:[0.5d,64.0d,0.5d],"
                + "Motion:[0.0d,0.0d,0.0d],Rotation:[0.0f,0.0f],ForgeDataVersion:{evmevel:0},Inventory:" + inventory + "}}}");
        // The ids it gave: vanilla's, then the three retired glass blocks and the old half console (the same ids for their items).
        String[] names = {"minecraft:air", "minecraft:stone", "minecraft:chest", "evmevel:" + glass[0], "evmevel:" + glass[1], "evmevel:" + glass[2], RenamedBlocks.OLD};
        // Ids pair with names by index, so names[3] to names[6] get 3000 to 3003, and names[2],
        // the chest, gets 54.
        int[] ids = {0, 1, 54, 3000, 3001, 3002, 3003};
        NBTTagList blocks = new NBTTagList(), items = new NBTTagList();
        for (int i = 0; i < names.length; i++) {
            blocks.func_74742_a(JsonToNBT.func_180713_a("{K:\"" + names[i] + "\",V:" + ids[i] + "}"));
            // i > 2 leaves air, stone and chest out of the items map, so it lists only the four
            // mod entries.
            if (i > 2) items.func_74742_a(JsonToNBT.func_180713_a("{K:\"" + names[i] + "\",V:" + ids[i] + "}"));
        }
        // The maps nest as FML, then Registries, then minecraft:blocks and minecraft:items, each
        // holding an ids list of K and V pairs.
        NBTTagCompound registries = new NBTTagCompound();
        registries.func_74782_a("minecraft:blocks", new NBTTagCompound());
        registries.func_74775_l("minecraft:blocks").func_74782_a("ids", blocks);
        registries.func_74782_a("minecraft:items", new NBTTagCompound());
        registries.func_74775_l("minecraft:items").func_74782_a("ids", items);
        level.func_74782_a("FML", new NBTTagCompound());
        level.func_74775_l("FML").func_74782_a("Registries", registries);
        world.mkdirs();
        // The stream is closed before the launcher runs, so level.dat is complete when it is read.
        try (OutputStream out = new FileOutputStream(new File(world, "level.dat"))) {
            CompressedStreamTools.func_74799_a(level, out);
        }
        // Chunk 0 0: the three glass blocks, a chest and the old half console at x 0..4, y 64, z 2 (section 4), the chest holding smoked glass and the old half console.
        NBTTagCompound chunk = JsonToNBT.func_180713_a("{DataVersion:1343,ForgeDataVersion:{evmevel:0},Level:{xPos:0,zPos:0,Sections:[{Y:4b}],"
                + "TileEntities:[{id:\"minecraft:chest\",x:3,y:64,z:2,Items:[{Slot:0b,id:\"evmevel:" + glass[2] + "\",Count:3b,Damage:0s},"
                + "{Slot:1b,id:\"" + RenamedBlocks.OLD + "\",Count:1b,Damage:5s}]}],Entities:[]}}");
        // One 16 by 16 by 16 section holds 4096 blocks. low keeps the lower 8 bits of each id, and
        // add keeps the upper 4 bits, two blocks to a byte. The 2048 zero bytes of Data give every
        // block metadata 0.
        byte[] low = new byte[4096], add = new byte[2048];
        for (int x = 0; x < 5; x++) {
            // Cells index as y << 8 | z << 4 | x within the section. y 64 is row 0 of section 4
            // and z is 2, so x 0 gives cell 32. x 0 to 2 take the glass ids 3000 to 3002, x 3 the
            // chest's 54 and x 4 the old half console's 3003.
            int cell = 2 << 4 | x, id = x < 3 ? ids[3 + x] : x == 3 ? 54 : ids[6];
            low[cell] = (byte) id;
            // Even cells fill the low nibble and odd cells the high one. For example, 3000 is 11 *
            // 256 + 184, so cell 32 stores 184 in low and 11 in the low half of add[16], and cell
            // 33 (3001) puts 11 in the high half of the same byte.
            add[cell >> 1] |= (byte) ((id >> 8) << (cell & 1) * 4);
        }
        // The section is the first entry of the Sections list parsed above, so the arrays land
        // beside its Y of 4.
        NBTTagCompound section = chunk.func_74775_l("Level").func_150295_c("Sections", 10).func_150305_b(0);
        section.func_74773_a("Blocks", low);
        section.func_74773_a("Add", add);
        section.func_74773_a("Data", new byte[2048]);
        // The chunk goes into the region file for region 0 0 under the world folder, and closing
        // the stream is what writes it there.
        try (DataOutputStream out = RegionFileCache.func_76552_d(world, 0, 0)) {
            CompressedStreamTools.func_74800_a(chunk, out);
        }
    }

    @Test
    void oldWorldOpensWithItsRetiredGlassAndRenamedBlockConverted(@TempDir File game) throws Exception {
        oldSave(game);
        // evmevel.gameDir points the launcher at the temporary folder, so this save is the one
        // loaded. The attack at 0 64 2 makes the client report the block it hits.
        String out = legacy(Map.of("evmevel.gameDir", game.getPath()), "show 0 64 2", "show 1 64 2", "show 2 64 2", "show 3 64 2", "show 4 64 2", "inventory", "attack 0 64 2");
        // The notice names id 3000, which only the registry map written by oldSave supplies, so it
        // shows the save's ids were read.
        assertTrue(out.contains("the save's block evmevel:clear_cockpit_glass (id 3000) is no longer registered: a mod let it go"), out);
        // Clear glass, pale cyan and smoked become glass and stained glass 9 and 7, in the world, the chest and the inventory.
        assertTrue(out.contains("> show 0 64 2\n  minecraft:glass\n"), out);
        assertTrue(out.contains("> show 1 64 2\n  minecraft:stained_glass[color=cyan]\n"), out);
        assertTrue(out.contains("> show 2 64 2\n  minecraft:stained_glass[color=gray]\n"), out);
        // The chest at x 3 keeps its three smoked glass, now stained glass damage 7, and its old
        // half console with damage 5 under the new name.
        assertTrue(after(out, "show 3 64 2").contains("{Slot:0b,id:\"minecraft:stained_glass\",Count:3b,Damage:7s}"), out);
        assertTrue(after(out, "show 3 64 2").contains("{Slot:1b,id:\"" + RenamedBlocks.NEW + "\",Count:1b,Damage:5s}"), out);
        // The renamed block keeps its place under its new name.
        assertTrue(after(out, "show 4 64 2").contains("  " + RenamedBlocks.NEW), out);
        // The client is sent the chunks the player sees: it holds the converted blocks, and the player clicks them.
        assertFalse(after(out, "show 4 64 2").contains("the client sees"), out);
        // The click report comes from the client, so the client itself holds the converted glass
        // at 0 64 2.
        assertTrue(out.contains("> attack 0 64 2\n  clicked: minecraft:glass\n"), out);
        // Hotbar slot 1 is the held one. The four pale cyan glass come back as damage 9, and the
        // console keeps its damage 3 under the new name.
        assertTrue(out.contains("> inventory\n  slot 1 (held): 4 minecraft:stained_glass damage 9\n  slot 2: 2 " + RenamedBlocks.NEW + " damage 3\n"), out);
    }
}
