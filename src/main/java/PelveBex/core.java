/*
 * Static helpers that read typed values from a raw byte buffer at a given offset, rearranging the
 * bytes first according to an eByteOrder. They also size data types in bytes, in 16-bit registers
 * and in 32-bit double words. Each read first checks that the requested bytes fit in the buffer
 * and copies them into a fresh array, so the caller's buffer is not written. It then reorders that
 * copy and assembles the value, several times by handing the reordered array to ResponseValidator.
 * A nested class runs the licence check through LicenseValidator and keeps the last licence type
 * it saw.
 */
package PelveBex;

import PelveBex.Enums.eByteOrder;
import PelveBex.Enums.eDataType;
import PelveBex.UnsignedDatatypes.UBuilder;
import PelveBex.UnsignedDatatypes.UInteger;
import PelveBex.UnsignedDatatypes.ULong;
import PelveBex.UnsignedDatatypes.UShort;

import java.nio.charset.Charset;

/**
 * Every member is static and package-private, so these helpers are reached only from classes in
 * the same package.
 */
public class core {

	/**
	 * Maps the signed byte range onto 0..255 by adding 256 to negatives, so -1 gives 255 and -128
	 * gives 128; non-negative bytes pass through.
	 */
	static int toUnsignedByte(byte b){
		  
		  int i = b;
		  if(b<0){
			  i += 256;
		  }
		  return i;
	}
	
	/**
	 * Index is zero-based because it is incremented before the mask 1 << (Index-1) is built, so
	 * Index 2 tests the bit of value 4 and testBit(0x05, 2) is true. An Index above 7, or a Byte
	 * outside 0..255 such as 256 or -1, answers false rather than throwing.
	 */
	static boolean testBit(int Byte, byte Index){
		  Index++;
		  if(Index > 8 || Byte > 0xFF || Byte <0) return false;
		  int n = 1;
			n = n << (Index-1);
			n = Byte & n;
			if(n!=0)
				return true;
			else
				return false;
		}
	
	/**
	 * Positions outside 0..7 leave data unchanged. For pos 7 the mask (byte)(1 << 7) is -128,
	 * which still ORs in the top bit.
	 */
	static byte setBit(byte data, int pos) {
		if ((pos >= 8) || (pos < 0))
			return data;
		data = (byte) (data | (byte)(1 << pos));
		return data;
	}

