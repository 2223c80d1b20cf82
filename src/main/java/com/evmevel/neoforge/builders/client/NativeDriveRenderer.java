/*
 * Draws the builder's drive machines on the client. A bundled JSON file is read when the class
 * loads and gives each design its panel quads and the mesh names to bake. On a model reload, bake
 * turns those names into per-design mesh maps and a table of Maxwell bells. Each frame, render
 * picks mesh folders from the drive's activity and level, then adds the screen panels, the
 * inserted chip item and the Maxwell gauges. Shutter poses are kept per level and block position,
 * panel materials are cached with least-recently-used eviction, and tick spawns exhaust particles
 * near the camera. Until bake has run, baked is empty, so render and preview draw nothing.
 */
package com.evmevel.neoforge.builders.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evmevel.drives.DriveControlPolicy;
import com.evmevel.drives.DriveShutterPose;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.drives.MaxwellModels;
import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.builders.NativeBuilderBindings;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.builders.NativeDriveSettings;
import com.evmevel.neoforge.client.NativeMaterialPlayback;
import com.evmevel.neoforge.propulsion.NativePropulsionParticles;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;

public final class NativeDriveRenderer {
    /**
     * One authored quad: four xyz corners in emission order and a single face normal.
     */
    private record Surface(float[][] corners, float[] normal) {}

    /**
     * Per design, the mesh names to bake in JSON order and its panel quads; surfaces[0] takes the
     * display setting and an optional surfaces[1] the keyboard setting.
     */
    private record Artwork(List<String> models, Surface[] surfaces) {}

    /**
     * Either a block-atlas texture cropped to usedU and usedV of its width and height, or, when
     * playback is non-null, an animated finish that panel draws from its own texture.
     */
    private record Material(
        ResourceLocation location,
        float usedU,
        float usedV,
        NativeMaterialPlayback.Material playback
    ) {}

    // One Maxwell bell: the body shell and the liner that takes the heat texture.
    private record Bell(NativeBuilderModel body, NativeBuilderModel lights) {}

    /**
     * Read during class initialisation, so a missing or unreadable resource makes the class itself
     * fail to load.
     */
    private static final Map<NativeDriveDesign, Artwork> ARTWORK = loadArtwork();
    /**
     * Replaced as a whole by bake; empty before the first bake.
     */
    private static Map<NativeDriveDesign, Map<String, NativeBuilderModel>> baked = Map.of();
    /**
     * Indexed [engine model][width]; only rows 1 and 2 are filled, at the widths MaxwellEngine
     * lists, so other slots stay null and renderMaxwell falls back to the scaled classic shell.
     */
    private static Bell[][] bells;
    /**
     * The true flag makes this map access-ordered, so its first key is the least recently used
     * one, which material() evicts once the map passes 256 entries.
     */
    private static final Map<Integer, Material> MATERIALS = new LinkedHashMap<>(32, 0.75F, true);

    /**
     * Weak keys let a level's poses be dropped once nothing else holds that level; each inner map
     * is access-ordered for eviction in observe.
     */
    private static final Map<Level, LinkedHashMap<BlockPos, Shutters>> SHUTTERS = new WeakHashMap<>();
    /**
     * Packed light value passed in place of the block's light for glowing parts and fuel bars.
     */
    private static final int BRIGHT = 15728880;
    /**
     * Bar count handed to MaxwellEngine.bars; the loop in renderMaxwell lays out at most this many
     * bars.
     */
    private static final int FUEL_BARS = 8;

    /**
     * Drops every stored pose, so each shutter restarts from a fresh DriveShutterPose.
     */
    static void clear() {
        SHUTTERS.clear();
    }

    /**
     * Pairs the machine key that owns a position with that machine's animated pose.
     */
    private record Shutters(UUID identity, DriveShutterPose pose) {}

