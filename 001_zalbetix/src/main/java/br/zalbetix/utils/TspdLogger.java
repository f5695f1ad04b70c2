/*
 * Lazily builds one shared object that connects the JVM's global java.util.logging logger to a
 * dated file under the resources logger directory. The first getInstance call deletes log files
 * untouched for over 10 days, loads logging.properties, opens today's log file with UTF-8
 * encoding, and logs the size of the H2 database file. Both setLogger methods wrap the text as "[
 * class: X, message: Y ]" and log it at INFO level, except when TspdUtils reports a JUnit run.
 */
package br.zalbetix.utils;

import br.zalbetix.configuracao.TspdConfiguracao;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class TspdLogger {

	/**
	 * The global logger, shared with any other code using it; the dated file handler is attached
	 * to it once, in getInstance.
	 */
	private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
	private static final String LOGGER_DIRECTORY = 
			Paths.get(TspdConfiguracao.ROOTRESOURCES + "/logger").toString();
	
	private static final String DATABASE = Paths.get(TspdConfiguracao.ROOTRESOURCES + "/database/NeverStopH2/neverstop.mv.db").toString();
	/**
	 * Set only in getInstance; stays null if reading the properties or opening the file throws,
	 * and then no file handler is attached.
	 */
	static FileHandler fh;
	
	private static TspdLogger tspdLogger;
	
	public static TspdLogger getInstance () {
		if(tspdLogger == null) {
			try {
				getAllLogsFiles();
				lengthDataBase();
				// readConfiguration resets the LogManager, so the file handler is attached only
				// after this step, at the end of setup.
				FileInputStream fis = new FileInputStream(TspdConfiguracao.ROOTRESOURCES + "/logging.properties");
				LogManager.getLogManager().readConfiguration(fis);
				Files.createDirectories(Paths.get(LOGGER_DIRECTORY));
				fh = new FileHandler(LOGGER_DIRECTORY + "/neverstop.logger."+dataLog()+".log");
				fh.setEncoding("UTF-8");
			} catch (SecurityException | IOException e) {
				e.printStackTrace();
			}
			
			// The instance is created even if setup failed, so later calls do not retry it.
			tspdLogger = new TspdLogger();

			if (fh != null) {
				LOGGER.addHandler(fh);
			}
			setLogger("Tamanho do banco de dados: " + lengthDataBase());
		}
		return tspdLogger;
	}
	
	private static String dataLog () {
		return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
	}
	
	private static void setLogger (String message) {
		try {
			if (!TspdUtils.isJUnitTest()) {
				LOGGER.info(new String(trataMensagemLog(TspdLogger.class.getSimpleName(), message).getBytes(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public TspdLogger setLogger (String className, String message) {
		try {
			if (!TspdUtils.isJUnitTest()) {
				LOGGER.info(new String(trataMensagemLog(className, message).getBytes(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Returns the shared instance so calls can be chained; once it exists, getInstance only
		// returns it.
		return getInstance();
	}

	private static String trataMensagemLog(String className, String message) {
		return "[ class: " + className
				+ ", message: " + message + " ]";
	}
	
	private static void getAllLogsFiles () {
		File directory = new File(LOGGER_DIRECTORY);
		if ( directory.isDirectory() ) {
		    File[] files = directory.listFiles();
		    if (files != null) {
			    for (File f : files) {
			        compareModifiedDateFileToRemove (f);
			    }
			}
		}
	}
	
	private static void compareModifiedDateFileToRemove (File aFile) {
		if( aFile.isFile() ) {
			// Counts whole calendar days from the last-modified date to today. A file changed 11
			// days ago gives 11 and is deleted; one changed exactly 10 days ago is kept.
			int days = Days.daysBetween(new LocalDate(new Date(aFile.lastModified())), new LocalDate()).getDays();
			if (days > 10) { // mais de 10 dias que não é alterado
				// The result of delete is ignored, so a file that cannot be removed stays
				// silently.
				aFile.delete();		
			}
		}
	}
	
	private static String lengthDataBase () {
		// File.length returns 0 for a missing file, which gives "0".
		return readableFileSize(new File (DATABASE).length());
	}
	
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    // The unit index is the whole part of log base 1024 of size. For example, 1,500,000 gives
	    // 6.18 / 3.01 ≈ 2.05, so 2 (MB), and 1500000 / 1048576 ≈ 1.43 prints as "1.4 MB". The
	    // decimal separator follows the default locale.
	    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
