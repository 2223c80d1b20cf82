// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each absolute or relative (~) to the source's position. */
public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(x.get(at.x), y.get(at.y), z.get(at.z));
    }
    /** Integers read as block coordinates. */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader); }
        reader.skip();
        WorldCoordinate y = WorldCoordinate.parseInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader); }
        reader.skip();
        return new WorldCoordinates(x, y, WorldCoordinate.parseInt(reader));
    }

    public record WorldCoordinate(boolean relative, double value) {
        public double get(double origin) { return relative ? value + origin : value; }
        public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '^') throw new CommandSyntaxException("Cannot mix world & local coordinates (everything must either use ^ or not)", reader);
            if (!reader.canRead()) throw new CommandSyntaxException("Expected integer", reader);
            boolean relative = reader.peek() == '~';
            if (relative) reader.skip();
            double v = reader.canRead() && reader.peek() != ' ' ? (relative ? reader.readDouble() : reader.readInt()) : 0.0;
            return new WorldCoordinate(relative, v);
        }
    }
}