    /** A pose follows its machine instance, not its reusable block position. */
    static double observe(NativeBuilderEntity tile, double time) {
        // A level seen for the first time gets an access-ordered map, so the first key is the one
        // touched least recently.
        var shutters = SHUTTERS.computeIfAbsent(tile.getLevel(), ignored -> new LinkedHashMap<>(16, 0.75F, true));
        var record = shutters.get(tile.getBlockPos());
        // A different key at the same position means a new machine, which must not inherit the old
        // shutter state.
        if (record == null || !record.identity.equals(tile.key())) {
            record = new Shutters(tile.key(), new DriveShutterPose());
            // The position is stored as an immutable copy, so the map key cannot change after
            // insertion.
            shutters.put(tile.getBlockPos().immutable(), record);
            // Above 256 entries the least recently used position is evicted; it gets a new pose if
            // it is seen again.
            if (shutters.size() > 256) {
                shutters.remove(shutters.keySet().iterator().next());
            }
        }
        // The pose is driven open only while the build is formed, powered and at activity 2; the
        // returned progress selects the charging look and the shutter travel in render.
        return record.pose.sample(tile.formed() && tile.driveLevel() > 0 && tile.driveActivity() == 2, time);
    }

    /**
     * Block-atlas sprites for the Maxwell inlet ports, the fuel gauge, its bars and the bell
     * liner's heat.
     */
    private static final ResourceLocation INLET =
        ResourceLocation.parse("evmevel:blocks/resource_ports/fluid_in_off");
    private static final ResourceLocation GAUGE =
        ResourceLocation.parse("evmevel:blocks/longburn_drive/maxwell_gauge");
    private static final ResourceLocation FUEL_BAR =
        ResourceLocation.parse("evmevel:blocks/longburn_drive/maxwell_gauge_bar");
    private static final ResourceLocation BELL_HEAT =
        ResourceLocation.parse("evmevel:blocks/longburn_drive/maxwell_bell_heat");

    /**
     * For example, file "static" on a design with id X becomes evmevel:block/drives/X/static; bake
     * looks up this same location as a standalone model.
     */
    static ResourceLocation model(NativeDriveDesign drive, String file) {
        return ResourceLocation.fromNamespaceAndPath(
            "evmevel",
            "block/drives/" + drive.id + "/" + file
        );
    }

    /**
     * The mesh names in JSON order, the same names bake uses as map keys.
     */
    static List<String> parts(NativeDriveDesign design) {
        return ARTWORK.get(design).models();
    }

    /**
     * Builds all meshes into locals and publishes them only at the end, so a throw for missing
     * artwork, empty bell geometry or an exceeded byte budget leaves the earlier bake in place.
     */
    static void bake(Map<ModelResourceLocation, BakedModel> models) {
        var next = new EnumMap<NativeDriveDesign, Map<String, NativeBuilderModel>>(
            NativeDriveDesign.class
        );
        long bytes = 0;
        for (var drive : NativeDriveDesign.SUPPORTED) {
            var parts = new LinkedHashMap<String, NativeBuilderModel>();
            for (var name : parts(drive)) {
                // This local holds the looked-up model and hides the static field of the same
                // name.
                var baked = models.get(ModelResourceLocation.standalone(model(drive, name)));
                if (baked == null) {
                    throw new IllegalStateException("Missing drive artwork " + drive.id + "/" + name);
                }
                var part = new NativeBuilderModel(baked);
                bytes += part.retainedBytes();
                parts.put(name, part);
            }
            next.put(drive, Map.copyOf(parts));
        }
        int[] widths = MaxwellEngine.widths();
        // The second size is the last listed width plus one, so a bell is indexed directly by
        // width; for a last width of 7, indices run 0 to 7.
        var newBells = new Bell[3][widths[widths.length - 1] + 1];
        var maxwell = next.get(NativeDriveDesign.LONGBURN);
        // Only engine models 1 and 2 get bells; row 0 keeps null entries.
        for (int model = 1; model < 3; model++) {
            for (int width : widths) {
                // MaxwellModels names .obj files; stripping the suffix gives the mesh keys read
                // from the JSON.
                var body = maxwell.get(MaxwellModels.body(model, width).replace(".obj", ""));
                var lights = maxwell.get(MaxwellModels.lights(model, width).replace(".obj", ""));
                if (body == null || lights == null || body.vertexCount() == 0 || lights.vertexCount() == 0) {
                    throw new IllegalStateException(
                        "Missing Maxwell bell geometry " + MaxwellModels.label(model) + " " + width
                    );
                }
                // The heat data prepared for the liner counts toward the same budget as the
                // meshes.
                bytes += lights.prepareHeat(width);
                newBells[model][width] = new Bell(body, lights);
            }
        }
        // 8,388,608 bytes is 8 × 1024 × 1024, a limit of 8 MiB.
        if (bytes > 8_388_608) {
            throw new IllegalStateException("Drive mesh generation byte budget");
        }
        // The bells are published before baked, and the material cache is emptied so finishes
        // resolve again after a reload.
        bells = newBells;
        baked = Map.copyOf(next);
        MATERIALS.clear();
    }

