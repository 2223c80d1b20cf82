/*
 * Records the cockpit block that anchors this part's assembly. The anchor is saved both absolutely
 * and as an offset from the part, re-resolved through CockpitAssembly after loading on the server,
 * and sent to clients as the full tag.
 */
package com.evmevel.tiles;

import com.evmevel.cockpit.CockpitAssembly;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Cockpit block belonging to the assembly anchored at {@link #anchor}. */
public final class TileEntityCockpitPart extends TileEntity {
	public BlockPos anchor = BlockPos.field_177992_a;

	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound tag) {
		super.func_189515_b(tag);
		tag.func_74772_a("Anchor", anchor.func_177986_g());
		// The offset lets the anchor follow the part when it moves. A part at (10,64,10) with its
		// anchor at (8,64,10) stores (-2,0,0).
		tag.func_74772_a("AnchorOffset", anchor.func_177973_b(field_174879_c).func_177986_g());
		return tag;
	}

	@Override
	public void func_145839_a(NBTTagCompound tag) {
		super.func_145839_a(tag);
		// Tag type 4 is a long. The offset wins when present, and the absolute anchor covers tags
		// without it.
		anchor = tag.func_150297_b("AnchorOffset", 4) ? field_174879_c.func_177971_a(BlockPos.func_177969_a(tag.func_74763_f("AnchorOffset"))) : BlockPos.func_177969_a(tag.func_74763_f("Anchor"));
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (field_145850_b == null || field_145850_b.field_72995_K) return;
		DeferredTileLoad.schedule(this, () -> {
			TileEntityCockpit nextAnchor = CockpitAssembly.root(field_145850_b, field_174879_c);
			// Keeps the stored anchor when no root is found or the root is unchanged. Otherwise it
			// saves an immutable copy and resends the block with flag 3.
			if (nextAnchor == null || anchor.equals(nextAnchor.func_174877_v())) return;
			anchor = nextAnchor.func_174877_v().func_185334_h();
			func_70296_d();
			field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c), field_145850_b.func_180495_p(field_174879_c), 3);
		});
	}

	@Override
	public NBTTagCompound func_189517_E_() {
		return func_189515_b(new NBTTagCompound());
	}

	@Override
	public SPacketUpdateTileEntity func_189518_D_() {
		return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
	}

	@Override
	public void onDataPacket(NetworkManager net,
	                         SPacketUpdateTileEntity packet) {
		// Applies the server tag, then marks this block for re-rendering.
		func_145839_a(packet.func_148857_g());
		field_145850_b.func_175704_b(field_174879_c, field_174879_c);
	}
}
