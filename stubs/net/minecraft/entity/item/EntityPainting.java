// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.EntityHanging;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class EntityPainting extends EntityHanging {
    /**
     * Starts as KEBAB here, while Minecraft leaves the field null until a constructor or NBT read
     * sets it.
     */
    public EnumArt field_70522_e = EnumArt.KEBAB;

    public EntityPainting(World world) { super(world); }
    public EntityPainting(World world, BlockPos pos, EnumFacing facing) {
        super(world, pos);
        List<EnumArt> fits = new ArrayList<>();
        for (EnumArt art : EnumArt.values()) { field_70522_e = art; func_174859_a(facing); if (func_70518_d()) fits.add(art); }
        if (!fits.isEmpty()) field_70522_e = fits.get(new java.util.Random().nextInt(fits.size()));
        func_174859_a(facing);
    }
    public EntityPainting(World world, BlockPos pos, EnumFacing facing, String title) {
        // A title that matches no art gives KEBAB here, while Minecraft sets no art in that case.
        this(world, pos, facing, EnumArt.byTitle(title));
    }
    private EntityPainting(World world, BlockPos pos, EnumFacing facing, EnumArt art) {
        super(world, pos);
        field_70522_e = art;
        func_174859_a(facing);
    }
    @Override public int func_82329_d() { return field_70522_e.field_75703_B; }
    @Override public int func_82330_g() { return field_70522_e.field_75704_C; }
    @Override protected void func_70014_b(NBTTagCompound tag) { tag.func_74778_a("Motive", field_70522_e.field_75702_A); super.func_70014_b(tag); }
    @Override protected void func_70037_a(NBTTagCompound tag) { field_70522_e = EnumArt.byTitle(tag.func_74779_i("Motive")); super.func_70037_a(tag); }

    public enum EnumArt {
        KEBAB("Kebab", 16, 16), AZTEC("Aztec", 16, 16), ALBAN("Alban", 16, 16), AZTEC_2("Aztec2", 16, 16), BOMB("Bomb", 16, 16),
        PLANT("Plant", 16, 16), WASTELAND("Wasteland", 16, 16), POOL("Pool", 32, 16), COURBET("Courbet", 32, 16), SEA("Sea", 32, 16),
        SUNSET("Sunset", 32, 16), CREEBET("Creebet", 32, 16), WANDERER("Wanderer", 16, 32), GRAHAM("Graham", 16, 32), MATCH("Match", 32, 32),
        BUST("Bust", 32, 32), STAGE("Stage", 32, 32), VOID("Void", 32, 32), SKULL_AND_ROSES("SkullAndRoses", 32, 32), WITHER("Wither", 32, 32),
        FIGHTERS("Fighters", 64, 32), POINTER("Pointer", 64, 64), PIGSCENE("Pigscene", 64, 64), BURNING_SKULL("BurningSkull", 64, 64),
        SKELETON("Skeleton", 64, 48), DONKEY_KONG("DonkeyKong", 64, 48);
        public final String field_75702_A;
        public final int field_75703_B, field_75704_C;
        EnumArt(String title, int width, int height) { field_75702_A = title; field_75703_B = width; field_75704_C = height; }
        static EnumArt byTitle(String title) { for (EnumArt a : values()) if (a.field_75702_A.equals(title)) return a; return KEBAB; }
    }
}