    /**
     * Draws a drive centred on the origin: it is shifted back by half its width, height and depth,
     * showing the powered-off look.
     */
    public static void preview(
        NativeDriveDesign drive,
        PoseStack poses,
        MultiBufferSource buffers,
        int light
    ) {
        var meshes = baked.get(drive);
        if (meshes == null) {
            return;
        }
        poses.pushPose();
        try {
            poses.translate(-drive.width / 2.0, -drive.height / 2.0, -drive.depth / 2.0);
            var target = buffers.getBuffer(NativeBuilderModelCache.LAYER);
            int overlay = OverlayTexture.NO_OVERLAY;
            if (drive == NativeDriveDesign.LONGBURN) {
                meshes.get("maxwell_body").emit(poses.last(), target, light, overlay);
                // Level 0 makes classicLiner draw the liner dimmed to 0.35 instead of heated.
                classicLiner(poses, target, light, overlay, 0);
            } else if (drive == NativeDriveDesign.OCULUS) {
                // The standby parts, shutters left in place.
                for (String part : List.of("static", "shutter_upper", "shutter_lower", "field")) {
                    // Shutters are emitted with no travel, so they sit closed in their authored
                    // place.
                    meshes.get("standby/parts/" + part).emit(poses.last(), target, light, overlay);
                }
            } else {
                // Computer drives show their "off/complete" mesh, other designs "static"; a design
                // lacking that mesh draws nothing here.
                var part = meshes.get(drive.computer() ? "off/complete" : "static");
                if (part != null) {
                    part.emit(poses.last(), target, light, overlay);
                }
            }
        } finally {
            poses.popPose();
        }
    }

