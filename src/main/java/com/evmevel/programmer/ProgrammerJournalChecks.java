/*
 * Runs an in-world self-test of the programmer's Journal screen on a server world, counting each
 * passed assertion and failing fast on the first one that does not hold. For each horizontal
 * facing, run builds the four-cell programmer at root, loads a Journal chip, and checks paging,
 * packets, saving and sync. Page buttons are driven through click, which aims a fake player at the
 * rendered screen and activates the block as a real click would. Block cells, fake player state
 * and any obstruction are restored in finally blocks, so a failed check does not leave the world
 * or the shared fake player altered.
 */
package com.evmevel.programmer;

import com.evmevel.items.ModItems;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Collections;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

public final class ProgrammerJournalChecks {
    /**
     * Reset at the start of run and reported in the final PASS line.
     */
    private static int checks;

    /**
     * Counts the check before testing it, so the total includes the one that fails.
     */
    private static void require(boolean test, String reason) {
        checks++;
        if (!test) throw new IllegalStateException("Programmer physical Journal: " + reason);
    }

    /**
     * A direction of -1 aims at Previous and 1 aims at Next; blocked puts stone in front of the
     * screen and distant moves the eye 20 blocks away, yet the activation must still report the
     * click consumed.
     */
    private static RayTraceResult click(WorldServer world, ProgrammerTile tile, EntityPlayer actor, int direction,
        boolean blocked, boolean distant) {
        // Chosen so that ProgrammerJournalSurface.action returns direction, which is checked
        // below; ProgrammerJournalPlane.action places u=40, v=124 in Previous (u 6..76, v
        // 116..132) and u=279 in Next (u 244..314).
        double u = direction < 0 ? 40 : 279, v = 124;
        Vec3d target = ProgrammerJournalSurface.world(tile, u, v);
        ProgrammerTransform.Affine affine = ProgrammerGeometry.transform(tile.getProgrammerFacing());
        Vec3d n = ProgrammerJournalSurface.NORMAL;
        // Rotates the screen's local normal into world space with the facing's affine, using the
        // same x/z mapping as the placement; y is unchanged.
        Vec3d normal = new Vec3d(affine.xx * n.field_72450_a + affine.xz * n.field_72449_c, n.field_72448_b,
            affine.zx * n.field_72450_a + affine.zz * n.field_72449_c);
        // The eye sits 2 blocks out along the normal, or 20 when distant, so the view ray meets
        // the screen face-on.
        Vec3d eye = target.func_178787_e(normal.func_186678_a(distant ? 20.0 : 2.0));
        Vec3d look = target.func_178788_d(eye);
        actor.func_70107_b(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c);
        // Yaw and pitch come from the look vector, so the fake player's facing matches the ray
        // being tested.
        actor.field_70177_z = (float) Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
        actor.field_70125_A = (float) -Math.toDegrees(Math.atan2(look.field_72448_b,
            Math.sqrt(look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c)));
        actor.field_70759_as = actor.field_70177_z;
        // Traces to 0.01 past the surface so the screen itself is reached, not a point just in
        // front of it; the trace must report slot 3 for the screen.
        RayTraceResult hit = world.func_147447_a(eye, target.func_178788_d(normal.func_186678_a(0.01)), false, false,
            true);
        require(hit != null && hit.subHit == 3,
            "actual native screen is first visible ray hit " + tile.getProgrammerFacing());
        // The surface mapping, run separately, must land back on the chosen pixel within 1e-4 and
        // classify it as the same button.
        double[] uv = ProgrammerJournalSurface.hit(tile.getProgrammerOrigin(), tile.getProgrammerFacing(), eye,
            target.func_178788_d(normal.func_186678_a(0.01)));
        require(uv != null && Math.abs(uv[0] - u) < 1e-4 && Math.abs(uv[1] - v) < 1e-4
                && ProgrammerJournalSurface.action(uv[0], uv[1]) == direction,
            "native surface and button pixels share exact hit region");
        // One normal-length step in front of the target; it must be air, so the placed stone never
        // replaces a programmer cell.
        BlockPos obstruction = new BlockPos(target.func_178787_e(normal));
        if (blocked) {
            require(world.func_175623_d(obstruction), "occlusion fixture does not overwrite programmer");
            world.func_180501_a(obstruction, Blocks.field_150348_b.func_176223_P(), 2);
        }
        // Captured so the check can confirm that activation did not open a container.
        Container before = actor.field_71070_bA;
        try {
            Block block = world.func_180495_p(hit.func_178782_a()).func_177230_c();
            // Calls the block's activation with the traced position and side, as a player
            // right-click would; it must return true.
            require(block.func_180639_a(world, hit.func_178782_a(), world.func_180495_p(hit.func_178782_a()),
                actor, EnumHand.MAIN_HAND, hit.field_178784_b, 0, 0, 0), "physical screen click consumed");
            require(actor.field_71070_bA == before, "page click never opens configuration dialog");
        } finally {
            // Removed even if a check throws, so the next click sees an open view.
            if (blocked) world.func_175698_g(obstruction);
        }
        return hit;
    }

