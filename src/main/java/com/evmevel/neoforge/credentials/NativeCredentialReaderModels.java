/*
 * Client-side model setup for readers. The canonical checks compare the active resources with the
 * bundled defaults and treat any read failure as non-canonical. prepare fills the baked model map:
 * a block with no item model gets the shared chip or card item model, and a block with no
 * blockstate file maps each state to a frame model chosen by facing and normalized rotation. After
 * that NativeMountedControlModel.prepare runs over the same blocks.
 */
package com.evmevel.neoforge.credentials;

import com.google.gson.JsonParser;
import com.evmevel.neoforge.NativeDoorArtwork;
import com.evmevel.neoforge.NativeMountedControlGeometry;
import com.evmevel.neoforge.NativeMountedControlModel;
import com.evmevel.neoforge.NativeMountedSwitchBlock;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeCredentialReaderModels {
	private NativeCredentialReaderModels() {}

	private static ResourceLocation listed(NativeCredentialReaderBlock block, String prefix, String suffix) {
		var id = BuiltInRegistries.BLOCK.getKey(block);
		// For id ns:card_reader with prefix "blockstates/" and suffix ".json", the result is
		// ns:blockstates/card_reader.json.
		return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), prefix + id.getPath() + suffix);
	}

	public static boolean canonicalStates(NativeCredentialReaderBlock block) {
		var path = "/assets/evmevel/blockstates/" + block.mountedFamily() + ".json";
		// The bundled family file comes from the classpath; if it is missing, nothing counts as
		// canonical.
		try (var builtin = NativeCredentialReaderModels.class.getResourceAsStream(path)) {
			if (builtin == null)
				return false;
			var resources = Minecraft.getInstance().getResourceManager();
			// Falls back to the family blockstate when the block has none of its own; if neither
			// exists, orElseThrow lands in the catch and returns false.
			var resource = resources.getResource(listed(block, "blockstates/", ".json"))
				.orElseGet(() -> resources.getResource(ResourceLocation.parse("evmevel:blockstates/" + block.mountedFamily() + ".json")).orElseThrow());
			try (var original = new InputStreamReader(builtin, StandardCharsets.UTF_8);
					var active = resource.openAsReader()) {
				// Parsed trees are compared, so formatting and whitespace do not matter.
				return JsonParser.parseReader(original).equals(JsonParser.parseReader(active));
			}
		}
		catch (IOException | RuntimeException unsupported) {
			return false;
		}
	}

	public static boolean canonicalItem(NativeCredentialReaderBlock block) {
		var resources = Minecraft.getInstance().getResourceManager();
		var actual = listed(block, "item/", "");
		// A block with its own item model is compared against the default; otherwise the default
		// is compared with itself.
		boolean supplied = resources.getResource(ResourceLocation.fromNamespaceAndPath(actual.getNamespace(), "models/" + actual.getPath() + ".json")).isPresent();
		return NativeDoorArtwork.canonicalGeometry(NativeReaderAssets.itemModel(block.chip()), supplied ? actual.toString() : NativeReaderAssets.itemModel(block.chip()), resources);
	}

	public static boolean canonicalFrame(NativeCredentialReaderBlock block, BlockState state) {
		// A state whose stored rotation differs from its normalized rotation is never canonical.
		if (state.getValue(NativeMountedSwitchBlock.ROTATION) != NativeMountedControlGeometry.rotation(state, state.getValue(NativeMountedSwitchBlock.ROTATION)))
			return false;
		var id = NativeReaderAssets.model(block.chip(), state.getValue(NativeMountedSwitchBlock.FACING).getSerializedName(), NativeMountedControlGeometry.rotation(state, state.getValue(NativeMountedSwitchBlock.ROTATION)));
		return NativeDoorArtwork.canonicalGeometry(id, Minecraft.getInstance().getResourceManager());
	}

	public static void prepare(Map<ModelResourceLocation, BakedModel> models, List<? extends NativeCredentialReaderBlock> blocks) {
		for (var block : blocks) {
			var name = BuiltInRegistries.BLOCK.getKey(block);
			var resources = Minecraft.getInstance().getResourceManager();
			var item = NativeReaderAssets.itemModel(block.chip());
			// requireNonNull fails with the model name if the shared item model was not baked.
			if (resources.getResource(listed(block, "models/item/", ".json")).isEmpty()) {
				models.put(new ModelResourceLocation(name, "inventory"), Objects.requireNonNull(models.get(ModelResourceLocation.standalone(ResourceLocation.parse(item))), item));
			}
			// A block with its own blockstate file keeps the models it already resolved.
			if (resources.getResource(listed(block, "blockstates/", ".json")).isPresent())
				continue;
			for (var state : block.getStateDefinition().getPossibleStates()) {
				int rotation = NativeMountedControlGeometry.rotation(state, state.getValue(NativeMountedSwitchBlock.ROTATION));
				var frame = NativeReaderAssets.model(block.chip(), state.getValue(NativeMountedSwitchBlock.FACING).getSerializedName(), rotation);
				models.put(BlockModelShaper.stateToModelLocation(state), Objects.requireNonNull(models.get(ModelResourceLocation.standalone(ResourceLocation.parse(frame))), frame));
			}
		}
		NativeMountedControlModel.prepare(models, blocks);
	}
}
