/*
 * Maps a blueprint id, or for digitized_block a chip's decoded block stack, to a preview extent, a
 * label and a turntable rendering. Ids that have a FrameMachineDesign use its box and
 * SynthesisDesignPreview; other ids and chips use item geometry from BuilderItemGeometry and are
 * drawn with the FIXED item transform. Previews and decoded templates sit in small static caches,
 * which clear empties together with the other builder caches.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.machines.BlockRecipeData;

import java.util.LinkedHashMap;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/** Catalogue of recipe previews: sizes, labels and rendering. */
public final class BuilderRecipePreview {
    /**
     * The structure is null when no design has this block. The stack comes from a registry lookup
     * of "evmevel:" plus the id.
     */
    private static final class Preview {
        final FrameMachineDesign structure; final ItemStack stack; final String label;
        Preview(String id){FrameMachineDesign found=null; for(FrameMachineDesign s:FrameMachineDesign.all()) if(s.block.equals(id)){found=s;break;}
            structure=found; stack=new ItemStack(Item.field_150901_e.func_82594_a(new ResourceLocation("evmevel:"+id))); label=stack.func_82833_r();}
    }
    /**
     * Access order means every get moves its key to the end, so the first key is the least
     * recently used.
     */
    private static final LinkedHashMap<String,Preview> CACHE=new LinkedHashMap<>(16,.75f,true);
    private static Preview preview(String id){Preview found=CACHE.get(id); if(found==null){found=new Preview(id);CACHE.put(id,found);
        // Evict the least recently used preview beyond 128 entries.
        if(CACHE.size()>128)CACHE.remove(CACHE.keySet().iterator().next());}return found;}
    // Decoded templates keyed by chip; each remembers the tag instance it was
    // decoded from, so a chip whose tag was replaced is decoded again.
    private static final WeakHashMap<ItemStack,Template> TEMPLATES=new WeakHashMap<>();
    private static final class Template{final NBTTagCompound tag;final ItemStack stack;
        Template(ItemStack chip){tag=chip.func_77978_p();stack=BlockRecipeData.read(chip);}}
    private static ItemStack template(ItemStack chip){Template found=TEMPLATES.get(chip);
        // Compares tag instances, not their contents, so a chip given an equal but new tag is
        // decoded again.
        if(found==null||found.tag!=chip.func_77978_p()){
            // At 128 entries the whole map is dropped rather than a single entry.
            if(TEMPLATES.size()>=128)TEMPLATES.clear();found=new Template(chip);TEMPLATES.put(chip,found);}
        return found.stack;}
    /**
     * An empty decoded stack gets extent 1; otherwise the diagonal is floored at 0.001 so it stays
     * positive.
     */
    public static double extent(String blueprint,ItemStack chip){return "digitized_block".equals(blueprint)?(template(chip).func_190926_b()?1:Math.max(.001,BuilderItemGeometry.get(template(chip)).fixed.diagonal())):extent(blueprint);}
    public static String label(String blueprint,ItemStack chip){return "digitized_block".equals(blueprint)?(template(chip).func_190926_b()?"Unavailable block recipe":template(chip).func_82833_r()):label(blueprint);}
    public static void render(String blueprint,ItemStack chip,float yaw){if("digitized_block".equals(blueprint))renderItem(template(chip),yaw);else render(blueprint,yaw);}
    public static void clear(){CACHE.clear();TEMPLATES.clear();BuilderItemGeometry.clear();BuilderFabricationVoxels.clear();BuilderFabricationMotion.clear();}
    public static FrameMachineDesign structure(String id){return preview(id).structure;}
    /**
     * A design's extent is its box diagonal, so 3 by 4 by 12 gives 13.
     */
    public static double extent(String id){FrameMachineDesign s=structure(id);return s==null?Math.max(.001,BuilderItemGeometry.get(preview(id).stack).fixed.diagonal()):Math.sqrt(s.width*s.width+s.height*s.height+s.depth*s.depth);}
    public static String label(String id){return preview(id).label;}
    public static void render(String id,float yaw){FrameMachineDesign s=structure(id);if(s!=null){SynthesisDesignPreview.render(s.design,yaw);return;}renderItem(preview(id).stack,yaw);}
    public static void renderItem(ItemStack stack,float yaw){if(stack.func_190926_b())return;GlStateManager.func_179094_E();
        // The translation is issued after the rotation, so vertices are first shifted by the
        // negated centre of the FIXED bounds and then turned about the Y axis. The finally block
        // pops the matrix even when rendering throws, after the render state has closed.
        try(TurntableRenderState ignored=new TurntableRenderState()){GlStateManager.func_179114_b(yaw,0,1,0);BuilderItemGeometry.Bounds b=BuilderItemGeometry.get(stack).fixed;if(b.valid())GlStateManager.func_179137_b(-b.center(0),-b.center(1),-b.center(2));GlStateManager.func_179131_c(1,1,1,1);Minecraft.func_71410_x().func_175599_af().func_181564_a(stack,ItemCameraTransforms.TransformType.FIXED);}finally{GlStateManager.func_179121_F();}}
    private BuilderRecipePreview(){}
}
