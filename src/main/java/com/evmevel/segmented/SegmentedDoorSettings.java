/*
 * Holds the validated, immutable configuration of a Segmented Door cell and converts it between
 * three forms: the object itself, NBT tags and a fixed-order byte packet. Every constructor
 * funnels into the ten-argument one, which rejects out-of-range values, so every instance that
 * exists has passed those checks. Because the fields are final, activation, position, tread and
 * shared each return a copy with some fields replaced. write and read round-trip through a nested
 * SegmentedSettings compound, and encode and decode round-trip through up to sixteen bytes; read
 * falls back to LEGACY on bad input, while decode throws.
 */
package com.evmevel.segmented;

import com.evmevel.tiles.DoorGlassAppearance;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.NBTTagCompound;

public final class SegmentedDoorSettings
{
    /**
     * Values for direction; the constructor accepts only 0 to 3, matching these four constants.
     */
    public static final int UP = 0;
    public static final int DOWN = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    /**
     * Size of the packet written by encode: seven one-byte fields, a four-byte glass material,
     * three glass bytes, then position and tread, 7 + 4 + 3 + 1 + 1 = 16.
     */
    public static final int PACKET_BYTES = 16;

    /**
     * Baseline settings: direction UP, not straight, layout 1, activation 0, no window, shape 0,
     * no join, glass material -1, position 0 and 16 tread pixels.
     */
    public static final SegmentedDoorSettings DEFAULT = new SegmentedDoorSettings(
            UP, false, 1, 0, false, 0, false,
            new DoorGlassAppearance(-1, 0, 1, 1));

    /**
     * Same as DEFAULT except activation -1, the one value below 0 the constructor allows; write
     * erases every Segmented key for it, and read returns it whenever the nested compound is
     * absent or invalid.
     */
    public static final SegmentedDoorSettings LEGACY = DEFAULT.activation(-1);

    public final int direction;
    public final int layout;
    public final int activation;
    public final int shape;
    public final int position;
    public final int treadPixels;
    public final boolean straight;
    public final boolean window;
    public final boolean join;
    public final DoorGlassAppearance glass;

    /**
     * Convenience constructor using position 0 and the default 16 tread pixels.
     */
    public SegmentedDoorSettings(int direction, boolean straight, int layout, int activation,
                                 boolean window, int shape, boolean join, DoorGlassAppearance glass)
    {
        this(direction, straight, layout, activation, window, shape, join, glass, 0);
    }

    public SegmentedDoorSettings(int direction, boolean straight, int layout, int activation,
                                 boolean window, int shape, boolean join, DoorGlassAppearance glass, int position)
    {
        this(direction, straight, layout, activation, window, shape, join, glass, position,
                16);
    }

    /**
     * Sole validating constructor: tread must pass SegmentedTreads.valid, position must be 0..2,
     * direction 0..3, layout 0..2, activation -1..2 and shape 0..3, and glass must be non-null
     * with a material other than -2; any failure throws IllegalArgumentException, which read
     * relies on to fall back to LEGACY.
     */
    public SegmentedDoorSettings(int direction, boolean straight, int layout, int activation,
                                 boolean window, int shape, boolean join, DoorGlassAppearance glass,
                                 int position, int treadPixels)
    {
        if (!SegmentedTreads.valid(treadPixels))
        {
            throw new IllegalArgumentException("Invalid Segmented Door tread size");
        }
        this.treadPixels = treadPixels;
        if (position < 0 || position > 2)
        {
            throw new IllegalArgumentException("Invalid Segmented Door position");
        }
        if (direction < 0 || direction > 3 || layout < 0 || layout > 2 || activation < -1
                || activation > 2 || shape < 0 || shape > 3 || glass == null
                || glass.material == -2)
        {
            throw new IllegalArgumentException("Invalid Segmented Door settings");
        }
        this.position = position;
        this.direction = direction;
        this.straight = straight;
        this.layout = layout;
        this.activation = activation;
        this.window = window;
        this.shape = shape;
        this.join = join;
        this.glass = glass;
    }

    /**
     * Copies every field except activation; the constructor revalidates the new value.
     */
    public SegmentedDoorSettings activation(int value)
    {
        return new SegmentedDoorSettings(this.direction, this.straight, this.layout, value,
                this.window, this.shape, this.join, this.glass, this.position, this.treadPixels);
    }

