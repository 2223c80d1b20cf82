/*
 * Drives the receipt rollback checks from the client tick loop: after 79 idle calls, one call
 * schedules setup on the server with world 0 and the first listed player and waits for it. Every
 * later call runs one server-side tick step, waits for its Boolean result and returns true once
 * the step reports done.
 */
package com.evmevel.client;

import com.evmevel.vehicle.VehicleNativeReceiptRollbackChecks;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;

final class NativeReceiptRollbackClientChecks {
  private static int ticks;
  private static boolean setup;

  static boolean tick(Minecraft mc) throws Exception {
    if(++ticks<80) return false;
    if(!setup) {
      mc.func_71401_C().func_152344_a(() -> VehicleNativeReceiptRollbackChecks
          .setup(mc.func_71401_C().func_71218_a(0), (EntityPlayerMP) mc.func_71401_C().func_184103_al()
              .func_181057_v().get(0))).get();
      setup=true; return false;
    }
    boolean done=(Boolean) mc.func_71401_C().func_175586_a(() -> VehicleNativeReceiptRollbackChecks
        .tick((EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0))).get();
    if(done) System.out.println("[evmevel][reprolab] utility26-focused PASS native-receipt-rollback-only");
    return done;
  }
}
