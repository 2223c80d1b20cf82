/*
 * Builds a dense field of segmented doors on the integrated server and checks four things: linked
 * groups stay independent, a channel signal publishes one update per column root rather than per
 * section, an unchanged signal publishes nothing, and an owner survives a save and reload.
 * Everything runs as one server task in a fixed order. It places and flushes the blocks,
 * configures each group, counts published updates through a temporary world listener, reloads one
 * owner, and then clears every placed block.
 */
package com.evmevel.client;

import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.world.WorldListener;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

final class SegmentedDoorServerChecks {
    /**
     * Every failed expectation throws with a common prefix, so the run stops at the first one.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("segmented-server-density: " + message);
    }

    static void run(Minecraft mc) throws Exception {
        // The whole check runs inside one scheduled server task, and the trailing get() blocks the
        // caller until that task finishes and rethrows its failure.
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
            WorldServer world = player.func_71121_q();
            Block block = Block.func_149684_b("evmevel:segmented_door");
            BlockPos origin = new BlockPos(812, 94, 800); List<BlockPos> roots = new ArrayList<>();
            // Group g sits at x offset (g % 8) * 12 and z offset (g / 8) * 8. Its nine columns
            // fill the first nine blocks of a 12-wide slot, and the three-block gap keeps
            // neighbouring groups apart. For example, group 9 starts at x 824, z 808.
            for (int group = 0; group < 64; group++) for (int column = 0; column < 9; column++) {
                BlockPos bottom = origin.func_177982_a(group % 8 * 12 + column, 0, group / 8 * 8);
                for (int row = 0; row < 5; row++) world.func_180501_a(bottom.func_177981_b(row), block.func_176223_P(), 3);
                // Only the top block of each five-high column is recorded, so roots index g * 9 +
                // c holds column c of group g.
                roots.add(bottom.func_177981_b(4));
            }
            // Repeated flushes drain deferred tile loading before any tile is queried.
            for (int pass = 0; pass < 6; pass++) DeferredTileLoad.flush(world);
            for (int group = 0; group < 64; group++) {
                // The first root stands for its group and must report all nine columns, which
                // proves that groups neither merged nor split.
                SegmentedDoorTile top = SegmentedDoorTile.at(world, roots.get(group * 9));
                require(top.columns().size() == 9, "separate linked group " + group);
                // Each group gets its own channel, 64000 plus the group index, so a leak shows up
                // as a root missing its group's channel.
                top.configure(player, ChannelList.of(64_000 + group), 10, false, true);
                for (int column = 0; column < 9; column++) {
                    SegmentedDoorTile root = SegmentedDoorTile.at(world, roots.get(group * 9 + column));
                    require(root.isRoot() && root.height == 5 && !root.targetOpen && root.getRedstoneChannels().contains(64_000 + group), "configuration leaked between groups");
                }
            }
            int[] publications = new int[]{0}; int[] bytes = new int[]{0};
            // The listener counts each door-block update at x 812 or beyond and requires that it
            // comes from a root. It also adds the size of that tile's serialized update packet to
            // the byte total. One-element arrays let the anonymous class change these counters.
            WorldListener observer = new WorldListener() {
                @Override
                public void func_184376_a(World updatedWorld, BlockPos pos, IBlockState before, IBlockState after, int flags) {
                    if (after.func_177230_c() != block || pos.func_177958_n() < 812) return; SegmentedDoorTile tile = SegmentedDoorTile.at(world, pos); if (tile == null) return;
                    require(tile.isRoot(), "motion published a child update"); publications[0]++;
                    PacketBuffer packet = new PacketBuffer(Unpooled.buffer());
                    // The buffer is released in finally, so its memory is freed even when writing
                    // the packet fails.
                    try { tile.func_189518_D_().func_148840_b(packet); bytes[0] += packet.readableBytes(); } catch (IOException e) { throw new IllegalStateException(e); } finally { packet.release(); }
                }
            };
            world.func_72954_a(observer);
            try {
                // Signalling group 0 alone must publish exactly its nine roots and must leave
                // group 1 (roots index 9) closed.
                SegmentedDoorTile.at(world, roots.get(0)).setChannelSignal(true); DeferredTileLoad.flush(world);
                require(publications[0] == 9, "one group should publish nine owners"); require(!SegmentedDoorTile.at(world, roots.get(9)).targetOpen, "channel signal crossed independent group");
                // The flush runs once, after the loop has signalled the other 63 groups; 64 groups
                // times 9 roots gives the expected 576.
                for (int group = 1; group < 64; group++) SegmentedDoorTile.at(world, roots.get(group * 9)).setChannelSignal(true); DeferredTileLoad.flush(world);
                require(publications[0] == 576, "motion publication count " + publications[0]);
                for (BlockPos pos : roots) require(SegmentedDoorTile.at(world, pos).targetOpen, "linked owner missed command");
                // Sending the same signal 100 times to each of the 64 groups (6400 calls) must
                // leave the count at 576.
                for (int pass = 0; pass < 100; pass++) for (int group = 0; group < 64; group++) SegmentedDoorTile.at(world, roots.get(group * 9)).setChannelSignal(true); DeferredTileLoad.flush(world);
                require(publications[0] == 576, "unchanged signal emitted updates");
            } finally { world.func_72848_b(observer); }
            // With the listener removed, root 0 is written to a tag, read into a fresh tile and
            // installed in its place. After a flush, the replacement must keep its identity, open
            // target, height and channels.
            BlockPos position = roots.get(0); SegmentedDoorTile before = SegmentedDoorTile.at(world, position);
            NBTTagCompound tag = before.func_189515_b(new NBTTagCompound()); SegmentedDoorTile replacement = new SegmentedDoorTile(); replacement.func_145839_a(tag);
            world.func_175690_a(position, replacement); DeferredTileLoad.flush(world);
            require(replacement.identity.equals(before.identity) && replacement.targetOpen && replacement.height == 5 && replacement.getRedstoneChannels().equals(before.getRedstoneChannels()), "reloaded owner lost saved fields");
            // The 2304 avoided publications is 2880 sections minus 576 roots.
            System.out.println("[evmevel][reprolab] segmented-server-density PASS groups=64 sections=2880 roots=576 motion-publications=" + publications[0] + " packet-payload-bytes=" + bytes[0] + " per-section-publications-avoided=2304 repeated-signals=6400 independent-channels owner-reload");
            // Cleanup walks down five rows from each recorded top, clearing every block that was
            // placed.
            for (int group = 0; group < 64; group++) for (int column = 0; column < 9; column++) {
                BlockPos top = roots.get(group * 9 + column); for (int row = 0; row < 5; row++) world.func_175698_g(top.func_177979_c(row));
            }
        }).get();
    }

    private SegmentedDoorServerChecks() {}
}
