/*
 * Renders constructor machines on the client along two paths: the batched fast path hands the tile
 * straight to an embedded UniversalConstructorFastTESR, while the normal path runs that same body
 * and then draws displays, synthesis towers and token slots. Both paths first require
 * CoreArmHandoff.allowed and then report the draw through CoreArmHandoff.drawn. The body's
 * drawMachine picks one branch per tile (Maxwell, observer-scaled, meridian drive, shutters, dish,
 * enclosed gantry or a plain state model) and samples MachineVisualMotion poses for the moving
 * parts. Observer model paths are built once per design and kept in a static map.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.client.AnimatedSpriteGate;
import com.evmevel.client.MachineDisplayRenderer;
import com.evmevel.client.TETokenSlot;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.gear.client.CoreArmHandoff;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

public final class TEConstructor extends TileEntitySpecialRenderer<TileEntityConstructor> {
    /**
     * Keyed by object identity, so two distinct design objects get separate entries even if they
     * are equal; this class never removes an entry.
     */
    private static final Map<FrameMachineDesign, String[][]> OBSERVER_KEYS =
        new IdentityHashMap<FrameMachineDesign, String[][]>();

    /**
     * Builds a pair of model keys for each state. For "dish" motion, slot 0 is the static part and
     * slot 1 the rotor, both in a parts folder beside the state model. For example, design "x"
     * with model "active/body.obj" gives "x/active/parts/static.obj" and
     * "x/active/parts/rotor.obj". A model with no slash makes lastIndexOf return -1, so the folder
     * becomes "x/parts/".
     */
    private static String[][] observerKeys(final FrameMachineDesign spec) {
        String[][] keys = OBSERVER_KEYS.get(spec);
        if (keys != null) {
            return keys;
        }
        // One row per state model, so any activity value later used as an index must be below
        // state_models.length.
        keys = new String[spec.state_models.length][2];
        for (int state = 0; state < keys.length; state++) {
            final String model = spec.state_models[state];
            if ("dish".equals(spec.motion)) {
                final String folder = spec.design + "/"
                    + model.substring(0, model.lastIndexOf('/') + 1) + "parts/";
                keys[state][0] = folder + "static.obj";
                keys[state][1] = folder + "rotor.obj";
            } else {
                // Slot 1 stays null here; only the dish branch reads it.
                keys[state][0] = spec.design + "/" + model;
            }
        }
        OBSERVER_KEYS.put(spec, keys);
        return keys;
    }

    private final UniversalConstructorFastTESR<TileEntityConstructor> body =
        new UniversalConstructorFastTESR<TileEntityConstructor>() {
            @Override
            protected boolean isController(TileEntityConstructor tile) {
                // Both checks must pass; otherwise the base class draws nothing for this tile.
                return tile.renderReady() && CoreArmHandoff.allowed(tile);
            }
            @Override
            protected String machineId(TileEntityConstructor tile) { return tile.core().design; }
            @Override
            protected EnumFacing facing(TileEntityConstructor tile) { return tile.facing(); }
            @Override
            protected BlockPos originOffset(TileEntityConstructor tile) { return tile.renderOriginOffset(); }
            @Override
            protected void drawMachine(TileEntityConstructor tile, double x, double y, double z,
                                       float partial, BufferBuilder buffer) {
                final FrameMachineDesign spec = tile.core().specification();
                AnimatedSpriteGate.rendered(tile, spec.design);
                if (tile.maxwell()) { MaxwellRenderer.draw(tile, buffer, x, y, z, packedLight(tile)); return; }
                // A dark screen forces state 0, so the first state model shows whatever the
                // activity is.
                int state = tile.screenOn() ? tile.activity() : 0;
                if (ObserverScale.observer(spec.design)) {
                    // Observer designs ignore the screen and always follow the activity.
                    state = tile.activity();
                    final String[] keys = TEConstructor.observerKeys(spec)[state];
                    final CoreLayout shape = tile.layout();
                    // Ratio of layout width to design width; a layout 6 wide on a design 3 wide
                    // gives 2.0.
                    final double scale = (double) shape.width / spec.width;
                    final EnumFacing facing = EnumFacing.func_82600_a(shape.facing);
                    final boolean inverted = tile.inverted();
                    final int light = packedLight(tile);
                    final BlockPos portOrigin = tile.renderOriginOffset();
                    // The port is taken relative to the tile's own block. Because x and z already
                    // include the origin offset added by the base class, that offset is subtracted
                    // again. The 0.5 centres the quad on its block, and y sits 0.0005 below the
                    // base.
                    final BlockPos port = tile.observerPowerPort().func_177973_b(tile.func_174877_v());
                    observerPort(buffer, x - portOrigin.func_177958_n() + port.func_177958_n() + 0.5,
                            y - 0.0005, z - portOrigin.func_177952_p() + port.func_177952_p() + 0.5,
                            light, tile.observerPowered());
                    if ("dish".equals(spec.motion)) {
                        // The pose counts as active only in state 2.
                        final MachineVisualMotion.Pose pose = MachineVisualMotion.sample(tile, state == 2, 10.0D);
                        // The rotor sways up to 55 degrees with a period of 160 time units, scaled
                        // by eased progress so it rests at zero. With now minus phase at 40, the
                        // sine is 1, so full progress gives 55 degrees.
                        final double yaw = Math.toRadians(55.0D) * Math.sin((pose.now - pose.phase) * Math.PI / 80.0D) * MachineVisualMotion.eased(pose.progress);
                        // The static part is emitted with zero yaw and zero pivot.
                        UniversalConstructorModelCache.getByKey(keys[0]).emitObserver(buffer, x, y, z, facing, spec.width, spec.height, spec.depth, light, scale, inverted, 0.0, 0.0, 0.0);
                        UniversalConstructorModelCache.getByKey(keys[1]).emitObserver(buffer, x, y, z, facing, spec.width, spec.height, spec.depth, light, scale, inverted, yaw, spec.motion_pivot[0], spec.motion_pivot[2]);
                    } else {
                        UniversalConstructorModelCache.getByKey(keys[0]).emitObserver(buffer, x, y, z, facing, spec.width, spec.height, spec.depth, light, scale, inverted, 0.0, 0.0, 0.0);
                    }
                    return;
                }
                if (tile.screenOn() && spec.design.equals("meridian_core")) {
                    drawPart(tile, "active/drive_body.obj", buffer, x, y, z, 0, 0, 0);
                    // With levels on, drive level 6 gives 0.4; otherwise full brightness.
                    float brightness = tile.driveSettings().levels ? tile.driveLevel() / 15.0F : 1.0F;
                    final double now = MachineVisualMotion.sample(tile, true, 10.0D).now;
                    // Pulses the factor between 0.55 and 1.0 over 40 time units; at now 20 the
                    // cosine is -1, which gives 1.0.
                    brightness *= 0.55F + 0.45F * (float) (0.5D - 0.5D * Math.cos(now * Math.PI / 20.0D));
                    // The lights use a fixed light value instead of packedLight, so their glow
                    // comes only from brightness.
                    UniversalConstructorModelCache.get(spec.design, "active/drive_lights.obj").emitTinted(buffer, x, y, z, tile.facing(), spec.width, spec.depth, 0, 0, 0, 15728880, brightness);
                } else if ("shutters".equals(spec.motion)) {
                    final MachineVisualMotion.Pose pose = MachineVisualMotion.sample(tile, state == 2, 20.0D);
                    // While the shutters are moving (progress strictly between 0 and 1), the state
                    // 1 models are used, so state_models needs at least two entries. At rest the
                    // current state is used.
                    final int appearance = (pose.progress > 0.0D && pose.progress < 1.0D) ? 1 : state;
                    // Only the first path segment is kept, so "active/body.obj" gives
                    // "active/parts/".
                    final String folder = spec.state_models[appearance].split("/")[0] + "/parts/";
                    drawPart(tile, folder + "static.obj", buffer, x, y, z, 0, 0, 0);
                    // Each shutter travels up to 0.5125 blocks, the upper one up and the lower one
                    // down.
                    final double travel = 0.5125D * MachineVisualMotion.eased(pose.progress);
                    drawPart(tile, folder + "shutter_upper.obj", buffer, x, y, z, 0, travel, 0);
                    drawPart(tile, folder + "shutter_lower.obj", buffer, x, y, z, 0, -travel, 0);
                    // The field uses world light only in appearance 0 and the fixed value
                    // otherwise. It is tinted by drive level only when the tile is a drive with
                    // levels on.
                    UniversalConstructorModelCache.get(spec.design, folder + "field.obj")
                        .emitTinted(buffer, x, y, z, tile.facing(), spec.width, spec.depth, 0, 0, 0,
                            appearance == 0 ? packedLight(tile) : 15728880,
                            tile.isDrive() && tile.driveSettings().levels ? tile.driveLevel() / 15.0F : 1.0F);
                } else if ("dish".equals(spec.motion)) {
                    final MachineVisualMotion.Pose pose = MachineVisualMotion.sample(tile, state == 2, 10.0D);
                    // Unlike the observer keys, this folder is not prefixed with the design; the
                    // cache lookup takes the design separately.
                    final String folder = spec.state_models[state].split("/")[0] + "/parts/";
                    drawPart(tile, folder + "static.obj", buffer, x, y, z, 0, 0, 0);
                    final double yaw = Math.toRadians(55.0D) * Math.sin((pose.now - pose.phase) * Math.PI / 80.0D)
                        * MachineVisualMotion.eased(pose.progress);
                    UniversalConstructorModelCache.get(spec.design, folder + "rotor.obj").emitTransformed(buffer, x, y, z, tile.facing(), spec.width, spec.depth, 0, 0, 0, packedLight(tile), yaw, spec.motion_pivot[0], spec.motion_pivot[2]);
                } else if ("enclosed_gantry".equals(spec.design)) {
                    // The pose moves the arm along Z, and the head follows that Z while adding its
                    // own X offset.
                    final BuilderFabricationMotion.Pose pose = BuilderFabricationMotion.sample(tile);
                    drawPart(tile, "static.obj", buffer, x, y, z, 0, 0, 0);
                    drawPart(tile, "gantry_arm.obj", buffer, x, y, z, 0, 0, pose.armZ());
                    drawPart(tile, "gantry_head.obj", buffer, x, y, z, pose.headX(), 0, pose.armZ());
                } else {
                    // Fallback order: the state model if there are any, then the screen-dependent
                    // static model for chip designs, then complete.obj.
                    final String path = spec.state_models != null ? spec.state_models[state]
                        : spec.hasChip() ? (tile.screenOn() ? "active/static.obj" : "static.obj") : "complete.obj";
                    drawPart(tile, path, buffer, x, y, z, 0, 0, 0);
                }
            }
        };

    /**
     * Matches the four vertices observerPort emits per quad.
     */
    static final int OBSERVER_PORT_VERTICES = 4;

    /**
     * Emits one flat 0.75 by 0.75 quad centred on x and z, with the sprite chosen by powered state
     * and spanning its full UV range.
     */
    private static void observerPort(final BufferBuilder buffer, final double x, final double y, final double z,
                                     final int light, final boolean powered) {
        final TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R().func_110572_b(
            "evmevel:blocks/resource_ports/power_in_" + (powered ? "on" : "off"));
        final float u0 = sprite.func_94209_e();
        final float u1 = sprite.func_94212_f();
        final float v0 = sprite.func_94206_g();
        final float v1 = sprite.func_94210_h();
        observerPortVertex(buffer, x - 0.375, y, z - 0.375, u0, v0, light);
        observerPortVertex(buffer, x + 0.375, y, z - 0.375, u1, v0, light);
        observerPortVertex(buffer, x + 0.375, y, z + 0.375, u1, v1, light);
        observerPortVertex(buffer, x - 0.375, y, z + 0.375, u0, v1, light);
    }

    private static void observerPortVertex(final BufferBuilder buffer, final double x, final double y, final double z,
                                           final float u, final float v, final int light) {
        // Calls go in the order position, colour, uv, lightmap, to match the buffer's vertex
        // layout. The lightmap call takes the high 16 bits of light (sky) first and the low 16
        // bits (block) second.
        buffer.func_181662_b(x, y, z).func_181666_a(0.5F, 0.5F, 0.5F, 1.0F)
            .func_187315_a(u, v).func_187314_a(light >>> 16 & 65535, light & 65535).func_181675_d();
    }

    /**
     * Checks only the handoff here; the body's isController adds the renderReady check.
     */
    @Override
    public void renderTileEntityFast(final TileEntityConstructor tile, final double x, final double y, final double z,
                                     final float partial, final int stage, final float alpha, final BufferBuilder buffer) {
        if (CoreArmHandoff.allowed(tile)) {
        CoreArmHandoff.drawn(tile);
        body.renderTileEntityFast(tile, x, y, z, partial, stage, alpha, buffer);
        }
    }

    @Override
    public void func_192841_a(final TileEntityConstructor tile, final double x, final double y, final double z,
                              final float partial, final int stage, final float alpha) {
        if (!tile.renderReady() || !CoreArmHandoff.allowed(tile)) return;
        CoreArmHandoff.drawn(tile);
        // Builder tiles render inside a TurntableRenderState that try-with-resources closes even
        // if rendering throws, and the GlStateManager calls are made inside that scope.
        if (tile.builder()) {
            try (TurntableRenderState ignored = new TurntableRenderState()) {
                GlStateManager.func_179141_d(); GlStateManager.func_179129_p(); GlStateManager.func_179092_a(516, 0.1F);
                renderMachine(tile, x, y, z, partial, stage, alpha);
            }
        } else renderMachine(tile, x, y, z, partial, stage, alpha);
    }

    private void renderMachine(final TileEntityConstructor tile, final double x, final double y, final double z,
                               final float partial, final int stage, final float alpha) {
        // Gives the embedded body the shared dispatcher before delegating to it.
        body.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
        body.func_192841_a(tile, x, y, z, partial, stage, alpha);
        MachineDisplayRenderer.render(tile, x, y, z);
        SynthesisTowerRenderer.render(tile, x, y, z, partial);
        // With no mount, no token slot is drawn.
        final MachineMountSurface mount = tile.mount();
        if (mount != null) {
            // Subtracting the tile position turns the camera-relative offset into an origin for
            // world coordinates. Builders use the embedded slot and all other tiles the native
            // mount.
            if (tile.builder()) TETokenSlot.embedded(tile, mount, x - tile.func_174877_v().func_177958_n(),
                    y - tile.func_174877_v().func_177956_o(), z - tile.func_174877_v().func_177952_p(), partial);
            else TETokenSlot.nativeMount(tile, mount, x - tile.func_174877_v().func_177958_n(),
                    y - tile.func_174877_v().func_177956_o(), z - tile.func_174877_v().func_177952_p(), partial);
        }
    }
}
