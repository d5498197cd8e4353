/*
 * Holds, for one communication type, the largest number of items each read or write function may
 * carry in one request, and lets callers lower those numbers within fixed bounds. The constructor
 * picks one of three value sets from the type, then copies each chosen value into a matching max
 * field that nothing else writes, so the max fields act as ceilings for the setters. Getters and
 * setters are protected and are made public by the per-type subclasses, which only pass their own
 * type to the constructor. Coil and input limits must stay multiples of 8; register limits need
 * only be in range.
 */
package PelveBex.PduLimitationParameters;

import PelveBex.Enums.eTypeOfCommunication;

/***
 * Constructor inicializuje nastavenia limitac√≠ pre data pozostavajuce z konkretnych funkci
 */
public abstract class PduLimitationParameters {
    /**
     * Read only by the constructor's switch; this class has no getter for it.
     */
    private eTypeOfCommunication typeOfCommunication;
    /**
     * Current limits, one per function; each starts at its type's default and can be lowered
     * through its setter, for example f03 under TCP from 123 to 100.
     */
    private short f01ReadCoilsLimitation;
    private short f02ReadInputsLimitation;
    private short f03ReadHoldingRegisterLimitation;
    private short f04ReadInputRegisterLimitation;
    private short f15WriteMultipleCoilsLimitation;
    private short f16WriteMultipleRegisterLimitation;
    private short f23ReadWriteMultipleRegisterReadLimitation;
    private short f23ReadWriteMultipleRegisterWriteLimitation;

    /**
     * Ceilings set once in the constructor; because they stay put, a limit lowered from 123 to 100
     * can later be raised back to 123, but never to 124.
     */
    private short maxF01ReadCoilsLimitation;
    private short maxF02ReadInputsLimitation;
    private short maxF03ReadHoldingRegisterLimitation;
    private short maxF04ReadInputRegisterLimitation;
    private short maxF15WriteMultipleCoilsLimitation;
    private short maxF16WriteMultipleRegisterLimitation;
    private short maxF23ReadWriteMultipleRegisterReadLimitation;
    private short maxF23ReadWriteMultipleRegisterWriteLimitation;

