/*
 * Records how the programmer block behaves when a fake player breaks it, across each horizontal
 * facing, part and player setup. For each case it places four cells, fills three slots with tagged
 * items, breaks one part while collecting spawned item entities, then logs the drops and the state
 * of each cell. The rows are hashed with SHA-256, written to a report, and compared with a fixed
 * case count and digest.
 */
package com.evmevel.programmer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.evmevel.items.ModItems;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Forge event recorder for the real Source mining surface. */
public final class ProgrammerMiningSourceChecks {
	private final List<EntityItem> spawned = new ArrayList<>();
	private boolean watching;

	private ProgrammerMiningSourceChecks() {
	}

	@SubscribeEvent
	public void joined(EntityJoinWorldEvent event) {
		// Items spawned while blocks are placed or slots are filled are ignored, because watching
		// is set only around the harvest call.
		if (watching && !event.getWorld().field_72995_K
				&& event.getEntity() instanceof EntityItem) {
			spawned.add((EntityItem) event.getEntity());
		}
	}

	public static void run(WorldServer world, BlockPos origin, File output) throws Exception {
		new ProgrammerMiningSourceChecks().record(world, origin, output);
	}

	private void record(WorldServer world, BlockPos origin, File output) throws Exception {
		// Looks the block up by its registry name and fails at once if that name does not resolve
		// to a ProgrammerBlock.
		Block source = Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel:data_chip_programmer"));
		if (!(source instanceof ProgrammerBlock)) {
			throw new IllegalStateException("Missing canonical Source Programmer");
		}
		FakePlayer player = new FakePlayer(world, new GameProfile(
				new UUID(0L, 0x51A1L), "ProgrammerMining"));
		player.field_71135_a = new NetHandlerPlayServer(world.func_73046_m(),
				new NetworkManager(EnumPacketDirection.SERVERBOUND), player);
		JsonArray cases = new JsonArray();
		int index = 0;
		// Registered before the loops and unregistered in the outer finally, so a failing case
		// never leaves the listener on the event bus.
		MinecraftForge.EVENT_BUS.register(this);
		try {
			// Four parts times four modes give 16 cases per facing, so the final 64-case check
			// requires four facings.
			for (EnumFacing facing : EnumFacing.field_176754_o) {
				for (int part = 0; part < 4; part++) {
					for (int mode = 0; mode < 4; mode++) {
						// Cases sit on an eight-wide grid with 6-block spacing; index 9 lands one
						// column and one row from origin, 6 blocks along each axis.
						BlockPos root = origin.func_177965_g((index % 8) * 6).func_177970_e((index / 8) * 6);
						for (int i = 0; i < 4; i++) {
							BlockPos cell = ProgrammerBlock.cell(root, facing, i);
							world.func_175726_f(cell);
							world.func_180501_a(cell, source.func_176223_P()
									.func_177226_a(ProgrammerBlock.FACING, facing)
									.func_177226_a(ProgrammerBlock.PART, i), 3);
						}
						ProgrammerTile tile = (ProgrammerTile) world.func_175625_s(root);
						for (int i = 0; i < 3; i++) {
							// Slot 1 gets a data chip and slots 0 and 2 get access cards, each
							// with metadata i + 1 and a MiningOwner tag naming its slot, so every
							// credential drop shows its source.
							ItemStack stack = new ItemStack(i == 1 ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD, 1, i + 1);
							NBTTagCompound tag = new NBTTagCompound();
							tag.func_74778_a("MiningOwner", "slot" + i);
							stack.func_77982_d(tag);
							tile.func_70299_a(i, stack);
						}
						player.field_71071_by.func_174888_l();
						player.func_70107_b(root.func_177958_n() + 0.5, root.func_177956_o(),
								root.func_177952_p() - 2);
						// Mode 3 is creative with an empty hand, mode 1 is survival with an empty
						// hand, and modes 0 and 2 are survival holding two different items.
						player.field_71134_c.func_73076_a(mode == 3 ? GameType.CREATIVE : GameType.SURVIVAL);
						player.func_184611_a(EnumHand.MAIN_HAND, mode == 0 ? new ItemStack(Items.field_151039_o)
								: mode == 2 ? new ItemStack(Items.field_151038_n) : ItemStack.field_190927_a);
						spawned.clear();
						watching = true;
						boolean removed;
						// watching is reset in finally so that an exception from the harvest
						// cannot leave the listener collecting later spawns.
						try {
							removed = player.field_71134_c.func_180237_b(ProgrammerBlock.cell(root, facing, part));
						} finally {
							watching = false;
						}
						JsonObject row = new JsonObject();
						row.addProperty("facing", facing.func_176745_a());
						row.addProperty("part", part);
						row.addProperty("mode", mode);
						row.addProperty("harvested", removed);
						int logical = 0;
						List<String> credentials = new ArrayList<>();
						for (EntityItem entity : spawned) {
							ItemStack stack = entity.func_92059_d();
							// Each drop must be the programmer item, which counts toward plain, or
							// an access card or data chip, which is serialised with its NBT;
							// anything else fails the run.
							if (stack.func_77973_b() == Item.func_150898_a(source)) {
								logical += stack.func_190916_E();
							} else if (stack.func_77973_b() == ModItems.ACCESS_CARD
									|| stack.func_77973_b() == ModItems.DATA_CHIP) {
								credentials.add(stack.func_77955_b(new NBTTagCompound()).toString());
							} else {
								throw new IllegalStateException("Unexpected Source harvest item " + stack);
							}
							entity.func_70106_y();
						}
						// Sorting makes the row independent of spawn order, which the digest needs
						// in order to stay stable.
						Collections.sort(credentials);
						row.addProperty("plain", logical);
						JsonArray drops = new JsonArray();
						for (String credential : credentials) {
							drops.add(credential);
						}
						row.add("credentials", drops);
						JsonArray removedCells = new JsonArray();
						for (int i = 0; i < 4; i++) {
							BlockPos cell = ProgrammerBlock.cell(root, facing, i);
							// Records whether each cell is already empty after the harvest, then
							// clears it so no blocks are left behind.
							removedCells.add(world.func_175623_d(cell));
							world.func_175698_g(cell);
						}
						row.add("removed", removedCells);
						cases.add(row);
						index++;
					}
				}
			}
		} finally {
			watching = false;
			MinecraftForge.EVENT_BUS.unregister(this);
		}
		String body = new Gson().toJson(cases);
		StringBuilder hex = new StringBuilder();
		for (byte value : MessageDigest.getInstance("SHA-256").digest(
				body.getBytes(StandardCharsets.UTF_8))) {
			// Masking with 0xff stops negative bytes from sign-extending, giving two lowercase hex
			// digits per byte.
			hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		}
		JsonObject report = new JsonObject();
		report.addProperty("golden", hex.toString());
		report.add("cases", cases);
		// The report is written before the check, so a failing run still leaves its rows on disk.
		Files.write(new File(output, "programmer-mining-forge.json").toPath(),
				new Gson().toJson(report).getBytes(StandardCharsets.UTF_8));
		if (cases.size() != 64
				|| !hex.toString().equals("cc2bd5a3955dd868fda4292bd02e2464bbc47111d4941baa5efb64dbecfb5884")) {
			throw new IllegalStateException("Incomplete actual Source mining matrix");
		}
		System.out.println("[evmevel][reprolab] programmer-mining-source PASS actual-harvest64 golden=" + hex);
	}
}