    static void render(
        NativeBuilderEntity tile,
        PoseStack poses,
        MultiBufferSource buffers,
        int light,
        int overlay,
        double time
    ) {
        var drive = tile.drive();
        var mesh = baked.get(drive);
        if (mesh == null) {
            return;
        }
        var shape = tile.layout();
        var settings = tile.driveSettings();
        int level = tile.driveLevel();
        boolean active = level > 0;
        poses.pushPose();
        try {
            // The pivot shift is applied before orient, so the rotation for the facing happens
            // about the layout's pivot.
            poses.translate(-shape.pivotX(), 0.0F, -shape.pivotZ());
            NativeBuilderRenderer.orient(poses, tile.facing(), shape.width, shape.depth);
            var out = buffers.getBuffer(NativeBuilderModelCache.LAYER);
            if (tile.maxwell()) {
                renderMaxwell(tile, shape, mesh, poses, out, light, overlay, level);
                // Maxwell builds stop here, with no panels or chip; the finally block still pops
                // the pose.
                return;
            }
            if (drive.computer()) {
                // An unpowered drive counts as mode 0; activity 1 shows "idle" and any other value
                // "computing".
                int mode = active ? tile.driveActivity() : 0;
                String body =
                    switch (mode) {
                        case 0 -> "off";
                        case 1 -> "idle";
                        default -> "computing";
                    };
                mesh.get(body + "/complete").emit(poses.last(), out, light, overlay);
            } else if (drive == NativeDriveDesign.VECTOR_FOLD) {
                mesh.get(active ? "active/static" : "static").emit(poses.last(), out, light, overlay);
            } else if (drive == NativeDriveDesign.OCULUS) {
                int activity = active ? tile.driveActivity() : 0;
                double progress = observe(tile, time);
                // While the shutters are mid-travel, the charging look is shown whatever the
                // activity; for example activity 2 at progress 0.4 gives charging, and at progress
                // 1.0 gives active.
                int appearance = progress > 0.0 && progress < 1.0 ? 1 : activity;
                var folder =
                    (appearance == 0 ? "standby"
                            : appearance == 1 ? "charging" : "active") + "/parts/";
                mesh.get(folder + "static").emit(poses.last(), out, light, overlay);
                // The upper hatch rises and the lower half drops by the same eased amount.
                double travel = DriveShutterPose.easedTravel(progress);
                poses.pushPose();
                try {
                    poses.translate(0.0, travel, 0.0);
                    mesh.get(folder + "shutter_upper").emit(poses.last(), out, light, overlay);
                    // Translations add up, so after +travel this shift leaves the lower shutter at
                    // -travel.
                    poses.translate(0.0, -travel * 2.0, 0.0);
                    mesh.get(folder + "shutter_lower").emit(poses.last(), out, light, overlay);
                } finally {
                    poses.popPose();
                }
                // The gradient belongs to power; the authored tint alone belongs to standby.
                float brightness = settings.levels() && appearance != 0 ? level / 15.0F : 1.0F;
                mesh
                    .get(folder + "field")
                    .emitTinted(
                        poses.last(),
                        out,
                        appearance == 0 ? light : BRIGHT,
                        overlay,
                        brightness
                    );
            } else if (drive == NativeDriveDesign.MERIDIAN && !active) {
                // An unpowered Meridian shows only its static mesh, with no light pass.
                mesh.get("static").emit(poses.last(), out, light, overlay);
            } else {
                // Powered meshes live under "active/", and unpowered ones at the top level of the
                // design's folder.
                String folder = active ? "active/" : "";
                mesh.get(folder + "drive_body").emit(poses.last(), out, light, overlay);
                // Unpowered lights are dimmed to 0.35; powered ones follow the level when levels
                // are on, or else stay at full strength.
                float brightness = active ? (settings.levels() ? level / 15.0F : 1.0F) : 0.35F;
                if (drive == NativeDriveDesign.MERIDIAN) {
                    // The pulse factor swings between 0.55 and 1.0 over 40 time units: 0.55 at
                    // time 0 and 1.0 at time 20.
                    brightness *=
                        0.55F + 0.45F * (float) (0.5 - 0.5 * Math.cos(time * Math.PI / 20.0));
                }
                mesh.get(folder + "drive_lights").emitTinted(poses.last(), out, BRIGHT, overlay, brightness);
            }
            // The display panel is always drawn on the first surface; the keyboard panel is drawn
            // only when the design authors a second one.
            var surfaces = ARTWORK.get(drive).surfaces();
            panel(
                surfaces[0],
                settings.display(),
                settings,
                active,
                poses,
                buffers,
                light,
                overlay
            );
            if (surfaces.length > 1) {
                panel(
                    surfaces[1],
                    settings.keyboard(),
                    settings,
                    active,
                    poses,
                    buffers,
                    light,
                    overlay
                );
            }
            // The chip in slot 3 is drawn flat on the design's chip area, 0.07 toward negative z,
            // scaled to chipWidth by chipHeight and turned 180° about Y; the finally pop undoes
            // these changes.
            var chip = tile.getItem(3);
            if (!chip.isEmpty()) {
                poses.translate(drive.chipX, drive.chipY, drive.chipZ - 0.07);
                poses.scale(
                    (float) drive.chipWidth,
                    (float) drive.chipHeight,
                    0.5F
                );
                poses.mulPose(Axis.YP.rotationDegrees(180.0F));
                var minecraft = Minecraft.getInstance();
                minecraft
                    .getItemRenderer()
                    .renderStatic(
                        chip,
                        ItemDisplayContext.FIXED,
                        light,
                        overlay,
                        poses,
                        buffers,
                        minecraft.level,
                        0
                    );
            }
        } finally {
            poses.popPose();
        }
    }

    /// Emits the 3-wide Maxwell liner, inset and squashed to sit inside the classic shell.
    private static void classicLiner(PoseStack poses, VertexConsumer out, int light, int overlay, int level) {
        int width = 3;
        double inset = width * (1.0 - 0.99) / 2.0;
        poses.translate(inset, inset, MaxwellEngine.depth(width) * 0.6749999999999999);
        poses.scale(0.99F, 0.99F, 0.32F);
        var liner = bells[1][width].lights();
        if (level == 0) {
            liner.emitTinted(poses.last(), out, light, overlay, 0.35F);
        } else {
            liner.emitHeat(poses.last(), out,
                BRIGHT, overlay,
                Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(BELL_HEAT), level);
        }
    }

