/*
 * Holds a Modbus error result with the raw function code and its quality.
 */
package PelveBex;

import PelveBex.Enums.eMBFunction;
import PelveBex.OperationResult.eQuality;

final class ErrorResult extends ModbusResult {
    private int functionCode;

    ErrorResult(int functionCode, eQuality quality) {
        this.quality = quality;
        this.functionCode = functionCode;
        // If getEnum throws for an unknown code, function stays unset, but getFunctionCode still
        // reports the raw code.
        try {
            this.function = eMBFunction.getEnum(functionCode);

        } catch (Exception e) {
        }
    }

    final int getFunctionCode() {
        return functionCode;
    }

}
