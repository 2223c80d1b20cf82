// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;

public interface ITextComponent extends Iterable<ITextComponent> {
    ITextComponent func_150255_a(Style style);
    Style func_150256_b();
    ITextComponent func_150258_a(String text);
    ITextComponent func_150257_a(ITextComponent sibling);
    String func_150261_e();
    String func_150260_c();
    String func_150254_d();
    List<ITextComponent> func_150253_a();
    ITextComponent func_150259_f();

    class Serializer {
        public static ITextComponent func_150699_a(String json) { return fromJson(JsonParser.parseString(json)); }
        public static String func_150696_a(ITextComponent c) { return toJson(c).toString(); }

        static ITextComponent fromJson(JsonElement e) {
            if (e == null || e.isJsonNull()) return null;
            if (e.isJsonPrimitive()) return new TextComponentString(e.getAsString());
            if (e.isJsonArray()) {
                ITextComponent out = null;
                for (JsonElement x : e.getAsJsonArray()) { ITextComponent c = fromJson(x); if (out == null) out = c; else out.func_150257_a(c); }
                return out;
            }
            JsonObject o = e.getAsJsonObject();
            ITextComponent c;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray w = o.getAsJsonArray("with");
                    args = new Object[w.size()];
                    for (int i = 0; i < args.length; i++) {
                        ITextComponent a = fromJson(w.get(i));
                        args[i] = a instanceof TextComponentString s && s.func_150253_a().isEmpty() ? s.func_150265_g() : a;
                    }
                }
                c = new TextComponentTranslation(o.get("translate").getAsString(), args);
            } else {
                // An object with neither translate nor text becomes empty text here; 1.12.2 throws
                // a JsonParseException for such an object.
                c = new TextComponentString(o.has("text") ? o.get("text").getAsString() : "");
            }
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.func_150257_a(fromJson(x));
            return c;
        }
        /**
         * Style is neither read nor written by this stub, so bold, italic and hover events are
         * lost in a round trip; 1.12.2 serializes the style fields too.
         */
        static JsonElement toJson(ITextComponent c) {
            JsonObject o = new JsonObject();
            if (c instanceof TextComponentTranslation t) {
                o.addProperty("translate", t.func_150268_i());
                if (t.func_150271_j().length > 0) {
                    JsonArray w = new JsonArray();
                    for (Object a : t.func_150271_j())
                        w.add(a instanceof ITextComponent ac ? toJson(ac) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", w);
                }
            } else {
                o.addProperty("text", c.func_150261_e());
            }
            if (!c.func_150253_a().isEmpty()) {
                JsonArray x = new JsonArray();
                for (ITextComponent s : c.func_150253_a()) x.add(toJson(s));
                o.add("extra", x);
            }
            return o;
        }
    }
}
