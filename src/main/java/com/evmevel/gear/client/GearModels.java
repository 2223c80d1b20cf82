package com.evmevel.gear.client;

import com.evmevel.EvmeVel;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.ArmResourceIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Caches baked landing gear part meshes and their transformed vertices. */
@SideOnly(Side.CLIENT)
final class GearModels {
    /**
     * Keyed by part name. Parts that failed to bake are absent, and draw and drawTrack then skip
     * them without output.
     */
    private static final Map<String, Mesh> MESHES = new HashMap<>();

    private GearModels() {}

    /**
     * Clears dependent caches too, since their contents may derive from meshes that are about to
     * be replaced.
     */
    static void reload() {
        MESHES.clear();
        ArmPayloadRenderer.clear(); TrackTreadMotion.clear();
        List<String> names = new ArrayList<>(Arrays.asList("mount", "fixed_mount", "fixed_mount_compact", "sleeve", "rod",
                "socket", "extender", "swing_linkage", "swing_linkage_upper", "swing_linkage_upper_body",
                "swing_linkage_elbow", "swing_linkage_lower", "swivel", "swing_arm",
                "wheel", "wheel_large", "wheel_bracket", "wheel_tyre", "wheel_large_bracket",
                "wheel_large_tyre", "wheel_connector", "wheel_large_connector"));
        // DISABLED gets no indicator models. Each other mode adds two indicator models and eight
        // face models, one per combination of the three flags.
        for (ArmResource mode : ArmResource.values()) if (mode != ArmResource.DISABLED) {
            names.add(ArmResourceIndicator.model(mode, false)); names.add(ArmResourceIndicator.model(mode, true));
            for (boolean telescopicOut : new boolean[]{false, true}) for (boolean lit : new boolean[]{false, true}) for (boolean highlighted : new boolean[]{false, true}) names.add(ArmResourceIndicator.faceModel(mode, telescopicOut, lit, highlighted));
        }
        // Sixteen variants per prefix, for mask values 0 through 15.
        for (int mask = 0; mask < 16; mask++) { names.add("plate_" + mask); names.add("ski_" + mask); }
        for (String style : new String[]{"compact", "armoured", "bogie"}) for (int mask = 0; mask < 16; mask++) names.add("track/" + style + "_" + mask);
        for (String name : new String[]{"socket", "top_mount", "top_mount_high", "side_mount", "side_mount_low", "bridge_left", "bridge_right"}) names.add("track/" + name);
        for (String name : names) {
            // Names starting with "track/" load from block/track/..., all others from
            // block/gear/....
            ResourceLocation location = new ResourceLocation("evmevel", name.startsWith("track/") ? "block/" + name : "block/gear/" + name);
            try {
                IModel unbaked = ModelLoaderRegistry.getModel(location);
                IBakedModel baked = unbaked.bake(unbaked.getDefaultState(), DefaultVertexFormats.field_176600_a,
                        t -> Minecraft.func_71410_x().func_147117_R().func_110572_b(t.toString()));
                MESHES.put(name, new Mesh(baked));
            } catch (Exception exception) {
                EvmeVel.logger.error("Could not bake landing gear part {}", location, exception);
            }
        }
    }

    static void draw(String name, GearRenderer.Affine transform, double cx, double cy, double cz, int light, BufferBuilder buffer, boolean fixedCamera) {
        Mesh mesh = MESHES.get(name); if (mesh != null) mesh.draw(transform, cx, cy, cz, light, buffer, fixedCamera);
    }

    static void drawTrack(String name, GearRenderer.Affine transform, double cx, double cy, double cz, int light, BufferBuilder buffer, double distance) {
        Mesh mesh = MESHES.get(name); if (mesh != null) mesh.draw(transform, cx, cy, cz, light, buffer, distance == 0, distance);
    }

    /**
     * Estimate of cached vertex arrays only, at 8 bytes per double. A 10-quad mesh cached at one
     * pose holds 10*4*9 = 360 doubles, which is 2880 bytes.
     */
    static long cachedVertexBytes() { long bytes = 0; for (Mesh mesh : MESHES.values()) for (double[] data : mesh.transformed.values()) bytes += data.length * 8L; return bytes; }

