/*
 * Holds a ramp's settings during dialog editing, together with its scan and horizontal facings,
 * and produces new drafts from dialog actions or offset edits. The constructor makes sure the
 * settings always carry an explicit direction, filling it from the horizontal facing when it is
 * absent. dialogState and action convert between these settings and RampDialog.State. The
 * direction is stored as a 2D index here and as a 3D face value in the dialog.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.RampDialog;

import java.util.Objects;

import net.minecraft.core.Direction;

public record NativeRampDraft(NativeRampSettings settings, Direction scanFacing, Direction horizontalFacing) {
    public NativeRampDraft {
        Objects.requireNonNull(settings);
        Objects.requireNonNull(scanFacing);
        Objects.requireNonNull(horizontalFacing);
        // The facing must be horizontal because its 3D value seeds the fallback direction.
        if (!horizontalFacing.getAxis().isHorizontal())
            throw new IllegalArgumentException("Horizontal Ramp travel fallback");
        // A missing direction is resolved from the horizontal facing and converted to a 2D index.
        // copy always sets hasDirection, so drafts rebuilt from these settings skip this branch.
        if (!settings.hasDirection()) {
            settings = copy(settings, settings.startHalf(), settings.powerOn(), settings.elevator(),
                settings.extend(), settings.speed(), settings.matchTextures(), settings.interpolation(),
                settings.escalator(), settings.moat(), settings.verticalLayout(), settings.travelAxis(),
                Direction.from3DDataValue(settings.resolvedDirection(horizontalFacing.get3DDataValue())).get2DDataValue(),
                settings.analogDeployment());
        }
    }

    public int mode() {
        return settings.mode();
    }

    public RampDialog.State dialogState() {
        NativeRampSettings value = settings;
        RampDialog.State state = new RampDialog.State();
        state.start = value.startHalf();
        state.end = value.endHalf();
        state.tread = value.treadPixels();
        state.power = value.powerOn();
        state.elevator = value.elevator();
        state.extend = value.extend();
        state.speed = value.speed();
        state.match = value.matchTextures();
        state.interpolation = value.interpolation();
        state.escalator = value.escalator();
        state.moat = value.moat();
        state.vertical = value.verticalLayout();
        state.travel = value.travelAxis();
        // The 2D index becomes a 3D face value for the dialog; for example, index 1 becomes 4.
        // action reverses this conversion.
        state.direction = Direction.from2DDataValue(value.direction()).get3DDataValue();
        state.scanFacing = scanFacing.get3DDataValue();
        state.analog = value.analogDeployment();
        return state;
    }

    /**
     * Keeps endHalf, treadPixels and channels from source, takes the other fields from the
     * arguments, and always sets hasDirection.
     */
    private static NativeRampSettings copy(
        NativeRampSettings source, int startHalf, boolean powerOn, boolean elevator, boolean extend,
        int speed, boolean matchTextures, int interpolation, int escalator, boolean moat,
        boolean verticalLayout, int travelAxis, int direction, boolean analogDeployment) {
        return new NativeRampSettings(startHalf, source.endHalf(), source.treadPixels(),
            powerOn, elevator, extend, speed, matchTextures, interpolation, escalator, moat,
            verticalLayout, travelAxis, true, direction, analogDeployment, source.channels());
    }

    /**
     * The dialog state has no channel list, so channels are carried over from this draft; both
     * facings also stay the same.
     */
    public NativeRampDraft action(int action, int operand) {
        RampDialog.State next = RampDialog.action(dialogState(), action, operand);
        int direction = Direction.from3DDataValue(next.direction).get2DDataValue();
        return new NativeRampDraft(new NativeRampSettings(next.start, next.end, next.tread,
            next.power, next.elevator, next.extend, next.speed, next.match,
            next.interpolation, next.escalator, next.moat, next.vertical,
            next.travel, true, direction, next.analog, settings.channels()), scanFacing, horizontalFacing);
    }

    /**
     * Replaces only the offsets, the tread and the channel list; every other field, including the
     * direction, is kept.
     */
    public NativeRampDraft offsets(int startHalf, int endHalf, int tread, ChannelList channels) {
        NativeRampSettings s = settings;
        return new NativeRampDraft(new NativeRampSettings(startHalf, endHalf, tread,
            s.powerOn(), s.elevator(), s.extend(), s.speed(), s.matchTextures(), s.interpolation(),
            s.escalator(), s.moat(), s.verticalLayout(), s.travelAxis(), s.hasDirection(),
            s.direction(), s.analogDeployment(), channels), scanFacing, horizontalFacing);
    }
}
