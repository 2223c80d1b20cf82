/*
 * Saves one surface Atlas per world and drives its filling. observe registers or refreshes a sweep
 * for a stationary chip and puts the world in the static ACTIVE map. The static tick then shares
 * one sample budget across the active worlds, runs each world's Scanner with sample as the color
 * source, marks the data for saving when the atlas revision moves, and drops worlds that have no
 * sweeps left. The saved data holds a version, the atlas identity and the serialized tiles.
 */
package com.evmevel.navigation;

import com.evmevel.appliance.ChipApplianceService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Per-world saved surface atlas, filled by radar sweeps of stationary chips.
 */
public final class NavigationSurfaceData extends WorldSavedData {
    /**
     * Package-visible, so other classes in this package read the atlas directly.
     */
    final NavigationSurface.Atlas atlas = new NavigationSurface.Atlas();
    private final NavigationSurface.Scanner scanner = new NavigationSurface.Scanner();
    /**
     * Shared by every block lookup in sample.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    /**
     * Worlds with live sweeps, in round-robin order; static, so an entry stays until tick or
     * unload removes it.
     */
    private static final Map<WorldServer, NavigationSurfaceData> ACTIVE = new LinkedHashMap<>();

    /** ARGB value for each map color byte. */
    private static final int[] COLORS = ChipApplianceService.palette();

    public NavigationSurfaceData(String name) {
        super(name);
    }

    static NavigationSurfaceData get(WorldServer world) {
        // Loads the saved instance from per-world storage; when none exists, a new one is
        // registered and marked for saving right away.
        NavigationSurfaceData data = (NavigationSurfaceData) world.getPerWorldStorage()
                .func_75742_a(NavigationSurfaceData.class, NavigationSurface.STORAGE);
        if (data == null) {
            data = new NavigationSurfaceData(NavigationSurface.STORAGE);
            world.getPerWorldStorage().func_75745_a(NavigationSurface.STORAGE, data);
            data.func_76185_a();
        }
        return data;
    }

    /**
     * Requests a sweep around the area while its stationary chip stays loaded,
     * formed, switched on and in activity 2.
     */
    void observe(WorldServer world, NavigationSources.Area area) {
        // Returns early for dimensions that the world provider check selects, for areas with no
        // stationary chip and for a zero radar radius.
        if (world.field_73011_w.func_177495_o() || area.stationary == null || area.radarRadius == 0) {
            return;
        }
        // Each call refreshes the request to expire 60 ticks later, so the sweep stops soon after
        // observe stops being called. The supplier captures world and area, and Scanner.tick
        // evaluates it again on every visit; a false result drops the sweep.
        this.scanner.request(area.x, area.z, area.radarRadius, world.func_82737_E(),
                () -> !area.stationary.func_145837_r()
                        && world.func_175668_a(area.stationary.func_174877_v(), false)
                        && world.func_175625_s(area.stationary.func_174877_v()) == area.stationary
                        && area.stationary.formed() && area.stationary.screenOn()
                        && area.stationary.activity() == 2);
        // putIfAbsent keeps the world's current place in the round-robin order.
        ACTIVE.putIfAbsent(world, this);
    }

    static int argb(int color) {
        // A color byte is a base index times 4 plus a shade, so values below 4 have base 0 and map
        // to 0, as do bases with no entry in the MapColor table; all other values index the
        // palette.
        return color < 4 || MapColor.field_76281_a[color >> 2] == null ? 0 : COLORS[color];
    }

