package com.evmevel.persistence;

/** The ramp controller's saved scalar settings, as both versions store them. */
public final class RampControllerData {
    /** Offsets in whole blocks from the controller to where the ramp starts and ends. */
    public final int startOffset, endOffset;
    public final int treadPixels;
    public final boolean activateOnPower, elevator, extendSegments;
    public final int speed;
    public final boolean matchTextures;
    public final int travelAxis;
    public final boolean hasDirection;
    public final int direction;
    public final int redstoneChannel;

    public RampControllerData(int startOffset, int endOffset, int treadPixels, boolean activateOnPower,
            boolean elevator, boolean extendSegments, int speed, boolean matchTextures, int travelAxis,
            boolean hasDirection, int direction, int redstoneChannel) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.treadPixels = treadPixels;
        this.activateOnPower = activateOnPower;
        this.elevator = elevator;
        this.extendSegments = extendSegments;
        this.speed = speed;
        this.matchTextures = matchTextures;
        this.travelAxis = travelAxis;
        this.hasDirection = hasDirection;
        this.direction = direction;
        this.redstoneChannel = redstoneChannel;
    }

    /**
     * Missing keys take a new controller's settings: start 0, end 3 blocks down, 8-pixel treads,
     * opening on power, normal speed, matching textures and no travel direction (RampDirection absent). SpeedMode wins over the older Speed key.
     */
    public static RampControllerData read(HousingTags tag) {
        int speed = tag.containsInt("SpeedMode") ? tag.getInt("SpeedMode") : tag.containsInt("Speed") ? tag.getInt("Speed") : 1;
        return new RampControllerData(
                tag.containsInt("StartOffset") ? tag.getInt("StartOffset") : 0,
                tag.containsInt("EndOffset") ? tag.getInt("EndOffset") : -3,
                tag.containsInt("TreadPixels") ? tag.getInt("TreadPixels") : 8,
                !tag.containsBoolean("ActivateOnPower") || tag.getBoolean("ActivateOnPower"),
                tag.getBoolean("Elevator"), tag.getBoolean("ExtendSegments"), speed,
                !tag.containsBoolean("MatchTextures") || tag.getBoolean("MatchTextures"),
                tag.getInt("TravelAxis"), tag.containsInt("RampDirection"), tag.getInt("RampDirection"),
                Math.max(0, tag.getInt("RedstoneChannel")));
    }
}
