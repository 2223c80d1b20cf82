/*
 * Turns door block-model JSON into dynmap patches. Models load from the classpath, merge over an
 * "evmevel:" parent, and are cached per path. emit converts each element box's faces into quads in
 * block units. It moves each vertex through the caller's transform, picks a texture index from the
 * face's texture key, and passes each quad to MapSurface.emit.
 */
package com.evmevel.dynmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

final class DoorMapMesh {
    private static final Map<String, JsonObject> MODELS = new ConcurrentHashMap<String, JsonObject>();
    /**
     * If two threads load the same path at once, putIfAbsent keeps the first result, and both
     * callers get that same object.
     */
    private static JsonObject model(String path){ JsonObject cached = MODELS.get(path); if(cached != null) return cached; JsonObject loaded = load(path); JsonObject previous = MODELS.putIfAbsent(path, loaded); return previous == null ? loaded : previous; }
    
    // loads a model JSON, merging it over a "evmevel:" parent model when one is named
    private static JsonObject load(String path){try(InputStream input=DoorMapMesh.class.getResourceAsStream("/assets/evmevel/models/"+path+".json")){if(input==null)throw new IOException("Missing door map model "+path);JsonObject json=new JsonParser().parse(new InputStreamReader(input,"UTF-8")).getAsJsonObject();
            // The parent is reparsed from its text so the merge never changes the cached parent.
            // The "evmevel:" prefix is 8 characters. Child texture keys override the parent's
            // one by one; any other child key replaces the parent's entry whole.
            if(json.has("parent")&&json.get("parent").getAsString().startsWith("evmevel:")){JsonObject parent=new JsonParser().parse(model(json.get("parent").getAsString().substring(8)).toString()).getAsJsonObject();for(Map.Entry<String,JsonElement>entry:json.entrySet())if(entry.getKey().equals("textures")&&parent.has("textures")){for(Map.Entry<String,JsonElement>texture:entry.getValue().getAsJsonObject().entrySet())parent.getAsJsonObject("textures").add(texture.getKey(),texture.getValue());}else parent.add(entry.getKey(),entry.getValue());return parent;}return json;}catch(IOException error){throw new IllegalStateException(error);}}

    static void emit(MapDataContext context, List<RenderPatch> patches, String model, UnaryOperator<Vec3d> point, int doorTexture, int textureBase){
        // A model with no elements array emits nothing.
        JsonObject root=model("block/detailed_doors/"+model); if(!root.has("elements")) return;
        for(JsonElement element:root.getAsJsonArray("elements")){JsonObject box=element.getAsJsonObject(); JsonArray from=box.getAsJsonArray("from"),to=box.getAsJsonArray("to");
            // Model coordinates are in sixteenths, so a from z of 13 becomes 0.8125.
            double x0=from.get(0).getAsDouble()/16,y0=from.get(1).getAsDouble()/16,z0=from.get(2).getAsDouble()/16,x1=to.get(0).getAsDouble()/16,y1=to.get(1).getAsDouble()/16,z1=to.get(2).getAsDouble()/16;
            // Leaf, glass and pane use the door texture, frame uses the base, hinge and edge use
            // base + 1, and any other key uses base + 2.
            for(Map.Entry<String,JsonElement>entry:box.getAsJsonObject("faces").entrySet()){JsonObject face=entry.getValue().getAsJsonObject(); String name=face.get("texture").getAsString(); int texture=name.equals("#leaf")||name.equals("#glass")||name.equals("#pane")?doorTexture:name.equals("#frame")?textureBase:(name.equals("#hinge")||name.equals("#edge"))?textureBase+1:textureBase+2;
                // Corners are listed so that vertices 0 and 3 share one edge and 1 and 2 the
                // opposite edge, matching the uv assignment below. Any face name other than the
                // five listed is treated as down.
                double[][] p;switch(entry.getKey()){case"north":p=new double[][]{{x1,y1,z0},{x1,y0,z0},{x0,y0,z0},{x0,y1,z0}};break;case"south":p=new double[][]{{x0,y1,z1},{x0,y0,z1},{x1,y0,z1},{x1,y1,z1}};break;case"west":p=new double[][]{{x0,y1,z0},{x0,y0,z0},{x0,y0,z1},{x0,y1,z1}};break;case"east":p=new double[][]{{x1,y1,z1},{x1,y0,z1},{x1,y0,z0},{x1,y1,z0}};break;case"up":p=new double[][]{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}};break;default:p=new double[][]{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}};break;}
                // Without a uv array the face takes the full 0..1 range, and given values are
                // divided by 16.
                JsonArray uv=face.getAsJsonArray("uv"); double u0=uv==null?0:uv.get(0).getAsDouble()/16,v0=uv==null?0:uv.get(1).getAsDouble()/16,u1=uv==null?1:uv.get(2).getAsDouble()/16,v1=uv==null?1:uv.get(3).getAsDouble()/16; List<MapSurface.Vertex> vertices=new ArrayList<MapSurface.Vertex>();
                // Vertices 0 and 1 take u0, the others u1. Vertices 0 and 3 take v0, the others
                // v1.
                for(int i=0;i<4;i++)vertices.add(new MapSurface.Vertex(point.apply(new Vec3d(p[i][0],p[i][1],p[i][2])),i<2?u0:u1,i==0||i==3?v0:v1));
                MapSurface.emit(context,patches,vertices,texture);}}
    }
}