    /**
     * Adopts the source's direction, straight, layout, activation, position and tread while
     * keeping this instance's window, shape, join and glass; returns this unchanged when those six
     * fields already match, so no new object is built.
     */
    public SegmentedDoorSettings shared(SegmentedDoorSettings source)
    {
        if (this.direction == source.direction && this.straight == source.straight
                && this.layout == source.layout && this.activation == source.activation
                && this.position == source.position && this.treadPixels == source.treadPixels)
        {
            return this;
        }
        return new SegmentedDoorSettings(source.direction, source.straight, source.layout,
                source.activation, this.window, this.shape, this.join, this.glass,
                source.position, source.treadPixels);
    }

    public SegmentedDoorSettings position(int value)
    {
        return new SegmentedDoorSettings(this.direction, this.straight, this.layout,
                this.activation, this.window, this.shape, this.join, this.glass, value,
                this.treadPixels);
    }

    public SegmentedDoorSettings tread(int value)
    {
        return new SegmentedDoorSettings(this.direction, this.straight, this.layout,
                this.activation, this.window, this.shape, this.join, this.glass, this.position,
                value);
    }

    /**
     * Offset along the door's depth by position: 1 gives -13/32 (-0.40625), 2 gives +13/32, and 0
     * stays centred at 0.
     */
    public double depthOffset()
    {
        return this.position == 1 ? -13.0 / 32.0 : this.position == 2 ? 13.0 / 32.0 : 0.0;
    }

    /**
     * True only for a solid (non-window) cell with layout 1.
     */
    public boolean nativePanel()
    {
        return !this.window && this.layout == 1;
    }

    /**
     * Writes both a flat set of Segmented* keys and a nested SegmentedSettings compound; read
     * consults only the nested compound. Tread and position keys are removed rather than written
     * when they hold their defaults (16 and 0), so values from an earlier write cannot linger.
     */
    public void write(NBTTagCompound tag)
    {
        // LEGACY is stored as the absence of every key, so a later read, finding no compound,
        // returns LEGACY again.
        if (this.equals(LEGACY))
        {
            tag.func_82580_o("SegmentedSettings");
            String[] fields = {"SegmentedTread", "SegmentedPosition", "SegmentedSlide",
                    "SegmentedStraight", "SegmentedLayout", "SegmentedWindow",
                    "SegmentedShape", "SegmentedJoin", "SegmentedGlassMaterial",
                    "SegmentedGlassShade", "SegmentedGlassTint", "SegmentedGlassLayout"};
            for (String field : fields)
            {
                tag.func_82580_o(field);
            }
            return;
        }
        if (this.treadPixels != 16)
        {
            tag.func_74768_a("SegmentedTread", this.treadPixels);
        }
        else
        {
            tag.func_82580_o("SegmentedTread");
        }
        if (this.position != 0)
        {
            tag.func_74768_a("SegmentedPosition", this.position);
        }
        else
        {
            tag.func_82580_o("SegmentedPosition");
        }
        tag.func_74768_a("SegmentedSlide", this.direction);
        tag.func_74757_a("SegmentedStraight", this.straight);
        tag.func_74768_a("SegmentedLayout", this.layout);
        tag.func_74757_a("SegmentedWindow", this.window);
        tag.func_74768_a("SegmentedShape", this.shape);
        tag.func_74757_a("SegmentedJoin", this.join);
        tag.func_74768_a("SegmentedGlassMaterial", this.glass.material);
        tag.func_74768_a("SegmentedGlassShade", this.glass.shade);
        tag.func_74768_a("SegmentedGlassTint", this.glass.tint);
        tag.func_74768_a("SegmentedGlassLayout", this.glass.layout);
        // The nested form also omits default position and tread; read restores 0 and 16 when those
        // keys are missing.
        NBTTagCompound settings = new NBTTagCompound();
        if (this.position != 0)
        {
            settings.func_74768_a("Position", this.position);
        }
        if (this.treadPixels != 16)
        {
            settings.func_74768_a("TreadPixels", this.treadPixels);
        }
        settings.func_74768_a("Direction", this.direction);
        settings.func_74757_a("Straight", this.straight);
        settings.func_74768_a("Layout", this.layout);
        settings.func_74768_a("Activation", this.activation);
        settings.func_74757_a("Window", this.window);
        settings.func_74768_a("Shape", this.shape);
        settings.func_74757_a("Join", this.join);
        // Glass writes its own fields into the same compound, which DoorGlassAppearance.read
        // parses back in read.
        this.glass.write(settings);
        tag.func_74782_a("SegmentedSettings", settings);
    }

