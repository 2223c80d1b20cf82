/*
 * Loads the twelve canonical gate models (three styles, four component shapes) from bundled block
 * model JSON once, while the class initializes. It also precomputes connector lists for every
 * style, component, neighboring component and side. Lookups check a style index and a four-bit
 * gate mask, map the mask's low two bits to a component, and use bit 4 or bit 8 to decide whether
 * lower or upper connectors apply. A missing, oversized or malformed model makes class
 * initialization fail, so no lookup ever runs against a partly filled table.
 */
package com.evmevel.neoforge.segmented;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.segmented.SegmentedGateShape;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** Immutable canonical gate components and preparation-time connector tables. */
public final class NativeSegmentedGateModels {
    /**
     * Cap on one model file's size, checked during reading, so at most 64 KiB is buffered before
     * parsing.
     */
    private static final int MAX_MODEL_BYTES=65536;
    /**
     * Indexed as [style][component] and filled in the static block before any lookup can run.
     */
    private static final SegmentedGateShape.Model[][] MODELS=
            new SegmentedGateShape.Model[3][4];
    /**
     * Indexed as [style][component][peer component][side], with side 0 for below and side 1 for
     * above; the raw array creation is needed because Java cannot create arrays of a generic type.
     */
    private static final List<SegmentedGateShape.Connector>[][][][] CONNECTORS=
            new List[3][4][4][2];
    static {
        // All models are read first because each connector entry pairs a component with a peer of
        // the same style.
        for(int kind=0;kind<3;kind++) for(int part=0;part<4;part++)
            MODELS[kind][part]=read(kind,part);
        for(int kind=0;kind<3;kind++) for(int part=0;part<4;part++)
            for(int peer=0;peer<4;peer++) for(int side=0;side<2;side++)
                CONNECTORS[kind][part][peer][side]=SegmentedGateShape.connectors(
                        MODELS[kind][part],MODELS[kind][peer],side==1,side==1?8:4);
    }
    private NativeSegmentedGateModels(){}
    // Only the low four bits are valid; the low two select the component.
    private static int part(int mask){
        // Any bit above 8 is rejected, so a mask of 16 throws.
        if((mask&~0xf)!=0)
            throw new IllegalArgumentException("Gate mask");
        // Indexes follow the order single, left, middle, right: 0 gives single, 1 gives right, 2
        // gives left and 3 gives middle. For example, mask 13 (8|4|1) selects right.
        switch(mask&3){
            case 1:return 3;
            case 2:return 1;
            case 3:return 2;
            default:return 0;
        }
    }
    private static void kind(int kind){
        if(kind<0||kind>2)throw new IllegalArgumentException("Gate kind");
    }
    public static SegmentedGateShape.Model model(int kind,int mask){
        kind(kind);
        return MODELS[kind][part(mask)];
    }
    /**
     * The peer mask is validated the same way but only selects the neighboring component. Bit 8 of
     * mask alone decides whether anything is returned for above, and bit 4 decides it for below.
     * For example, mask 6 with above true gives an empty list, and with above false it gives the
     * precomputed left-component list for that peer.
     */
    public static List<SegmentedGateShape.Connector> connectors(int kind,int mask,
            int peerMask,boolean above){
        kind(kind);
        int part=part(mask),peer=part(peerMask);
        return (mask&(above?8:4))==0
                ?Collections.emptyList():CONNECTORS[kind][part][peer][above?1:0];
    }
    /**
     * Requires an array of exactly three numbers; if it is absent or has the wrong length this
     * throws, and Gson itself fails on non-numeric entries.
     */
    private static float[] vector(JsonObject object,String name){
        JsonArray values=object.getAsJsonArray(name);
        if(values==null||values.size()!=3)throw new IllegalArgumentException("Gate vector "+name);
        return new float[]{values.get(0).getAsFloat(),values.get(1).getAsFloat(),
                values.get(2).getAsFloat()};
    }
    private static SegmentedGateShape.Model read(int kind,int part){
        String[] styles={"picket","industrial","lattice"};
        String[] parts={"single","left","middle","right"};
        // For example, kind 2 and part 2 resolve to segmented_gates/lattice_middle.json.
        String path="/assets/evmevel/models/block/segmented_gates/"+styles[kind]+'_'+parts[part]+".json";
        try{
            JsonObject root=elements(path,0);
            JsonArray source=root.getAsJsonArray("elements");
            // Accepts from 1 to 128 elements.
            if(source==null||source.size()<1||source.size()>128)
                throw new IOException("Gate element capacity "+path);
            SegmentedGateShape.Element[] elements=new SegmentedGateShape.Element[source.size()];
            String[] sides={"down","up","north","south","west","east"};
            for(int index=0;index<elements.length;index++){
                JsonObject object=source.get(index).getAsJsonObject();
                JsonObject faces=object.getAsJsonObject("faces");
                int mask=0;
                if(faces==null)throw new IOException("Missing gate faces");
                // Sets one bit per named face in the order down, up, north, south, west, east. A
                // box with only north and east faces gets 4|32=36, and an empty faces object gets
                // 0.
                for(int side=0;side<6;side++)if(faces.has(sides[side]))mask|=1<<side;
                // Without a rotation object the element keeps axis -1, angle 0, a null origin and
                // no rescale.
                JsonObject rotation=object.has("rotation")?object.getAsJsonObject("rotation"):null;
                int axis=-1;
                float angle=0F;
                float[] origin=null;
                boolean scale=false;
                if(rotation!=null){
                    String name=rotation.get("axis").getAsString();
                    axis="x".equals(name)?0:"y".equals(name)?1:"z".equals(name)?2:-1;
                    // Only lowercase "x", "y" or "z" is accepted; a missing axis or angle key
                    // throws a RuntimeException, which is wrapped below.
                    if(axis<0)throw new IOException("Invalid gate axis");
                    angle=rotation.get("angle").getAsFloat();
                    origin=vector(rotation,"origin");
                    scale=rotation.has("rescale")&&rotation.get("rescale").getAsBoolean();
                }
                elements[index]=new SegmentedGateShape.Element(vector(object,"from"),
                        vector(object,"to"),axis,angle,origin,scale,mask);
            }
            return new SegmentedGateShape.Model(kind,elements);
        }catch(IOException|RuntimeException failure){
            throw new IllegalStateException("Cannot prepare canonical gate geometry "+path,failure);
        }
    }
    /**
     * Follows the parent chain and returns the first model in it that declares elements, so a
     * child's other keys are not merged in.
     */
    private static JsonObject elements(String path,int depth)throws IOException{
        // Stops at 16 levels so that parents referring to each other cannot recurse without end.
        if(depth>=16)throw new IOException("Gate parent depth");
        try(InputStream stream=NativeSegmentedGateModels.class.getResourceAsStream(path)){
            if(stream==null)throw new IOException("Missing canonical gate model "+path);
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            byte[] chunk=new byte[4096];
            int count;
            while((count=stream.read(chunk))!=-1){
                // The check runs before each write, so a file of exactly 65536 bytes is accepted
                // and one more byte is rejected.
                if(output.size()+count>MAX_MODEL_BYTES)
                    throw new IOException("Oversized canonical gate model "+path);
                output.write(chunk,0,count);
            }
            JsonObject root=new JsonParser().parse(new String(output.toByteArray(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if(root.has("elements"))return root;
            if(!root.has("parent"))throw new IOException("Missing gate elements");
            String parent=root.get("parent").getAsString();
            // Dots are excluded from the pattern, so a parent can only name a path below the
            // evmevel models folder.
            if(!parent.matches("evmevel:[a-z0-9_/]+"))
                throw new IOException("Invalid canonical gate parent");
            // For example, "evmevel:block/gate_base" becomes
            // "/assets/evmevel/models/block/gate_base.json".
            return elements("/assets/evmevel/models/"+
                    parent.substring("evmevel:".length())+".json",depth+1);
        }
    }
}
