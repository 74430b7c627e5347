/*
 * Static helpers used across the library: level-keyed wrappers around Android's Log, a sleep that
 * swallows interruption, and lenient string-to-number parsers that return 0 instead of throwing.
 */
package com.lorvevan.libmicrocom;

import android.util.Log;

/*
*名称：事件日志表
*
*/
class DebugLog {
    static int bufferSize = 1024;
    public static String logTag="";
    public static String logText="";   
    
    public static String nullToEmpty(String instr) {
        // 空字符串返回零长度字符串
        if (instr == null) {
          return "";
        } else if (instr.equals("null")) {
            return "";
        } else
          return instr;
    }
    

    public static void sleep(int intval) {
        try {
            Thread.sleep(intval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public static void logError(String tag, String info){
    	logWithLevel(tag,info,"e");
    }
    
    /**
     * The one-letter level picks the Log method. Any letter other than v, d, i, w or e drops the
     * message without logging it.
     */
    public static void logWithLevel(String tag, String info, String level) {
			if (level.equals("v")) {
	    	    Log.v(tag, info);
			}
			else if (level.equals("d")) {
		    	Log.d(tag, info);
			}    	
			else if (level.equals("i")) {
		       	Log.i(tag, info);
			}    			
			else if (level.equals("w")) {
		    	Log.w(tag, info);
			}    	
			else if (level.equals("e")) {
		    	Log.e(tag, info);
			}
    }  

  public static int parseIntSafe(String sval) {
      int digital=0;
      // The isDigits gate rejects signs, blanks and null, so "-5" and "" both give 0. A digit
      // string too large for an int, such as "99999999999", makes parseInt throw, which is caught
      // and also yields 0.
      if (!isDigits(sval)) return 0;
      try {
    	  digital = Integer.parseInt(sval);
      }catch (Exception e) { }      
      return digital;
  }
  
  public static void logDebug(String tag, String info){
	  logWithLevel(tag,info,"d");
  }
  
  public static double parseDoubleSafe(String sval) {
      double digital=0;
      sval=nullToEmpty(sval);      
      // Blank, null or "null" input returns 0 without parsing. Malformed text like "1.2.3" throws
      // inside the try and also gives 0.
      if (sval.trim().length()==0) {
      	return 0;
      }      
      try {
          digital = Double.parseDouble(sval);
        }catch (Exception e) { }      
      return digital;
  }
  
  public static boolean isDigits(String str) {
      if (str == null || str.length() == 0) {
          return false;
      }
      char[] chars = str.toCharArray();
      for (char cha : chars) {
          // Character.isDigit accepts Unicode digits from any script, not only ASCII 0–9.
          if (!Character.isDigit(cha)) {
              return false;
          }
      }
      return true;
  }  
}
