/*
 * Counts calls and, from the 80th on, schedules the coupler receipt checks on the server for its
 * world 0 and blocks on the future; a checked exception is rethrown wrapped, and returning true
 * means pass.
 */
package com.evmevel.client;

import com.evmevel.vehicle.VehicleArmCouplerNativeReceiptChecks;

import net.minecraft.client.Minecraft;

final class NativeCouplerReceiptClientChecks {
  private static int ticks;

  static boolean tick(Minecraft mc) throws Exception {
    if(++ticks<80) return false;
    mc.func_71401_C().func_152344_a(() -> {
      try { VehicleArmCouplerNativeReceiptChecks.run(mc.func_71401_C().func_71218_a(0)); }
      catch(Exception e) { throw new IllegalStateException(e); }
    }).get();
    System.out.println("[evmevel][reprolab] utility26-focused PASS native-coupler-receipt-only");
    return true;
  }
}
