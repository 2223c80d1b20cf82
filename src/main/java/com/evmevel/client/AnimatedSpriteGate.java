/*
 * Pauses animated textures in the block atlas whose owning payload is not in view, and restores
 * them once it is. Every 20 client ticks the scan gathers the present payloads from designs
 * reported through rendered() since the last scan plus constructor and programmer tiles in the
 * client world, then moves matching sprites between the atlas's animated list, reached by
 * reflection, and PAUSED. A texture restitch empties PAUSED because the atlas then holds new
 * sprite objects.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.tiles.TileEntityConstructor;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(value = Side.CLIENT, modid = "evmevel")
public final class AnimatedSpriteGate {

    /**
     * Setting the system property evmevel.animationGateOff disables pausing from startup.
     */
    static volatile boolean enabled = !Boolean.getBoolean("evmevel.animationGateOff");

    static final String PROGRAMMER = "data_chip_programmer";

    /**
     * Each row maps a sprite name prefix to its payload id; owner() takes the first row whose
     * prefix matches.
     */
    private static final String[][] OWNERS = {
            { "evmevel:blocks/radar/survey_dish_", "standalone_dish" },
            { "evmevel:blocks/radar/sentinel_array_", "standalone_antenna" },
            { "evmevel:blocks/oculus_drive/pinnacle_", "oculus_drive" },
            { "evmevel:blocks/navigation_computer_core/seyr_", "seyr_navigation_computer" },
            { "evmevel:blocks/navigation_computer_core/paladyne_", "paladyne_navigation_computer" },
            { "evmevel:blocks/longburn_drive/maxwell_bell_heat", "longburn_drive" },
            { "evmevel:blocks/data_chip_programmer/programmer_writing", PROGRAMMER }
    };

    private static final int SCAN_TICKS = 20;

    /**
     * Keyed by identity, since the animated list holds these exact sprite objects; the value is
     * the payload that must appear before the sprite goes back.
     */
    private static final Map<TextureAtlasSprite, String> PAUSED = new IdentityHashMap<>();
    private static final Set<String> RENDERED_PAYLOADS = new HashSet<>();
    private static Field animated;
    private static boolean unavailable;
    private static int ticks;

    private AnimatedSpriteGate() {
    }

    static String owner(String spriteName) {
        for (String[] owner : OWNERS) {
            if (spriteName.startsWith(owner[0])) return owner[1];
        }
        return null;
    }

    public static void rendered(TileEntity tile, String design) {
        // Tiles in the client's own world are skipped here, as the tick scan reads that world's
        // tile list itself.
        if (!enabled || tile.func_145831_w() == Minecraft.func_71410_x().field_71441_e) return;
        RENDERED_PAYLOADS.add(design);
    }

    @SubscribeEvent
    public static void stitching(TextureStitchEvent.Pre e) {
        if (e.getMap() == Minecraft.func_71410_x().func_147117_R()) PAUSED.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs at the end of every 20th client tick, and never again once reflection has failed.
        if (e.phase != TickEvent.Phase.END || unavailable || ++ticks % SCAN_TICKS != 0) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        List<TextureAtlasSprite> sprites = sprites(minecraft.func_147117_R());
        if (sprites == null) return;

        // Reports are consumed on each scan, so a design drawn only before the previous scan no
        // longer counts.
        Set<String> present = new HashSet<>(RENDERED_PAYLOADS);
        RENDERED_PAYLOADS.clear();
        // With the gate off, no world loaded or a screen open, every paused sprite goes back and
        // nothing new is paused.
        boolean unrestricted = !enabled || minecraft.field_71441_e == null
                || minecraft.field_71462_r != null;
        if (!unrestricted) {
            for (TileEntity tile : minecraft.field_71441_e.field_147482_g) {
                if (tile instanceof TileEntityConstructor) {
                    BlockConstructorCore core = ((TileEntityConstructor) tile).core();
                    if (core != null) present.add(core.design);
                } else if (tile instanceof ProgrammerTile) {
                    present.add(PROGRAMMER);
                }
            }
        }

        // Restoring comes before pausing, so a sprite whose payload is present is back in the live
        // list before that list is filtered.
        Iterator<Map.Entry<TextureAtlasSprite, String>> paused = PAUSED.entrySet().iterator();
        while (paused.hasNext()) {
            Map.Entry<TextureAtlasSprite, String> entry = paused.next();
            if (unrestricted || present.contains(entry.getValue())) {
                sprites.add(entry.getKey());
                paused.remove();
            }
        }
        if (unrestricted) return;

        Iterator<TextureAtlasSprite> live = sprites.iterator();
        while (live.hasNext()) {
            TextureAtlasSprite sprite = live.next();
            String payload = owner(sprite.func_94215_i());
            // Sprites without an owner row are never paused.
            if (payload != null && !present.contains(payload)) {
                PAUSED.put(sprite, payload);
                live.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<TextureAtlasSprite> sprites(TextureMap map) {
        try {
            // The field is looked up once under either of its two names and reused; any failure
            // marks the gate unavailable, so the warning is logged only once.
            if (animated == null) {
                animated = ReflectionHelper.findField(TextureMap.class,
                        "listAnimatedSprites", "field_94258_i");
            }
            return (List<TextureAtlasSprite>) animated.get(map);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            unavailable = true;
            EvmeVel.logger.warn("Animated sprite pausing unavailable", failure);
            return null;
        }
    }

    static int paused() {
        return PAUSED.size();
    }
}
