// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

// Life cycle without drawing: setWorldAndResolution -> initGui, the mouse's and keyboard's events (each offered to
// Forge's MouseInputEvent / KeyboardInputEvent first) reach mouseClicked, mouseReleased, mouseClickMove and keyTyped,
// clicks reach buttons and actionPerformed (Escape closes), onGuiClosed when another screen replaces it; Forge's init
// and action events are posted.
public abstract class GuiScreen extends Gui {
    private static String clipboard = "";
    private int eventButton = -1;
    private long lastMouseEvent;

    public Minecraft field_146297_k;
    protected RenderItem field_146296_j;
    public int field_146294_l;
    public int field_146295_m;
    protected List<GuiButton> field_146292_n = new ArrayList<>();
    protected List<GuiLabel> field_146293_o = new ArrayList<>();
    public boolean field_146291_p;
    protected FontRenderer field_146289_q;
    protected GuiButton field_146290_a;

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (GuiButton b : new ArrayList<>(field_146292_n)) b.func_191745_a(field_146297_k, mouseX, mouseY, partialTicks);
        for (GuiLabel l : new ArrayList<>(field_146293_o)) l.func_146159_a(field_146297_k, mouseX, mouseY);
    }

    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
            if (field_146297_k.field_71462_r == null) field_146297_k.func_71381_h();
        }
    }

    protected <T extends GuiButton> T func_189646_b(T button) {
        field_146292_n.add(button);
        return button;
    }

    /**
     * Empty in this stub; Minecraft builds the stack's tooltip lines and draws them as hovering
     * text.
     */
    protected void func_146285_a(ItemStack stack, int x, int y) {
    }

    protected void func_146279_a(String text, int x, int y) {
        func_146283_a(Arrays.asList(text), x, y);
    }

    /**
     * Empty in this stub, as is the overload with a font; Minecraft draws the tooltip box and its
     * lines.
     */
    public void func_146283_a(List<String> lines, int x, int y) {
    }

    protected void drawHoveringText(List<String> lines, int x, int y, FontRenderer font) {
    }

    public static String func_146277_j() {
        return clipboard;
    }

    public static void func_146275_d(String text) {
        // Keeps a static string in place of the system clipboard, and null or empty text clears
        // it; Minecraft writes to the system clipboard and leaves it unchanged when given null or
        // empty text.
        clipboard = text == null ? "" : text;
    }

    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton == 0) {
            for (int i = 0; i < field_146292_n.size(); ++i) {
                GuiButton b = field_146292_n.get(i);
                if (b.func_146116_c(field_146297_k, mouseX, mouseY)) {
                    GuiScreenEvent.ActionPerformedEvent.Pre event =
                        new GuiScreenEvent.ActionPerformedEvent.Pre(this, b, field_146292_n);
                    if (MinecraftForge.EVENT_BUS.post(event)) break;
                    b = event.getButton();
                    field_146290_a = b;
                    b.func_146113_a(field_146297_k.func_147118_V());
                    func_146284_a(b);
                    if (this.equals(field_146297_k.field_71462_r)) {
                        MinecraftForge.EVENT_BUS.post(
                            new GuiScreenEvent.ActionPerformedEvent.Post(this, event.getButton(), field_146292_n));
                    }
                }
            }
        }
    }

    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (field_146290_a != null && state == 0) {
            field_146290_a.func_146118_a(mouseX, mouseY);
            field_146290_a = null;
        }
    }

    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
    }

    protected void func_146284_a(GuiButton button) throws IOException {
    }

    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146296_j = mc.func_175599_af();
        this.field_146289_q = mc.field_71466_p;
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.field_146292_n.clear();
        this.field_146293_o.clear();
        if (!MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.InitGuiEvent.Pre(this, field_146292_n))) func_73866_w_();
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.InitGuiEvent.Post(this, field_146292_n));
    }

    public void func_183500_a(int width, int height) {
        this.field_146294_l = width;
        this.field_146295_m = height;
    }

    public void func_73866_w_() {
    }

    // handleInput: each mouse event, then each key event, unless a handler of Forge's input event takes it first.
    public void func_146269_k() throws IOException {
        if (Mouse.isCreated()) {
            while (Mouse.next()) {
                if (MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Pre(this))) continue;
                func_146274_d();
                if (this.equals(field_146297_k.field_71462_r)) MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Post(this));
            }
        }
        if (Keyboard.isCreated()) {
            while (Keyboard.next()) {
                if (MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.KeyboardInputEvent.Pre(this))) continue;
                func_146282_l();
                if (this.equals(field_146297_k.field_71462_r)) MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.KeyboardInputEvent.Post(this));
            }
        }
    }

    // handleMouseInput: the event's window pixel (origin bottom left) in screen units; a press clicks, a release
    // releases, a move with a button held drags.
    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        // Minecraft's touchscreen option filters repeated presses and releases before they reach
        // this point; this stub ignores that option.
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            lastMouseEvent = Minecraft.func_71386_F();
            func_73864_a(x, y, eventButton);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1 && lastMouseEvent > 0L) {
            func_146273_a(x, y, eventButton, Minecraft.func_71386_F() - lastMouseEvent);
        }
    }

    // handleKeyboardInput: a pressed key, or a character with no key, is typed.
    public void func_146282_l() throws IOException {
        char c = Keyboard.getEventCharacter();
        // Minecraft then calls dispatchKeypresses for global keys such as screenshot and
        // fullscreen; this stub does not.
        if (Keyboard.getEventKey() == 0 && c >= ' ' || Keyboard.getEventKeyState()) func_73869_a(c, Keyboard.getEventKey());
    }

    public void func_73876_c() {
    }

    public void func_146281_b() {
    }

    public void func_146276_q_() {
        // Forge's version posts a BackgroundDrawnEvent after the background; this stub posts none.
        func_146270_b(0);
    }

    public void func_146270_b(int tint) {
    }

    public boolean func_73868_f() {
        return true;
    }

    public void func_175273_b(Minecraft mc, int width, int height) {
        func_146280_a(mc, width, height);
    }

    public static boolean func_146271_m() {
        // Checks Control on every platform, where Minecraft checks Command on macOS; without a
        // created keyboard this stub returns false instead of reaching LWJGL.
        return Keyboard.isCreated() && (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL));
    }

    public static boolean func_146272_n() {
        return Keyboard.isCreated() && (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT));
    }

    public static boolean func_175283_s() {
        return Keyboard.isCreated() && (Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU));
    }

    public static boolean func_175277_d(int keyCode) {
        return keyCode == Keyboard.KEY_A && func_146271_m() && !func_146272_n() && !func_175283_s();
    }

    public static boolean func_175279_e(int keyCode) {
        return keyCode == Keyboard.KEY_X && func_146271_m() && !func_146272_n() && !func_175283_s();
    }

    public static boolean func_175280_f(int keyCode) {
        return keyCode == Keyboard.KEY_C && func_146271_m() && !func_146272_n() && !func_175283_s();
    }

    public static boolean func_175278_g(int keyCode) {
        return keyCode == Keyboard.KEY_V && func_146271_m() && !func_146272_n() && !func_175283_s();
    }
}