    static void tick(long deadline) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // At most half a millisecond from now, whatever deadline the caller gives.
        deadline = Math.min(deadline, System.nanoTime() + 500000L);
        int budget = NavigationSurface.MAX_SAMPLES_PER_TICK;
        java.util.Map.Entry<WorldServer, NavigationSurfaceData> roll = null;
        Iterator<Map.Entry<WorldServer, NavigationSurfaceData>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext() && budget > 0 && System.nanoTime() < deadline) {
            Map.Entry<WorldServer, NavigationSurfaceData> entry = iterator.next();
            NavigationSurfaceData data = entry.getValue();
            WorldServer world = entry.getKey();
            long revision = data.atlas.revision();
            // The budget is shared: each world gets what earlier worlds left, minus the positions
            // its scanner visited.
            budget -= data.scanner.tick(data.atlas, world.func_82737_E(), budget, deadline,
                    (x, z) -> data.sample(world, x, z));
            // Marked for saving only when a cell color actually changed.
            if (data.atlas.revision() != revision) {
                data.func_76185_a();
            }
            if (!data.scanner.active()) {
                iterator.remove();
            } else if (roll == null) {
                /* The first world still active moves to the back so the others go first next tick. */
                roll = entry;
            }
        }
        // Reordering waits until after the loop so the map is not changed under the iterator;
        // removing and reinserting the entry moves it to the end of insertion order.
        if (roll != null) {
            WorldServer world = roll.getKey();
            ACTIVE.put(world, ACTIVE.remove(world));
        }
    }

    static void unload(World world) {
        // Only drops the world from the active set; its sweeps stay in this data's scanner.
        ACTIVE.remove(world);
    }

    /**
     * Map color of the highest non-air block within 24 blocks below the height
     * map, shaded by water depth or by the slope towards the northern
     * neighbour; unknown when the chunk is not loaded.
     */
    private int sample(WorldServer world, int x, int z) {
        // A null or empty chunk yields UNKNOWN.
        Chunk chunk = world.func_72863_F().func_186026_b(x >> 4, z >> 4);
        if (chunk == null || chunk.func_76621_g()) {
            return NavigationSurface.UNKNOWN;
        }
        // The scan runs from the height map value, capped at 255, down to 24 blocks below it and
        // never under 0: height 70 scans y 70 down to 46.
        int floor = Math.max(0, Math.min(255, chunk.func_76611_b(x & 15, z & 15)) - 24);
        for (int y = Math.min(255, chunk.func_76611_b(x & 15, z & 15)); y >= floor; y--) {
            this.probe.func_181079_c(x, y, z);
            IBlockState state = chunk.func_177435_g(this.probe);
            MapColor color;
            try {
                /* A block that throws while reporting its color leaves the column unknown. */
                ResourceLocation key = state.func_177230_c().getRegistryName();
                // Blocks in the minecraft namespace use the state's position-aware map color, and
                // all other blocks use their material's color.
                color = key != null && "minecraft".equals(key.func_110624_b())
                        ? state.func_185909_g(world, this.probe)
                        : state.func_185904_a().func_151565_r();
            } catch (RuntimeException exception) {
                return NavigationSurface.UNKNOWN;
            }
            // Air-colored blocks are skipped, so the scan continues downward.
            if (color == MapColor.field_151660_b) {
                continue;
            }
            /* Water shades by the liquid depth below it, everything else by slope. */
            int brightness = 1;
            if (color == MapColor.field_151662_n) {
                int depth = 0;
                // Counts liquid blocks directly under the water surface, at most 8 and never below
                // y 0; depth 1 gives shade 2, depth 3 gives 1 and depth 6 gives 0.
                while (depth < 8 && y - depth > 0
                        && chunk.func_177435_g(this.probe.func_181079_c(x, y - depth - 1, z)).func_185904_a().func_76224_d()) {
                    depth++;
                }
                brightness = depth < 2
                        ? 2
                        : depth > 5
                        ? 0 : 1;
            } else if ((z & 15) != 0) {
                int northY = chunk.func_76611_b(x & 15, (z - 1) & 15);
                // Example: y 70 with a northern height of 68 gives slope 3 and the bright shade 2.
                int slope = y + 1 - northY;
                brightness = slope > 1
                        ? 2
                        : slope < 0
                        ? 0 : 1;
            }
            // Base color index times 4 plus the shade, the layout that argb decodes.
            return color.field_76290_q * 4 + brightness;
        }
        return NavigationSurface.UNKNOWN;
    }

    @Override
    public void func_76184_a(NBTTagCompound compound) {
        // Data written with any other version is ignored, which leaves the atlas empty with a
        // fresh identity.
        if (compound.func_74762_e("Version") != 1) {
            return;
        }
        if (compound.func_186855_b("Atlas")) {
            this.atlas.setIdentity(compound.func_186857_a("Atlas"));
        }
        this.atlas.restore(compound.func_74770_j("Tiles"));
    }

    @Override
    public NBTTagCompound func_189551_b(NBTTagCompound compound) {
        compound.func_74768_a("Version", 1);
        compound.func_186854_a("Atlas", this.atlas.identity());
        compound.func_74773_a("Tiles", this.atlas.serialize());
        return compound;
    }
}
