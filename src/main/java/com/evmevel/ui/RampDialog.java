/*
 * Describes a two-page ramp settings dialog as plain data. `controls()` turns a `Panel`, whose
 * height decides the compact layout, and a `State` into an unmodifiable list of positioned,
 * labelled and enabled `Control`s. `action()` applies a press of one control id to a copy of the
 * `State` and returns the new state. The caller re-renders by passing that state back to
 * `controls()`. The same guards (escalator, moat, elevator, vertical) decide both whether a
 * control is enabled and whether `action()` changes anything for it.
 */
package com.evmevel.ui;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.RampAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class RampDialog {
  public static final int WIDTH = 320;
  public static final int HEIGHT = 248;
  public static final DialogStyle.Shell STYLE = DialogStyle.RAMP;
  public static final String TREAD_LABEL = "Tread px";
  public static final String RECEIVE_LABEL = "Receive channels";
  /**
   * Ids that `reverse()` reports as true; the array stays private and is only handed out as a
   * clone.
   */
  private static final int[] REVERSE_IDS = {1, 3, 4, 6, 17, 18, 19, 22, 24};

  public static int[] reverseOperations() {
    // Cloning keeps callers from editing the table that `reverse()` reads.
    return REVERSE_IDS.clone();
  }

  public enum Kind {BUTTON, SLIDER, FIELD}

  public static final class State {
    public int start, end;
    public int tread = 8, speed = 1, interpolation, escalator, travel;
    /**
     * Direction 2 is NORTH in the order used by `direction()`.
     */
    public int direction = 2, scanFacing = 2;
    public boolean power = true, elevator, extend, match = true, moat, vertical, analog;

    /**
     * Packs the flags into a `Mode` label index from 0 to 6, checked in this order: moat gives 6,
     * escalator 1 or 2 gives 4 or 5, elevator gives 2 or, with extend, 3, and otherwise extend
     * gives 1 or else 0. For example, elevator and extend both true with no escalator or moat
     * gives 3, the "extend" label.
     */
    public int mode() {
      return moat ? 6 : escalator != 0 ? escalator + 3 : elevator ? extend ? 3 : 2 : extend ? 1 : 0;
    }

    /**
     * Copies field by field so `action()` never mutates the caller's state; a field left out here
     * would reset to its default after every action.
     */
    public State copy() {
      State value = new State();
      value.start = start;
      value.end = end;
      value.tread = tread;
      value.speed = speed;
      value.interpolation = interpolation;
      value.escalator = escalator;
      value.travel = travel;
      value.direction = direction;
      value.scanFacing = scanFacing;
      value.power = power;
      value.elevator = elevator;
      value.extend = extend;
      value.match = match;
      value.moat = moat;
      value.vertical = vertical;
      value.analog = analog;
      return value;
    }
  }

  public static final class Panel {
    public final int height;
    public final boolean compact;

    /**
     * Height is capped at `HEIGHT` and at 8 px under the screen height. With screen height 200 the
     * height becomes 192 and the panel is compact; with 400 it stays 248 and is not compact.
     */
    public Panel(int screenHeight) {
      height = Math.min(HEIGHT, screenHeight - 8);
      compact = height < 248;
    }

    public int statusY() {
      return height - 24;
    }

    public int treadLabelY() {
      return compact ? 148 : 158;
    }
  }

  public static final class Control extends DialogControl {
    public final RampDialog.Kind kind;
    public final int minimum, maximum, value;

    private Control(
        int id, int gx, int gy, int gw, int gh, String gl, boolean tab, boolean e, RampDialog.Kind k,
        int min, int max, int current) {
      // A tab always gets kind TAB; otherwise the ramp kind is matched by name, so
      // `DialogControl.Kind` needs BUTTON, SLIDER and FIELD constants or `valueOf` throws.
      super(id, tab ? DialogControl.Kind.TAB : DialogControl.Kind.valueOf(k.name()), gx, gy, gw, gh, gl, e);
      kind = k;
      minimum = min;
      maximum = max;
      value = current;
    }
  }

  /**
   * Builds a non-tab button; the range and value stay 0 because buttons carry no number.
   */
  private static Control c(int id, int x, int y, int w, int h, String label, boolean enabled) {
    return new Control(id, x, y, w, h, label, false, enabled, Kind.BUTTON, 0, 0, 0);
  }

  /**
   * The value counts half blocks: 3 gives "Start / off offset: 1.5 blocks", and -4 gives "-2.0
   * blocks".
   */
  public static String offsetLabel(String name, int half) {
    return name + " offset: " + (half / 2.0) + " blocks";
  }

  /**
   * Facings 0–1 map to Y, 2–3 to Z and 4–5 to X, matching the DOWN, UP, NORTH, SOUTH, WEST, EAST
   * order below.
   */
  private static String axis(int facing) {
    return facing < 2 ? "Y" : facing < 4 ? "Z" : "X";
  }

  private static String direction(int facing) {
    return new String[] {"DOWN", "UP", "NORTH", "SOUTH", "WEST", "EAST"}[facing];
  }

  /**
   * Only pages 0 (Ramp) and 1 (Redstone) exist. Row heights and y positions shrink in compact
   * layout, and Done is appended on both pages.
   */
  public static List<Control> controls(Panel panel, State state, int page) {
    if (page < 0 || page > 1) throw new IllegalArgumentException("Ramp page");
    boolean compact = panel.compact;
    int buttonHeight = compact ? 18 : 20;
    List<Control> result = new ArrayList<>();
    // A tab is disabled on its own page, which marks it as the current one.
    result.add(new Control(30, 14, 30, 140, 20, "Ramp", true, page != 0, Kind.BUTTON, 0, 0, 0));
    result.add(
        new Control(31, 164, 30, 142, 20, "Redstone", true, page != 1, Kind.BUTTON, 0, 0, 0));
    if (page == 0) {
      // The start slider is disabled for escalators, whose start `action()` forces to 0. It spans
      // -32 to 32 half blocks.
      result.add(
          new Control(
              20,
              14,
              compact ? 54 : 56,
              292,
              buttonHeight,
              offsetLabel("Start / off", state.start),
              false,
              state.escalator == 0,
              Kind.SLIDER,
              -32,
              32,
              state.start));
      result.add(
          new Control(
              21,
              14,
              compact ? 76 : 80,
              292,
              buttonHeight,
              offsetLabel(state.escalator == 0 ? "End / on" : "Ramp height", state.end),
              false,
              true,
              Kind.SLIDER,
              -32,
              32,
              state.end));
      // The label is indexed by `mode()`, so the array order must match that encoding.
      result.add(
          c(
              1,
              14,
              compact ? 98 : 104,
              142,
              buttonHeight,
              "Mode: "
                  + new String[] {
                    "ramp", "filled ramp", "lift", "extend", "escalator up", "escalator down", "Moat"
                  }[state.mode()],
              true));
      result.add(
          c(
              24,
              164,
              compact ? 98 : 104,
              64,
              buttonHeight,
              "Axis: " + (state.vertical ? "Y" : axis(state.direction)),
              true));
      // Disabled when vertical, because case 6 in `action()` ignores vertical ramps.
      result.add(
          c(
              6,
              232,
              compact ? 98 : 104,
              74,
              buttonHeight,
              "Dir: " + direction(state.direction),
              !state.vertical));
      result.add(
          c(
              4,
              14,
              compact ? 120 : 128,
              142,
              buttonHeight,
              "Speed: " + new String[] {"fast", "medium", "slow"}[state.speed],
              true));
      // Travel 0 reads as up/down, or out/in when vertical, and any other value reads as
      // left/right. The enable rule matches the guard in case 17.
      result.add(
          c(
              17,
              164,
              compact ? 120 : 128,
              142,
              buttonHeight,
              "Travel: "
                  + (state.travel == 0
                      ? (state.vertical ? "out / in" : "up / down")
                      : "left / right"),
              state.escalator == 0 && !state.moat));
      // Tread accepts 1 to 16 pixels. This field, the -/+ buttons and interpolation are all
      // disabled for lift modes, matching the elevator guards in `action()`.
      result.add(
          new Control(
              16,
              216,
              compact ? 142 : 153,
              36,
              18,
              "Tread pixels",
              false,
              !state.elevator,
              Kind.FIELD,
              1,
              16,
              state.tread));
      result.add(c(14, 260, compact ? 142 : 152, 20, buttonHeight, "-", !state.elevator));
      result.add(c(15, 282, compact ? 142 : 152, 20, buttonHeight, "+", !state.elevator));
      result.add(
          c(
              19,
              14,
              compact ? 164 : 176,
              292,
              buttonHeight,
              "Interpolation: "
                  + new String[] {"Linear", "Curve In", "Curve Out"}[state.interpolation],
              !state.elevator));
      result.add(
          c(
              18,
              14,
              compact ? 186 : 200,
              142,
              buttonHeight,
              "Match textures: " + (state.match ? "On" : "Off"),
              true));
    } else {
      result.add(
          new Control(
              8, 14, 68, 292, 18, "Receive channels", false, true, Kind.FIELD, 0, 0, 0));
      // Power true shows `label(1)`, "Redstone ON", and false shows `label(2)`, "Redstone OFF".
      result.add(
          c(
              3,
              14,
              96,
              292,
              20,
              "Activation: " + RedstoneActivation.label(state.power ? 1 : 2),
              true));
      result.add(
          c(
              22,
              14,
              120,
              292,
              20,
              "Deployment: " + (state.analog ? "Analog (0-15)" : "Digital (on/off)"),
              state.escalator == 0));
    }
    // On page 0, Done shares the Match textures row, in the right-hand column.
    result.add(c(7, 164, compact ? 186 : 200, 142, buttonHeight, "Done", true));
    return Collections.unmodifiableList(result);
  }

  public static Control control(Panel panel, State state, int page, int id) {
    // Rebuilds the whole page and searches it, so an id missing from that page, such as 8 on page
    // 0, throws.
    for (Control item : controls(panel, state, page)) if (item.id == id) return item;
    throw new IllegalArgumentException("Ramp control " + id);
  }

  public static boolean reverse(int id) {
    for (int candidate : REVERSE_IDS) if (candidate == id) return true;
    return false;
  }

  /**
   * Only the sign of `change` counts, and zero steps forward. `floorMod` wraps, so value 0 with
   * count 7 and change -1 gives 6.
   */
  private static int cycle(int value, int count, int change) {
    return Math.floorMod(value + (change < 0 ? -1 : 1), count);
  }

  /**
   * Ids with no case, such as Done, the tabs, sliders and fields, return an unchanged copy.
   */
  public static State action(State before, int id, int change) {
    State state = before.copy();
    switch (id) {
      case 1:
        // Decodes the new index back into flags. For example, forward from 3 gives 4: escalator 1,
        // with elevator, extend and moat all false. Forward from 6 wraps to 0.
        int mode = cycle(state.mode(), 7, change);
        state.moat = mode == 6;
        state.escalator = mode >= 4 && mode < 6 ? mode - 3 : 0;
        state.elevator = mode == 2 || mode == 3;
        state.extend = mode < 4 && (mode & 1) != 0;
        // Escalators force travel and start to 0, matching their disabled controls.
        if (state.escalator != 0) {
          state.travel = 0;
          state.start = 0;
        }
        if (state.moat) state.travel = 0;
        break;
      case 4:
        state.speed = cycle(state.speed, 3, change);
        break;
      case 6:
        // XOR 1 flips within a pair, 2↔3 or 4↔5, so the axis stays the same.
        if (!state.vertical) state.direction ^= 1;
        break;
      case 14:
      case 15:
        if (!state.elevator) {
          // Id 15 is the "+" button, so it steps upward.
          state.tread = ControllerPlatform.stepTreadPixels(state.tread, id == 15);
        }
        break;
      case 17:
        if (state.escalator == 0 && !state.moat) state.travel = state.travel == 0 ? 2 : 0;
        break;
      case 18:
        state.match = !state.match;
        break;
      case 19:
        if (!state.elevator) state.interpolation = cycle(state.interpolation, 3, change);
        break;
      case 3:
        state.power = !state.power;
        break;
      case 22:
        if (state.escalator == 0) state.analog = !state.analog;
        break;
      case 24:
        // Axis choices come from the scan facing's axis. If the current axis is not among them,
        // `indexOf` gives -1 and a forward step lands on the first choice.
        RampAxis[] choices = RampAxis.choices(RampAxis.valueOf(axis(state.scanFacing)));
        RampAxis current =
            state.vertical ? RampAxis.Y : RampAxis.valueOf(axis(state.direction));
        int currentIndex = Arrays.asList(choices).indexOf(current);
        RampAxis selected = choices[cycle(currentIndex, choices.length, change)];
        state.vertical = selected == RampAxis.Y;
        // Vertical takes the scan facing. Otherwise odd/even parity is kept: an odd facing maps to
        // 5 for X or 3 for Z, an even one to 4 or 2. For example, SOUTH (3) switched to X becomes
        // EAST (5).
        state.direction =
            state.vertical
                ? state.scanFacing
                : selected == RampAxis.X
                    ? ((state.direction & 1) == 1 ? 5 : 4)
                    : ((state.direction & 1) == 1 ? 3 : 2);
        break;
    }
    return state;
  }

  private RampDialog() {}
}
