/*
 * Provides the client-side baked model for a four-slot rack block, with one instance per facing
 * and extra per-housing copies. The stitch handler registers sprites. The bake handler then bakes
 * every part for each facing into static quad lists and flat vertex meshes, stores the model in
 * MODELS and registers it. When quads are requested, the block's extended state picks a housing
 * copy and then a cached composition of shell, indicator, module and charge-bar quads. The static
 * emit methods draw the meshes straight into a BufferBuilder, and they draw nothing until bake has
 * filled MODELS.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.items.ModItems;
import com.evmevel.rack.BatteryChargeBar;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.rack.ModuleRackPolicy;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.model.ModelRotation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;
import net.minecraftforge.client.model.pipeline.LightUtil;
import net.minecraftforge.client.model.pipeline.UnpackedBakedQuad;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * The annotation delivers client-side texture-stitch and model-bake events to the static stitch
 * and bake methods. Instances are created only in bake, one per facing, and by housing, which
 * derives retextured copies that share the base model's arrays.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class ModuleRackModel implements IBakedModel {
    /**
     * Sprite names under blocks/module_rack/ that stitch adds to the atlas before the rack parts
     * are baked against it.
     */
    private static final String[] TEXTURES = {
            "housing", "module", "autopilot_module", "trim", "dark", "indicators", "contacts", "autonavigation_module"
    };
    /**
     * Indexed by facing.func_176745_a() and filled by bake over all six facings; the static
     * lookups and emit methods return nothing or null while an entry is still null.
     */
    private static final ModuleRackModel[] MODELS = new ModuleRackModel[6];
    /**
     * Holds the plainly baked shell in bake-built models and a HousingShell in housing copies; the
     * quad query tests the class of this field to tell which kind of model it is.
     */
    private final IBakedModel shell;
    /**
     * Facing index passed to HousingShell, where it locates the front face and, through facing ^
     * 1, the face that carries the port texture.
     */
    private final int facing;
    /**
     * Starts at -1, the value that also selects the default housing texture, so a housing copy for
     * choice -1 matches a state with no housing property.
     */
    private int housingChoice = -1;
    private boolean powerOut;
    /**
     * Access-ordered map of housing copies keyed by (choice + 1) * 2 + power flag; housing trims
     * it to 16 entries, dropping the least recently used.
     */
    private final LinkedHashMap<Integer, ModuleRackModel> housingModels = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Navigation bay meshes are baked with the facing rotation turned a further 180 degrees and
     * are drawn only through emitNavigationBay.
     */
    private MovingMesh navigationBayFrame;
    private MovingMesh navigationBayModule;
    /**
     * Standard module parts per slot (four entries); moving holds the flat meshes built from the
     * same parts for animated drawing.
     */
    private final IBakedModel[] modules;
    private final MovingMesh[] moving;
    /**
     * Autopilot variants of the module parts and meshes, plus the quads used when an autopilot
     * module sits in its slot.
     */
    private final IBakedModel[] autopilotModules;
    private final MovingMesh[] autopilotMoving;
    private final List<BakedQuad>[] autopilotSeated;
    /**
     * Route module meshes and seated quads per slot; bake sets these after construction, so they
     * stay null in a model that bake has not finished.
     */
    private MovingMesh[] routeMoving;
    private List<BakedQuad>[] routeSeated;
    /**
     * Battery parts, meshes and seated quads indexed [slot][level] with levels 0 to 4.
     */
    private IBakedModel[][] batteryModules;
    private MovingMesh[][] batteryMoving;
    private List<BakedQuad>[][] batterySeated;
    /**
     * Meshes used only by emitEmbedded: seated battery meshes per [slot][level], empty-slot
     * meshes, and indicator meshes per [slot][0 off, 1 on].
     */
    private MovingMesh[][] embeddedSeated;
    private MovingMesh[] embeddedEmpty;
    private MovingMesh[][] embeddedIndicators;
    /**
     * Static quads composed by the quad query; indicator lists are made luminous in bake, while
     * seated and empty lists keep their baked lighting.
     */
    private final List<BakedQuad>[] seated;
    private final List<BakedQuad>[] empty;
    private final List<BakedQuad>[][] indicators;
    /**
     * Access-ordered cache of composed quad lists keyed by the base-42 slot key, so iteration
     * starts at the least recently used entry, which is evicted first.
     */
    private final LinkedHashMap<Integer, List<BakedQuad>> combinations = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Running estimate of the cache size, counting 32 plus 8 per quad for each cached list; it
     * must be updated in step with every put and removal.
     */
    private int cacheBytes;
    /**
     * Charge bar quads and meshes indexed [bay][level] for levels 0 to 36, where level 0 is an
     * empty list.
     */
    private List<BakedQuad>[][] chargeQuads;
    private MovingMesh[][] chargeMeshes;
    /**
     * Estimated byte budget for combinations, 65536.
     */
    private static final int COMBINATION_BYTES = 64 * 1024;

    /**
     * Builds a bake-time model and derives a moving mesh for each of the four standard and
     * autopilot module parts, so both arrays need at least four entries. The route, battery,
     * charge, embedded and navigation fields stay null here and are filled in by bake straight
     * afterwards.
     */
    private ModuleRackModel(int facing,
                            IBakedModel shell,
                            IBakedModel[] modules,
                            List<BakedQuad>[] seated,
                            List<BakedQuad>[] empty,
                            List<BakedQuad>[][] indicators,
                            IBakedModel[] autopilotModules,
                            List<BakedQuad>[] autopilotSeated) {
        this.facing = facing;
        this.shell = shell;
        this.autopilotModules = autopilotModules;
        this.autopilotSeated = autopilotSeated;
        this.autopilotMoving = new MovingMesh[4];
        for (int slot = 0; slot < 4; slot++) {
            this.autopilotMoving[slot] = new MovingMesh(autopilotModules[slot]);
        }
        this.modules = modules;
        this.moving = new MovingMesh[4];
        for (int slot = 0; slot < 4; slot++) {
            this.moving[slot] = new MovingMesh(modules[slot]);
        }
        this.seated = seated;
        this.empty = empty;
        this.indicators = indicators;
    }

    /**
     * Creates a housing copy that shares every quad array and mesh of the source by reference and
     * differs only in its retextured shell, housing choice and power flag. Its own combinations
     * and housingModels maps start empty from their field initializers, so compositions are cached
     * separately for each housing.
     */
    private ModuleRackModel(ModuleRackModel source,
                            int housingChoice,
                            TextureAtlasSprite sprite,
                            boolean powerOut) {
        this.facing = source.facing;
        this.housingChoice = housingChoice;
        this.powerOut = powerOut;
        this.shell = new HousingShell(source.shell, sprite, this.facing, powerOut);
        this.routeMoving = source.routeMoving;
        this.routeSeated = source.routeSeated;
        this.batteryModules = source.batteryModules;
        this.batteryMoving = source.batteryMoving;
        this.batterySeated = source.batterySeated;
        this.chargeQuads = source.chargeQuads;
        this.chargeMeshes = source.chargeMeshes;
        this.embeddedSeated = source.embeddedSeated;
        this.embeddedEmpty = source.embeddedEmpty;
        this.embeddedIndicators = source.embeddedIndicators;
        this.modules = source.modules;
        this.moving = source.moving;
        this.autopilotModules = source.autopilotModules;
        this.autopilotMoving = source.autopilotMoving;
        this.autopilotSeated = source.autopilotSeated;
        this.seated = source.seated;
        this.empty = source.empty;
        this.indicators = source.indicators;
    }

    /**
     * Returns the cached copy for a housing choice and power flag, or builds one. Keys never
     * collide for choices of -1 or more: choice -1 without power out gives 0, and choice 3 with
     * power out gives 4 * 2 + 1 = 9. The method is synchronized because the cache check and the
     * insertion must happen together.
     */
    private synchronized ModuleRackModel housing(int choice, boolean powerOut) {
        int key = (choice + 1) * 2 + (powerOut ? 1 : 0);
        ModuleRackModel model = this.housingModels.get(key);
        if (model != null) return model;
        // A negative choice uses the default housing sprite; any other choice takes its sprite
        // name from ScreenHousingTextures.
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(choice < 0
                ? "evmevel:blocks/module_rack/housing"
                : ScreenHousingTextures.texture(choice));
        model = new ModuleRackModel(this, choice, sprite, powerOut);
        this.housingModels.put(key, model);
        // Because the map is access-ordered and get refreshes an entry, the first key in iteration
        // order is the least recently used, and that is the one dropped when a 17th copy arrives.
        if (this.housingModels.size() > 16) {
            this.housingModels.remove(this.housingModels.keySet().iterator().next());
        }
        return model;
    }

    /**
     * Flattens baked quads into one float array so animated parts can be written to a
     * BufferBuilder at any offset without going through the baked-model path; each quad adds four
     * vertices.
     */
    static final class MovingMesh {
        // Nine floats per vertex: position, color, texture coordinates.
        private final float[] vertices;

        /**
         * Uses every quad of the model, both unsided and per side, without the luminous
         * conversion.
         */
        MovingMesh(IBakedModel source) {
            this(all(source, false));
        }

        /**
         * Allocates 36 floats per quad, so three quads take 108. Attribute positions are looked up
         * in each quad's own format, which lets quads of different formats share one mesh; a
         * format without position, color or UV 0 makes element throw.
         */
        MovingMesh(List<BakedQuad> quads) {
            this.vertices = new float[quads.size() * 4 * 9];
            float[] unpacked = new float[4];
            int at = 0;
            for (BakedQuad quad : quads) {
                VertexFormat format = quad.getFormat();
                int position = element(format, VertexFormatElement.EnumUsage.POSITION, 0);
                int color = element(format, VertexFormatElement.EnumUsage.COLOR, 0);
                int uv = element(format, VertexFormatElement.EnumUsage.UV, 0);
                // Diffuse shading for the quad's face is multiplied into the RGB channels here,
                // because draw copies colors through unchanged; alpha stays unscaled.
                float shade = quad.shouldApplyDiffuseLighting() ? LightUtil.diffuseLight(quad.func_178210_d()) : 1F;
                for (int vertex = 0; vertex < 4; vertex++) {
                    // Each unpack call overwrites the shared four-float buffer with one attribute
                    // of the current vertex, so each value is copied out before the next call.
                    LightUtil.unpack(quad.func_178209_a(), unpacked, format, vertex, position);
                    for (int axis = 0; axis < 3; axis++) {
                        vertices[at++] = unpacked[axis];
                    }
                    LightUtil.unpack(quad.func_178209_a(), unpacked, format, vertex, color);
                    for (int channel = 0; channel < 3; channel++) {
                        vertices[at++] = unpacked[channel] * shade;
                    }
                    vertices[at++] = unpacked[3];
                    LightUtil.unpack(quad.func_178209_a(), unpacked, format, vertex, uv);
                    vertices[at++] = unpacked[0];
                    vertices[at++] = unpacked[1];
                }
            }
        }

        /**
         * Returns the first element index of the format that matches both usage and index, and
         * throws IllegalStateException when there is none.
         */
        private static int element(VertexFormat format,
                                   VertexFormatElement.EnumUsage usage,
                                   int index) {
            for (int i = 0; i < format.func_177345_h(); i++) {
                if (format.func_177348_c(i).func_177375_c() == usage
                        && format.func_177348_c(i).func_177369_e() == index) return i;
            }
            throw new IllegalStateException("Missing Module Rack mesh attribute " + usage);
        }

        /**
         * Writes each vertex's stored position offset by (x, y, z), its color and texture
         * coordinates, and the light value split into two 16-bit halves. For example, 0x00F000A0
         * gives sky 0xF0 and block 0xA0.
         */
        void draw(BufferBuilder builder, double x, double y, double z, int packedLight) {
            int sky = packedLight >>> 16 & 0xFFFF;
            int block = packedLight & 0xFFFF;
            for (int at = 0; at < vertices.length; at += 9) {
                builder.func_181662_b(vertices[at] + x, vertices[at + 1] + y, vertices[at + 2] + z)
                        .func_181666_a(vertices[at + 3], vertices[at + 4], vertices[at + 5], vertices[at + 6])
                        .func_187315_a(vertices[at + 7], vertices[at + 8])
                        .func_187314_a(sky, block)
                        .func_181675_d();
            }
        }
    }

    /**
     * Wraps a shell model and swaps the texture on the quads that housingFace selects. All quads
     * are precomputed per side when the shell is built, so lookups only index the array.
     */
    private static final class HousingShell implements IBakedModel {
        private final IBakedModel source;
        private final TextureAtlasSprite sprite;
        private final List<BakedQuad>[] quads;

        HousingShell(IBakedModel source,
                     TextureAtlasSprite sprite,
                     int facing,
                     boolean powerOut) {
            this.source = source;
            this.sprite = sprite;
            // The port sprite is the power_out_off or power_in_off sprite, chosen by the flag;
            // stitch registers both.
            TextureAtlasSprite port = Minecraft.func_71410_x()
                    .func_147117_R()
                    .func_110572_b("evmevel:blocks/resource_ports/power_"
                    + (powerOut ? "out" : "in") + "_off");
            // Slots 0 to 5 hold the quads for EnumFacing.func_82600_a(slot), and slot 6 holds the
            // unsided quads.
            this.quads = new List[7];
            for (int slot = 0; slot < quads.length; slot++) {
                List<BakedQuad> replaced = new ArrayList<>();
                // Quads that are not housing faces pass through unchanged. Among housing faces,
                // facing ^ 1 gives the opposite index, so facing 2 puts the port sprite on face 3,
                // and every other housing face gets the housing sprite.
                for (BakedQuad quad : source.func_188616_a(null, slot == 6 ? null : EnumFacing.func_82600_a(slot), 0L)) {
                    // The housing face opposite the front carries the power port texture.
                    replaced.add(housingFace(quad, facing) ? RetexturedItemModel.retextureQuad(quad,
                            quad.func_178210_d().func_176745_a() == (facing ^ 1) ? port : sprite) : quad);
                }
                quads[slot] = Collections.unmodifiableList(replaced);
            }
        }

        /**
         * Ignores state and rand; a null side maps to the unsided slot 6.
         */
        @Override
        public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
            return quads[side == null ? 6 : side.func_176745_a()];
        }

        @Override
        public boolean func_177555_b() {
            return source.func_177555_b();
        }

        @Override
        public boolean func_177556_c() {
            return source.func_177556_c();
        }

        @Override
        public boolean func_188618_c() {
            return source.func_188618_c();
        }

        @Override
        public TextureAtlasSprite func_177554_e() {
            return sprite;
        }

        @Override
        public ItemCameraTransforms func_177552_f() {
            return source.func_177552_f();
        }

        @Override
        public ItemOverrideList func_188617_f() {
            return source.func_188617_f();
        }
    }

    /**
     * Builds the axis-aligned bounds of the quad's four vertices and lets ModuleRackGeometry
     * decide from the facing, the quad's face index and those bounds. The first three ints of each
     * vertex are read as position floats. Data that does not split into four equal strides of at
     * least three ints returns false, while 28 ints gives a stride of 7.
     */
    private static boolean housingFace(BakedQuad quad,
                                       int facing) {
        int[] vertices = quad.func_178209_a();
        int stride = vertices.length / 4;
        if (stride < 3 || vertices.length % 4 != 0) return false;
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            double x = Float.intBitsToFloat(vertices[offset]);
            double y = Float.intBitsToFloat(vertices[offset + 1]);
            double z = Float.intBitsToFloat(vertices[offset + 2]);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        return ModuleRackGeometry.housingFace(facing, quad.func_178210_d().func_176745_a(),
                minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Runs before the atlas is built, so that later lookups by name find the eight rack sprites
     * and the port sprites.
     */
    @SubscribeEvent
    public static void stitch(TextureStitchEvent.Pre event) {
        for (String texture : TEXTURES) {
            event.getMap().func_174942_a(new ResourceLocation("evmevel", "blocks/module_rack/" + texture));
        }
        event.getMap().func_174942_a(new ResourceLocation("evmevel", "blocks/resource_ports/power_in_off"));
        event.getMap().func_174942_a(new ResourceLocation("evmevel", "blocks/resource_ports/power_in_on"));
        event.getMap().func_174942_a(new ResourceLocation("evmevel", "blocks/resource_ports/power_out_off"));
    }

    /**
     * Registers a charge property on the battery item, then bakes all parts for each of the six
     * facings, stores each finished model in MODELS and registers it under the variant
     * facing=<name>. ModuleRackAnimation.reload runs only after the loop, when all six entries are
     * set.
     */
    @SubscribeEvent
    public static void bake(ModelBakeEvent event) {
        // The property value is energy divided by 10000, so 5000 gives 0.5.
        ModItems.BATTERY_MODULE.func_185043_a(new ResourceLocation("evmevel", "charge"),
                (stack, world, entity) -> ModuleBatteryData.energy(stack) / 10000F);
        for (EnumFacing facing : EnumFacing.values()) {
            // Quarter turns around the vertical axis: WEST 1 (90 degrees), NORTH 2 (180), EAST 3
            // (270), and 0 for SOUTH, UP and DOWN. UP and DOWN are tilted 90 and 270 degrees
            // around the X axis instead.
            int y = facing == EnumFacing.WEST ? 1
                    : facing == EnumFacing.NORTH ? 2
                    : facing == EnumFacing.EAST ? 3 : 0;
            int x = facing == EnumFacing.UP ? 90 : facing == EnumFacing.DOWN ? 270 : 0;
            IBakedModel shell = part("shell", x, y);
            IBakedModel[] modules = new IBakedModel[4];
            IBakedModel[] autopilotModules = new IBakedModel[4];
            List<BakedQuad>[][] indicators = new List[4][2];
            List<BakedQuad>[] seated = new List[4];
            List<BakedQuad>[] empty = new List[4];
            List<BakedQuad>[] autopilotSeated = new List[4];
            for (int slot = 0; slot < modules.length; slot++) {
                autopilotModules[slot] = part("slot_autopilot_" + slot, x, y);
                autopilotSeated[slot] = all(part("slot_seated_autopilot_" + slot, x, y), false);
                modules[slot] = part("slot_" + slot, x, y);
                seated[slot] = all(part("slot_seated_" + slot, x, y), false);
                empty[slot] = all(part("slot_empty_" + slot, x, y), false);
                // Only the indicator lists are made luminous, so they keep a fixed brightness
                // wherever the rack stands.
                indicators[slot][0] = all(part("indicator_" + slot + "_off", x, y), true);
                indicators[slot][1] = all(part("indicator_" + slot + "_on", x, y), true);
            }
            ModuleRackModel model = new ModuleRackModel(facing.func_176745_a(), shell, modules,
                    seated, empty, indicators, autopilotModules, autopilotSeated);
            model.routeMoving = new MovingMesh[4];
            model.routeSeated = new List[4];
            for (int slot = 0; slot < 4; slot++) {
                model.routeMoving[slot] = new MovingMesh(part("slot_autonavigation_" + slot, x, y));
                model.routeSeated[slot] = all(part("slot_seated_autonavigation_" + slot, x, y), false);
            }
            // The embedded empty and indicator meshes reuse the same quad lists as the static
            // model, so both paths look the same; the indicators are already luminous.
            model.batteryModules = new IBakedModel[4][5];
            model.batteryMoving = new MovingMesh[4][5];
            model.embeddedSeated = new MovingMesh[4][5];
            model.embeddedEmpty = new MovingMesh[4];
            model.embeddedIndicators = new MovingMesh[4][2];
            for (int slot = 0; slot < 4; slot++) {
                model.embeddedEmpty[slot] = new MovingMesh(empty[slot]);
                for (int state = 0; state < 2; state++) {
                    model.embeddedIndicators[slot][state] = new MovingMesh(indicators[slot][state]);
                }
            }
            model.batterySeated = new List[4][5];
            for (int slot = 0; slot < 4; slot++) {
                for (int level = 0; level < 5; level++) {
                    model.batteryModules[slot][level] = part("slot_battery_" + slot + "_" + level, x, y);
                    model.batteryMoving[slot][level] = new MovingMesh(model.batteryModules[slot][level]);
                    model.batterySeated[slot][level] = all(part("slot_seated_battery_" + slot
                            + "_" + level, x, y), false);
                    model.embeddedSeated[slot][level] = new MovingMesh(model.batterySeated[slot][level]);
                }
            }
            // For each of 37 levels, every bar quad is clipped by BatteryChargeBar.clip for that
            // level and made luminous. Level 0 stays empty, so a flat battery shows no bar, and
            // level 18 uses clip(data, 18). Tint, face and sprite come from the source quad.
            model.chargeQuads = new List[4][37];
            model.chargeMeshes = new MovingMesh[4][37];
            for (int bay = 0; bay < 4; bay++) {
                List<BakedQuad> source = all(part("battery_bar_" + bay, x, y), false);
                for (int level = 0; level <= 36; level++) {
                    List<BakedQuad> clipped = new ArrayList<>();
                    if (level > 0) {
                        for (BakedQuad quad : source) {
                            clipped.add(luminous(new BakedQuad(
                                    BatteryChargeBar.clip(quad.func_178209_a(), level),
                                    quad.func_178211_c(), quad.func_178210_d(), quad.func_187508_a(), false,
                                    quad.getFormat())));
                        }
                    }
                    model.chargeQuads[bay][level] = Collections.unmodifiableList(clipped);
                    model.chargeMeshes[bay][level] = new MovingMesh(model.chargeQuads[bay][level]);
                }
            }
            // Adding 2 to the quarter-turn count turns the bay by 180 degrees relative to the rest
            // of the rack: NORTH 2 becomes 0, and WEST 1 becomes 3.
            model.navigationBayFrame = new MovingMesh(part(
                    "navigation_bay_frame", x, (y + 2) % 4));
            model.navigationBayModule = new MovingMesh(part(
                    "navigation_bay_module", x, (y + 2) % 4));
            MODELS[facing.func_176745_a()] = model;
            event.getModelRegistry().func_82595_a(new ModelResourceLocation(
                    "evmevel:module_rack", "facing=" + facing.func_176610_l()), model);
        }
        ModuleRackAnimation.reload();
    }

    /**
     * Loads a rack part, bakes it with the rotation of x degrees and y * 90 degrees, and resolves
     * its textures from the atlas by name. Any failure is rethrown as IllegalStateException naming
     * the part, which stops the bake.
     */
    private static IBakedModel part(String name,
                                    int x,
                                    int y) {
        ResourceLocation location = new ResourceLocation("evmevel", "block/module_rack/" + name);
        try {
            IModel model = ModelLoaderRegistry.getModel(location);
            return model.bake(ModelRotation.func_177524_a(x, y * 90),
                    DefaultVertexFormats.field_176599_b,
                    texture -> Minecraft.func_71410_x().func_147117_R()
                            .func_110572_b(texture.toString()));
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot bake Module Rack component " + location, ex);
        }
    }

    /**
     * Collects the unsided quads first and then each side in EnumFacing order, optionally
     * converting each one through luminous, and returns an unmodifiable list.
     */
    private static List<BakedQuad> all(IBakedModel model,
                                       boolean emissive) {
        List<BakedQuad> quads = new ArrayList<>();
        for (BakedQuad quad : model.func_188616_a(null, null, 0L)) {
            quads.add(emissive ? luminous(quad) : quad);
        }
        for (EnumFacing side : EnumFacing.values()) {
            for (BakedQuad quad : model.func_188616_a(null, side, 0L)) {
                quads.add(emissive ? luminous(quad) : quad);
            }
        }
        return Collections.unmodifiableList(quads);
    }

    /**
     * Rebuilds the quad in a copy of a fixed vertex format. Each target element takes the values
     * of the first source element with the same usage and index, or is put with no values when
     * there is none. The UV element with index 1 always gets a fixed pair, and diffuse lighting is
     * turned off on both the builder and the returned quad.
     */
    private static BakedQuad luminous(BakedQuad source) {
        // Copies every source attribute and forces a full-bright lightmap coordinate.
        VertexFormat format = new VertexFormat(DefaultVertexFormats.field_176600_a);
        UnpackedBakedQuad.Builder builder = new UnpackedBakedQuad.Builder(format);
        builder.setTexture(source.func_187508_a());
        builder.setQuadOrientation(source.func_178210_d());
        builder.setQuadTint(source.func_178211_c());
        builder.setApplyDiffuseLighting(false);

        float[] value = new float[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int element = 0; element < format.func_177345_h(); element++) {
                VertexFormatElement target = format.func_177348_c(element);
                if (target.func_177375_c() == VertexFormatElement.EnumUsage.UV
                        && target.func_177369_e() == 1) {
                    builder.put(element, 0.0073244423F, 0.0073244423F, 0F, 1F);
                    continue;
                }
                int match = -1;
                for (int candidate = 0; candidate < source.getFormat().func_177345_h();
                     candidate++) {
                    VertexFormatElement input = source.getFormat().func_177348_c(candidate);
                    if (input.func_177375_c() == target.func_177375_c()
                            && input.func_177369_e() == target.func_177369_e()) {
                        match = candidate;
                        break;
                    }
                }

                if (match >= 0) {
                    LightUtil.unpack(source.func_178209_a(), value, source.getFormat(),
                            vertex, match);
                    builder.put(element, value);
                } else {
                    builder.put(element);
                }
            }
        }
        BakedQuad unpacked = builder.build();
        return new BakedQuad(unpacked.func_178209_a(), source.func_178211_c(), source.func_178210_d(),
                source.func_187508_a(), false, format);
    }

    /**
     * Returns the seated battery quads for a slot, with the level clamped to 0 to 4, so 7 uses 4
     * and -2 uses 0. It returns an empty list when the facing has not been baked or the slot is
     * outside 0 to 3.
     */
    public static List<BakedQuad> batteryQuads(EnumFacing facing,
                                               int slot,
                                               int level) {
        ModuleRackModel model = MODELS[facing.func_176745_a()];
        return model == null || slot < 0 || slot >= 4 ? Collections.emptyList()
                : model.batterySeated[slot][Math.max(0, Math.min(4, level))];
    }

    /**
     * Draws one slot directly: the empty-slot mesh while not engaged, the on or off indicator at
     * the fixed light value 0xF000F0, and, when visible, the battery mesh at level 0 plus its
     * charge bar. Both are shifted along the facing by protrusion, so EAST with protrusion 0.25
     * moves x by 0.25. The battery argument is the bar level, which emitBatteryBar clamps to 0 to
     * 36.
     */
    public static void emitEmbedded(BufferBuilder buffer,
                                    EnumFacing facing,
                                    int slot,
                                    int battery,
                                    boolean engaged,
                                    boolean visible,
                                    boolean moving,
                                    double x,
                                    double y,
                                    double z,
                                    double protrusion,
                                    int packedLight) {
        ModuleRackModel model = MODELS[facing.func_176745_a()];
        if (model == null || slot < 0 || slot >= 4) return;
        if (!engaged) {
            model.embeddedEmpty[slot].draw(buffer, x, y, z, packedLight);
        }
        model.embeddedIndicators[slot][engaged ? 1 : 0].draw(buffer, x, y, z, 0xF000F0);
        if (visible) {
            (moving ? model.batteryMoving[slot][0] : model.embeddedSeated[slot][0]).draw(buffer,
                    x + facing.func_82601_c() * protrusion,
                    y + facing.func_96559_d() * protrusion,
                    z + facing.func_82599_e() * protrusion, packedLight);
        }
        if (visible) {
            emitBatteryBar(buffer, facing, slot, battery,
                    x + facing.func_82601_c() * protrusion,
                    y + facing.func_96559_d() * protrusion,
                    z + facing.func_82599_e() * protrusion, 0xF000F0);
        }
    }

    /**
     * The frame is always drawn at the given position; the module is drawn only when visible and
     * is shifted only in x and z, so UP and DOWN facings get no offset.
     */
    public static void emitNavigationBay(BufferBuilder buffer,
                                         EnumFacing facing,
                                         double x,
                                         double y,
                                         double z,
                                         boolean visible,
                                         double protrusion,
                                         int packedLight) {
        ModuleRackModel model = MODELS[facing.func_176745_a()];
        if (model == null) return;
        model.navigationBayFrame.draw(buffer, x, y, z, packedLight);
        if (!visible) return;
        model.navigationBayModule.draw(buffer,
                x + facing.func_82601_c() * protrusion,
                y,
                z + facing.func_82599_e() * protrusion,
                packedLight);
    }

    /**
     * Draws the charge bar with the level clamped to 0 to 36 and the fixed light value 0xF000F0.
     * The slot is not range-checked, so a slot outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    static void emitBatteryBar(BufferBuilder buffer,
                               EnumFacing facing,
                               int slot,
                               int level,
                               double x,
                               double y,
                               double z,
                               int packedLight) {
        ModuleRackModel model = MODELS[facing.func_176745_a()];
        if (model == null) return;
        model.chargeMeshes[slot][Math.max(0, Math.min(36, level))]
                .draw(buffer, x, y, z, 0xF000F0);
    }

    /**
     * Returns null until the facing has been baked; the slot must be 0 to 3.
     */
    static IBakedModel movingModule(EnumFacing facing, int slot) {
        ModuleRackModel model = MODELS[facing.func_176745_a()];
        return model == null ? null : model.modules[slot];
    }

    /**
     * Kind 1 matches none of the special kinds, so this overload returns the standard module mesh.
     */
    static MovingMesh movingMesh(EnumFacing facing, int slot) {
        return movingMesh(facing, slot, 1);
    }

    /**
     * Maps the kind codes that ModuleRackPolicy.flightSlotKind also yields: 3 gives the battery
     * mesh at level 0, 2 the route mesh, 4 the autopilot mesh, and any other value the standard
     * mesh. It returns null before bake.
     */
    static MovingMesh movingMesh(EnumFacing facing,
                                 int slot,
                                 int kind) {
        ModuleRackModel model = MODELS[facing.func_176745_a()];
        return model == null ? null
                : kind == 3
                ? model.batteryMoving[slot][0]
                : kind == 2
                ? model.routeMoving[slot]
                : kind == 4
                ? model.autopilotMoving[slot] : model.moving[slot];
    }

    /**
     * When the rack's state asks for a housing or port other than this model's own, or when this
     * is a bake-built model, the call is forwarded to the matching housing copy, provided the
     * choice is -1 or valid. An invalid choice falls through to this model's current shell. Sided
     * requests return the shell's quads for that side. The unsided request composes the slot
     * contents, which are cached per model, so each housing copy keeps its own combinations.
     */
    @Override
    public List<BakedQuad> func_188616_a(IBlockState state,
                                         EnumFacing side,
                                         long rand) {
        if (state instanceof IExtendedBlockState
                && state.func_177230_c() instanceof BlockModuleRack) {
            Integer housing = (Integer) ((IExtendedBlockState) state)
                    .getValue(BlockModuleRack.HOUSING);
            Integer port = (Integer) ((IExtendedBlockState) state)
                    .getValue(BlockModuleRack.POWER_OUT);
            // Only a stored value of 1 means power out; a missing or other value selects the
            // power-in texture.
            boolean powerOut = port != null && port == 1;
            int choice = housing == null ? -1 : housing;
            if (choice != housingChoice
                    || powerOut != this.powerOut
                    || shell.getClass() != HousingShell.class) {
                if (choice < 0 || ScreenHousingTextures.validChoice(choice)) {
                    return housing(choice, powerOut).func_188616_a(state, side, rand);
                }
            }
        }
        if (side != null) return shell.func_188616_a(null, side, 0L);
        int occupiedMask = 0;
        int moduleMask = 0;
        int moduleKinds = 0;
        int batteryLevels = 0;
        if (state instanceof IExtendedBlockState
                && state.func_177230_c() instanceof BlockModuleRack) {
            IExtendedBlockState extended = (IExtendedBlockState) state;
            Integer occupied = (Integer) extended.getValue(BlockModuleRack.OCCUPIED_MASK);
            Integer modules = (Integer) extended.getValue(BlockModuleRack.MODULE_MASK);
            Integer kinds = (Integer) extended.getValue(BlockModuleRack.MODULE_KINDS);
            Integer batteries = (Integer) extended.getValue(BlockModuleRack.BATTERY_LEVELS);
            batteryLevels = batteries == null ? 0 : batteries;
            moduleKinds = kinds == null ? 0 : kinds;
            // The occupied mask is cut to four bits. A missing module mask defaults to the
            // occupied mask, and a present one is limited to occupied slots, so occupied 0b1011
            // with modules 0b0110 gives 0b0010.
            occupiedMask = occupied == null ? 0 : occupied & 0xF;
            moduleMask = modules == null ? occupiedMask : modules & occupiedMask;
        }
        // Each slot's appearance is one base-42 digit of the cache key.
        int key = 0;
        int radix = 1;
        for (int slot = 0; slot < 4; slot++) {
            int bit = 1 << slot;
            int kind = ModuleRackPolicy.flightSlotKind(moduleKinds, slot);
            // Digit values are 0 for empty, 1 for occupied with no visible module, 2 for standard,
            // 3 for route, 4 plus the bar level for battery, and 41 for autopilot. Bar levels 0 to
            // 36 give 4 to 40. For example, standard, empty, battery at level 10 and autopilot
            // give the key 2 + 14 * 1764 + 41 * 74088 = 3062306.
            int radiusState = (occupiedMask & bit) == 0 ? 0
                    : (moduleMask & bit) == 0 ? 1
                    : kind == 3
                            ? 4 + BatteryChargeBar.unpack(batteryLevels, slot)
                            : kind == 2 ? 3
                            : kind == 4 ? 41 : 2;
            key += radiusState * radix;
            radix *= 42;
        }
        // Holding the lock keeps the lookup, composition, eviction and the cacheBytes update
        // consistent when several threads query quads at once.
        synchronized (combinations) {
            List<BakedQuad> composed = combinations.get(key);
            if (composed != null) return composed;
            // The composition is the unsided shell quads, then for each slot its indicator (on
            // when occupied), then its seated module or empty quads. Battery slots always use the
            // level-0 seated part and show their charge through the added bar quads.
            List<BakedQuad> quads = new ArrayList<>(shell.func_188616_a(null, null, 0L));
            for (int slot = 0; slot < 4; slot++) {
                quads.addAll(indicators[slot][(occupiedMask >>> slot) & 1]);
                boolean moduleVisible = (moduleMask & (1 << slot)) != 0;
                int kind = ModuleRackPolicy.flightSlotKind(moduleKinds, slot);
                quads.addAll(moduleVisible
                        ? kind == 3
                        ? batterySeated[slot][0]
                        : kind == 2 ? routeSeated[slot]
                        : kind == 4
                        ? autopilotSeated[slot] : seated[slot]
                        : empty[slot]);
                if (moduleVisible
                        && kind == 3) {
                    quads.addAll(chargeQuads[slot][BatteryChargeBar.unpack(batteryLevels, slot)]);
                }
            }
            composed = Collections.unmodifiableList(quads);
            // A list of 100 quads is counted as 32 + 800 = 832 bytes. Entries are evicted oldest
            // first while the new list would exceed 65536 bytes or the cache holds 128 entries. A
            // list over budget (more than 8188 quads) empties the cache and is then returned
            // without being stored.
            int size = 32 + composed.size() * 8;
            while (!combinations.isEmpty()
                    && (cacheBytes + size > COMBINATION_BYTES
                    || combinations.size() >= 128)) {
                Iterator<List<BakedQuad>> oldest = combinations.values().iterator();
                List<BakedQuad> removed = oldest.next();
                cacheBytes -= 32 + removed.size() * 8;
                oldest.remove();
            }
            if (size <= COMBINATION_BYTES) {
                combinations.put(key, composed);
                cacheBytes += size;
            }
            return composed;
        }
    }

    /**
     * Reports the number of cached compositions under the same lock that guards the cache.
     */
    int cachedCombinations() {
        synchronized (combinations) {
            return combinations.size();
        }
    }

    /**
     * These three flags are fixed for every rack model, whereas the sprite, transforms and
     * override list below come from the shell.
     */
    @Override
    public boolean func_177555_b() {
        return false;
    }

    @Override
    public boolean func_177556_c() {
        return true;
    }

    @Override
    public boolean func_188618_c() {
        return false;
    }

    /**
     * Housing copies report the sprite of their HousingShell, which is the chosen housing sprite
     * rather than the source shell's.
     */
    @Override
    public TextureAtlasSprite func_177554_e() {
        return shell.func_177554_e();
    }

    @Override
    public ItemCameraTransforms func_177552_f() {
        return shell.func_177552_f();
    }

    @Override
    public ItemOverrideList func_188617_f() {
        return shell.func_188617_f();
    }
}
