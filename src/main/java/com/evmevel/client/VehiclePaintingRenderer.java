/*
 * Draws the paintings carried inside a ground vehicle's structure on the client. A per-vehicle
 * cache, keyed by UUID, rebuilds its EntityPainting copies only when the painting NBT read from
 * the structure changes. The caches are kept to 64 entries and about 16 MiB of estimated size,
 * with the least recently used evicted first. Between draws the copies hold no view; each is
 * attached to the vehicle's view only while it is drawn. All caches are dropped when a world
 * unloads.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePaintings;
import com.evmevel.vehicle.VehicleStructure;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class VehiclePaintingRenderer {
  private static final class Cache {
    /**
     * Weak, so a replaced structure can still be collected; it is compared by identity, not
     * content.
     */
    WeakReference<VehicleStructure> structure;
    NBTTagList data;
    long bytes;
    final List<EntityPainting> paintings = new ArrayList<>();
  }

  // Access-ordered, so the first entry is the least recently used one.
  private static final Map<UUID, Cache> CACHES = new LinkedHashMap<>(16, .75f, true);
  /**
   * The sum of every cached entry's estimate; entries are added and removed together with this
   * total.
   */
  private static long bytes;

  static void render(EntityGroundVehicle craft, float partial) {
    // The lookup also counts as an access, so this vehicle's entry moves to the end of the
    // eviction order.
    Cache cache = CACHES.computeIfAbsent(craft.func_110124_au(), k -> new Cache());
    // A new structure object always triggers a fresh read, but the content check below keeps the
    // existing paintings if the NBT is equal.
    if (cache.structure == null || cache.structure.get() != craft.structure) {
      NBTTagList data = VehiclePaintings.entries(craft.structure);
      cache.structure = new WeakReference<>(craft.structure);
      if (!data.equals(cache.data)) {
        // The old estimate is removed before the new one is added, keeping the total exact.
        bytes -= cache.bytes;
        cache.data = data;
        cache.paintings.clear();
        for (int i = 0; i < data.func_74745_c(); i++) {
          EntityPainting painting = new EntityPainting(Minecraft.func_71410_x().field_71441_e);
          painting.func_70020_e(data.func_150305_b(i));
          painting.field_70170_p = null;
          cache.paintings.add(painting);
        }
        // Rough memory estimate used for eviction.
        cache.bytes = 16_384L + data.toString().length() * 2L + cache.paintings.size() * 4096L;
        bytes += cache.bytes;
      }
    }
    // The current entry was just accessed, so it is evicted last: only when it alone exceeds the
    // limit. Even then this call still draws from the local reference.
    while (CACHES.size() > 64 || bytes > 16L * 1024L * 1024L) {
      Map.Entry<UUID, Cache> oldest = CACHES.entrySet().iterator().next();
      bytes -= oldest.getValue().bytes;
      CACHES.remove(oldest.getKey());
    }
    // Returns before any render state is touched when nothing is carried.
    if (cache.paintings.isEmpty()) return;
    RenderManager manager = Minecraft.func_71410_x().func_175598_ae();
    World previousWorld = manager.field_78722_g;
    try (TurntableRenderState saved = new TurntableRenderState()) {
      manager.field_78722_g = craft.view;
      for (EntityPainting painting : cache.paintings) {
        // The painting is only attached to the vehicle's view while it is drawn.
        painting.field_70170_p = craft.view;
        try {
          // Each painting gets its own pushed matrix, so one painting's articulation transform
          // does not carry over to the next.
          GlStateManager.func_179094_E();
          try {
            VehicleArticulationRender.apply(craft,
                painting.func_174857_n().func_177972_a(painting.field_174860_b.func_176734_d()), partial);
            manager.func_188391_a(painting, painting.field_70165_t, painting.field_70163_u, painting.field_70161_v,
                painting.field_70177_z, partial, false);
          } finally {
            GlStateManager.func_179121_F();
          }
        } finally {
          // Detaches the painting again even if drawing throws.
          painting.field_70170_p = null;
        }
      }
    } finally {
      manager.field_78722_g = previousWorld;
    }
  }

  static void clear() {
    CACHES.clear();
    bytes = 0L;
  }

  @SubscribeEvent
  public static void unloaded(WorldEvent.Unload event) {
    // Dropping the caches is handed to the Minecraft instance rather than done in the handler, and
    // only when the unloaded world's checked flag is true.
    if (event.getWorld().field_72995_K) Minecraft.func_71410_x().func_152344_a(VehiclePaintingRenderer::clear);
  }
}
