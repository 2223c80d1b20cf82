/*
 * Keeps client-side render data for contained-fluid hosts in the current client level. Update and
 * removal events maintain a weak set of hosts that hold a fluid type and flag the contact set for
 * rebuild. Each client tick rebuilds that set of packed block positions and recomputes which fluid
 * kind the camera sits in, republishing every host when it changes. publish turns a host's two
 * fluid sides into shaded, textured faces through NativeFluidSurface, stores a render snapshot on
 * the host and requests a model refresh only when faces or contact data change. Fog events hand
 * fog colour and distance to the contained fluid's client extensions.
 */
package com.evmevel.neoforge.fluid.client;

import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.fluid.NativeFluidEvents;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSurface;
import com.evmevel.neoforge.fluid.NativeFluidWorld;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeFluidClient {
	/**
	 * Used as a weak set: hosts are keys, the value is always TRUE, and an entry disappears once
	 * its host is no longer referenced elsewhere.
	 */
	private static final Map<ContainedFluidHost, Boolean> HOSTS = new WeakHashMap<>();
	/**
	 * Fluid kind around the camera as returned by kind: 0 for none or another fluid, 1 for water,
	 * 2 for lava; back faces in publish depend on it.
	 */
	private static int cameraMaterial;
	/**
	 * Packed positions of hosts with contact geometry and a fluid; always replaced as a whole by
	 * an unmodifiable set, and volatile so a reader on another thread sees a complete set.
	 */
	private static volatile LongSet contacts = LongSets.EMPTY_SET;
	/**
	 * Set by update and remove, consumed by refreshContacts on the next tick.
	 */
	private static boolean contactsDirty;

	private NativeFluidClient() {
	}

	/**
	 * Rejects calls off the main thread and ignores hosts from other levels or not installed, then
	 * tracks the host by whether either side has a fluid type. If the event reports a model change
	 * but publish found nothing new, the model refresh and rerender are requested here instead, so
	 * they are never requested twice.
	 */
	@SubscribeEvent
	public static void update(NativeFluidEvents.Updated event) {
		var minecraft = Minecraft.getInstance();
		if (!minecraft.isSameThread()) {
			throw new IllegalStateException("Contained fluid snapshots require the client main thread");
		}
		if (minecraft.level == null || event.host.fluidOwner().getLevel() != minecraft.level || !NativeFluidWorld.installed(event.host)) {
			return;
		}
		var slots = event.host.effectiveFluidSnapshot();
		if (slots.side(0).fluidType() == null && slots.side(1).fluidType() == null) {
			HOSTS.remove(event.host);
		} else {
			HOSTS.put(event.host, Boolean.TRUE);
		}
		contactsDirty = true;
		var published = publish(event.host);
		if (event.modelChanged && !published) {
			event.host.fluidOwner().requestModelDataUpdate();
			dirty(event.host);
		}
	}

	@SubscribeEvent
	public static void remove(NativeFluidEvents.Removed event) {
		HOSTS.remove(event.host);
		contactsDirty = true;
	}

	/**
	 * Rebuilds contacts at most once per dirty flag; a host counts only if it is in the current
	 * level, installed, has surface regions or a non-empty volume, and holds a fluid type on
	 * either side.
	 */
	private static void refreshContacts() {
		if (!contactsDirty) {
			return;
		}
		contactsDirty = false;
		var minecraft = Minecraft.getInstance();
		var next = new LongOpenHashSet();
		for (var host : HOSTS.keySet()) {
			if (host.fluidOwner().getLevel() == minecraft.level
				&& NativeFluidWorld.installed(host)
				&& (host.fluidSurfaceRegions() != null || !host.fluidVolumeSnapshot().cells().isEmpty())
				&& (host.effectiveFluidSnapshot().side(0).fluidType() != null
					|| host.effectiveFluidSnapshot().side(1).fluidType() != null)) {
				next.add(host.fluidOwner().getBlockPos().asLong());
			}
		}
		contacts = LongSets.unmodifiable(next);
	}

	public static boolean hasContacts() {
		return !contacts.isEmpty();
	}

	/**
	 * Checks the 27 positions of the 3x3x3 cube around position, reading contacts once into a
	 * local so the whole check uses one set; for (10, 64, 10) any contact from (9, 63, 9) to (11,
	 * 65, 11) matches.
	 */
	public static boolean potentialContact(net.minecraft.core.BlockPos position) {
		var current = contacts;
		if (current.isEmpty()) {
			return false;
		}
		for (var dx = -1; dx <= 1; dx++) {
			for (var dy = -1; dy <= 1; dy++) {
				for (var dz = -1; dz <= 1; dz++) {
					if (current.contains(net.minecraft.core.BlockPos.asLong(position.getX() + dx, position.getY() + dy, position.getZ() + dz))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only client level unloads reset state; unloads of other levels pass through untouched.
	 */
	@SubscribeEvent
	public static void unloaded(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ClientLevel) {
			HOSTS.clear();
			NativeFluidModel.clear();
			contacts = LongSets.EMPTY_SET;
			contactsDirty = false;
			cameraMaterial = 0;
		}
	}

	/**
	 * Drops cached models and republishes each installed host, iterating over a copy of the keys.
	 */
	public static void reload() {
		NativeFluidModel.clear();
		for (var host : List.copyOf(HOSTS.keySet())) {
			if (NativeFluidWorld.installed(host)) {
				publish(host);
			}
		}
	}

	/**
	 * Without a level all state is cleared. Otherwise contacts are refreshed first, and when the
	 * camera's fluid kind changes every installed host is republished because back faces in
	 * publish depend on cameraMaterial.
	 */
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			if (!HOSTS.isEmpty()) {
				HOSTS.clear();
				NativeFluidModel.clear();
			}
			contacts = LongSets.EMPTY_SET;
			cameraMaterial = 0;
			return;
		}
		refreshContacts();
		if (HOSTS.isEmpty()) {
			cameraMaterial = 0;
			return;
		}
		var next = cameraMaterial(minecraft);
		if (next != cameraMaterial) {
			cameraMaterial = next;
			for (var host : List.copyOf(HOSTS.keySet())) {
				if (NativeFluidWorld.installed(host)) {
					publish(host);
				}
			}
		}
	}

	/**
	 * Maps water to 1, lava to 2 and any other fluid to 0.
	 */
	private static int kind(net.neoforged.neoforge.fluids.FluidStack stack) {
		return stack.is(FluidTags.WATER) ? 1 : stack.is(FluidTags.LAVA) ? 2 : 0;
	}

	/**
	 * A contained fluid at the camera point counts only below its surface: for water or lava the
	 * camera's height inside the block is compared with the surface height at its x/z fraction, so
	 * y 64.9 gives 0.9, which against a height of 0.875 returns 0. Without a contained fluid, the
	 * world fluid at the camera block is used when loaded, with no height test.
	 */
	private static int cameraMaterial(Minecraft minecraft) {
		var camera = minecraft.gameRenderer.getMainCamera();
		var encoded = camera.getPosition();
		var fluid = NativeFluidWorld.atPoint(minecraft.level, encoded);
		if (!fluid.isEmpty()) {
			var kind = kind(fluid);
			if (kind != 0 && encoded.y - Math.floor(encoded.y) > height(minecraft, BlockPos.containing(encoded), fluid, encoded.x - Math.floor(encoded.x), encoded.z - Math.floor(encoded.z))) {
				return 0;
			}
			return kind;
		}
		var cameraPos = BlockPos.containing(encoded);
		return NativeFluidWorld.loaded(minecraft.level, cameraPos) ? kind(NativeFluidWorld.fromState(minecraft.level.getFluidState(cameraPos))) : 0;
	}

	/**
	 * Marks the 3x3x3 block region centred on the host for re-rendering.
	 */
	private static void dirty(ContainedFluidHost host) {
		var pos = host.fluidOwner().getBlockPos();
		Minecraft.getInstance().levelRenderer.setBlocksDirty(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1, pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
	}

	/**
	 * Returns false without publishing for hosts outside the current level; otherwise the result
	 * tells whether faces or contact data changed, in which case the model refresh and rerender
	 * are already requested.
	 */
	private static boolean publish(ContainedFluidHost host) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null || host.fluidOwner().getLevel() != minecraft.level) {
			return false;
		}
		var pos = host.fluidOwner().getBlockPos();
		var snapshot = host.effectiveFluidSnapshot();
		var contactVolume = host.fluidVolumeSnapshot();
		var contactRegions = host.fluidSurfaceRegions();
		List<NativeFluidRenderSnapshot.Face> faces = new ArrayList<>();
		var fluids = new net.neoforged.neoforge.fluids.FluidStack[] { snapshot.side(0).fluid(), snapshot.side(1).fluid() };
		for (var side = 0; side < 2; side++) {
			var stack = fluids[side];
			if (stack.isEmpty()) {
				continue;
			}
			// Indexed by the direction's 3D data value; unloaded neighbours leave a null entry.
			var neighbors = new NativeFluidSurface.Neighbor[6];
			for (var direction : Direction.values()) {
				var neighborPos = pos.relative(direction);
				if (!NativeFluidWorld.loaded(minecraft.level, neighborPos)) {
					continue;
				}
				var neighborState = minecraft.level.getBlockState(neighborPos);
				var nativeFluid = NativeFluidWorld.fromState(neighborState.getFluidState());
				var matchingFluid = nativeFluid.is(stack.getFluid());
				// A neighbour seals this face when its world fluid is the same fluid or its block
				// renders solid.
				var sealed = matchingFluid || neighborState.isSolidRender(minecraft.level, neighborPos);
				if (minecraft.level.getBlockEntity(neighborPos) instanceof ContainedFluidHost neighbor) {
					var neighborSnapshot = neighbor.effectiveFluidSnapshot();
					neighbors[direction.get3DDataValue()] = new NativeFluidSurface.Neighbor(
						neighbor.fluidVolumeSnapshot(),
						neighbor.fluidSurfaceRegions(),
						net.neoforged.neoforge.fluids.FluidStack.isSameFluidSameComponents(stack, neighborSnapshot.side(0).fluid()),
						net.neoforged.neoforge.fluids.FluidStack.isSameFluidSameComponents(stack, neighborSnapshot.side(1).fluid()),
						sealed);
				} else {
					// Blocks that are not hosts get no volume and no matching sides, only the
					// sealed flag.
					neighbors[direction.get3DDataValue()] = new NativeFluidSurface.Neighbor(null, false, false, sealed);
				}
			}
			var clientExtensions = IClientFluidTypeExtensions.of(stack.getFluidType());
			var texture = clientExtensions.getStillTexture(stack);
			if (texture == null) {
				texture = MissingTextureAtlasSprite.getLocation();
			}
			// Water takes the biome's average water colour with alpha forced opaque; other fluids
			// use their client tint.
			var tint = stack.is(net.minecraft.world.level.material.Fluids.WATER)
				? 0xFF000000 | BiomeColors.getAverageWaterColor(minecraft.level, pos)
				: clientExtensions.getTintColor(stack);
			var x00 = corner(minecraft, pos, stack, 0, 0);
			var x01 = corner(minecraft, pos, stack, 0, 1);
			var x11 = corner(minecraft, pos, stack, 1, 1);
			var x10 = corner(minecraft, pos, stack, 1, 0);
			// Only water and lava get a height function, which interpolates the four corner
			// heights at (x, z); other fluids pass null.
			var surfaces = NativeFluidSurface.surfaces(contactVolume, contactRegions, side, neighbors,
				kind(stack) == 0 ? null : (x, z) -> NativeFluidSurface.height(x00, x01, x11, x10, x, z));
			var light = NativeFluidRenderSnapshot.emissionLight(stack.getFluidType().getLightLevel(stack));
			for (var surface : surfaces) {
				// Directional shading by face normal, alpha kept
				var x = (float) (surface.nx * surface.nx * 0.6 + surface.ny * surface.ny * (surface.ny < 0 ? 0.5 : 1.0) + surface.nz * surface.nz * 0.8);
				// For a unit normal the factor is 1.0 facing up, 0.5 facing down, 0.6 on x and 0.8
				// on z, so a red channel of 200 on an x face becomes 120.
				var shaded = tint & 0xFF000000 | (int) (((tint >> 16) & 255) * x) << 16 | (int) (((tint >> 8) & 255) * x) << 8 | (int) ((tint & 255) * x);
				emit(faces, surface, texture, shaded, light, false);
				// A flipped copy is added for boundary 1 surfaces, and for boundary 2 or more only
				// while the camera is inside the same kind of fluid, so the surface is also drawn
				// from inside.
				if (surface.boundary == 1 || surface.boundary >= 2 && kind(stack) != 0 && kind(stack) == cameraMaterial) {
					emit(faces, surface, texture, shaded, light, true);
				}
			}
		}
		var previous = host.fluidRenderSnapshot();
		// Reusing the previous list when the contents match keeps its identity, so the identity
		// check below sees no change.
		if (previous.faces.equals(faces)) {
			faces = previous.faces;
		}
		// EMPTY is published only when there are no faces and both sides are empty.
		host.publishFluidRenderSnapshot(faces.isEmpty() && fluids[0].isEmpty() && fluids[1].isEmpty() ? NativeFluidRenderSnapshot.EMPTY
			: new NativeFluidRenderSnapshot(faces, new NativeFluidRenderSnapshot.Contact(contactVolume, contactRegions, snapshot.revision, fluids[0], fluids[1])));
		var current = host.fluidRenderSnapshot();
		// Contacts are compared by identity of volume and regions plus revision, not by content.
		var contactChanged = previous.faces != current.faces || !sameContact(previous.contact, current.contact);
		if (contactChanged) {
			host.fluidOwner().requestModelDataUpdate();
			dirty(host);
		}
		return contactChanged;
	}

	private static boolean sameContact(NativeFluidRenderSnapshot.Contact left, NativeFluidRenderSnapshot.Contact right) {
		return left == right
			|| left != null && right != null && left.volume() == right.volume()
				&& left.regions() == right.regions() && left.revision() == right.revision();
	}

	private static void emit(List<NativeFluidRenderSnapshot.Face> faces, NativeFluidSurface.Surface surface,
		ResourceLocation texture, int tint, int light, boolean flipped) {
		var ordered = surface.vertices;
		// The cull direction is the axis direction closest to the face normal, negated for flipped
		// faces.
		var cullDir = Direction.getNearest(
			(float) (flipped ? -surface.nx : surface.nx),
			(float) (flipped ? -surface.ny : surface.ny),
			(float) (flipped ? -surface.nz : surface.nz)
		).get3DDataValue();
		// Quads keep their vertices, in reverse order when flipped so the winding turns around.
		if (ordered.size() == 4) {
			var vertices = new ArrayList<Vec3>();
			for (var i = 0; i < 4; i++) {
				vertices.add(vertex(ordered.get(flipped ? 3 - i : i), surface.axis));
			}
			faces.add(new NativeFluidRenderSnapshot.Face(vertices, texture, tint, light, cullDir,
				(float) (flipped ? -surface.nx : surface.nx), (float) (flipped ? -surface.ny : surface.ny),
				(float) (flipped ? -surface.nz : surface.nz), surface.axis));
			return;
		}
		// Fan-triangulate other polygons into degenerate quads
		for (var i = 1; i + 1 < ordered.size(); i++) {
			// Each triangle (0, i, i+1) is stored as a quad repeating its last vertex, with i and
			// i+1 swapped when flipped; a pentagon yields three faces, and fewer than three
			// vertices yield none.
			var v0 = vertex(ordered.get(0), surface.axis);
			var v1 = vertex(ordered.get(flipped ? i + 1 : i), surface.axis);
			var v2 = vertex(ordered.get(flipped ? i : i + 1), surface.axis);
			faces.add(new NativeFluidRenderSnapshot.Face(List.of(v0, v1, v2, v2), texture, tint, light, cullDir,
				(float) (flipped ? -surface.nx : surface.nx), (float) (flipped ? -surface.ny : surface.ny),
				(float) (flipped ? -surface.nz : surface.nz), surface.axis));
		}
	}

	private static Vec3 vertex(NativeFluidSurface.Vertex vertex, int axis) {
		return new Vec3(vertex.x, vertex.y, vertex.z);
	}

	/**
	 * True when the loaded block holds the fluid either in a host's contained slots or as world
	 * fluid; an unloaded block never counts.
	 */
	private static boolean hasFluid(Minecraft minecraft, net.minecraft.core.BlockPos pos, net.neoforged.neoforge.fluids.FluidStack fluid) {
		if (!NativeFluidWorld.loaded(minecraft.level, pos)) {
			return false;
		}
		if (minecraft.level.getBlockEntity(pos) instanceof ContainedFluidHost host) {
			for (var side = 0; side < 2; side++) {
				if (host.containedFluids().get(side).is(fluid.getFluid())) {
					return true;
				}
			}
		}
		return NativeFluidWorld.fromState(minecraft.level.getFluidState(pos)).is(fluid.getFluid());
	}

	/**
	 * Samples the four blocks sharing corner (x, z) of the block at offsets (x-dx, z-dz), so
	 * corner (0, 0) covers offsets 0 and -1 on both axes and corner (1, 1) covers 0 and 1.
	 */
	private static double corner(Minecraft minecraft, net.minecraft.core.BlockPos surface, net.neoforged.neoforge.fluids.FluidStack fluid, int x, int z) {
		var columns = new java.util.ArrayList<NativeFluidSurface.Column>();
		for (var dx = 0; dx < 2; dx++) {
			for (var dz = 0; dz < 2; dz++) {
				var pos = surface.offset(x - dx, 0, z - dz);
				var above = hasFluid(minecraft, pos.above(), fluid);
				var current = hasFluid(minecraft, pos, fluid);
				var level = 0;
				if (current && NativeFluidWorld.loaded(minecraft.level, pos) && !(minecraft.level.getBlockEntity(pos) instanceof ContainedFluidHost)) {
					var liquid = minecraft.level.getFluidState(pos);
					// Only world fluids outside hosts get a level: falling fluid gives 8,
					// otherwise 8 minus its amount, so a source of amount 8 gives 0; hosts keep 0.
					level = liquid.getType() instanceof FlowingFluid && liquid.getValue(FlowingFluid.FALLING)
						? 8
						: 8 - liquid.getAmount();
				}
				var solid = NativeFluidWorld.loaded(minecraft.level, pos) && minecraft.level.getBlockState(pos).blocksMotion();
				columns.add(new NativeFluidSurface.Column(above, current, level, solid));
			}
		}
		return NativeFluidSurface.cornerHeight(columns);
	}

	/**
	 * Surface height at fraction (x, z) inside the block, from the same four corners in the same
	 * order that publish uses.
	 */
	private static double height(Minecraft minecraft, net.minecraft.core.BlockPos surface, net.neoforged.neoforge.fluids.FluidStack fluid, double x, double z) {
		return NativeFluidSurface.height(corner(minecraft, surface, fluid, 0, 0), corner(minecraft, surface, fluid, 0, 1),
			corner(minecraft, surface, fluid, 1, 1), corner(minecraft, surface, fluid, 1, 0), x, z);
	}

	/**
	 * Runs before other listeners and only acts when the camera point lies in a contained fluid,
	 * letting that fluid's client extensions recolour the fog.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void fogColor(ViewportEvent.ComputeFogColor event) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return;
		}
		var stack = NativeFluidWorld.atPoint(minecraft.level, event.getCamera().getPosition());
		if (stack.isEmpty()) {
			return;
		}
		var color = IClientFluidTypeExtensions.of(stack.getFluidType()).modifyFogColor(event.getCamera(), (float) event.getPartialTick(),
			minecraft.level, minecraft.options.getEffectiveRenderDistance(), minecraft.gameRenderer.getDarkenWorldAmount((float) event.getPartialTick()),
			new Vector3f(event.getRed(), event.getGreen(), event.getBlue()));
		event.setRed(color.x);
		event.setGreen(color.y);
		event.setBlue(color.z);
	}

	/**
	 * Same camera test as fogColor; the render distance is converted from chunks to blocks, so 12
	 * chunks become 192.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void fogRender(ViewportEvent.RenderFog event) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return;
		}
		var stack = NativeFluidWorld.atPoint(minecraft.level, event.getCamera().getPosition());
		if (stack.isEmpty()) {
			return;
		}
		IClientFluidTypeExtensions.of(stack.getFluidType()).modifyFogRender(event.getCamera(), event.getMode(),
			minecraft.options.getEffectiveRenderDistance() * 16.0F, (float) event.getPartialTick(),
			event.getNearPlaneDistance(), event.getFarPlaneDistance(), event.getFogShape());
	}
}
