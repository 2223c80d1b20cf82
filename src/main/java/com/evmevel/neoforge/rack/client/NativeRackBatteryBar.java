/*
 * Builds battery charge bar quads for a given facing, bay and fill level by clipping the bay's
 * standalone bar model and rotating it to the facing. Results are cached, and the cache is cleared
 * whenever the `battery_bar_0` model instance changes, which happens after a model reload.
 */
package com.evmevel.neoforge.rack.client;

import com.evmevel.rack.BatteryChargeBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public final class NativeRackBatteryBar {
	private static BakedModel generation;
	private static final Map<Integer, List<BakedQuad>> cache = new HashMap<>();

	/**
	 * Synchronized because the static cache and generation token are shared across callers.
	 */
	public static synchronized List<BakedQuad> quads(Map<ModelResourceLocation, BakedModel> models, Direction facing, int bay, int fill) {
		BakedModel token = models.get(ModelResourceLocation.standalone(NativeRackClient.model("battery_bar_0")));
		if (token != generation) { generation = token; cache.clear(); }
		// Fill is clamped to 0–36, and zero returns no quads at all.
		fill = Math.clamp(fill, 0, 36); if (fill == 0) return List.of();
		// Unique per facing, bay and fill while bay is 0–3. For example, facing 2, bay 1 and fill
		// 10 give (8+1)*37+10 = 343.
		int key = (facing.get3DDataValue() * 4 + bay) * 37 + fill;
		List<BakedQuad> found = cache.get(key); if (found != null) return found;
		BakedModel source = Objects.requireNonNull(models.get(ModelResourceLocation.standalone(NativeRackClient.model("battery_bar_" + bay))), "Battery bar overlay");
		ArrayList<BakedQuad> full = new ArrayList<>(); RandomSource random = RandomSource.create(0);
		// Gathers the unculled quads and every side's quads, using a fixed seed so the result is
		// repeatable.
		full.addAll(source.getQuads(null, null, random)); for (Direction side : Direction.values()) full.addAll(source.getQuads(null, side, random));
		ArrayList<BakedQuad> clipped = new ArrayList<>();
		for (BakedQuad quad : full) clipped.add(NativeRackModel.rotate(new BakedQuad(BatteryChargeBar.clip(quad.getVertices(), fill), quad.getTintIndex(), quad.getDirection(), quad.getSprite(), false, false), facing, true));
		found = List.copyOf(clipped); cache.put(key, found); return found;
	}
	private NativeRackBatteryBar() {}
}
