/*
 * Client side of armor texture sampling. sample checks that the item held in the given hand is
 * programmable armor and asks choice which finish the housing shows on the clicked face. It sends
 * that number to the server only when the armor accepts it. choice repeats the housing model's
 * face rule from the block's facing and the tile's stored textures, and nothing is changed
 * locally.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.items.ItemProgrammableArmor;
import com.evmevel.network.MessageSampleArmorTexture;
import com.evmevel.network.PacketHandler;
import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Client half of Shift+right-click texture sampling for programmable armor: resolves the finish
 * shown on the clicked face and sends it to the server, which checks reach, editing rights and the
 * choice before storing it on the held piece.
 */
public final class ArmorTextureSampler {
    private ArmorTextureSampler() {}

    /** hit is the exact click point; the housing finish is uniform over a face, so it is unused. */
    public static void sample(EntityPlayer player, EnumHand hand, BlockPos pos, EnumFacing face, Vec3d hit) {
        if (player == null || hand == null || pos == null || face == null) return;
        ItemStack armor = player.func_184586_b(hand);
        // An empty hand or any other item ends here, and no packet is sent.
        if (!(armor.func_77973_b() instanceof ItemProgrammableArmor)) return;
        int choice = choice(player.field_70170_p, pos, face);
        // Faces with no finish of the catalog the armor takes send nothing.
        if (choice < 0 || !ItemProgrammableArmor.validTexture(armor, choice)) return;
        PacketHandler.INSTANCE.sendToServer(new MessageSampleArmorTexture(hand, pos, face, choice));
    }

    /**
     * The finish the housing model paints on the world face, or -1 when the block is not a housing
     * slab drawn by ProgrammableHousingModel. Same rule as the model: the authored face that turns
     * onto the world face takes its override while enabled, else the side or (clamped) main finish.
     */
    static int choice(World world, BlockPos pos, EnumFacing face) {
        if (world == null || !world.func_175667_e(pos)) return -1;
        IBlockState state = world.func_180495_p(pos);
        // Both the block and its tile must match; a programmable slab whose tile is of another
        // type also gives -1.
        if (!(state.func_177230_c() instanceof BlockProgrammableSlab)) return -1;
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileEntityAnimatedScreenSelector)) return -1;
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) raw;
        int facing = state.func_177229_b(BlockAnimatedScreenSelector.FACING).func_176745_a();
        // Tries the six authored faces and takes the first whose world face, under the block's
        // facing, is the clicked face. If none maps to it, the result is -1.
        for (int authored = 0; authored < 6; authored++) {
            if (HousingTexturePolicy.housingWorldFace(authored, facing) != face.func_176745_a()) continue;
            // The main finish is clamped before HousingTexturePolicy sees it, so an out-of-range
            // stored value samples the same finish the model draws.
            return tile.getFaceTextures().texture(authored, HousingTexturePolicy.baseChoice(authored,
                    ScreenHousingTextures.clamp(tile.getHousingTexture()), tile.getSideTexture(), true));
        }
        return -1;
    }
}