    /**
     * Konstruktor must been called from in plc communication field devices
     * Initialize Limitation of field devices
     * @param typeOfCommunication
     */
    PduLimitationParameters(eTypeOfCommunication typeOfCommunication) {
        // Package-private and in an abstract class, so it runs only from subclass constructors in
        // this package; a null type makes the switch below throw NullPointerException.
        this.typeOfCommunication = typeOfCommunication;
        // With no default branch, a type not listed in these cases leaves every limit and every
        // ceiling at 0, and each setter then rejects every value.
        switch (this.typeOfCommunication) {
            // TCP and UDP share the lowest set. The coil defaults 1976 and 1944 are 247 and 243
            // times 8, so the setters' multiple-of-8 rule accepts the defaults themselves.
            case TCP:
            case UDP:
                this.f01ReadCoilsLimitation = 1976;
                this.f02ReadInputsLimitation = 1976;
                this.f03ReadHoldingRegisterLimitation = 123;
                this.f04ReadInputRegisterLimitation = 123;
                this.f15WriteMultipleCoilsLimitation = 1944;
                this.f16WriteMultipleRegisterLimitation = 121;
                this.f23ReadWriteMultipleRegisterReadLimitation = 123;
                this.f23ReadWriteMultipleRegisterWriteLimitation = 119;
                break;
            // RTU and RTU over TCP share one set: each register limit is 2 above TCP (125 vs 123,
            // 121 vs 119) and each coil limit is 32 above (2008 vs 1976).
            case RTU:
            case RTU_over_TCP:
                this.f01ReadCoilsLimitation = 2008;
                this.f02ReadInputsLimitation = 2008;
                this.f03ReadHoldingRegisterLimitation = 125;
                this.f04ReadInputRegisterLimitation = 125;
                this.f15WriteMultipleCoilsLimitation = 1976;
                this.f16WriteMultipleRegisterLimitation = 123;
                this.f23ReadWriteMultipleRegisterReadLimitation = 125;
                this.f23ReadWriteMultipleRegisterWriteLimitation = 121;
                break;
            // ASCII is 1 register above RTU for each register limit and 8 coils above for each
            // coil limit (2016 = 252 times 8, 1984 = 248 times 8).
            case ASCII:
                this.f01ReadCoilsLimitation = 2016;
                this.f02ReadInputsLimitation = 2016;
                this.f03ReadHoldingRegisterLimitation = 126;
                this.f04ReadInputRegisterLimitation = 126;
                this.f15WriteMultipleCoilsLimitation = 1984;
                this.f16WriteMultipleRegisterLimitation = 124;
                this.f23ReadWriteMultipleRegisterReadLimitation = 126;
                this.f23ReadWriteMultipleRegisterWriteLimitation = 122;
                break;
        }
        // These copies must follow the switch so that each ceiling equals its type's default;
        // placed before it, every ceiling would stay 0 and every setter would throw.
        this.maxF01ReadCoilsLimitation = this.f01ReadCoilsLimitation;
        this.maxF02ReadInputsLimitation = this.f02ReadInputsLimitation;
        this.maxF03ReadHoldingRegisterLimitation = this.f03ReadHoldingRegisterLimitation;
        this.maxF04ReadInputRegisterLimitation = this.f04ReadInputRegisterLimitation;
        this.maxF15WriteMultipleCoilsLimitation = this.f15WriteMultipleCoilsLimitation;
        this.maxF16WriteMultipleRegisterLimitation = this.f16WriteMultipleRegisterLimitation;
        this.maxF23ReadWriteMultipleRegisterReadLimitation = this.f23ReadWriteMultipleRegisterReadLimitation;
        this.maxF23ReadWriteMultipleRegisterWriteLimitation = this.f23ReadWriteMultipleRegisterWriteLimitation;
    }

    /**
     * Returns value of limitation parameters
     * @return short
     */
    protected short getF01ReadCoils_Limitation() { return this.f01ReadCoilsLimitation; }
    /**
     * Each getter returns the current limit, which is the type's default until a setter lowers it;
     * from outside this package they are reached only through the subclasses' public overrides.
     */
    protected short getF02ReadInputs_Limitation() { return this.f02ReadInputsLimitation; }
    protected short getF03ReadHoldingRegister_Limitation() { return this.f03ReadHoldingRegisterLimitation; }
    protected short getF04ReadInputRegister_Limitation() { return this.f04ReadInputRegisterLimitation; }
    protected short getF15WriteMultipleCoils_Limitation() { return this.f15WriteMultipleCoilsLimitation; }
    protected short getF16WriteMultipleRegister_Limitation() { return this.f16WriteMultipleRegisterLimitation; }
    protected short getF23ReadWriteMultipleRegister_ReadLimitation() { return this.f23ReadWriteMultipleRegisterReadLimitation; }
    protected short getF23ReadWriteMultipleRegister_WriteLimitation() { return this.f23ReadWriteMultipleRegisterWriteLimitation; }

