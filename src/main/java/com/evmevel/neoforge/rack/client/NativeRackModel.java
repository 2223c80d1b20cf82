/*
 * Builds the rack block model for one facing by loading named part models, rotating their quads
 * from south-facing into that facing, and assembling per-slot quad lists on demand. The data-aware
 * getQuads reads the block entity's visual data and picks or creates a housing variant. In that
 * variant the shell's housing faces carry a finish sprite and a power-port sprite. The variant
 * then returns the combined list for the slots' occupancy, visibility, kind and charge. Variants
 * share the rotated part arrays of the model they came from, and each keeps its own cache of
 * combined lists keyed by a base-42 slot-state number. Other methods hand out quads for moving
 * modules and batteries, with fill levels clamped to 0..36.
 */
package com.evmevel.neoforge.rack.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ports.client.NativePortClient;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.rack.BatteryChargeBar;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.rack.ModuleRackPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Wraps the baked model it was built from; both getQuads overloads are replaced, and every other
 * model property comes from the wrapped model.
 */
public final class NativeRackModel extends BakedModelWrapper<BakedModel> {
    private final List<BakedQuad> shell;
    /**
     * Stored as the 3D data value (0..5), so facing ^ 1 is the opposite side, as the variant
     * constructor uses.
     */
    private final int facing;
    /**
     * Indexed [slot][model]: 0 generic module, 1 autonavigation, 2..6 the five battery models, 7
     * autopilot; seated below uses the same layout.
     */
    private final List<BakedQuad>[][] modules;
    private final List<BakedQuad>[][] seated;
    /**
     * Indexed [slot][0 off, 1 on]; these quads are built fullbright.
     */
    private final List<BakedQuad>[][] indicators;
    private final List<BakedQuad>[] empty;
    /**
     * Indexed [slot][fill] with fill 0..36, one entry per clamped fill level.
     */
    private List<BakedQuad>[][] chargeBars;
    // Assembled quad lists per slot state, bounded by an approximate byte budget.
    private final LinkedHashMap<Integer, List<BakedQuad>> combinations = new LinkedHashMap<>();
    // Recently used housing variants, at most 16, kept in access order.
    private final LinkedHashMap<Integer, NativeRackModel> finishes
            = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Running total of the size estimates (64 plus 8 per quad) of every list held in combinations.
     */
    private int combinationBytes;
    /**
     * Keyed by slot * 37 + clamped fill, so it holds at most 4 * 37 = 148 entries.
     */
    private final Map<Integer, List<BakedQuad>> movingBatteries = new HashMap<>();

    /**
     * Every named part must be present in models, or part throws a NullPointerException whose
     * message is the part name.
     */
    public NativeRackModel(BakedModel original, Direction facing,
                           Map<ModelResourceLocation, BakedModel> models) {
        super(original);
        this.facing = facing.get3DDataValue();
        shell = part("shell", facing, models);
        modules = new List[4][8];
        seated = new List[4][8];
        indicators = new List[4][2];
        empty = new List[4];
        chargeBars = new List[4][37];
        for (int slot = 0; slot < 4; slot++) for (int fill = 0; fill <= 36; fill++)
            chargeBars[slot][fill] = NativeRackBatteryBar.quads(models, facing, slot, fill);
        for (int slot = 0; slot < 4; slot++) {
            // Five battery charge levels per slot, stored from index 2.
            for (int fill = 0; fill < 5; fill++) {
                // Battery fill 0..4 lands at indexes 2..6, after the generic and autonavigation
                // entries.
                modules[slot][fill + 2] = part("slot_battery_" + slot + "_" + fill, facing, models);
                seated[slot][fill + 2] = part("slot_seated_battery_" + slot + "_" + fill, facing, models);
            }
            modules[slot][0] = part("slot_" + slot, facing, models);
            modules[slot][1] = part("slot_autonavigation_" + slot, facing, models);
            modules[slot][7] = part("slot_autopilot_" + slot, facing, models);
            seated[slot][0] = part("slot_seated_" + slot, facing, models);
            seated[slot][1] = part("slot_seated_autonavigation_" + slot, facing, models);
            seated[slot][7] = part("slot_seated_autopilot_" + slot, facing, models);
            empty[slot] = part("slot_empty_" + slot, facing, models);
            // Indicators are baked fullbright so they stay lit regardless of world light.
            indicators[slot][0] = part("indicator_" + slot + "_off", facing, models, true);
            indicators[slot][1] = part("indicator_" + slot + "_on", facing, models, true);
        }
    }

