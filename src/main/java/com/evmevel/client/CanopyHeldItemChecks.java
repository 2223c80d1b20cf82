/*
 * Checks the held-item side of the canopy blocks inside a running client, and throws on the first
 * failed condition. For each of the eleven kinds in KINDS and three tag profiles, run resolves the
 * item model through the render item's override lookup and checks its quads. It compares the
 * model's per-view transforms with plain stone, renders each view to a 64×64 frame and writes the
 * frame as a PNG under output. The profiles are no tag, a small tag, and a larger tag with extra
 * keys, and both tagged profiles also carry a 64 KiB byte array. The 33 stacks are then reused to
 * warm the selector, measure its per-thread allocation and confirm that an in-place tag edit
 * changes the selected model, before a summary line is printed.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Item model selection, presentation transforms, padded icon, cost, and allocation proof. */
final class CanopyHeldItemChecks {
    /**
     * Block names under the evmevel namespace; each index pairs with the same index in BEFORE.
     */
    private static final String[] KINDS = {
            "angled_front_1x1", "angled_front_1x2",
            "canopy", "long_canopy", "regular_canopy_glass", "front_canopy_glass",
            "large_front_canopy_glass", "space_visor_2x1", "space_visor_3x1",
            "space_visor_5x1", "space_visor_5x1_double_height"};
    /**
     * Baseline quad counts per kind, used only for the untagged profile: the new model must come
     * in under three quarters of each, and the sums go into the summary.
     */
    private static final int[] BEFORE = {728, 912, 1728, 2056, 1236, 782, 782, 402, 422, 482, 482};