    /// The committed bell for the build's width and model, with its liner warming by level; builds
    /// without a matching bell scale the classic shell instead.
    private static void renderMaxwell(
        NativeBuilderEntity tile,
        CoreLayout shape,
        Map<String, NativeBuilderModel> mesh,
        PoseStack poses,
        VertexConsumer out,
        int light,
        int overlay,
        int level
    ) {
        // The block atlas; every instrument sprite and the heat texture are taken from it.
        var bar = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        // The bell is chosen by the configured engine model and the layout width; a null slot
        // falls back to scaling the classic shell.
        var bell = bells[tile.driveSettings().engine().model()][shape.width];
        if (bell != null) {
            bell.body().emit(poses.last(), out, light, overlay);
            if (level == 0) {
                bell.lights().emitTinted(poses.last(), out, light, overlay, 0.35F);
            } else {
                bell.lights().emitHeat(
                    poses.last(), out, BRIGHT, overlay,
                    bar.apply(BELL_HEAT), level);
            }
        } else {
            // The fallback scales x and y by width / 3 and z by the depth ratio; for example a
            // 6-wide build doubles the 3-wide shell.
            float scale = shape.width / 3.0F;
            float depth = (float) shape.depth / MaxwellEngine.depth(3);
            poses.pushPose();
            try {
                poses.scale(scale, scale, depth);
                mesh.get("maxwell_body").emit(poses.last(), out, light, overlay);
                classicLiner(poses, out, light, overlay, level);
            } finally {
                poses.popPose();
            }
        }
        // Block indices of the centre column on each axis, where the ports and gauge sit.
        int x = MaxwellEngine.faceCenter(shape.width);
        int y = MaxwellEngine.faceCenter(shape.height);
        int z = MaxwellEngine.faceCenter(shape.depth);
        var fluid = bar.apply(INLET);
        var last = poses.last();
        // A half-size of 0.4375 (7/16) gives a 14/16-block square on each face; the 0.001 outward
        // offset lifts it off the face. Inlets go on the north face at z 0, the west face at x 0
        // and the east face at x width-1.
        instrument(last, out, fluid, Direction.NORTH, x, y, 0, 0.4375F, -0.4375F, 0.4375F, 0.001F, light, overlay);
        instrument(last, out, fluid, Direction.WEST, 0, y, z, 0.4375F, -0.4375F, 0.4375F, 0.001F, light, overlay);
        instrument(
            last,
            out,
            fluid,
            Direction.EAST,
            shape.width - 1,
            y,
            z,
            0.4375F,
            -0.4375F,
            0.4375F,
            0.001F,
            light,
            overlay
        );
        // The gauge sits one block beside the north inlet.
        instrument(last, out, bar.apply(GAUGE), Direction.NORTH, x + 1, y, 0, 0.4375F, -0.4375F,
            0.4375F, 0.001F, light, overlay);
        var fuel = bar.apply(FUEL_BAR);
        // Filled bars count up from the bottom. Each bar is 4 units tall on a 6-unit pitch, in
        // 64ths scaled by 0.875; bar 0 runs from -21 to -17, about -0.287 to -0.232. They sit
        // 0.002 out, in front of the gauge's 0.001, and glow at BRIGHT.
        int bars = MaxwellEngine.bars(tile.maxwellFuel(), tile.maxwellCapacity(), FUEL_BARS);
        for (int sample = 0; sample < bars; sample++) {
            float bottom = (-21 + 6 * sample) * 0.875F / 64.0F;
            instrument(
                last,
                out,
                fuel,
                Direction.NORTH,
                x + 1,
                y,
                0,
                0.26F,
                bottom,
                bottom + 0.875F * 4.0F / 64.0F,
                0.002F,
                BRIGHT,
                overlay
            );
        }
    }

