// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.common.SoundAction;

/** The physical properties of a fluid (light, density, temperature, viscosity, sounds). */
public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final String descriptionId;
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;
    private final Map<SoundAction, SoundEvent> sounds;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
        this.sounds = Map.copyOf(properties.sounds);
    }

    public int getLightLevel() { return lightLevel; }

    public int getLightLevel(FluidStack stack) { return lightLevel; }

    public int getDensity() { return density; }

    public int getDensity(FluidStack stack) { return density; }

    public int getTemperature() { return temperature; }

    public int getTemperature(FluidStack stack) { return temperature; }

    public int getViscosity() { return viscosity; }

    public int getViscosity(FluidStack stack) { return viscosity; }

    public boolean isLighterThanAir() { return density <= 0; }

    public boolean isAir() { return this == net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE; }

    public SoundEvent getSound(SoundAction action) { return sounds.get(action); }

    public SoundEvent getSound(FluidStack stack, SoundAction action) { return getSound(action); }

    public String getDescriptionId() { return descriptionId; }

    public String getDescriptionId(FluidStack stack) { return descriptionId; }

    public Component getDescription() { return Component.translatable(descriptionId); }

    public Component getDescription(FluidStack stack) { return Component.translatable(getDescriptionId(stack)); }

    @Override
    public String toString() { return "FluidType[" + descriptionId + "]"; }

    public static final class Properties {
        /**
         * Left unset, the key stays this fixed text; NeoForge instead derives one from the type's
         * registry name.
         */
        private String descriptionId = "fluid_type.unknown";
        private int lightLevel = 0;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;
        private final Map<SoundAction, SoundEvent> sounds = new HashMap<>();

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) { descriptionId = id; return this; }

        public Properties lightLevel(int v) { lightLevel = v; return this; }

        public Properties density(int v) { density = v; return this; }

        public Properties temperature(int v) { temperature = v; return this; }

        public Properties viscosity(int v) { viscosity = v; return this; }

        public Properties sound(SoundAction action, SoundEvent sound) { sounds.put(action, sound); return this; }
    }
}
