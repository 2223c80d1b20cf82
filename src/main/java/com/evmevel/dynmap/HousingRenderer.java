/*
 * Base for dynmap housing renderers. It caps textures at the built-in count and decodes loosely
 * typed tile fields into ints, booleans and texture indexes. It also chooses a texture for each of
 * the six faces from per-face overrides, an inherited side texture or the housing texture.
 */
package com.evmevel.dynmap;

import com.evmevel.tiles.ScreenHousingTextures;

import net.minecraft.util.EnumFacing;

import org.dynmap.renderer.CustomRenderer;
import org.dynmap.renderer.MapDataContext;

public abstract class HousingRenderer extends CustomRenderer {
    protected int getMaximumTextureCount(){return ScreenHousingTextures.BUILTIN_COUNT;}
    /**
     * Anything that is not a Number, null included, yields the fallback.
     */
    protected static int integer(Object value,int fallback){return value instanceof Number?((Number)value).intValue():fallback;}
    /**
     * True is either Boolean.TRUE or a nonzero number.
     */
    protected static boolean booleanValue(Object value){return Boolean.TRUE.equals(value)||integer(value,0)!=0;}
    /**
     * Choices past the built-in textures fall back to texture 0.
     */
    protected static int texture(Object value){int choice=ScreenHousingTextures.canonicalChoice(integer(value,0)); return choice<ScreenHousingTextures.BUILTIN_COUNT?choice:0;}
    /**
     * The four shared housing fields come first, followed by the subclass's own fields.
     */
    protected static String[] fields(String... renderer){String[] fields=new String[renderer.length+4];fields[0]="housingTexture";fields[1]="SideTexture";fields[2]="FaceTexturesEnabled";fields[3]="FaceTextures";System.arraycopy(renderer,0,fields,4,renderer.length);return fields;}
    public String[] getTileEntityFieldsNeeded(){return fields();}
    /**
     * An override is used only when enabled, stored as an int[] of exactly six entries, and
     * non-negative at this face. Otherwise faces past index 1 in unique mode use SideTexture when
     * it is at least 0, and all other faces use housingTexture.
     */
    protected static int selected(MapDataContext context,int local,boolean unique){Object overrides=context.getBlockTileEntityField("FaceTextures");if(booleanValue(context.getBlockTileEntityField("FaceTexturesEnabled"))&&overrides instanceof int[]){int[]choices=(int[])overrides;if(choices.length==6&&choices[local]>=0)return texture(choices[local]);}int inherited=integer(context.getBlockTileEntityField("SideTexture"),-1);return texture(unique&&local>1&&inherited>=0?inherited:context.getBlockTileEntityField("housingTexture"));}
    /**
     * Facing defaults to north. Horizontal slots are turned by func_176735_f the computed number
     * of times and vertical ones are kept, so the result follows DOWN, UP, WEST, EAST, NORTH,
     * SOUTH order.
     */
    protected static int[] faces(MapDataContext context,boolean unique){EnumFacing facing=EnumFacing.NORTH;for(EnumFacing candidate:EnumFacing.values())if(context.getBlockType().isStateMatch("facing",candidate.func_176610_l()))facing=candidate;int rotations=(int)(180F-facing.func_185119_l())/90&3;EnumFacing[]local=new EnumFacing[]{EnumFacing.DOWN,EnumFacing.UP,EnumFacing.WEST,EnumFacing.EAST,EnumFacing.NORTH,EnumFacing.SOUTH};int[]result=new int[6];for(int slot=0;slot<6;slot++){EnumFacing value=local[slot];if(value.func_176740_k()!=EnumFacing.Axis.Y)for(int i=0;i<rotations;i++)value=value.func_176735_f();result[slot]=selected(context,value.func_176745_a(),unique);}return result;}
}
