/*
 * A self-check. For each of 5 styles, 3 heights and 8 angles (120 combinations), it saves a fresh
 * chair tile to a tag, loads a second tile from that tag, and requires the settings and the seat
 * height to match. It then checks the setters' clamping and the defaults read from a sparse save.
 * Any failure throws IllegalStateException with a "chair:" prefix, and success prints one line.
 */
package com.evmevel.client;

import com.evmevel.persistence.ChairSettings;
import com.evmevel.tiles.TileEntityProgrammableChair;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/**
 * Chair settings on a detached tile: every style, height and angle survives a save and a load,
 * out-of-range values are held to the saved range, and a save without a height reads as the
 * default height.
 */
final class ChairRuntimeChecks {
    private ChairRuntimeChecks() {}

    static void run(World world, EntityPlayerMP player) {
        for (int style = 0; style <= 4; style++) for (int height = 0; height <= 2; height++)
            for (int angle = 0; angle <= 7; angle++) {
                TileEntityProgrammableChair chair = new TileEntityProgrammableChair();
                chair.setStyle(style); chair.setHeight(height); chair.setAngle(angle);
                TileEntityProgrammableChair loaded = new TileEntityProgrammableChair();
                loaded.func_145839_a(chair.func_189515_b(new NBTTagCompound()));
                require(loaded.getStyle() == style && loaded.getHeight() == height && loaded.getAngle() == angle,
                        "settings round trip " + style + "/" + height + "/" + angle);
                require(loaded.seatHeight() == ChairSettings.cushion(style, height), "cushion height " + style + "/" + height);
            }
        TileEntityProgrammableChair chair = new TileEntityProgrammableChair();
        // 9, -3 and 12 each lie outside their range, so the setters must clamp to the nearest end:
        // style 4, height 0, angle 7.
        chair.setStyle(9); chair.setHeight(-3); chair.setAngle(12);
        require(chair.getStyle() == 4 && chair.getHeight() == 0 && chair.getAngle() == 7, "settings held to range");
        NBTTagCompound old = new NBTTagCompound();
        old.func_74768_a(ChairSettings.STYLE, 2);
        // The same tile is loaded from a tag holding only a style. Height and angle must therefore
        // be reset by the load, not left at the clamped 0 and 7.
        chair.func_145839_a(old);
        require(chair.getHeight() == 1 && chair.getAngle() == 0, "save without height or angle reads defaults");
        System.out.println("[evmevel][reprolab] chair-settings PASS round-trip range defaults");
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("chair: " + message);
    }
}
