/*
 * Maps integer material choices to block states and back, once block and item registration is
 * finished, and caches the result for the rest of the run. Legacy alias states go in first. Then
 * every registered block's flattened name claims an ID for its default state. Last, each
 * non-default state of minecraft-namespace blocks claims an ID built from its sorted properties.
 * An ID claimed twice is refused and logged rather than guessed, and sampleItem reads the cached
 * Snapshot to give item stacks a choice.
 */
package com.evmevel.neoforge;

import com.evmevel.tiles.CustomMaterialIdentity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.LoggerFactory;

/**
 * Finalized native-game projection of the Vandor material registry.
 * Legacy vanilla aliases are installed first, every other finalized block is sampled second, and
 * explicit vanilla block states are sampled last.
 */
public final class NativeMaterialRegistry {
    /**
     * states maps each accepted ID to its state; samples and stateSamples are the reverse lookups
     * for blocks and explicit states; ambiguous and ambiguousStates hold what was refused.
     */
    public record Snapshot(Map<Integer, BlockState> states, Map<Block, Integer> samples,
            Set<Integer> ambiguous, Set<Integer> reservedLegacyIds,
            Map<BlockState, Integer> stateSamples, Set<BlockState> ambiguousStates) {}

    private static Snapshot registry;
    /**
     * Volatile because it is set by work enqueued during common setup and read by snapshot()
     * callers on other threads.
     */
    private static volatile boolean finalized;

    public static void commonSetup(FMLCommonSetupEvent event) {
        // The flag only flips when the enqueued work runs, so snapshot() throws for any call made
        // before then.
        event.enqueueWork(() -> finalized = true);
    }

