/*
 * Defines a transmitter item whose variant index selects both a translation suffix from VARIANTS
 * and a range from RANGES. Its channel selection is stored in the stack's NBT compound. valid
 * gates every accessor, so range returns -1 and channels returns ChannelList.EMPTY for foreign or
 * out-of-range stacks, while configure throws instead. Using the item on a block (onItemUseFirst)
 * or in the air ends up in func_77659_a, which either opens GUI 29 or passes the held stack to
 * RedstoneChannels.manualToggle.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;

import java.util.List;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Signal originator: shift-right-click to select channels, right-click
 * to manually toggle them. */
public final class ItemRedstoneTransmitter extends Item {
    /**
     * Parallel to RANGES by index, so both arrays must keep the same length: valid checks against
     * RANGES.length, while the creative list and the name lookup go by VARIANTS.
     */
    public static final String[] VARIANTS = {"short", "medium", "long", "infinite"};
    /** Ranges in blocks; 0 = the whole dimension. */
    public static final int[] RANGES = {16, 64, 256, 0};

    public ItemRedstoneTransmitter() {
        setRegistryName("evmevel", "redstone_transmitter");
        func_77655_b("evmevel.redstone_transmitter");
        func_77627_a(true);
        func_77625_d(1);
        func_77637_a(EvmeVel.VANDOR_LABS_TAB);
    }

    /**
     * Rejects empty stacks, other items and any index outside 0 to 3, since RANGES has four
     * entries; an index of 4 or -1 makes valid false.
     */
    public static boolean valid(ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77973_b() instanceof ItemRedstoneTransmitter
                && stack.func_77960_j() >= 0 && stack.func_77960_j() < RANGES.length;
    }

    public static int range(ItemStack stack) {
        // -1 marks an invalid stack and cannot be mistaken for a real range, because 0 means the
        // whole dimension and the others are positive.
        return valid(stack) ? RANGES[stack.func_77960_j()] : -1;
    }

    public static ChannelList channels(ItemStack stack) {
        // A stack with no tag yet yields EMPTY, so an unconfigured transmitter acts as if it has
        // no channels.
        return valid(stack) && stack.func_77942_o()
                ? ChannelData.read(stack.func_77978_p(), 0) : ChannelList.EMPTY;
    }

    public static void configure(ItemStack stack, ChannelList channels) {
        if (!valid(stack)) throw new IllegalArgumentException("Invalid transmitter");
        // Creates the tag on first configuration so ChannelData.write always receives a non-null
        // compound.
        if (!stack.func_77942_o()) stack.func_77982_d(new NBTTagCompound());
        ChannelData.write(stack.func_77978_p(), channels);
    }

    @Override
    public void func_150895_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        // Adds nothing for tabs that func_194125_a rejects; otherwise it adds one stack per
        // VARIANTS entry, with indices 0 to 3.
        if (!func_194125_a(tab)) return;
        for (int i = 0; i < VARIANTS.length; i++) items.add(new ItemStack(this, 1, i));
    }

    @Override
    public String func_77667_c(ItemStack stack) {
        int meta = stack.func_77960_j();
        // Out-of-range indices fall back to variant 0, so a bad index still produces a name ending
        // in short instead of throwing.
        return "item.evmevel.redstone_transmitter."
                + VARIANTS[meta >= 0 && meta < VARIANTS.length ? meta : 0];
    }

    @Override
    public String func_77653_i(ItemStack stack) {
        ChannelList channels = channels(stack);
        // Appends the channels in brackets only when there are some; invalid stacks get no suffix
        // because channels returns EMPTY for them.
        return super.func_77653_i(stack) + (channels.isEmpty() ? "" : " [" + channels + "]");
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack stack, World world, List<String> tooltip, ITooltipFlag flag) {
        int range = range(stack);
        // A range of 0 means the whole dimension; an invalid stack reaches the else branch and
        // shows -1 blocks.
        tooltip.add(range == 0 ? "Range: entire dimension" : "Range: " + range + " blocks (sphere)");
        tooltip.add("Shift-right-click: select channels");
        tooltip.add("Right-click: toggle nearby linked controls");
    }

    @Override
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos,
            EnumFacing side, float hitX, float hitY, float hitZ, EnumHand hand) {
        // Runs the same action as a use in the air and reports SUCCESS.
        func_77659_a(world, player, hand);
        return EnumActionResult.SUCCESS;
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack held = player.func_184586_b(hand);
        if (!world.field_72995_K) {
            // The hand is encoded in the GUI x argument, 0 for main hand and 1 for off hand, and y
            // and z are passed as 0.
            if (player.func_70093_af()) player.openGui(EvmeVel.instance, 29, world,
                    hand == EnumHand.MAIN_HAND ? 0 : 1, 0, 0);
            else RedstoneChannels.manualToggle(player, held);
        }
        // SUCCESS is returned with the unchanged held stack whether or not field_72995_K is set.
        return new ActionResult<>(EnumActionResult.SUCCESS, held);
    }
}
