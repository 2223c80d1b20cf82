/*
 * Loads, bakes and caches OBJ models for frame machines, and writes their quads straight into a
 * BufferBuilder, turned to a horizontal facing. preInit fills LOCATIONS with "design/relative
 * path" keys and subscribes the event handler. Each matching texture pre-stitch loads every
 * registered model into UNBAKED and adds its textures to that atlas. The following model bake
 * turns each one into a Mesh and swaps in the new map as a whole. Renderers look meshes up with
 * get or getByKey and call an emit method, so lookups work only after a bake has completed.
 */
package com.evmevel.client.constructors;

import com.google.common.collect.ImmutableMap;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.drives.MaxwellModels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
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
import net.minecraftforge.client.model.obj.OBJLoader;
import net.minecraftforge.client.model.pipeline.LightUtil;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class UniversalConstructorModelCache
{
    /**
     * Resource domain for every asset path built here; preInit also hands it to the OBJ loader.
     */
    private static final String DOMAIN = "evmevel";

    /**
     * Single instance subscribed to the event bus; the handlers are instance methods, so a static
     * class alone could not receive the events.
     */
    private static final UniversalConstructorModelCache EVENTS = new UniversalConstructorModelCache();
    /**
     * Insertion-ordered map from "design/relative path" keys to OBJ locations. A repeated key
     * replaces the location but keeps its first position.
     */
    private static final Map<String, ResourceLocation> LOCATIONS = new LinkedHashMap<>();
    /**
     * Models loaded during the last stitch, filled by beforeTextureStitch and read by
     * afterModelBake.
     */
    private static final Map<String, IModel> UNBAKED = new LinkedHashMap<>();
    /**
     * Replaced as a whole instead of mutated. It is empty from each stitch until the next bake,
     * and during that window get and getByKey throw.
     */
    private static Map<String, Mesh> meshes = Collections.emptyMap();
    /**
     * Guards preInit so a second call does not register everything twice or subscribe the handler
     * again.
     */
    private static boolean installed;

    private UniversalConstructorModelCache() { }

    /**
     * Must run before the first texture stitch: models registered later are only loaded on the
     * stitch after their registration.
     */
    public static void preInit()
    {
        if (installed)
            return;
        installed = true;
        // Lets the Forge OBJ loader handle .obj files in this domain; without it, loading in
        // beforeTextureStitch would fail.
        OBJLoader.INSTANCE.addDomain(DOMAIN);
        for (FrameMachineDesign spec : FrameMachineDesign.all()) {
            // Enclosed-gantry machines additionally register their three movable OBJs.
            if (spec.design.equals("enclosed_gantry"))
            {
                // Keys use the bare file name, for example "enclosed_gantry/static.obj". The file
                // itself is read from block/<model>/.
                for (String movablePart : new String[] {"static.obj", "gantry_arm.obj", "gantry_head.obj"})
                    register(spec.design, movablePart,
                            new ResourceLocation(DOMAIN, "block/" + spec.model + "/" + movablePart));
            }
            
            // Explicit state models win. Otherwise a chip adds the "active/" variant, giving
            // "complete.obj" and "active/complete.obj".
            String[] modelParts = spec.state_models != null
                    ? spec.state_models
                    : spec.hasChip() ? new String[] { "complete.obj", "active/complete.obj" } : new String[] { "complete.obj" };
            
            for (String partName : modelParts)
                register(spec.design, partName, new ResourceLocation(DOMAIN, "block/" + spec.model + "/" + partName));
            
            // Kinetic parts live under "parts/" next to each state model.
            if (spec.motion != null)
                for (String movingPart : modelParts)
                {
                    // The parts folder sits beside each state model. "active/complete.obj" has its
                    // last '/' at index 6, which gives "active/parts/". "complete.obj" has no '/',
                    // so lastIndexOf returns -1 and the result is "parts/".
                    String parts = movingPart.substring(0, movingPart.lastIndexOf('/') + 1) + "parts/";
                    // Any motion value other than "shutters" gets the static plus rotor pair.
                    String[] ids = "shutters".equals(spec.motion)
                            ? new String[] {"static", "shutter_upper", "shutter_lower", "field"}
                            : new String[] {"static", "rotor"};
                    for (String partId : ids)
                        register(spec.design, parts + partId + ".obj",
                                new ResourceLocation(DOMAIN, "block/" + spec.model + "/" + parts + partId + ".obj"));
                }
            
            // Chip machines without explicit state models also need the separate static meshes.
            // For an enclosed gantry, the "static.obj" key is written again with the same
            // location.
            if (spec.hasChip() && spec.state_models == null)
                for (String chip : new String[] { "static.obj", "active/static.obj" })
                    register(spec.design, chip, new ResourceLocation(DOMAIN, "block/" + spec.model + "/" + chip));
            
            // Beyond the three fixed files, this registers a body and a lights model for mirror 1
            // and 2 at each width from MaxwellEngine.widths(). The file names come from
            // MaxwellModels.
            if (spec.design.equals("longburn_drive"))
            {
                for (String partName: new String[] { "maxwell_body.obj", "drive_lights.obj", "active/drive_lights.obj" })
                    register(spec.design, partName, new ResourceLocation(DOMAIN, "block/" + spec.model + "/" + partName));
                
                // body and light models for each model variant and engine width
                for (int mirror = 1; mirror < 3; mirror++)
                    for (int len : MaxwellEngine.widths())
                        for (String part : new String[] { MaxwellModels.body(mirror, len), MaxwellModels.lights(mirror, len) })
                            register(spec.design, part, new ResourceLocation(DOMAIN, "block/" + spec.model + "/" + part));
            }
            
            if (spec.design.equals("meridian_core"))
            {
                for (String partName: new String[] { "active/drive_body.obj", "active/drive_lights.obj" })
                    register(spec.design, partName, new ResourceLocation(DOMAIN, "block/" + spec.model + "/" + partName));
            }
        }
        // Subscribed only after LOCATIONS is populated, so the first stitch sees every machine.
        MinecraftForge.EVENT_BUS.register(EVENTS);
    }

    /**
     * Short form that stores the OBJ under block/universal_constructor/<machineId>/ rather than a
     * design's model folder.
     */
    public static void register(String machineId, String relativeObjPath)
    {
        register(machineId, relativeObjPath, new ResourceLocation(DOMAIN, "block/universal_constructor/" + machineId + "/" + relativeObjPath));
    }

    public static void register(String machineId, String relativeObjPath, ResourceLocation objLocation)
    {
        // Only records the location; nothing is loaded until the next texture stitch.
        LOCATIONS.put(key(machineId, relativeObjPath), objLocation);
    }

    /**
     * Fails fast with the full key when a path was never registered, or when no bake has completed
     * since the last stitch.
     */
    public static Mesh get(String machineId, String relativeObjPath)
    {
        Mesh mesh = meshes.get(key(machineId, relativeObjPath));
        if (mesh == null)
            throw new IllegalStateException("Model not registered/baked: " + key(machineId, relativeObjPath));
        return mesh;
    }
    
    /**
     * Same as get, for callers that already hold a "design/relative path" key.
     */
    public static Mesh getByKey(String modelKey)
    {
        Mesh mesh = meshes.get(modelKey);
        if (mesh == null)
            throw new IllegalStateException("Model not registered/baked: " + modelKey);
        return mesh;
    }

    /**
     * False before the first bake and between a stitch and its bake, because beforeTextureStitch
     * empties the map.
     */
    public static boolean isReady()
    {
        return !meshes.isEmpty();
    }

    /**
     * Joins with '/', so ("longburn_drive", "active/drive_lights.obj") becomes
     * "longburn_drive/active/drive_lights.obj".
     */
    private static String key(String machineId, String relativeObjPath)
    {
        return machineId + '/' + relativeObjPath;
    }

    @SubscribeEvent
    public void beforeTextureStitch(TextureStitchEvent.Pre event)
    {
        // Ignores stitch events for every atlas except the one the client returns here. That is
        // the same atlas afterModelBake looks sprites up in.
        if (event.getMap() != Minecraft.func_71410_x().func_147117_R())
            return;
        // Drops stale models and meshes, so a reload never mixes old and new assets.
        UNBAKED.clear();
        meshes = Collections.emptyMap();
        MaxwellRenderer.stitch(event.getMap());
        for (Map.Entry<String, ResourceLocation> entry : LOCATIONS.entrySet())
            try
            {
                // Passes "flip-v" and "ambient" as custom data to the OBJ model before baking.
                IModel model = ModelLoaderRegistry.getModel(entry.getValue()).process(ImmutableMap.of("flip-v", "true", "ambient", "false"));
                UNBAKED.put(entry.getKey(), model);
                // Each referenced texture is added to the atlas being stitched, so its sprite
                // exists when afterModelBake looks it up.
                for (ResourceLocation texture : model.getTextures())
                    event.getMap().func_174942_a(texture);
            }
            catch (Exception exception)
            { throw new IllegalStateException("Cannot load constructor asset " + entry.getValue(), exception); }
    }

    @SubscribeEvent
    public void afterModelBake(ModelBakeEvent event)
    {
        // bake every loaded model into a mesh
        Map<String, Mesh> newMeshes = new LinkedHashMap<>();
        for (Map.Entry<String, IModel> map : UNBAKED.entrySet())
        {
            IModel unbaked = map.getValue();
            // Bakes with the model's default state. The texture getter resolves each location by
            // its string name in the same atlas that beforeTextureStitch filled.
            IBakedModel baked = unbaked.bake(unbaked.getDefaultState(), DefaultVertexFormats.field_176599_b,
                    location -> Minecraft.func_71410_x().func_147117_R().func_110572_b(location.toString()));
            newMeshes.put(map.getKey(), Mesh.fromObj(baked));
        }
        // Built in a separate map and published in one assignment, so a reader sees either the old
        // complete set or the new one. The unmodifiable wrapper stops callers changing it.
        meshes = Collections.unmodifiableMap(newMeshes);
        // Runs after the new meshes are published.
        SynthesisTowerRenderer.clear();
    }

    // represents baked quads of static .obj.
    public static final class Mesh
    {
        /**
         * Immutable per mesh. The two caches below are derived from these faces and never change
         * them.
         */
        private final Face[] faces;
        /**
         * Heat-sprite UVs, two floats per vertex in face order. Created on the first positive
         * temperature and then reused.
         */
        private float[] thermalUv;
        /**
         * One slot of rotated, shaded vertex data per horizontal facing index, valid only for
         * cachedWidth and cachedDepth.
         */
        private final double[][] oriented = new double[4][];
        /**
         * NaN never compares equal, so the first emitScaled call always resets the facing cache
         * and records the real dimensions.
         */
        private double cachedWidth = Double.NaN, cachedDepth = Double.NaN;

        private Mesh(Face[] faces)
        {
            this.faces = faces;
        }

        /**
         * Reads every general quad of the baked model and copies four vertices of each into a
         * 36-float Face. It assumes four vertices per quad.
         */
        private static Mesh fromObj(IBakedModel model)
        {
            List<Face> faces = new ArrayList<Face>();
            // obj models have no cull face
            for (BakedQuad baseQuad : model.func_188616_a(null, null, 0L))
            {
                VertexFormat format = baseQuad.getFormat();
                // Element indices for position, colour and the first UV set, looked up once per
                // quad because each quad carries its own format.
                int pos = find(format,
                        VertexFormatElement.EnumUsage.POSITION, 0), color = find(format,
                        VertexFormatElement.EnumUsage.COLOR, 0), uv = find(format,
                        VertexFormatElement.EnumUsage.UV, 0);
                float[] data = new float[4 * 9]; // vertex position at 0, color at 3, uv at 7
                float[] elementData = new float[4];
                for (int i = 0; i < 4; i++)
                {
                    int offset = i * 9;
                    // unpack reuses elementData. Each copy takes only the element's own width (3
                    // position, 4 colour, 2 UV) before the next unpack overwrites the buffer.
                    LightUtil.unpack(baseQuad.func_178209_a(), elementData, format, i, pos);
                    System.arraycopy(elementData, 0, data, offset, 3);
                    LightUtil.unpack(baseQuad.func_178209_a(), elementData, format, i,
                            color);
                    System.arraycopy(elementData, 0, data, offset + 3, 4);
                    LightUtil.unpack(baseQuad.func_178209_a(), elementData, format, i, uv);
                    System.arraycopy(elementData, 0, data, offset + 7, 2);
                }
                // The quad's side and diffuse flag are kept so emit methods can shade the face
                // after it is rotated.
                faces.add(new Face(data, baseQuad.func_178210_d(),
                        baseQuad.shouldApplyDiffuseLighting()));
            }
            return new Mesh(faces.toArray(new Face[0]));
        }

        /**
         * Returns the first element whose usage and index both match. Index 0 keeps a second
         * element of the same usage from being matched.
         */
        private static int find(VertexFormat format, VertexFormatElement.EnumUsage usage,
                int index)
        {
            for (int i = 0; i < format.func_177345_h(); i++)
            {
                VertexFormatElement element = format.func_177348_c(i);
                // A format without one of the three elements throws rather than leaving a slot
                // unfilled.
                if (element.func_177375_c() == usage && element.func_177369_e() == index)
                    return i;
            }
            throw new IllegalArgumentException("OBJ vertex format lacks " + usage + '/' + index);
        }

        public int getQuadCount()
        {
            return faces.length;
        }

        public void emit(BufferBuilder buffer, double x, double y, double z, EnumFacing facing,
                double length, double width, double scaleX, double scaleY, double scaleZ,
                int worldLight)
        {
            // A tint of 1 leaves the source colours unchanged.
            emitTinted(buffer, x, y, z, facing, length, width, scaleX, scaleY, scaleZ, worldLight, 1.0F);
        }

        // Tint multiplies the source vertex colours on the unoffset path.
        public void emitTinted(BufferBuilder buffer, double x, double y, double z, EnumFacing facing,
                double length, double width, double scaleX, double scaleY, double scaleZ,
                int worldLight, float tint)
        {
            // Vertical facings are rejected, because the rotation tables only handle the four
            // horizontal turns.
            if (facing.func_176740_k().func_176720_b())
                throw new IllegalArgumentException("Horizontal facing required");
            
            // All three values at zero selects the cached path at unit scale. Any nonzero value
            // sends all three to emitUncached, which adds them to positions as offsets.
            if (scaleX == 0 && scaleY == 0 && scaleZ == 0)
                emitScaled(buffer, x, y, z, facing, length, width, worldLight, tint, 1, 1, 1);
            else
                emitUncached(buffer, x, y, z, facing, length, width, scaleX, scaleY, scaleZ, worldLight);
}

        // Like emitTinted but applies per-axis size multipliers.
        public void emitScaled(BufferBuilder buffer, double x, double y, double z,
                EnumFacing facing, double length, double width, int worldLight, float tint,
                double xScale, double yScale, double zScale)
        {
            emitScaled(buffer, x, y, z, facing, length, width, worldLight, tint, xScale, yScale, zScale, 0);
        }

        // A positive temperature switches to the heat texture and colour ramp.
        public void emitScaled(BufferBuilder buffer, double x, double y, double z,
                EnumFacing facing, double length, double width, int worldLight, float tint,
                double xScale, double yScale, double zScale, int temperature)
        {
            // A change in either dimension invalidates all four facings, since the rotation
            // formulas depend on length and width.
            if (cachedWidth != length || cachedDepth != width)
            {
                Arrays.fill(oriented, null);
                cachedWidth = length;
                cachedDepth = width;
            }

            // Horizontal index of the facing, used as the slot in oriented; the cache has four
            // slots.
            int index = facing.func_176736_b();
            double[] data = oriented[index];
            if (data == null)
            {
                data = prepare(facing, length, width);
                oriented[index] = data;
            }

            // Length is machine X, width is machine Z. Swap factors for horizontal rotations.
            boolean rotated = facing.func_176740_k() == EnumFacing.Axis.X;
            // For an EAST or WEST facing with xScale 2 and zScale 1, world X is multiplied by 1
            // and world Z by 2, so the machine's own X axis still stretches.
            double scale1x = rotated ? zScale : xScale;
            double scale1z = rotated ? xScale : zScale;

            // The heat path ignores the source colours and tint, and writes full alpha.
            if (temperature > 0)
            {
                if (this.thermalUv == null)
                    this.thermalUv = this.thermalCoordinates(length);
                // A temperature of 15 gives fraction 1.0 and 5 gives about 0.33. MaxwellModels
                // turns the fraction into the colour ramp.
                float fraction = temperature / 15.0F;
                float red = MaxwellModels.heatRed(fraction), green = MaxwellModels.heatGreen(fraction),
                        blue = MaxwellModels.heatBlue(fraction);
                // source steps over 9 values per vertex and target over 2 UVs per vertex. This
                // works because thermalUv follows the same face and vertex order as the prepared
                // data.
                for (int source = 0, target = 0; source < data.length; source += 9, target += 2)
                    buffer.func_181662_b(x + data[source] * scale1x, y + data[source + 1] * yScale,
                                    z + data[source + 2] * scale1z)
                            .func_181666_a(red, green, blue, 1)
                            .func_187315_a(this.thermalUv[target], this.thermalUv[target + 1])
                            .func_187314_a(worldLight >>> 16 & 0xFFFF, worldLight & 0xFFFF).func_181675_d();
                return;
            }

            // Scales apply after rotation and are measured from the (x, y, z) origin, not from a
            // pivot. The high half of worldLight is passed first, the low half second.
            for (int i = 0; i < data.length; i += 9)
                buffer.func_181662_b(x + data[i] * scale1x,
                                y + data[i + 1] * yScale,
                                z + data[i + 2] * scale1z)
                        .func_181666_a((float) data[i + 3] * tint, (float) data[i + 4] * tint,
                                (float) data[i + 5] * tint, (float) data[i + 6])
                        .func_187315_a(data[i + 7], data[i + 8])
                        .func_187314_a(worldLight >>> 16 & 0xFFFF, worldLight & 0xFFFF)
                        .func_181675_d();
        }

        // Per-vertex UVs into the heat sprite, computed in sprite pixels (0-16).
        private float[] thermalCoordinates(double length)
        {
            // The heat sprite is looked up by name on the client's atlas. The result is cached in
            // thermalUv, so it only needs to exist on the first heated call.
            TextureAtlasSprite liner = Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b("evmevel:blocks/longburn_drive/maxwell_bell_heat");
            // Eight floats per face: two UVs for each of four vertices.
            float[] coordinates = new float[this.faces.length * 8];
            int writtenAxis = 0;
            for (Face face : this.faces)
                for (int source = 0; source < face.data.length; source += 9)
                {
                    // U follows model X and V follows length minus Y. Both are mapped by
                    // MaxwellModels, scaled to 0–16 sprite pixels, then converted to atlas
                    // coordinates by the sprite.
                    double atlasU = 16.0 * MaxwellModels.heatCoordinate(face.data[source], length);
                    double atlasV = 16.0 * MaxwellModels.heatCoordinate(length - face.data[source + 1], length);
                    coordinates[writtenAxis++] = liner.func_94214_a(atlasU);
                    coordinates[writtenAxis++] = liner.func_94207_b(atlasV);
                }
            return coordinates;
        }

        // Rotated and shaded vertex data for one facing, cached per facing.
        private double[] prepare(EnumFacing facing, double length, double width)
        {
            // Same 36-doubles-per-face layout as Face.data, but with positions already turned to
            // the facing and colours already shaded.
            double[] data = new double[this.faces.length * 36];
            int output = 0;
            for (Face face : this.faces)
            {
                // Shading uses the face's side after the turn, so a face pointing north in the
                // model gets east lighting when the machine faces east.
                float brightness = face.diffuse ? LightUtil.diffuseLight(rotate(face.side, facing)) : 1.0F;
                for (int vertex = 0; vertex < 4; vertex++)
                {
                    int offset = vertex * 9;
                    double x = face.data[offset], z = face.data[offset + 2], rx, rz;
                    // Keeps the turned machine inside the same length by width footprint. For x=1,
                    // z=0 with length 3 and width 2: NORTH keeps (1,0), EAST gives (2,1), SOUTH
                    // (2,2) and WEST (0,2).
                    switch (facing)
                    {
                        case EAST: rx = width - z; rz = x; break;
                        case SOUTH: rx = length - x; rz = width - z; break;
                        case WEST: rx = z; rz = length - x; break;
                        default: rx = x; rz = z;
                    }
                    data[output++] = rx;
                    data[output++] = face.data[offset + 1];
                    data[output++] = rz;
                    data[output++] = face.data[offset + 3] * brightness;
                    data[output++] = face.data[offset + 4] * brightness;
                    data[output++] = face.data[offset + 5] * brightness;
                    data[output++] = face.data[offset + 6];
                    data[output++] = face.data[offset + 7];
                    data[output++] = face.data[offset + 8];
                }
            }
            return data;
        }

        public void emitUncached(BufferBuilder buffer, double x, double y, double z,
                EnumFacing facing, double length, double width, double offsetX, double offsetY,
                double offsetZ, int worldLight)
        {
            // Zero angle and zero pivot make the rotation an identity, so the three values act
            // purely as offsets.
            emitTransformed(buffer, x, y, z, facing, length, width, offsetX, offsetY, offsetZ, worldLight, 0, 0, 0);
        }

        // pivot allows to turn the object around a vertical axis
        public void emitTransformed(BufferBuilder buffer, double x, double y, double z, 
                EnumFacing facing, double length, double width, double scaleX, double scaleY, 
                double scaleZ, int worldLight, double rotX, double pivotX, double pivotZ)
        {
            if (facing.func_176740_k().func_176720_b())
                throw new IllegalArgumentException("Horizontal facing required");
            // Computed on every call with nothing cached, so each face is shaded and turned again
            // for every frame.
            double cos = Math.cos(rotX), sin = Math.sin(rotX);
            // Split so the high half goes first, matching the order used on the cached path.
            int lightU = worldLight & 0xFFFF, lightV = worldLight >>> 16 & 0xFFFF;
            for (Face face : faces)
            {
                EnumFacing light = rotate(face.side, facing);
                float brightness = face.diffuse ? LightUtil.diffuseLight(light) : 1.0F;
                for (int vertex = 0; vertex < 4; vertex++)
                {
    int off = vertex * 9;
                    // rotate X/Z around pivot, then apply the offset
                    double vx = face.data[off] - pivotX;
                    double vz = (face.data[off + 2] - pivotZ);
                    double rx = pivotX + vx * cos + vz * sin + scaleX;
                    double ry = face.data[off + 1] + scaleY;
                    double rz = pivotZ - vx * sin + vz * cos + scaleZ;
                    
                    double localX, localZ;
                    // The offset is in model space, so it turns along with the machine before
                    // being added to the block origin.
                    switch (facing)
                    {
                        case EAST: localX = width - rz; localZ = rx; break;
                        case SOUTH: localX = length - rx; localZ = width - rz; break;
                        case WEST: localX = rz; localZ = length - rx; break;
                        default: localX = rx; localZ = rz;
                    }
                    
                    buffer.func_181662_b(x + localX, y + ry, z + localZ)
                            .func_181666_a(face.data[off + 3] * brightness,
                                    face.data[off + 4] * brightness,
                                    face.data[off + 5] * brightness,
                                    face.data[off + 6])
                            .func_187315_a(face.data[off + 7], face.data[off + 8])
                            .func_187314_a(lightV, lightU).func_181675_d();
                }
            }
        }

        // Uniformly scaled render with optional yaw and vertical flip.
        public void emitObserver(BufferBuilder buffer, double x, double y, double z, EnumFacing facing,
                double length, double height, double width, int worldLight, double scale, boolean mirror,
                double rotX, double pivotX, double pivotZ)
        {
            // Without a yaw or a flip, the cached emitScaled path is used with tint 1 and the same
            // factor on every axis. height is not used on that path.
            if (rotX == 0 && !mirror)
            {
                emitScaled(buffer, x, y, z, facing, length, width, worldLight, 1, scale, scale, scale);
                return;
            }

            double cos = Math.cos(rotX), sin = Math.sin(rotX);
            for (Face face : faces)
            {
                EnumFacing light = rotate(face.side, facing);
                // A vertical flip swaps UP and DOWN, so those faces take the opposite side's
                // lighting. Horizontal sides keep theirs.
                if (mirror && light.func_176740_k().func_176720_b())
                    light = light.func_176734_d();
                float brightness = face.diffuse ? LightUtil.diffuseLight(light) : 1.0F;
                for (int vertex = 0; vertex < 4; vertex++)
                {
                    // The flip reverses the vertex order, so the winding stays front-facing after
                    // Y is mirrored.
                    int source = (mirror ? 3 - vertex : vertex) * 9;
                    double vx = face.data[source] - pivotX, vz = face.data[source + 2] - pivotZ;
                    double rx = pivotX + vx * cos + vz * sin, rz = pivotZ - vx * sin + vz * cos, localX, localZ;
                    switch (facing)
                    {
                        case EAST: localX = width - rz; localZ = rx; break;
                        case SOUTH: localX = length - rx; localZ = width - rz; break;
                        case WEST: localX = rz; localZ = length - rx; break;
                        default: localX = rx; localZ = rz;
                    }
                    // Mirrors within height: a vertex at y 0.25 with height 1 lands at 0.75. The
                    // scale is applied afterwards to the whole local offset.
                    double ry = mirror ? height - face.data[source + 1] : face.data[source + 1];
                    buffer.func_181662_b(x + localX * scale, y + ry * scale, z + localZ * scale)
                            .func_181666_a(face.data[source + 3] * brightness, face.data[source + 4] * brightness,
                                    face.data[source + 5] * brightness, face.data[source + 6])
                            .func_187315_a(face.data[source + 7], face.data[source + 8])
                            .func_187314_a(worldLight >>> 16 & 0xFFFF, worldLight & 0xFFFF).func_181675_d();
                }
            }
        }

        // Vertically flipped quads require reverse winding to remain front-facing.
        public void emitInverted(BufferBuilder buffer, double x, double y, double z,
                EnumFacing facing, double length, double height, double width, int worldLight,
                double rotX, double pivotX, double pivotZ)
        {
            // Always flips, uses no scale, and has no facing check, unlike emitTransformed.
            double cos = Math.cos(rotX), sin = Math.sin(rotX);
            int lightU = worldLight & 0xFFFF, lightV = worldLight >>> 16 & 0xFFFF;
            for (Face face : this.faces)
            {
                EnumFacing light = rotate(face.side, facing);
                // UP and DOWN swap their lighting because the mesh is upside down.
                if (light.func_176740_k().func_176720_b()) light = light.func_176734_d();
                float brightness = face.diffuse ? LightUtil.diffuseLight(light) : 1;
                // Writes vertices 3 to 0 for the reversed winding described above.
                for (int source = 3; source >= 0; source--)
                {
                    int offset = source * 9;
                    double vx = face.data[offset] - pivotX, vz = face.data[offset + 2] - pivotZ;
                    double rx = pivotX + vx * cos + vz * sin, rz = pivotZ - vx * sin + vz * cos;
                    double localX, localZ;
                    switch (facing)
                    {
                        case EAST: localX = width - rz; localZ = rx; break;
                        case SOUTH: localX = length - rx; localZ = width - rz; break;
                        case WEST: localX = rz; localZ = length - rx; break;
                        default: localX = rx; localZ = rz;
                    }
                    // Each vertex is mirrored within height and stays anchored at the block
                    // origin.
                    buffer.func_181662_b(x + localX, y + height - face.data[offset + 1], z + localZ)
                            .func_181666_a(face.data[offset + 3] * brightness, face.data[offset + 4] * brightness,
                                    face.data[offset + 5] * brightness, face.data[offset + 6])
                            .func_187315_a(face.data[offset + 7], face.data[offset + 8])
                            .func_187314_a(lightV, lightU).func_181675_d();
                }
            }
        }

        /**
         * Turns a face's side by the same quarter turns that the machine facing applies to
         * positions, so lighting follows the rotated geometry.
         */
        private static EnumFacing rotate(EnumFacing source, EnumFacing facing)
        {
            // UP and DOWN are unaffected by a turn about the vertical axis.
            if (source.func_176740_k().func_176720_b())
                return source;
            switch (facing)
            {
                case EAST: return source.func_176746_e();
                case SOUTH: return source.func_176734_d();
                case WEST: return source.func_176735_f();
                default: return source;
            }
        }
    }
    
    // One baked quad: 4 vertices of 9 floats each (position, colour, uv).
    private static final class Face
    {
        /**
         * Layout per vertex at offset v*9: position at 0–2, colour RGBA at 3–6, UV at 7–8.
         */
        final float[] data;
        final EnumFacing side;
        final boolean diffuse;
        Face(float[] data, EnumFacing side, boolean diffuse)
        { this.data = data; this.side = side; this.diffuse = diffuse; }
    }
}