    public static synchronized Snapshot snapshot() {
        if (!finalized) {
            throw new IllegalStateException("Sampled material snapshot requested before block/item registration finalized");
        }
        if (registry != null) return registry;
        // Fails fast when either registry lacks the programmable entry, because whatever is built
        // here is cached and never rebuilt.
        if (!BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(
                "evmevel:programmable_block"))
                || !BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(
                        "evmevel:programmable_block"))) {
            throw new IllegalStateException("Native programmable block/item absent at finalized registry boundary");
        }
        // Legacy aliases whose block is known on this version are installed first.
        LegacyVanillaMaterialAliases aliases = new LegacyVanillaMaterialAliases();
        HashMap<Integer, BlockState> states = new HashMap<>();
        for (int choice : aliases.choices()) {
            CompoundTag state = aliases.state(choice);
            ResourceLocation name = net.minecraft.resources.ResourceLocation.tryParse(
                    state.getString("Name"));
            // Aliases naming a block this game does not register get no state, although their
            // choice still counts as reserved below.
            if (name != null && BuiltInRegistries.BLOCK.containsKey(name)) {
                states.put(choice, NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), state));
            }
        }
        HashMap<Block, Integer> samples = new HashMap<>();
        HashMap<Integer, Block> owners = new HashMap<>();
        HashSet<Integer> ambiguous = new HashSet<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            String name = BuiltInRegistries.BLOCK.getKey(block).toString();
            int choice = CustomMaterialIdentity.flattenedBlockIdentifier(name);
            // A block ID landing on a reserved legacy choice is refused, so the alias state
            // installed above is never overwritten by a default state.
            if (aliases.reservedChoices().contains(choice)) {
                ambiguous.add(choice);
                continue;
            }
            // Example: blocks A and B both flatten to 42. A is sampled as 42, then B finds A as
            // owner, so 42 turns ambiguous and A's sample and state are withdrawn. Neither block
            // maps to 42, and a third block with 42 takes the same branch.
            Block previous = owners.putIfAbsent(choice, block);
            if (previous != null) {
                ambiguous.add(choice);
                samples.remove(previous);
                states.remove(choice);
                continue;
            }
            if (ambiguous.contains(choice)) continue;
            samples.put(block, choice);
            states.put(choice, block.defaultBlockState());
        }
        // Reserved IDs never entered owners, so for them only the state matters, and that legacy
        // state is kept.
        for (int choice : ambiguous) {
            Block owner = owners.get(choice);
            if (owner != null) samples.remove(owner);
            // States of reserved legacy IDs are kept.
            if (!aliases.reservedChoices().contains(choice)) states.remove(choice);
        }
        if (!ambiguous.isEmpty()) {
            LoggerFactory.getLogger(NativeMaterialRegistry.class).warn(
                    "Refusing {} ambiguous new sampled material IDs; existing saved aliases remain unchanged",
                    ambiguous.size());
        }
        // ExplicitStates writes into this same states map and treats every ID already used,
        // reserved or refused as off limits.
        ExplicitStates explicit = new ExplicitStates(states, samples, aliases.reservedChoices(), ambiguous);
        for (Block block : BuiltInRegistries.BLOCK) {
            String name = BuiltInRegistries.BLOCK.getKey(block).toString();
            // Other namespaces are represented by their default state alone.
            if (!name.startsWith("minecraft:")) continue;
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                if (state == block.defaultBlockState()) continue;
                // A TreeMap orders properties by name, so the flattened identifier does not depend
                // on the order in which properties are declared.
                TreeMap<String, String> properties = new TreeMap<>();
                for (Property<?> property : state.getProperties()) {
                    properties.put(property.getName(), propertyValue(state, property));
                }
                explicit.add(state, CustomMaterialIdentity.flattenedStateIdentifier(name, properties));
            }
        }
        if (!explicit.ambiguous.isEmpty()) {
            LoggerFactory.getLogger(NativeMaterialRegistry.class).warn(
                    "Refusing {} ambiguous explicit-state material samples; prior saved identities remain unchanged",
                    explicit.ambiguous.size());
        }
        // Immutable copies are published so callers cannot alter the cached registry.
        return registry = new Snapshot(
                Map.copyOf(states), Map.copyOf(samples), Set.copyOf(ambiguous),
                aliases.reservedChoices(), Map.copyOf(explicit.samples), Set.copyOf(explicit.ambiguous));
    }

    /**
     * Binding the wildcard to T lets the property render its own value as its serialized name.
     */
    private static <T extends Comparable<T>> String propertyValue(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * Adds per-state samples on top of the default-block pass; an ID goes to the first state
     * claiming it and is withdrawn if a different state claims it later.
     */
    static final class ExplicitStates {
        final Map<Integer, BlockState> states;
        final Map<BlockState, Integer> samples = new HashMap<>();
        final Set<BlockState> ambiguous = new HashSet<>();
        private final Set<Integer> protectedIds = new HashSet<>();
        private final Set<Integer> collisions = new HashSet<>();
        private final Map<Integer, BlockState> owners = new HashMap<>();

        ExplicitStates(Map<Integer, BlockState> states, Map<Block, Integer> defaults,
                Set<Integer> reserved, Set<Integer> priorAmbiguous) {
            this.states = states;
            protectedIds.addAll(states.keySet());
            protectedIds.addAll(reserved);
            protectedIds.addAll(priorAmbiguous);
            // Seeding with default states makes stateSamples cover sampled blocks as well as
            // explicit states.
            defaults.forEach((block, id) -> samples.put(block.defaultBlockState(), id));
        }

        void add(BlockState state, int id) {
            // A state hitting an already collided ID is refused at once, so an ID claimed by three
            // states leaves all three ambiguous.
            if (protectedIds.contains(id) || collisions.contains(id)) {
                ambiguous.add(state);
                return;
            }
            BlockState previous = owners.putIfAbsent(id, state);
            if (previous != null && previous != state) {
                collisions.add(id);
                ambiguous.add(previous);
                ambiguous.add(state);
                samples.remove(previous);
                states.remove(id);
                return;
            }
            samples.put(state, id);
            states.put(id, state);
        }
    }

    /** Returns the material choice of an item stack, or -1 when it has none. */
    public static int sampleItem(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) return -1;
        // These items carry their material in saved block entity data rather than in their block,
        // so the choice comes from housingTexture; a stack with no data yields 0.
        if (stack.is(EvmeVelBootstrap.PROGRAMMABLE_ITEM.get())
                || stack.is(EvmeVelBootstrap.TRIGGER_ITEM.get())) {
            CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (data == null) data = stack.get(DataComponents.CUSTOM_DATA);
            if (data == null) return 0;
            CompoundTag tag = data.getUnsafe();
            // Both layouts are accepted: fields stored directly, or nested under BlockEntityTag.
            if (tag.contains("BlockEntityTag", Tag.TAG_COMPOUND)) {
                tag = tag.getCompound("BlockEntityTag");
            }
            return ModernFinishCatalog.storedChoice(tag.getInt("housingTexture"));
        }
        // Refused or unsampled blocks give -1; this throws if called before setup finishes.
        return snapshot().samples().getOrDefault(blockItem.getBlock(), -1);
    }

    private NativeMaterialRegistry() {}
}
