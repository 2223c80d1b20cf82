/*
 * Tracks callbacks waiting for their 16x16x16 render section to finish uploading. published files
 * each position's callback under its section origin and sets a new GlassFrameChunks.Section for
 * that origin. On each end-of-tick, tick checks every pending section: one whose origin fails the
 * world's func_175667_e check is dropped without running its callbacks. Once a section's upload
 * reports uploaded, all of its callbacks run once and the section is removed. A change of client
 * world clears everything in both methods.
 */
package com.evmevel.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class SceneChunkUploads {
    /**
     * The world the pending sections belong to; whenever the client world changes, the pending
     * sections are discarded, so callbacks never carry over between worlds.
     */
    private static World world;
    private static final Map<BlockPos, Pending> sections = new HashMap<>();

    /**
     * A later call for the same pos replaces its callback. Every call also replaces the section's
     * upload object, so the wait always tracks the newest publish.
     */
    static void published(final BlockPos pos, final Runnable uploaded) {
        final World current = Minecraft.func_71410_x().field_71441_e;
        if (world != current) {
            sections.clear();
            world = current;
        }
        // Origin of the 16x16x16 render section containing pos.
        final BlockPos origin = new BlockPos(pos.func_177958_n() & ~15, pos.func_177956_o() & ~15, pos.func_177952_p() & ~15);
        // Masking with ~15 also works for negative coordinates: pos (-3, 70, 33) maps to origin
        // (-16, 64, 32).
        final Pending pending = sections.computeIfAbsent(origin, ignored -> new Pending());
        pending.owners.put(pos, uploaded);
        pending.upload = new GlassFrameChunks.Section(origin);
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != world) {
            sections.clear();
            world = mc.field_71441_e;
        }
        final Iterator<Map.Entry<BlockPos, Pending>> it = sections.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<BlockPos, Pending> entry = it.next();
            if (!world.func_175667_e(entry.getKey())) {
                it.remove();
                continue;
            }
            final Pending pending = entry.getValue();
            // Sections whose upload is not yet done stay pending and are checked again on the next
            // tick.
            if (!pending.upload.uploaded(mc)) continue;
            pending.owners.values().forEach(Runnable::run);
            it.remove();
        }
    }

    private static final class Pending {
        GlassFrameChunks.Section upload;
        final Map<BlockPos, Runnable> owners = new HashMap<>();
    }

    private SceneChunkUploads() {
    }
}
