// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);
    public final FluidState defaultFluidState() { return defaultState; }
    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE; }
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, java.util.Set<String>> TAG_FILES = new java.util.HashMap<>();

    /** The vanilla water and lava tags hold the two forms of each; other tags are the fluids their data packs' tag files name. */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        String path = tag.location().getPath();
        // A water or lava tag of any namespace skips the tag files and holds only that fluid's two
        // forms, while Minecraft takes tags from data packs.
        if (path.equals("water") || path.equals("lava")) return path.equals("water") ? isSame(Fluids.WATER) : isSame(Fluids.LAVA);
        return members(tag.location()).contains(net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(this).toString());
    }

    /** The ids a fluid tag names: its files data/NAMESPACE/tags/fluid/PATH.json on the class path, merged in class path order. */
    private static synchronized java.util.Set<String> members(net.minecraft.resources.ResourceLocation tag) {
        java.util.Set<String> ids = TAG_FILES.get(tag);
        if (ids != null) return ids;
        ids = new java.util.HashSet<>();
        TAG_FILES.put(tag, ids);
        try {
            var files = Fluid.class.getClassLoader().getResources("data/" + tag.getNamespace() + "/tags/fluid/" + tag.getPath() + ".json");
            while (files.hasMoreElements()) {
                try (var in = new java.io.InputStreamReader(files.nextElement().openStream(), java.nio.charset.StandardCharsets.UTF_8)) {
                    var file = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
                    if (file.has("replace") && file.get("replace").getAsBoolean()) ids.clear();
                    for (var value : file.getAsJsonArray("values")) {
                        String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (id.startsWith("#")) ids.addAll(members(net.minecraft.resources.ResourceLocation.parse(id.substring(1))));
                        else ids.add(net.minecraft.resources.ResourceLocation.parse(id).toString());
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return ids;
    }
    /**
     * These bodies are defaults here; in Minecraft's Fluid the tick delay, bucket, source test,
     * amount and legacy block are abstract.
     */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return 5; }
    /** Scheduled fluid tick; this host does not spread fluids. */
    public void tick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, FluidState state) {}
    public Item getBucket() { return Items.AIR; }
    public boolean isSame(Fluid other) { return other == this; }
    public boolean isSource(FluidState state) { return false; }
    public int getAmount(FluidState state) { return state.amount(); }
    protected BlockState createLegacyBlock(FluidState state) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
}
