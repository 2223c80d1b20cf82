/*
 * Draws a builder machine in a block-entity render pass: resource port overlays, an animated
 * four-bay battery rack, the item or core being built or scanned, work lasers and a clipped recipe
 * preview screen. render is the entry point: it moves into the machine's rotated local frame, then
 * calls the drawing helpers in a fixed order. The rack animation is kept between frames in a
 * per-world, per-position cache of Rack objects; observe advances it without drawing, and the
 * clear methods drop it. Every helper that opens a batch in the shared Tessellator buffer also
 * draws it before returning, so only one batch is open at a time.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.client.ModuleRackModel;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.geometry.CoreMesh;
import com.evmevel.machines.BuilderOutputBounds;
import com.evmevel.machines.SynthesisLaserStyle;
import com.evmevel.machines.SynthesisPresentation;
import com.evmevel.rack.EmbeddedRackMotion;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.tiles.TileEntityConstructor;

import java.nio.DoubleBuffer;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Renders a builder machine's battery rack, resource ports, output, lasers and recipe screen. */
public final class SynthesisTowerRenderer {

    private static final String[] DESIGNS = {"synthesis_tower", "assembly_press", "enclosed_gantry"};
    /**
     * Reused scratch buffer for clip-plane equations. screenClip clears, refills and flips it
     * before each glClipPlane call, so the values from one plane never reach the next.
     */
    private static final DoubleBuffer SCREEN_CLIP = BufferUtils.createDoubleBuffer(4);
    private static final DoubleBuffer CLIP = BufferUtils.createDoubleBuffer(4);
    /**
     * Keyed weakly by World, so a world's racks can be collected once nothing else holds the
     * world. The inner map is keyed by block position and is created on first use in rack.
     */
    private static final java.util.Map<World, java.util.LinkedHashMap<BlockPos, Rack>> RACKS = new java.util.WeakHashMap<>();

    /**
     * Drops one world's rack cache plus the fabrication motion, voxel and item-geometry caches,
     * for example when that world unloads.
     */
    public static void clear(World world) {
        RACKS.remove(world);
        BuilderFabricationMotion.clear(world);
        BuilderFabricationVoxels.clear();
        BuilderItemGeometry.clear();
    }
    /**
     * Empties the rack cache for every world and the recipe preview cache. It does not call the
     * other clears that clear(World) makes.
     */
    public static void clear() {
        RACKS.clear();
        BuilderRecipePreview.clear();
    }

    /** Advances the persistent battery rack state of the machine. */
    public static void observe(TileEntityConstructor machine) {
        if (machine.func_145831_w() != null && machine.builder()) {
            rack(machine, MachineVisualMotion.now());
        }
    }

    /**
     * Finds or creates this machine's Rack, passes it the current bay contents, sequences and
     * charge levels at time now, and returns its motion for drawing.
     */
    private static EmbeddedRackMotion rack(TileEntityConstructor machine, double now) {
        java.util.LinkedHashMap<BlockPos, Rack> worldRacks = RACKS.get(machine.func_145831_w());
        if (worldRacks == null) {
            // access-ordered so the least recently used rack is evicted first
            worldRacks = new java.util.LinkedHashMap<>(16, .75F, true);
            RACKS.put(machine.func_145831_w(), worldRacks);
        }
        Rack rack = worldRacks.get(machine.func_174877_v());
        // A Rack belongs to one renderIdentity. If a different identity appears at the same
        // position, the old animation is thrown away and a fresh one starts.
        if (rack == null || !rack.identity.equals(machine.renderIdentity())) {
            rack = new Rack(machine.renderIdentity());
            worldRacks.put(machine.func_174877_v().func_185334_h(), rack);
            // Caps each world at 256 racks. The get above counts as an access, so racks drawn
            // every frame stay near the tail and are not the ones removed.
            if (worldRacks.size() > 256) worldRacks.remove(worldRacks.keySet().iterator().next());
        }
        // Bit n is set when bay n holds a battery. For example, batteries in bays 0 and 2 give 1 |
        // 4 = 5.
        int occupied = 0;
        for (int bay = 0; bay < 4; bay++) {
            if (ModuleBatteryData.isBattery(machine.batteryStack(bay))) occupied |= 1 << bay;
        }
        // Each bay's energy is turned into a bar length by BatteryChargeBar.pixels against 10000.
        rack.motion.observe(occupied, machine.batterySequence(0), machine.batterySequence(1),
                machine.batterySequence(2), machine.batterySequence(3),
                com.evmevel.rack.BatteryChargeBar.pixels(machine.batteryEnergy(0), 10000),
                com.evmevel.rack.BatteryChargeBar.pixels(machine.batteryEnergy(1), 10000),
                com.evmevel.rack.BatteryChargeBar.pixels(machine.batteryEnergy(2), 10000),
                com.evmevel.rack.BatteryChargeBar.pixels(machine.batteryEnergy(3), 10000), now);
        return rack.motion;
    }

