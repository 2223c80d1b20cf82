/*
 * Renders battery and hexagonal tank block entities, including the detached copies used for items,
 * by streaming cached geometry from BatteryGeometryCache and HexTankGeometryCache into Minecraft's
 * entity vertex buffers. Sink turns that geometry into vertices: it picks a sprite per material,
 * applies directional shading and tint, and can swap in an outlet sprite on port faces.
 * BatterySink wraps two Sinks to choose port art from each face's port setting and to lay charge
 * bars over disabled faces. A tank group is drawn once, from its origin cell, scaled to the group
 * size, in this order: shell, then fluid volume, then windows. The geometry caches and the sprite
 * map are static and are emptied only through clear().
 */
package com.evmevel.neoforge.reservoir.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.client.BatteryGeometryCache;
import com.evmevel.client.HexTankGeometryCache;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.reservoir.NativeBatteryEntity;
import com.evmevel.neoforge.reservoir.NativeBufferEntity;
import com.evmevel.neoforge.reservoir.NativeHexTankEntity;
import com.evmevel.neoforge.reservoir.NativeTankGroups;
import com.evmevel.ports.BatteryChargeBars;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.render.ConnectedSquare;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/** Emits cached battery and hex tank geometry directly into Minecraft's entity buffers. */
public final class NativeBufferRenderer<T extends NativeBufferEntity> implements BlockEntityRenderer<T> {
    /**
     * Static, so placed blocks and the item renderer share the same geometry caches.
     */
    static final BatteryGeometryCache BATTERY = new BatteryGeometryCache();
    static final HexTankGeometryCache TANK = new HexTankGeometryCache(16_000);
    private static final ResourceLocation ATLAS = TextureAtlas.LOCATION_BLOCKS;

    /**
     * The context is unused, which is why the item renderer can construct this with null.
     */
    public NativeBufferRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Uses access order, so the first key in iteration is the least recently used one; sprite()
     * evicts that key once 256 entries are reached.
     */
    private static final Map<String, TextureAtlasSprite> SPRITES = new LinkedHashMap<>(32, 0.75F, true);

    private static TextureAtlasSprite sprite(String name) {
        TextureAtlasSprite found = SPRITES.get(name);
        if (found != null) return found;
        found = Minecraft.getInstance().getTextureAtlas(ATLAS).apply(ResourceLocation.parse(name));
        if (SPRITES.size() >= 256) SPRITES.remove(SPRITES.keySet().iterator().next());
        SPRITES.put(name, found);
        return found;
    }

    /**
     * A casing of -1 selects the default matter casing; any other value is looked up as a catalog
     * finish.
     */
    private static TextureAtlasSprite casing(NativeBufferEntity tile) {
        return tile.casing() == -1
                ? sprite("evmevel:blocks/matter/casing")
                : sprite(ModernFinishCatalog.option(tile.casing()).texture());
    }

    /**
     * Gives the index of the facing's axis in x, y, z order: X is 0, Y is 1, Z is 2.
     */
    private static int axis(Direction facing) {
        return facing.getAxis() == Direction.Axis.X ? 0 : facing.getAxis() == Direction.Axis.Z ? 2 : 1;
    }

    private static final class Sink implements BatteryGeometryCache.Sink, HexTankGeometryCache.Sink {
        final PoseStack.Pose pose;
        VertexConsumer buffer;
        final TextureAtlasSprite[] textures;
        final int light;
        final int overlay;
        /**
         * Sprite for the vertices of the current quad; it is normally textures[material] but can
         * be switched per vertex to the outlet sprite.
         */
        TextureAtlasSprite current;
        float nx, ny, nz, r = 1f, g = 1f, b = 1f;
        int material;
        Direction portFacing;
        TextureAtlasSprite outlet;

        Sink(PoseStack.Pose pose, VertexConsumer buffer, TextureAtlasSprite[] textures, int light, int overlay) {
            this.pose = pose;
            this.buffer = buffer;
            this.textures = textures;
            this.light = light;
            this.overlay = overlay;
        }

        public void beginQuad(int material, float nx, float ny, float nz) {
            beginQuad(material, 0xffffff, true, nx, ny, nz);
        }

