/*
 * Runs a server-side self-test of the Programmer Copy operation in a real world. It builds a
 * north-facing group at root, opens a ProgrammerContainer for a fake player, and sends Copy
 * packets that have been encoded and decoded through a byte buffer. Every assertion goes through
 * require, which counts it and throws IllegalStateException on the first failure, so a finished
 * run prints the total. The fake player's container, position and creative flag are saved first
 * and restored in a finally block, which also removes the four cells even when a check fails.
 */
package com.evmevel.programmer;

import com.evmevel.items.ModItems;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.block.Block;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Self-checks for the Programmer saved-data Copy operation. */
public final class ProgrammerCopyChecks {
    /**
     * Reset at the start of run and reported in the final PASS line.
     */
    private static int checks;

    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) throw new IllegalStateException("Programmer Copy: " + message);
    }

    /**
     * Serialises requested and reads it back into a fresh message, so the handler sees only what
     * the encoded bytes carry. The buffer is released even if the roundtrip check throws.
     */
    private static ProgrammerMessage decoded(ProgrammerMessage requested) {
        ByteBuf bytes = Unpooled.buffer();
        try {
            requested.toBytes(bytes);
            ProgrammerMessage result = new ProgrammerMessage();
            result.fromBytes(bytes);
            require(result.decodedValid(), "bounded operation packet roundtrip");
            return result;
        } finally { bytes.release(); }
    }

    public static void run(WorldServer world, BlockPos root) {
        checks = 0;
        Block programmerBlock = Block.func_149684_b("evmevel:data_chip_programmer");
        FakePlayer actor = FakePlayerFactory.getMinecraft(world);
        Container oldContainer = actor.field_71070_bA;
        double oldX = actor.field_70165_t;
        double oldY = actor.field_70163_u;
        double oldZ = actor.field_70161_v;
        // Saved so the finally block can put the fake player back exactly as it was.
        boolean oldCreative = actor.field_71075_bZ.field_75098_d;
        try {
            actor.field_71075_bZ.field_75098_d = true;
            // Stands the actor at the root's x plus 0.5, one block up and two lower in z, so the
            // reach checks pass until the actor is moved away further down.
            actor.func_70107_b(root.func_177958_n() + 0.5D, root.func_177956_o() + 1.0D, root.func_177952_p() - 2);
            for (int part = 0; part < 4; part++) {
                // Cells are set directly instead of through BlockItem, so no placement checks
                // apply here.
                world.func_180501_a(ProgrammerBlock.cell(root, EnumFacing.NORTH, part),
                        programmerBlock.func_176223_P()
                                .func_177226_a(ProgrammerBlock.FACING, EnumFacing.NORTH)
                                .func_177226_a(ProgrammerBlock.PART, part), 2);
            }
            ProgrammerTile tile = ProgrammerBlock.at(world, root);
            ProgrammerContainer container = new ProgrammerContainer(actor.field_71071_by, tile);
            // Window id 198 is the id the Copy packets below must name; 199 is used later to test
            // a mismatch.
            container.field_75152_c = 198;
            actor.field_71070_bA = container;

            Item[] kinds = new Item[]{ModItems.ACCESS_CARD, ModItems.DATA_CHIP};
            // Two kinds times seven source metadata values times seven target values gives 98
            // pairs, matching the count in the PASS line.
            for (Item kind : kinds) {
                for (int fromCompany = 0; fromCompany <= 6; fromCompany++) {
                    for (int intoCompany = 0; intoCompany <= 6; intoCompany++) {
                        // Cleared each round so slots and draft left by the previous pair cannot
                        // affect the next one.
                        tile.func_174888_l();
                        ItemStack source = new ItemStack(kind, 1, fromCompany);
                        source.func_151001_c("Source " + fromCompany);
                        NBTTagCompound sourceData = source.func_77978_p();
                        // Custom tags, including a nested compound, make the exact-equality check
                        // below cover arbitrary NBT, not only name and metadata.
                        sourceData.func_74783_a("PreservedData", new int[]{7, 19, fromCompany});
                        NBTTagCompound nested = new NBTTagCompound();
                        nested.func_74778_a("Key", "exact source");
                        sourceData.func_74782_a("NestedExample", nested);
                        if (kind == ModItems.DATA_CHIP) {
                            ChipJournal.write(source, true, "Saved source Journal",
                                    new String[]{"Committed page", "Second saved page"});
                        }
                        // The target has a different name and, except when both indices match,
                        // different metadata, so any leftover target data would fail the equality
                        // check.
                        ItemStack destination = new ItemStack(kind, 1, intoCompany);
                        destination.func_151001_c("Replace target");
                        // Slot 0 holds the master, slot 1 the input source and slot 2 the output.
                        ItemStack master = new ItemStack(ModItems.DATA_CHIP, 1, 6);
                        master.func_151001_c("Retained master");
                        tile.func_70299_a(0, master);
                        tile.func_70299_a(1, source);
                        tile.func_70299_a(2, destination);
                        // Snapshots taken before the operation serve as the expected values, since
                        // the originals stay in the slots and could be changed.
                        ItemStack sourceExpected = source.func_77946_l();
                        ItemStack masterExpected = master.func_77946_l();

                        if (kind == ModItems.DATA_CHIP) {
                            // An uncommitted editor draft shows that Copy takes the journal saved
                            // on the source, not the draft.
                            tile.configure(true, "Pending draft must not copy",
                                    new String[]{"Uncommitted text"});
                        }
                        require(tile.canCopy() && !tile.canProgram(),
                                "Copy offered for matching occupied items, Program remains blocked");
                        ProgrammerMessage copy = decoded(ProgrammerMessage.copy(container.field_75152_c));
                        require(ProgrammerMessage.Handler.apply(actor, copy),
                                "authorized actual Copy packet applied");
                        require(ItemStack.func_77989_b(sourceExpected, tile.func_70301_a(2)),
                                "full saved source company/name/NBT/pages replace any target company");
                        // Identity comparison proves the source and master are the same objects,
                        // not replaced copies, and equality against the snapshots proves their
                        // data is unchanged.
                        require(tile.func_70301_a(1) == source
                                && ItemStack.func_77989_b(sourceExpected, source)
                                && tile.func_70301_a(0) == master
                                && ItemStack.func_77989_b(masterExpected, master),
                                "source and master identity/data unchanged");
                        require(source.func_190916_E() == 1 && tile.func_70301_a(2).func_190916_E() == 1
                                        && master.func_190916_E() == 1,
                                "one existing item in each slot; no material duplication or extra cost");

                        if (kind == ModItems.DATA_CHIP) {
                            require(tile.title.equals("Pending draft must not copy")
                                            && ChipJournal.title(tile.func_70301_a(2)).equals("Saved source Journal"),
                                    "Copy neither commits nor discards pending editor draft");
                            // Removing the input leaves only the output, so the displayed journal
                            // must now come from it.
                            tile.func_70304_b(1);
                            require(tile.journalDisplay() != null
                                            && tile.journalDisplay().source.equals("Output")
                                            && tile.journalDisplay().title.equals("Saved source Journal"),
                                    "physical Output Journal displays exact copied committed contents after Input removal");
                        }
                    }
                }
            }

            tile.func_174888_l();
            // Metadata 2 into 5 with no master: the output must end with metadata 2 and slot 0
            // stays empty.
            tile.func_70299_a(1, new ItemStack(ModItems.DATA_CHIP, 1, 2));
            tile.func_70299_a(2, new ItemStack(ModItems.DATA_CHIP, 1, 5));
            require(ProgrammerMessage.Handler.apply(actor, decoded(ProgrammerMessage.copy(198)))
                            && tile.func_70301_a(0).func_190926_b()
                            && tile.func_70301_a(2).func_77960_j() == 2,
                    "Copy of saved branded data needs no Master");

            tile.func_174888_l();
            // Access card into data chip: canCopy must refuse, and apply must leave the output
            // equal to its snapshot.
            tile.func_70299_a(1, new ItemStack(ModItems.ACCESS_CARD, 1, 2));
            tile.func_70299_a(2, new ItemStack(ModItems.DATA_CHIP, 1, 3));
            ItemStack destinationBefore = tile.func_70301_a(2).func_77946_l();
            require(!tile.canCopy() && !ProgrammerMessage.Handler.apply(actor,
                            decoded(ProgrammerMessage.copy(198)))
                            && ItemStack.func_77989_b(destinationBefore, tile.func_70301_a(2)),
                    "different base kinds rejected without mutation");

            tile.func_70304_b(2);
            require(!tile.canCopy(), "empty Output disables Copy");
            tile.func_70299_a(2, new ItemStack(ModItems.ACCESS_CARD, 1, 5));
            tile.func_70304_b(1);
            require(!tile.canCopy(), "empty Input disables Copy");
            tile.func_70299_a(1, new ItemStack(ModItems.ACCESS_CARD, 1, 2));
            // Counts of 2 are set by hand to show that canCopy rejects a multi-item stack on
            // either side.
            tile.func_70301_a(1).func_190920_e(2);
            require(!tile.canCopy(), "malformed multiple source items rejected");
            tile.func_70301_a(1).func_190920_e(1);
            tile.func_70301_a(2).func_190920_e(2);
            require(!tile.canCopy(), "malformed multiple target items rejected");
            tile.func_70301_a(2).func_190920_e(1);
            destinationBefore = tile.func_70301_a(2).func_77946_l();
            // Window 199 differs from the open container's 198, so the packet must be refused.
            require(!ProgrammerMessage.Handler.apply(actor, decoded(ProgrammerMessage.copy(199)))
                            && ItemStack.func_77989_b(destinationBefore, tile.func_70301_a(2)),
                    "wrong window cannot overwrite Output");
            // Moved 30 blocks along x to fail the reach check, then put back before the next case.
            actor.func_70107_b(root.func_177958_n() + 30.0D, root.func_177956_o(), root.func_177952_p());
            require(!ProgrammerMessage.Handler.apply(actor, decoded(ProgrammerMessage.copy(198))),
                    "out-of-reach Copy rejected");
            actor.func_70107_b(root.func_177958_n() + 0.5D, root.func_177956_o() + 1.0D, root.func_177952_p() - 2);
            // With the previously open container in place of the programmer container, Copy must
            // fail.
            actor.field_71070_bA = oldContainer;
            require(!ProgrammerMessage.Handler.apply(actor, decoded(ProgrammerMessage.copy(198))),
                    "unrelated container cannot copy");
            actor.field_71070_bA = container;

            ByteBuf wire = Unpooled.buffer();
            try {
                ProgrammerMessage.copy(198).toBytes(wire);
                // Byte 4 of the encoding is the operation code, 2 for Copy, and the whole Copy
                // packet with its empty draft is 24 bytes.
                require(wire.getUnsignedByte(4) == 2 && wire.readableBytes() == 24,
                        "Copy appended operation2 has bounded empty draft payload");
                // Overwriting the code with 5 gives a message that both decodedValid and apply
                // must reject.
                wire.setByte(4, 5);
                ProgrammerMessage unknown = new ProgrammerMessage();
                unknown.fromBytes(wire);
                require(!unknown.decodedValid()
                                && !ProgrammerMessage.Handler.apply(actor, unknown),
                        "unknown operation rejected before mutation");
            } finally { wire.release(); }
            // Messages built with the boolean constructor must encode operation 0 when program is
            // false and 1 when it is true.
            for (boolean program : new boolean[]{false, true}) {
                wire = Unpooled.buffer();
                try {
                    new ProgrammerMessage(198, program, false, "",
                            new String[0]).toBytes(wire);
                    require(wire.getUnsignedByte(4) == (program ? 1 : 0),
                            "legacy Draft0 and Program1 operation bytes preserved");
                } finally { wire.release(); }
            }
        } finally {
            // Restoration runs whether the checks passed or threw.
            actor.field_71070_bA = oldContainer;
            actor.field_71075_bZ.field_75098_d = oldCreative;
            actor.func_70107_b(oldX, oldY, oldZ);
            for (int part = 0; part < 4; part++) {
                world.func_175713_t(ProgrammerBlock.cell(root, EnumFacing.NORTH, part));
            }
            for (int part = 3; part >= 0; part--) {
                world.func_175698_g(ProgrammerBlock.cell(root, EnumFacing.NORTH, part));
            }
        }
        // Reached only when every require passed; the printed count is the number of conditions
        // checked.
        System.out.println("[evmevel][reprolab] programmer-copy PASS checks=" + checks
                + " actual bounded packet/container 98 cross-company card/chip pairs exact savedInputNBT "
                + "immutableInputMaster reusedOutput material draft-isolation worldJournal malformed/wrongwindow/reach guards legacy0/1 opcodes");
    }

    private ProgrammerCopyChecks() {
    }
}
