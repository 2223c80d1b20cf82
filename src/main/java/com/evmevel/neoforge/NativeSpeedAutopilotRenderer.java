/*
 * Draws a ground vehicle's speed and heading autopilot panel on a surface 128 units wide and a
 * given number of units high. It draws a background (only when fully opaque), eight button
 * rectangles for actions 7 to 14 coloured by hold state, and a text mesh. The text is described by
 * a Reading snapshot and cached by it, so frames with unchanged values reuse a built mesh instead
 * of laying out glyphs again. The first draw overload combines the pose, the surface transform and
 * a panel-to-content matrix, then passes the result to the second.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.SpeedAutopilotPanel;

import java.util.LinkedHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class NativeSpeedAutopilotRenderer {
  private final NativeOverlayCanvas canvas;
  /**
   * Record equality over every field makes this the cache key, so any change, even one tenth of
   * airspeed, builds a new mesh.
   */
  private record Reading(int height, boolean installed, boolean ready, int selected,
      int airspeed, int heading, int compass) {
  }
  /**
   * Access order makes get() move an entry to the end, so pollFirstEntry removes the least
   * recently used mesh.
   */
  private final LinkedHashMap<Reading, NativeOverlayCanvas.Mesh> labels =
      new LinkedHashMap<>(16, .75f, true);
  /**
   * These scratch matrices are overwritten on every call rather than allocated per frame.
   */
  private final Matrix4f matrix = new Matrix4f(), ui = new Matrix4f();

  NativeSpeedAutopilotRenderer(Font font) {
    canvas = new NativeOverlayCanvas(font);
  }

  void draw(NativeGroundVehicle craft, int height, ScreenSurface.Quad content,
      Matrix4fc transform, PoseStack poses, MultiBufferSource buffers) {
    NativeOverlayCanvas.uiMatrix(content, 128, height, ui);
    draw(craft, height, matrix.set(poses.last().pose()).mul(transform).mul(ui), buffers, 1f);
  }

  void draw(NativeGroundVehicle craft, int height, Matrix4fc surface,
      MultiBufferSource buffers, float opacity) {
    boolean installed = craft != null && craft.hasSpeedModule();
    boolean ready = installed && craft.canHoldSpeed();
    int selected = installed ? craft.speedHoldSetting() : 0;
    // Current readings appear only on panels at least 96 high; -1 hides them. Speed is stored in
    // tenths: driveSpeed 0.5 gives 360, shown as "36.0 kb/h", and a compass of 359.6 rounds to 360
    // and wraps to 0.
    int airspeed = height >= 96 && craft != null ? Math.round(Math.abs(craft.driveSpeed()) * 720f) : -1;
    Reading reading = new Reading(height, installed, ready, selected, airspeed,
        installed ? craft.headingHoldSetting() : 0,
        height >= 96 && craft != null ? Math.round(craft.compassHeading()) % 360 : -1);
    VertexConsumer sink = NativeOverlayCanvas.solid(buffers, opacity == 1f);
    // A partly transparent panel skips the background so it does not cover what is behind it.
    if (opacity == 1f) {
      NativeOverlayCanvas.rectangle(sink, surface, 0, 0, 128, height, 0.0, 0xFF14212E);
    }
    for (int action = 7; action <= 14; action++) {
      // Buttons are grey while speed hold is unavailable. Action 7 turns green while a speed is
      // selected, action 11 while a heading is set, and the rest stay blue.
      int color = !ready ? 0xFF3C4148 : action == 7 && selected > 0 || action == 11 &&
          reading.heading > 0 ? 0xFF26886C : 0xFF345D74;
      NativeOverlayCanvas.rectangle(sink, surface, SpeedAutopilotPanel.left(action),
          SpeedAutopilotPanel.top(action, height), SpeedAutopilotPanel.right(action),
          SpeedAutopilotPanel.bottom(action, height), .01, NativeOverlayCanvas.opacity(color, opacity));
    }
    var glyphs = labels.get(reading);
    if (glyphs == null) {
      glyphs = canvas.build(text -> text(reading, text));
      // Evicting before insertion keeps the cache at most 32 meshes.
      if (labels.size() >= 32) labels.pollFirstEntry();
      labels.put(reading, glyphs);
    }
    NativeOverlayCanvas.draw(glyphs, surface, buffers, LightTexture.FULL_BRIGHT, opacity);
  }

  private static void text(Reading value, NativeOverlayCanvas.Text text) {
    // An uninstalled module and a vehicle that cannot hold speed get different messages; the
    // target text replaces either message once ready.
    String status = !value.installed ? "Autopilot Module required" : "Powered Flight required";
    text.fitted(value.ready ? SpeedAutopilotPanel.target(false, value.selected) : status,
        4, 3, 120, 0x9CF8DF);
    int row = SpeedAutopilotPanel.row(true, value.height);
    text.fitted(SpeedAutopilotPanel.target(true, value.heading), 4, row + 3, 120, 0x9CF8DF);
    if (value.airspeed >= 0) {
      text.fitted("Current  " + speed(value.airspeed) + " kb/h", 4, 16, 120, 0xE1EEFF);
      text.fitted("Current  " + value.compass + "\u00b0", 4, row + 16, 120, 0xE1EEFF);
    }
    for (int action = 7; action <= 14; action++) {
      String label = SpeedAutopilotPanel.label(action, (SpeedAutopilotPanel.heading(action) ?
          value.heading : value.selected) > 0);
      int x = (SpeedAutopilotPanel.left(action) + SpeedAutopilotPanel.right(action)) / 2;
      int y = (SpeedAutopilotPanel.top(action, value.height) +
          SpeedAutopilotPanel.bottom(action, value.height)) / 2 - 4;
      text.centered(label, x, y, value.ready ? 0xFFFFFF : 0x9AA9AF);
    }
  }

  private static String speed(int value) {
    // Example: 365 formats as "36.5"; the caller passes only non-negative values, so the digit
    // after the point is never negative.
    return value / 10 + "." + value % 10;
  }
}
