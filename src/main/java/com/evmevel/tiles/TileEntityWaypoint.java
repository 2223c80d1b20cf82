/*
 * Waypoint tile that keeps stop, departure, delay and hover settings and can raise its own local
 * redstone signal as a pulse. emit sets the emitting flag, registers with RedstoneChannels and
 * reports the change; endPulse clears it and unregisters, so the two calls are meant to come in
 * that order.
 */
package com.evmevel.tiles;

import com.evmevel.redstone.RedstoneChannels;

import net.minecraft.nbt.NBTTagCompound;

public final class TileEntityWaypoint extends TileEntityAutopilot {
    public boolean autoDepart = true;
    public int delay = 100, stopMode = 1, departMode = 1, hoverHeight;
    public boolean directSignal = true;
    private boolean emitting;

    @Override
    public boolean hasLocalRedstoneSignal() {
        // The flag set by emit is the only source of this signal, since setChannelSignal ignores
        // its input.
        return emitting;
    }

    public void emit() {
        // The flag is set before RedstoneChannels is told, so hasLocalRedstoneSignal already
        // returns true when inputChanged runs.
        emitting = true;
        RedstoneChannels.register(this);
        RedstoneChannels.inputChanged(this);
        field_145850_b.func_175685_c(field_174879_c, func_145838_q(), false);
        // Schedule a block update for this waypoint 4 ticks later.
        field_145850_b.func_175684_a(field_174879_c, func_145838_q(), 4);
    }

    public void endPulse() {
        emitting = false;
        RedstoneChannels.unregister(this);
        field_145850_b.func_175685_c(field_174879_c, func_145838_q(), false);
    }

    @Override
    public void setChannelSignal(boolean value) {}

    @Override
    public void onLoad() {}

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound n) {
        super.func_189515_b(n);
        n.func_74757_a("WaypointAuto", autoDepart);
        n.func_74757_a("WaypointDirect", directSignal);
        n.func_74768_a("WaypointDelay", delay);
        n.func_74768_a("WaypointStop", stopMode);
        n.func_74768_a("WaypointDepart", departMode);
        n.func_74768_a("WaypointHeight", hoverHeight);
        return n;
    }

    @Override
    public void func_145839_a(NBTTagCompound n) {
        super.func_145839_a(n);
        // A missing key reads as true, the same as the field's default.
        autoDepart = !n.func_74764_b("WaypointAuto") || n.func_74767_n("WaypointAuto");
        directSignal = !n.func_74764_b("WaypointDirect") || n.func_74767_n("WaypointDirect");
        // The value is clamped to 0..72000: a stored 100000 loads as 72000, -5 as 0, and a missing
        // key as 100.
        delay = Math.max(0, Math.min(72000, n.func_74764_b("WaypointDelay") ? n.func_74762_e("WaypointDelay") : 100));
        stopMode = Math.max(0, Math.min(2, n.func_74764_b("WaypointStop") ? n.func_74762_e("WaypointStop") : 1));
        // The floor here is 1, not 0, so a stored 0 loads as 1.
        departMode = Math.max(1, Math.min(2, n.func_74764_b("WaypointDepart") ? n.func_74762_e("WaypointDepart") : 1));
        hoverHeight = Math.max(0, Math.min(16, n.func_74762_e("WaypointHeight")));
    }
}
