// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityList {
    private static final Map<ResourceLocation, Class<? extends Entity>> BY_NAME = new LinkedHashMap<>();
    private static final Map<Class<? extends Entity>, ResourceLocation> BY_CLASS = new LinkedHashMap<>();
    static {
        // Only these eight vanilla entity types are registered at class load, so the name and
        // class lookups below give null for any other vanilla type, unlike Minecraft, which knows
        // every vanilla entity.
        register(new ResourceLocation("item"), net.minecraft.entity.item.EntityItem.class);
        register(new ResourceLocation("armor_stand"), net.minecraft.entity.item.EntityArmorStand.class);
        register(new ResourceLocation("painting"), net.minecraft.entity.item.EntityPainting.class);
        register(new ResourceLocation("item_frame"), net.minecraft.entity.item.EntityItemFrame.class);
        register(new ResourceLocation("boat"), net.minecraft.entity.item.EntityBoat.class);
        register(new ResourceLocation("hopper_minecart"), net.minecraft.entity.item.EntityMinecartHopper.class);
        register(new ResourceLocation("pig"), net.minecraft.entity.passive.EntityPig.class);
        register(new ResourceLocation("villager"), net.minecraft.entity.passive.EntityVillager.class);
    }
    /** Called for each entity type the host registers (vanilla ones above, mod ones through Forge's EntityRegistry). */
    public static synchronized void register(ResourceLocation name, Class<? extends Entity> type) { BY_NAME.put(name, type); BY_CLASS.put(type, name); }
    public static synchronized ResourceLocation func_191301_a(Entity entity) { return func_191306_a(entity.getClass()); }
    public static synchronized ResourceLocation func_191306_a(Class<? extends Entity> type) { return BY_CLASS.get(type); }
    public static synchronized Class<? extends Entity> func_192839_a(String name) { return BY_NAME.get(new ResourceLocation(name)); }
    public static Entity func_188429_b(ResourceLocation name, World world) {
        Class<? extends Entity> type;
        synchronized (EntityList.class) { type = BY_NAME.get(name); }
        if (type == null) return null;
        try { return type.getConstructor(World.class).newInstance(world); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Can't create entity " + name, e); }
    }
    public static Entity func_75615_a(NBTTagCompound tag, World world) {
        Entity e = func_188429_b(new ResourceLocation(tag.func_74779_i("id")), world);
        if (e != null) e.func_70020_e(tag);
        return e;
    }
}
