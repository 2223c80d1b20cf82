/*
 * Client renderer for the programmer block. render checks its preconditions, discards cached
 * sub-renderers when the bakes change, then samples light and emits the mesh. It then draws up to
 * three docked tokens, and finally either the vehicle preview or the journal. A weak set of live
 * instances lets a client level unload clear every renderer's cache. Reusable scratch objects are
 * held per instance and used only on the render thread.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.programmer.NativeProgrammerBlock;
import com.evmevel.neoforge.programmer.NativeProgrammerEntity;
import com.evmevel.neoforge.programmer.NativeProgrammerLayout;
import com.evmevel.neoforge.programmer.client.NativeProgrammerBake;
import com.evmevel.neoforge.programmer.client.NativeProgrammerDockFrame;
import com.evmevel.neoforge.programmer.client.NativeProgrammerMesh;
import com.evmevel.neoforge.programmer.client.NativeProgrammerResources;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Draws the programmer's mesh, the credential tokens in its docks and either the vehicle preview
 * or the journal. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeProgrammerBlockRenderer implements BlockEntityRenderer<NativeProgrammerEntity> {
    /**
     * Weak keys let discarded renderers be garbage collected instead of staying reachable through
     * this set.
     */
    private static final Set<NativeProgrammerBlockRenderer> INSTANCES =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Server level unloads are ignored, since only client levels trigger clearing.
     */
    @SubscribeEvent public static void unloaded(LevelEvent.Unload event){if(event.getLevel().isClientSide())clearAll();}
    public static void clearAll(){for(NativeProgrammerBlockRenderer renderer:INSTANCES)renderer.clear();}
    /**
     * Built once, on first use of Tokens: row 0 holds access cards and row 1 data chips, each with
     * company columns 0 to 6.
     */
    private static final class Tokens{static final ItemStack[][] VALUES=create();
        private static ItemStack[][] create(){ItemStack[][] result=new ItemStack[2][7];for(int chip=0;chip<2;chip++)for(int company=0;company<7;company++)result[chip][company]=chip==1?NativeCredentialItems.dataChip(company):NativeCredentialItems.accessCard(company);return result;}}
    /**
     * Shared across calls without locking; the render thread assertion in render is what keeps
     * this sound.
     */
    private static final class Scratch { final PoseStack poses=new PoseStack(); final BlockPos.MutableBlockPos sample=new BlockPos.MutableBlockPos();}
    private final Scratch scratch=new Scratch();
    /**
     * The bakes the cached sub-renderers were built against, compared by identity on each frame.
     */
    private NativeProgrammerBake observed;private NativeFlatWallModel.Bake observedMaterials;
    private NativeProgrammerJournalRenderer journal;private NativeProgrammerVehicleRenderer vehicle;
    public NativeProgrammerBlockRenderer(BlockEntityRendererProvider.Context context){INSTANCES.add(this);}
    /**
     * The journal renderer is cleared before it is dropped.
     */
    public void clear(){if(journal!=null)journal.clear();journal=null;vehicle=null;observed=null;observedMaterials=null;}
    @Override public void render(NativeProgrammerEntity owner,float partial,PoseStack poses,MultiBufferSource buffers,int passedLight,int overlay){
        RenderSystem.assertOnRenderThread();NativeProgrammerBake bake=NativeProgrammerResources.currentBake();
        // Only the block part with PART 0 draws. Other parts, inert visuals, removed entities and
        // frames without a bake draw nothing.
        NativeProgrammerEntity.Visual visual=owner.visual();if(bake==null||visual.inert()||owner.isRemoved()||owner.getLevel()==null||!(owner.getBlockState().getBlock() instanceof NativeProgrammerBlock)||owner.getBlockState().getValue(NativeProgrammerBlock.PART)!=0)return;
        Direction face=owner.getBlockState().getValue(NativeProgrammerBlock.FACING);NativeProgrammerLayout.Layout layout=NativeProgrammerLayout.of(face);NativeFlatWallModel.Bake materials=NativePanelPlaybackRenderer.currentBake();
        // A new bake object, such as one from a resource reload, discards sub-renderers built from
        // the old materials.
        if(observed!=bake||observedMaterials!=materials){clear();observed=bake;observedMaterials=materials;}
        // Light is sampled one block up at the layout origin; for example, origin (1,0) at
        // (10,64,10) samples (11,65,10). If that chunk is not loaded, the passed light is used.
        int light=passedLight;BlockPos.MutableBlockPos sample=scratch.sample.setWithOffset(owner.getBlockPos(),layout.originX(),1,layout.originZ());if(owner.getLevel().hasChunkAt(sample))light=LevelRenderer.getLightColor(owner.getLevel(),sample);
        NativeProgrammerMesh.emit(bake,visual.status(),face,0,poses.last(),buffers.getBuffer(NativePanelPlaybackRenderer.frameRenderType()),layout.originX(),0.0,layout.originZ(),light,overlay,1.0F);
        // Only the first three slots are drawn. Kind 1 maps to an access card and kind 2 to a data
        // chip, and slots with any other kind, or a company outside 0 to 6, are skipped. The
        // scratch pose is reset from the current pose for each token, so dock transforms do not
        // pile up.
        for(int slot=0;slot<Math.min(3,visual.slots().size());slot++){NativeProgrammerEntity.SlotVisual token=visual.slots().get(slot);if(token.kind()<1||token.kind()>2||token.company()<0||token.company()>6)continue;PoseStack target=scratch.poses;target.last().pose().set(poses.last().pose());target.last().normal().set(poses.last().normal());NativeProgrammerDockFrame.apply(face,slot,token.kind()==2,target);Minecraft.getInstance().getItemRenderer().renderStatic(Tokens.VALUES[token.kind()-1][token.company()],ItemDisplayContext.FIXED,light,OverlayTexture.NO_OVERLAY,target,buffers,owner.getLevel(),0);}
        // Returns when there is neither a preview nor a journal; otherwise moves the scratch pose
        // to the layout origin.
        String name=owner.vehiclePreviewName();if(name==null&&visual.journal()==null)return;PoseStack target=scratch.poses;target.last().pose().set(poses.last().pose());target.last().normal().set(poses.last().normal());target.translate(layout.originX(),0.0F,layout.originZ());
        // A vehicle preview takes priority over the journal. The journal is drawn only when a
        // materials bake exists, and both renderers are created on first use.
        if(name!=null){if(vehicle==null)vehicle=new NativeProgrammerVehicleRenderer(Minecraft.getInstance().font);vehicle.render(owner.vehiclePreview(),name,owner.vehiclePreviewCompany(),face,target,buffers);}
        else if(materials!=null){if(journal==null)journal=new NativeProgrammerJournalRenderer(Minecraft.getInstance().font,materials);journal.render(visual.journal(),face,target,buffers);}}
    /**
     * Always drawn when off screen, up to 64 blocks away, because the model reaches beyond its own
     * block.
     */
    @Override public boolean shouldRenderOffScreen(NativeProgrammerEntity owner){return true;}@Override public int getViewDistance(){return 64;}
    /**
     * Takes facing from the block state when it has the property, otherwise from the visual. The
     * box spans the layout's width and depth from its origin, and is two blocks tall.
     */
    @Override public AABB getRenderBoundingBox(NativeProgrammerEntity owner){NativeProgrammerLayout.Layout layout=NativeProgrammerLayout.of(owner.getBlockState().hasProperty(NativeProgrammerBlock.FACING)?owner.getBlockState().getValue(NativeProgrammerBlock.FACING):owner.visual().facing());BlockPos p=owner.getBlockPos();double x=p.getX()+layout.originX(),z=p.getZ()+layout.originZ();return new AABB(x,p.getY(),z,x+layout.width(),p.getY()+2,z+layout.depth());}
}
