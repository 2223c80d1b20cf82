/*
 * Maps integer material choices to texture coordinate ranges and playback media for screens.
 * snapshot() picks a MaterialSnapshot through a fallback chain; atlas() and frame() turn its
 * sprite into UV spans and cache the results in two access-ordered maps capped at 4096 entries.
 * glowing() reads the finish catalog's frame light. display() and input() supply playback
 * materials, with inputs cached by canonical name in an unbounded map.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.client.NativeMaterialPlayback;
import com.evmevel.neoforge.screen.NativeScreenMediaCatalog;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.server.packs.resources.ResourceManager;

/** Resolves Screen material choices to baked side materials and display media. */
final class NativeScreenMaterials {
 /**
  * aspect is usedU / usedV; for example, usedU 1 and usedV 0.5 give 2.
  */
 record Atlas(SegmentedPanelMesh.Texture pixels, double aspect) {}
 record Frame(SegmentedPanelMesh.Texture pixels, NativeTrapdoorFrameBorders.Borders borders, double aspect) {}
 private final NativeFlatWallModel.Bake source;
 private final ResourceManager resources;
 /**
  * Maps a pixel coordinate in 0..16 onto the span; pixel 8 lands at u + du / 2.
  */
 private record Texture(float u, float v, float du, float dv) implements SegmentedPanelMesh.Texture {
  public float u(double pixel) { return u + du * (float) pixel / 16F; }
  public float v(double pixel) { return v + dv * (float) pixel / 16F; }
 }
 private final Map<Integer, Atlas> atlas = new LinkedHashMap<>(32, .75F, true) {
  protected boolean removeEldestEntry(Map.Entry<Integer, Atlas> entry) { return size() > 4096; }
 };
 private final Map<Integer, Frame> frames = new LinkedHashMap<>(32, .75F, true) {
  protected boolean removeEldestEntry(Map.Entry<Integer, Frame> entry) { return size() > 4096; }
 };
 private final Map<String, NativeMaterialPlayback.Material> inputs = new HashMap<>();
 NativeScreenMaterials(NativeFlatWallModel.Bake source, ResourceManager resources) {
  this.source = Objects.requireNonNull(source); this.resources = Objects.requireNonNull(resources);
 }
 /**
  * Lookup order: the baked surface for the choice, then a custom block material using its full
  * sprite (1, 1), then the surface for the catalog's stored choice, then surface 0.
  */
 private ProgrammableModel.MaterialSnapshot snapshot(int choice) {
  ProgrammableModel.MaterialSnapshot found = source.surfaces.get(choice);
  if (found != null) return found;
  NativeBlockMaterials.Material custom = NativeBlockMaterials.material(choice);
  if (custom != null) return new ProgrammableModel.MaterialSnapshot(custom.lower(), 1F, 1F);
  found = source.surfaces.get(ModernFinishCatalog.storedChoice(choice));
  return found != null ? found : source.surfaces.get(0);
 }
 Atlas atlas(int choice) {
  Atlas found = atlas.get(choice);
  if (found != null) return found;
  ProgrammableModel.MaterialSnapshot value = snapshot(choice);
  TextureAtlasSprite sprite = value.sprite();
  // The UV spans are scaled by the used fractions, so with usedU 0.5 pixel 16 maps to the sprite's
  // horizontal midpoint.
  found = new Atlas(new Texture(sprite.getU0(), sprite.getV0(), (sprite.getU1() - sprite.getU0()) * value.usedU(),
   (sprite.getV1() - sprite.getV0()) * value.usedV()), value.usedU() / value.usedV());
  atlas.put(choice, found);
  return found;
 }
 Frame frame(int choice) {
  Frame found = frames.get(choice);
  if (found != null) return found;
  ProgrammableModel.MaterialSnapshot value = snapshot(choice);
  TextureAtlasSprite sprite = value.sprite();
  // The aspect comes from the catalog's frame entry, or 1 when the entry has no frame.
  ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(choice);
  double aspect = entry.frame() == null ? 1D : entry.frame().aspect();
  // Unlike atlas(), the frame texture spans the whole sprite regardless of the used fractions; the
  // borders are read from resources.
  found = new Frame(new Texture(sprite.getU0(), sprite.getV0(), sprite.getU1() - sprite.getU0(), sprite.getV1() - sprite.getV0()),
   NativeTrapdoorFrameBorders.read(resources, entry), aspect);
  frames.put(choice, found);
  return found;
 }
 boolean glowing(int choice) {
  // Negative choices never glow; otherwise the entry needs a frame with light above zero.
  if (choice < 0) return false;
  ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(choice);
  return entry != null && entry.frame() != null && entry.frame().light() > 0;
 }
 NativeMaterialPlayback.Material display(int choice) {
  NativeMaterialPlayback.Material value = source.playback(choice);
  // A missing playback is an error, so callers never receive null.
  if (value == null) throw new IllegalStateException("Missing Screen display media " + choice);
  return value;
 }
 NativeMaterialPlayback.Material input(NativeScreenMediaCatalog.Input input) {
  // Keyed by canonical name, so equivalent inputs share one Material built from whichever input
  // arrived first.
  return inputs.computeIfAbsent(input.canonical(), ignored -> new NativeMaterialPlayback.Material(input.playback()));
 }
}
