/*
 * Checks that the Duplifier copies arm configuration between two freshly built two-section arms,
 * for each of four extender and swing-arm block kinds, capturing and pasting through the upper,
 * non-controller section. For each kind it clears a fixed area, builds a source and a target, and
 * authors settings on the source. It then verifies what the paste copies and what it leaves alone,
 * including hinge and kink choices after reloading from saved data. It ends by clearing the area,
 * emptying the player's hand and printing a pass line.
 */
package com.evmevel.gear;

import com.evmevel.items.ItemDuplifier;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableSettings;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class ArmCopifierChecks {
    /**
     * Any unmet condition throws at once and stops the whole run; no later block kind is tried.
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException("Arm Copifier: " + why);
    }

    static void run(WorldServer world, EntityPlayerMP player) {
        BlockPos origin = new BlockPos(2200, 100, 0);
        for (GearBlock block : new GearBlock[] {GearRegistry.GEAR_EXTENDER, GearRegistry.LARGE_GEAR_EXTENDER,
                GearRegistry.GEAR_SWING_ARM, GearRegistry.LARGE_GEAR_SWING_ARM}) {
            // Clears tiles and blocks from x -3 to 14, y -2 to 4 and z -3 to 4 around origin,
            // which covers both arms, so each block kind starts from empty ground.
            for (BlockPos p : BlockPos.func_177980_a(origin.func_177982_a(-3, -2, -3),
                    origin.func_177982_a(14, 4, 4))) {
                world.func_175713_t(p);
                world.func_175698_g(p);
            }
            player.func_71033_a(GameType.CREATIVE);
            GearTileEntity source = place(world, player, origin, block, 0.0F);
            // The target is placed at yaw 90 against the source's 0, so the later check can show
            // the paste does not overwrite the target's placement orientation.
            GearTileEntity target = place(world, player, origin.func_177965_g(10), block, 90.0F);

            // Author the portable configuration on the source arm.
            NBTTagCompound settings = source.settings();
            settings.func_74757_a("JoinArms", true);
            settings.func_74768_a("JoinRange", 5);
            settings.func_74768_a("LoadHeight", 7);
            settings.func_74757_a("RotatePayload", true);
            // Swing-arm controllers get the middle hinge with hinge mode 2 and kink 1; extenders
            // get mode 0 and their direction's ordinal as kink.
            settings.func_74757_a("MiddleHinge", source.isSwingArmController());
            settings.func_74768_a("HingeMode", source.isSwingArmController() ? 2 : 0);
            settings.func_74768_a("KinkDirection", source.isSwingArmController()
                    ? 1 : source.direction().ordinal());
            settings.func_74780_a("ActiveExtension", 2.0D);
            source.configure(settings);
            // The target's block state and progress are captured before the paste so the later
            // check can compare against them.
            IBlockState placed = world.func_180495_p(target.func_174877_v());
            // The source is moved to the false endpoint, so a paste that copied the endpoint would
            // leave target() false on the target and fail the later check.
            source.target(false);
            double progress = target.progress();

            ItemStack tool = new ItemStack(ModItems.DUPLIFIER);
            player.func_184611_a(EnumHand.MAIN_HAND, tool);
            // origin.up() and the target's up() are the upper sections built by place, not the
            // controllers.
            require(ItemDuplifier.copyFrom(world, origin.func_177984_a(), tool) != null,
                    "capture through the non-controller section");
            require(ItemDuplifier.applyTo(world, origin.func_177965_g(10).func_177984_a(), tool, player),
                    "paste through the non-controller section");
            require(target.middleHinge() == source.isSwingArmController() && target.joinEnabled()
                    && target.joinRange() == 5 && target.settings().func_74762_e("LoadHeight") == 7
                    && target.settings().func_74767_n("RotatePayload")
                    && target.settings().func_74769_h("ActiveExtension") == 2.0D,
                    "authored platform and movement settings copied " + block);
            require(target.hingeMode() == source.hingeMode()
                    && target.kinkDirection() == source.kinkDirection(),
                    "copied typed hinge and independent kink");

            // Saved controller data keeps the hinge and kink choices.
            NBTTagCompound savedChoices = source.func_189515_b(new NBTTagCompound());
            // Recreates a tile from the written NBT to show that hinge mode and kink direction are
            // part of the saved data.
            GearTileEntity reloaded = (GearTileEntity) TileEntity.func_190200_a(world, savedChoices);
            require(reloaded.hingeMode() == source.hingeMode()
                    && reloaded.kinkDirection() == source.kinkDirection(),
                    "typed hinge and kink survive saved data");
            // Progress and orientation are current endpoint state, not portable configuration,
            // so the paste must leave the target's live endpoint and placement alone.
            require(target.target() && target.progress() == progress
                    && world.func_180495_p(target.func_174877_v()) == placed,
                    "paste preserves current target, progress and placement orientation");

            // Pasting without the Arm settings leaves the target's join state alone.
            NBTTagCompound disabled = target.settings();
            disabled.func_74757_a("JoinArms", false);
            target.configure(disabled);
            // Works on a copy of the tool's settings with the arm entry removed, so the tool keeps
            // its full capture.
            NBTTagCompound subset = tool.func_179543_a("DuplifierSettings").func_74737_b();
            subset.func_82580_o("modular_arm_settings");
            require(ProgrammableSettings.apply(world, target.func_174877_v(), subset, player)
                    && !target.joinEnabled(), "omitting Arm settings preserves target joining");
        }
        for (BlockPos p : BlockPos.func_177980_a(origin.func_177982_a(-3, -2, -3),
                origin.func_177982_a(14, 4, 4))) {
            world.func_175713_t(p);
            world.func_175698_g(p);
        }
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        System.out.println("[evmevel] arm-copifier PASS regular/Large Extender/Rotating controllers and"
                + " member sections authored join range load movement options masks orientation and"
                + " live progress preserved");
    }

    private static GearTileEntity place(WorldServer world, EntityPlayerMP player, BlockPos at,
            GearBlock block, float yaw) {
        // Puts stone under at, then clicks the top face of at.down() and then of at, stacking two
        // sections at at and at.up().
        world.func_180501_a(at.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
        player.field_70177_z = yaw;
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block, 8));
        for (int n = 0; n < 2; n++)
            require(player.func_184614_ca().func_179546_a(player, world, at.func_177977_b().func_177981_b(n),
                    EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS,
                    "supported column placement");
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(at);
        // rebuild must join the two placed sections into one arm before the operator is set.
        require(arm.rebuild(), "two-section assembly");
        arm.operator(player);
        return arm;
    }

    private ArmCopifierChecks() {}
}
