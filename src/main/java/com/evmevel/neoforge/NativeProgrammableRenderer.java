/*
 * Client block entity renderer that sends each block entity to one of two delegates based on its
 * type. Bounds and visibility use the same test, so a given block entity is drawn, culled and
 * bounded by the same delegate.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.screen.NativeScreenEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Sends screens to the screen renderer and every other block entity to the panel playback renderer. */
public final class NativeProgrammableRenderer implements BlockEntityRenderer<BlockEntity>{private final NativePanelPlaybackRenderer panels=new NativePanelPlaybackRenderer();private final NativeScreenBlockEntityRenderer screens;
 /**
  * Only the screen renderer needs the provider context; the panel renderer is built without it.
  */
 public NativeProgrammableRenderer(BlockEntityRendererProvider.Context context){screens=new NativeScreenBlockEntityRenderer(context);}
 /**
  * The instanceof test here must stay the same as in getRenderBoundingBox and shouldRender, or
  * culling would follow a different delegate from drawing.
  */
 @Override public void render(BlockEntity owner,float partialTick,PoseStack poses,MultiBufferSource buffers,int light,int overlay){if(owner instanceof NativeScreenEntity screen)screens.render(screen,partialTick,poses,buffers,light,overlay);else panels.render(owner,partialTick,poses,buffers,light,overlay);}
 @Override public AABB getRenderBoundingBox(BlockEntity owner){return owner instanceof NativeScreenEntity screen?screens.getRenderBoundingBox(screen):panels.getRenderBoundingBox(owner);}
 @Override public boolean shouldRender(BlockEntity owner,Vec3 camera){return owner instanceof NativeScreenEntity screen?screens.shouldRender(screen,camera):panels.shouldRender(owner,camera);}}
