/*
 * Reads and writes the circle survey on a navigation data module, kept in a NavigationAreas
 * compound with Version, Dimension, a Circles int array of (x, z, radius) triples and optionally a
 * Surface array tied to an atlas UUID. record merges observed circles into the stored list,
 * recordSurface merges surface data, and summary makes a copy that keeps only the area count.
 * Reads treat malformed data as empty, and record refuses to overwrite stored data it cannot
 * parse.
 */
package com.evmevel.navigation;

import com.evmevel.items.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Captured navigation survey stored on a portable data module. */
public final class NavigationModuleData {
   public static final int VERSION = 1;
   public static final int MAX_AREAS = 1024;

   private NavigationModuleData() {
   }

   public static boolean item(ItemStack stack) {
      return !stack.func_190926_b() && stack.func_77973_b() == ModItems.NAVIGATION_DATA_MODULE;
   }

   private static NBTTagCompound data(ItemStack stack) {
      // With no tag this gives a fresh empty compound, so every key reads as absent or zero; with
      // a tag, writes to the result land on the stack.
      return stack.func_77942_o() ? stack.func_77978_p().func_74775_l("NavigationAreas") : new NBTTagCompound();
   }

   public static boolean bound(ItemStack stack) {
      return item(stack) && data(stack).func_74762_e("Version") == VERSION
            && data(stack).func_150297_b("Dimension", 3);
   }

   public static int dimension(ItemStack stack) {
      return data(stack).func_74762_e("Dimension");
   }

   public static int count(ItemStack stack) {
      // Summary copies have no Circles, so their AreaCount is used, clamped to 0..1024; a
      // malformed Circles array counts as 0.
      if (!data(stack).func_150297_b("Circles", 11))
         return Math.max(0, Math.min(MAX_AREAS, data(stack).func_74762_e("AreaCount")));
      int[] values = data(stack).func_74759_k("Circles");
      return values.length <= MAX_AREAS * 3 && values.length % 3 == 0 ? values.length / 3 : 0;
   }

   public static List<NavigationSources.Area> areas(ItemStack stack, int dimension) {
      if (!bound(stack) || dimension(stack) != dimension) return Collections.emptyList();
      int[] values = data(stack).func_74759_k("Circles");
      if (values.length > MAX_AREAS * 3 || values.length % 3 != 0) return Collections.emptyList();
      List<NavigationSources.Area> result = new ArrayList<NavigationSources.Area>(values.length / 3);
      // One out-of-range triple discards the whole list rather than giving a partial survey.
      for (int index = 0; index < values.length; index += 3) {
         if (Math.abs((long) values[index]) > NavigationMap.LIMIT
               || Math.abs((long) values[index + 1]) > NavigationMap.LIMIT
               || values[index + 2] < 1 || values[index + 2] > 10000)
            return Collections.emptyList();
         result.add(new NavigationSources.Area(values[index], values[index + 1], values[index + 2]));
      }
      return result;
   }

   private static boolean encloses(NavigationSources.Area outer, NavigationSources.Area inner) {
      // Enclosed when centre distance plus inner radius fits in the outer radius: outer (0, 0,
      // 100) holds inner (30, 40, 50) because 50 + 50 = 100.
      return outer.radius >= inner.radius && Math.hypot(outer.x - (double) inner.x,
            outer.z - (double) inner.z) + inner.radius <= outer.radius;
   }