    /**
     * Builds a housing variant: only shell is rebuilt, the part arrays are shared by reference,
     * and the combination caches start empty.
     */
    private NativeRackModel(NativeRackModel source, TextureAtlasSprite housing, boolean powerOut) {
        super(source.originalModel);
        facing = source.facing;
        TextureAtlasSprite port = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.parse("evmevel:blocks/resource_ports/power_" + (powerOut ? "out" : "in") + "_off"));
        ArrayList<BakedQuad> result = new ArrayList<>();
        // Housing quads facing opposite the rack get the power-port sprite and the rest get the
        // finish; for a NORTH rack (value 2) the side with value 3, SOUTH, gets the port. Other
        // quads are kept unchanged.
        for (BakedQuad quad : source.shell)
            result.add(housingFace(quad, facing)
                    ? NativePortClient.retextureQuad(quad, quad.getDirection().get3DDataValue() == (facing ^ 1) ? port : housing)
                    : quad);
        shell = List.copyOf(result);
        modules = source.modules;
        seated = source.seated;
        empty = source.empty;
        indicators = source.indicators;
        chargeBars = source.chargeBars;
    }

    /**
     * Takes the bounding box of the quad's four vertex positions and lets ModuleRackGeometry
     * decide whether it is a housing face. Vertex data that does not split into four vertices of
     * at least three ints counts as not housing.
     */
    private static boolean housingFace(BakedQuad quad, int facing) {
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        if (stride < 3 || data.length % 4 != 0) return false;
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            double x = Float.intBitsToFloat(data[offset]);
            double y = Float.intBitsToFloat(data[offset + 1]);
            double z = Float.intBitsToFloat(data[offset + 2]);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        return ModuleRackGeometry.housingFace(facing, quad.getDirection().get3DDataValue(),
                minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Returns a battery module model with its charge bar already inside it. */
    public synchronized List<BakedQuad> movingBattery(int slot, int fill) {
        // Example: slot 2 with fill 40 clamps to 36, giving key 2 * 37 + 36 = 110.
        int key = slot * 37 + Math.clamp(fill, 0, 36);
        List<BakedQuad> result = movingBatteries.get(key);
        if (result == null) {
            ArrayList<BakedQuad> combined = new ArrayList<>(modules[slot][2]);
            combined.addAll(bar(slot, fill));
            result = List.copyOf(combined);
            movingBatteries.put(key, result);
        }
        return result;
    }

    /** Returns the charge bar quads of a slot for a fill level clamped to 0..36. */
    public List<BakedQuad> bar(int slot, int fill) {
        return chargeBars[slot][Math.clamp(fill, 0, 36)];
    }

    /** Maps a module kind to its index in the module model arrays. */
    private static int moduleModel(int kind) {
        return switch (kind) {
            case 2 -> 1;  // autonavigation
            case 3 -> 2;  // battery
            case 4 -> 7;  // autopilot
            default -> 0;
        };
    }

    /**
     * A battery kind maps to index 2 with no charge bar; movingBattery is the variant that
     * includes the bar.
     */
    public List<BakedQuad> moving(int slot, int kind) {
        return modules[slot][moduleModel(kind)];
    }

    /**
     * Key example: finish -1 (the default housing texture) with power in gives 0, finish 5 with
     * power out gives 6 * 2 + 1 = 13. The map is access-ordered, so get refreshes an entry and the
     * eviction below drops the least recently used one, keeping at most 16 variants.
     */
    private synchronized NativeRackModel housing(int finish, boolean powerOut) {
        int key = (finish + 1) * 2 + (powerOut ? 1 : 0);
        NativeRackModel result = finishes.get(key);
        if (result != null) return result;
        TextureAtlasSprite housing = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.parse(finish < 0
                ? "evmevel:blocks/module_rack/housing" : ModernFinishCatalog.option(finish).texture()));
        result = new NativeRackModel(this, housing, powerOut);
        if (finishes.size() >= 16) finishes.remove(finishes.keySet().iterator().next());
        finishes.put(key, result);
        return result;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side,
                                    RandomSource random, ModelData data, RenderType renderType) {
        // All quads are returned under the null side, so culled-side requests get nothing.
        if (side != null) return List.of();
        var visual = data.get(NativeRackEntity.VISUAL);
        // Models without entity data show empty slots.
        if (visual == null) return combined(0, 0, 0, 0);
        // The variant, not this model, builds and caches the list, so each finish and power
        // direction has its own cache.
        return housing(visual.housing(), visual.powerOut()).combined(
                visual.occupied(), visual.kinds(), visual.visible(), visual.batteryLevels());
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return side == null ? shell : List.of();
    }

    /**
     * Synchronized because the cache map and its byte counter are read and updated together.
     */
    private synchronized List<BakedQuad> combined(int occupied, int kinds, int visible, int charge) {
        // Each of the four slots is one base-42 digit: empty, hidden, module,
        // autonavigation, 37 battery fill levels and autopilot.
        int key = 0, stride = 1;
        for (int slot = 0; slot < 4; slot++) {
            int mask = 1 << slot;
            int digit = (occupied & mask) == 0 ? 0 : (visible & mask) == 0 ? 1
                    : switch (ModuleRackPolicy.flightSlotKind(kinds, slot)) {
                        case 2 -> 3;
                        case 3 -> 4
                                + BatteryChargeBar.unpack(charge, slot);
                        case 4 -> 41;
                        default -> 2;
                    };
            key += digit * stride;
            // 42^4 = 3,111,696 still fits in an int. Example: slot 0 battery at fill 10 (digit
            // 14), slot 1 empty (0), slot 2 autopilot (41), slot 3 hidden (1) gives 14 + 41 * 1764
            // + 1 * 74088 = 146426.
            stride *= 42;
        }
        List<BakedQuad> cached = combinations.get(key);
        if (cached != null) return cached;
        ArrayList<BakedQuad> result = new ArrayList<>(shell);
        for (int slot = 0; slot < 4; slot++) {
            int mask = 1 << slot;
            boolean occupiedSlot = (occupied & mask) != 0;
            // Each slot's indicator is on exactly when the slot is occupied, even if the module is
            // hidden.
            result.addAll(indicators[slot][occupiedSlot ? 1 : 0]);
            // An empty slot adds its empty model, while an occupied but hidden slot adds only the
            // lit indicator.
            if (!occupiedSlot) result.addAll(empty[slot]);
            else if ((visible & mask) != 0) {
                int kind = ModuleRackPolicy.flightSlotKind(kinds, slot);
                result.addAll(seated[slot][moduleModel(kind)]);
                // Only batteries carry a charge bar, and bar clamps the unpacked level.
                if (kind == 3)
                    result.addAll(bar(slot, BatteryChargeBar.unpack(charge, slot)));
            }
        }
        cached = List.copyOf(result);
        // A rough per-list size: 64 for the list plus 8 per quad reference.
        int bytes = 64 + cached.size() * 8;
        // combinations uses insertion order, so this drops the earliest stored lists, not the
        // least used ones, until the new list fits in 64 KiB.
        while (combinationBytes + bytes > 64 * 1024 && !combinations.isEmpty()) {
            var oldest = combinations.entrySet().iterator();
            var entry = oldest.next();
            combinationBytes -= 64 + entry.getValue().size() * 8;
            oldest.remove();
        }
        // A list over the whole budget, more than 8184 quads, is returned without being stored.
        if (bytes <= 64 * 1024) {
            combinations.put(key, cached);
            combinationBytes += bytes;
        }
        return cached;
    }

    private static List<BakedQuad> part(String name, Direction facing,
                                        Map<ModelResourceLocation, BakedModel> models) {
        return part(name, facing, models, false);
    }

    /**
     * Gathers the unculled quads and each side's quads with a random seeded 0, so every call sees
     * the same quads. All of them are then rotated into one list that getQuads serves under the
     * null side.
     */
    private static List<BakedQuad> part(String name, Direction facing,
                                        Map<ModelResourceLocation, BakedModel> models, boolean fullbright) {
        BakedModel model = Objects.requireNonNull(models.get(
                ModelResourceLocation.standalone(NativeRackClient.model(name))), name);
        ArrayList<BakedQuad> source = new ArrayList<>();
        RandomSource random = RandomSource.create(0L);
        source.addAll(model.getQuads(null, null, random));
        for (Direction side : Direction.values())
            source.addAll(model.getQuads(null, side, random));
        ArrayList<BakedQuad> result = new ArrayList<>();
        for (BakedQuad quad : source) result.add(rotate(quad, facing, fullbright));
        return List.copyOf(result);
    }

    /**
     * x, y and z map a point of the south-facing model into the given facing. SOUTH is the
     * identity; for WEST the point (1, 0, 0) becomes (1 - 0, 0, 1) = (1, 0, 1).
     */
    private static double x(Direction direction, double x, double y, double z) {
        return switch (direction) {
            case NORTH -> 1.0 - x; case WEST -> 1.0 - z; case EAST -> z; default -> x;
        };
    }

    private static double y(Direction direction, double x, double y, double z) {
        return switch (direction) {
            case UP -> z; case DOWN -> 1.0 - z; default -> y;
        };
    }

    private static double z(Direction direction, double x, double y, double z) {
        return switch (direction) {
            case NORTH -> 1.0 - z; case WEST -> x; case EAST -> 1.0 - x; case UP -> 1.0 - y; case DOWN -> y; default -> z;
        };
    }

    /**
     * Needs at least eight ints per vertex, because int 6 holds the packed light and int 7 the
     * packed normal; the source quad's data is cloned, not changed.
     */
    static BakedQuad rotate(BakedQuad quad, Direction facing, boolean fullbright) {
        // Rotates positions and normals while keeping the other baked vertex data.
        int[] data = quad.getVertices().clone();
        int stride = data.length / 4;
        if (stride < 8 || data.length % 4 != 0)
            throw new IllegalArgumentException("Rack vertex format");
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            double x = Float.intBitsToFloat(data[offset]);
            double y = Float.intBitsToFloat(data[offset + 1]);
            double z = Float.intBitsToFloat(data[offset + 2]);
            data[offset] = Float.floatToRawIntBits((float) x(facing, x, y, z));
            data[offset + 1] = Float.floatToRawIntBits((float) y(facing, x, y, z));
            data[offset + 2] = Float.floatToRawIntBits((float) z(facing, x, y, z));

            // The normal is packed as three signed bytes x, y, z in the low bytes, each scaled by
            // 127.
            int packed = data[offset + 7];
            double normalX = ((byte) packed) / 127.0;
            double normalY = ((byte) (packed >>> 8)) / 127.0;
            double normalZ = ((byte) (packed >>> 16)) / 127.0;
            // The normal is shifted to the point 0.5 + n, mapped, and shifted back. For NORTH, (0,
            // 0, 1) becomes the point (0.5, 0.5, 1.5), which maps to (0.5, 0.5, -0.5), giving (0,
            // 0, -127).
            int rotatedX = (int) Math.round((x(facing, .5 + normalX, .5 + normalY, .5 + normalZ) - .5) * 127.0);
            int rotatedY = (int) Math.round((y(facing, .5 + normalX, .5 + normalY, .5 + normalZ) - .5) * 127.0);
            int rotatedZ = (int) Math.round((z(facing, .5 + normalX, .5 + normalY, .5 + normalZ) - .5) * 127.0);
            // The top byte of the normal int is kept as it was.
            data[offset + 7] = (packed & 0xff000000) | (rotatedX & 0xff)
                    | ((rotatedY & 0xff) << 8) | ((rotatedZ & 0xff) << 16);
            // 0x00f000f0 is the packed light value with block and sky light both at their maximum
            // of 15.
            if (fullbright) data[offset + 6] = 0x00f000f0;
        }
        // The quad's face direction is turned the same way as its vertices, and getNearest snaps
        // it back to a Direction.
        Direction face = quad.getDirection();
        Direction rotated = Direction.getNearest(
                (float) (x(facing, .5 + face.getStepX(), .5 + face.getStepY(), .5 + face.getStepZ()) - .5),
                (float) (y(facing, .5 + face.getStepX(), .5 + face.getStepY(), .5 + face.getStepZ()) - .5),
                (float) (z(facing, .5 + face.getStepX(), .5 + face.getStepY(), .5 + face.getStepZ()) - .5));
        // Fullbright quads also switch off shading and ambient occlusion so nothing darkens them.
        return new BakedQuad(data, quad.getTintIndex(), rotated, quad.getSprite(),
                !fullbright && quad.isShade(), !fullbright && quad.hasAmbientOcclusion());
    }
}
