/*
 * Builds an item model by copying every quad the source model returns for the null side and each
 * of the six faces, rewriting each copy through ProgrammerItemGeometry.normalize, then fitting a
 * GUI transform to the bounds of the rewritten quads. All copies are served as general quads under
 * side null. Every camera transform except the gui argument is ItemTransformVec3f.field_178366_a.
 */
package com.evmevel.programmer.client;

import com.evmevel.programmer.ProgrammerItemGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

import org.lwjgl.util.vector.Vector3f;

/** Item model built from normalized copies of the baked quads, with a GUI transform fitted to their bounds. */
final class ProgrammerItemModel implements IBakedModel {
	private final List<BakedQuad> quads = new ArrayList<>();
	private final TextureAtlasSprite particle;
	private final ItemCameraTransforms transforms;

	ProgrammerItemModel(IBakedModel source) {
		particle = source.func_177554_e();
		for (EnumFacing side : new EnumFacing[] { null, EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH,
				EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST }) {
			for (BakedQuad q : source.func_188616_a(null, side, 0)) {
				// The vertex data is cloned so normalize can rewrite it in place without touching
				// the source quads; stride assumes four vertices per quad, e.g. 28 ints give a
				// stride of 7.
				int[] data = q.func_178209_a().clone();
				int stride = data.length / 4;
				ProgrammerItemGeometry.normalize(data, stride);
				// Every other quad attribute passes through from the source quad.
				quads.add(new BakedQuad(data, q.func_178211_c(), q.func_178210_d(), q.func_187508_a(),
					q.shouldApplyDiffuseLighting(), q.getFormat()));
			}
		}
		ProgrammerItemGeometry.Bounds bounds =
			new ProgrammerItemGeometry.Bounds();
		// Bounds are measured on the already normalized data, so the GUI transform fits what is
		// actually drawn.
		for (BakedQuad q : quads) bounds.include(q.func_178209_a(), q.func_178209_a().length / 4);
		// gui() yields nine floats, read in threes as the rotation, translation and scale vectors
		// that ItemTransformVec3f takes.
		float[] values = bounds.gui();
		ItemTransformVec3f gui = new ItemTransformVec3f(new Vector3f(values[0], values[1], values[2]),
			new Vector3f(values[3], values[4], values[5]), new Vector3f(values[6], values[7], values[8]));
		transforms = new ItemCameraTransforms(ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a,
			ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a,
			gui, ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a);
	}

	@Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
		// Face-specific requests get an empty list because every quad was stored as general;
		// callers receive a read-only view.
		return side == null ? Collections.unmodifiableList(quads) : Collections.emptyList();
	}
	@Override public boolean func_177555_b() { return false; }
	@Override public boolean func_177556_c() { return true; }
	@Override public boolean func_188618_c() { return false; }
	@Override public TextureAtlasSprite func_177554_e() { return particle; }
	@Override public ItemCameraTransforms func_177552_f() { return transforms; }
	@Override public ItemOverrideList func_188617_f() { return ItemOverrideList.field_188022_a; }
}
