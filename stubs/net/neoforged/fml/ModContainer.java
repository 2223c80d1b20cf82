// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.fml;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

/** A loaded mod: its id, its own event bus (which carries the IModBusEvent events) and its instance. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private Object instance;

    public ModContainer(String modId) {
        this.modId = modId;
        this.eventBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
    }

    public String getModId() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    public Object getInstance() { return instance; }

    /** Makes the container of a @Mod class and constructs the mod as FML does (its constructor may take the bus, the container, the side). */
    public static ModContainer construct(Class<?> modClass) throws ReflectiveOperationException {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod");
        ModContainer container = new ModContainer(mod.value());
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) throw new IllegalArgumentException(modClass + " must have exactly one public constructor");
        Constructor<?> constructor = constructors[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
            if (type == IEventBus.class) return container.eventBus;
            if (type == ModContainer.class) return container;
            // This stub accepts only these three parameter types, unlike NeoForge, which also
            // accepts an FMLModContainer parameter.
            if (type == Dist.class) return FMLEnvironment.dist;
            throw new IllegalArgumentException("Unsupported mod constructor parameter " + type);
        }).toArray();
        container.instance = constructor.newInstance(args);
        return container;
    }

    /** Registers an @EventBusSubscriber class on the bus it names (the mod bus or the game bus), if it is meant for this side. */
    public boolean subscribe(Class<?> subscriber) {
        EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
        if (annotation == null) return false;
        // This stub lets an empty modid match any container, unlike NeoForge, where an empty modid
        // stands for the mod whose file holds the class.
        if (!annotation.modid().isEmpty() && !annotation.modid().equals(modId)) return false;
        if (!Arrays.asList(annotation.value()).contains(FMLEnvironment.dist)) return false;
        (annotation.bus() == EventBusSubscriber.Bus.MOD ? eventBus : NeoForge.EVENT_BUS).register(subscriber);
        return true;
    }
}