    static void run(Minecraft mc, File output) throws Exception {
        // Plain stone's item transforms are the reference that every non-GUI view of every canopy
        // model is compared against.
        IBakedModel stone = mc.func_175599_af().func_184393_a(
                new ItemStack(Blocks.field_150348_b), mc.field_71441_e, mc.field_71439_g);
        List<ItemStack> stacks = new ArrayList<>();
        int rendered = 0, before = 0, after = 0;
        // Profile p is 0 for the bare stack and 1 or 2 for tagged ones; a stack's list index is
        // k*3+p, giving 33 stacks in all.
        for (int k = 0; k < KINDS.length; k++) for (int p = 0; p < 3; p++) {
            ItemStack stack = new ItemStack(Block.func_149684_b("evmevel:" + KINDS[k]));
            if (p > 0) {
                NBTTagCompound tag = new NBTTagCompound();
                tag.func_74768_a("CanopyDepth", p == 1 ? 0 : 80);
                tag.func_74768_a("CanopyScale", p == 1 ? 10 : 100);
                tag.func_74768_a("CanopyShade", 8);
                tag.func_74768_a("CanopyTint", 3);
                if (p == 2) {
                    tag.func_74768_a("CanopyMaterial", 64);
                    tag.func_74768_a("CanopyTextureLayout", 2);
                }
                // The 65536-byte array makes both tagged profiles large, so the selection and
                // allocation checks below run against heavy tags.
                tag.func_74773_a("Opaque", new byte[65536]);
                stack.func_77982_d(tag);
            }
            stacks.add(stack);
            IBakedModel model = mc.func_175599_af()
                    .func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
            // Null state, null side and seed 0 return the general quad list, which must be
            // non-empty for every kind and profile.
            List<BakedQuad> quads = model.func_188616_a(null, null, 0L);
            require(!quads.isEmpty(), "authored geometry " + KINDS[k]);
            if (p == 0) {
                before += BEFORE[k];
                after += quads.size();
                // Integer math: for canopy, 1728*3/4 = 1296, so 1295 quads passes and 1296 fails.
                require(quads.size() < BEFORE[k] * 3 / 4,
                        "reduced item submission " + KINDS[k] + " before=" + BEFORE[k]
                                + " after=" + quads.size());
                System.out.println("[evmevel][reprolab] canopy-item-cost "
                        + KINDS[k] + " before=" + BEFORE[k] + " after=" + quads.size());
            }
            for (BakedQuad q : quads) {
                require(!q.func_187508_a().func_94215_i().contains("missingno"), "authored atlas sprite");
                // Item vertex data is 7 ints per vertex with x, y, z first as float bits, so v*7+c
                // reads each corner's position; every corner must lie in the unit block within
                // 1e-5.
                int[] data = q.func_178209_a();
                for (int v = 0; v < 4; v++) for (int c = 0; c < 3; c++) {
                    float value = Float.intBitsToFloat(data[v * 7 + c]);
                    require(value >= -1e-05 && value <= 1.00001,
                            "one-block item envelope " + KINDS[k] + " profile=" + p);
                }
            }
            for (ItemCameraTransforms.TransformType t : new ItemCameraTransforms.TransformType[]{
                    ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND,
                    ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND,
                    ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
                    ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND,
                    ItemCameraTransforms.TransformType.GUI,
                    ItemCameraTransforms.TransformType.GROUND,
                    ItemCameraTransforms.TransformType.FIXED}) {
                ItemTransformVec3f actual = model.func_177552_f().func_181688_b(t);
                // GUI is not compared with stone so the icon can use its own transform; its
                // padding is checked from the rendered pixels below.
                if (t != ItemCameraTransforms.TransformType.GUI) {
                    ItemTransformVec3f expected = stone.func_177552_f().func_181688_b(t);
                    // Regular canopy glass may differ from stone in rotation for ground and fixed views.
                    require((KINDS[k].equals("regular_canopy_glass")
                                    && (t == ItemCameraTransforms.TransformType.GROUND
                                    || t == ItemCameraTransforms.TransformType.FIXED)
                                    || actual.field_178364_b.equals(expected.field_178364_b))
                                    && actual.field_178365_c.equals(expected.field_178365_c)
                                    && actual.field_178363_d.equals(expected.field_178363_d),
                            "normal block transform " + t + " " + KINDS[k]);
                }
                BufferedImage frame = SurfaceClientChecks.itemFrame(mc, stack, t);
                // The bounding box starts inverted (min 64, max -1) so the first non-background
                // pixel sets it; the alpha byte is masked off before comparing with the 0x203040
                // background.
                int minX = 64, minY = 64, maxX = -1, maxY = -1, ink = 0;
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
                    if ((frame.getRGB(x, y) & 0xffffff) != 0x203040) {
                        minX = Math.min(minX, x); minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); ++ink;
                    }
                }
                // Needs more than two ink pixels and no ink on row or column 0 or 63, which means
                // at least a one-pixel margin on every side.
                require(ink > 2 && minX > 0 && minY > 0 && maxX < 63 && maxY < 63,
                        "visible padded item " + KINDS[k] + " profile=" + p + " " + t + " ink=" + ink);
                ImageIO.write(frame, "png", new File(output,
                        "canopy-item-" + KINDS[k] + "-" + p + "-" + t + ".png"));
                // Reaches 231 when every check passes: 33 stacks times 7 views.
                ++rendered;
            }
        }
        // 30,000 warm-up lookups cycle through all 33 stacks, about 909 rounds, so any caching is
        // filled before measuring.
        for (int i = 0; i < 30_000; i++) {
            mc.func_175599_af().func_184393_a(
                    stacks.get(i % stacks.size()), mc.field_71441_e, mc.field_71439_g);
        }
        // The com.sun cast exposes per-thread allocated byte counts, and tracking is switched on
        // before the first reading.
        ThreadMXBean bean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        bean.setThreadAllocatedMemoryEnabled(true);
        long id = Thread.currentThread().getId();
        long start = bean.getThreadAllocatedBytes(id);
        for (int i = 0; i < 10_000; i++) {
            mc.func_175599_af().func_184393_a(
                    stacks.get(i % stacks.size()), mc.field_71441_e, mc.field_71439_g);
        }
        long bytes = bean.getThreadAllocatedBytes(id) - start;
        // Ten thousand warm lookups may allocate at most 128 bytes in total on this thread.
        require(bytes <= 128L, "warm selector allocates " + bytes);
        // Index 16 is k=5, p=1: front_canopy_glass with the small tag profile, so its tag exists
        // and can be edited in place.
        ItemStack mutable = stacks.get(16);
        IBakedModel first = mc.func_175599_af().func_184393_a(mutable, mc.field_71441_e, mc.field_71439_g);
        // Scale goes from 10 to 99 on the same stack object, and the next lookup must return a
        // different model instance than before the edit.
        mutable.func_77978_p().func_74768_a("CanopyScale", 99);
        require(mc.func_175599_af().func_184393_a(mutable, mc.field_71441_e, mc.field_71439_g) != first,
                "in-place item edits invalidate selection");
        // Icon memory retained across every model built above must stay within 8 MiB, which is
        // 8,388,608 bytes.
        require(CanopyModels.Icon.retainedBytes() <= 8 * 1024 * 1024, "weighted mesh budget");
        System.out.println("[evmevel][reprolab] canopy-item-presentation PASS rendered=" + rendered
                + " default-quads-before=" + before + " after=" + after
                + " warm10000=" + bytes + " retained=" + CanopyModels.Icon.retainedBytes()
                + " all-families/both-hands/ground/fixed/padded-GUI/mutable-NBT");
    }

    /**
     * Each failed check ends the run with an IllegalStateException that names the check.
     */
    private static void require(boolean value, String cause) {
        if (!value) throw new IllegalStateException("Canopy item: " + cause);
    }

    private CanopyHeldItemChecks() {}
}
