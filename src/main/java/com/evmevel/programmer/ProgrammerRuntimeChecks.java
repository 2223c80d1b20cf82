/*
 * Drives the programmer end to end in a live server world and throws IllegalStateException at the
 * first failed requirement. It programs blank and branded cards and chips for every master
 * company, checking consumption, result immutability, NBT reload and journal contents. It then
 * checks journal text bounds and the ProgrammerMessage wire format. Last, it places the block in
 * each horizontal facing, picks and fills every socket with a fake player, dismantles it, and runs
 * the journal and copy checks.
 */
package com.evmevel.programmer;

import com.evmevel.items.ModItems;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collections;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Runtime checks for the programmer: programming, persistence, packets and sockets in each facing. */
public final class ProgrammerRuntimeChecks {
    /**
     * Counts every require call, passing or not, is reset at the start of run and is printed in
     * the final log line.
     */
    private static int checks;
    /**
     * Throws on the first false condition, so every later check in run is skipped.
     */
    private static void require(boolean cond, String message){ checks++; if(!cond) throw new IllegalStateException("Programmer: "+message); }
    private static ProgrammerTile fresh(){ return new ProgrammerTile(); }
    @SuppressWarnings("deprecation")
    public static void run(WorldServer world, BlockPos origin){
        // Eight pages with blanks in between, so the checks can see that the last page survives
        // programming and reloading.
        checks=0; String[] pages={"Line one\nLine two","Second page","","","","","","Final page"};
        // Companies 1 to 6, each with a blank access card (journal false) and a blank data chip
        // (journal true) as input.
        for(int company=1; company<7; company++) for(boolean journal : new boolean[]{false,true}){
            ProgrammerTile tile=fresh();
            // The master is one data chip whose metadata is the company number; the input stack
            // has metadata 0.
            ItemStack master=new ItemStack(ModItems.DATA_CHIP,1,company);
            ItemStack input=new ItemStack(journal?ModItems.DATA_CHIP:ModItems.ACCESS_CARD);
            tile.func_70299_a(0,master);
            tile.func_70299_a(1,input);
            tile.configure(journal,"Test journal",pages);
            // canProgram is checked before program, so both the gate and the action are tested.
            require(tile.canProgram() && tile.program(), "program blank INPUT company "+company+" chip="+journal);
            require(tile.func_70301_a(1).func_190926_b() && !tile.canProgram(), "consumed input disables Program");
            // Compared with ==, so the master must be the very same object with a count of one,
            // not a copy.
            require(tile.func_70301_a(0)==master && master.func_190916_E()==1, "master retained");
            require(tile.func_70301_a(2).func_77960_j()==company && tile.func_70301_a(2).func_77973_b()==input.func_77973_b(),
                "input becomes same physical type company output");
            if(journal){ require(ChipJournal.journal(tile.func_70301_a(2)), "journal type"); require(ChipJournal.page(tile.func_70301_a(2),7).equals("Final page"), "all eight pages"); require(tile.func_70301_a(2).func_82833_r().contains("Test journal"), "journal title in item name"); }
            // An exact copy of the result is taken before the edit attempt and serves as the
            // reference for the next two comparisons.
            ItemStack immutable=tile.func_70301_a(2).func_77946_l();
            // Output is not an edit target.
            tile.configure(true,"Must not edit Output",new String[]{"No"});
            // With the input index empty, program must return false and leave the result
            // unchanged.
            require(!tile.program() && ItemStack.func_77989_b(immutable,tile.func_70301_a(2)), "output-only draft/program cannot mutate result");
            // Saves the tile into a new compound and loads it into a fresh tile, so the result
            // must survive that NBT round trip exactly.
            ProgrammerTile loaded=fresh(); loaded.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
            require(ItemStack.func_77989_b(immutable,loaded.func_70301_a(2)), "retained result exact reload");
            // A programmed output can be placed back into Input.
            ItemStack moved=loaded.func_70304_b(2);
            loaded.func_70299_a(1,moved);
            require(loaded.canProgram(), "same retained controller re-enables Program when output moves back into input");
            // A brand-new tile with a copied master repeats the check with no state left over from
            // earlier programming.
            ProgrammerTile reimported=fresh(); reimported.func_70299_a(0,master.func_77946_l()); reimported.func_70299_a(1,moved);
            require(reimported.canProgram(), "moving result back to Input enables Program");
            if(journal) require(reimported.title.equals("Test journal") && reimported.pages[7].equals("Final page"), "input Journal loads title and every page");
            // An occupied Output is never replaceable, even by another valid data source.
            reimported.func_70299_a(2,new ItemStack(ModItems.DATA_CHIP));
            ItemStack blocked=reimported.func_70301_a(2).func_77946_l();
            require(!reimported.program() && ItemStack.func_77989_b(blocked,reimported.func_70301_a(2)), "occupied Output is never overwritten");
            // The selected company master rebrands an input of any source company.
            for(int sourceCompany=0; sourceCompany<=6; sourceCompany++){
                tile=fresh();
                ItemStack retainedMaster=master.func_77946_l();
                ItemStack foreign=new ItemStack(journal?ModItems.DATA_CHIP:ModItems.ACCESS_CARD,1,sourceCompany);
                // This custom name must appear in the output name, showing the rest of the input
                // survives rebranding.
                foreign.func_151001_c("Retained input name");
                tile.func_70299_a(0,retainedMaster); tile.func_70299_a(1,foreign); tile.configure(journal,"Rebranded Journal",pages);
                require(tile.program() && tile.func_70301_a(1).func_190926_b() && tile.func_70301_a(2).func_77960_j()==company && tile.func_70301_a(2).func_190916_E()==1, "selected company master rebrands any source company "+sourceCompany+" -> "+company);
                require(tile.func_70301_a(0)==retainedMaster && retainedMaster.func_190916_E()==1 && tile.func_70301_a(2).func_82833_r().contains("Retained input name"), "rebranding retains master and unrelated name with no extra material cost");
                if(journal) require(ChipJournal.page(tile.func_70301_a(2),7).equals("Final page"), "rebranding retains programmed Journal pages");
            }
            // Unrelated input NBT carries over to the output.
            tile=fresh(); tile.func_70299_a(0,master.func_77946_l());
            // A tag the programmer does not use checks that the output keeps the input's other
            // NBT.
            ItemStack tagged=new ItemStack(journal?ModItems.DATA_CHIP:ModItems.ACCESS_CARD); NBTTagCompound custom=new NBTTagCompound(); custom.func_74778_a("ExamplePreserved","yes"); tagged.func_77982_d(custom);
            tile.func_70299_a(1,tagged);
            require(tile.program() && tile.func_70301_a(2).func_77978_p().func_74779_i("ExamplePreserved").equals("yes"), "unrelated input NBT preserved during consume/move");
        }
        // A card input ignores the journal setting and takes the master's company.
        ProgrammerTile noLabel=fresh(); noLabel.func_70299_a(0,new ItemStack(ModItems.DATA_CHIP,1,3));
        noLabel.func_70299_a(1,new ItemStack(ModItems.ACCESS_CARD));
        // configure is still told journal true, yet for a card input the flag must end up false
        // and the output must be a company 3 access card.
        noLabel.configure(true,"ignored card journal",pages);
        require(!noLabel.journal && noLabel.program() && noLabel.func_70301_a(2).func_77973_b()==ModItems.ACCESS_CARD && noLabel.func_70301_a(2).func_77960_j()==3, "Vandor Master chip + blank INPUT Access Card -> Vandor Access Card OUTPUT");
        // A journal chip cannot act as master; a journal in Input loads its contents.
        ItemStack stack=new ItemStack(ModItems.DATA_CHIP,1,3); ChipJournal.write(stack,true,"Journal",new String[]{"Text"});
        require(!noLabel.func_94041_b(0,stack), "journal cannot authorize master slot");
        ProgrammerTile edit=fresh(); edit.func_70299_a(1,stack.func_77946_l());
        require(edit.title.equals("Journal") && edit.pages[0].equals("Text"), "only input journal loads contents");
        edit.configure(true,"Edited",new String[]{"Changed"}); require(edit.program() && ChipJournal.title(edit.func_70301_a(2)).equals("Edited"), "edited INPUT journal moves to Output");
        // Saved text and network messages stay bounded.
        String huge=String.join("", Collections.nCopies(600,"x"));
        ChipJournal.write(stack,true,huge,new String[]{huge}); require(ChipJournal.title(stack).length()==40 && ChipJournal.page(stack,0).length()==512,"bounded saved text");
        // A non-ASCII character and blank pages make the round trip cover multi-byte text and
        // empty strings.
        ProgrammerMessage msg=new ProgrammerMessage(42,true,true,"Unicode Ω",new String[]{"One","Two","","","","","","Eight"});
        ByteBuf wire=Unpooled.buffer(); msg.toBytes(wire); ProgrammerMessage parsed=new ProgrammerMessage(); parsed.fromBytes(wire); require(parsed.decodedValid(),"bounded message accepted");
        // Re-encoding the parsed message must give identical bytes; the reader index is rewound
        // first because fromBytes consumed the buffer.
        ByteBuf again=Unpooled.buffer(); parsed.toBytes(again); wire.readerIndex(0); require(Arrays.equals(ByteBufUtil.getBytes(wire),ByteBufUtil.getBytes(again)),"network exact round trip"); wire.release(); again.release();
        // An int, two booleans and a short of 0xffff with nothing after must leave the decoded
        // message invalid.
        ByteBuf hostile=Unpooled.buffer(); hostile.writeInt(42).writeBoolean(true).writeBoolean(true).writeShort(0xffff); ProgrammerMessage oversized=new ProgrammerMessage(); oversized.fromBytes(hostile); require(!oversized.decodedValid(),"oversized text rejected before allocation"); hostile.release();
        // Only the leading int is written, so decoding runs out of bytes and must report invalid.
        hostile=Unpooled.buffer(); hostile.writeInt(42); ProgrammerMessage truncated=new ProgrammerMessage(); truncated.fromBytes(hostile); require(!truncated.decodedValid(),"truncated message rejected"); hostile.release();

        // Looked up by registry name; the instanceof check confirms the name resolves to this
        // block class.
        Block block=Block.func_149684_b("evmevel:data_chip_programmer");
        require(block instanceof ProgrammerBlock,"registered programmer");
        // Each horizontal facing: footprint, socket picking, shared inventory, metadata and removal.
        for(EnumFacing facing : EnumFacing.field_176754_o){
            // Each facing builds its own footprint five blocks from origin in that direction.
            BlockPos p=origin.func_177967_a(facing,5);
            for(int part=0; part<4; part++) world.func_180501_a(ProgrammerBlock.cell(p,facing,part),block.func_176223_P().func_177226_a(ProgrammerBlock.FACING,facing).func_177226_a(ProgrammerBlock.PART,part),3);
            // The controller tile found here is what the later loops compare every part cell
            // against by identity.
            ProgrammerTile live=ProgrammerBlock.at(world,p); require(live!=null && live.isProgrammerController(),"live rendering owner "+facing);
            // The stack taken here is put back in the main hand in the finally block, so the
            // shared fake player is left as it was even when a check throws.
            FakePlayer fake=FakePlayerFactory.getMinecraft(world); fake.func_70107_b(p.func_177958_n()+.5,p.func_177956_o()+.5,p.func_177952_p()+.5); ItemStack heldBefore=fake.func_184614_ca().func_77946_l();
            try {
                for(int slot=0; slot<3; slot++){
                    // Socket positions in sixteenths of a block: slot 0 at (16.3, 10.05), slot 1
                    // at (28, 8.75), slot 2 at (4, 8.75), mapped through the facing's transform
                    // from the controller origin.
                    double slotX=slot==0?16.3:slot==1?28:4, slotZ=slot==0?10.05:slot==1?8.75:8.75;
                    ProgrammerTransform.Affine geometryTransform=ProgrammerGeometry.transform(facing);
                    BlockPos world_origin=live.getProgrammerOrigin();
                    Vec3d socket=new Vec3d(world_origin.func_177958_n()+geometryTransform.x(slotX/16,slotZ/16),p.func_177956_o()+1.00125,world_origin.func_177952_p()+geometryTransform.z(slotX/16,slotZ/16));
                    // Each socket must be picked on its own.
                    Vec3d start=socket.func_72441_c(facing.func_82601_c()*1.5,.8,facing.func_82599_e()*1.5), end=socket.func_72441_c(0,-.01,0);
                    RayTraceResult direct=null;
                    // Traces every part cell and keeps the hit nearest the ray start.
                    for(int part=0;part<4;part++){
                        RayTraceResult candidate=block.func_180636_a(world.func_180495_p(ProgrammerBlock.cell(p,facing,part)),world,ProgrammerBlock.cell(p,facing,part),start,end);
                        if(candidate!=null && (direct==null || candidate.field_72307_f.func_72436_e(start)<direct.field_72307_f.func_72436_e(start))) direct=candidate;
                    }
                    // subHit must equal the slot, tying the picked triangle's slot number to the
                    // tile's inventory index.
                    require(direct != null && direct.subHit==slot, "native authored socket ray "+facing+" slot="+slot);
                    // Two items in hand: a company 1 chip for the master socket and a blank card
                    // for the others.
                    fake.func_184611_a(EnumHand.MAIN_HAND,new ItemStack(slot==0?ModItems.DATA_CHIP:ModItems.ACCESS_CARD,2,slot==0?1:0));
                    // Interaction must move exactly one item, leaving one in the socket and one in
                    // hand.
                    require(live.interactSocket(fake,EnumHand.MAIN_HAND,slot) && live.func_70301_a(slot).func_190916_E()==1 && fake.func_184614_ca().func_190916_E()==1,"socket inserts one physical held token "+slot);
                    fake.func_184611_a(EnumHand.MAIN_HAND,ItemStack.field_190927_a);
                    // With an empty hand the same call takes the token back, so the hand again
                    // holds exactly one.
                    require(live.interactSocket(fake,EnumHand.MAIN_HAND,slot) && live.func_70301_a(slot).func_190926_b() && fake.func_184614_ca().func_190916_E()==1,"empty-hand socket removal "+slot);
                }
            } finally { fake.func_184611_a(EnumHand.MAIN_HAND,heldBefore); }
            for(int part=0; part<4; part++){
                BlockPos member=ProgrammerBlock.cell(p,facing,part);
                require(ProgrammerBlock.at(world,member)==live,"shared inventory member "+part+" "+facing);
                // Converting the state to metadata, back to a state and to metadata again must
                // give the same value.
                require(block.func_176201_c(block.func_176203_a(block.func_176201_c(world.func_180495_p(member))))==block.func_176201_c(world.func_180495_p(member)),"metadata round trip");
            }
            // Removing only part 3 must clear every cell of the footprint.
            world.func_175698_g(ProgrammerBlock.cell(p,facing,3));
            for(int part=0; part<4; part++) require(world.func_175623_d(ProgrammerBlock.cell(p,facing,part)),"whole footprint dismantled "+facing);
        }
        // Both run after the facing loop, in the same world and at the same origin.
        ProgrammerJournalChecks.run(world,origin);
        ProgrammerCopyChecks.run(world,origin);
        System.out.println("[evmevel][reprolab] programmer PASS assertions="+checks+" input-consume/output-immutable company matrices cards chips journal input pages exact inventory reload bounded network and native sockets in four facings");
    }
    private ProgrammerRuntimeChecks(){}
}
