/*
 * Builds, once at class load, quad meshes for segmented gates: a base mesh for each of 3 kinds and
 * 4 parts read from the gate model JSON, and connector meshes for each kind, part, neighbouring
 * part and side, fitted to connector bounds by SegmentedGateConnectorUV. Each Face keeps a
 * material index, its model element and 32 floats: four vertices of x, y, z, u, v and normal. emit
 * looks meshes up by kind and mask and sends each quad either through
 * SegmentedDoorMapRenderer.mapped or as a MapSurface polygon. bytes tallies the retained arrays,
 * and the class refuses to load past its limit.
 */
package com.evmevel.dynmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmevel.segmented.SegmentedGateConnectorUV;
import com.evmevel.segmented.SegmentedGateModels;
import com.evmevel.segmented.SegmentedGateShape;

import java.util.ArrayList;
import java.util.List;

import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

final class SegmentedGateMapMeshes {
    static final String[] MATERIALS = {"amber","black","dark","lattice","red","white","zinc"};
    private static final int[][] CORNERS = {{1,0,4,5},{2,3,7,6},{6,4,0,2},{3,1,5,7},{2,0,1,3},{7,5,4,6}};
    private static final String[] FACES = {"down","up","north","south","west","east"};
    private static final Face[][][] BASE = new Face[3][4][];
    private static final Face[][][][][] CONNECTORS = new Face[3][4][4][2][];
    /**
     * Declared above the static block so that its starting value of 2048 is set before the Face
     * constructors and array tallies add to it; placed after the block, this initializer would
     * wipe the count.
     */
    private static int bytes = 2048;
    static {
        // Base meshes must exist before the connector loop, which filters BASE faces by connector
        // element.
        for (int kind = 0; kind < 3; kind++) for (int part = 0; part < 4; part++) BASE[kind][part] = read(kind, part);
        for (int kind = 0; kind < 3; kind++) for (int part = 0; part < 4; part++) for (int peer = 0; peer < 4; peer++) for (int side = 0; side < 2; side++) {
            // Side 0 adds bit 4 and side 1 adds bit 8 to the part's mask, matching the bits the
            // public emit tests for below and above.
            List<Face> result = new ArrayList<>(); int mask = mask(part) | (side == 0 ? 4 : 8);
            for (SegmentedGateShape.Connector connector : SegmentedGateModels.connectors(kind, mask, mask(peer), side == 1))
                for (Face face : BASE[kind][part]) if (face.element == connector.element) {
                    // Only complete sets of four emitted vertices become faces.
                    float[] pending = new float[32]; int[] count = {0};
                    // Collect emitted vertices into quads of four
                    SegmentedGateConnectorUV.emit(face.data, connector.bounds, (x,y,z,u,v,nx,ny,nz) -> {
                        int at = count[0]*8; pending[at]=(float)x; pending[at+1]=(float)y; pending[at+2]=(float)z; pending[at+3]=(float)u; pending[at+4]=(float)v; pending[at+5]=nx; pending[at+6]=ny; pending[at+7]=nz;
                        // Cloned because pending is reused for the next quad.
                        if (++count[0] == 4) { result.add(new Face(face.texture, face.element, pending.clone())); count[0]=0; }
                    });
                }
            CONNECTORS[kind][part][peer][side]=result.toArray(new Face[0]); bytes += 16 + result.size()*8;
        }
        if (bytes > 4194304) throw new IllegalStateException("Gate map mesh byte limit");
    }
    private static final class Face { final int texture, element; final float[] data; Face(int texture,int element,float[] data){this.texture=texture;this.element=element;this.data=data;bytes+=64+data.length*4;}}
    /**
     * Parts live in the low two mask bits: parts 0, 1, 2 and 3 map to 0, 2, 3 and 1, and part
     * inverts that using only those bits, so mask 6 gives part 1.
     */
    private static int mask(int part){return part==0?0:part==1?2:part==2?3:1;}
    private static int part(int mask){return (mask&3)==1?3:(mask&3)==2?1:(mask&3)==3?2:0;}
    private static Face[] read(int kind,int part){
        JsonObject root=SegmentedGateModels.document(kind,mask(part)); JsonObject textures=root.getAsJsonObject("textures"); JsonArray elements=root.getAsJsonArray("elements");
        SegmentedGateShape.Model model=SegmentedGateModels.model(kind,mask(part)); List<Face> result=new ArrayList<>(); double[] point=new double[3]; double[] normal=new double[3];
        for (int element=0; element<elements.size(); element++) {
            JsonObject faces=elements.get(element).getAsJsonObject().getAsJsonObject("faces");
            for (int side=0; side<6; side++) if (faces.has(FACES[side])) {
                // Only unrotated face UVs are accepted; any other rotation stops class loading.
                JsonObject face=faces.getAsJsonObject(FACES[side]); if (face.has("rotation") && face.get("rotation").getAsInt()!=0) throw new IllegalArgumentException("Gate map UV rotation");
                JsonArray uv=face.getAsJsonArray("uv"); String texture=face.get("texture").getAsString(); int depth=0;
                // Resolve "#name" texture references through the model's texture map
                while (texture.startsWith("#")) { if (++depth>16) throw new IllegalArgumentException("Gate map texture reference"); texture=textures.get(texture.substring(1)).getAsString(); }
                // The resolved texture must be one of the MATERIALS under segmented_gates, and its
                // index becomes the Face's material, later added to textureBase; a reference chain
                // longer than 16 hops throws earlier.
                int material=-1; for (int i=0;i<MATERIALS.length;i++) if (texture.equals("evmevel:blocks/segmented_gates/"+MATERIALS[i])) material=i; if (material<0) throw new IllegalArgumentException("Unknown gate map material");
                float[] data=new float[32]; model.element(element).normal(side,normal,0);
                // Corners follow CORNERS in FACES order; u takes uv[0] for vertices 0 and 1 and
                // uv[2] for 2 and 3, v takes uv[1] for 0 and 3 and uv[3] for 1 and 2, each divided
                // by 16, so uv 4 becomes 0.25.
                for (int vertex=0; vertex<4; vertex++){ model.element(element).corner(CORNERS[side][vertex],point,0); int at=vertex*8; for(int axis=0;axis<3;axis++){data[at+axis]=(float)point[axis]; data[at+5+axis]=(float)normal[axis];} data[at+3]=uv.get(vertex<2?0:2).getAsFloat()/16F; data[at+4]=uv.get(vertex==0||vertex==3?1:3).getAsFloat()/16F; }
                result.add(new Face(material,element,data));
            }
        }
        bytes += 16 + result.size()*8; return result.toArray(new Face[0]);
    }
    static int retainedBytes(){return bytes;}
    /**
     * Mask bit 4 adds the connector toward below, keyed by below's part, and bit 8 adds the one
     * toward above.
     */
    static void emit(MapDataContext ctx,List<RenderPatch> out,int kind,int mask,int below,int above,int row,double[] pose,int rotation,int textureBase){int part=part(mask);emit(ctx,out,BASE[kind][part],row,pose,rotation,textureBase);if((mask&4)!=0)emit(ctx,out,CONNECTORS[kind][part][part(below)][0],row,pose,rotation,textureBase);if((mask&8)!=0)emit(ctx,out,CONNECTORS[kind][part][part(above)][1],row,pose,rotation,textureBase);}
    /**
     * When pose has at least 14 values and pose[12] is under 16, a copy of each face is scaled by
     * 16 with z recentred and passed to SegmentedDoorMapRenderer.mapped; otherwise vertices are
     * placed with z shifted by -0.5 and emitted unclipped.
     */
    private static void emit(MapDataContext ctx,List<RenderPatch> out,Face[] faces,int row,double[] pose,int rotation,int textureBase){for(Face face:faces){if(pose.length>=14&&pose[12]<16D){float[]data=face.data.clone();for(int at=0;at<data.length;at+=8){data[at]*=16F;data[at+1]*=16F;data[at+2]=(data[at+2]-.5F)*16F;}SegmentedDoorMapRenderer.mapped(ctx,out,data,row,pose,rotation,textureBase+face.texture);continue;}List<MapSurface.Vertex> polygon=new ArrayList<>(4);for(int vertex=0;vertex<4;vertex++){int at=vertex*8;polygon.add(new MapSurface.Vertex(SegmentedDoorMapRenderer.point(face.data[at],face.data[at+1],face.data[at+2]-.5,row,pose,rotation),face.data[at+3],face.data[at+4]));}MapSurface.emitUnclipped(ctx,out,polygon,textureBase+face.texture);}}
}
