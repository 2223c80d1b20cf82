/*
 * Runs a live check of InventorySamplePicker against the player's inventory: it puts known stacks
 * into slots 0, 1, 8 and 9, drives a full picker and a hotbar picker with synthetic clicks and
 * wheel events, and throws through require at the first wrong result. It also checks that
 * selection hands out a separate stack, consumes nothing and leaves the open screen and container
 * in place. The finally block writes back all 36 original stacks whether or not a check failed.
 */
package com.evmevel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

/** Runtime checks that the sample picker is backed by the real 36-slot player inventory. */
final class InventorySampleGridRuntimeChecks {
	private InventorySampleGridRuntimeChecks() {
	}

	static void run(Minecraft mc) {
		// before keeps the original stack objects for the restore in finally; contents holds their
		// func_77946_l results for the unchanged-slot comparison at the end.
		ItemStack[] before = new ItemStack[36];
		ItemStack[] contents = new ItemStack[36];
		for (int i = 0; i < contents.length; i++) {
			before[i] = mc.field_71439_g.field_71071_by.func_70301_a(i);
			contents[i] = before[i].func_77946_l();
		}
		GuiScreen screen = mc.field_71462_r;
		Container container = mc.field_71439_g.field_71070_bA;
		try {
			mc.field_71439_g.field_71071_by.func_70299_a(0,
					new ItemStack(Blocks.field_150325_L, 3, 14));
			mc.field_71439_g.field_71071_by.func_70299_a(1,
					new ItemStack(Items.field_151055_y, 5));
			mc.field_71439_g.field_71071_by.func_70299_a(8,
					new ItemStack(Blocks.field_150359_w, 2));
			mc.field_71439_g.field_71071_by.func_70299_a(9,
					new ItemStack(Blocks.field_150348_b, 2));
			// One-element arrays serve as counters and as a result slot that the lambdas can
			// change.
			int[] chosen = new int[] { 0 };
			int[] back = new int[] { 0 };
			ItemStack[] sample = new ItemStack[] { ItemStack.field_190927_a };
			// Only ItemBlock stacks are selectable, so slot 1, which holds a non-block item, must
			// not trigger the callback.
			InventorySamplePicker picker = new InventorySamplePicker(10, 10, 162, 52,
					stack -> stack.func_77973_b() instanceof ItemBlock,
					stack -> {
						chosen[0]++;
						sample[0] = stack;
					},
					() -> back[0]++);
			// The click at (18, 34) is expected to land on slot 0 and report its metadata 14 and
			// count 3.
			require(picker.click(18, 34, 0) && chosen[0] == 1
					&& sample[0].func_77973_b() == Item.func_150898_a(Blocks.field_150325_L)
					&& sample[0].func_77960_j() == 14
					&& sample[0].func_190916_E() == 3,
					"Actual block metadata/count selection");
			require(sample[0] != mc.field_71439_g.field_71071_by.func_70301_a(0),
					"Callback borrowed inventory ownership");
			// Shrinking the handed-out stack must leave slot 0 at 3.
			sample[0].func_190920_e(1);
			require(mc.field_71439_g.field_71071_by.func_70301_a(0).func_190916_E() == 3,
					"Callback copy changed inventory");
			// (36, 34) is expected on slot 1, whose item is rejected, and a right press on slot 0
			// must not select either.
			picker.click(36, 34, 0);
			picker.click(18, 34, 1);
			require(chosen[0] == 1, "Invalid item or right click selected sample");
			// y 24 and 25 fall in the gap under the header, so neither back nor selection may
			// fire.
			picker.click(18, 24, 0);
			picker.click(18, 25, 0);
			require(back[0] == 0 && chosen[0] == 1, "14-15px header gap dispatched");
			require(picker.click(171, 23, 0) && back[0] == 1,
					"Catalog back outer-width hit");
			// A wheel event at x 172 is outside and a zero delta is refused, while -120 at y 11 is
			// accepted.
			require(!picker.wheel(172, 34, -120) && !picker.wheel(18, 34, 0)
					&& picker.wheel(18, 11, -120),
					"Actual wheel acceptance");
			// After that scroll, the same point must map to slot 9.
			picker.click(18, 34, 0);
			require(chosen[0] == 2 && sample[0].func_77973_b() ==
					Item.func_150898_a(Blocks.field_150348_b),
					"Scrolled inventory row did not select slot9");
			int[] hotbarChosen = new int[] { 0 };
			InventorySamplePicker hotbar = InventorySamplePicker.hotbar(10, 100,
					stack -> stack.func_77973_b() instanceof ItemBlock,
					stack -> {
						hotbarChosen[0]++;
						require(stack.func_77973_b() == Item.func_150898_a(Blocks.field_150359_w),
								"Hotbar final slot changed");
					});
			// The hotbar picker reaches only slots 0 to 8: (162, 124) is slot 8, and (18, 134)
			// lies beyond the row.
			require(hotbar.click(162, 124, 0) && hotbarChosen[0] == 1
					&& !hotbar.click(18, 134, 0),
					"Nine-slot hotbar cannot reach main inventory");
			// The hotbar wheel is consumed even though nothing scrolls, and the repeat click
			// checks that slot 8 still maps the same.
			require(hotbar.wheel(18, 101, -120),
					"Hotbar wheel should consume inside input even with zero scroll");
			hotbar.click(162, 124, 0);
			require(hotbarChosen[0] == 2, "Hotbar wheel changed slot mapping");
			require(mc.field_71462_r == screen && mc.field_71439_g.field_71070_bA == container,
					"Picker replaced parent dialog/container");
			require(mc.field_71439_g.field_71071_by.func_70301_a(0).func_190916_E() == 3
					&& mc.field_71439_g.field_71071_by.func_70301_a(1).func_190916_E() == 5
					&& mc.field_71439_g.field_71071_by.func_70301_a(8).func_190916_E() == 2
					&& mc.field_71439_g.field_71071_by.func_70301_a(9).func_190916_E() == 2,
					"Sampling consumed inventory");
			// All other slots must still match their snapshots.
			for (int i = 0; i < 36; i++) {
				if (i == 0 || i == 1 || i == 8 || i == 9) {
					continue;
				}
				require(ItemStack.func_77989_b(contents[i],
						mc.field_71439_g.field_71071_by.func_70301_a(i)),
						"Unrelated inventory slot changed " + i);
			}
			System.out.println("[evmevel][reprolab] inventory-sample-grid-live PASS actual36slot/9hotbar clicks metadata copied non-consuming invalid/right-click header14/16gap back and wheel bounds parent retained");
		} finally {
			// Runs even when require threw.
			for (int i = 0; i < before.length; i++) {
				mc.field_71439_g.field_71071_by.func_70299_a(i, before[i]);
			}
		}
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException("Inventory sample grid: " + message);
		}
	}
}
