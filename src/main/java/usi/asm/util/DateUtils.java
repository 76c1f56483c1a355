package usi.asm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers for the console messages of the offline instrumentation.
 */
public class DateUtils {

	//The current date and time as text, e.g. 2011-03-29 14:05:09
	public static String now() {
		// SimpleDateFormat is not thread-safe; a new one per call is never shared.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