    private static final class Mesh {
        private final List<Quad> quads = new ArrayList<>();
        // Camera-relative pose vertices are reused for stationary parts. Small bounded data avoids per-frame transform allocations.
        private final LinkedHashMap<GearRenderer.Affine, double[]> transformed = new LinkedHashMap<GearRenderer.Affine, double[]>(16, .75f, true) {
            // Access order plus this cap evicts the least recently used pose once more than 64 are
            // cached. Lookups rely on Affine's equals and hashCode.
            @Override protected boolean removeEldestEntry(Map.Entry<GearRenderer.Affine, double[]> eldest) { return size() > 64; }
        };
        Mesh(IBakedModel model) {
            // Takes the unsided quads and all six face lists, so no quad is dropped by side
            // culling.
            for (BakedQuad quad : model.func_188616_a(null, null, 0)) quads.add(new Quad(quad));
            for (EnumFacing side : EnumFacing.values()) for (BakedQuad quad : model.func_188616_a(null, side, 0)) quads.add(new Quad(quad));
        }

        void draw(GearRenderer.Affine transform, double cx, double cy, double cz, int light, BufferBuilder buffer, boolean fixedCamera) { draw(transform, cx, cy, cz, light, buffer, fixedCamera, 0); }

        void draw(GearRenderer.Affine transform, double cx, double cy, double cz, int light, BufferBuilder buffer, boolean fixedCamera, double uvDistance) {
            // Cached positions exclude cx, cy, cz, so one entry serves any camera offset. Each
            // vertex takes 9 doubles: x, y, z, r, g, b, a, u, v. This path never animates, so
            // drawTrack only takes it when distance is 0.
            if (fixedCamera) { double[] data = transformed.get(transform); if (data == null) { data = transformedVertices(transform); transformed.put(transform, data); } for (int i = 0; i < data.length; i += 9) buffer.func_181662_b(cx + data[i], cy + data[i + 1], cz + data[i + 2]).func_181666_a((float) data[i + 3], (float) data[i + 4], (float) data[i + 5], (float) data[i + 6]).func_187315_a(data[i + 7], data[i + 8]).func_187314_a((light >> 16) & 0xFFFF, light & 0xFFFF).func_181675_d(); return; }
            // Packed light keeps sky light in the high 16 bits and block light in the low 16 bits.
            int sky = (light >> 16) & 0xFFFF; int block = light & 0xFFFF;
            for (Quad quad : quads) {
                double nx = transform.xx * quad.nx + transform.xy * quad.ny + transform.xz * quad.nz;
                double ny = transform.yx * quad.nx + transform.yy * quad.ny + transform.yz * quad.nz;
                double nz = transform.zx * quad.nx + transform.zy * quad.ny + transform.zz * quad.nz;
                double len = nx * nx + ny * ny + nz * nz;
                // Directional shade weighted by the squared normal components, divided by len so
                // scaled transforms still give 0.5 to 1. Up gives 1.0, down 0.5, and (1,1,0)/√2
                // gives 0.5*0.6+0.5*1 = 0.8. Degenerate normals and non-diffuse quads stay at full
                // brightness.
                float shade = quad.diffuse && !(len < 1.0e-12D) ? (float) ((nx * nx * 0.6D + ny * ny * (ny > 0 ? 1.0D : 0.5D) + nz * nz * 0.8D) / len) : 1.0F;
                // May return more than four vertices, always a multiple of four.
                List<Vertex> vertices = animated(quad, uvDistance);
                for (Vertex vertex : vertices) {
                    buffer.func_181662_b(cx + transform.xx * vertex.x + transform.xy * vertex.y + transform.xz * vertex.z + transform.tx,
                            cy + transform.yx * vertex.x + transform.yy * vertex.y + transform.yz * vertex.z + transform.ty,
                            cz + transform.zx * vertex.x + transform.zy * vertex.y + transform.zz * vertex.z + transform.tz)
                            .func_181666_a(vertex.r * shade, vertex.g * shade, vertex.b * shade, vertex.a)
                            .func_187315_a(vertex.u, vertex.v).func_187314_a(sky, block).func_181675_d();
                }
            }
        }

