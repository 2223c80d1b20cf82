// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block.material;

/**
 * Every constant is a plain Material whose flags stand in for its behaviour, while Minecraft
 * creates its liquid, transparent, plant-like and portal materials as subclasses that override
 * these getters, so checks on the class give other results here.
 */
public class Material {
    public static final Material field_151579_a = new Material(MapColor.field_151660_b).notSolid().notOpaque().replaceable().noLight();
    public static final Material field_151577_b = new Material(MapColor.field_151661_c);
    public static final Material field_151578_c = new Material(MapColor.field_151664_l);
    public static final Material field_151575_d = new Material(MapColor.field_151663_o).burning();
    public static final Material field_151576_e = new Material(MapColor.field_151665_m).toolRequired();
    public static final Material field_151573_f = new Material(MapColor.field_151668_h).toolRequired();
    public static final Material field_151574_g = new Material(MapColor.field_151668_h).toolRequired().push(EnumPushReaction.BLOCK);
    public static final Material field_151586_h = new Material(MapColor.field_151662_n).liquid();
    public static final Material field_151587_i = new Material(MapColor.field_151656_f).liquid();
    public static final Material field_151584_j = new Material(MapColor.field_151669_i).burning().notOpaque().push(EnumPushReaction.DESTROY);
    public static final Material field_151585_k = new Material(MapColor.field_151669_i).notSolid().notOpaque().noLight().push(EnumPushReaction.DESTROY);
    public static final Material field_151582_l = new Material(MapColor.field_151669_i).notSolid().notOpaque().noLight().burning().replaceable().push(EnumPushReaction.DESTROY);
    public static final Material field_151583_m = new Material(MapColor.field_151673_t);
    public static final Material field_151580_n = new Material(MapColor.field_151659_e).burning();
    public static final Material field_151581_o = new Material(MapColor.field_151660_b).notSolid().noLight().replaceable().push(EnumPushReaction.DESTROY);
    public static final Material field_151595_p = new Material(MapColor.field_151658_d);
    public static final Material field_151594_q = new Material(MapColor.field_151660_b).notSolid().notOpaque().noLight().push(EnumPushReaction.DESTROY);
    public static final Material field_151593_r = new Material(MapColor.field_151659_e).notSolid().notOpaque().noLight().burning();
    public static final Material field_151592_s = new Material(MapColor.field_151660_b).notOpaque();
    public static final Material field_151591_t = new Material(MapColor.field_151660_b);
    public static final Material field_151590_u = new Material(MapColor.field_151656_f).burning().notOpaque();
    public static final Material field_151589_v = new Material(MapColor.field_151669_i).push(EnumPushReaction.DESTROY);
    public static final Material field_151588_w = new Material(MapColor.field_151657_g).notOpaque();
    public static final Material field_151598_x = new Material(MapColor.field_151657_g);
    public static final Material field_151597_y = new Material(MapColor.field_151666_j).notSolid().notOpaque().noLight().replaceable().toolRequired().push(EnumPushReaction.DESTROY);
    public static final Material field_151596_z = new Material(MapColor.field_151666_j).toolRequired();
    public static final Material field_151570_A = new Material(MapColor.field_151669_i).notOpaque().push(EnumPushReaction.DESTROY);
    public static final Material field_151571_B = new Material(MapColor.field_151667_k);
    public static final Material field_151572_C = new Material(MapColor.field_151669_i).push(EnumPushReaction.DESTROY);
    public static final Material field_151566_D = new Material(MapColor.field_151669_i).push(EnumPushReaction.DESTROY);
    public static final Material field_151567_E = new Material(MapColor.field_151660_b).notSolid().noLight().push(EnumPushReaction.BLOCK);
    public static final Material field_151568_F = new Material(MapColor.field_151660_b).push(EnumPushReaction.DESTROY);
    /**
     * Minecraft's matching constant overrides the movement getter to report false; this one keeps
     * the default, so func_76230_c returns true for it.
     */
    public static final Material field_151569_G = new Material(MapColor.field_151659_e).notOpaque().toolRequired().push(EnumPushReaction.DESTROY);
    public static final Material field_76233_E = new Material(MapColor.field_151665_m).push(EnumPushReaction.BLOCK);
    public static final Material field_189963_J = new Material(MapColor.field_151660_b).toolRequired().push(EnumPushReaction.BLOCK);
    public static final Material field_175972_I = new Material(MapColor.field_151660_b).notSolid().noLight().replaceable();

    private final MapColor color;
    private boolean solid = true, blocksLight = true, blocksMovement = true, opaque = true;
    private boolean liquid, canBurn, replaceable, requiresNoTool = true;
    private EnumPushReaction pushReaction = EnumPushReaction.NORMAL;

    public Material(MapColor color) { this.color = color; }

    private Material notSolid() { solid = false; blocksMovement = false; return this; }
    private Material notOpaque() { opaque = false; return this; }
    private Material noLight() { blocksLight = false; return this; }
    private Material liquid() { liquid = true; solid = false; blocksLight = false; blocksMovement = false; opaque = false; replaceable = true; pushReaction = EnumPushReaction.DESTROY; return this; }
    protected Material func_76219_n() { opaque = false; return this; }
    protected Material func_76221_f() { requiresNoTool = false; return this; }
    protected Material func_76226_g() { canBurn = true; return this; }
    public Material func_76231_i() { replaceable = true; return this; }
    protected Material func_76225_o() { pushReaction = EnumPushReaction.DESTROY; return this; }
    protected Material func_76224_p() { pushReaction = EnumPushReaction.BLOCK; return this; }
    private Material burning() { return func_76226_g(); }
    private Material replaceable() { return func_76231_i(); }
    private Material toolRequired() { return func_76221_f(); }
    private Material push(EnumPushReaction r) { pushReaction = r; return this; }

    public boolean func_76224_d() { return liquid; }
    public boolean func_76220_a() { return solid; }
    public boolean func_76228_b() { return blocksLight; }
    public boolean func_76230_c() { return blocksMovement; }
    public boolean func_76217_h() { return canBurn; }
    public boolean func_76222_j() { return replaceable; }
    public boolean func_76218_k() { return opaque && blocksMovement; }
    public boolean func_76229_l() { return requiresNoTool; }
    public EnumPushReaction func_186274_m() { return pushReaction; }
    public MapColor func_151565_r() { return color; }
}
