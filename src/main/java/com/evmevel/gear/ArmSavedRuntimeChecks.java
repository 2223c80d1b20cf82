/*
 * Replays a saved stuck-arm state from a compressed NBT file, with run called repeatedly on the
 * server thread until it returns true. Stage 0 writes the file's cells into the world, writes its
 * journal under the world's arm data directory and reloads the transaction owner. Stages 1 and 2
 * check the restored payload and retract it, and the last stage checks the reversal and then mines
 * both payload and arm. Every call after stage 0 returns early while the controller or the cell
 * two above it is locked.
 */
package com.evmevel.gear;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.WorldEvent;

// Imports a saved fixture of terrain cells and a pending arm journal, then checks that the stuck
// controller recovers, retracts, reverses the pickup and finally unlocks for mining.
final class ArmSavedRuntimeChecks {
    /**
     * Position of the saved controller; its payload cell is two blocks above.
     */
    private static final BlockPos ROOT = new BlockPos(-79, 83, 161);
    private static int stage;
    /**
     * Counts calls across all stages and is never reset, so the whole recovery must finish within
     * 400 calls.
     */
    private static int ticks;

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("arm-saved stage=" + stage + ": " + why);
    }

    static boolean run(WorldServer world, EntityPlayerMP actor, String path) throws Exception {
        if (++ticks > 400) {
            GearTileEntity pending = (GearTileEntity)world.func_175625_s(ROOT);
            // The timeout message reports the controller's progress, target, lock state and error,
            // to show where recovery stopped.
            throw new IllegalStateException("Saved arm recovery timed out at stage "
                    + stage + " progress=" + pending.progress()
                    + " target=" + pending.target() + " locked="
                    + ArmTransactions.locked(world, ROOT) + " error=" + pending.error());
        }
        if (stage == 0) {
            // Load the supplied cells directly into the world.
            NBTTagCompound fixture;
            try (InputStream in = Files.newInputStream(Paths.get(path))) {
                fixture = CompressedStreamTools.func_74796_a(in);
            }
            // Each cell is a compound with X, Y, Z, a registered block name and a metadata value,
            // plus an optional Tile compound that creates a tile entity there.
            NBTTagList cells = fixture.func_150295_c("Cells", 10);
            for (int i = 0; i < cells.func_74745_c(); ++i) {
                NBTTagCompound cell = cells.func_150305_b(i);
                BlockPos at = new BlockPos(cell.func_74762_e("X"), cell.func_74762_e("Y"),
                        cell.func_74762_e("Z"));
                Block block = Block.func_149684_b(cell.func_74779_i("Name"));
                require(block != null, "saved block is registered");
                world.func_180501_a(at, block.func_176203_a(cell.func_74762_e("Meta")), 2);
                if (cell.func_150297_b("Tile", 10)) {
                    TileEntity tile = TileEntity.func_190200_a(world, cell.func_74775_l("Tile"));
                    require(tile != null, "saved tile loads");
                    world.func_175690_a(at, tile);
                }
            }
            GearTileEntity arm = (GearTileEntity)world.func_175625_s(ROOT);
            // The imported controller must already hold a payload and an error that mentions
            // AccessDeniedException.
            require(arm != null && arm.payload() != null
                    && arm.error().contains("AccessDeniedException"),
                    "exact reported stuck controller imported");
            // Write the fixture's journal into the world's arm data directory.
            Path file = world.func_72860_G().func_75765_b().toPath()
                    .resolve("data/evmevel-arms-0/saved-regression.nbt");
            // Creates the data directory first, because writing the file needs its parent folder
            // to exist.
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                CompressedStreamTools.func_74799_a(fixture.func_74775_l("Journal"), out);
            }
            // Reload the transaction owner so it picks up the imported terrain and journal.
            ArmTransactions.unloaded(new WorldEvent.Unload(world));
            ArmTransactions.loaded(new WorldEvent.Load(world));
            actor.field_71135_a.func_147364_a(-76.5, 83.0, 163.5, 135.0F, 0.0F);
            stage = 1;
            return false;
        }
        GearTileEntity arm = (GearTileEntity)world.func_175625_s(ROOT);
        require(arm != null, "saved controller retained");
        if (ArmTransactions.locked(world, ROOT)
                || ArmTransactions.locked(world, ROOT.func_177981_b(2))) return false;
        if (stage == 1) {
            // After recovery the cell two above must hold the saved block and the payload must be
            // placed, before the arm is told to retract.
            require(world.func_180495_p(ROOT.func_177981_b(2)).func_177230_c() == Blocks.field_150348_b
                    && arm.payload() != null && arm.payload().materialized(),
                    "journal restores one world-owned payload");
            arm.operator(actor);
            arm.target(false);
            stage = 2;
            return false;
        } else if (stage == 2) {
            // Waits for progress 0 with any payload placed; the cell two above must then be air.
            if (arm.progress() != 0 || (arm.payload() != null && !arm.payload().materialized()))
                return false;
            require(world.func_175623_d(ROOT.func_177981_b(2)) && arm.payload() != null
                    && arm.payload().materialized(),
                    "recovered saved stack retracts to native payload blocks");
            arm.target(true);
            stage = 3;
            return false;
        }
        // After the reversal to progress 1, the saved block must be back exactly once, and mining
        // the payload and then the arm must both succeed.
        if (arm.progress() != 1 || !arm.payload().materialized()) return false;
        require(world.func_180495_p(ROOT.func_177981_b(2)).func_177230_c() == Blocks.field_150348_b,
                "saved payload restored once after reversal");
        require(actor.field_71134_c.func_180237_b(ROOT.func_177981_b(2)),
                "saved payload unlocks for mining");
        require(actor.field_71134_c.func_180237_b(ROOT),
                "saved arm unlocks for dismantling");
        System.out.println("[evmevel] arm-saved PASS exact supplied cells and pending journal"
                + " at -79 83 161 recovery retraction reversal mining");
        return true;
    }

    private ArmSavedRuntimeChecks() { }
}
