/*
 * Fixes the communication type to ASCII, so the base constructor loads its highest set of limits,
 * such as 2016 coils for f01 and 126 registers for f03. Each override only forwards to the
 * protected base method, which makes it public for callers outside the package; Java allows an
 * override to widen access this way. Validation, ceilings and stored values all live in the base
 * class.
 */
package PelveBex.PduLimitationParameters;

import PelveBex.Enums.eTypeOfCommunication;

/***
 * Limitacie dat, ktore mozu byt prenesene v 1 baliku
 */
public class PduLimitationParameters_ASCII extends PduLimitationParameters {
    /**
     * Konstruktor nastavi typ komunikacie
     */
    public PduLimitationParameters_ASCII() { super(eTypeOfCommunication.ASCII); }

    /**
     * Getters
     */
    @Override public short getF01ReadCoils_Limitation() { return super.getF01ReadCoils_Limitation(); }
    /**
     * Each getter returns the current limit, which is the ASCII default until a setter lowers it;
     * for example, f02 reads 2016 and f16 reads 124.
     */
    @Override public short getF02ReadInputs_Limitation() { return super.getF02ReadInputs_Limitation(); }
    @Override public short getF03ReadHoldingRegister_Limitation() { return super.getF03ReadHoldingRegister_Limitation(); }
    @Override public short getF04ReadInputRegister_Limitation() { return super.getF04ReadInputRegister_Limitation(); }
    @Override public short getF15WriteMultipleCoils_Limitation() { return super.getF15WriteMultipleCoils_Limitation(); }
    @Override public short getF16WriteMultipleRegister_Limitation() { return super.getF16WriteMultipleRegister_Limitation(); }
    @Override public short getF23ReadWriteMultipleRegister_ReadLimitation() { return super.getF23ReadWriteMultipleRegister_ReadLimitation(); }
    @Override public short getF23ReadWriteMultipleRegister_WriteLimitation() { return super.getF23ReadWriteMultipleRegister_WriteLimitation(); }

    /**
     * Setters
     */
    @Override public void setF01ReadCoils_Limitation(short limitation) throws IllegalArgumentException { super.setF01ReadCoils_Limitation(limitation); }
    /**
     * On bad input these setters throw IllegalArgumentException and keep the old value. Ceilings
     * stay at the ASCII defaults, so f02 accepts 2016 and 8 but rejects 2024 by range and 2010 by
     * the multiple-of-8 rule.
     */
    @Override public void setF02ReadInputs_Limitation(short limitation) throws IllegalArgumentException  { super.setF02ReadInputs_Limitation(limitation); }
    @Override public void setF03ReadHoldingRegister_Limitation(short limitation) throws IllegalArgumentException  { super.setF03ReadHoldingRegister_Limitation(limitation); }
    @Override public void setF04ReadInputRegister_Limitation(short limitation) throws IllegalArgumentException  { super.setF04ReadInputRegister_Limitation(limitation); }
    @Override public void setF15WriteMultipleCoils_Limitation(short limitation) throws IllegalArgumentException  { super.setF15WriteMultipleCoils_Limitation(limitation); }
    @Override public void setF16WriteMultipleRegister_Limitation(short limitation) throws IllegalArgumentException  { super.setF16WriteMultipleRegister_Limitation(limitation); }
    /**
     * The f23 read and write limits are set independently: 126 is accepted for read, but the write
     * ceiling is 122.
     */
    @Override public void setF23ReadWriteMultipleRegister_ReadLimitation(short limitation) throws IllegalArgumentException  { super.setF23ReadWriteMultipleRegister_ReadLimitation(limitation); }
    @Override public void setF23ReadWriteMultipleRegister_WriteLimitation(short limitation) throws IllegalArgumentException  { super.setF23ReadWriteMultipleRegister_WriteLimitation(limitation); }

}