        private double[] transformedVertices(GearRenderer.Affine t) {
            // Exactly 4 vertices of 9 doubles per quad, matching the stride read in draw.
            double[] data = new double[quads.size() * 4 * 9]; int i = 0;
            for (Quad q : quads) {
                double nx=t.xx*q.nx+t.xy*q.ny+t.xz*q.nz, ny=t.yx*q.nx+t.yy*q.ny+t.yz*q.nz, nz=t.zx*q.nx+t.zy*q.ny+t.zz*q.nz, len=nx*nx+ny*ny+nz*nz;
                float shade = q.diffuse && !(len < 1.0e-12D) ? (float) ((nx*nx*.6D+ny*ny*(ny>0?1D:.5D)+nz*nz*.8D)/len) : 1F;
                for (Vertex v : q.vertices) { data[i++] = t.xx*v.x+t.xy*v.y+t.xz*v.z+t.tx; data[i++] = t.yx*v.x+t.yy*v.y+t.yz*v.z+t.ty; data[i++] = t.zx*v.x+t.zy*v.y+t.zz*v.z+t.tz; data[i++] = v.r*shade; data[i++] = v.g*shade; data[i++] = v.b*shade; data[i++] = v.a; data[i++] = v.u; data[i++] = v.v; }
            }
            return data;
        }
    }
    private static final class Quad {
        final Vertex[] vertices = new Vertex[4]; final double nx, ny, nz; final boolean diffuse;
        /**
         * phase and scrolling cache the last animated result. NaN never equals a phase, so the
         * first call always rebuilds.
         */
        final TextureAtlasSprite sprite; final boolean tread; final List<Vertex> stationary; double phase = Double.NaN; List<Vertex> scrolling;
        Quad(BakedQuad quad) {
            sprite = quad.func_187508_a(); String sprite_name = sprite.func_94215_i();
            tread = sprite_name.equals("evmevel:blocks/track/rubber") || sprite_name.equals("evmevel:blocks/track/steel_tread");
            // Format offsets are in bytes, so dividing by 4 gives an index into the int array.
            int[] data = quad.func_178209_a(); VertexFormat format = quad.getFormat(); int stride = format.func_181719_f(); int uv = format.func_177344_b(0) / 4; int color = format.func_177340_e() / 4;
            for (int i = 0; i < 4; i++) { int b = i * stride; int c = data[b + color];
                // Color is read with red in the low byte and alpha in the high byte.
                vertices[i] = new Vertex(Float.intBitsToFloat(data[b]), Float.intBitsToFloat(data[b + 1]), Float.intBitsToFloat(data[b + 2]), Float.intBitsToFloat(data[b + uv]), Float.intBitsToFloat(data[b + uv + 1]), (c & 255) / 255F, ((c >> 8) & 255) / 255F, ((c >> 16) & 255) / 255F, (c >>> 24) / 255F); }
            double ax=vertices[1].x-vertices[0].x, ay=vertices[1].y-vertices[0].y, az=vertices[1].z-vertices[0].z;
            double bx=vertices[2].x-vertices[0].x, by=vertices[2].y-vertices[0].y, bz=vertices[2].z-vertices[0].z;
            double cx=ay*bz-az*by, cy=az*bx-ax*bz, cz=ax*by-ay*bx, length=Math.sqrt(cx*cx+cy*cy+cz*cz);
            // Normal from the cross product of edges 0→1 and 0→2. A degenerate quad (length ≤
            // 1e-9) falls back to its face direction.
            nx = length > 1.0e-9D ? cx/length : quad.func_178210_d().func_82601_c(); ny = length > 1.0e-9D ? cy/length : quad.func_178210_d().func_96559_d(); nz = length > 1.0e-9D ? cz/length : quad.func_178210_d().func_82599_e();
            diffuse = quad.shouldApplyDiffuseLighting(); stationary = Arrays.asList(vertices);
        }
    }
    private static List<Vertex> animated(Quad quad, double distance) {
        // Fractional part of distance, so 2.25 gives 0.25 and -0.25 gives 0.75. Non-tread quads
        // and whole distances use the unscrolled vertices.
        double phase = distance - Math.floor(distance); if (!quad.tread || phase < 1.0e-9D) return quad.stationary;
        // Downward- and +z-facing quads scroll the opposite way. A cached result is reused only
        // for an exactly equal phase.
        if (quad.ny < -.5D || quad.nz > .5D) phase = 1.0D - phase; if (phase == quad.phase && quad.scrolling != null) return quad.scrolling;
        List<Vertex> polygon = new ArrayList<>(); double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        // unit is the vertex's position within the sprite (0 to 1) shifted by phase, so a quad can
        // span two unit bands.
        for (Vertex v : quad.vertices) { float unit=quad.sprite.func_188536_b(v.v)/16F + (float) phase; polygon.add(new Vertex(v.x,v.y,v.z,v.u,unit,v.r,v.g,v.b,v.a)); low=Math.min(low, unit); high=Math.max(high, unit); }
        List<Vertex> result = new ArrayList<>();
        // Cuts the shifted polygon into unit-wide bands, each wrapped back into the sprite. With
        // phase 0.25 the range 0.25..1.25 gives bands 0 and 1. Non-quad pieces are fanned into
        // triangles whose last vertex is repeated, keeping the output in groups of four.
        for (int band = (int) Math.floor(low); band < Math.ceil(high); band++) { List<Vertex> clipped = clip(clip(polygon, band, true), band + 1, false); if (clipped.size() < 3) continue; if (clipped.size() == 4) for (Vertex v : clipped) result.add(wrapped(v, quad.sprite, band)); else for (int i = 1; i + 1 < clipped.size(); i++) { result.add(wrapped(clipped.get(0), quad.sprite, band)); result.add(wrapped(clipped.get(i), quad.sprite, band)); Vertex end = wrapped(clipped.get(i + 1), quad.sprite, band); result.add(end); result.add(end); } }
        quad.phase = phase; quad.scrolling = result; return result;
    }
    /**
     * Clamping keeps float drift at band edges inside the sprite before mapping back to atlas
     * coordinates.
     */
    private static Vertex wrapped(Vertex v, TextureAtlasSprite sprite, int band) { return new Vertex(v.x, v.y, v.z, v.u, sprite.func_94207_b(Math.max(0, Math.min(1, v.v - band)) * 16F), v.r, v.g, v.b, v.a); }
    /**
     * Clips against the single level v = level. upper keeps v >= level, otherwise v <= level.
     * Empty input gives empty output.
     */
    private static List<Vertex> clip(List<Vertex> polygon, double level, boolean upper) {
        List<Vertex> result = new ArrayList<>(); if (polygon.isEmpty()) return result; Vertex previous = polygon.get(polygon.size()-1); boolean previousInside = upper ? previous.v >= level : previous.v <= level;
        // The inside flags differ only when the two v values differ, so the division never divides
        // by zero. The new vertex sits exactly on level.
        for (Vertex current : polygon) { boolean inside = upper ? current.v >= level : current.v <= level; if (inside != previousInside) { double a = (level-previous.v)/(current.v-previous.v); result.add(new Vertex(mix(previous.x,current.x,a), mix(previous.y,current.y,a), mix(previous.z,current.z,a), mix(previous.u,current.u,a), (float) level, mix(previous.r,current.r,a), mix(previous.g,current.g,a), mix(previous.b,current.b,a), mix(previous.a,current.a,a))); } if (inside) result.add(current); previous = current; previousInside = inside; }
        return result;
    }
    private static float mix(float start, float end, double amount) { return (float) (start + (end-start) * amount); }
    private static final class Vertex { final float x,y,z,u,v,r,g,b,a; Vertex(float x,float y,float z,float u,float v,float r,float g,float b,float a) { this.x=x;this.y=y;this.z=z;this.u=u;this.v=v;this.r=r;this.g=g;this.b=b;this.a=a; } }
}