    public static void render(TileEntityConstructor machine, double x, double y, double z, float partial) {
        if (!machine.builder()) return;
        SynthesisPresentation.Spec metrics = SynthesisPresentation.forMachine(machine.builderMachine());
        Minecraft mc = Minecraft.func_71410_x();
        // The matrix push here is matched by the pop in the finally block, so the early return
        // below still leaves the matrix stack balanced.
        GlStateManager.func_179094_E();
        try(TurntableRenderState renderState = new TurntableRenderState()) {
            // Moves the origin to the machine's pivot corner, so all later coordinates are in
            // machine-local blocks.
            GlStateManager.func_179137_b(
                    x - machine.pivot().func_177958_n(),
                    y - machine.pivot().func_177956_o(),
                    z - machine.pivot().func_177952_p());
            // Each case translates before it rotates, which keeps the rotated footprint on the
            // same blocks. For SOUTH, a local point (x, z) is turned to (-x, -z) and then shifted
            // to (width - x, depth - z). NORTH needs neither step.
            switch (machine.facing()) {
                case EAST -> { GlStateManager.func_179109_b(metrics.depth, 0, 0); GlStateManager.func_179114_b(-90, 0, 1, 0); }
                case SOUTH -> { GlStateManager.func_179109_b(metrics.width, 0, metrics.depth); GlStateManager.func_179114_b(180, 0, 1, 0); }
                case WEST -> { GlStateManager.func_179109_b(0, 0, metrics.width); GlStateManager.func_179114_b(-270, 0, 1, 0); }
                default -> {}
            }
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // Sets fixed lightmap coordinates, the same 240/240 that beamVertex writes on each
            // vertex.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240, 240);
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            // Ports are drawn first with the block atlas bound just above. ports draws its own
            // batch before the rack batch is started.
            ports(machine.synthesisConnections(), metrics);
            double now = MachineVisualMotion.now();
            EmbeddedRackMotion rack = rack(machine, now);
            BufferBuilder rackBuffer = Tessellator.func_178181_a().func_178180_c();
            rackBuffer.func_178969_c(0, 0, 0);
            rackBuffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            // All four bays go into one batch. Visibility, motion and slide offset are sampled at
            // the same now used for the update just above.
            for (int bay = 0; bay < 4; bay++) {
                ModuleRackModel.emitEmbedded(rackBuffer, EnumFacing.NORTH, bay, rack.level(bay), rack.occupied(bay),
                        rack.visible(bay, now), rack.moving(bay, now), metrics.rackX, metrics.rackY,
                        metrics.rackZ, rack.offset(bay, now), 0xF000F0);
            }
            Tessellator.func_178181_a().func_78381_a();
            // With no view entity, or when its value against the machine position is above 576,
            // rendering ends here. Ports and rack are drawn, but the output, lasers and screen are
            // skipped.
            if (mc.func_175606_aa() == null
                    || mc.func_175606_aa().func_174818_b(machine.func_174877_v()) > 576) return;
            boolean processing = machine.processing();
            ItemStack completed = machine.synthesisInventory().getStackInSlot(1);
            // While an item is building or a finished one waits in slot 1, the screen shows the
            // design being built. Otherwise it shows the design currently selected.
            String design = machine.builderRecipe(processing || !completed.func_190926_b() ? machine.buildDesign() : machine.selectedDesign());
            boolean liveScan = machine.digitizing() && (processing || !machine.digitizeBlock().func_190926_b());
            if (liveScan) {
                ItemStack scanned = machine.digitizeBlock();
                IBlockState state = com.evmevel.machines.BlockRecipeData.state(scanned);
                // A scan runs the build display backwards. At buildProgress 0.25 the scanned block
                // is drawn at 0.75, and it reaches 0 when the scan finishes.
                double scan = processing ? 1.0F - machine.buildProgress() : 1;
                // Constructor-core blocks use their own core mesh and the core lasers. Any other
                // scanned block uses the voxel fabrication model, which draws its own lasers.
                if (state.func_177230_c() instanceof BlockConstructorCore) {
                    core(state, scan);
                    if (processing && machine.working()) lasers(((BlockConstructorCore) state.func_177230_c()).design, scan, now);
                } else {
                    fabrication(machine, scanned, scan);
                }
            } else if (machine.synthesis() && (processing || !completed.func_190926_b())) {
                // While processing, the display follows buildProgress toward the builder's result
                // for buildDesign. Once done, it shows the item in slot 1 at full progress.
                double progression = processing ? machine.buildProgress() : 1.0;
                ItemStack shown = processing ? machine.builderResult(machine.buildDesign()) : completed;
                IBlockState state = Block.func_149634_a(shown.func_77973_b()).func_176223_P();
                if (state.func_177230_c() instanceof BlockConstructorCore) {
                    core(state, progression);
                    if (processing && machine.working()) lasers(((BlockConstructorCore) state.func_177230_c()).design, progression, now);
                } else if (processing) {
                    fabrication(machine, shown, progression);
                } else if (!shown.func_190926_b() && shown.func_77973_b() instanceof ItemBlock) {
                    IBlockState placed = com.evmevel.machines.BlockRecipeData.state(shown);
                    if ("minecraft".equals(placed.func_177230_c().getRegistryName().func_110624_b()))
                        finishedBlock(machine, placed);
                    else fabrication(machine, shown, 1.0);
                }
            }
            // Builders for which synthesis() is false always use the voxel model, for both the
            // item in progress and the finished one.
            if (!machine.synthesis() && (processing || !completed.func_190926_b()))
                fabrication(machine, processing ? machine.builderResult(machine.buildDesign()) : completed,
                    processing ? machine.buildProgress() : 1.0);
            screen(machine, design, now, metrics);
        } finally {
            // Runs on every exit, including the early return. It resets the shared buffer's
            // translation and pops the matrix pushed at the start.
            Tessellator.func_178181_a().func_178180_c().func_178969_c(0, 0, 0);
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Draws a finished block with the game's block model renderer at the same local point used for
     * cores. The block's tint for tint index 0 is split into channel factors; for example,
     * 0x7FB238 gives about 0.498, 0.698 and 0.220.
     */
    private static void finishedBlock(TileEntityConstructor machine, IBlockState state) {
        Minecraft mc = Minecraft.func_71410_x();
        net.minecraft.client.renderer.BlockRendererDispatcher renderer = mc.func_175602_ab();
        int tint = mc.func_184125_al().func_186724_a(state, machine.func_145831_w(), machine.func_174877_v(), 0);
        GlStateManager.func_179094_E();
        try(TurntableRenderState ignored = new TurntableRenderState()) {
            GlStateManager.func_179137_b(1, 2.25F, 1.125F);
            // Blocks in the translucent layer need blending turned on, or their alpha would be
            // ignored.
            if (state.func_177230_c().func_180664_k() == net.minecraft.util.BlockRenderLayer.TRANSLUCENT) {
                GlStateManager.func_179147_l();
                GlStateManager.func_179120_a(770, 771, 1, 0);
            }
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            renderer.func_175019_b().func_187495_a(state, renderer.func_184389_a(state),
                1, ((tint >> 16) & 0xFF) / 255.0F, ((tint >> 8) & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F);
        } finally { GlStateManager.func_179121_F(); }
    }

    /**
     * Cached per position. It pairs the render identity with the rack animation it owns, so a new
     * identity also means a new EmbeddedRackMotion.
     */
    private static final class Rack {
        final UUID identity;
        final EmbeddedRackMotion motion = new EmbeddedRackMotion();
        Rack(UUID identity) { this.identity = identity; }
    }

    /**
     * Draws a constructor core's design mesh, grown to the given progress, at the local core
     * origin. Any other block does nothing.
     */
    private static void core(IBlockState state, double progress) {
        if (!(state.func_177230_c() instanceof BlockConstructorCore)) return;
        String design = ((BlockConstructorCore) state.func_177230_c()).design;
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179137_b(1.0, 2.25, 1.125);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_178969_c(0, 0, 0);
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            CoreModels.emit(buffer, design, progress, 0xF000F0);
            Tessellator.func_178181_a().func_78381_a();
        } finally { GlStateManager.func_179121_F(); }
    }

    /**
     * Draws an output as a voxel model whose base sits at the centre of the machine's output
     * bounds, at its lowest y. The press flag picks the model variant and the laser layout.
     */
    private static void fabrication(TileEntityConstructor machine, ItemStack output, double progress) {
        if (output.func_190926_b()) return;
        boolean press = "assembly_press".equals(machine.builderMachine());
        BuilderOutputBounds bounds = BuilderOutputBounds.forMachine(machine.builderMachine());
        BuilderFabricationVoxels.Model model = BuilderFabricationVoxels.get(output, press);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179137_b(bounds.centerX(), bounds.minY, bounds.centerZ());
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_178969_c(0, 0, 0);
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            model.emit(buffer, progress);
            Tessellator.func_178181_a().func_78381_a();
        } finally { GlStateManager.func_179121_F(); }
        if (machine.processing() && machine.working()) {
            // Beams end 0.008 above the model's current height at this progress, so they meet the
            // visible top surface as it grows.
            fabricationLasers(machine, press, bounds, model, bounds.minY + model.height(progress) + .008,
                BuilderFabricationMotion.sample(machine));
        }
    }

    /**
     * Picks one of three beam layouts. The state changes here are made inside the
     * TurntableRenderState resource. Unlike lasers, nothing is read back and restored by hand.
     */
    private static void fabricationLasers(TileEntityConstructor machine, boolean press, BuilderOutputBounds bounds,
                                          BuilderFabricationVoxels.Model model, double top, BuilderFabricationMotion.Pose pose) {
        try(TurntableRenderState ignored = new TurntableRenderState()) {
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 771);
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
            TextureAtlasSprite white = Minecraft.func_71410_x().func_147117_R().func_110572_b("evmevel:blocks/core_flat");
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_178969_c(0, 0, 0);
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            if (machine.synthesis()) {
                for (int index = 0; index < 4; index++) {
                    // The four emitters sit at the corners (.70, .95), (2.30, .95), (.70, 2.30)
                    // and (2.30, 2.30). Index 0 is at the first corner and index 3 at the last.
                    double sourceX = index % 2 == 0 ? .70 : 2.30;
                    double sourceZ = index < 2 ? .95 : 2.30;
                    // The phase offsets spread the four beams apart. For index 1 at work 0, x is
                    // at centre + .46 and z is at centre, because sin(pi) is 0.
                    double impactX = bounds.centerX() + .46 * Math.sin(pose.work() * .12 + index * Math.PI / 2);
                    double impactZ = bounds.centerZ() + .46 * Math.sin(pose.work() * .075 + index * Math.PI);
                    beam(buffer, white, sourceX, 4.48, sourceZ, impactX, top, impactZ, .014,
                        SynthesisLaserStyle.color(index, pose.work()));
                }
            } else if (press) {
                for (int index = 0; index < 4; index++) {
                    double sourceX = index % 2 == 0 ? 1.125 : 3.125;
                    double sourceZ = index < 2 ? .4375 : 2.50;
                    // Targets swing around the model's own centre, within 45% of its width and
                    // depth, so on the press the beams stay over the part.
                    double impactX = bounds.centerX() + (model.minX + model.maxX) / 2
                        + (model.maxX - model.minX) * .45 * Math.sin(pose.work() * .12 + index * Math.PI / 2);
                    double impactZ = bounds.centerZ() + (model.minZ + model.maxZ) / 2
                            + (model.maxZ - model.minZ) * .45 * Math.sin(pose.work() * .075 + index * Math.PI);
                    beam(buffer, white, sourceX, 2.4375, sourceZ, impactX, top, impactZ, .009, 0xB04FEE75);
                }
            } else {
                // The gantry head follows the pose. One fan reaches from the head to a line across
                // the model at the moving z zone. The source is repeated as the fourth vertex, so
                // that quad closes as a triangle.
                double sourceX = 2.5 + pose.headX();
                double sourceY = 3.25;
                double sourceZ = 1.5625 + pose.armZ();
                double zone = bounds.centerZ() + (model.minZ + model.maxZ) / 2
                    + (model.maxZ - model.minZ) * .45 * Math.sin(pose.work() * .11);
                beamVertex(buffer, white, sourceX, sourceY, sourceZ, 0x324BAEFF);
                beamVertex(buffer, white, bounds.centerX() + model.minX, top, zone, 0x324BAEFF);
                beamVertex(buffer, white, bounds.centerX() + model.maxX, top, zone, 0x324BAEFF);
                beamVertex(buffer, white, sourceX, sourceY, sourceZ, 0x324BAEFF);
                // A thin band 0.018 deep along the target line marks where the fan lands on the
                // model.
                beamVertex(buffer, white, bounds.centerX() + model.minX, top, zone - .009, 0xC05BBCFF);
                beamVertex(buffer, white, bounds.centerX() + model.maxX, top, zone - .009, 0xC05BBCFF);
                beamVertex(buffer, white, bounds.centerX() + model.maxX, top, zone + .009, 0xC05BBCFF);
                beamVertex(buffer, white, bounds.centerX() + model.minX, top, zone + .009, 0xC05BBCFF);
                // A short vertical beam, 0.036 tall, makes a small bright marker at the head
                // itself.
                beam(buffer, white, sourceX, sourceY + .018, sourceZ, sourceX, sourceY - .018, sourceZ,
                    .018, 0xD06CCAFF);
            }
            Tessellator.func_178181_a().func_78381_a();
        }
    }