   public static boolean record(ItemStack stack, int dimension,
         List<NavigationSources.Area> observed) {
      if (!item(stack) || observed.isEmpty()) return false;
      // An existing compound with another version or without Circles, such as a summary copy, is
      // left untouched.
      if (stack.func_77942_o() && stack.func_77978_p().func_150297_b("NavigationAreas", 10)
            && (data(stack).func_74762_e("Version") != VERSION
                  || !data(stack).func_150297_b("Circles", 11))) return false;
      if (bound(stack) && dimension(stack) != dimension) return false;
      List<NavigationSources.Area> all = new ArrayList<NavigationSources.Area>(areas(stack, dimension));
      // Stored circles that failed validation come back as an empty list; writing now would
      // replace them, so the call is refused.
      if (bound(stack) && data(stack).func_74759_k("Circles").length > 0 && all.isEmpty()) return false;
      boolean changed = false;
      for (NavigationSources.Area candidate : observed) {
         if (Math.abs((long) candidate.x) > NavigationMap.LIMIT
               || Math.abs((long) candidate.z) > NavigationMap.LIMIT
               || candidate.radius < 1 || candidate.radius > 10000) continue;
         boolean covered = false;
         // all also holds candidates accepted earlier in this call, so later observations are
         // checked against them too.
         for (NavigationSources.Area stored : all) {
            if (encloses(stored, candidate)) {
               covered = true;
               break;
            }
         }
         if (covered) continue;
         java.util.List<NavigationSources.Area> replacedAreas =
               new java.util.ArrayList<NavigationSources.Area>();
         for (NavigationSources.Area stored : all) {
            if (encloses(candidate, stored)) replacedAreas.add(stored);
         }
         // Capacity is checked after removing the circles this candidate encloses, keeping the
         // stored count at most MAX_AREAS.
         if (all.size() - replacedAreas.size() >= MAX_AREAS) continue;
         all.removeAll(replacedAreas);
         all.add(candidate);
         changed = true;
      }
      if (!changed) return false;
      int[] values = new int[all.size() * 3];
      int offset = 0;
      for (NavigationSources.Area area : all) {
         values[offset++] = area.x;
         values[offset++] = area.z;
         values[offset++] = area.radius;
      }
      // Writes into a copy of the whole tag with a fresh payload, carrying Surface over only when
      // its atlas UUID is also present.
      NBTTagCompound tag = stack.func_77942_o() ? stack.func_77978_p().func_74737_b() : new NBTTagCompound();
      NBTTagCompound payload = new NBTTagCompound();
      payload.func_74768_a("Version", VERSION);
      payload.func_74768_a("Dimension", dimension);
      payload.func_74783_a("Circles", values);
      if (data(stack).func_150297_b("Surface", 11) && data(stack).func_186855_b("SurfaceAtlas")) {
         payload.func_74782_a("Surface", data(stack).func_74781_a("Surface").func_74737_b());
         payload.func_186854_a("SurfaceAtlas", data(stack).func_186857_a("SurfaceAtlas"));
      }
      tag.func_74782_a("NavigationAreas", payload);
      stack.func_77982_d(tag);
      return true;
   }

   static boolean hasSurface(ItemStack stack) {
      return data(stack).func_150297_b("Surface", 11);
   }

   static int[] surface(ItemStack stack, int dimension, NavigationSurface.Atlas atlas) {
      // Surface data applies only to the bound dimension and the same atlas identity.
      if (!bound(stack) || dimension(stack) != dimension || !data(stack).func_186855_b("SurfaceAtlas")
            || !atlas.identity().equals(data(stack).func_186857_a("SurfaceAtlas"))) return new int[0];
      return NavigationSurface.validAreas(data(stack).func_74759_k("Surface"));
   }

   static boolean recordSurface(ItemStack stack, int dimension, int[] values,
         NavigationSurface.Atlas atlas) {
      if (!bound(stack) || dimension(stack) != dimension || values.length == 0) return false;
      // This compound is the stack's own, so the writes below change the stack directly.
      NBTTagCompound saved = data(stack);
      if (saved.func_186855_b("SurfaceAtlas")
            && !atlas.identity().equals(saved.func_186857_a("SurfaceAtlas"))) return false;
      int[] before = saved.func_74759_k("Surface");
      int[] merged = NavigationSurface.mergeAreas(before, values);
      // Getting the same array reference back from mergeAreas is treated as no change.
      if (before == merged) return false;
      saved.func_74783_a("Surface", merged);
      saved.func_186854_a("SurfaceAtlas", atlas.identity());
      return true;
   }

   /** Copy of the module with the stored coordinates removed, keeping only the area count. */
   public static ItemStack summary(ItemStack stack) {
      ItemStack result = stack.func_77946_l();
      if (result.func_77942_o()) {
         NBTTagCompound tag = data(result);
         // The count is read before Circles is removed; SurfaceAtlasMost and SurfaceAtlasLeast are
         // the two halves of the UUID stored under SurfaceAtlas.
         int count = count(result);
         tag.func_82580_o("Circles");
         tag.func_82580_o("Surface");
         tag.func_82580_o("SurfaceAtlasMost");
         tag.func_82580_o("SurfaceAtlasLeast");
         tag.func_74768_a("AreaCount", count);
      }
      return result;
   }
}
