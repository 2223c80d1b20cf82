/*
 * Consumes right-clicks on blocks at high priority when the player passes the func_70093_af check
 * and the chosen hand holds an ItemProgrammableArmor, then passes the block position, face and hit
 * vector to ArmorTextureSampler.sample when the world's field_72995_K flag is set.
 */
package com.evmevel.items;

import com.evmevel.client.ArmorTextureSampler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class ArmorTextureSampling
{
    private ArmorTextureSampling() { }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlock(PlayerInteractEvent.RightClickBlock event)
    {
        EntityPlayer player = event.getEntityPlayer();
        if (!player.func_70093_af()) return;
        EnumHand hand = event.getHand();
        // With the CONFIGURIZER in the main hand and armor in the off hand, the off hand is used,
        // so the click still samples for that armor.
        if (hand == EnumHand.MAIN_HAND && player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
                && player.func_184592_cb().func_77973_b() instanceof ItemProgrammableArmor) hand = EnumHand.OFF_HAND;
        if (!(player.func_184586_b(hand).func_77973_b() instanceof ItemProgrammableArmor)) return;
        // The click is cancelled with SUCCESS on both sides, even where no sampling happens.
        event.setCanceled(true);
        event.setCancellationResult(EnumActionResult.SUCCESS);
        if (event.getWorld().field_72995_K)
            ArmorTextureSampler.sample(player, hand, event.getPos(), event.getFace(), event.getHitVec());
    }
}