    /**
     * Emits two crossed four-vertex strips between the endpoints, one widened along x and one
     * along z. The beam still has width when one strip is seen edge-on.
     */
    private static void beam(BufferBuilder buffer, TextureAtlasSprite white, double start, double startY,
                             double startZ, double end, double endY, double endZ, double radius, int color) {
        beamVertex(buffer, white, start - radius, startY, startZ, color);
        beamVertex(buffer, white, start + radius, startY, startZ, color);
        beamVertex(buffer, white, end + radius, endY, endZ, color);
        beamVertex(buffer, white, end - radius, endY, endZ, color);
        beamVertex(buffer, white, start, startY, startZ - radius, color);
        beamVertex(buffer, white, start, startY, startZ + radius, color);
        beamVertex(buffer, white, end, endY, endZ + radius, color);
        beamVertex(buffer, white, end, endY, endZ - radius, color);
    }

    private static void screen(TileEntityConstructor machine, String design, double now,
                               SynthesisPresentation.Spec metrics) {
        GlStateManager.func_179094_E();
        // Saving the transform and enable bits lets glPopAttrib turn off the four clip planes
        // enabled below, after the preview is drawn.
        GL11.glPushAttrib(GL11.GL_TRANSFORM_BIT | GL11.GL_ENABLE_BIT);
        try {
            // The 0.01 z shift places the preview just in front of the screen face.
            GlStateManager.func_179137_b(metrics.screenX, metrics.screenY, metrics.screenZ - .01);
            // Clips to a square just inside the screen. For screenSize 1 the half-width is 0.5 -
            // 0.015625 = 0.484375.
            double clip = metrics.screenSize / 2 - .015625;
            screenClip(GL11.GL_CLIP_PLANE0, 1, 0, clip);
            screenClip(GL11.GL_CLIP_PLANE1, -1, 0, clip);
            screenClip(GL11.GL_CLIP_PLANE2, 0, 1, clip);
            screenClip(GL11.GL_CLIP_PLANE3, 0, -1, clip);
            // Fits the preview's extent into 87.5% of the screen. For screenSize 1 and extent 2
            // the scale is 0.4375. The z scale of 0.002 flattens the preview onto the screen.
            double dynamicScale = metrics.screenSize * .875
                    / BuilderRecipePreview.extent(design, machine.func_70301_a(0));
            GlStateManager.func_179139_a(dynamicScale, dynamicScale, .002);
            BuilderRecipePreview.render(design, machine.func_70301_a(0), (float) (now * 1.4));
        } finally {
            GL11.glPopAttrib();
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Plane (x, y, 0, offset) keeps points where x*a + y*b + offset >= 0. With (1, 0) that means a
     * >= -offset. The equation is taken in the modelview in effect at this call.
     */
    private static void screenClip(int plane, double x, double y, double offset) {
        SCREEN_CLIP.clear();
        SCREEN_CLIP.put(x).put(y).put(0).put(offset).flip();
        GL11.glClipPlane(plane, SCREEN_CLIP);
        GL11.glEnable(plane);
    }

    /**
     * Draws four core lasers driven by wall time. It saves the blend enable, lighting, depth mask
     * and all four blend factors first, and puts them back in the finally block, so the caller's
     * state survives even if drawing throws.
     */
    private static void lasers(String design, double progress, double now) {
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean depth = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 771);
        GlStateManager.func_179132_a(false);
        try {
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
            TextureAtlasSprite white = Minecraft.func_71410_x().func_147117_R().func_110572_b("minecraft:blocks/concrete_white");
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_178969_c(0, 0, 0);
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            // Beams end 0.008 above the core mesh's height at this progress, measured from the
            // core base at y 2.25.
            double top = 2.25 + CoreMesh.height(design, progress) + .008;
            for (int index = 0; index < 4; index++) {
                double xOffset = .5 + .46 * Math.sin(now * .12 + index * Math.PI / 2);
                double zOffset = .5 + .46 * Math.sin(now * .075 + index * Math.PI);
                double sourceX = index % 2 == 0 ? .70 : 2.30, sourceZ = index < 2 ? .95 : 2.30;
                // Targets move around (1.5, 1.625) by up to 0.46 in x and z. That keeps endX
                // within [1.04, 1.96] and endZ within [1.165, 2.085].
                double endX = 1 + xOffset, endZ = 1.125 + zOffset;
                double radius = .014;
                int color = SynthesisLaserStyle.color(index, now);
                beamVertex(buffer, white, sourceX - radius, 4.48, sourceZ, color);
                beamVertex(buffer, white, sourceX + radius, 4.48, sourceZ, color);
                beamVertex(buffer, white, endX + radius, top, endZ, color);
                beamVertex(buffer, white, endX - radius, top, endZ, color);
                beamVertex(buffer, white, sourceX, 4.48, sourceZ - radius, color);
                beamVertex(buffer, white, sourceX, 4.48, sourceZ + radius, color);
                beamVertex(buffer, white, endX, top, endZ + radius, color);
                beamVertex(buffer, white, endX, top, endZ - radius, color);
            }
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            GlStateManager.func_179132_a(depth);
            GlStateManager.func_179120_a(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            if (!blend) GlStateManager.func_179084_k();
            if (lighting) GlStateManager.func_179145_e();
        }
    }
    private static void beamVertex(BufferBuilder buffer, TextureAtlasSprite texture, double x, double y, double z,
                                   int color) {
        // Colors are packed ARGB, alpha in the top byte. For example, 0xB04FEE75 gives alpha 176,
        // red 79, green 238 and blue 117. UVs sample the sprite's centre, so the whole beam takes
        // one texel's color.
        buffer.func_181662_b(x, y, z).func_181669_b(color >>> 16 & 0xFF, color >>> 8 & 0xFF, color & 0xFF, color >>> 24)
                .func_187315_a(texture.func_94214_a(8), texture.func_94207_b(8)).func_187314_a(240, 240).func_181675_d();
    }

    /**
     * Draws the port overlays in one batch. The connection bits are: 1 for power-in on the back, 2
     * for power-in underneath, 4 for matter-in on the back, 8 for matter-out on the side and 0x10
     * for matter-out underneath. A set bit picks the _on sprite. Power ports sit in the last
     * column, at width - 1, and matter ports in column 0.
     */
    private static void ports(int connections, SynthesisPresentation.Spec metrics) {
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_178969_c(0, 0, 0);
        buffer.func_181668_a(7, DefaultVertexFormats.field_181709_i);
        rear(buffer, "power_in_" + ((connections & 1) != 0 ? "on" : "off"), metrics.width - 1, 0, metrics.depth);
        bottom(buffer, "power_in_" + ((connections & 2) != 0 ? "on" : "off"), metrics.width - 1, 0, metrics.depth);
        rear(buffer, "matter_in_" + ((connections & 4) != 0 ? "on" : "off"), 0, 0, metrics.depth);
        bottom(buffer, "matter_out_" + ((connections & 0x10) != 0 ? "on" : "off"), 0, 0, metrics.depth);
        rightSide(buffer, "matter_out_" + ((connections & 8) != 0 ? "on" : "off"), 0, 0, metrics.depth);
        Tessellator.func_178181_a().func_78381_a();
    }
    private static TextureAtlasSprite sprite(String name) {
        return Minecraft.func_71410_x().func_147117_R().func_110572_b("evmevel:blocks/resource_ports/" + name);
    }
    /**
     * Quad on the back face, pushed 0.002 out past z = depth so it does not z-fight with the block
     * surface.
     */
    private static void rear(BufferBuilder buffer, String name, int x, int y, int depth) {
        TextureAtlasSprite texture = sprite(name);
        vertex(buffer, texture, x + 1, y, depth + .002, 0, 1); vertex(buffer, texture, x, y, depth + .002, 1, 1);
        vertex(buffer, texture, x, y + 1, depth + .002, 1, 0); vertex(buffer, texture, x + 1, y + 1, depth + .002, 0, 0);
    }
    /**
     * Quad on the underside, 0.002 below y, covering the last row of depth, from depth - 1 to
     * depth.
     */
    private static void bottom(BufferBuilder buffer, String name, int x, int y, int depth) {
        TextureAtlasSprite texture = sprite(name);
        vertex(buffer, texture, x, y - .002, depth - 1, 0, 0); vertex(buffer, texture, x + 1, y - .002, depth - 1, 1, 0);
        vertex(buffer, texture, x + 1, y - .002, depth, 1, 1); vertex(buffer, texture, x, y - .002, depth, 0, 1);
    }
    /**
     * Quad on the x-side face of the given column, 0.002 outward, covering the last row of depth.
     */
    private static void rightSide(BufferBuilder buffer, String name, int x, int y, int depth) {
        TextureAtlasSprite texture = sprite(name);
        vertex(buffer, texture, x - .002, y, depth - 1, 0, 1); vertex(buffer, texture, x - .002, y, depth, 1, 1);
        vertex(buffer, texture, x - .002, y + 1, depth, 1, 0); vertex(buffer, texture, x - .002, y + 1, depth - 1, 0, 0);
    }
    /**
     * Writes position, then texture, then color. The format passed to begin in ports must list its
     * elements in that same order. UV in 0..1 is scaled by 16 because sprite interpolation takes
     * pixel units.
     */
    private static void vertex(BufferBuilder buffer, TextureAtlasSprite texture, double x, double y, double z,
                               double u, double v) {
        buffer.func_181662_b(x, y, z).func_187315_a(texture.func_94214_a(u * 16), texture.func_94207_b(v * 16))
                .func_181669_b(255, 255, 255, 255).func_181675_d();
    }

    /**
     * These values match the literal offsets in core and finishedBlock and the 2.25 base in
     * lasers. Those methods use the literals, so a change here must be repeated there.
     */
    public static final double CORE_X = 1, CORE_Y = 2.25, CORE_Z = 1.125;
    /**
     * Only static members, so instances are never needed.
     */
    private SynthesisTowerRenderer() {}
}
