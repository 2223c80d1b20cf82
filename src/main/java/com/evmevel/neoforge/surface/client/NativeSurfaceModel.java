/*
 * Renders the surface block by wrapping its baked model for one facing. The side-culled quads come
 * from the original model, with the front face removed. The front is rebuilt per visual read from
 * ModelData, as a black backing cell plus an artwork mesh from SurfaceUvMesh, projected onto the
 * facing's basis. Built front quad lists are kept in a synchronized, access-ordered cache so
 * repeated visuals reuse them. Callers without ModelData get the unmodified original quads.
 */
package com.evmevel.neoforge.surface.client;

import com.evmevel.neoforge.surface.NativeSurfaceArtwork;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.surface.core.SurfaceUvMesh;
import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class NativeSurfaceModel extends BakedModelWrapper<BakedModel> {
    /**
     * Key equality delegates to the wrapped visual's equals, so cache hits depend on how Visual
     * compares.
     */
    private record Key(NativeSurfaceEntity.Visual visual){}
    /**
     * With access order true, iteration starts at the least recently used entry, so eviction takes
     * from the head. retained sums the estimates of 128 bytes plus 176 per quad; a 10-quad entry
     * counts as 1888. Entries are evicted until there are under 4096 and the new one fits in 2
     * MiB; an entry whose estimate alone exceeds 2 MiB is returned but not stored. ORDER feeds
     * triangle vertices 0, 2, 1 and repeats 1, which turns each triangle into a four-vertex quad
     * with the listed winding reversed.
     */
    private final LinkedHashMap<Key,List<BakedQuad>> cache=new LinkedHashMap<>(64,.75F,true); private int retained; private static final int[] ORDER={0,2,1,1};
    private final Direction facing; private final Map<Direction,List<BakedQuad>> body;
    /**
     * Quads are gathered from the unculled list and every side list using a fixed seed of 0, so
     * the result is repeatable. They are then regrouped by each quad's own direction, so an
     * unculled quad lands in its side's list. The facing side gets an empty list; for example,
     * with facing NORTH, body.get(NORTH) is empty and the front comes only from the generated
     * quads.
     */
    public NativeSurfaceModel(BakedModel original,Direction facing){ super(original); this.facing=facing; ArrayList<BakedQuad> all=new ArrayList<>(); RandomSource random=RandomSource.create(0); all.addAll(original.getQuads(null,null,random)); for(Direction side:Direction.values()) all.addAll(original.getQuads(null,side,random)); EnumMap<Direction,List<BakedQuad>> sides=new EnumMap<>(Direction.class); for(Direction side:Direction.values()) sides.put(side,side==facing?List.of():all.stream().filter(quad->quad.getDirection()==side).toList()); body=Map.copyOf(sides); }
    // LRU cache of baked front quads, bounded by entry count and an estimated byte budget.
    private synchronized List<BakedQuad> quads(NativeSurfaceEntity.Visual visual){ Key key=new Key(visual); List<BakedQuad> found=cache.get(key); if(found!=null)return found; TextureAtlasSprite sprite=Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(ResourceLocation.parse(NativeSurfaceArtwork.texture(visual.texture()))); ArrayList<BakedQuad> result=new ArrayList<>(); TurntableGeometry.Face basis=NativeSurfaceLayout.face(facing); double centerU=visual.u()+.5-visual.width()/2.0,centerV=visual.v()+.5-visual.height()/2.0; TextureAtlasSprite black=Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(ResourceLocation.parse("minecraft:block/black_concrete")); append(result,SurfaceUvMesh.buildCell(1,1,0,1.0,0,0),black,basis,0.0,0.0,.5005D,1F,1F); append(result,SurfaceUvMesh.buildCell(visual.width(),visual.height(),visual.mode(),NativeSurfaceArtwork.aspect(visual.texture()),visual.u(),visual.v()),sprite,basis,centerU,centerV,.501D,NativeSurfaceArtwork.usedU(visual.texture()),NativeSurfaceArtwork.usedV(visual.texture())); found=List.copyOf(result); int bytes=128+found.size()*176; while(!cache.isEmpty()&&(cache.size()>=4096||retained+bytes>2*1024*1024)){ var oldest=cache.entrySet().iterator().next(); retained-=128+oldest.getValue().size()*176; cache.remove(oldest.getKey()); } if(bytes<=2*1024*1024){ cache.put(key,found); retained+=bytes; } return found; }
    // Packs each triangle as a degenerate quad in the block vertex format (position, color, uv, light, normal).
    private static void append(List<BakedQuad> result,List<SurfaceUvMesh.Vertex[]> triangles,TextureAtlasSprite sprite,TurntableGeometry.Face basis,double centerU,double centerV,double depth,float usedU,float usedV){ Direction facing=Direction.from3DDataValue(basis.ordinal()); for(SurfaceUvMesh.Vertex[] triangle:triangles){ int[] data=new int[32]; for(int i=0;i<4;i++){ SurfaceUvMesh.Vertex point=triangle[ORDER[i]]; int index=i*8; double u=point.x-centerU,v=point.y-centerV; data[index]=Float.floatToRawIntBits((float)(.5+basis.ux*u+basis.vx*v+basis.x*depth)); data[index+1]=Float.floatToRawIntBits((float)(.5+basis.uy*u+basis.vy*v+basis.y*depth)); data[index+2]=Float.floatToRawIntBits((float)(.5+basis.uz*u+basis.vz*v+basis.z*depth)); data[index+3]=-1; data[index+4]=Float.floatToRawIntBits((float)(sprite.getU0()+point.u*(sprite.getU1()-sprite.getU0())*usedU)); data[index+5]=Float.floatToRawIntBits((float)(sprite.getV0()+point.v*(sprite.getV1()-sprite.getV0())*usedV)); data[index+6]=0; data[index+7]=(facing.getStepX()*127&255)|((facing.getStepY()*127&255)<<8)|((facing.getStepZ()*127&255)<<16); } result.add(new BakedQuad(data,-1,facing,sprite,true,true)); } }
    /**
     * Every generated and kept quad is drawn in the cutout-mipped layer, whatever the state.
     */
    @Override public ChunkRenderTypeSet getRenderTypes(BlockState state,RandomSource random,ModelData data){ return ChunkRenderTypeSet.of(RenderType.cutoutMipped()); }
    /**
     * Side queries return the cached body lists. The null-side query builds the front, with the
     * backing at depth .5005 and the artwork at .501 so the art sits just outside it. The mesh is
     * centred by u+.5-width/2: with width 2 and u 0, that is -0.5. If no visual is attached, a
     * fixed default visual with texture original_off is used.
     */
    @Override public List<BakedQuad> getQuads(BlockState state,Direction side,RandomSource random,ModelData data,RenderType layer){ if(side!=null)return body.get(side); NativeSurfaceEntity.Visual visual=data.get(NativeSurfaceEntity.VISUAL); return visual==null?quads(new NativeSurfaceEntity.Visual("original_off",2,1,1,0,0,facing,false)):quads(visual); }
    /**
     * Without ModelData this delegates entirely, so the original front face is included here.
     */
    @Override public List<BakedQuad> getQuads(BlockState state,Direction side,RandomSource random){ return originalModel.getQuads(state,side,random); }
}
