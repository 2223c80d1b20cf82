/*
 * Lets a player drag a display arm or a fixture by holding the tool, and picks the alignment mode
 * by cycling a value stored on the stack. grab decides what was clicked and records a Drag for
 * that player in drags. While the item stays in use, onUsingTick checks that Drag and applies its
 * motion. func_77615_a removes the entry when use ends. Drags are only created, applied and
 * removed where the world flag is false, so each per-player entry belongs to one side.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.DisplayArmInteractions;
import com.evmevel.display.AlignifierMotion;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.tiles.TileEntityDisplayArm;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;

public final class ItemAlignifier extends Item
{
    /** Active option, stored on the tool. */
    public static int mode(final ItemStack stack)
    {
        // A stack that fails the first check reads as mode 0. Otherwise the stored AlignmentMode
        // int goes through AlignifierMotion.mode before it is used.
        return stack.func_77942_o() ? AlignifierMotion.mode(stack.func_77978_p().func_74762_e("AlignmentMode")) : 0;
    }

    @Override
    public String func_77653_i(final ItemStack stack)
    {
        // The display name carries the current mode's label, and the sneak branch of grab sends
        // this same name as its feedback message.
        return super.func_77653_i(stack) + " (" + AlignifierMotion.label(mode(stack)) + ")";
    }

    /** Active drag per player. */
    private final Map<EntityPlayer, Drag> drags = new WeakHashMap<EntityPlayer, Drag>();

    /**
     * Pairs the grabbed tile with the per-tick motion to run on it.
     */
    private static final class Drag
    {
        final TileEntity tile;
        final Block block;
        final Consumer<EntityPlayer> motion;

        Drag(final TileEntity tile, final Consumer<EntityPlayer> motion)
        {
            this.tile = tile;
            // The block is captured at grab time so valid can later tell whether a different block
            // has replaced it at the same position.
            this.block = tile.func_145831_w().func_180495_p(tile.func_174877_v()).func_177230_c();
            this.motion = motion;
        }

        /** The same tile and block must still be at the position and be editable. */
        boolean valid(final EntityPlayer player)
        {
            final BlockPos pos = tile.func_174877_v();
            // Checked every tick: the tile must not be flagged, must still be editable by this
            // player, must be the exact tile object at its position, and the block there must be
            // the captured one.
            return !tile.func_145837_r()
                && ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), pos)
                && player.field_70170_p.func_175625_s(pos) == tile
                && player.field_70170_p.func_180495_p(pos).func_177230_c() == block;
        }
    }

    public ItemAlignifier()
    {
        setRegistryName("evmevel", "alignifier");
        func_77655_b("evmevel.alignifier");
        func_77637_a(EvmeVel.VANDOR_LABS_TAB);
        func_77625_d(1);
    }

    @Override
    public int func_77626_a(final ItemStack stack) { return 72000; }

    @Override
    public EnumActionResult onItemUseFirst(final EntityPlayer player, final World world,
        final BlockPos pos, final EnumFacing side, final float hitX, final float hitY,
        final float hitZ, final EnumHand hand)
    {
        return grab(player, hand);
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(final World world, final EntityPlayer player, final EnumHand hand)
    {
        return new ActionResult<ItemStack>(grab(player, hand), player.func_184586_b(hand));
    }

    private EnumActionResult grab(final EntityPlayer player, final EnumHand hand)
    {
        // Only the main hand starts a drag.
        if (hand != EnumHand.MAIN_HAND)
        {
            return EnumActionResult.PASS;
        }

        if (player.func_70093_af())
        {
            if (!player.field_70170_p.field_72995_K)
            {
                final ItemStack tool = player.func_184586_b(hand);

                // Cycles the mode 0 → 1 → 2 → 0. For example, mode 2 gives (2 + 1) % 3 = 0.
                tool.func_77983_a("AlignmentMode", new NBTTagInt((mode(tool) + 1) % 3));
                player.field_71071_by.func_70296_d();
                player.func_146105_b(new TextComponentString(tool.func_82833_r()), true);
            }

            // SUCCESS is returned on both sides, even though only one side changes the mode.
            return EnumActionResult.SUCCESS;
        }

        final Vec3d eye = player.func_174824_e(1.0F);
        // The trace runs from the eye along the look vector for the player's reach attribute
        // value.
        final Vec3d end = eye.func_178787_e(player.func_70040_Z()
            .func_186678_a(player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e()));
        final RayTraceResult hit = player.field_70170_p.func_147447_a(eye, end, false, false, false);
        final AlignifierFixture fixture = hit == null ? null : AlignifierFixture.find(player.field_70170_p, hit.func_178782_a());
        final RayTraceResult armHit = DisplayArmInteractions.trace(player.field_70170_p, eye, end);

        // Prefer the arm when it is closer than the fixture and no wall lies in between.
        if (armHit != null && (fixture == null
            || eye.func_72436_e(armHit.field_72307_f) < eye.func_72436_e(hit.field_72307_f)))
        {
            // A second trace with different flags looks for something solid between the eye and
            // the arm.
            final RayTraceResult wall = player.field_70170_p.func_147447_a(
                eye, end, false, true, false);

            // The arm wins if there is no wall, if the wall hit is the arm's own block, or if the
            // wall is not nearer than the arm. If the tile turns out not to be a
            // TileEntityDisplayArm, control falls through to the fixture path.
            if (wall == null || wall.func_178782_a().equals(armHit.func_178782_a())
                || eye.func_72436_e(wall.field_72307_f) >= eye.func_72436_e(armHit.field_72307_f))
            {
                final TileEntity raw = player.field_70170_p.func_175625_s(armHit.func_178782_a());

                if (raw instanceof TileEntityDisplayArm)
                {
                    return grabArm(player, hand, (TileEntityDisplayArm)raw, eye,
                        eye.func_72438_d(armHit.field_72307_f));
                }
            }
        }

        if (fixture == null)
        {
            return EnumActionResult.PASS;
        }

        // Both the hit block and the fixture's tile must be editable.
        if (!ConfigurationAccess.canEditDialog(player, player.field_70170_p, hit.func_178782_a())
            || !ConfigurationAccess.canEditDialog(player, player.field_70170_p, fixture.tile.func_174877_v()))
        {
            // FAIL, not PASS, so the click is consumed but refused when either position is locked
            // to this player.
            return EnumActionResult.FAIL;
        }

        final int mode = mode(player.func_184586_b(hand));

        if (!fixture.kind.supports(mode))
        {
            if (!player.field_70170_p.field_72995_K)
            {
                // If the fixture supports mode 1 the hint offers Position or Aim, otherwise only
                // Position. No drag starts, yet SUCCESS is returned.
                player.func_146105_b(new TextComponentString(fixture.kind.supports(1)
                    ? "Use Position or Aim for this fixture" : "Use Position to move this seat"), true);
            }

            return EnumActionResult.SUCCESS;
        }

        if (!player.field_70170_p.field_72995_K)
        {
            // The drag starts from the eye, the distance to the hit point and the player's two
            // rotation values.
            final AlignifierMotion.FixtureDrag motion = new AlignifierMotion.FixtureDrag(
                vector(eye), eye.func_72438_d(hit.field_72307_f), player.field_70177_z, player.field_70125_A);

            drags.put(player, new Drag(fixture.tile, fixture.motion(motion, mode)));
        }

        // Puts the item into use so onUsingTick keeps firing; the Drag itself exists only on one
        // side.
        player.func_184598_c(hand);
        return EnumActionResult.SUCCESS;
    }

    private EnumActionResult grabArm(final EntityPlayer player, final EnumHand hand,
        final TileEntityDisplayArm arm, final Vec3d eye, final double distance)
    {
        if (!ConfigurationAccess.canEditDialog(player, player.field_70170_p, arm.func_174877_v()))
        {
            return EnumActionResult.FAIL;
        }

        if (!player.field_70170_p.field_72995_K)
        {
            // The starting arm settings and mode are captured once here, and each tick's
            // adjustment is measured against this start.
            final AlignifierMotion.Drag motion = new AlignifierMotion.Drag(vector(eye), distance,
                arm.getArmSettings(), player.field_70177_z, player.field_70125_A, mode(player.func_184586_b(hand)));

            drags.put(player, new Drag(arm, viewer -> {
                // The screen facing is read again on every tick, so a change in the arm's front
                // direction is picked up during the drag.
                final EnumFacing front = arm.getScreenFacing();

                arm.setArmSettings(motion.adjust(arm.getArmSettings(),
                    vector(viewer.func_174824_e(1.0F)),
                    new DisplayArmGeometry.Vec(
                        front.func_82601_c(), front.func_96559_d(), front.func_82599_e()),
                    viewer.field_70177_z, viewer.field_70125_A));
            }));
        }

        player.func_184598_c(hand);
        return EnumActionResult.SUCCESS;
    }

    @Override
    public void onUsingTick(final ItemStack stack, final EntityLivingBase living, final int count)
    {
        if (living instanceof EntityPlayer && !living.field_70170_p.field_72995_K)
        {
            final EntityPlayer player = (EntityPlayer)living;
            final Drag drag = drags.get(player);

            // Ends use when there is no recorded drag (for example on a fresh use without a grab)
            // or when the target has become invalid.
            if (drag == null || !drag.valid(player))
            {
                // Stop using once the target is gone.
                player.func_184597_cx();
            }
            else
            {
                drag.motion.accept(player);
            }
        }
    }

    static DisplayArmGeometry.Vec vector(final Vec3d vec)
    {
        // Copies the three components in order x, y, z.
        return new DisplayArmGeometry.Vec(vec.field_72450_a, vec.field_72448_b, vec.field_72449_c);
    }

    @Override
    public void func_77615_a(final ItemStack stack, final World world, final EntityLivingBase player, final int time)
    {
        if (!world.field_72995_K)
        {
            drags.remove(player);
        }
    }
}
