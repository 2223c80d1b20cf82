/*
 * Draws in-world screen panels, either a list of redstone control rows or a vehicle instrument,
 * onto a block face in a 128-unit-wide panel space. Each entry point fetches or builds a matrix
 * that maps panel coordinates onto the face's ScreenSurface.Quad. It then batches coloured quads
 * through rect into the shared Tessellator, finishes that batch, and draws text on top with text
 * or statusText. Two pieces of static state are shared: the MATRICES cache and panelAlpha. The
 * opacity overload of drawVehicle sets panelAlpha for one draw, and rect, text, alpha and
 * panelBackground read it. Vehicle screens go through drawVehicleSelection to the status,
 * speed-autopilot or VehicleInstrumentRenderer drawing.
 */
package com.evmevel.client;

import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleReservesPanel;
import com.evmevel.screen.VehicleStatusLayout;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.VehicleStatus;

import java.nio.FloatBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class RedstoneScreenRenderer
{

    /**
     * Resets render state and binds the texture from RenderIdentifierCache.white(). Every drawing
     * method calls it after setting up blending and before filling the buffer, so the quads from
     * rect take their appearance from their vertex colours.
     */
    static void bindWhite()
    {
        GlStateManager.func_179145_e();
        GlStateManager.func_179140_f();
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        GlStateManager.func_179089_o();
        GlStateManager.func_179129_p();
        net.minecraft.client.renderer.Tessellator.func_178181_a().func_178180_c().func_178969_c(0, 0, 0);
        GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        GlStateManager.func_179090_x();
        GlStateManager.func_179098_w();
        GlStateManager.func_179144_i(0);
        Minecraft.func_71410_x().func_110434_K()
            .func_110577_a(RenderIdentifierCache.white());
    }


    /**
     * Caches one matrix buffer per frame quad, looked up through the Quad's own equals and
     * hashCode. WeakHashMap keys are held weakly, so an entry can vanish once nothing else
     * references its quad, and the next draw then rebuilds it.
     */
    private static final Map<ScreenSurface.Quad, FloatBuffer> MATRICES =
        new WeakHashMap<ScreenSurface.Quad, FloatBuffer>();

    /**
     * Builds a 4x4 matrix as four columns of four floats. Panel x from 0 to 128 runs from
     * topRight.x to topLeft.x, and panel y from 0 to pixels runs from topRight toward bottomRight
     * in y and z. Panel depth runs along the face normal (ny, nz), and the origin is lifted 0.02
     * off the face. Example: topRight.x 1 and topLeft.x 0 give a scale of -1/128, so panel x 128
     * lands on world x 0. Only the x difference of the top edge is used, so the panel's width
     * always lies along world x.
     */
    private static java.nio.FloatBuffer matrix(ScreenSurface.Quad frame, int pixels)
    {
        java.nio.FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        matrix.put(new float[] {
            (float) (frame.topLeft.x - frame.topRight.x) / 128F, 0, 0, 0,
            0, (float) (frame.bottomRight.y - frame.topRight.y) / pixels,
            (float) (frame.bottomRight.z - frame.topRight.z) / pixels, 0,
            0, frame.ny, frame.nz, 0,
            (float) frame.topRight.x, (float) frame.topRight.y + frame.ny * 0.02F,
            (float) frame.topRight.z + frame.nz * 0.02F, 1
        });
        // Flipping sets the limit to 16 and the position to 0 so the buffer can be read. Callers
        // still rewind before each use because reading moves the position.
        matrix.flip();
        return matrix;
    }

    /**
     * Resolves the frame for the screen's slot from the block state and tile, then draws with it.
     */
    static void draw(RedstoneScreenContents screen, IBlockState state)
    {
        ScreenSurface.Quad frame = FrameSurfaceRenderer.content(screen.tile(),
            RedstoneScreenInteractions.surface(state, screen.tile(), screen.slot()));
        draw(screen, state, frame);
    }

    @SuppressWarnings("deprecation")
    static void draw(RedstoneScreenContents screen, IBlockState state,
        ScreenSurface.Quad frame)
    {
        // The height in panel units comes from the block and slot. It sets the vertical scale of
        // the matrix and the background's bottom edge.
        int height = RedstoneScreenInteractions.displayHeight(state.func_177230_c(), screen.slot());
        // Draws no more than maxRows rows even when the list holds more.
        int rows = Math.min(screen.rows().size(), screen.maxRows());
        java.nio.FloatBuffer matrix = MATRICES.get(frame);
        if(matrix == null)
        {
            matrix = matrix(frame, height);
            MATRICES.put(frame, matrix);
        }
        // The first row's top edge. Each later row sits 12 units lower, with a 10-unit body and a
        // 2-unit gap.
        int top = RedstoneScreenInteractions.rowTop(state.func_177230_c(), screen.slot());
        // Screens reported as half-size get no title bar, so rows can start higher.
        boolean header = !RedstoneScreenInteractions.half(state.func_177230_c(), screen.slot());

        GlStateManager.func_179094_E();
        matrix.rewind();
        GlStateManager.func_179110_a(matrix);
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240F, 240F);
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ONE, GL11.GL_ZERO);
        GlStateManager.func_179098_w();
        bindWhite();
        BufferBuilder builder = net.minecraft.client.renderer.Tessellator.func_178181_a()
            .func_178180_c();
        builder.func_181668_a(GL11.GL_QUADS, BlockSurfaceFormat.get());
        // Depths 0, 0.01, 0.02, 0.03 and 0.04 stack the layers (background, row, frame, fill,
        // bars) along the panel normal, so later layers are not hidden by earlier ones.
        rect(builder, 0, 0, 128, height, 0D, 0xFF0A141D);
        if(header)
            rect(builder, 3, 3, 125, 20, 0.01D, 0xFF23465A);
        for(int i = 0; i < rows; i++)
        {
            RedstoneScreenContents.Row row = screen.rows().get(i);
            int y = top + i * 12;
            // Slider rows and inactive rows share the dull fill. Active toggle and status rows get
            // the green fill.
            rect(builder, 6, y, 122, y + 10, 0.01D,
                (row.slider || !row.active()) ? 0xFF1C2B37 : 0xFF174C3B);
            if(row.status)
            {
                battery(builder, y, row.level());
            }
            else if(row.slider)
            {
                for(int s = 0; s < row.segments(); s++)
                {
                    // Integer division spreads the 60-unit strip from x 60 to 120 over the
                    // segments with no gap. For example, 3 segments give 60..80, 80..100 and
                    // 100..120. With 0 segments the loop never runs and nothing is divided.
                    int left = 60 + 60 * s / row.segments();
                    int right = 60 + 60 * (s + 1) / row.segments();
                    rect(builder, left, y, right, y + 10, 0.02D, 0xFF91B5C8);
                    // Inner fill inset by 1. Segment 0 uses amber tones and every other segment
                    // uses cyan tones, each bright when selected and dark otherwise.
                    rect(builder, left + 1, y + 1, right - 1, y + 9, 0.03D,
                        row.selectedSegment() == s
                            ? s == 0 ? 0xFFFFB33B : 0xFF38DDE4
                            : s == 0 ? 0xFF4D3820 : 0xFF183B46);
                }
            }
            else
            {
                // Plain toggle rows get a small button area from x 98 to 120, whose label is drawn
                // in the text pass below.
                rect(builder, 98, y, 120, y + 10, 0.02D,
                    row.active() ? 0xFF30C58A : 0xFF45576A);
            }
        }
        // Finishes the quad batch before any text is drawn, because the font renderer issues its
        // own drawing.
        Tessellator.func_178181_a().func_78381_a();

        GlStateManager.func_179098_w();
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        if(header)
            text(font, font.func_78269_a(screen.title(), 112), 8, 8, 0xC8EEFF);
        // An empty row list shows two hint lines in place of rows.
        if(screen.rows().isEmpty())
        {
            text(font, "No controls", 8, 40, 0xB8C8D0);
            text(font, "Configure to add", 8, 54, 0x748C9C);
        }
        for(int i = 0; i < rows; i++)
        {
            RedstoneScreenContents.Row row = screen.rows().get(i);
            int y = top + i * 12;
            // Sliders get a narrower label width so the label stays left of the segment strip at x
            // 60.
            text(font, font.func_78269_a(row.label, row.slider ? 50 : 86), 8, y + 1,
                row.active() ? 0xDEFFF0 : 0xB8C8D8);
            if(!row.status && !row.slider)
                text(font, row.active() ? "ON" : row.pulse ? "GO" : "OFF",
                    100, y + 1, row.active() ? 0x082419 : 0xE0E8EF);
        }
        // Restores a white colour and the prior state so later rendering is not tinted or left
        // blending.
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }

    @SuppressWarnings("deprecation")
    static void battery(BufferBuilder builder, int y, int level)
    {
        rect(builder, 96, y, 119, y + 10, 0.02D, 0xFF91B5C8);
        rect(builder, 119, y + 3, 121, y + 7, 0.02D, 0xFF91B5C8);
        rect(builder, 97, y + 1, 118, y + 9, 0.03D, 0xFF142732);
        for(int bar = 0; bar < 5; bar++)
            rect(builder, 98 + bar * 4, y + 2, 101 + bar * 4, y + 8, 0.04D,
                level > bar * 3 ? 0xFF46D4B5 : 0xFF33434D);
    }


    /**
     * Picks the instrument from the texture choice stored for this slot, then draws it at the
     * tile's own position.
     */
    static void drawVehicle(TileEntityAnimatedScreenSelector tile, IBlockState state,
        int slot)
    {
        int height = RedstoneScreenInteractions.displayHeight(state.func_177230_c(), slot);
        ScreenSurface.Quad frame = FrameSurfaceRenderer.content(tile,
            RedstoneScreenInteractions.surface(state, tile, slot));
        drawVehicle(tile, frame, height,
            VehicleInstrument.forChoice(tile.getSurfaceTexture(slot)));
    }

    static void drawVehicle(TileEntityAnimatedScreenSelector tile,
        ScreenSurface.Quad frame, int height, VehicleInstrument instrument)
    {
        // Same cache lookup as in draw: the matrix is built only on a miss.
        java.nio.FloatBuffer matrix = MATRICES.get(frame);
        if(matrix == null)
        {
            matrix = matrix(frame, height);
            MATRICES.put(frame, matrix);
        }
        GlStateManager.func_179094_E();
        matrix.rewind();
        GlStateManager.func_179110_a(matrix);
        // The tile's world and position serve as the controller arguments for the instrument.
        drawVehicleSelection(instrument, tile.func_145831_w(),
            tile.func_174877_v(), height);
        GlStateManager.func_179121_F();
    }

    /**
     * Draws an instrument at a chosen opacity. panelAlpha is swapped in and restored in finally,
     * so even a throwing draw leaves later panels drawn at the previous opacity.
     */
    static void drawVehicle(World world, BlockPos controller,
        ScreenSurface.Quad frame, int height, VehicleInstrument instrument,
        float opacity)
    {
        java.nio.FloatBuffer matrix = MATRICES.get(frame);
        if(matrix == null)
        {
            matrix = matrix(frame, height);
            MATRICES.put(frame, matrix);
        }
        GlStateManager.func_179094_E();
        matrix.rewind();
        GlStateManager.func_179110_a(matrix);
        float previous = panelAlpha;
        panelAlpha = opacity;
        try
        {
            drawVehicleSelection(instrument, world, controller, height);
        }
        finally
        {
            panelAlpha = previous;
            GlStateManager.func_179121_F();
        }
    }


    /**
     * Dispatches by instrument. The autopilot panel uses only the world, not the controller
     * position, and a null instrument draws nothing.
     */
    static void drawVehicleSelection(VehicleInstrument instrument, World world,
        BlockPos controller, int height)
    {
        if(instrument == VehicleInstrument.STATUS)
            drawVehicleContents(world, controller, height);
        else if(instrument == VehicleInstrument.AUTOPILOT)
            drawSpeedPanel(world, height);
        else if(instrument != null)
            VehicleInstrumentRenderer.draw(instrument, world, controller, height);
    }


    /**
     * Draws a reserves panel through VehicleReservesPanel, adapting rect and statusText as lambda
     * callbacks. The background is told whether the panel is fully opaque.
     */
    static void drawReserves(VehicleStatus.Reserves supply, int height)
    {
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240F, 240F);
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA,
            GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ONE, GL11.GL_ZERO);
        bindWhite();
        BufferBuilder builder =
            net.minecraft.client.renderer.Tessellator.func_178181_a()
                .func_178180_c();
        builder.func_181668_a(GL11.GL_QUADS, BlockSurfaceFormat.get());
        VehicleReservesPanel.background((left, top, right, bottom, depth,
            color) -> rect(builder, left, top, right, bottom, depth, color),
            supply, height, panelAlpha == 1F);
        Tessellator.func_178181_a().func_78381_a();

        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        VehicleReservesPanel.labels((text, x, y, width, color) -> statusText(
            font, text, x, y, width, color), supply, height);
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
    }

    /**
     * Draws the speed and heading autopilot panel. ready requires a craft from a VehicleWorld, a
     * structure with speedModule set, and canHoldSpeed. When it is false, every button greys out
     * and the top line explains what is missing.
     */
    @SuppressWarnings("deprecation")
    private static void drawSpeedPanel(World world, int height)
    {
        com.evmevel.vehicle.EntityGroundVehicle craft =
            world instanceof com.evmevel.vehicle.VehicleWorld
                ? ((com.evmevel.vehicle.VehicleWorld) world).craft : null;
        boolean module = craft != null && craft.structure != null
            && craft.structure.speedModule;
        boolean ready = module && craft.canHoldSpeed();
        int speed = module ? craft.speedHoldSetting() : 0;
        int heading = module ? craft.headingHoldSetting() : 0;
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240F, 240F);
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA,
            GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ONE, GL11.GL_ZERO);
        bindWhite();
        BufferBuilder builder =
            net.minecraft.client.renderer.Tessellator.func_178181_a()
                .func_178180_c();
        builder.func_181668_a(GL11.GL_QUADS, BlockSurfaceFormat.get());
        panelBackground(builder, height, 0xFF14212E);
        // Actions 7 to 14 are the panel's buttons. Only action 7 with a nonzero speed target and
        // action 11 with a nonzero heading target are drawn as engaged.
        for(int actionId = 7; actionId <= 14; actionId++)
        {
            boolean active = actionId == 7 && speed > 0
                || actionId == 11 && heading > 0;
            rect(builder, SpeedAutopilotPanel.left(actionId),
                SpeedAutopilotPanel.top(actionId, height),
                SpeedAutopilotPanel.right(actionId),
                SpeedAutopilotPanel.bottom(actionId, height), 0.01D,
                !ready ? 0xFF3C4148 : active ? 0xFF26886C : 0xFF345D74);
        }
        Tessellator.func_178181_a().func_78381_a();

        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        // Used only when not ready. If the module is missing that message wins, otherwise the
        // module is there but canHoldSpeed is false.
        String status = !module ? "Autopilot Module required"
            : "Powered Flight required";
        statusText(font, ready ? SpeedAutopilotPanel.target(false, speed) : status,
            4, 3, 120, 0x9CF8DF);
        int headingRow = SpeedAutopilotPanel.row(true, height);
        statusText(font, SpeedAutopilotPanel.target(true, heading), 4,
            headingRow + 3, 120, 0x9CF8DF);
        // Live readouts need a panel at least 96 tall and a craft with a structure. They do not
        // need the module.
        if(height >= 96 && craft != null && craft.structure != null)
        {
            statusText(font,
                "Current  " + oneDecimal(Math.abs(craft.driveSpeed) * 72D) + " kb/h",
                4, 16, 120, 0xE1EEFF);
            statusText(font,
                "Current  " + Math.round(craft.compassHeading()) % 360 + "\u00b0",
                4, headingRow + 16, 120, 0xE1EEFF);
        }
        for(int actionId = 7; actionId <= 14; actionId++)
        {
            String label = SpeedAutopilotPanel.label(actionId,
                (SpeedAutopilotPanel.heading(actionId) ? heading : speed) > 0);
            // Centres the label in its button: x is the midpoint minus half the text width, and y
            // is the vertical midpoint moved up 4.
            int x = (SpeedAutopilotPanel.left(actionId)
                + SpeedAutopilotPanel.right(actionId) - font.func_78256_a(label)) / 2;
            int y = (SpeedAutopilotPanel.top(actionId, height)
                + SpeedAutopilotPanel.bottom(actionId, height)) / 2 - 4;
            text(font, label, x, y, ready ? 0xFFFFFF : 0x9AA9AF);
        }
        GlStateManager.func_179084_k();
    }

    /**
     * Draws the vehicle status panel. All state is computed first (controller presence,
     * conversion, flight and autonav, autopilot, mode and available modes). A quad pass and then a
     * text pass both branch on that state.
     */
    @SuppressWarnings("deprecation")
    static void drawVehicleContents(World world, BlockPos controller, int height)
    {
        boolean controllerMissing = !VehicleStatus.hasController(world, controller);
        com.evmevel.vehicle.EntityGroundVehicle craft =
            world instanceof com.evmevel.vehicle.VehicleWorld
                ? ((com.evmevel.vehicle.VehicleWorld) world).craft : null;
        TileEntityVehicleController controllerTile = controllerMissing ? null
            : VehicleStatus.controller(world, controller);
        // With a craft, conversion is read from transferInProgress. Without one it falls back to
        // the controller tile's converting flag. A missing controller always means not converting.
        boolean converting = !controllerMissing
            && (craft != null ? craft.transferInProgress
                : controllerTile != null && controllerTile.converting);
        boolean hovering = craft != null && craft.hover;
        // Panels 64 units tall or less use the compact layout, referred to here as parked.
        boolean parked = height <= 64;
        boolean autoNavigating = craft != null && craft.cruise.active();
        boolean flying = craft != null && (craft.flying() || craft.takeoffRoll());
        boolean emergencyAvailable = !controllerMissing && !converting
            && VehicleStatus.offersEmergencyPark(world,
                Minecraft.func_71410_x().field_71439_g);
        // The autopilot is looked up only when the controller is present, no conversion is
        // running, and the craft is neither flying nor auto-navigating. Otherwise it is null,
        // which hides the autopilot row and the Next button.
        TileEntityAutopilot autopilot = controllerMissing || converting
            || flying || autoNavigating ? null
                : VehicleStatus.find(world, controller);
        boolean autopilotOn = autopilot != null && autopilot.enabled();
        VehicleStatusLayout layout = VehicleStatusLayout.forHeight(height);
        // Mode 3 is forced during a takeoff roll, and 0 is used with no craft. The value is
        // compared against button index 0 to 3.
        int mode = craft == null ? 0 : craft.takeoffRoll() ? 3
            : craft.vehicleMode();
        // A missing controller or a running conversion passes 0 available modes to the layout.
        int availableModes = controllerMissing || converting ? 0
            : VehicleStatus.availableModes(world, controller,
                Minecraft.func_71410_x().field_71439_g);

        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240F, 240F);
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA,
            GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ONE, GL11.GL_ZERO);
        GlStateManager.func_179098_w();
        bindWhite();
        BufferBuilder builder =
            net.minecraft.client.renderer.Tessellator.func_178181_a()
                .func_178180_c();
        builder.func_181668_a(GL11.GL_QUADS, BlockSurfaceFormat.get());
        // The background is a flight, hover or ground tint when a craft and controller exist, and
        // brown otherwise.
        panelBackground(builder, height,
            craft != null && !controllerMissing
                ? craft.flying() ? 0xFF222947
                    : hovering ? 0xFF152D48 : 0xFF153A29
                : 0xFF362B19);

        if(converting)
        {
            // A 26-wide bar slides across the footer. For example, ticks of 40 give 120 % 90 = 30,
            // so the bar spans 36..62. The largest offset, 89, ends it at 121, inside the 122
            // edge. The footer is otherwise unused here because the autopilot and emergency
            // options are both off while converting.
            int offset = (int) (VehicleShapeRenderer.ticks() * 3D) % 90;
            rect(builder, 6, layout.footerTop, 122, layout.footerBottom,
                0.01D, 0xFF495C69);
            rect(builder, 6 + offset, layout.footerTop,
                32 + offset, layout.footerBottom, 0.02D, 0xFF37D8AD);
        }
        if(autopilot != null)
            rect(builder, 6, layout.autopilotTop, 122, layout.autopilotBottom,
                0.01D, autopilotOn ? 0xFF37D8AD : 0xFF495C69);
        for(int index = 0; index < 4; index++)
            rect(builder, layout.left(index), layout.top(index), layout.right(index),
                layout.bottom(index), 0.01D,
                layout.buttonColor(availableModes, index, mode));
        // The left footer button is the Next control for the autopilot. The emergency button takes
        // the right side.
        if(autopilot != null)
            rect(builder, 6, layout.footerTop, 48, layout.footerBottom,
                0.01D, 0xFF495C69);
        if(emergencyAvailable)
            rect(builder, 52, layout.footerTop, 122, layout.footerBottom,
                0.01D, 0xFF883C41);
        Tessellator.func_178181_a().func_78381_a();

        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        String vehicleName = controllerMissing ? "Vehicle Controller missing"
            : controllerTile != null && !controllerTile.vehicleName.isEmpty()
                ? controllerTile.vehicleName : "VEHICLE STATUS";
        for(int index = 0; index < 4; index++)
        {
            // Disabled buttons get grey text, the current mode gets dark text on its highlight,
            // and the rest get white.
            int color = !layout.enabled(availableModes, index) ? 0xA0AAB0
                : index == mode ? 0x072D24 : 0xFFFFFF;
            String label = VehicleStatusLayout.label(index);
            text(font, label, layout.centerX(index) - font.func_78256_a(label) / 2,
                layout.centerY(index) - 4, color);
        }
        // The full layout shows the name as a header. The compact layout has no header and writes
        // it through statusText at y 3 instead.
        if(!parked)
            text(font, font.func_78269_a(vehicleName, 112), 8, 7,
                controllerMissing ? 0xFFD19B : 0xE1EEFF);
        if(converting)
        {
            if(parked) statusText(font, vehicleName, 8, 3, 112, 0xE1EEFF);
            statusText(font, "Converting...", 8, layout.footerTop + 2, 112, 0xFFFFFF);
        }
        else
        {
            // flying is only true when craft is non-null, so the craft calls here are reached only
            // with a craft. The flight phase is checked in order: landed, landing, descending,
            // takeoff roll, and plain flight.
            String currentSpeed = flying
                ? (craft.flightLanded() ? "Landed"
                    : craft.descendingFromFlight() ? "Landing"
                        : craft.descendingToFlightLimit() ? "Descending"
                            : craft.takeoffRoll() ? "Takeoff roll" : "Flight")
                  + "  "
                    + oneDecimal(Math.abs(craft.driveSpeed) * 72D)
                    + " kb/h"
                : "";
            if(autopilot != null)
            {
                statusText(font, autopilotOn ? "AUTONAV ON" : "Autonav OFF", 8,
                    layout.autopilotTop + 2, 112,
                    autopilotOn ? 0x072D24 : 0xFFFFFF);
                statusText(font, "Next >", 8, layout.footerTop + 2, 38, 0xFFFFFF);
            }
            else if(parked)
            {
                statusText(font, flying ? currentSpeed : vehicleName, 8, 3,
                    112, 0xE1EEFF);
            }
            if(emergencyAvailable)
                statusText(font, "Emergency Park", 55, layout.footerTop + 2, 64, 0xFFFFFF);
            if(craft != null && !controllerMissing)
            {
                // While auto-navigating, clearance is set to infinity so flightText shows the
                // cruise X and Z instead of ground clearance.
                double clearance = autoNavigating ? Double.POSITIVE_INFINITY
                    : craft.groundClearance();
                String elevation = "Y " + oneDecimal(craft.flightAltitude());
                com.evmevel.vehicle.VehicleFlightReadout flight =
                    craft.flightReadout();
                String fuel = VehicleStatusLayout.fuelText(flight.fuel,
                    flight.capacity);
                String flightText = autoNavigating
                    ? "X " + Math.round(craft.cruise.x()) + "  "
                        + "Z " + Math.round(craft.cruise.z())
                    : Double.isFinite(clearance)
                    ? (parked ? "AGL " : "Ground clearance ")
                        + oneDecimal(clearance) + " m" : "";
                if(parked)
                {
                    statusText(font, elevation, 8, 43, 48, 0xC1E8FF);
                    statusText(font, fuel, 57, 43, 63, 0xC1E8FF);
                    // In the compact layout, the flight line appears only without an autopilot
                    // row. It narrows to 40 units when the emergency button is offered.
                    if(autopilot == null) statusText(font, flightText, 8, 54,
                        emergencyAvailable ? 40 : 112, 0xC1E8FF);
                }
                else
                {
                    statusText(font, elevation, 8, 79, 50, 0xC1E8FF);
                    statusText(font, autopilot == null ? currentSpeed
                        : autopilot.status, 59, 79, 61, 0xCEE9ED);
                    // A blocker message, when present, replaces the clearance or position line in
                    // the same spot.
                    String warning = VehicleStatus.flightBlocker(craft,
                        Minecraft.func_71410_x().field_71439_g);
                    if(warning != null)
                        statusText(font, warning, 8, 89, 112, 0xFFD19B);
                    else
                        statusText(font, flightText, 8, 89, 112, 0xC1E8FF);
                    statusText(font, fuel, 8, 99, 112, 0xC1E8FF);
                }
            }
        }
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        GlStateManager.func_179084_k();
    }

    /**
     * Rounds to tenths, then formats the sign separately from the magnitude. For example, 3.14159
     * becomes 31 and shows as "3.1". -1.25 rounds to -12 and shows as "-1.2". -0.04 rounds to 0
     * and shows as "0.0", with no minus sign.
     */
    private static String oneDecimal(double value)
    {
        long scaled = Math.round(value * 10D);
        long absolute = Math.abs(scaled);
        return (scaled < 0 ? "-" : "") + absolute / 10 + "." + absolute % 10;
    }

    /**
     * Shrinks text to fit maximumWidth, never scaling above 0.92. For example, a 130-wide string
     * with a limit of 112 scales to about 0.86. Math.max guards a zero measured width, and an
     * empty string draws nothing.
     */
    private static void statusText(FontRenderer font, String text, int x, int y,
        int maximumWidth, int color)
    {
        if(text.isEmpty()) return;
        float scale = Math.min(0.92F,
            (float) maximumWidth / Math.max(1, font.func_78256_a(text)));
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0F);
        GlStateManager.func_179152_a(scale, scale, 1F);
        text(font, text, 0, 0, color);
        GlStateManager.func_179121_F();
    }


    /**
     * Opacity shared by every draw in this class. 1 means fully opaque, and only the opacity
     * overload of drawVehicle changes it, restoring it afterwards.
     */
    private static float panelAlpha = 1F;

    /**
     * Scales an alpha value by panelAlpha. For example, 255 at 0.5 rounds 127.5 up to 128.
     */
    static int alpha(int value)
    {
        return Math.round(value * panelAlpha);
    }

    /**
     * The solid background is drawn only at full opacity, so translucent panels show only their
     * controls over the scene.
     */
    static void panelBackground(BufferBuilder builder, int height, int color)
    {
        if(panelAlpha == 1F)
            rect(builder, 0, 0, 128, height, 0D, color);
    }

    /**
     * Splits an ARGB colour into channels. The unsigned shift keeps the top byte positive before
     * panelAlpha scales it. Four vertices are emitted in the order left-bottom, right-bottom,
     * right-top, left-top, all at the given depth with the same fixed texture, light and normal
     * values.
     */
    @SuppressWarnings("deprecation")
    static void rect(BufferBuilder builder, int left, int top, int right, int bottom,
        double depth, int color)
    {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        int transparency = alpha(color >>> 24);
        builder.func_181662_b(left, bottom, depth).func_181669_b(red, green, blue, transparency)
            .func_187315_a(0.5D, 0.5D).func_187314_a(240, 240)
            .func_181663_c(0, 0, 1).func_181675_d();
        builder.func_181662_b(right, bottom, depth).func_181669_b(red, green, blue, transparency)
            .func_187315_a(0.5D, 0.5D).func_187314_a(240, 240)
            .func_181663_c(0, 0, 1).func_181675_d();
        builder.func_181662_b(right, top, depth).func_181669_b(red, green, blue, transparency)
            .func_187315_a(0.5D, 0.5D).func_187314_a(240, 240)
            .func_181663_c(0, 0, 1).func_181675_d();
        builder.func_181662_b(left, top, depth).func_181669_b(red, green, blue, transparency)
            .func_187315_a(0.5D, 0.5D).func_187314_a(240, 240)
            .func_181663_c(0, 0, 1).func_181675_d();
    }

    /**
     * Offsets text 0.04 along panel depth, level with the highest quad layer. At reduced opacity,
     * the colour's top byte is replaced with the scaled alpha. At full opacity the colour is
     * passed unchanged.
     */
    static void text(FontRenderer font, String value, int x, int y, int color)
    {
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(0F, 0F, 0.04F);
        font.func_78276_b(value, x, y,
            panelAlpha == 1F ? color : color & 0xFFFFFF | alpha(0xFF) << 24);
        GlStateManager.func_179121_F();
    }

    /**
     * Only static methods, so no instances are made.
     */
    private RedstoneScreenRenderer()
    {
    }
}
