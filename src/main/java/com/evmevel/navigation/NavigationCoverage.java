/*
 * Answers whether an integer point lies inside any of a fixed set of circles given as (x, z,
 * radius) triples. The constructor spreads each circle over the 1024-block tiles its bounding box
 * touches. A tile wholly inside one circle is marked full; otherwise the circle's index is listed
 * there for exact testing. When the byte estimate would pass MAX_BYTES, the circle also joins a
 * fallback set that contains scans on every query after the tile check, and contains also updates
 * a one-tile lookup cache and two counters.
 */
package com.evmevel.navigation;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/** Immutable circle union whose mixed overlap tiles keep exact validation. */
public final class NavigationCoverage {
   public static final int TILE = 1024;
   public static final int MAX_BYTES = 1 << 20;
   private static final int OVERHEAD = 152;
   private static final int TILE_BYTES = 192;

   private final Map<Long, Bucket> tiles = new HashMap<Long, Bucket>();
   private final int[] circles;
   private final BitSet fallback;
   private int retained;
   private int hotX;
   private int hotZ;
   private boolean hotValid;
   private Bucket hot;

   public long exactTests;
   public long tileHits;

   private static final class Bucket {
      boolean full;
      int[] candidates = new int[2];
      int size;
   }

   public NavigationCoverage(int[] rawCircles) {
      if (rawCircles.length % 3 != 0) throw new IllegalArgumentException("Circle triples required");
      circles = rawCircles.clone();
      int count = rawCircles.length / 3;
      fallback = new BitSet(count);
      // Starting estimate, e.g. 3 circles: 152 + 9 * 4 + 1 * 8 = 196 bytes, with one 64-bit BitSet
      // word.
      retained = OVERHEAD + rawCircles.length * Integer.BYTES + ((count + 63) / 64) * Long.BYTES;
      for (int oldest = 0; oldest < count; oldest++) {
         int x = rawCircles[oldest * 3];
         int z = rawCircles[oldest * 3 + 1];
         int radius = rawCircles[oldest * 3 + 2];
         // Bounding coordinates by LIMIT and radius by 10000 keeps x - radius and x + radius
         // inside int range, so the floorDiv tile bounds cannot overflow.
         if (radius < 0 || Math.abs((long) x) > NavigationMap.LIMIT || Math.abs((long) z) > NavigationMap.LIMIT
               || radius > 10000) throw new IllegalArgumentException("Invalid coverage circle");
         // Example: circle (100, -50, 200) spans x tiles floorDiv(-100) = -1 to floorDiv(300) = 0
         // and z tiles -1 to 0, four tiles in all.
         int minX = Math.floorDiv(x - radius, TILE);
         int maxX = Math.floorDiv(x + radius, TILE);
         int minZ = Math.floorDiv(z - radius, TILE);
         int maxZ = Math.floorDiv(z + radius, TILE);
         boolean truncated = false;
         for (int tileX = minX; tileX <= maxX && !truncated; tileX++) {
            for (int tileZ = minZ; tileZ <= maxZ; tileZ++) {
               long key = key(tileX, tileZ);
               Bucket bucket = tiles.get(key);
               // A new tile that would break the budget stops this circle's spreading; tiles it
               // already joined keep it, and the fallback set keeps every other query exact.
               if (bucket == null && retained + TILE_BYTES > MAX_BYTES) {
                  truncated = true;
                  break;
               }
               if (bucket == null) {
                  bucket = new Bucket();
                  tiles.put(key, bucket);
                  retained += TILE_BYTES;
               }
               if (bucket.full) continue;
               int west = tileX * TILE;
               int south = tileZ * TILE;
               int east = west + TILE - 1;
               int north = south + TILE - 1;
               // A circle is convex, so covering all four corners covers every integer point of
               // the tile; the candidate list is then freed because the tile answers true
               // outright.
               if (NavigationMap.covers(west, south, x, z, radius) && NavigationMap.covers(east, south, x, z, radius)
                     && NavigationMap.covers(west, north, x, z, radius) && NavigationMap.covers(east, north, x, z, radius)) {
                  retained -= bucket.candidates.length * Integer.BYTES;
                  bucket.full = true;
                  bucket.candidates = new int[0];
                  bucket.size = 0;
               } else {
                  if (bucket.size == bucket.candidates.length) {
                     // Capacity doubles, 2 then 4 then 8, with each increase charged to retained.
                     int additional = Math.max(2, bucket.size);
                     if (retained + additional * Integer.BYTES > MAX_BYTES) {
                        truncated = true;
                        break;
                     }
                     bucket.candidates = Arrays.copyOf(bucket.candidates, bucket.size + additional);
                     retained += additional * Integer.BYTES;
                  }
                  bucket.candidates[bucket.size++] = oldest;
               }
            }
         }
         if (truncated) fallback.set(oldest);
      }
   }

   /**
    * Puts tileX in the high 32 bits and tileZ in the low 32; the mask stops a negative z from
    * spilling upward, so each pair gets a distinct key.
    */
   private static long key(int x, int z) {
      return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
   }

   private boolean exact(int oldest, int x, int z) {
      int centerX = circles[oldest * 3];
      int centerZ = circles[oldest * 3 + 1];
      int radius = circles[oldest * 3 + 2];
      // Bounding-box reject before the squared-distance test; only points inside the box count
      // toward exactTests.
      if (x < (long) centerX - radius || x > (long) centerX + radius
            || z < (long) centerZ - radius || z > (long) centerZ + radius) return false;
      exactTests++;
      return NavigationMap.covers(x, z, centerX, centerZ, radius);
   }

   public boolean contains(int x, int z) {
      int tileX = Math.floorDiv(x, TILE);
      int tileZ = Math.floorDiv(z, TILE);
      Bucket bucket;
      // Queries in the same tile reuse the last lookup, even a missing bucket; hotValid separates
      // that from the empty starting cache.
      if (hotValid && hotX == tileX && hotZ == tileZ) {
         bucket = hot;
      } else {
         bucket = tiles.get(key(tileX, tileZ));
         hotX = tileX;
         hotZ = tileZ;
         hot = bucket;
         hotValid = true;
      }
      if (bucket != null) {
         tileHits++;
         if (bucket.full) return true;
         for (int candidate = 0; candidate < bucket.size; candidate++) {
            if (exact(bucket.candidates[candidate], x, z)) return true;
         }
      }
      for (int oldest = fallback.nextSetBit(0); oldest >= 0; oldest = fallback.nextSetBit(oldest + 1)) {
         if (exact(oldest, x, z)) return true;
      }
      return false;
   }

   public int retainedBytes() {
      return retained;
   }
}
