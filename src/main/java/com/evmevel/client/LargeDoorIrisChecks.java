/*
 * Drives a client-side, tick-by-tick scene check of iris-style doors. It builds a test scene on
 * the integrated server, opens and closes a large iris door and two regular iris doors, and
 * compares screenshots against each other to prove the blades move, clear the opening and seal it.
 * Each call to tick advances a numbered stage, and work that must touch the server world is handed
 * off as a task. Its Future is kept in pending, so later stages only run once the server side has
 * finished. Every failed check throws through require with the current stage in the message.
 */
package com.evmevel.client;

import com.evmevel.animation.DoorAnimation;
import com.evmevel.blocks.BlockConnectingDetailedDoor;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.render.DoorPanelSplit;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class LargeDoorIrisChecks
{
    /**
     * Origin of the whole scene: build clears and floors a box around it, and the large door, the
     * wall and the centre probe are all placed relative to it.
     */
    private static final BlockPos FLOOR=new BlockPos(40,100,140);
    /**
     * Position of the stationary comparison door, derived from FLOOR by three offsets; build
     * places that door by clicking the block below this position, and later stages reconfigure,
     * reopen and photograph it.
     */
    private static final BlockPos RESTING=LargeDoorIrisChecks.FLOOR.func_177965_g(3).func_177970_e(3).func_177984_a();
    /**
     * Server task still in flight; while it is set and unfinished, tick does nothing, so a stage
     * never reads a world the task is still changing.
     */
    private static Future<?> pending;
    /**
     * stage selects the branch in tick; ticks counts calls since the last server task finished, or
     * since the run started; frame numbers the saved opening images and caps them at three.
     */
    private static int stage,ticks,frame;
    /**
     * anchor is the large door's root tile position, found in build; regular is the lower leaf of
     * the first of the two regular iris doors.
     */
    private static net.minecraft.util.math.BlockPos anchor,regular;
    /**
     * Reference screenshots; closed is overwritten in stage 14 with the red-backdrop shot, which
     * stage 15 then uses as its baseline.
     */
    private static BufferedImage closed,open;
    private static boolean sawClosing;
    /**
     * Largest closed-versus-frame difference seen while the large door opens; stage 2 only saves a
     * frame that beats it by more than 1.
     */
    private static double movingDifference;
    private static BufferedImage squareOpening;
    /**
     * Order matters: stage 9 plus an index picks both the skin and, at the same index, the blade
     * count from {4,6,8,5}, so hazard_shutter gets 4 blades and observation_window 5.
     */
    private static final String[] BLADE_SKINS={"hazard_shutter","pressure_seal","sensor_interlock","observation_window"};

    private LargeDoorIrisChecks()
    {
    }

    /**
     * Advances the check by at most one stage per call and returns true only once the final
     * screenshot is written. A pending server task makes it return false until done; its get()
     * rethrows any failure raised inside the task, and ticks then restarts at 0, so every wait
     * threshold counts from when the server finished. Each stage has fewer than 600 calls before
     * the timeout check fails.
     */
    static boolean tick(final Minecraft mc,final File output) throws Exception
    {
        // Nothing can run until the client player, the client world and the integrated server all
        // exist.
        if(mc.field_71439_g==null||mc.field_71441_e==null||mc.func_71401_C()==null) return false;
        if(LargeDoorIrisChecks.pending!=null)
        {
            if(!LargeDoorIrisChecks.pending.isDone()) return false;
            // get() surfaces an exception thrown by require inside the server task as a failure of
            // this tick.
            LargeDoorIrisChecks.pending.get();
            LargeDoorIrisChecks.pending=null;
            LargeDoorIrisChecks.ticks=0;
        }
        // Also fails when one stage waits for 600 calls, for example a chunk bake that never
        // settles; the message includes both bake diagnostics.
        require(++LargeDoorIrisChecks.ticks<600,"timeout stage="+LargeDoorIrisChecks.stage+' '+DoorChunkBake.diagnostics()+' '+WallChunkBake.diagnostics());
        if(LargeDoorIrisChecks.stage==0)
        {
            // Sets four client option fields and the tutorial step once, before the scene exists,
            // so every later screenshot is taken under the same settings.
            mc.field_71474_y.field_74319_N=true;
            mc.field_71474_y.field_74334_X=70;
            mc.field_71474_y.field_74345_l=0;
            mc.field_71474_y.field_82881_y=false;
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->build(mc));
            LargeDoorIrisChecks.stage=1;
            return false;
        }
        if(LargeDoorIrisChecks.stage==1)
        {
            // Waits 60 ticks before turning the camera and 70 before checking the bakes, which
            // gives chunks time to load after build.
            if(LargeDoorIrisChecks.ticks<60) return false;
            look(mc);
            if(LargeDoorIrisChecks.ticks<70) return false;
            final TileEntityAnimatedScreenSelector wall=(TileEntityAnimatedScreenSelector)mc.field_71441_e.func_175625_s(LargeDoorIrisChecks.FLOOR.func_177985_f(2).func_177984_a());
            // The wall tile placed by build, two blocks from FLOOR and one up, must have a settled
            // wall bake before the render-pass checks mean anything.
            if(wall==null||wall.wallChunk==null||!wall.wallChunk.settled()) return false;
            final TileEntitySpaceDoor resting=(TileEntitySpaceDoor)mc.field_71441_e.func_175625_s(LargeDoorIrisChecks.RESTING);
            if(resting==null||resting.chunkState==null||!resting.chunkState.settled()) return false;
            require(!resting.shouldRenderInPass(0),"uploaded resting door leaves opaque tile pass");
            require(!wall.shouldRenderInPass(0)&&!wall.shouldRenderInPass(1),"uploaded flat wall leaves both tile passes");
            // The large door must have no chunk state, unlike the resting door, because its blades
            // are meant to stay drawn as animated tile content.
            require(((TileEntityLargeProgrammableDoor)mc.field_71441_e.func_175625_s(LargeDoorIrisChecks.anchor)).chunkState==null,"Iris retains animated blades");
            System.out.println("[evmevel] scene-baking PASS resting door and wall sections uploaded, both tile passes skipped, Iris stays animated");
            LargeDoorIrisChecks.closed=shot(mc,output,"closed");
            // Server task that calls func_176512_a with true on the large door and on both leaves
            // of the regular pair, which starts the opening that stage 2 photographs.
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer w=player(mc).func_71121_q();
            ((BlockLargeProgrammableDoor)w.func_180495_p(LargeDoorIrisChecks.anchor).func_177230_c()).func_176512_a(w,LargeDoorIrisChecks.anchor,true);
            for(final BlockPos leaf : new BlockPos[]{LargeDoorIrisChecks.regular,LargeDoorIrisChecks.regular.func_177974_f()})
            {
                // The state passed through func_185899_b is the one whose PAIRED and HINGE
                // properties are printed for each leaf.
                final IBlockState state=w.func_180495_p(leaf).func_185899_b(w,leaf);
                System.out.println("[evmevel] large-door-iris regular leaf "+leaf+" paired="+state.func_177229_b(BlockConnectingDetailedDoor.PAIRED)+" hinge="+state.func_177229_b(BlockVandorDoor.HINGE));
                ((BlockVandorDoor)state.func_177230_c()).func_176512_a(w,leaf,true);
            }
            });
            LargeDoorIrisChecks.stage=2;
            return false;
        }
        if(LargeDoorIrisChecks.stage==2)
        {
            look(mc);
            // Only the first 45 ticks of the opening are sampled, and at most three frames are
            // written.
            if(LargeDoorIrisChecks.ticks<=45&&LargeDoorIrisChecks.frame<3)
            {
                final BufferedImage moving=ScreenShotHelper.func_186719_a(mc.field_71443_c,mc.field_71440_d,mc.func_147110_a());
                final double delta=LargeDoorIrisChecks.difference(LargeDoorIrisChecks.closed,moving);
                // Example: deltas of 2.5, 4, 4.6 and 6 save frames at 4 and at 6; 2.5 is too small
                // and 4.6 is not more than 1 above 4.
                if(delta>3&&delta>LargeDoorIrisChecks.movingDifference+1)
                {
                    ImageIO.write(moving,"png",new File(output,"large_door_iris-opening-"+(++LargeDoorIrisChecks.frame)+".png"));
                    LargeDoorIrisChecks.movingDifference=delta;
                }
            }
            // By tick 60 the door is expected to be fully open, so this shot becomes the open
            // reference.
            if(LargeDoorIrisChecks.ticks<60) return false;
            LargeDoorIrisChecks.open=shot(mc,output,"open");
            final double opened=LargeDoorIrisChecks.difference(LargeDoorIrisChecks.closed,LargeDoorIrisChecks.open);
            System.out.println(String.format(Locale.ROOT,"[evmevel] large-door-iris measured moving=%.2f open=%.2f",LargeDoorIrisChecks.movingDifference,opened));
            require(LargeDoorIrisChecks.movingDifference>3,"the blades move while opening: "+LargeDoorIrisChecks.movingDifference);
            // A mean channel difference above 8 between the closed and open shots counts as the
            // background showing through.
            require(opened>8,"the open iris reveals the background: "+opened);
            // collision checks that the open door leaves the centre clear, then starts closing it,
            // so stage 3 watches the close.
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->collision(mc));
            LargeDoorIrisChecks.stage=3;
            return false;
        }
        if(LargeDoorIrisChecks.stage==3)
        {
            // For 19 ticks after the closing starts, it looks for one frame that differs by more
            // than 4 from both the open and the closed shots, which shows a pose between the two
            // ends.
            if(LargeDoorIrisChecks.ticks<20)
            {
                if(!LargeDoorIrisChecks.sawClosing)
                {
                    final BufferedImage pose=ScreenShotHelper.func_186719_a(mc.field_71443_c,mc.field_71440_d,mc.func_147110_a());
                    if(LargeDoorIrisChecks.difference(LargeDoorIrisChecks.open,pose)>4&&LargeDoorIrisChecks.difference(LargeDoorIrisChecks.closed,pose)>4)
                    {
                        ImageIO.write(pose,"png",new File(output,"large_door_iris-closing.png"));
                        LargeDoorIrisChecks.sawClosing=true;
                    }
                }
                return false;
            }
            require(LargeDoorIrisChecks.sawClosing,"closing renders intermediate blade poses");
            // By now the close has had 20 ticks, so the probe through the middle of the opening
            // must hit collision boxes.
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer w=player(mc).func_71121_q();
            require(!w.func_184144_a(null,centreProbe()).isEmpty(),"closed leaves block the centre");
            });
            LargeDoorIrisChecks.stage=4;
            return false;
        }
        if(LargeDoorIrisChecks.stage==4)
        {
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final EntityPlayerMP pilot=player(mc);
            final WorldServer world=pilot.func_71121_q();
            final TileEntitySpaceDoor tile=(TileEntitySpaceDoor)world.func_175625_s(LargeDoorIrisChecks.RESTING);
            // Reconfigures the resting comparison door and starts it opening. The player is then
            // moved 2.3 blocks off its z coordinate, with the eye height set by subtracting
            // func_70047_e, so the eyes sit one block above RESTING.
            tile.configure(2,1,true,0,true,true,false,0,false);
            ((BlockVandorDoor)world.func_180495_p(LargeDoorIrisChecks.RESTING).func_177230_c()).func_176512_a(world,LargeDoorIrisChecks.RESTING,true);
            pilot.field_71135_a.func_147364_a(LargeDoorIrisChecks.RESTING.func_177958_n()+0.5,LargeDoorIrisChecks.RESTING.func_177956_o()+1-pilot.func_70047_e(),LargeDoorIrisChecks.RESTING.func_177952_p()-2.3,0,0);
            });
            LargeDoorIrisChecks.stage=5;
            return false;
        }
        if(LargeDoorIrisChecks.stage==5)
        {
            look(mc);
            if(LargeDoorIrisChecks.ticks<40) return false;
            // Reference for stages 8 and 9: later frame changes must differ from this shot by more
            // than 0.3.
            LargeDoorIrisChecks.squareOpening=shot(mc,output,"square-frame");
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer w=player(mc).func_71121_q();
            final TileEntitySpaceDoor tile=(TileEntitySpaceDoor)w.func_175625_s(LargeDoorIrisChecks.RESTING);
            // Opens the dialog with id 3 for the resting door on the server side; stage 6 then
            // waits for the client screen to appear.
            player(mc).openGui(com.evmevel.EvmeVel.instance,3,w,LargeDoorIrisChecks.RESTING.func_177958_n(),LargeDoorIrisChecks.RESTING.func_177956_o(),LargeDoorIrisChecks.RESTING.func_177952_p());
            });
            LargeDoorIrisChecks.stage=6;
            return false;
        }
        if(LargeDoorIrisChecks.stage==6)
        {
            // The dialog arrives from the server after some delay, so this stage polls until the
            // screen is a GuiSpaceDoor.
            if(!(mc.field_71462_r instanceof GuiSpaceDoor)) return false;
            final GuiSpaceDoor gui=(GuiSpaceDoor)mc.field_71462_r;
            // Presses dialog buttons 191 and 3009 through the shared helper; stage 7 only moves on
            // once the client tile reports diagonalFrame.
            ScreenModeTransitionRuntimeChecks.button(gui,191);
            ScreenModeTransitionRuntimeChecks.button(gui,3009);
            LargeDoorIrisChecks.stage=7;
            return false;
        }
        if(LargeDoorIrisChecks.stage==7)
        {
            final TileEntitySpaceDoor clientDoor=(TileEntitySpaceDoor)mc.field_71441_e.func_175625_s(LargeDoorIrisChecks.RESTING);
            // Waits until the client copy of the tile has received the new frame setting before
            // closing the screen and checking it on the server.
            if(clientDoor==null||!clientDoor.diagonalFrame()) return false;
            mc.field_71439_g.func_71053_j();
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer world=player(mc).func_71121_q();
            // A thin box near one corner of the door block, 0.02 wide in x and y, and another 0.1
            // by 0.12 box at its centre both reach from z-0.3 to z+1.3, so they pass through the
            // door plane. The corner must collide and the centre must stay open.
            final AxisAlignedBB corner=new AxisAlignedBB(0.08,0.08,-0.3,0.1,0.1,1.3).func_186670_a(LargeDoorIrisChecks.RESTING);
            final AxisAlignedBB passage=new AxisAlignedBB(0.45,0.94,-0.3,0.55,1.06,1.3).func_186670_a(LargeDoorIrisChecks.RESTING);
            require(!world.func_184144_a(null,corner).isEmpty()&&world.func_184144_a(null,passage).isEmpty(),"regular frame dialog sets solid corners and a clear opening");
            });
            LargeDoorIrisChecks.stage=8;
            return false;
        }
        if(LargeDoorIrisChecks.stage==8)
        {
            look(mc);
            if(LargeDoorIrisChecks.ticks<45) return false;
            final TileEntitySpaceDoor tile=(TileEntitySpaceDoor)mc.field_71441_e.func_175625_s(LargeDoorIrisChecks.RESTING);
            // A tile with the diagonal frame must have no chunk state, so it is no longer drawn
            // from the square frame's baked section.
            require(tile!=null&&tile.diagonalFrame()&&tile.chunkState==null,"replicated straight frame leaves the square frame bake");
            final BufferedImage diagonal=shot(mc,output,"diagonal-frame");
            require(difference(LargeDoorIrisChecks.squareOpening,diagonal)>0.3,"straight frame corners visibly change the open doorway");
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer w=player(mc).func_71121_q();
            final TileEntitySpaceDoor door=(TileEntitySpaceDoor)w.func_175625_s(LargeDoorIrisChecks.RESTING);
            // Swaps the front frame texture to the silver entry, then calls func_70296_d and
            // func_184138_a with the same old and new state and flag 3, so the changed tile data
            // reaches the client.
            door.frameAppearance.front=ScreenHousingTextures.screenIndex("frames/frames-door-window/silver-1");
            door.func_70296_d();
            w.func_184138_a(LargeDoorIrisChecks.RESTING,w.func_180495_p(LargeDoorIrisChecks.RESTING),w.func_180495_p(LargeDoorIrisChecks.RESTING),3);
            });
            LargeDoorIrisChecks.stage=9;
            return false;
        }
        if(LargeDoorIrisChecks.stage==9)
        {
            if(LargeDoorIrisChecks.ticks<40) return false;
            final BufferedImage custom=shot(mc,output,"diagonal-silver-frame");
            require(difference(LargeDoorIrisChecks.squareOpening,custom)>0.3,"custom silver diagonal frame is visible");
        }
        // Stages 9 to 12, with stage 9 falling through from the check above. Each stage
        // photographs the skin set by the previous stage, then installs the next one. Stage 9
        // takes no skin shot and installs hazard_shutter with 4 blades; stage 10 saves
        // skin-hazard_shutter and installs pressure_seal with 6 blades; and so on.
        if(LargeDoorIrisChecks.stage>=9&&LargeDoorIrisChecks.stage<9+LargeDoorIrisChecks.BLADE_SKINS.length)
        {
            if(LargeDoorIrisChecks.ticks<40) return false;
            if(LargeDoorIrisChecks.stage>9) shot(mc,output,"skin-"+LargeDoorIrisChecks.BLADE_SKINS[LargeDoorIrisChecks.stage-10]);
            final int style=LargeDoorIrisChecks.stage-9;
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer w=player(mc).func_71121_q();
            final TileEntitySpaceDoor door=(TileEntitySpaceDoor)w.func_175625_s(LargeDoorIrisChecks.RESTING);
            door.configure(2,1,true,5,true,true,false,0,false);
            // The blade count comes from the same style index as the skin.
            door.setIrisBlades(new int[]{4,6,8,5}[style]);
            door.setFaceTexture(java.util.Arrays.asList(com.evmevel.tiles.ScreenHousingTextures.IDS).indexOf("iris_blade_"+LargeDoorIrisChecks.BLADE_SKINS[style]));
            ((BlockVandorDoor)w.func_180495_p(LargeDoorIrisChecks.RESTING).func_177230_c()).func_176512_a(w,LargeDoorIrisChecks.RESTING,false);
            });
            LargeDoorIrisChecks.stage++;
            return false;
        }
        if(LargeDoorIrisChecks.stage==13)
        {
            if(LargeDoorIrisChecks.ticks<40) return false;
            // Saves the last skin installed by stage 12, which the range above never photographs.
            shot(mc,output,"skin-observation_window");
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer w=player(mc).func_71121_q();
            final TileEntitySpaceDoor door=(TileEntitySpaceDoor)w.func_175625_s(LargeDoorIrisChecks.RESTING);
            door.setFaceTexture(java.util.Arrays.asList(com.evmevel.tiles.ScreenHousingTextures.IDS).indexOf("iris_blade_pressure_seal"));
            door.setIrisBlades(8);
            // Sets 8 blades with the pressure_seal skin and puts the first backdrop block behind
            // the door. The player stands 1.4 blocks from the door's centre at 65 degrees, an
            // offset of about 1.27 in x and 0.59 in z, with yaw -65, so the closed blades are seen
            // at a slant.
            backdrop(w,Blocks.field_150451_bX);
            final double angle=Math.toRadians(65);
            final double distance=1.4;
            player(mc).field_71135_a.func_147364_a(LargeDoorIrisChecks.RESTING.func_177958_n()+0.5-distance*Math.sin(angle),LargeDoorIrisChecks.RESTING.func_177956_o()+1-player(mc).func_70047_e(),LargeDoorIrisChecks.RESTING.func_177952_p()+0.5-distance*Math.cos(angle),-65F,0);
            });
            LargeDoorIrisChecks.stage++;
            return false;
        }
        if(LargeDoorIrisChecks.stage==14)
        {
            if(LargeDoorIrisChecks.ticks<35) return false;
            LargeDoorIrisChecks.closed=shot(mc,output,"angled-seal-red");
            // Replaces the backdrop with a second block while the door and camera stay unchanged,
            // so any change in the middle of the frame can only come through the blades.
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->backdrop(player(mc).func_71121_q(),Blocks.field_150475_bE));
            LargeDoorIrisChecks.stage++;
            return false;
        }
        if(LargeDoorIrisChecks.stage==15)
        {
            if(LargeDoorIrisChecks.ticks<35) return false;
            final BufferedImage green=shot(mc,output,"angled-seal-green");
            int leaks=0;
            // Scans the 13 by 13 pixels around the image centre, from half the size minus 6 to
            // plus 6 inclusive, in the shots taken before and after the backdrop change.
            for(int y=green.getHeight()/2-6;y<=green.getHeight()/2+6;y++) for(int x=green.getWidth()/2-6;x<=green.getWidth()/2+6;x++)
            {
                final int a=LargeDoorIrisChecks.closed.getRGB(x,y),b=green.getRGB(x,y);
                final int redLoss=(a>>16&255)-(b>>16&255),greenGain=(b>>8&255)-(a>>8&255);
                // A pixel counts as a leak only when red falls and green rises by more than 18
                // each, the shift caused by the backdrop swap.
                if(redLoss>18&&greenGain>18) leaks++;
            }
            require(leaks==0,"background visible through closed oblique blade tips at "+leaks+" pixels");
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer w=player(mc).func_71121_q();
            final TileEntitySpaceDoor door=(TileEntitySpaceDoor)w.func_175625_s(LargeDoorIrisChecks.RESTING);
            door.setIrisBlades(5);
            door.setFaceTexture(java.util.Arrays.asList(com.evmevel.tiles.ScreenHousingTextures.IDS).indexOf("iris_blade_hazard_shutter"));
            // Sets 5 blades with the hazard skin and moves the player to 0.45 blocks from the
            // door's z coordinate, close enough that the centre of the closed iris fills the
            // frame.
            player(mc).field_71135_a.func_147364_a(LargeDoorIrisChecks.RESTING.func_177958_n()+0.5,LargeDoorIrisChecks.RESTING.func_177956_o()+1-player(mc).func_70047_e(),LargeDoorIrisChecks.RESTING.func_177952_p()-0.45,0,0);
            });
            LargeDoorIrisChecks.stage++;
            return false;
        }
        if(LargeDoorIrisChecks.stage==16)
        {
            if(LargeDoorIrisChecks.ticks<30) return false;
            shot(mc,output,"closed-hazard-center");
            LargeDoorIrisChecks.pending=mc.func_71401_C().func_152344_a(()->{final WorldServer w=player(mc).func_71121_q();
            final TileEntitySpaceDoor door=(TileEntitySpaceDoor)w.func_175625_s(LargeDoorIrisChecks.RESTING);
            // Direction 6 with func_176512_a true opens the door again; the player backs off to
            // 2.5 blocks so stage 17 sees the whole open doorway.
            door.configure(2,1,true,6,true,true,false,0,false);
            ((BlockVandorDoor)w.func_180495_p(LargeDoorIrisChecks.RESTING).func_177230_c()).func_176512_a(w,LargeDoorIrisChecks.RESTING,true);
            player(mc).field_71135_a.func_147364_a(LargeDoorIrisChecks.RESTING.func_177958_n()+0.5,LargeDoorIrisChecks.RESTING.func_177956_o()+1-player(mc).func_70047_e(),LargeDoorIrisChecks.RESTING.func_177952_p()-2.5,0,0);
            });
            LargeDoorIrisChecks.stage++;
            return false;
        }
        if(LargeDoorIrisChecks.stage==17)
        {
            if(LargeDoorIrisChecks.ticks<60) return false;
            shot(mc,output,"open-hazard-full");
        }
        // Reached from stage 17, after which tick returns true so the caller stops calling it.
        System.out.println("[evmevel] large-door-iris PASS closed blocks, blades turn and retract, open blades park outside the opening");
        return true;
    }

    /**
     * Fills every position in the box between two corners derived from RESTING with the given
     * block's default state, using flag 3. Calling it again replaces the previous backdrop.
     */
    private static void backdrop(final WorldServer world,final Block block)
    {
        for(final BlockPos pos : BlockPos.func_177980_a(LargeDoorIrisChecks.RESTING.func_177968_d().func_177976_e(),LargeDoorIrisChecks.RESTING.func_177968_d().func_177965_g(5).func_177981_b(2)))
            world.func_180501_a(pos,block.func_176223_P(),3);
    }

    /**
     * Builds the scene on the server and checks the settings logic that needs no rendering. It
     * freezes daylight at 6000 and clears 17 by 9 by 21 positions around FLOOR. It lays a 17 by 21
     * stone floor, places the wall tile and raises a 9 by 6 backing wall six blocks along z. It
     * then places the large door, the comparison door and a regular pair by item use, so each goes
     * through normal placement.
     */
    private static void build(final Minecraft mc)
    {
        final EntityPlayerMP p=player(mc);
        final WorldServer w=p.func_71121_q();
        w.func_82736_K().func_82764_b("doDaylightCycle","false");
        w.func_72877_b(6000);
        w.func_72912_H().func_76084_b(false);
        // Clearing must come before the floor layer, since both loops cover the y=0 slab.
        for(final BlockPos at : BlockPos.func_177980_a(LargeDoorIrisChecks.FLOOR.func_177982_a(-8,0,-8),LargeDoorIrisChecks.FLOOR.func_177982_a(8,8,12))) w.func_175698_g(at);
        for(final BlockPos at : BlockPos.func_177980_a(LargeDoorIrisChecks.FLOOR.func_177982_a(-8,0,-8),LargeDoorIrisChecks.FLOOR.func_177982_a(8,0,12))) w.func_180501_a(at,Blocks.field_150348_b.func_176223_P(),2);
        w.func_180501_a(LargeDoorIrisChecks.FLOOR.func_177985_f(2).func_177984_a(),Block.func_149684_b("evmevel:programmable_wall").func_176223_P(),3);
        for(int x=-4;x<=4;x++) for(int y=1;y<=6;y++) w.func_180501_a(LargeDoorIrisChecks.FLOOR.func_177982_a(x,y,6),Blocks.field_150340_R.func_176223_P(),2);
        p.func_71033_a(GameType.CREATIVE);
        p.field_71075_bZ.field_75100_b=true;
        p.func_71016_p();
        final BlockLargeProgrammableDoor door=(BlockLargeProgrammableDoor)Block.func_149684_b("evmevel:large_programmable_door");
        p.field_71135_a.func_147364_a(LargeDoorIrisChecks.FLOOR.func_177958_n()+0.5,LargeDoorIrisChecks.FLOOR.func_177956_o()+1,LargeDoorIrisChecks.FLOOR.func_177952_p()-4.5,0,0);
        p.field_70177_z=0;
        p.func_184611_a(EnumHand.MAIN_HAND,new ItemStack(door));
        // Placement is judged only by the SUCCESS result; the empty hand afterwards keeps later
        // item uses from being affected.
        require(p.func_184614_ca().func_179546_a(p,w,LargeDoorIrisChecks.FLOOR,EnumHand.MAIN_HAND,EnumFacing.UP,0.5F,1,0.5F)==EnumActionResult.SUCCESS,"Large Door placed");
        p.func_184611_a(EnumHand.MAIN_HAND,ItemStack.field_190927_a);
        final TileEntityLargeProgrammableDoor root=door.root(w,LargeDoorIrisChecks.FLOOR.func_177984_a());
        require(root!=null,"Large Door root");
        LargeDoorIrisChecks.anchor=root.func_174877_v();
        // Settings exported from the placed door are edited and applied to a fresh tile, so
        // migration is checked without touching the placed door.
        final NBTTagCompound saved=root.itemSettings();
        saved.func_74768_a("SpaceDoorSchema",2);
        saved.func_74768_a("SpaceSlideDirection",5);
        saved.func_74757_a("SpaceDoorSliding",true);
        saved.func_74768_a("DoorFaceTexture",902);
        final TileEntityLargeProgrammableDoor legacy=new TileEntityLargeProgrammableDoor();
        legacy.applyItemSettings(saved);
        // Texture 902 with slide direction 5 must keep its texture, report 5 blades and not switch
        // to the full iris.
        require(legacy.getFaceTexture()==902&&legacy.irisBlades()==5&&!legacy.fullIris(),"legacy Reactor choice and default blade count");
        saved.func_74768_a("SpaceSlideDirection",0);
        saved.func_74768_a("DoorFaceTexture",0x40000000|123);
        legacy.applyItemSettings(saved);
        // A texture value with a flag bit set must survive applyItemSettings and itemSettings
        // unchanged, and with direction 0 the panel split must be null.
        require(legacy.panelSplit()==null&&legacy.itemSettings().func_74762_e("DoorFaceTexture")==saved.func_74762_e("DoorFaceTexture"),"missing external artwork keeps its saved ID and sideways motion");
        saved.func_74768_a("SpaceSlideDirection",5);
        final int oldFull=java.util.Arrays.asList(com.evmevel.tiles.ScreenHousingTextures.IDS).indexOf("iris_door_industrial_full");
        require(oldFull>=0,"original Full shutter slot");
        saved.func_74768_a("DoorFaceTexture",oldFull);
        legacy.applyItemSettings(saved);
        // The old Full shutter entry, looked up by its id, must still turn on fullIris.
        require(legacy.fullIris(),"old Full shutter opens through the corners");
        final java.util.List<String> ids=java.util.Arrays.asList(com.evmevel.tiles.ScreenHousingTextures.IDS);
        for(final String[] alias:new String[][]{{"plain","pressure_seal"},{"industrial","hazard_shutter"}})
        {
            final int old=ids.indexOf("iris_blade_"+alias[0]);
            final int replacement=ids.indexOf("iris_blade_"+alias[1]);
            // Each retired blade id must still exist, be hidden and have canonicalChoice point to
            // its replacement.
            require(old>=0&&replacement>=0&&!com.evmevel.tiles.ScreenHousingTextures.visible(old)&&com.evmevel.tiles.ScreenHousingTextures.canonicalChoice(old)==replacement,"retired Iris artwork resolves to "+alias[1]);
        }
        for(final TileEntitySpaceDoor timingDoor : new TileEntitySpaceDoor[]{new TileEntitySpaceDoor(),new TileEntityLargeProgrammableDoor()})
        {
            // ordinary is read once, before either configure, so both expected durations scale the
            // default closing time. Example: ordinary 20 gives 30 ticks for direction 5 and 80 for
            // direction 6, and ordinary 15 gives 22 because of integer division.
            final int ordinary=timingDoor.closingTicks();
            for(final int direction : new int[]{5,6})
            {
                timingDoor.configure(2,1,true,direction,true,true,false);
                final int opening=direction==5?ordinary*3/2:ordinary*4;
                require(timingDoor.openingTicks()==opening&&timingDoor.closingTicks()==opening,"equal shutter stroke durations for "+direction);
                final DoorAnimation motion=new DoorAnimation(timingDoor.openingTicks(),timingDoor.closingTicks());
                // The two samples at time 0 set the animation to opening from rest; at time
                // ordinary it must still be short of 1, and at time opening it must reach 1.
                motion.sample(false,0);
                motion.sample(true,0);
                require(motion.sample(true,ordinary)<1&&motion.sample(true,opening)==1,"slower opening reaches full travel");
                motion.sample(false,opening);
                // Closing starts at time opening and lasts opening ticks, so halfway through, at
                // 1.5 times opening, the pose must be 0.5 within 1e-6, and at 2 times opening it
                // must be 0.
                final double half=motion.sample(false,opening*1.5);
                require(Math.abs(half-0.5)<1e-6&&motion.sample(false,2*opening)==0,"gradual return to the closed endpoint");
                motion.sample(true,2*opening);
                final double partial=motion.sample(true,2.5*opening);
                // Reversing halfway through a new opening must keep the same pose at the reversal
                // time and then move back down.
                require(motion.sample(false,2.5*opening)==partial&&motion.sample(false,3*opening)<partial,"reversing a moving shutter continues from its current pose");
            }
        }
        // The large door gets 6 blades and the retired industrial artwork id, which the alias
        // check above proved is still present in the table.
        root.setIrisBlades(6);
        root.configure(23,1,true,5,true,true,false,0,false);
        root.setFaceTexture(java.util.Arrays.asList(com.evmevel.tiles.ScreenHousingTextures.IDS).indexOf("iris_blade_industrial"));
        require(root.getFaceTexture()>=0,"inset Iris artwork installed");
        require(root.getSlideDirection()==5&&root.isSliding(),"Iris selected: "+root.getSlideDirection());
        final Block single=Block.func_149684_b("evmevel:programmable_door");
        p.field_71135_a.func_147364_a(LargeDoorIrisChecks.FLOOR.func_177958_n()+5,LargeDoorIrisChecks.FLOOR.func_177956_o()+1,LargeDoorIrisChecks.FLOOR.func_177952_p()-4.5,0,0);
        p.field_70177_z=0;
        p.func_184611_a(EnumHand.MAIN_HAND,new ItemStack(single));
        // Clicking the block below RESTING puts the comparison door at RESTING, which stages 1 and
        // 4 onward read back.
        require(p.func_184614_ca().func_179546_a(p,w,LargeDoorIrisChecks.RESTING.func_177977_b(),EnumHand.MAIN_HAND,EnumFacing.UP,0.5F,1,0.5F)==EnumActionResult.SUCCESS,"stationary comparison door placed");
        for(int x=0;x<2;x++)
        {
            p.func_184611_a(EnumHand.MAIN_HAND,new ItemStack(single));
            require(p.func_184614_ca().func_179546_a(p,w,LargeDoorIrisChecks.FLOOR.func_177965_g(4+x),EnumHand.MAIN_HAND,EnumFacing.UP,0.5F,1,0.5F)==EnumActionResult.SUCCESS,"regular door "+x+" placed");
        }
        p.func_184611_a(EnumHand.MAIN_HAND,ItemStack.field_190927_a);
        LargeDoorIrisChecks.regular=LargeDoorIrisChecks.FLOOR.func_177965_g(4).func_177984_a();
        for(int x=0;x<2;x++)
        {
            // Each regular leaf's tile sits one above its clicked floor block; all get 8 blades,
            // direction 6 and the windowed skin, and must report the IRIS panel split.
            final net.minecraft.tileentity.TileEntity raw=w.func_175625_s(LargeDoorIrisChecks.FLOOR.func_177965_g(4+x).func_177984_a());
            require(raw instanceof TileEntitySpaceDoor,"regular door tile "+x);
            ((TileEntitySpaceDoor)raw).setIrisBlades(8);
            ((TileEntitySpaceDoor)raw).configure(2,1,true,6,true,true,false,0,false);
            ((TileEntitySpaceDoor)raw).setFaceTexture(java.util.Arrays.asList(com.evmevel.tiles.ScreenHousingTextures.IDS).indexOf("iris_blade_windowed"));
            require(((TileEntitySpaceDoor)raw).panelSplit()==DoorPanelSplit.IRIS,"regular door "+x+" uses the iris");
        }
        // The final position, with eyes at FLOOR y plus 2.5 and 5.5 back in z, is the viewpoint
        // used for the stage 1 and 2 screenshots.
        p.field_71135_a.func_147364_a(LargeDoorIrisChecks.FLOOR.func_177958_n()+3,LargeDoorIrisChecks.FLOOR.func_177956_o()+2.5-p.func_70047_e(),LargeDoorIrisChecks.FLOOR.func_177952_p()-5.5,0,0);
    }

    /**
     * Runs as a server task after stage 2. The probe must be clear while the door is open, and it
     * must still be clear right after func_176512_a false starts the close, since the blades begin
     * from the open pose.
     */
    private static void collision(final Minecraft mc)
    {
        final WorldServer w=player(mc).func_71121_q();
        final AxisAlignedBB probe=centreProbe();
        require(w.func_184144_a(null,probe).isEmpty(),"the open iris leaves the centre of the opening clear");
        ((BlockLargeProgrammableDoor)w.func_180495_p(LargeDoorIrisChecks.anchor).func_177230_c()).func_176512_a(w,LargeDoorIrisChecks.anchor,false);
        require(w.func_184144_a(null,probe).isEmpty(),"a closing iris starts from its open pose");
    }

    /**
     * A 0.4 by 0.4 box centred on FLOOR's x+0.5, 2.3 to 2.7 above FLOOR, and reaching from z-2 to
     * z+3, so it crosses the large door's plane anywhere in that range.
     */
    private static AxisAlignedBB centreProbe()
    {
        return new AxisAlignedBB(FLOOR.func_177958_n()+0.30,FLOOR.func_177956_o()+2.30,FLOOR.func_177952_p()-2,FLOOR.func_177958_n()+0.70,FLOOR.func_177956_o()+2.70,FLOOR.func_177952_p()+3);
    }

    /**
     * Sets the client player's current and previous view angles to 0 each call, so the player
     * cannot turn the camera between screenshots.
     */
    private static void look(final Minecraft mc)
    {
        mc.field_71439_g.field_70126_B=mc.field_71439_g.field_70177_z=0;
        mc.field_71439_g.field_70127_C=mc.field_71439_g.field_70125_A=0;
    }

    /**
     * Grabs the current framebuffer at window size, saves it as large_door_iris-<name>.png in the
     * output folder and returns it for comparisons.
     */
    private static BufferedImage shot(final Minecraft mc,final File output,final String name) throws IOException
    {
        final BufferedImage image=ScreenShotHelper.func_186719_a(mc.field_71443_c,mc.field_71440_d,mc.func_147110_a());
        ImageIO.write(image,"png",new File(output,"large_door_iris-"+name+".png"));
        return image;
    }

    /**
     * Mean absolute per-channel RGB difference, from 0 to 255, over every second pixel in the
     * middle half of rows and middle third of columns. Example: one sampled pixel of pure red
     * against black adds 255 over 3 channels, a mean of 85. Both images must be at least as large
     * as a; if the region is empty the result is NaN, which fails every greater-than check.
     */
    private static double difference(final BufferedImage a,final BufferedImage b)
    {
        long total=0;int count=0;
        for(int y=a.getHeight()/4;y<a.getHeight()*3/4;y+=2) for(int x=a.getWidth()/3;x<a.getWidth()*2/3;x+=2)
        {
            final int p=a.getRGB(x,y),q=b.getRGB(x,y);
            total+=Math.abs(((p>>16)&255)-((q>>16)&255))+Math.abs(((p>>8)&255)-((q>>8)&255))+Math.abs((p&255)-(q&255));
            count+=3;
        }
        return total/(double)count;
    }

    private static EntityPlayerMP player(final Minecraft mc)
    {
        // Uses the first player in the server's list, which is the only player in this
        // integrated-server run.
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static void require(final boolean ok,final String message)
    {
        // Used both on the client thread and inside server tasks; in a task the exception reaches
        // tick through pending.get().
        if(!ok) throw new IllegalStateException("large-door-iris stage="+LargeDoorIrisChecks.stage+' '+message);
    }
}
