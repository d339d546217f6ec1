package com.norrivan.spidr.mpx3;

/**
 * Operating mode register held in a 64-bit long; each field is read or written by shift and mask.
 */
public class OMR {

    private long content;

    public OMR(long value) {
        this.content = value;
    }


    /**
     * Read the contents of bitfield at 'bitoffset' interpreting its
     * contents as unsigned Integer.
     *
     * @param bitOffset number of bits to shift down
     * @param mask mask for bit field
     * @return The contents of the bit field at the given offset
     */
    private int bits(int bitOffset, int mask) {
        // Shift is arithmetic, but every mask is narrower than 32 bits, so the result is never
        // negative.
        return (int)(content >> bitOffset & mask);
    }

    /**
     * Write the contents of bitfield at 'bitoffset' interpreting its
     * contents as unsigned Integer.
     *
     * @param value value to store in the bit field
     * @param bitOffset number of bits to shift up
     * @param mask mask for bit field
     */
    private void setBits(int value, int bitOffset, int mask) {
        // Out-of-range values are silently truncated: setCountL(5) stores 1.
        value &= mask; // remove bits outside mask area

        // Clears only the field's bits before OR-ing in the new value, leaving other fields
        // unchanged.
        content = (content & ~((long) mask << bitOffset)) | ((long)value << bitOffset);
    }

    public int getMode(){
        return bits( 0, 0x7);
    }

    public void setMode(int mode){
        setBits( mode, 0, 0x7);
    }

    public int getCRW_SRW(){
        return bits( 3, 0x1);
    }

    public int getPolarity(){
        return bits( 4, 0x1);
    }

    public void setPolarity(int polarity){
        setBits( polarity, 4, 0x1);
    }

    public int getPS(){
        return bits( 5, 0x3);
    }

    public int getDisc_CSM_SPM(){
        return bits( 7, 0x1);
    }

    public int getEnable_TP(){
        return bits( 8, 0x1);
    }

    public int getCountL(){
        return bits( 9, 0x3);
    }

    public void setCountL(int countL){
        setBits(countL, 9, 0x3);
    }

    public int getColumnBlock(){
        return bits( 11, 0x7);
    }

    public int getColumnBlockSel(){
        return bits( 14, 0x1);
    }

    public int getRowBlock(){
        return bits( 15, 0x7);
    }

    public int getRowBlockSel(){
        return bits( 18, 0x1);
    }

    public int getEqualization(){
        return bits( 19, 0x1);
    }

    public int getColourMode(){
        return bits( 20, 0x1);
    }

    public int getCSM_SPM(){
        return bits( 21, 0x1);
    }

    public int getInfoHeader(){
        return bits( 22, 0x1);
    }

    public void setInfoHeader(int info){
        setBits(info, 22, 0x1);
    }

    public int getFuseSel(){
        return bits( 23, 0x1f);
    }

    public int getFusePulseWidth(){
        return bits( 28, 0x7f);
    }

    public int getGainMode(){
        return bits( 35, 0x3);
    }

    public int getSenseDAC(){
        return bits( 37, 0x1f);
    }

    public int getExtDAC(){
        return bits( 42, 0x1f);
    }

    public int getExtBGSel(){
        return bits( 47, 0x1);
    }

    public int getHighR(){
        // Bits 32..47 shifted to the top half and bit-reversed, undoing the reversal done in
        // InfoHeader.mid().
        return Integer.reverse(bits( 32, 0xffff)<<16);
    }

    public int getLowR(){
        // Low 32 bits reversed, matching the reversed form InfoHeader.eof() reads.
        return Integer.reverse((int) content);
    }
}
