/*
 * Holds the mount face and arm settings of a screen selector tile, and derives from them a cached
 * geometry and shape that are rebuilt when the screen facing, small-input flag, mount or settings
 * change. Setters mark the tile dirty and resend it to clients. Settings and mount share one NBT
 * compound, and the tile sits in DisplayArmInteractions.INDEX while loaded.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.DisplayArmInteractions;
import com.evmevel.blocks.DisplayArmShape;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.display.DisplayArmSettings;
import com.evmevel.items.ConfigurationAccess;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;

public final class TileEntityDisplayArm extends TileEntityAnimatedScreenSelector {
  public static final String SETTINGS = "DisplayArm";
  public static final String ITEM_FACING = "DisplayArmFacing";

  private EnumFacing mountFace = EnumFacing.UP;
  /**
   * False until a mount face is set or read; Mount is written only then, so loaded data can tell
   * an explicit UP from none.
   */
  private boolean mountInitialized;
  private DisplayArmSettings arm = DisplayArmSettings.DEFAULT;
  private DisplayArmGeometry geometry;
  private DisplayArmShape shape;
  /**
   * Screen facing and small-input flag the cached geometry was built for; a mismatch forces a
   * rebuild.
   */
  private EnumFacing geometryFacing;
  private boolean geometrySmall;

  public DisplayArmSettings getArmSettings() {
    return arm;
  }

  public EnumFacing getMountFace() {
    return mountFace;
  }

  public boolean hasMount() {
    return mountInitialized;
  }

  public EnumFacing getScreenFacing() {
    // NORTH is returned with no world, when the block has no FACING property or when FACING is UP
    // or DOWN, so geometry always gets a horizontal facing.
    if (field_145850_b == null) return EnumFacing.NORTH;
    IBlockState state = field_145850_b.func_180495_p(field_174879_c);
    if (!state.func_177227_a().contains(BlockAnimatedScreenSelector.FACING)) return EnumFacing.NORTH;
    EnumFacing facing = state.func_177229_b(BlockAnimatedScreenSelector.FACING);
    return facing.func_176740_k().func_176722_c() ? facing : EnumFacing.NORTH;
  }

  public void setMountFace(EnumFacing value) {
    // Repeating a face is ignored only after initialization, so a first call with UP still marks
    // the mount as set.
    if (value == null || value == mountFace && mountInitialized) return;
    mountFace = value;
    mountInitialized = true;
    changed();
  }

  public void setArmSettings(DisplayArmSettings value) {
    // Equal settings return early without marking dirty or notifying clients.
    if (value == null || value.equals(arm)) return;
    arm = value;
    changed();
  }

  private void changed() {
    // geometry() and shape() rebuild the dropped caches on next use.
    geometry = null;
    shape = null;
    func_70296_d();
    if (field_145850_b == null) return;
    IBlockState state = field_145850_b.func_180495_p(field_174879_c);
    // Same old and new state with flag 3 only resends the tile to clients.
    field_145850_b.func_184138_a(field_174879_c, state, state, 3);
  }

  public DisplayArmGeometry geometry() {
    EnumFacing facing = getScreenFacing();
    // Mount and settings are not compared here because changed() already cleared geometry.
    if (geometry == null || geometryFacing != facing ||
        geometrySmall != isSmallInput()) {
      geometry = DisplayArmGeometry.create(mountFace.func_176745_a(), facing.func_176745_a(), arm, isSmallInput());
      geometrySmall = isSmallInput();
      geometryFacing = facing;
      // The shape is built from the geometry, so it is dropped with it.
      shape = null;
    }
    return geometry;
  }

  public DisplayArmShape shape() {
    // Calling geometry() first lets a rebuild there clear a stale shape before reuse.
    DisplayArmGeometry current = geometry();
    if (shape == null) shape = new DisplayArmShape(current);
    return shape;
  }

  public static DisplayArmSettings readSettings(NBTTagCompound root) {
    // Inside the compound, absent keys read as false or 0, except Forward (checked as an int, type
    // 3), which falls back to the default forward.
    if (root == null || !root.func_150297_b(SETTINGS, 10)) return DisplayArmSettings.DEFAULT;
    NBTTagCompound data = root.func_74775_l(SETTINGS);
    return new DisplayArmSettings(data.func_74767_n("Half"), data.func_74767_n("Input"),
        data.func_74762_e("Right"), data.func_74762_e("Height"),
        data.func_150297_b("Forward", 3) ? data.func_74762_e("Forward") : DisplayArmSettings.DEFAULT.forward,
        data.func_74762_e("Yaw"), data.func_74762_e("Pitch"), data.func_74762_e("Roll"));
  }

  @Override public NBTTagCompound func_189515_b(NBTTagCompound root) {
    super.func_189515_b(root);
    NBTTagCompound data = new NBTTagCompound();
    if (mountInitialized) data.func_74774_a("Mount", (byte) mountFace.func_176745_a());
    data.func_74757_a("Half", arm.half);
    data.func_74757_a("Input", arm.input);
    data.func_74768_a("Right", arm.right);
    data.func_74768_a("Height", arm.height);
    data.func_74768_a("Forward", arm.forward);
    data.func_74768_a("Yaw", arm.yaw);
    data.func_74768_a("Pitch", arm.pitch);
    data.func_74768_a("Roll", arm.roll);
    root.func_74782_a(SETTINGS, data);
    return root;
  }

  @Override public void func_145839_a(NBTTagCompound root) {
    arm = readSettings(root);
    // A missing SETTINGS compound reads as empty, so Mount is absent: the face becomes UP and the
    // mount stays unset; an index outside 0 to 5 also gives UP.
    NBTTagCompound data = root.func_74775_l(SETTINGS);
    int mount = data.func_150297_b("Mount", 1) ?
        data.func_74771_c("Mount") : EnumFacing.UP.func_176745_a();
    mountFace = mount >= 0 && mount < 6 ? EnumFacing.func_82600_a(mount) : EnumFacing.UP;
    mountInitialized = data.func_150297_b("Mount", 1);
    // Caches are cleared before the superclass reads the rest of the tag.
    geometry = null;
    shape = null;
    super.func_145839_a(root);
  }

  @Override public AxisAlignedBB getRenderBoundingBox() {
    // Shape bounds grown by 1/128 on each side and moved to this position.
    return shape().bounds.func_186662_g(1D / 128D).func_186670_a(field_174879_c);
  }

  @Override public boolean hasFastRenderer() { return false; }
  @Override public boolean shouldRenderInPass(int pass) { return pass == 0; }

  @Override public boolean isUsableByPlayer(EntityPlayer player) {
    return super.isUsableByPlayer(player) &&
        ConfigurationAccess.canKeepDialogOpen(player, field_145850_b, field_174879_c);
  }

  @Override public void onLoad() {
    super.onLoad();
    // Added while loaded; both invalidation and chunk unload remove it.
    DisplayArmInteractions.INDEX.add(this);
  }

  @Override public void func_145843_s() {
    DisplayArmInteractions.INDEX.remove(this);
    super.func_145843_s();
  }

  @Override public void onChunkUnload() {
    DisplayArmInteractions.INDEX.remove(this);
    super.onChunkUnload();
  }
}
