package com.evmevel.persistence;

/** Validated saved chair settings and the seat heights derived from them. */
public final class ChairSettings {
    public static final String STYLE="ChairStyle", HEIGHT="ChairHeight", ANGLE="ChairAngle",
            JOIN="SeatJoin", PILOT_HEIGHT="PilotHeight";
    /** Used when no value is stored. */
    public static final boolean DEFAULT_TAXI_ON_BOARDING=true;
    /**
     * The value applies only when stored is true, and otherwise the default applies.
     */
    public static boolean taxiOnBoarding(boolean stored,boolean value){return stored?value:DEFAULT_TAXI_ON_BOARDING;}
    /**
     * Both tables are indexed by style 0..4, matching the range valid() accepts.
     */
    private static final double[] CUSHIONS = {0.75, 0.6875, 0.75, 0.6875, 0.625};
    private static final double[] BACKS = {1.50, 1.3125, 1.4375, 1.46875, 1.15625};
    public final int style, height, angle; public final boolean join;

    public ChairSettings(int style,int height,int angle,boolean join) {
        if (!valid(style,height,angle)) throw new IllegalArgumentException("Invalid chair settings");
        this.style=style; this.height=height; this.angle=angle; this.join=join;
    }
    public static boolean valid(int style,int height,int angle){
        return style>=0 && style<5 && height>=0 && height<3
                && angle>=0 && angle<8;
    }
    public static int style(int value){return Math.max(0,Math.min(4,value));}
    /**
     * A missing height defaults to 1, the zero-offset height.
     */
    public static int height(boolean stored,int value){return stored?Math.max(0,Math.min(2,value)):1;}
    public static int angle(int value){return Math.max(0,Math.min(7,value));}
    /**
     * Height 1 is the zero offset, each step is 2 pixels, and joining adds 1. Height 0 gives -2,
     * and height 2 connected gives 3.
     */
    public static int heightOffsetPixels(int height,boolean connected){return (height-1)*2+(connected?1:0);}
    /**
     * Style 0 at height 2 gives 0.75 + 2/16 = 0.875.
     */
    public static double cushion(int style,int height){return CUSHIONS[style]+heightOffsetPixels(height,false)/16.0;}
    public static double back(int style,int height){return BACKS[style]+heightOffsetPixels(height,false)/16.0;}
    /** Cushion height of a joined chair; joining adds one pixel. */
    public static double connectedCushion(boolean luxury,int height){return (luxury?9:8)/16.0+heightOffsetPixels(height,true)/16.0;}
    /** Pilot seat height step, clamped to 0..3. */
    public static int pilotHeight(int value){return Math.max(0,Math.min(3,value));}
    /**
     * Each step is 1/8 block, so height 3 gives 7/16 + 6/16 = 13/16.
     */
    public static double pilotCushion(int height){return 7.0/16.0+height/8.0;}
    /** 0 unjoined or no neighbour, 1 right neighbour only, 2 both neighbours, 3 left neighbour only. */
    public static int part(boolean join,boolean left,boolean right){
        if(!join)return 0;
        if(left)return right?2:3; return right?1:0;
    }
    /** Chairs join only when loaded, alike, equally high and the other chair also joins. */
    public static boolean connects(boolean loaded,boolean sameClass,boolean sameFloor,
            boolean sameAxis,int leftHeight,int rightHeight,boolean rightJoin){
        return loaded && sameClass && sameFloor && sameAxis
                && leftHeight==rightHeight && rightJoin;
    }
}