    /**
     * Emits one sprite quad on the face of the block at (x, y, z). The centre is pushed out by 0.5
     * + outward along the face; the quad spans ±half along the face's counter-clockwise direction,
     * and runs from bottom to top about the block's mid-height. Only the face's X and Z steps are
     * read, so the quad stands vertical.
     */
    private static void instrument(
        PoseStack.Pose last,
        VertexConsumer out,
        TextureAtlasSprite sprite,
        Direction face,
        int x,
        int y,
        int z,
        float half,
        float bottom,
        float top,
        float outward,
        int light,
        int overlay
    ) {
        float cx = x + 0.5F + face.getStepX() * (0.5F + outward);
        float cy = y + 0.5F;
        float cz = z + 0.5F + face.getStepZ() * (0.5F + outward);
        Direction right = face.getCounterClockWise();
        for (int i = 0; i < 4; i++) {
            // Corners 1 and 2 take +half and U1, while 0 and 3 take -half and U0; corners 0 and 1
            // sit at the bottom with V1.
            boolean sideUp = i == 1 || i == 2;
            float horizontal = sideUp ? half : -half;
            out.addVertex(
                    last.pose(),
                    cx + right.getStepX() * horizontal,
                    cy + (i < 2 ? bottom : top),
                    cz + right.getStepZ() * horizontal
                )
                .setColor(-1)
                .setUv(sideUp ? sprite.getU1() : sprite.getU0(), i < 2 ? sprite.getV1() : sprite.getV0())
                .setLight(light)
                .setOverlay(overlay)
                .setNormal(last, face.getStepX(), 0.0F, face.getStepZ());
        }
    }

    private static void panel(
        Surface plane,
        int configured,
        NativeDriveSettings settings,
        boolean active,
        PoseStack poses,
        MultiBufferSource buffers,
        int light,
        int overlay
    ) {
        // Setting -2 hides the panel while the drive is powered; when unpowered it is drawn black
        // like other negative settings.
        if (configured == -2 && active) {
            return;
        }
        var material = material(configured);
        RenderType layer;
        float minU;
        float maxU;
        float minV;
        float maxV;
        // Only non-negative settings can play an animation; mode 0 is unpowered, 1 powered and
        // still, and 2 powered and animated.
        if (material.playback != null && configured >= 0) {
            var playback = material.playback;
            int mode = active ? (settings.animated() ? 2 : 1) : 0;
            int frame = playback.frame(mode, settings.speed(), NativeMaterialPlayback.tick());
            layer = RenderType.entityCutoutNoCull(playback.texture(mode));
            minU = 0.0F;
            maxU = 1.0F;
            minV = (float) playback.top(mode, frame);
            // The whole texture width is used, and the V range is the current frame's band within
            // the playback texture.
            maxV = (float) playback.bottom(mode, frame);
        } else {
            var atlas = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
            var texture = atlas.apply(
                active ? material.location : ResourceLocation.withDefaultNamespace("block/black_concrete")
            );
            layer = NativeBuilderModelCache.LAYER;
            minU = texture.getU0();
            // getU and getV take a fraction of the sprite, so for example a usedU of 0.5 crops to
            // the left half; unpowered panels show all of black concrete.
            maxU = texture.getU(active ? material.usedU : 1.0F);
            minV = texture.getV0();
            maxV = texture.getV(active ? material.usedV : 1.0F);
        }
        var out = buffers.getBuffer(layer);
        var last = poses.last();
        // Corners get U and V by the same rule as in instrument: 1 and 2 take maxU, and 0 and 1
        // take maxV.
        for (int i = 0; i < 4; i++) {
            float[] point = plane.corners[i];
            out.addVertex(last.pose(), point[0], point[1], point[2])
                .setColor(-1)
                .setUv(i == 1 || i == 2 ? maxU : minU, i < 2 ? maxV : minV)
                .setLight(light)
                .setOverlay(overlay)
                .setNormal(last, plane.normal[0], plane.normal[1], plane.normal[2]);
        }
    }

    /**
     * Looks up a finish in the cache. Any negative setting becomes black concrete with the full
     * texture and no playback; others come from ModernFinishCatalog. Each new entry goes in the
     * access-ordered cache, which drops the least recently used entry above 256.
     */
    private static Material material(int configured) {
        var existing = MATERIALS.get(configured);
        if (existing != null) {
            return existing;
        }
        if (configured < 0) {
            existing = new Material(
                ResourceLocation.withDefaultNamespace("block/black_concrete"),
                1.0F,
                1.0F,
                null
            );
        } else {
            var entry = ModernFinishCatalog.entry(configured);
            existing = new Material(
                ResourceLocation.parse(entry.texture()),
                entry.u(),
                entry.v(),
                NativeMaterialPlayback.capture(entry)
            );
        }
        MATERIALS.put(configured, existing);
        if (MATERIALS.size() > 256) {
            MATERIALS.remove(MATERIALS.keySet().iterator().next());
        }
        return existing;
    }