	/**
	 * Reads two bytes at index. AB_CD and CD_AB reverse them so the first buffer byte becomes the
	 * high byte, and [0x12,0x34] gives 0x1234; other orders keep them, so the same bytes give
	 * 0x3412.
	 */
	static short readShort(int index,byte[] buffer, eByteOrder order) throws Exception {
		// Only the upper bound is checked here; a negative index instead fails inside
		// System.arraycopy with an IndexOutOfBoundsException.
		if (index + 2 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at spec. position!" + 
			           System.getProperty("line.separator")+
			           "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		byte field[] = new byte[2];
		System.arraycopy(buffer, index, field, 0, 2);
		switch (order) {
			case AB_CD:
			case CD_AB:
				field = ResponseValidator.reverseBytes(field);
				break; 
		}	
		if (field.length < 2)
			throw new IllegalArgumentException("The length of the byte array must be at least 8 bytes long.");
		// Masking each byte with 0xff stops sign extension, so 0x80 contributes 128 rather than
		// -128 before the shift.
		return (short) (((0xff & field[1]) << 8) | (0xff & field[0]));
	}
		
	/**
	 * The order decides how the copied bytes A,B,C,D are rearranged before
	 * ResponseValidator.readInt builds the int from offset 0. AB_CD gives D,C,B,A, CD_AB swaps
	 * within each pair to B,A,D,C, and BA_DC swaps the pairs to C,D,A,B. Any other order, such as
	 * DC_BA, leaves them as copied.
	 */
	static int readInt(int index,byte[] buffer, eByteOrder order) throws Exception {
		if (index + 4 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at spec. position!" + 
		           System.getProperty("line.separator")+
		           "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		byte field[] = new byte[4];
		System.arraycopy(buffer, index, field, 0, 4);
		byte fieldBack[] = new byte[4];
		switch (order) {
			case AB_CD:
				field = ResponseValidator.reverseBytes(field);
				break;
			case CD_AB:
				fieldBack[0] = field[1];
				fieldBack[1] = field[0];
				fieldBack[2] = field[3];
				fieldBack[3] = field[2];
				field = fieldBack;
				break;
			case BA_DC:
				fieldBack[0] = field[2];
				fieldBack[1] = field[3];
				fieldBack[2] = field[0];
				fieldBack[3] = field[1];
				field = fieldBack;
		}
		return ResponseValidator.readInt(field, 0);
	}
	
	/**
	 * Same rearrangement as readInt, but the bytes go to ResponseValidator.readUInteger, so the
	 * result is the unsigned wrapper.
	 */
	static UInteger readUInteger(int index,byte[] buffer, eByteOrder order) throws Exception {
		if (index + 4 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at spec. position!" + 
		           System.getProperty("line.separator")+
		           "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		byte field[] = new byte[4];
		System.arraycopy(buffer, index, field, 0, 4);
		byte fieldBack[] = new byte[4];
		switch (order) {
			case AB_CD:
				field = ResponseValidator.reverseBytes(field);
				break;
			case CD_AB:
				fieldBack[0] = field[1];
				fieldBack[1] = field[0];
				fieldBack[2] = field[3];
				fieldBack[3] = field[2];
				field = fieldBack;
				break;
			case BA_DC:
				fieldBack[0] = field[2];
				fieldBack[1] = field[3];
				fieldBack[2] = field[0];
				fieldBack[3] = field[1];
				field = fieldBack;
		}
		return ResponseValidator.readUInteger(field, 0);
	}

	/**
	 * Like readShort, it reverses the two bytes only for AB_CD and CD_AB, then lets
	 * ResponseValidator.readUShort build the unsigned value.
	 */
	static UShort readUShort(int index,byte[] buffer, eByteOrder order) throws Exception {
		if (index + 2 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at spec. position!" + 
			           System.getProperty("line.separator")+
			           "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		byte field[] = new byte[2];
		System.arraycopy(buffer, index, field, 0, 2);
		switch (order) {
			case AB_CD:
			case CD_AB:
				field = ResponseValidator.reverseBytes(field);
				break; 
		}
		return ResponseValidator.readUShort(field, 0);
	}

	/**
	 * Copies size bytes, rearranges them in groups of four, then decodes them with the given
	 * charset. Unlike the numeric readers, CD_AB swaps the two halves of each group (A,B,C,D to
	 * C,D,A,B), BA_DC swaps within each pair (B,A,D,C), DC_BA reverses the group (D,C,B,A), and
	 * AB_CD keeps the copy. Size 0 yields an empty string; a negative size fails when the array is
	 * allocated.
	 */
	static String readString(int index, int size, byte[] buffer, Charset encoding, eByteOrder order) {
		if (index + size > buffer.length)
			throw new IllegalArgumentException("Not enough Data in Buffer at spec. Position!" + 
		           System.getProperty("line.separator")+
		           "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		
		byte[] field=new byte[size];
		System.arraycopy(buffer, index, field, 0, size);
		// j is the position inside the current four-byte group; it cycles 0..3 alongside i and
		// picks the target offset.
		int j = 0;
		byte[] fieldBack=new byte[field.length];
		switch (order) {
		case CD_AB:	
			
			for(int i=0;i<field.length;i++){
				switch (j) {
				case 0:
				case 1:
					// Targets past the end are skipped, so a trailing partial group loses bytes
					// and leaves zeros. With size 3 under CD_AB, byte 1 would go to index 3 and is
					// dropped, giving C,0,A.
					if(fieldBack.length>i+2 && field.length>=i)
						fieldBack[i+2] = field[i];
					break;
				case 2:
				case 3:
					if(fieldBack.length>i-2 && field.length>=i)
						fieldBack[i-2] = field[i];
					break;		
				
				}//end switch
				j += 1;
				if (j > 3)
					j = 0;
			}//end for i<field.length
			field=fieldBack;
			break;
		case BA_DC:
			
			for(int i=0;i<field.length;i++){
				switch (j) {
				case 0:
				case 2:
					if(fieldBack.length>i+1 && field.length>=i)
						fieldBack[i+1] = field[i];
					break;
				case 1:
				case 3:
					if(fieldBack.length>i-1 && field.length>=i)
						fieldBack[i-1] = field[i];
					break;		
				
				}//end switch
				j += 1;
				if (j > 3)
					j = 0;
			}//end for i<field.length
			field=fieldBack;
			break;
		case DC_BA:	
			for(int i=0;i<field.length;i++){
				switch (j) {
				case 0:
					if(fieldBack.length>i+3 && field.length>=i)
						fieldBack[i+3] = field[i];
					break;		
				case 1:
					if(fieldBack.length>i+1 && field.length>=i)
						fieldBack[i+1] = field[i];
					break;
				case 2:
					if(fieldBack.length>i-1 && field.length>=i)
					fieldBack[i-1] = field[i];
					break;
				case 3:
					if(fieldBack.length>i-3 && field.length>=i)
					fieldBack[i-3] = field[i];
					break;
				}//end switch
				j += 1;
				if (j > 3)
					j = 0;
			}//end for i<field.length
			field=fieldBack;
			break;
		}//end switch
		// new String(byte[], Charset) replaces malformed or unmappable input with the charset's
		// replacement text instead of throwing.
		return new String(field, encoding);
	}
	
	/**
	 * Rearranges four bytes exactly as readInt does, then reinterprets the resulting int bit
	 * pattern as an IEEE 754 single-precision value.
	 */
	static float readFloat(int index,byte[] buffer, eByteOrder order) throws Exception {
		if (index + 4 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at current position!" + 
		           System.getProperty("line.separator")+
			       "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		byte field[] = new byte[4];
		System.arraycopy(buffer, index, field, 0, 4);
		byte fieldBack[] = new byte[4];
		switch (order) {
			case AB_CD:
				field = ResponseValidator.reverseBytes(field);
				break;
			case CD_AB:
				fieldBack[0] = field[1];
				fieldBack[1] = field[0];
				fieldBack[2] = field[3];
				fieldBack[3] = field[2];
				field = fieldBack;
				break;
			case BA_DC:
				fieldBack[0] = field[2];
				fieldBack[1] = field[3];
				fieldBack[2] = field[0];
				fieldBack[3] = field[1];
				field = fieldBack;
		}
		if (field.length < 4)
			throw new IllegalArgumentException("The length of the byte array must be at least 4 bytes long.");
		return Float.intBitsToFloat(ResponseValidator.readInt(field, 0));
	}
		
	/**
	 * For eight bytes A..H, AB_CD reverses all of them, CD_AB swaps within each pair
	 * (B,A,D,C,F,E,H,G) and BA_DC swaps the pairs inside each four-byte half (C,D,A,B,G,H,E,F);
	 * other orders keep the copy. The long from ResponseValidator.readLong is then read as IEEE
	 * 754 double bits.
	 */
	static double readDouble(int index,byte[] buffer, eByteOrder order) throws Exception {
		if (index + 8 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at current position!" + 
		           System.getProperty("line.separator")+
			       "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		
		byte field[] = new byte[8];
		System.arraycopy(buffer, index, field, 0, 8);
		byte fieldBack[] = new byte[8];
		switch (order) {
			case AB_CD:
				field = ResponseValidator.reverseBytes(field);
				break;
			case CD_AB:
				fieldBack[0] = field[1];
				fieldBack[1] = field[0];
				fieldBack[2] = field[3];
				fieldBack[3] = field[2];
				fieldBack[4] = field[5];
				fieldBack[5] = field[4];
				fieldBack[6] = field[7];
				fieldBack[7] = field[6];
				field = fieldBack;
				break;
			case BA_DC:
				fieldBack[0] = field[2];
				fieldBack[1] = field[3];
				fieldBack[2] = field[0];
				fieldBack[3] = field[1];
				fieldBack[4] = field[6];
				fieldBack[5] = field[7];
				fieldBack[6] = field[4];
				fieldBack[7] = field[5];
				field = fieldBack;
		}	
		if (field.length < 8)
			throw new IllegalArgumentException("The length of the byte array must be at least 8 bytes long.");
		return Double.longBitsToDouble(ResponseValidator.readLong(field, 0));
	}
	
	/**
	 * Same eight-byte rearrangement as readDouble, with the long from ResponseValidator.readLong
	 * returned directly.
	 */
	static long readLong(int index,byte[] buffer, eByteOrder order) throws Exception {
		if (index + 8 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at current position!" + 
		           System.getProperty("line.separator")+
			       "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		byte field[] = new byte[8];
		System.arraycopy(buffer, index, field, 0, 8);
		byte fieldBack[] = new byte[8];
		switch (order) {
			case AB_CD:
				field = ResponseValidator.reverseBytes(field);
				break;
			case CD_AB:
				fieldBack[0] = field[1];
				fieldBack[1] = field[0];
				fieldBack[2] = field[3];
				fieldBack[3] = field[2];
				fieldBack[4] = field[5];
				fieldBack[5] = field[4];
				fieldBack[6] = field[7];
				fieldBack[7] = field[6];
				field = fieldBack;
				break;
			case BA_DC:
				fieldBack[0] = field[2];
				fieldBack[1] = field[3];
				fieldBack[2] = field[0];
				fieldBack[3] = field[1];
				fieldBack[4] = field[6];
				fieldBack[5] = field[7];
				fieldBack[6] = field[4];
				fieldBack[7] = field[5];
				field = fieldBack;
		}
		return ResponseValidator.readLong(field, 0);
	}

	/**
	 * After the same rearrangement, field[7] is taken as the most significant byte. Under AB_CD
	 * the first buffer byte ends up on top, and under DC_BA it is the least significant.
	 */
	static ULong readULong(int index,byte[] buffer, eByteOrder order) throws Exception {
		if (index + 8 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at current position!" + 
		           System.getProperty("line.separator")+
			       "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		byte field[] = new byte[8];
		System.arraycopy(buffer, index, field, 0, 8);
		byte fieldBack[] = new byte[8];
		switch (order) {
			case AB_CD:
				field = ResponseValidator.reverseBytes(field);
				break;
			case CD_AB:
				fieldBack[0] = field[1];
				fieldBack[1] = field[0];
				fieldBack[2] = field[3];
				fieldBack[3] = field[2];
				fieldBack[4] = field[5];
				fieldBack[5] = field[4];
				fieldBack[6] = field[7];
				fieldBack[7] = field[6];
				field = fieldBack;
				break;
			case BA_DC:
				fieldBack[0] = field[2];
				fieldBack[1] = field[3];
				fieldBack[2] = field[0];
				fieldBack[3] = field[1];
				fieldBack[4] = field[6];
				fieldBack[5] = field[7];
				fieldBack[6] = field[4];
				fieldBack[7] = field[5];
				field = fieldBack;
		}
		if (field.length < 8)
			throw new IllegalArgumentException("The length of the byte array must be at least 8 bytes long.");
		// The 64 bits are built as a signed long and passed to UBuilder.createUlong, so all bytes
		// 0xFF arrive as the bit pattern of -1. Each byte is widened to long before its shift,
		// since an int shifted by 32 or more would wrap the shift distance.
		return UBuilder.createUlong(((long) (0xff & field[7]) << 56) | ((long) (0xff & field[6]) << 48)
				| ((long) (0xff & field[5]) << 40) | ((long) (0xff & field[4]) << 32)
				| ((long) (0xff & field[3]) << 24) | ((long) (0xff & field[2]) << 16)
				| ((long) (0xff & field[1]) << 8) | (0xff & field[0]));
	}
	
	// decodes 4 BCD bytes (two digits each) into a number of up to 8 digits
	static long readBcd32(int index,byte[] buffer, eByteOrder order) {
		if (index + 4 > buffer.length) 
			throw new IllegalArgumentException("Not enough data in buffer at current position!" + 
		           System.getProperty("line.separator")+
			       "You try to read too many bytes from buffer, Please note function 'dataAvailable'");
		byte field[] = new byte[4];
		System.arraycopy(buffer, index, field, 0, 4);
		byte fieldBack[] = new byte[4];
		switch (order) {
			case AB_CD:
				field = ResponseValidator.reverseBytes(field);
				break;
			case CD_AB:
				fieldBack[0] = field[1];
				fieldBack[1] = field[0];
				fieldBack[2] = field[3];
				fieldBack[3] = field[2];
				field = fieldBack;
				break;
			case BA_DC:
				fieldBack[0] = field[2];
				fieldBack[1] = field[3];
				fieldBack[2] = field[0];
				fieldBack[3] = field[1];
				field = fieldBack;
		}
		// Each byte holds two digits, high nibble tens and low nibble units, with field[3] the
		// most significant pair. Masking after >> 4 discards sign extension, so 0x98 gives 9 and
		// 8. With AB_CD, buffer bytes 0x12,0x34,0x56,0x78 reverse to 0x78,0x56,0x34,0x12 and give
		// 12345678.
		long b1 = (long) (field[3] & 15) + 
				(10 * ((field[3] >> 4) & 15));
		long b2 = (long) (field[2] & 15) + 
				(10 * ((field[2] >> 4) & 15));
		long b3 = (long) (field[1] & 15) + 
				(10 * ((field[1] >> 4) & 15));
		long b4 = (long) (field[0] & 15) + 
				(10 * ((field[0] >> 4) & 15));
		// Nibbles above 9 are not rejected, so a byte 0xAB counts as 111 in its place and the
		// total can exceed eight digits.
		return (b1*1000000) + (b2*10000) + (b3*100) + b4;
	}
	
	/**
	 * Decodes two-digit pairs as readBcd32 does. AB_CD and CD_AB reverse the bytes, so buffer
	 * 0x12,0x34 gives 1234; other orders give 3412.
	 */
	static int readBcd16(int index,byte[] buffer, eByteOrder order) {
		if (index + 2 > buffer.length) 
			throw new IllegalArgumentException("Not enough Data in Buffer at current Position!" + 
	           System.getProperty("line.separator")+
	   		   "You try to read too many bytes from buffer, Please note function 'DataAvailable'");
		byte field[] = new byte[2];
		System.arraycopy(buffer, index, field, 0, 2);
		switch (order) {
		    case AB_CD:
		    case CD_AB:
		    	field = ResponseValidator.reverseBytes(field);
		    	break;
	    }
		int b1 = (field[1] & 15) + 
            10 * ((field[1] >> 4) & 15);
		int b2 = (field[0] & 15) + 
            10 * ((field[0] >> 4) & 15);
		return (b1*100)+b2;
	}
	
	/**
	 * Counts the bytes spanned from byte 0 up to the byte holding the last bit: k is that bit's
	 * index, and k/8 truncated plus one is the count. Start bit 5 with 4 bits gives k = 8 and 2
	 * bytes; start bit 0 with 8 bits gives k = 7 and 1 byte.
	 */
	static int bitsToBytes(int startbit,int NumOfBits){
		int returnvalue = 0;
		if (NumOfBits == 0) 
			return returnvalue;
		try{
			int k = startbit+NumOfBits-1;
			double d = k / (double)8;
			returnvalue = (int) d + 1;
		}catch(Exception e){
			returnvalue = -1;
		}
		return returnvalue;
	}
	
	/**
	 * Gives the bytes per element of a type. BOOLEAN and STRING count one byte each, and UINTEGER,
	 * PLC_DWORD, FLOAT and PLC_BCD32 count four via Float.BYTES.
	 */
	static int sizeOf(eDataType type) {
		int returnvalue = 1;
		try{
			// A null type makes the switch throw a NullPointerException, which the catch turns
			// into 0; a constant not listed falls through to the default of 1.
			switch (type) {
					case BYTE:	
						return Byte.BYTES;
					case SHORT:
					case PLC_INT:
						return Short.BYTES;
					case USHORT:
					case PLC_WORD:
						return Short.BYTES;
					case PLC_BCD16:
						return Short.BYTES;
					case INTEGER:
					case PLC_DINT:						
						return Integer.BYTES;							 
					case LONG: 
					case PLC_LINT:	
						return Long.BYTES;												
					case UINTEGER:
					case PLC_DWORD:
					case FLOAT: 
					case PLC_BCD32:
						return Float.BYTES;						 
					case PLC_LWORD:
					case DOUBLE:
						return Double.BYTES;	 	
					case UBYTE:
						return Byte.BYTES;	
					case BOOLEAN:
						return 1;
					case ULONG:	
						return Long.BYTES;
					case STRING:
						return 1;
					}
			}catch(Exception e){
					return 0;
			}
		
		return returnvalue;
	}
	
	// number of 16-bit registers needed for the given count of elements
	static int registerCount(eDataType type,int length){
		int returnvalue = 0;
		try{
			// A null type is caught as in sizeOf and gives 0, as does any constant not listed.
			switch(type) {
			case BOOLEAN:
				// Each boolean is given a whole register.
				returnvalue = length;
				break;
			case BYTE:
			case UBYTE:
			case STRING:
				// Bytes and characters pack two per register, so an odd length is rounded up
				// first: 5 bytes become 6 and need 3 registers.
				if((length%2)!=0){
					length+=1;
				}
				returnvalue = length/2;
				break;
			case INTEGER:
			case PLC_DINT:
			case PLC_DWORD:
			case UINTEGER:
			case FLOAT:
			case PLC_BCD32:
				// 32-bit values take two registers and 64-bit values four, hence the shifts by 1
				// and 2; 3 floats need 6 registers.
				returnvalue = length<<1;
				break;
			case DOUBLE:
			case LONG:
			case ULONG:
			case PLC_LWORD:
			case PLC_LINT:
				returnvalue = length<<2;
				break;
			case SHORT:
			case PLC_INT:	
			case USHORT:	
			case PLC_WORD :
			case PLC_BCD16:		
				returnvalue = length;
				break;
			}
		}catch(Exception e){
			returnvalue = 0;
		}
		return returnvalue;
	}
	
	// number of 32-bit double words needed for the given count of elements
	static int doubleWordCount(eDataType type,int length){
		int returnvalue = 0;
		try{
			// A null type or an unlisted constant gives 0 here as well.
			switch(type) {
			case BOOLEAN:
				// Each boolean is given a whole double word.
				returnvalue = length;
				break;
			case BYTE:
			case UBYTE:
			case STRING:	
				// Up to three single increments round the length up to the next multiple of four:
				// 5 becomes 8 and gives 2 double words, while 8 stays 8.
				if((length%4)!=0){
					length+=1;
				}
				if((length%4)!=0){
					length+=1;
				}
				if((length%4)!=0){
					length+=1;
				}
				returnvalue = length/4;
				break;
			case SHORT:
			case PLC_INT:			
			case USHORT:	
			case PLC_WORD :	
			case PLC_BCD16:	
				// two 16-bit values fill one double word, so 3 values give 2 double words
				returnvalue = (length+1)/2;
				break;
			case INTEGER:
			case PLC_DINT:
			case PLC_DWORD:
			case UINTEGER:
			case FLOAT:
			case PLC_BCD32:
				returnvalue = length;
				break;
			case DOUBLE:
			case LONG:
			case ULONG:
			case PLC_LWORD:
			case PLC_LINT:
				// 64-bit values take two double words each, so 3 longs need 6.
				returnvalue = length<<1;
			}
		}catch(Exception e){
			returnvalue = 0;
		}
		return returnvalue;
	}

	/**
	 * Runs the licence check through LicenseValidator with the product code, the product name and
	 * the value from info. It remembers the licence type from the latest isValid call.
	 */
	final static class LicenceChecker{
		/**
		 * Starts as undefiend and changes only inside isValid, so getStatus reports that initial
		 * value until isValid has run at least once.
		 */
		private static LicenseValidator.LicenseType status = LicenseValidator.LicenseType.undefiend;
		
		static boolean isValid(){
			// Each call validates afresh; only the type is kept in status, while validity goes
			// back to the caller.
			LicenseValidator.LicenseInfo result = LicenseValidator.validateLicense(AppInfo.productCode,AppInfo.productName,info.value);
			status = result.type;
			return result.valid;
		}
		
		static String licenceMessage(){
			// Validates again rather than reusing status, and leaves status untouched; the text
			// depends only on the returned numeric status code.
			LicenseValidator.LicenseInfo result =  LicenseValidator.validateLicense(AppInfo.productCode,AppInfo.productName,info.value);
			switch(result.status){
				case -1: return "Wrong username or serialkey! Please contact the manufacturer www.vendor.example!";
				case 0: 
					String message = "Licence OK!"; 
					// With status 0 the expiry date is appended only when one is present.
					if (result.expiryDate!=null){
						message +=" Expiredate = "+ result.expiryDate.toString();
					}
					return message;
				case 12: return "Wrong Licence version";
				case 21: return "The serial Key has expired! Expiredate = "+ result.expiryDate.toString();
				// Any status other than -1, 0, 12 and 21 gives the generic message.
				default: return "Licence Error";
			}		
		}

		
		/**
		 * The product version that the licence is checked against.
		 */
		static String getVersion(){
			return info.value;
		}

		static LicenseValidator.LicenseType getStatus(){
			return LicenceChecker.status;
		}
	}
}
