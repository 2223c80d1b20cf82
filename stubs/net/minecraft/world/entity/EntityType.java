// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    /**
     * Every type here gets tracking range 5 and update interval 3. Minecraft sets its own values
     * for several of these types, such as items and pigs.
     */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", new EntityType<>(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, EntityDimensions.scalable(0.25F, 0.25F), "item"));
    public static final EntityType<net.minecraft.world.entity.animal.Pig> PIG = register("pig", new EntityType<>(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE, EntityDimensions.scalable(0.9F, 0.9F), "pig"));
    /**
     * COW builds a Pig here, while in Minecraft it builds a Cow.
     */
    public static final EntityType<net.minecraft.world.entity.animal.Pig> COW = register("cow", new EntityType<>(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE, EntityDimensions.scalable(0.9F, 1.4F), "cow"));
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand", new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, EntityDimensions.scalable(0.5F, 1.975F), "armor_stand"));
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> BOAT = register("boat", new EntityType<>(net.minecraft.world.entity.vehicle.Boat::new, MobCategory.MISC, EntityDimensions.scalable(1.375F, 0.5625F), "boat"));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", new EntityType<>(null, MobCategory.MISC, EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F), "player"));

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) { return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, id, type); }
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final String name;
    private final boolean summonable;
    private final int trackingRange, updateInterval;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, String name) { this(factory, category, dimensions, name, true, 5, 3); }
    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, String name, boolean summonable, int trackingRange, int updateInterval) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.name = name; this.summonable = summonable; this.trackingRange = trackingRange; this.updateInterval = updateInterval;
    }
    public static ResourceLocation getKey(EntityType<?> type) {
        ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // An unregistered type falls back to its own name here, with the minecraft namespace added
        // when the name has none. Minecraft's entity-type registry is defaulted and gives the
        // pig's key instead.
        return key != null ? key : ResourceLocation.parse(type.name == null ? "minecraft:unknown" : type.name.contains(":") ? type.name : "minecraft:" + type.name);
    }
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    public EntityDimensions getDimensions() { return dimensions; }
    public MobCategory getCategory() { return category; }
    public boolean canSummon() { return summonable; }
    public int clientTrackingRange() { return trackingRange; }
    public int updateInterval() { return updateInterval; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public String getDescriptionId() { return "entity." + getKey(this).toString().replace(':', '.'); }
    @Override public String toString() { return name == null ? "entity" : name; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean summonable = true;
        private int trackingRange = 5, updateInterval = 3;
        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eye) { dimensions = dimensions.withEyeHeight(eye); return this; }
        public Builder<T> noSummon() { summonable = false; return this; }
        public Builder<T> clientTrackingRange(int r) { trackingRange = r; return this; }
        public Builder<T> updateInterval(int i) { updateInterval = i; return this; }
        /**
         * Sets nothing here, while in Minecraft it makes the built type immune to fire.
         */
        public Builder<T> fireImmune() { return this; }
        public EntityType<T> build(String id) { return new EntityType<>(factory, category, dimensions, id, summonable, trackingRange, updateInterval); }
    }
}
