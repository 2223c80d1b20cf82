/*
 * Renders documentation animations of token readers frame by frame from saved tile data. For each
 * token kind and behaviour it copies a slot's saved NBT, rewrites the insert state for the frame's
 * age through the inserted helper, builds a throwaway tile from that tag and renders it. The door
 * animations instead load each frame's tag into the world's door tile and animate its opening, so
 * the saved tag is restored afterward.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.tiles.TileEntityTokenSlot;

import java.io.File;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

final class SecurityAnimationDocumentation {
    /**
     * Age counts frames since insertion: negative means no token yet, and a returning token
     * carries a return UUID for ages 0 to 19 and is gone from 20. For example age 10 with now 500
     * gives insert start 490 and pulse until 501.
     */
    private static void inserted(NBTTagCompound tag, ItemStack token, int age,
                                 boolean returning, long now) {
        tag.func_74757_a("AnyToken", false);
        tag.func_74768_a("AllowedTokens", 8);
        tag.func_74768_a("TokenBehavior", returning ? 3 : 0);
        tag.func_74772_a("TokenInsertStarted", now - age);
        if (age < 0 || returning && age >= 20) {
            tag.func_82580_o("InsertedToken");
        } else {
            tag.func_74782_a("InsertedToken", token.func_77955_b(new NBTTagCompound()));
        }
        if (returning && age >= 0 && age < 20) {
            tag.func_186854_a("TokenReturnTo",
                    UUID.fromString("8afda66c-e56d-4c52-906b-273a2b853c3b"));
        } else {
            // Removes both halves the UUID write stores, so a copied tag cannot keep an earlier
            // return target.
            tag.func_82580_o("TokenReturnToMost");
            tag.func_82580_o("TokenReturnToLeast");
        }
        tag.func_74772_a("TokenPulseUntil", age >= 8 && age < 28 ? now + 1 : 0);
    }

    static void run(Minecraft mc, File output) throws Exception {
        for (boolean chip : new boolean[] { false, true }) {
            for (boolean returning : new boolean[] { false, true }) {
                TileEntityTokenSlot source = (TileEntityTokenSlot) mc.field_71441_e.func_175625_s(
                        new BlockPos(270, chip ? 34 : 32, 142));
                NBTTagCompound saved = source.func_189515_b(new NBTTagCompound());
                DocumentationRenderCapture.capture(output,
                        (chip ? "chip" : "card") + (returning ? "-return-pulse" : "-stay-inserted"),
                        64, 0.9, 15, 155, 0.5, 0.65, 0.5, frame -> {
                    // The first 8 frames show the empty slot; frame 8 is age 0.
                    int age = frame < 8 ? -1 : frame - 8;
                    NBTTagCompound data = saved.func_74737_b();
                    inserted(data, new ItemStack(chip ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD,
                            1, 3), age, returning, mc.field_71441_e.func_82737_E());
                    // Stay-inserted variants take the token out at frame 52 to show removal.
                    if (!returning && frame >= 52) data.func_82580_o("InsertedToken");
                    // A fresh tile is built from the copy each frame, leaving the world's slot
                    // tile unchanged.
                    TileEntityTokenSlot slot = (TileEntityTokenSlot) TileEntity.func_190200_a(
                            mc.field_71441_e, data);
                    slot.func_145834_a(mc.field_71441_e);
                    TETokenSlot.frame(chip, EnumFacing.NORTH);
                    new TETokenSlot().func_192841_a(slot, 0.0, 0.0, 0.0, 0f, -1, 1f);
                });
            }
        }
        TileEntitySpaceDoor tile = (TileEntitySpaceDoor) mc.field_71441_e.func_175625_s(
                new BlockPos(298, 33, 142));
        NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
        // Door frames load into the world tile itself, so finally restores the saved tag even if a
        // capture throws.
        try {
            for (boolean returning : new boolean[] { false, true }) {
                DocumentationRenderCapture.capture(output,
                        "door-security-" + (returning ? "pulse-return" : "stay-inserted"),
                        returning ? 150 : 90, 1.9, 14, 155, 0.5, 0.95, 0.5, frame -> {
                    int age = frame < 8 ? -1 : frame - 8;
                    NBTTagCompound data = saved.func_74737_b();
                    // Mode 1 for returning and 2 for stay-inserted; the reader sub-tag is edited
                    // and written back.
                    data.func_74768_a("DoorSecurityMode", returning ? 1 : 2);
                    NBTTagCompound reader = data.func_74775_l("DoorKeyReader");
                    inserted(reader, new ItemStack(ModItems.ACCESS_CARD, 1, 3), age,
                            returning, mc.field_71441_e.func_82737_E());
                    // The card stays until frame 116 when returning and 56 otherwise; a returning
                    // pulse covers frames 16 up to that point, replacing the helper's age window.
                    int close = returning ? 116 : 56;
                    if (returning) reader.func_74772_a("TokenPulseUntil",
                            frame >= 16 && frame < close
                                    ? mc.field_71441_e.func_82737_E() + 1 : 0L);
                    if (!returning && frame >= close) reader.func_82580_o("InsertedToken");
                    data.func_74782_a("DoorKeyReader", reader);
                    tile.func_145839_a(data);
                    // The door opens over frames 16 to 25 and closes over nine frames from close:
                    // frame 20 gives 4/9, about 0.44, and with close 56 frame 60 gives 5/9, about
                    // 0.56.
                    float open = (float) Math.max(0, Math.min(1, (frame - 16) / 9.0));
                    if (frame >= close) open = (float) Math.max(0, 1 - (frame - close) / 9.0);
                    TESlidingDoor.renderSpaceDoor(tile,
                            mc.field_71441_e.func_180495_p(tile.func_174877_v()),
                            EnumFacing.SOUTH, open, 0.0, 0.0, 0.0);
                });
            }
        } finally {
            tile.func_145839_a(saved);
        }
    }
}