    /**
     * Set limitation parameter
     * @param limitation
     * @throws IllegalArgumentException
     */
    protected void setF01ReadCoils_Limitation(short limitation) throws IllegalArgumentException {
        // Range is checked before divisibility. Under TCP, 2000 fails with the range message even
        // though it is a multiple of 8, while 100 passes the range check and then fails because
        // 100 mod 8 is 4. Zero and negative values fail the first test. A rejected call leaves the
        // old limit unchanged.
        if (limitation <= 0 || limitation > this.maxF01ReadCoilsLimitation)
            throw new IllegalArgumentException(String.format("the value is out of allowed range between 1 and %s", this.maxF01ReadCoilsLimitation));
        else
        if (limitation % 8 != 0)
            throw new IllegalArgumentException("Value must be divisible by 8");
        else
            this.f01ReadCoilsLimitation = limitation;
    }
    protected void setF02ReadInputs_Limitation(short limitation) throws IllegalArgumentException  {
        // Same rules as f01, applied against this limit's own ceiling. Under RTU, 1000 is
        // accepted, 2016 fails the range check and 2001 fails the multiple-of-8 rule.
        if (limitation <= 0 || limitation > this.maxF02ReadInputsLimitation)
            throw new IllegalArgumentException(String.format("the value is out of allowed range between 1 and %s", this.maxF02ReadInputsLimitation));
        else
        if (limitation % 8 != 0)
            throw new IllegalArgumentException("Value must be divisible by 8");
        else
            this.f02ReadInputsLimitation = limitation;
    }
    /**
     * Register limits need only lie between 1 and the ceiling, with no multiple-of-8 rule; under
     * ASCII, 1 and 126 are accepted and 127 throws.
     */
    protected void setF03ReadHoldingRegister_Limitation(short limitation) throws IllegalArgumentException  {
        if (limitation <= 0 || limitation > this.maxF03ReadHoldingRegisterLimitation)
            throw new IllegalArgumentException(String.format("the value is out of allowed range between 1 and %s", this.maxF03ReadHoldingRegisterLimitation));
        else
            this.f03ReadHoldingRegisterLimitation = limitation;
    }
    protected void setF04ReadInputRegister_Limitation(short limitation) throws IllegalArgumentException  {
        if (limitation <= 0 || limitation > this.maxF04ReadInputRegisterLimitation)
            throw new IllegalArgumentException(String.format("the value is out of allowed range between 1 and %s", this.maxF04ReadInputRegisterLimitation));
        else
            this.f04ReadInputRegisterLimitation = limitation;
    }
    /**
     * The multiple-of-8 rule applies here too; under TCP the highest accepted value is 1944 and
     * the next lower one is 1936.
     */
    protected void setF15WriteMultipleCoils_Limitation(short limitation) throws IllegalArgumentException  {
        if (limitation <= 0 || limitation > this.maxF15WriteMultipleCoilsLimitation)
            throw new IllegalArgumentException(String.format("the value is out of allowed range between 1 and %s", this.maxF15WriteMultipleCoilsLimitation));
        else
        if (limitation % 8 != 0)
            throw new IllegalArgumentException("Value must be divisible by 8");
        else
            this.f15WriteMultipleCoilsLimitation = limitation;
    }
    protected void setF16WriteMultipleRegister_Limitation(short limitation) throws IllegalArgumentException  {
        if (limitation <= 0 || limitation > this.maxF16WriteMultipleRegisterLimitation)
            throw new IllegalArgumentException(String.format("the value is out of allowed range between 1 and %s", this.maxF16WriteMultipleRegisterLimitation));
        else
            this.f16WriteMultipleRegisterLimitation = limitation;
    }
    /**
     * The read and write limits of f23 are separate fields with separate ceilings. The write
     * ceiling is 4 below the read ceiling for every type (123 vs 119 under TCP).
     */
    protected void setF23ReadWriteMultipleRegister_ReadLimitation(short limitation) throws IllegalArgumentException  {
        if (limitation <= 0 || limitation > this.maxF23ReadWriteMultipleRegisterReadLimitation)
            throw new IllegalArgumentException(String.format("the value is out of allowed range between 1 and %s", this.maxF23ReadWriteMultipleRegisterReadLimitation));
        else
            this.f23ReadWriteMultipleRegisterReadLimitation = limitation;
    }
    /**
     * Under ASCII, 122 is accepted and 123 throws here, although 123 passes the read setter above.
     */
    protected void setF23ReadWriteMultipleRegister_WriteLimitation(short limitation) throws IllegalArgumentException  {
        if (limitation <= 0 || limitation > this.maxF23ReadWriteMultipleRegisterWriteLimitation)
            throw new IllegalArgumentException(String.format("the value is out of allowed range between 1 and %s", this.maxF23ReadWriteMultipleRegisterWriteLimitation));
        else
            this.f23ReadWriteMultipleRegisterWriteLimitation = limitation;
    }
}
