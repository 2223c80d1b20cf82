/*
 * Item side of the Duplifier. onItemUseFirst copies on a sneaking click and pastes otherwise,
 * acting only on the server, and the use in the air clears the copy or opens the option dialog.
 * The copy lives in the stack's tag under SETTINGS with SOURCE beside it; hasCopy gates every
 * paste, and pasting always goes through DuplifierConnectedApply, which chooses single or
 * connected mode.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.GuiHandler;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Copy/paste tool for block settings: a sneaking click copies, a click pastes the options the
 * tool's mask selects (over the connected blocks of the same kind when the tool says so), a use
 * in the air opens the option dialog and a sneaking use in the air clears the copy.
 */
public class ItemDuplifier extends Item {
    /** The copied settings and the translation key of the block they came from. */
    public static final String SETTINGS = "DuplifierSettings";
    /**
     * Set by copyFrom from the source block and removed together with the copy.
     */
    public static final String SOURCE = "DuplifierSource";

    public ItemDuplifier() {
        func_77625_d(1);
        func_77655_b(EvmeVel.MODID + ".duplifier");
        func_77637_a(EvmeVel.VANDOR_LABS_TAB);
    }

    /** An empty compound under SETTINGS counts as no copy. */
    public static boolean hasCopy(ItemStack tool) {
        // A null tool and a missing compound both mean no copy.
        NBTTagCompound settings = tool == null ? null : tool.func_179543_a(SETTINGS);
        return settings != null && !settings.func_82582_d();
    }

    /** Removes the copy and its source, and the tag itself when nothing else is left. */
    public static void clearCopyState(ItemStack tool) {
        NBTTagCompound tag = tool == null ? null : tool.func_77978_p();
        // Other tags on the stack are kept; the tag is dropped only when removing these two leaves
        // it empty.
        if (tag == null) return;
        tag.func_82580_o(SETTINGS);
        tag.func_82580_o(SOURCE);
        if (tag.func_82582_d()) tool.func_77982_d(null);
    }

    /** Copies the settings at pos into the tool; returns them, or null when there are none. */
    public static NBTTagCompound copyFrom(World world, BlockPos pos, ItemStack tool) {
        NBTTagCompound captured = ProgrammableSettings.capture(world, pos);
        // An empty capture is treated as none, so the tool keeps its previous copy.
        if (captured == null || captured.func_82582_d()) return null;
        tool.func_77983_a(SETTINGS, captured.func_74737_b());
        Block block = world.func_180495_p(pos).func_177230_c();
        tool.func_77978_p().func_74778_a(SOURCE, block.func_149739_a());
        return captured;
    }

    /** Pastes the tool's selected settings at pos; true when at least one block changed. */
    public static boolean applyTo(World world, BlockPos pos, ItemStack tool, EntityPlayer player) {
        if (!hasCopy(tool)) return false;
        // The face is passed as null; a result of 0, or -1 for an over-budget group, counts as
        // failure.
        return DuplifierConnectedApply.apply(world, pos, tool, player, null) > 0;
    }

    @Override
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX,
                                           float hitY, float hitZ, EnumHand hand) {
        if (hand != EnumHand.MAIN_HAND) return EnumActionResult.PASS;
        // On the client a main-hand use reports success without acting, so the server decides.
        if (world.field_72995_K) return EnumActionResult.SUCCESS;
        ItemStack tool = player.func_184586_b(hand);
        // Any stack size other than 1 fails.
        if (player.func_175149_v() || tool.func_77973_b() != this || tool.func_190916_E() != 1) return EnumActionResult.FAIL;
        if (player.func_70093_af()) return copyFrom(world, pos, tool) != null ? EnumActionResult.SUCCESS : EnumActionResult.FAIL;
        return applyTo(world, pos, tool, player) ? EnumActionResult.SUCCESS : EnumActionResult.FAIL;
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // The off hand passes, and the server alone clears the copy or opens the dialog; the
        // dialog needs no position, so it gets 0, 0, 0.
        if (hand != EnumHand.MAIN_HAND || player.func_175149_v()) return new ActionResult<>(EnumActionResult.PASS, stack);
        if (!world.field_72995_K) {
            if (player.func_70093_af()) clearCopyState(stack);
            else player.openGui(EvmeVel.instance, GuiHandler.GUI_DUPLIFIER, world, 0, 0, 0);
        }
        return new ActionResult<>(EnumActionResult.SUCCESS, stack);
    }
}
