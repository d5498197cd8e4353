package PelveBex;

import PelveBex.Enums.eLogLevel;
import PelveBex.Enums.eTypeotProtokollEntry;

import java.text.DateFormat;
import java.util.Calendar;

/** Object for Holding log Entry information
 */
public class LogEntry {
	
	 /**
	  * Plain text entry, with hexData left null.
	  */
	 LogEntry(Calendar TimeStamp, String Sender, String Text, eLogLevel LogLevel,StackTraceElement[] stackTrace)
	 {
		 this.logLevel = LogLevel;
		 this.timeStamp = TimeStamp;
		 this.text = Text;
		 this.sender = Sender;
		 this.entryType = eTypeotProtokollEntry.Text;
		 this.stackTrace = stackTrace;
	 }
	 
	 LogEntry(Calendar TimeStamp, String Sender, String Text, byte[] Data, eLogLevel LogLevel,StackTraceElement[] stackTrace)
	 {
		 this.logLevel = LogLevel;
		 this.timeStamp = TimeStamp;
		 this.text = Text;
		 this.sender = Sender;
		 this.entryType = eTypeotProtokollEntry.Text_and_Data;
		 this.stackTrace = stackTrace;
		 // Each byte is written as unsigned hex with a "0x" prefix and a trailing space, without
		 // zero padding. Example: 0x0A and 0xFF give "0xa 0xff ".
		 StringBuilder sb = new StringBuilder();
		 // With an empty Data array, hexData stays null.
		 for(byte b: Data)
		 {
			 sb.append("0x");
			 sb.append(Integer.toHexString(core.toUnsignedByte(b)));
			 sb.append(" ");
			 this.hexData = sb.toString();
		 }
	 }
	    
	 private eTypeotProtokollEntry entryType;
	 private Calendar timeStamp;
	 private String hexData;
	 private String text;
	 private String sender;
	 private eLogLevel logLevel;
	 private StackTraceElement[] stackTrace = null;
		
	 @Override
	 public String toString()
	 {
		 // Uses the default locale's date and time format.
		 String s = DateFormat.getDateTimeInstance().format(timeStamp.getTime());
		 String st = getStackTraceString();
		 // The default branch leaves out the sender.
		 switch(entryType)
		 {
		 	case Text:
		 		s += " " + logLevel.toString() + " " + sender + " " + text + (st.length() > 0 ? (" @ " + st) : "");
		 		return s;
		 	case Text_and_Data:
		 		s += " " + logLevel.toString() + " " + sender + " " + text + " " + hexData + (st.length() > 0 ? (" @ " + st) : "");
		 		return s;
		 	default:
		 		s += " " + logLevel.toString() + " " + text + (st.length() > 0 ? (" @ " + st) : "");
		 		return s;
		 }
	 }
	 
	 /**Gets the TimeStamp of this entry
	  * 
	  * @return
	  */
	 public Calendar getTimeStamp()
	 {
		 return timeStamp;
	 }
	 /**Gets the sender of this entry
	  * 
	  * @return
	  */
	 public String getSender()
	 {
		 return sender;
	 }
	 /** Returns the Text message of this entry with hex values
	  * 
	  * @return
	  */
	 public String getText()
	 {
		 switch(entryType)
		 {
		 	case Text:
		 		return text;
		 	case Text_and_Data:
		 		// Text_and_Data entries return the text with the hex bytes appended after a space.
		 		return text+" "+hexData;
		 	default:
		 		return text;
		 }
	 }
	 
	 /**Gets the loglevel of this entry
	  * 
	  * @return
	  */
	 public eLogLevel getLogLevel()
	 {
		 return logLevel;
	 }
	 
	 /**
	  * Gets the Stack trace of the error if exists
	  * @return Stack trace as as single string
	  */
	 public String getStackTraceString()
	 {
		 StringBuilder sb = new StringBuilder();
		 // A stack trace is rendered only at Error level. Other levels return an empty string even
		 // when a trace was passed.
		 if(logLevel.equals(eLogLevel.Error))
		 {
			 if(stackTrace != null)
			 {
				 if(stackTrace.length>0)
				 {
					 for(int i=0;i<stackTrace.length;i++)
					 {
						 sb.append(stackTrace[i].toString());
						 // Each frame ends with the platform line separator, so the string ends
						 // with one.
						 sb.append(System.getProperty("line.separator"));
					 }
				 }
			 }
		 }
		 return sb.toString();
	 }
	 /**
	  * Gets the stack trace if available.
	  * @return the stack trace if available else null
	  */
	 public StackTraceElement[] getStackTrace()
	 {
		 return stackTrace;
	 }
	 
	
}