    public static SegmentedDoorSettings read(NBTTagCompound tag)
    {
        // Type 10 is the NBT compound id; a missing entry, or one of another type, means no stored
        // settings.
        if (!tag.func_150297_b("SegmentedSettings", 10))
        {
            return LEGACY;
        }
        NBTTagCompound ng = tag.func_74775_l("SegmentedSettings");
        DoorGlassAppearance glass = DoorGlassAppearance.read(ng);
        // A glass material of -2 would make the constructor throw, so the default glass replaces
        // it instead of discarding all the settings.
        if (glass.material == -2)
        {
            glass = DEFAULT.glass;
        }
        try
        {
            // Absent integer and boolean keys read as 0 and false; TreadPixels is checked as an
            // int (type 3) so that its absence yields 16 rather than 0.
            return new SegmentedDoorSettings(ng.func_74762_e("Direction"),
                    ng.func_74767_n("Straight"), ng.func_74762_e("Layout"),
                    ng.func_74762_e("Activation"), ng.func_74767_n("Window"),
                    ng.func_74762_e("Shape"), ng.func_74767_n("Join"), glass,
                    ng.func_74762_e("Position"), ng.func_150297_b("TreadPixels", 3)
                            ? ng.func_74762_e("TreadPixels") : 16);
        }
        catch (IllegalArgumentException e)
        {
            // Any out-of-range stored value degrades to LEGACY instead of failing the load.
            return LEGACY;
        }
    }

    /**
     * Field order here must match decode exactly. Activation is shifted by one so that -1..2 fits
     * an unsigned byte as 0..3; the other byte fields are written as their low eight bits.
     */
    public void encode(ByteBuf buffer)
    {
        buffer.writeByte(this.direction);
        buffer.writeBoolean(this.straight);
        buffer.writeByte(this.layout);
        buffer.writeByte(this.activation + 1);
        buffer.writeBoolean(this.window);
        buffer.writeByte(this.shape);
        buffer.writeBoolean(this.join);
        buffer.writeInt(this.glass.material);
        buffer.writeByte(this.glass.shade);
        buffer.writeByte(this.glass.tint);
        buffer.writeByte(this.glass.layout);
        buffer.writeByte(this.position);
        buffer.writeByte(this.treadPixels);
    }

    public static SegmentedDoorSettings decode(ByteBuf buffer)
    {
        // Accepts 14, 15 or 16 bytes: a 15-byte packet lacks the trailing tread byte, a 14-byte
        // one lacks both position and tread, and the missing values default to 0 and 16 below.
        if (buffer.readableBytes() != 16 && buffer.readableBytes() != 15
                && buffer.readableBytes() != 14)
        {
            throw new IllegalArgumentException("Invalid Segmented Door settings length");
        }
        int direction = buffer.readUnsignedByte();
        boolean straight = bool(buffer);
        int layout = buffer.readUnsignedByte();
        // Undoes the +1 shift from encode, so byte 0 becomes activation -1.
        int activation = buffer.readUnsignedByte() - 1;
        boolean window = bool(buffer);
        int shape = buffer.readUnsignedByte();
        boolean join = bool(buffer);
        DoorGlassAppearance glass = new DoorGlassAppearance(buffer.readInt(),
                buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte());
        // Trailing bytes are read only if present; the constructor still validates every value, so
        // bad values throw IllegalArgumentException just as a bad length does.
        return new SegmentedDoorSettings(direction, straight, layout, activation, window, shape,
                join, glass, buffer.isReadable() ? buffer.readUnsignedByte() : 0,
                buffer.isReadable() ? buffer.readUnsignedByte() : 16);
    }

    /**
     * Strict boolean: only 0 or 1 are accepted, and any other byte throws rather than being read
     * as true.
     */
    private static boolean bool(ByteBuf buffer)
    {
        int value = buffer.readUnsignedByte();
        if (value > 1)
        {
            throw new IllegalArgumentException("Invalid Segmented Door flag");
        }
        return value == 1;
    }

    @Override
    public int hashCode()
    {
        int h = this.direction;
        h = h * 31 + (this.straight ? 1 : 0);
        h = h * 31 + this.layout;
        h = h * 31 + this.activation;
        h = h * 31 + (this.window ? 1 : 0);
        h = h * 31 + this.shape;
        h = h * 31 + (this.join ? 1 : 0);
        h = h * 31 + this.glass.hashCode();
        h = h * 31 + this.position;
        // The tread term is skipped at the default 16, so such settings hash from the other fields
        // alone; equals still compares tread.
        if (this.treadPixels == 16)
        {
            return h;
        }
        return h * 31 + this.treadPixels;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SegmentedDoorSettings)) return false;
        SegmentedDoorSettings settings = (SegmentedDoorSettings) o;
        return this.treadPixels == settings.treadPixels && this.position == settings.position &&
                this.direction == settings.direction && this.straight == settings.straight &&
                this.layout == settings.layout && this.activation == settings.activation &&
                this.window == settings.window && this.shape == settings.shape &&
                this.join == settings.join && this.glass.equals(settings.glass);
    }
}
