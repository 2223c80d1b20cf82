/*
 * Draws the client-side extras for builder machines: the mounted battery rack, chip and lit port
 * faces; the product growing on the interior platform with sweeping laser beams and a rotating
 * screen preview; and the matching part-fabrication visuals. Every custom vertex goes through
 * point, which transforms by the current pose and writes a fullbright vertex with an up-facing
 * normal, while beam turns two endpoints into two crossed quads. Each method pushes and pops its
 * own pose levels inside try/finally, so the caller's PoseStack comes back at the depth it was
 * passed in. Ramp and controller preview stacks are built on first use and cached in static fields
 * shared by all machines.
 */
package com.evmevel.neoforge.builders.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evmevel.geometry.CoreMesh;
import com.evmevel.machines.BuilderFabricationPose;
import com.evmevel.machines.BuilderOutputBounds;
import com.evmevel.machines.SynthesisLaserStyle;
import com.evmevel.machines.SynthesisPresentation;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeBuilderProducts;
import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.rack.BatteryChargeBar;
import com.evmevel.rack.EmbeddedRackMotion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class NativeSynthesisEffects {
    /**
     * Packed light with block and sky light both at maximum, so effects ignore the surrounding
     * light level.
     */
    private static final int FULLBRIGHT = 15728880;

    /**
     * Reusable output vectors for point, so emitting a vertex allocates nothing.
     */
    private static final class Scratch {
        final Vector3f position = new Vector3f();
        final Vector3f normal = new Vector3f();
    }

    /**
     * One Scratch per thread, so two threads emitting vertices at once never overwrite each
     * other's vectors.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /**
     * Overload with no rack motion, so bays show only the synced battery state.
     */
    public static void mounted(NativeBuilderEntity.Visual visual, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay) {
        mounted(visual, poses, buffers, light, overlay, null, 0.0);
    }

    /**
     * Draws the four rack bays, then the chip item, then the connected port overlays; motion, when
     * non-null, drives bay occupancy, charge level and slide animation at time now.
     */
    public static void mounted(NativeBuilderEntity.Visual visual, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay, EmbeddedRackMotion motion, double now) {
        var spec = SynthesisPresentation.forMachine(visual.design());
        poses.pushPose();
        try {
            // The 180° turn about Y maps local x and z in [0,1] to [-1,0], so the extra +1.0 on X
            // and Z shifts the rack back into the cell that starts at rackX, rackZ.
            poses.translate(spec.rackX + 1.0, spec.rackY, spec.rackZ + 1.0);
            poses.mulPose(Axis.YP.rotationDegrees(180.0f));
            for (int bay = 0; bay < 4; bay++) {
                // Synced battery state, overridden by the rack motion while
                // one is active.
                boolean occupied = !visual.batteries().get(bay).isEmpty();
                // Charge bar length in pixels comes from the stored battery energy, with 10000 as
                // the full amount.
                int charge = BatteryChargeBar.pixels(
                        NativeBatteryModule.energy(visual.batteries().get(bay)), 10000);
                if (motion != null) {
                    occupied = motion.occupied(bay);
                    charge = motion.level(bay);
                }
                emitRack("indicator_" + bay + (occupied ? "_on" : "_off"),
                        poses, buffers, light, overlay);
                if (!occupied) emitRack("slot_empty_" + bay, poses, buffers, light, overlay);
                // Without motion a battery is drawn only when occupied; with motion, visible(bay,
                // now) decides, so a battery still sliding in or out can be drawn even when the
                // bay is not marked occupied.
                if (motion == null ? occupied : motion.visible(bay, now)) {
                    poses.pushPose();
                    try {
                        // The slide is a translation along local Z by the motion's offset for this
                        // bay and time.
                        if (motion != null) poses.translate(0.0, 0.0,
                                motion.offset(bay, now));
                        // A moving battery uses the slot_battery model and a resting one the
                        // seated model; both names end in the bay number and "_0".
                        emitRack((motion != null && motion.moving(bay, now)
                                        ? "slot_battery_" : "slot_seated_battery_") + bay + "_0",
                                poses, buffers, light, overlay);
                        var bar = NativeBuilderModelCache.batteryBar(bay, charge);
                        // The bar is drawn at FULLBRIGHT rather than the passed light, and is
                        // skipped when the cache returns no model for this bay and charge.
                        if (bar != null) bar.emit(poses.last(),
                                buffers.getBuffer(NativeBuilderModelCache.LAYER), FULLBRIGHT, overlay);
                    }
                    finally { poses.popPose(); }
                }
            }
        } finally { poses.popPose(); }

        // The chip item is drawn at a third of its normal size, turned to face the same way as the
        // rack, and placed 0.07 toward -Z from the spec position.
        if (!visual.chip().isEmpty()) {
            poses.pushPose();
            try {
                poses.translate(spec.chipX, spec.chipY, spec.chipZ - 0.07);
                poses.scale(0.35f, 0.35f, 0.35f);
                poses.mulPose(Axis.YP.rotationDegrees(180.0f));
                Minecraft.getInstance().getItemRenderer().renderStatic(visual.chip(),
                        ItemDisplayContext.FIXED, light, overlay, poses, buffers,
                        Minecraft.getInstance().level, 0);
            } finally { poses.popPose(); }
        }

        // Port mask bits: 1 and 2 light power-in on the rear and bottom of the last column (width
        // - 1), 4 lights matter-in on the rear of column 0, 16 lights matter-out on the bottom of
        // column 0, and 8 lights matter-out on the side face.
        int mask = visual.portConnections();
        if ((mask & 1) != 0) rear(poses, buffers, "power_in_on", spec.width - 1);
        if ((mask & 2) != 0) bottom(poses, buffers, "power_in_on", spec.width - 1);
        if ((mask & 4) != 0) rear(poses, buffers, "matter_in_on", 0);
        if ((mask & 16) != 0) bottom(poses, buffers, "matter_out_on", 0);
        if ((mask & 8) != 0) {
            // The quad lies in the plane x = -0.002, covering y 0..1 and z 2..3, just outside the
            // block face so it does not z-fight with it.
            var sprite = sprite("evmevel:blocks/resource_ports/matter_out_on");
            var out = buffers.getBuffer(NativeBuilderModelCache.LAYER);
            point(out, poses, sprite, -0.002, 0, 2, 0, 1, 0xffffffff);
            point(out, poses, sprite, -0.002, 0, 3, 1, 1, 0xffffffff);
            point(out, poses, sprite, -0.002, 1, 3, 1, 0, 0xffffffff);
            point(out, poses, sprite, -0.002, 1, 2, 0, 0, 0xffffffff);
        }
    }

    /**
     * Puts one lit port quad in the plane z = 3.002, covering column x..x+1 and y 0..1; u runs
     * from 0 at x+1 to 1 at x.
     */
    private static void rear(PoseStack poses, MultiBufferSource buffers, String name, int x) {
        var sprite = sprite("evmevel:blocks/resource_ports/" + name);
        var out = buffers.getBuffer(NativeBuilderModelCache.LAYER);
        point(out, poses, sprite, x + 1, 0, 3.002, 0, 1, 0xffffffff);
        point(out, poses, sprite, x, 0, 3.002, 1, 1, 0xffffffff);
        point(out, poses, sprite, x, 1, 3.002, 1, 0, 0xffffffff);
        point(out, poses, sprite, x + 1, 1, 3.002, 0, 0, 0xffffffff);
    }

    /**
     * Puts one lit port quad in the plane y = -0.002, just under the floor, covering x..x+1 and z
     * 2..3.
     */
    private static void bottom(PoseStack poses, MultiBufferSource buffers, String name, int x) {
        var sprite = sprite("evmevel:blocks/resource_ports/" + name);
        var out = buffers.getBuffer(NativeBuilderModelCache.LAYER);
        point(out, poses, sprite, x, -0.002, 2, 0, 0, 0xffffffff);
        point(out, poses, sprite, x + 1, -0.002, 2, 1, 0, 0xffffffff);
        point(out, poses, sprite, x + 1, -0.002, 3, 1, 1, 0xffffffff);
        point(out, poses, sprite, x, -0.002, 3, 0, 1, 0xffffffff);
    }

    /**
     * Empty until first needed; once filled they are reused for every machine.
     */
    private static ItemStack controllerPreview = ItemStack.EMPTY;
    private static ItemStack rampPreview = ItemStack.EMPTY;

    /**
     * Builds the product for building 6 on first call and returns the cached stack after that.
     */
    private static ItemStack rampPreview() {
        if (rampPreview.isEmpty()) rampPreview = NativeBuilderProducts.result(6);
        return rampPreview;
    }

    /**
     * Overload with no easing state: input, template, progress and visibility all come from the
     * synced visual.
     */
    public static void processing(NativeBuilderEntity.Visual visual, PoseStack poses,
            MultiBufferSource buffers, double now) {
        processing(visual, poses, buffers, now, null);
    }

    public static void processing(NativeBuilderEntity.Visual visual, PoseStack poses,
            MultiBufferSource buffers, double now, NativeBuilderProgressMotion.State eased) {
        boolean digitize = visual.mode() == 1;
        // When an eased state is passed, its input, template, progress and visible flag replace
        // the synced ones.
        ItemStack input = eased == null ? visual.input() : eased.input();
        ItemStack template = eased == null ? visual.template() : eased.template();
        // Nothing to show unless processing, progressed, holding a digitize
        // input, or the eased motion is still visible.
        if (eased == null ? !visual.processing() && visual.progress() <= 0.0f
                            && (!digitize || input.isEmpty())
                            : !eased.visible) return;
        // A normal operation builds up the result; digitize runs the same
        // preview in reverse.
        float progress = eased == null ? visual.processing() ? visual.progress() : 1.0f
                : eased.progress;
        // Digitize reverses growth: while processing at progress 0.25 the fraction is 0.75, so the
        // input shrinks. An idle digitize with input still present shows it whole (1.0), and
        // normal builds use progress directly.
        float fraction = digitize
                ? (visual.processing() || visual.input().isEmpty()) ? 1.0f - progress : 1.0f
                : progress;
        // Building 6 is the ramp, 11 the controller, and 5 is also drawn as a block.
        int building = visual.building();
        boolean ramp = building == 6;
        boolean controller = building == 11;
        // The controller stack is cached lazily in the same way as rampPreview, only written
        // inline.
        if (controller && controllerPreview.isEmpty())
            controllerPreview = NativeBuilderProducts.result(building);
        // Digitize and block-shaped outputs render a block template; tower
        // products use the core mesh.
        boolean blockProduct = digitize || building == 5
                || ramp || controller;
        ItemStack stack = digitize ? input
                : ramp ? rampPreview()
                : controller ? controllerPreview : template;
        // Only tower products need a core id; block products leave it null and never read it.
        String id = blockProduct ? null : NativeBuilderProducts.towerCore(building);

        // The result rises on the interior platform.
        poses.pushPose();
        try {
            // Moves to the top of the interior platform, which sits at height 2.25.
            poses.translate(1.0, 2.25, 1.125);
            if (blockProduct) NativeBlockRecipePreview.render(stack, poses,
                    buffers, FULLBRIGHT, OverlayTexture.NO_OVERLAY, fraction);
            else NativeCoreModel.emit(id, fraction, poses.last(),
                    buffers.getBuffer(NativeBuilderModelCache.LAYER),
                    FULLBRIGHT, OverlayTexture.NO_OVERLAY);
        } finally {
            poses.popPose();
        }
        // Beams and the screen preview appear only while actually processing; a finished or
        // eased-out result stops after the platform model.
        if (!visual.processing()) return;

        var white = sprite("minecraft:block/white_concrete");
        var out = buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // The beam targets sit on the product's current top: platform height plus the height at
        // this fraction, plus 0.008 so the ends stay just above the surface.
        double surface = 2.25 + (blockProduct
                ? NativeBlockRecipePreview.upperY(stack, fraction)
                : CoreMesh.height(id, fraction)) + 0.008;
        if (visual.working()) {
            // Four fixed emitters sweep their beams across the product surface.
            for (int i = 0; i < 4; i++) {
                // The emitters sit at the corner pairs x 0.7/2.3 and z 0.95/2.3 at height 4.48;
                // for example i = 3 fires from (2.3, 2.3). Their targets swing ±0.46 around (1.5,
                // 1.625), with phases shifted by i·π/2 in x and i·π in z so the spots move apart.
                int color = SynthesisLaserStyle.color(i, now);
                double ex = 1.5 + 0.46 * Math.sin(now * 0.12 + i * Math.PI / 2.0);
                double ez = 1.625 + 0.46 * Math.sin(now * 0.075 + i * Math.PI);
                double sx = i % 2 == 0 ? 0.7 : 2.3;
                double sz = i < 2 ? 0.95 : 2.3;
                double r = 0.014;
                // Uses the same crossed-quad layout as beam with half-width 0.014; UVs at the
                // sprite centre take a plain white texel, so the vertex colour alone sets the beam
                // colour.
                point(out, poses, white, sx - r, 4.48, sz, 0.5, 0.5, color);
                point(out, poses, white, sx + r, 4.48, sz, 0.5, 0.5, color);
                point(out, poses, white, ex + r, surface, ez, 0.5, 0.5, color);
                point(out, poses, white, ex - r, surface, ez, 0.5, 0.5, color);
                point(out, poses, white, sx, 4.48, sz - r, 0.5, 0.5, color);
                point(out, poses, white, sx, 4.48, sz + r, 0.5, 0.5, color);
                point(out, poses, white, ex, surface, ez + r, 0.5, 0.5, color);
                point(out, poses, white, ex, surface, ez - r, 0.5, 0.5, color);
            }
        }

        // While processing, the screen shows a rotating preview of the
        // staged product.
        if (blockProduct) {
            if (!stack.isEmpty()) {
                poses.pushPose();
                try {
                    // The screen plane position; the 0.002 Z scale flattens the preview onto the
                    // screen.
                    poses.translate(2.125, 1.50, 0.33999999999999997);
                    // A block preview is a unit cube, so all three dimensions passed are 1.0.
                    double scale = SynthesisPresentation.screenPreviewScale(1.0, 1.0, 1.0);
                    poses.scale((float) scale, (float) scale, 0.002f);
                    poses.mulPose(Axis.YP.rotationDegrees((float) (now * 1.4)));
                    // Shifts the block so it turns about its centre rather than its corner.
                    poses.translate(-0.5, -0.5, -0.5);
                    NativeBlockRecipePreview.render(stack, poses, buffers,
                            FULLBRIGHT, OverlayTexture.NO_OVERLAY, 1.0f);
                } finally {
                    poses.popPose();
                }
            }
            // Block products end here, so the tower-core screen preview below never runs for them.
            return;
        }
        // Buildings from 3 upward get no screen preview.
        if (visual.building() >= 3) return;
        poses.pushPose();
        try {
            poses.translate(2.125, 1.50, 0.33999999999999997);
            // The tower preview is scaled from the cached model's width and height, with 3.0
            // passed as the third dimension.
            double scale = SynthesisPresentation.screenPreviewScale(
                    NativeBuilderModelCache.width(id), NativeBuilderModelCache.height(id), 3.0);
            poses.scale((float) scale, (float) scale, 0.002f);
            poses.mulPose(Axis.YP.rotationDegrees((float) (now * 1.4)));
            NativeBuilderModelCache.preview(id, poses, buffers, FULLBRIGHT);
        } finally {
            poses.popPose();
        }
    }

    /** Part-fabrication counterpart of {@link #processing}: screen preview,
     *  the growing part and the fabrication beams. */
    static void partProcessing(NativeBuilderEntity.Visual v, PoseStack p, MultiBufferSource b,
            double now, double work) {
        // The assembly press uses four fixed emitters; any other design uses one moving head with
        // a scan fan.
        boolean press = v.design().equals("assembly_press");
        var spec = SynthesisPresentation.forMachine(v.design());
        // The screen shows the currently selected part even before any work starts.
        ItemStack staged = NativeBuilderPartFabrication.item(v.design(), v.selected());
        if (!staged.isEmpty()) {
            p.pushPose();
            try {
                // Sits 0.01 in front of the screen and fills 72% of its size, flattened in Z.
                p.translate(spec.screenX, spec.screenY, spec.screenZ - 0.01);
                p.scale((float) spec.screenSize * 0.72f, (float) spec.screenSize * 0.72f, 0.002f);
                p.mulPose(Axis.YP.rotationDegrees((float) (now * 1.4)));
                Minecraft.getInstance().getItemRenderer().renderStatic(staged,
                        ItemDisplayContext.FIXED, FULLBRIGHT, OverlayTexture.NO_OVERLAY, p, b,
                        Minecraft.getInstance().level, 0);
            } finally { p.popPose(); }
        }
        double progress = v.progress();
        // With no progress and no work there is no part or beam to draw.
        if (progress <= 0.0 && !v.working()) return;
        var entry = NativeBuilderPartFabrication.geometry(v.design(), v.building());
        // Designs or buildings with no fabrication geometry draw only the screen item.
        if (entry == null) return;
        var bounds = BuilderOutputBounds.forMachine(v.design());

        p.pushPose();
        try {
            // The part is centred on the output area and stands on its floor.
            p.translate(bounds.centerX(), bounds.minY, bounds.centerZ());
            // The part grows upward with progress.
            NativeBuilderPartFabrication.emit(entry, progress, p.last(),
                    b.getBuffer(NativeBuilderModelCache.LAYER), sprite("evmevel:blocks/core_flat"));
        } finally { p.popPose(); }
        if (!v.working()) return;

        var model = entry.model;
        // The beam ends follow the part's current top at this progress, 0.008 above it.
        double surface = bounds.minY + model.height(progress) + 0.008;
        var white = sprite("evmevel:blocks/core_flat");
        var out = b.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // The press beams start at fixed points at y 2.4375. Each target sweeps ±45% of the part's
        // footprint around its centre, with the same phase pattern as the synthesis emitters.
        if (press) {
            for (int i = 0; i < 4; i++) {
                double sx = i % 2 == 0 ? 1.125 : 3.125, sz = i < 2 ? 0.4375 : 2.5;
                double ex = bounds.centerX() + (model.minX + model.maxX) / 2.0
                        + (model.maxX - model.minX) * 0.45 * Math.sin(work * 0.12 + i * Math.PI / 2);
                double ez = bounds.centerZ() + (model.minZ + model.maxZ) / 2.0
                        + (model.maxZ - model.minZ) * 0.45 * Math.sin(work * 0.075 + i * Math.PI);
                beam(out, p, white, sx, 2.4375, sz, ex, surface, ez, 0.009, 0xb04fee75);
            }
        } else {
            // The head casts a fan onto a scan line across the part's top
            // surface, with a short glowing beam at the head itself.
            double sx = 2.5 + BuilderFabricationPose.headX(work), sy = 3.25,
                    sz = 1.5625 + BuilderFabricationPose.armZ(work);
            // The scan line moves along Z across ±45% of the part's depth around its centre.
            double scan = bounds.centerZ() + (model.minZ + model.maxZ) / 2.0
                    + (model.maxZ - model.minZ) * 0.45 * Math.sin(work * 0.11);
            double min = bounds.centerX() + model.minX, max = bounds.centerX() + model.maxX;
            // The first quad repeats the head as its fourth vertex, so it collapses into a
            // triangle from the head to both ends of the scan line.
            point(out, p, white, sx, sy, sz, 0.5, 0.5, 0x324baeff);
            point(out, p, white, min, surface, scan, 0.5, 0.5, 0x324baeff);
            point(out, p, white, max, surface, scan, 0.5, 0.5, 0x324baeff);
            point(out, p, white, sx, sy, sz, 0.5, 0.5, 0x324baeff);
            // A strip 0.018 wide in Z that marks the scan line across the part from min to max X.
            point(out, p, white, min, surface, scan - 0.009, 0.5, 0.5, 0xc05bbcff);
            point(out, p, white, max, surface, scan - 0.009, 0.5, 0.5, 0xc05bbcff);
            point(out, p, white, max, surface, scan + 0.009, 0.5, 0.5, 0xc05bbcff);
            point(out, p, white, min, surface, scan + 0.009, 0.5, 0.5, 0xc05bbcff);
            // A short vertical beam, 0.036 tall, drawn at the head itself.
            beam(out, p, white, sx, sy + 0.018, sz, sx, sy - 0.018, sz, 0.018, 0xd06ccaff);
        }
    }

    /**
     * Draws two quads from start to end, one widened by ±r along X and one along Z, so a thin beam
     * stays visible from most viewing angles; UVs stay at the sprite centre.
     */
    private static void beam(VertexConsumer o, PoseStack p, net.minecraft.client.renderer.texture.TextureAtlasSprite s,
            double sx, double sy, double sz, double x, double y, double z, double r, int color) {
        point(o, p, s, sx - r, sy, sz, 0.5, 0.5, color);
        point(o, p, s, sx + r, sy, sz, 0.5, 0.5, color);
        point(o, p, s, x + r, y, z, 0.5, 0.5, color);
        point(o, p, s, x - r, y, z, 0.5, 0.5, color);
        point(o, p, s, sx, sy, sz - r, 0.5, 0.5, color);
        point(o, p, s, sx, sy, sz + r, 0.5, 0.5, color);
        point(o, p, s, x, y, z + r, 0.5, 0.5, color);
        point(o, p, s, x, y, z - r, 0.5, 0.5, color);
    }

    /**
     * Rack parts with no cached model are skipped silently.
     */
    private static void emitRack(String name, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay) {
        var model = NativeBuilderModelCache.rack(name);
        if (model != null) model.emit(poses.last(),
                buffers.getBuffer(NativeBuilderModelCache.LAYER), light, overlay);
    }

    /**
     * Looks up a sprite in the block atlas by its namespaced id.
     */
    private static TextureAtlasSprite sprite(String id) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.parse(id));
    }

    /**
     * The position goes through the pose matrix and the normal is local up (0, 1, 0) through the
     * normal matrix. Light is always FULLBRIGHT and the overlay is always none, whatever the
     * caller's light was.
     */
    private static void point(VertexConsumer target, PoseStack pose, TextureAtlasSprite sprite,
            double x, double y, double z, double u, double v, int color) {
        Scratch s = SCRATCH.get();
        pose.last().pose().transformPosition((float) x, (float) y, (float) z, s.position);
        pose.last().transformNormal(0.0f, 1.0f, 0.0f, s.normal);
        target.addVertex(s.position.x, s.position.y, s.position.z).setColor(color)
                .setUv(sprite.getU((float) u), sprite.getV((float) v))
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULLBRIGHT)
                .setNormal(s.normal.x, s.normal.y, s.normal.z);
    }

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private NativeSynthesisEffects() {}
}
