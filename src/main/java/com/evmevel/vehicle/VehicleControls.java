/*
 * Keeps a per-vehicle queue of drive inputs that accepts only increasing sequence numbers, and
 * computes per-tick yaw changes. offer and offerLatest both advance received, so a stale or
 * replayed command is refused; poll records the last dequeued sequence, which acknowledged
 * reports. The yaw methods are static and do not touch the queue.
 */
package com.evmevel.vehicle;

import java.util.ArrayDeque;

/** Steering math and a bounded queue of sequenced drive commands. */
public final class VehicleControls {
  /**
   * Upper bound on queue length for offer; offerLatest leaves at most one command queued.
   */
  public static final int LIMIT = 64;
  public static final class Command {
    public final int sequence; public final byte forward, strafe; public final boolean brake;
    public Command(int sequence, byte forward, byte strafe, boolean brake) {
      this.sequence = sequence; this.forward = forward; this.strafe = strafe; this.brake = brake;
    }
  }

  private final ArrayDeque<Command> queue = new ArrayDeque<>();
  /**
   * Starting at -1 lets sequence 0 be accepted first; clear resets both so numbering can restart.
   */
  private int received = -1, applied = -1;

  public boolean offer(int sequence, byte forward, byte strafe, boolean brake) {
    // Axis values outside -1..1 and a full queue are refused before received advances, so that
    // sequence can still be sent again.
    if (sequence <= received || forward < -1 || forward > 1 || strafe < -1 || strafe > 1
        || queue.size() >= LIMIT) return false;
    received = sequence;
    queue.addLast(new Command(sequence, forward, strafe, brake));
    return true;
  }

  /** Keeps only the newest command, replacing any queued input. */
  public boolean offerLatest(int sequence, byte forward, byte strafe, boolean brake) {
    if (sequence <= received || forward < -1 || forward > 1
        || strafe < -1 || strafe > 1) return false;
    received = sequence;
    queue.clear();
    queue.addLast(new Command(sequence, forward, strafe, brake));
    return true;
  }

  public Command poll() {
    Command command = queue.pollFirst();
    if (command != null) applied = command.sequence;
    return command;
  }

  public int acknowledged() { return applied; }
  public int size() { return queue.size(); }
  public void clear() { queue.clear(); received = applied = -1; }

  /** Heading change for one tick. */
  public static float yawChange(float steering, double speed, boolean hover,
      boolean autopilot) {
    // Hover turning ignores speed magnitude and uses only its sign to flip steering, and an
    // autopilot hover turns nothing here.
    if (hover) return autopilot ? 0F : steering * 1.7F
        * (speed < 0.0 ? -1 : 1);
    // Yaw scales with speed, so a stationary hull does not turn.
    return (float) (steering * speed * 11.0 * (1.0 - 0.45 * Math.abs(speed) / 0.28));
  }

  public static float yawChange(float steering, double speed, boolean hover,
      boolean autopilot, VehicleSteering.Profile supports, boolean grounded) {
    if (hover) return yawChange(steering, speed, true, autopilot);
    double travel = Math.abs(speed);
    // turn starts as the full-lock ground yaw divided by radiusFactor; speed 0.28 gives
    // 0.28*11*(1-0.45)=1.694, and radiusFactor 2 halves it to 0.847.
    double turn = Math.abs(yawChange(1F, speed, false, autopilot)
        / supports.radiusFactor);
    if (supports.wheels > 0 && supports.tracks == 0)
      turn *= TaxiWheelLayout.crawlGain(supports.radiusFactor, speed,
          supports.frontWheels);
    if (supports.radiusFactor < 1.0) { // Ackermann geometry cannot rotate at zero forward speed.
      // blend is a smoothstep of speed over 0.24; at speed 0.12 blend is 0.5, so turn is scaled by
      // 0.675 and capped at 1.9.
      double blend = Math.min(1.0, travel / 0.24);
      blend = blend * blend * (3.0 - 2.0 * blend);
      turn = Math.min(turn * (0.35 + 0.65 * blend), 0.60 + 2.60 * blend);
    }
    // Grounded tracks-only hulls keep at least 0.6 per tick even at zero speed.
    if (supports.tracksOnly() && grounded) turn = Math.max(.6, turn);
    // Reversing flips the steering sign, and the magnitude is capped at 8 per tick.
    return (float) (steering * (speed < 0.0 ? -1 : 1) * Math.min(8.0, turn));
  }

  public static float autopilotYawLimit(VehicleSteering.Profile supports,
      boolean hover) {
    // radiusFactor 0.25 gives 12, capped to 8; hover always uses 3.
    return hover ? 3F : (float) Math.min(8.0, 3.0 / supports.radiusFactor);
  }
}
