/*
 * Loads a saved arm fixture from an NBT file and drives it through mining its payload, extending,
 * placing a stone replacement and retracting, twice. run is called repeatedly; the static stage
 * goes 0 to 4 and cycles counts finished loops, and each call returns false until the second loop
 * passes. Every waiting condition returns early without advancing, and the ticks bound throws on
 * the 600th call.
 */
package com.evmevel.gear;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Saved-level destroy/extend/place/retract arm journey, run twice. */
final class ArmReplacementRuntimeChecks {
    private static final BlockPos ROOT = new BlockPos(-79, 86, 166);
    /**
     * stage selects the step, ticks bounds total calls, and cycles counts completed remove-replace
     * loops; none is reset.
     */
    private static int stage, ticks, cycles;

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("arm-replacement"
            + " stage=" + stage + " cycle=" + cycles + ": " + why);
    }

    static boolean run(WorldServer world, EntityPlayerMP actor, String path) throws Exception {
        require(++ticks < 600, "bounded movement and journal completion");
        if (stage == 0) {
            // Stage 0 reads the compressed NBT at path, clears the box (-86,81,162) to
            // (-74,90,170), then places each Cells entry by Name and Meta with flag 2, adding a
            // tile entity when a Tile compound is present.
            final NBTTagCompound data;
            try (InputStream input = Files.newInputStream(Paths.get(path))) {
                data = CompressedStreamTools.func_74796_a(input);
            }
            for (BlockPos pos : BlockPos.func_177980_a(
                new BlockPos(-86, 81, 162),
                new BlockPos(-74, 90, 170)
            )) world.func_175698_g(pos);
            final NBTTagList cells = data.func_150295_c("Cells", 10);
            for (int i = 0; i < cells.func_74745_c(); ++i) {
                final NBTTagCompound cell = cells.func_150305_b(i);
                final BlockPos pos = new BlockPos(cell.func_74762_e("X"), cell.func_74762_e("Y"), cell.func_74762_e("Z"));
                final Block block = Block.func_149684_b(cell.func_74779_i("Name"));
                world.func_180501_a(pos, block.func_176203_a(cell.func_74762_e("Meta")), 2);
                if (cell.func_150297_b("Tile", 10)) {
                    world.func_175690_a(pos, TileEntity.func_190200_a(world, cell.func_74775_l("Tile")));
                }
            }
            final GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            // The restored controller at ROOT must already carry a payload.
            require(arm != null && arm.payload() != null, "saved rotating attachment present");
            arm.operator(actor);
            // Creative mode and a fixed position near ROOT for the mining and placing below.
            actor.func_71033_a(GameType.CREATIVE);
            actor.field_71135_a.func_147364_a(-82.5, 84.0, 169.0, 0.0f, 0.0f);
            stage = 1;
            return false;
        }

        final GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
        require(arm != null, "controller retained");
        // Any stage waits while ArmTransactions holds ROOT.
        if (ArmTransactions.locked(world, ROOT)) return false;
        if (stage == 1) {
            // Stage 1 waits for full retraction with a materialized payload, then requires exactly
            // one placed cell.
            if (arm.progress() != 0.0 || arm.payload() == null || !arm.payload().materialized()) return false;
            require(!arm.motionBlocked(), "rotated endpoint is unobstructed");
            final Set<BlockPos> cells = arm.payload().placedCells(arm);
            require(cells.size() == 1, "single world-owned payload");
            for (BlockPos pos : cells) {
                // The actor's interaction manager must break each placed cell, leaving air.
                require(actor.field_71134_c.func_180237_b(pos) && world.func_175623_d(pos),
                    "mine rotated world block");
            }
            stage = 2;
            return false;
        }

        if (stage == 2) {
            // Stage 2 waits until mining has cleared the payload, then extends the arm.
            if (arm.payload() != null) return false;
            arm.target(true);
            stage = 3;
            return false;
        }

        if (stage == 3) {
            // Stage 3 waits for progress 1.0, then uses stone on the west face of the block two
            // west of ROOT and empties the hand.
            if (arm.progress() != 1.0) return false;
            require(!arm.motionBlocked(), "empty arm returns to construction pose");
            actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Blocks.field_150348_b));
            require(actor.func_184614_ca().func_179546_a(actor, world,
                ROOT.func_177985_f(2), EnumHand.MAIN_HAND, EnumFacing.WEST, 0.5f, 0.5f, 0.5f)
                == EnumActionResult.SUCCESS, "place replacement against extended tip");
            actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // Retract; stage 4 then checks the placed stone became the new payload.
            arm.target(false);
            stage = 4;
            return false;
        }

        // After retraction, the block three west of ROOT must be air and every placed cell must be
        // stone.
        if (arm.progress() != 0.0 || arm.payload() == null || !arm.payload().materialized()) return false;
        require(!arm.motionBlocked() && world.func_175623_d(ROOT.func_177985_f(3)),
            "replacement completes and returns to block mode");
        for (BlockPos pos : arm.payload().placedCells(arm)) {
            require(world.func_180495_p(pos).func_177230_c() == Blocks.field_150348_b,
                "replacement is a selectable world block");
        }
        // The first pass sets cycles to 1 and loops back to stage 1; the second reaches 2 and
        // passes.
        if (++cycles < 2) {
            stage = 1;
            return false;
        }
        System.out.println("[evmevel] arm-replacement PASS saved second world pillar"
            + " three member ticks remove extend replace retract twice block mode unlocked");
        return true;
    }

    private ArmReplacementRuntimeChecks() {
    }
}
