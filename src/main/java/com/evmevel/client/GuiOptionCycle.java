/*
 * Steps option values through a cycle in a direction held in shared static state. rightClick sets
 * the direction to -1 while a button's action runs, so the same handlers step backwards, then puts
 * the old direction back.
 */
package com.evmevel.client;

import com.evmevel.ui.DialogInput;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.util.EnumFacing;

public final class GuiOptionCycle {
	public interface Action {
		void run(GuiButton button) throws IOException;
	}

	/**
	 * Shared by every screen; it is 1 except while rightClick runs an action.
	 */
	private static int step = 1;
	private GuiOptionCycle() {}
	public static int direction() { return step; }
	public static int next(int value, int count) {
		return DialogInput.cycle(value, count, step);
	}
	public static int next(int value, int low, int high) {
		// Moves the value to a zero-based index, cycles over high - low + 1 values, then moves it
		// back into range.
		return low + next(value-low, high-low+1);
	}
	public static EnumFacing next(EnumFacing facing) {
		return step < 0 ? facing.func_176735_f() : facing.func_176746_e();
	}

	// A right click on one of the listed buttons runs its action with the cycle direction reversed
	public static boolean rightClick(Minecraft mc, List<GuiButton> buttons,
			int x, int y, int mouse, Action action, int... ids) throws IOException {
		if (mouse != 1) return false;
		for (GuiButton button : buttons) for (int id : ids)
			if (button.field_146127_k == id && button.func_146116_c(mc, x, y)) {
				int previous = step;
				step = -1;
				try {
					button.func_146113_a(mc.func_147118_V());
					action.run(button);
				} finally {
					step = previous;
				}
				return true;
			}
		return false;
	}
}