    /**
     * Called per machine on the client; only exhaust designs in a ClientLevel get past the first
     * check.
     */
    static void tick(NativeBuilderEntity tile) {
        var drive = tile.drive();
        var settings = tile.driveSettings();
        int level = tile.driveLevel();
        if (!drive.exhaust || !(tile.getLevel() instanceof ClientLevel world)) {
            return;
        }
        // Maxwell builds smoke only at level 15; other designs leave the decision to
        // DriveControlPolicy.plume, given power, levels, the particle setting, the threshold and
        // the level.
        if (tile.maxwell()
                ? level != 15
                : !DriveControlPolicy.plume(
                    level > 0, settings.levels(), settings.particles(), settings.threshold(), level)) {
            return;
        }
        var shape = tile.layout();
        // The emitter sits at the centre of the back face, 0.05 inside the depth, at half height
        // for Maxwell and 0.55 height for other designs.
        var point = NativeBuilderBindings.world(
            tile,
            shape.width * 0.5,
            shape.height * (tile.maxwell() ? 0.5 : 0.55),
            shape.depth - 0.05
        );
        var camera = Minecraft.getInstance().getCameraEntity();
        // 4096 is 64 squared, so particles spawn only within 64 blocks of the camera entity.
        if (camera == null || camera.distanceToSqr(point) > 4096.0) {
            return;
        }
        // Maxwell spread grows with width, e.g. 0.95 × 6 / 3 = 1.9 for a 6-wide build; Maxwell
        // always passes particle setting 1.
        float spread = tile.maxwell() ? 0.95F * shape.width / 3.0F : 0.95F;
        NativePropulsionParticles.drive(world, point, tile.facing().getOpposite(), tile.maxwell() ? 1 : settings.particles(), spread);
    }

    /**
     * Expects one object per supported design id, each holding "surfaces" (four xyz "corners" and
     * a "normal" per entry) and a "meshes" list of names. Only IOException is wrapped; the
     * returned map is immutable.
     */
    private static Map<NativeDriveDesign, Artwork> loadArtwork() {
        var result = new EnumMap<NativeDriveDesign, Artwork>(NativeDriveDesign.class);
        try (
            var input = NativeDriveRenderer.class.getResourceAsStream(
                "/assets/evmevel/data/native_drive_surfaces.json"
            )
        ) {
            if (input == null) {
                throw new IllegalStateException("Missing shared drive surfaces");
            }
            var data = JsonParser.parseReader(
                new InputStreamReader(input, StandardCharsets.UTF_8)
            )
                .getAsJsonObject();
            for (var drive : NativeDriveDesign.SUPPORTED) {
                var entry = data.getAsJsonObject(drive.id);
                var authored = entry.getAsJsonArray("surfaces");
                var surfaces = new Surface[authored.size()];
                for (int i = 0; i < surfaces.length; i++) {
                    var surface = authored.get(i).getAsJsonObject();
                    var corners = new float[4][];
                    for (int corner = 0; corner < corners.length; corner++) {
                        corners[corner] = triple(surface.getAsJsonArray("corners").get(corner).getAsJsonArray());
                    }
                    surfaces[i] = new Surface(corners, triple(surface.getAsJsonArray("normal")));
                }
                var models = new ArrayList<String>();
                for (var name : entry.getAsJsonArray("meshes")) {
                    models.add(name.getAsString());
                }
                result.put(drive, new Artwork(List.copyOf(models), surfaces));
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read authored drive surfaces", failure);
        }
        return Map.copyOf(result);
    }

    /**
     * Reads the first three numbers as x, y and z; any later elements are ignored.
     */
    private static float[] triple(JsonArray vector) {
        return new float[] {
            vector.get(0).getAsFloat(),
            vector.get(1).getAsFloat(),
            vector.get(2).getAsFloat(),
        };
    }

    /**
     * Holds only static state, so it has no instances.
     */
    private NativeDriveRenderer() {}
}
