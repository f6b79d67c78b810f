package biz.calvovia.mqausx.utils;

import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import biz.calvovia.mqausx.MQAUSXConstants;

public class LogUtils {
	public LogUtils() {
	}

    /**
     * Write to log file if the log mode is either D - Diagnostic or V - Verbose
     *
     * @param    logMode             the log mode setting.
     * @param    logFile             the name of the log file
     * @param    append              append to the log file
     * @param    logmsg              the text to be logged
     */
	public static void writeLog(String logMode, String logFile, boolean append, byte logmsg[]) {
        if (logMode != null && ("V".equalsIgnoreCase(logMode) || "D".equalsIgnoreCase(logMode))) {
            SimpleDateFormat dtFormatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
	    	String dateNow = dtFormatter.format(new Date());

            try (RandomAccessFile f = new RandomAccessFile(logFile,"rw")) {
                if (append) {
                    f.seek(f.length());
                }
                String prefix = dateNow + " ";
                f.writeBytes(prefix);
                f.write(logmsg);
            }
            catch(Exception ex) {
                System.out.println("write2Log : Exception: " + ex.toString());
            }
        }
    }
	
    /**
     * Append to the log file, together with the calling stack frame of the given class,
     * if the log mode is D - Diagnostic
     *
     * @param    logMode             the log mode setting.
     * @param    logFile             the name of the log file
     * @param    logmsg              the text to be logged
     * @param    clazz               the class whose stack frame is logged
     */
	public static void writeLogWithClass(String logMode, String logFile, byte logmsg[], Class clazz) {
		boolean append = true;
        
        if (logMode != null && "D".equalsIgnoreCase(logMode)) {
        	System.out.println(">>>" + callerFrame(clazz.getName()) );

            SimpleDateFormat dtFormatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
	    	String dateNow = dtFormatter.format(new Date());

            try (RandomAccessFile f = new RandomAccessFile(logFile,"rw")) {
                if (append) {
                    f.seek(f.length());
                }
                String prefix = dateNow + " " + callerFrame(clazz.getName()) + " ";
                f.writeBytes(prefix);
                f.write(logmsg);
            }
            catch(Exception ex) {
                System.out.println("write2Log : Exception: " + ex.toString());
            }
        }
    }	

	private static String callerFrame(String className) {
		return extractFrame(stackTraceOf(new Throwable()), className);
	}

	private static String stackTraceOf(Throwable th) {
		StringWriter writer = new StringWriter();
		th.printStackTrace(new PrintWriter(writer));
		String trace = writer.toString();
		writer.getBuffer().setLength(0);
		return trace;
	}

	private static String extractFrame(String trace, String className) {
		System.out.println(trace);
		
		int firstIndex = trace.indexOf(className);
		if(firstIndex == -1) return null;
		trace = trace.substring(firstIndex);
		return trace.substring(0, trace.indexOf(")") + 1);
	}	

	/**
	 * Returns the full path to an MQAUSX log file.
	 * The directory is determined in the follow order:
	 * 1. -DMQAUSX_HOME=path
	 * 2. -Djava.io.tmpdir=path
	 * 
	 * @param fileName the name of the file, without the ".log" extension
	 * @return the full path
	 */
	public static String logFilePath(String fileName) {
		String path = System.getProperty(MQAUSXConstants.ENV_HOME);
		
		if (path == null)
			path = System.getProperty("java.io.tmpdir");
		
		String filePath = path + System.getProperty("file.separator") + fileName + ".log";
		int iLen = path.length();

		if (path.lastIndexOf(System.getProperty("file.separator")) == iLen-1) {
		    filePath = path + fileName + ".log";
		}
		
		return filePath;
	}
}