    public static void run(WorldServer world, BlockPos root) {
        checks = 0;
        Block block = Block.func_149684_b("evmevel:data_chip_programmer");
        FakePlayer actor = FakePlayerFactory.getMinecraft(world);
        // The fake player's position, angles, held item and creative flag are saved here and
        // restored in the outer finally.
        double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
        float yaw = actor.field_70177_z, pitch = actor.field_70125_A, head = actor.field_70759_as;
        ItemStack held = actor.func_184614_ca();
        boolean creative = actor.field_71075_bZ.field_75098_d;
        try {
            actor.field_71075_bZ.field_75098_d = true;
            actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // Each horizontal facing builds and tears down its own programmer at the same root.
            for (EnumFacing facing : EnumFacing.field_176754_o) {
            for (int part = 0; part < 4; part++) {
                // Places all four cells with matching FACING and PART before the tile is fetched
                // from root.
                world.func_180501_a(ProgrammerBlock.cell(root, facing, part), block.func_176223_P()
                    .func_177226_a(ProgrammerBlock.FACING, facing).func_177226_a(ProgrammerBlock.PART, part), 2);
            }
            ProgrammerTile tile = ProgrammerBlock.at(world, root);
            try {
            // A 512-character word with no spaces, a short entry and 25 newline-separated lines
            // exercise width wrapping, plain text and row limits together.
            String[] entries = {String.join("", Collections.nCopies(512, "W")), "Second entry",
                String.join("\n", Collections.nCopies(25, "Line"))};
            ItemStack journal = new ItemStack(ModItems.DATA_CHIP, 1, 1);
            ChipJournal.write(journal, true, "World Journal", entries);
            tile.func_70299_a(1, journal);
            require(tile.journalDisplay() != null && tile.journalDisplay().source.equals("Input")
                && tile.journalDisplay().pages.size() >= 6, "all authored long/newline pages produce reachable screen views");
            StringBuilder text = new StringBuilder();
            for (ProgrammerJournalView.Page page : tile.journalDisplay().pages) {
                require(page.lines.size() <= 10, "bounded rows");
                for (String line : page.lines) {
                    require(line.length() <= 50, "bounded columns");
                    text.append(line);
                }
            }
            // Joining every page line must rebuild the entries exactly with only newlines removed,
            // so wrapping neither drops nor adds characters.
            require(text.toString().equals(String.join("", entries).replace("\n", "")), "screen pagination retains every character");
            // Baseline NBT and the full update packet are captured before any navigation.
            NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
            SPacketUpdateTileEntity full = tile.func_189518_D_();
            ProgrammerTile packetClient = new ProgrammerTile();
            // Seeds a fresh client with the full packet, so the later delta is applied on top of
            // complete state.
            packetClient.applyUpdateTag(packetData(full));
            click(world, tile, actor, 1, false, false);
            SPacketUpdateTileEntity delta = tile.func_189518_D_();
            packetClient.applyUpdateTag(packetData(delta));
            // After applying only the delta, the client must be on page 1 and still write the same
            // NBT as the saved server state, so the small packet leaves the rest intact.
            require(packetClient.journalDisplayPage() == 1 && packetClient.func_189515_b(new NBTTagCompound()).equals(saved),
                "compact page packet retains complete draft and item NBT");
            int beforeBytes = packetBytes(full), afterBytes = packetBytes(delta);
            // The delta must be under a quarter of the full packet, e.g. below 500 bytes when the
            // full packet is 2000.
            require(afterBytes < beforeBytes / 4, "page packet reduces actual wire bytes");
            System.out.println("[evmevel] programmer-visual-packet PASS full=" + beforeBytes
                + " compact=" + afterBytes + " bytes facing=" + facing);
            // The saved NBT is still equal after moving to page 1, so the viewing page is not part
            // of the persisted data.
            require(tile.journalDisplayPage() == 1 && saved.equals(tile.func_189515_b(new NBTTagCompound())),
                "input page navigation does not edit persistent draft or chip");
            ProgrammerTile client = new ProgrammerTile();
            // The update tag carries the page (1), while the saved NBT reloads on page 0.
            client.func_145839_a(tile.func_189517_E_());
            require(client.journalDisplayPage() == 1, "page synchronizes through real tile update tag");
            ProgrammerTile reloaded = new ProgrammerTile();
            reloaded.func_145839_a(saved);
            require(reloaded.journalDisplayPage() == 0, "saved reload resets viewing page");
            click(world, tile, actor, -1, false, false);
            require(tile.journalDisplayPage() == 0, "Previous works on actual screen");
            // Blocked and distant clicks still succeed as activations but must leave the page at
            // 0.
            click(world, tile, actor, 1, true, false);
            require(tile.journalDisplayPage() == 0, "occluded forged screen activation cannot navigate");
            click(world, tile, actor, 1, false, true);
            require(tile.journalDisplayPage() == 0, "out-of-reach activation cannot navigate");
            // Moves to page 1 so that the reset on configure can be observed.
            click(world, tile, actor, 1, false, false);
            tile.configure(true, "Changed title", entries);
            require(tile.journalDisplayPage() == 0, "content change resets page");
            // program() is invoked inside the check; after it the input slot must be empty and the
            // display must read from Output on page 0.
            click(world, tile, actor, 1, false, false);
            require(tile.program() && tile.func_70301_a(1).func_190926_b()
                && tile.journalDisplay().source.equals("Output") && tile.journalDisplayPage() == 0,
                "Program moves Journal to read-only physical Output display and resets source page");
            // Copies the output stack and NBT so that paging can be compared against them.
            ItemStack output = tile.func_70301_a(2).func_77946_l();
            saved = tile.func_189515_b(new NBTTagCompound());
            click(world, tile, actor, 1, false, false);
            require(tile.journalDisplayPage() == 1 && ItemStack.func_77989_b(output,
                tile.func_70301_a(2)) && saved.equals(tile.func_189515_b(new NBTTagCompound())),
                "Output paging cannot mutate any result or inventory NBT");
            // A fresh chip in slot 1 with a new draft must take the display back from Output.
            tile.func_70299_a(1, new ItemStack(ModItems.DATA_CHIP, 1, 1));
            tile.configure(true, "New input draft", new String[] {"Draft text"});
            require(tile.journalDisplay().source.equals("Input") && tile.journalDisplay().title.equals("New input draft")
                && tile.journalDisplayPage() == 0, "new input Journal draft takes display precedence");
            // Clearing the tile's inventory leaves nothing to display.
            tile.func_174888_l();
            require(tile.journalDisplay() == null, "no Journal leaves original black screen");
            } finally {
                // Tile entities are removed first, then the cells are set to air from the last
                // part back to the first.
                for (int part = 0; part < 4; part++) world.func_175713_t(ProgrammerBlock.cell(root, facing, part));
                for (int part = 3; part >= 0; part--) world.func_175698_g(ProgrammerBlock.cell(root, facing, part));
            }
            }
        } finally {
            actor.func_184611_a(EnumHand.MAIN_HAND, held);
            actor.field_71075_bZ.field_75098_d = creative;
            actor.func_70107_b(x, y, z);
            actor.field_70177_z = yaw;
            actor.field_70125_A = pitch;
            actor.field_70759_as = head;
        }
        System.out.println("[evmevel][reprolab] programmer-world-journal PASS checks=" + checks
            + " all4 native screen planes real Previous/Next block activations bounded complete text update sync"
            + " source/content reset read-onlyOutput occlusion/reach no-dialog");
    }

    /**
     * Reads the tag back from a serialized packet to see exactly what a client receives; the
     * buffer is released even on failure.
     */
    private static NBTTagCompound packetData(SPacketUpdateTileEntity packet) {
        PacketBuffer bytes = new PacketBuffer(Unpooled.buffer());
        try {
            packet.func_148840_b(bytes);
            // skip the block position and the tile action id before the tag
            bytes.func_179259_c();
            bytes.readUnsignedByte();
            return bytes.func_150793_b();
        } catch (IOException failure) { throw new IllegalStateException(failure); }
        finally { bytes.release(); }
    }

    /**
     * Serialized size of the whole packet, used to compare full and compact updates.
     */
    private static int packetBytes(SPacketUpdateTileEntity packet) {
        ByteBuf bytes = Unpooled.buffer();
        try {
            packet.func_148840_b(new PacketBuffer(bytes));
            return bytes.readableBytes();
        } catch (IOException failure) { throw new IllegalStateException(failure); }
        finally { bytes.release(); }
    }

    private ProgrammerJournalChecks() {}
}
