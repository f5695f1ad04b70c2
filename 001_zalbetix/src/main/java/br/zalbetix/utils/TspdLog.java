/*
 * Static logging front end over log4j 1.x. Each log overload looks up the named logger into a
 * shared static field and attaches the text-area appender if setAppender has been called. It then
 * logs the text as the single argument of a {0} pattern, after escaping it into one JSON-friendly
 * line. configure, skipped under JUnit, loads log4j.properties from the resources root and lowers
 * the Hibernate, c3p0 and javax.persistence loggers to ERROR. It also deletes files in the log
 * folder last modified more than 35 days ago.
 */
package br.zalbetix.utils;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.types.TspdConstMessages;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

import org.apache.log4j.Level;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TspdLog {
	
	private static TextAreaAppender taAppender;
	private static Logger logger;
	
	
	/**
	 * Backslashes are doubled first, then double quotes become single quotes and line breaks
	 * become -lineDelimiter-, with \r\n handled before \n so a CRLF gives one marker; e.g. a\b "c"
	 * followed by a newline becomes a\\b 'c'-lineDelimiter-. A null message throws.
	 */
	public static String escapeMessageToJson(String message) {
		String escapedMessage = message.replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement("\\\\"));
		escapedMessage = escapedMessage.replaceAll("\"", "'");
		escapedMessage = escapedMessage.replaceAll("\r\n", "-lineDelimiter-");
		escapedMessage = escapedMessage.replaceAll("\n", "-lineDelimiter-");		
		return escapedMessage;
	}

	// Configura os loggers
	public static void configure() {
		if (!TspdUtils.isJUnitTest()) {
			PropertyConfigurator.configure(TspdConfiguracao.ROOTRESOURCES + "/log4j.properties");
			Logger.getLogger("org.hibernate").setLevel(Level.ERROR);
			Logger.getLogger("com.mchange.v2.c3p0").setLevel(Level.ERROR);
			Logger.getLogger("javax.persistence").setLevel(Level.ERROR);
			getAllLogsFiles();
		}
	}

	
	public static void log(String logName, String message, Level level) {
		logger = Logger.getLogger(logName);
		addAppender();
		// Passing the text as an argument instead of as the pattern keeps braces and apostrophes
		// in it from being read as MessageFormat syntax.
		LogMF.log(logger, level, "{0}", escapeMessageToJson(message));
	}

	
	public static void log(String logName, Level level, TspdConstMessages msg, Object... args) {
		logger = Logger.getLogger(logName);
		addAppender();
		LogMF.log(logger, level, "{0}", escapeMessageToJson(TspdMessages.get(msg, args)));
	}

	
	public static void log(String logName, Level level, TspdConstMessages msg) {
		logger = Logger.getLogger(logName);
		addAppender();
		LogMF.log(logger, level, "{0}", escapeMessageToJson(TspdMessages.get(msg)));
	}
	
	
	public static void log(String logName, String table, Level level, Object[] objects) {
		logger = Logger.getLogger(logName);
		addAppender();
	    LogMF.log(logger, level, "{0}", escapeMessageToJson(TspdMessages.get(table, objects)));	  
	}

	/**
	 * A null exception still logs an entry with an empty message and stack trace; the trace's line
	 * breaks are escaped, so it lands on one line.
	 */
	public static void log(String logName, Exception ex) {
		String stacktrace = "";
		String message = "";
		if (ex != null) {
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			stacktrace = errors.toString();
			message = ex.getMessage();
		}
		logger = Logger.getLogger(logName);
		addAppender();
		LogMF.log(logger, Level.ERROR, "{0}", escapeMessageToJson("Message: " + message + " | StackTrace: " + stacktrace));
	}

	
	public static void log(String logName, Error ex) {
		String stacktrace = "";
		String message = "";
		if (ex != null) {
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			stacktrace = errors.toString();
			message = ex.getMessage();
		}
		logger = Logger.getLogger(logName);
		addAppender();
		LogMF.log(logger, Level.ERROR, "{0}", escapeMessageToJson("Message: " + message + " | StackTrace: " + stacktrace));
	}
	
	
	public static void log(String logName, Level level, String message) {
		logger = Logger.getLogger(logName);
		addAppender();
		LogMF.log(logger, level, "{0}", escapeMessageToJson(message));	
	}
	
	
	public static void log(String logName, Level level, String message, Object[] objects) {
		logger = Logger.getLogger(logName);
		addAppender();
		LogMF.log(logger, level, "{0}", escapeMessageToJson(TspdMessages.get(message, objects)));
	}
	

	/**
	 * An instance method writing a static field: once set, the appender is attached by every later
	 * static log call.
	 */
	public final void setAppender(JTextArea textArea) {
		taAppender = new TextAreaAppender(textArea);
	}
	
	
	/**
	 * Attaches to whichever logger the calling overload just looked up, so each logger name used
	 * gets the text-area output; does nothing before setAppender.
	 */
	private static void addAppender() {
		if (taAppender != null) {
			logger.addAppender(taAppender);
		}
	}
	
	
	private static void getAllLogsFiles() {
		File folder = new File("log");
		if(folder.isDirectory()){
			File[] listFiles = folder.listFiles();
			// listFiles returns null on an I/O error, in which case nothing is deleted.
			if(listFiles == null)
				return;
			for (File file : listFiles) {
				TspdLog.compareModifiedDateFileToRemove(file);
			}
		}
	}
	
	
	private static void compareModifiedDateFileToRemove(File file) {
		if (file.isFile()) {
			long millis = new Date().getTime() - file.lastModified();
			// 3024000000 ms is 3,024,000 s, or 840 hours, which is 35 days.
			long maxAge = Long.valueOf("3024000000");
			if (millis > maxAge) {
				file.delete();
			}
		}
	}		
}