        /**
         * Directional shade for diffuse quads: a +X normal gives 0.6, up gives 1.0, down gives
         * 0.5, and +Z gives 0.8. The shade is multiplied into the tint, so 0xffffff facing east
         * yields 0.6 grey. Non-diffuse quads, such as fluid, keep the full tint.
         */
        public void beginQuad(int material, int color, boolean diffuse, float nx, float ny, float nz) {
            this.material = material;
            current = textures[material];
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            float shade = diffuse ? nx * nx * 0.6F + ny * ny * (ny > 0 ? 1F : 0.5F) + nz * nz * 0.8F : 1F;
            r = ((color >> 16) & 0xFF) / 255F * shade;
            g = ((color >> 8) & 0xFF) / 255F * shade;
            b = (color & 0xFF) / 255F * shade;
        }

        /**
         * Turns on outlet swapping for port quads and returns this for chaining.
         */
        Sink ports(Direction facing, TextureAtlasSprite out) {
            portFacing = facing;
            outlet = out;
            return this;
        }

        public void vertex(double x, double y, double z, double u, double v) {
            // On material 2 quads, vertices in the half toward the facing keep the inlet sprite
            // and those in the opposite half use the outlet. For example, facing UP, a vertex at y
            // 0.9 gets textures[2] and one at y 0.1 gets the outlet.
            if (outlet != null && material == 2) {
                double coordinate = portFacing.getAxis() == Direction.Axis.X ? x
                        : portFacing.getAxis() == Direction.Axis.Y ? y : z;
                current = coordinate > 0.5 == (portFacing.getAxisDirection() == Direction.AxisDirection.POSITIVE)
                        ? textures[material] : outlet;
            }
            // u and v arrive as 0 to 16 texel coordinates and are scaled to 0 to 1 within the
            // sprite.
            buffer.addVertex(pose.pose(), (float) x, (float) y, (float) z)
                    .setColor(r, g, b, 1F)
                    .setUv(current.getU((float) u / 16F), current.getV((float) v / 16F))
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, nx, ny, nz);
        }
    }

    @Override
    public void render(T tile, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Any other entity type draws nothing.
        if (tile instanceof NativeBatteryEntity battery) {
            battery(battery, pose, buffers, light, overlay);
        } else if (tile instanceof NativeHexTankEntity tank) {
            tank(tank, pose, buffers, light, overlay);
        }
    }

    /**
     * Order is in-off, in-on, out-off, out-on; in the mesh texture array these sit at indices 1 to
     * 4, after the housing at 0.
     */
    private static final String[] POWER_ART = {
            "evmevel:blocks/resource_ports/power_in_off", "evmevel:blocks/resource_ports/power_in_on",
            "evmevel:blocks/resource_ports/power_out_off", "evmevel:blocks/resource_ports/power_out_on"
    };

    private static final class BatterySink implements BatteryGeometryCache.Sink {
        final NativeBatteryEntity owner;
        final Sink mesh;
        final Sink bars;
        final BatteryChargeBars.Sink barSink;
        final double[] corners = new double[12];
        int index;
        boolean rectangular;
        boolean disabled;
        float nx, ny, nz;

        BatterySink(NativeBatteryEntity owner, PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay) {
            this.owner = owner;
            // A negative casing selects the battery cell bank art instead of the generic matter
            // casing that casing() would return.
            TextureAtlasSprite housing = owner.casing() < 0
                    ? sprite("evmevel:blocks/imported/power/battery_cell_bank")
                    : casing(owner);
            mesh = new Sink(pose, buffer, new TextureAtlasSprite[]{housing,
                    sprite(POWER_ART[0]), sprite(POWER_ART[1]), sprite(POWER_ART[2]), sprite(POWER_ART[3])}, light, overlay);
            // Bars use one white sprite, so their color comes entirely from the tint passed to
            // beginQuad.
            bars = new Sink(pose, buffer, new TextureAtlasSprite[]{sprite("evmevel:blocks/reservoir/white")}, light, overlay);
            barSink = new BarSink();
        }

        @Override
        public void beginQuad(int material, float nx, float ny, float nz) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            index = 0;
            // Only materials 0 and 1 count as rectangular faces that can carry tiled sides or
            // charge bars.
            rectangular = material < 2;
            // The port setting is read for the side nearest the quad normal.
            int side = Direction.getNearest(nx, ny, nz).get3DDataValue();
            ResourcePortSettings.Face mode = owner.portSettings().face(side);
            disabled = mode == ResourcePortSettings.Face.DISABLED;
            // Disabled faces use the housing; input faces use in-off and any other mode uses
            // out-off. A set appearance bit moves to the matching on sprite, so an output face
            // whose mask bit is set draws index 4, out-on.
            int selected = disabled ? 0 : mode == ResourcePortSettings.Face.INPUT ? 1 : 3;
            if (!disabled && (owner.appearanceMask() & (1 << side)) != 0) selected++;
            // The incoming material is replaced by the port-based sprite index.
            mesh.beginQuad(selected, nx, ny, nz);
        }

        @Override
        public void vertex(double x, double y, double z, double u, double v) {
            // Corners are collected so that the full quad is known when its fourth vertex arrives.
            corners[index * 3] = x;
            corners[index * 3 + 1] = y;
            corners[index * 3 + 2] = z;
            mesh.vertex(x, y, z, BatteryChargeBars.tiledSideU(u, rectangular && !disabled && !owner.blockShape()), v);
            if (++index == 4 && rectangular && disabled) {
                // Charge bars are laid only over the rectangular housing of disabled faces, filled
                // by the fraction amount over capacity.
                BatteryChargeBars.emit(corners, nx, ny, nz, (double) owner.amount() / owner.capacity(), barSink);
            }
        }

        private final class BarSink implements BatteryChargeBars.Sink {
            @Override
            public void beginQuad(int color, float nx, float ny, float nz) {
                // Bar quads are shaded like the mesh but tinted with the bar color.
                bars.beginQuad(0, color, true, nx, ny, nz);
            }

            @Override
            public void vertex(double x, double y, double z) {
                // UVs are constant because the white sprite is flat.
                bars.vertex(x, y, z, 0, 0);
            }
        }
    }

    private static void battery(NativeBatteryEntity owner, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Cutout without culling, so faces are drawn whichever way they wind.
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        BATTERY.mesh(owner.blockShape(), axis(owner.facing()), owner.facing().getAxisDirection() == Direction.AxisDirection.POSITIVE)
                .emit(new BatterySink(owner, pose.last(), buffer, light, overlay));
    }

    private static void tank(NativeHexTankEntity tile, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // True only when the level still maps this position to this exact entity; detached item
        // copies have no level, so they render as single tanks.
        boolean placed = tile.getLevel() != null && tile.getLevel().getBlockEntity(tile.getBlockPos()) == tile;
        ConnectedSquare.Part part = placed ? NativeTankGroups.part(tile) : ConnectedSquare.Part.SINGLE;
        // Only the group's origin cell draws, and it covers the whole group; every other cell
        // returns here.
        if (part.x != 0 || part.y != 0) return;
        // The push is matched by the pop in finally, so an exception cannot leave the scale
        // applied to the caller's pose.
        pose.pushPose();
        try {
            // Scales the two axes across the facing by the group size, for example scale(2, 1, 2)
            // for a 2-wide group facing Y.
            switch (tile.facing().getAxis()) {
                case X -> pose.scale(1F, part.size, part.size);
                case Y -> pose.scale(part.size, 1F, part.size);
                case Z -> pose.scale(part.size, part.size, 1F);
            }
            // Index 0 is the casing, 1 the empty tank, 2 the inlet (swapped per vertex with the
            // outlet by ports()) and 3 glass.
            TextureAtlasSprite[] textures = {
                    casing(tile), sprite("evmevel:blocks/matter/tank_empty"),
                    sprite("evmevel:blocks/resource_ports/fluid_in_off"), sprite("minecraft:block/glass")
            };
            HexTankGeometryCache.Template geometry = TANK.template(
                    tile.blockShape(), axis(tile.facing()), tile.settings().layout == 1, part.size);
            geometry.shell.emit(new Sink(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS)),
                    textures, light, overlay).ports(tile.facing(), sprite("evmevel:blocks/resource_ports/fluid_out_off")));
            FluidStack fluid = tile.visibleFluid();
            int total = fluid.getAmount();
            // A placed group sums the fluid of every cell in its grid and takes the first
            // non-empty fluid if the origin holds none; cells that are not hex tanks are skipped.
            if (placed) {
                total = 0;
                BlockPos root = tile.getBlockPos();
                Direction.Axis axis = tile.facing().getAxis();
                for (int x = 0; x < part.size; x++) {
                    for (int y = 0; y < part.size; y++) {
                        if (tile.getLevel().getBlockEntity(root.relative(NativeTankGroups.right(axis), x)
                                .relative(NativeTankGroups.up(axis), y)) instanceof NativeHexTankEntity cell) {
                            FluidStack stored = cell.visibleFluid();
                            total += stored.getAmount();
                            if (fluid.isEmpty() && !stored.isEmpty()) fluid = stored;
                        }
                    }
                }
            }
            // Integer average per cell, for example 24000 across a 2 by 2 group gives 6000.
            int amount = total / (part.size * part.size);
            if (!fluid.isEmpty() && amount > 0) {
                IClientFluidTypeExtensions extension = IClientFluidTypeExtensions.of(fluid.getFluid());
                ResourceLocation still = extension.getStillTexture(fluid);
                TextureAtlasSprite water = Minecraft.getInstance().getTextureAtlas(ATLAS)
                        .apply(still == null ? MissingTextureAtlasSprite.getLocation() : still);
                int color = extension.getTintColor(fluid);
                Sink sink = new Sink(pose.last(), buffers.getBuffer(RenderType.entityTranslucent(ATLAS)),
                        new TextureAtlasSprite[]{water}, light, overlay);
                // Called once, so every fluid quad shares an upward normal and the unshaded fluid
                // tint.
                sink.beginQuad(0, color, false, 0, 1, 0);
                // Y-axis tanks keep the full outline and rise in height. Other axes take an
                // outline sized by the amount and keep a fixed top of 0.96.
                HexTankGeometryCache.Outline outline = tile.facing().getAxis() == Direction.Axis.Y
                        ? HexTankGeometryCache.fullOutline(tile.blockShape())
                        : TANK.fluidOutline(tile.blockShape(), amount);
                double high = tile.facing().getAxis() == Direction.Axis.Y
                        ? 0.04 + 0.92 * Math.min(1.0, amount / 16_000.0) : 0.96;
                // One wall quad per outline edge, from the fill height down to the 0.0405 floor,
                // closing the loop back to point 0.
                for (int edge = 0; edge < outline.size(); edge++) {
                    int next = (edge + 1) % outline.size();
                    point(sink, outline.x(edge), high, outline.z(edge), tile.facing(), 0, 0);
                    point(sink, outline.x(edge), 0.0405, outline.z(edge), tile.facing(), 0, 16);
                    point(sink, outline.x(next), 0.0405, outline.z(next), tile.facing(), 16, 16);
                    point(sink, outline.x(next), high, outline.z(next), tile.facing(), 16, 0);
                }
                // Top and bottom caps close the fluid volume.
                cap(sink, outline, high, tile.facing());
                cap(sink, outline, 0.0405, tile.facing());
            }
            // Windows go last into the translucent buffer, after the fluid.
            geometry.windows.emit(new Sink(pose.last(), buffers.getBuffer(RenderType.entityTranslucent(ATLAS)), textures, light, overlay));
        } finally {
            pose.popPose();
        }
    }

    private static void point(Sink sink, double x, double y, double z, Direction face, double u, double v) {
        // Shrinks the outline toward the center by 0.895 so the fluid sits inside the shell, for
        // example 0 becomes 0.0525. The swaps below turn the height into the facing axis.
        x = 0.5 + (x - 0.5) * 0.895;
        z = 0.5 + (z - 0.5) * 0.895;
        switch (face.getAxis()) {
            case X -> sink.vertex(y, z, x, u, v);
            case Y -> sink.vertex(x, y, z, u, v);
            case Z -> sink.vertex(x, z, y, u, v);
        }
    }

    private static void cap(Sink sink, HexTankGeometryCache.Outline outline, double y, Direction face) {
        double cx = 0, cz = 0;
        // Each cap is a fan around the outline's centroid.
        for (int i = 0; i < outline.size(); i++) { cx += outline.x(i); cz += outline.z(i); }
        cx /= outline.size();
        cz /= outline.size();
        for (int i = 0; i < outline.size(); i++) {
            int n = (i + 1) % outline.size();
            // Each triangle is sent as a quad with the center repeated; UVs are the positions
            // scaled to 16 texels.
            point(sink, cx, y, cz, face, cx * 16, cz * 16);
            point(sink, outline.x(i), y, outline.z(i), face, outline.x(i) * 16, outline.z(i) * 16);
            point(sink, outline.x(n), y, outline.z(n), face, outline.x(n) * 16, outline.z(n) * 16);
            point(sink, cx, y, cz, face, cx * 16, cz * 16);
        }
    }

    @Override
    public AABB getRenderBoundingBox(T tile) {
        // Grown by 3 blocks because an origin cell's scaled geometry reaches past its own block.
        return new AABB(tile.getBlockPos()).inflate(3.0);
    }

    /**
     * Empties both geometry caches and the sprite map.
     */
    static void clear() {
        BATTERY.clear();
        TANK.clear();
        SPRITES.clear();
    }
}
