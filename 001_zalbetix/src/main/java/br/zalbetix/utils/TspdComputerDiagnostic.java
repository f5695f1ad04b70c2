/*
 * Collects recent Windows event log records into one dated text file under a diagnostic folder,
 * and deletes old diagnostic files when the class loads. generateDiagnostic walks each log named
 * by TspdTipoComputerDiagnostic and skips records more than five days old. For each kept record it
 * reads the source name, computer name, SID, strings, date and data straight from the record's raw
 * memory. The text is collected in order, then written as one Cp1252 file named after today's
 * date, replacing any file of the same name.
 */
package br.zalbetix.utils;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.types.TspdTipoComputerDiagnostic;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class TspdComputerDiagnostic {

	private static final String DIAGNOSTIC_FILE_DIR = TspdUtils.getCaminhoInstalacaoNeverStop() + TspdConfiguracao.ROOTRESOURCES + "/diagnostic/";

	static {
		// Runs once at class load, so files older than ten days are pruned before the first
		// diagnostic is written.
		getAllLogsFiles();
	}

	/**
	 * Synchronized so that concurrent calls cannot interleave the delete and the write of the same
	 * dated file.
	 */
	public static synchronized void generateDiagnostic() {
		// Keys are the map size before each put, giving 0, 1, 2 and so on in insertion order. The
		// header entries count too, so the size check below passes as soon as any event type is
		// listed.
		Map<Integer, String> evtDiagnostic = new LinkedHashMap<Integer, String>();
		StringBuilder evtString = new StringBuilder();
		for (TspdTipoComputerDiagnostic eventType : TspdTipoComputerDiagnostic.values()) {
			Advapi32Util.EventLogIterator iter = new Advapi32Util.EventLogIterator(eventType.toString());
			new Memory(524287);
			int count = 0;
			evtDiagnostic.put(evtDiagnostic.size(), "\n###### Gerando log do evento: "+eventType.toString()+" #####\n");
			while (iter.hasNext()) {
				Advapi32Util.EventLogRecord evt = iter.next();
				// TimeGenerated is in seconds since the epoch, so it is multiplied by 1000 to get
				// milliseconds.
				if(!isDateBetweenMoreThenFive(evt.getRecord().TimeGenerated.longValue()*1000)){
					count++;
					short id = evt.getRecord().EventID.shortValue();
					evtString.append("------------------------------------------------------------\n");
					evtString.append((count) + ". " + evt.getRecordNumber() + " Event ID: "
							+ evt.getRecord().EventID.shortValue() + " SID: "
							+ (evt.getRecord().UserSidLength) + "\n");
					Pointer pevlr = evt.getRecord().getPointer();
					// source and computer names lie between the fixed header and the SID (or the strings when there is no SID)
					int stringLength = (evt.getRecord().UserSidLength.intValue() != 0 ? evt.getRecord().UserSidOffset.intValue() :
								evt.getRecord().StringOffset.intValue())
							- evt.getRecord().size();
					// The source and computer names are read as UTF-16 characters, with NUL
					// separators between them.
					ByteBuffer dst = pevlr.getByteBuffer(evt.getRecord().size(),	stringLength	);
					dst.position(0);
					String strWithNulls = dst.asCharBuffer().toString();
					// strings[0] is the source name and strings[1] is the computer name.
					String[] strings = strWithNulls.split("\0");
					if (strings.length > 0) {
						evtString.append("SOURCE NAME: \n" + strings[0] + "\n");
						evtString.append("COMPUTER NAME: \n" + strings[1] + "\n");
					}
					if (evt.getRecord().UserSidLength.intValue() != 0) {
						ByteBuffer slidBuf = pevlr.getByteBuffer(
								evt.getRecord().UserSidOffset
										.intValue(),
										evt.getRecord().UserSidLength
										.intValue());
						slidBuf.position(0);
						byte[] sidBytes = new byte[evt.getRecord().UserSidLength.intValue()];
						slidBuf.get(sidBytes);
						// The SID is written as the signed byte array, for example "[1, 5, 0,
						// ...]", and is not turned into a SID string.
						evtString.append("SID: \n" + Arrays.toString(sidBytes) + "\n");
					} else {
						evtString.append("SID: \nN/A\n");
					}
					
					int dataStrEndOffset = evt.getRecord().DataOffset.intValue();
					// The insertion strings run from StringOffset up to DataOffset and are printed
					// as one char sequence, so the NUL separators stay in the text.
					ByteBuffer buf = pevlr.getByteBuffer(evt.getRecord().StringOffset.intValue(), dataStrEndOffset - evt.getRecord().StringOffset.intValue());
					buf.position(0);
					CharBuffer charBuf = buf.asCharBuffer();
					evtString.append("STRINGS[" + evt.getRecord().NumStrings.intValue() + "]: \n" + charBuf.toString() + "\n");
					
					ByteBuffer dataBuf = pevlr.getByteBuffer(evt.getRecord().DataOffset.intValue(), evt.getRecord().DataLength.intValue());
					dataBuf.position(0);	
					evtString.append("Data Evento: \n" + DateEvent(evt.getRecord().TimeGenerated.longValue()*1000)+ "\n");
					
					// The char view only tests for content and does not move dataBuf, so the
					// decoder below still reads from position 0.
					if( !dataBuf.asCharBuffer().toString().trim().isEmpty() ){
						// create the decoder
						String encoding = "Cp1252";
						Charset set = Charset.forName(encoding);
						CharsetDecoder decoder = set.newDecoder();
						// run the decoder
						CharBuffer uCharBuffer = null;
						try {
							uCharBuffer = decoder.decode(dataBuf);
							evtString.append("DATA: \n"+uCharBuffer.toString()+"\n");
						} catch (CharacterCodingException ch) {
							TspdLog.log(TspdComputerDiagnostic.class.getSimpleName(), ch);
						}
					}
					pevlr.share(evt.getRecord().Length
							.intValue());
					evtDiagnostic.put(evtDiagnostic.size(), evtString.toString());
					// The builder is reused, so it must be emptied before the next record is
					// appended.
					evtString.delete(0, evtString.length());
				}
			}
		}
		
		if (evtDiagnostic.size() > 0) {		
			try {
				createDiagnosticFolderIfNotExists();
				deleteDiagnosticFileIfExists();
				// Because the file name carries today's date, a second run on the same day
				// replaces that day's file.
				FileUtils.writeStringToFile(new File(DIAGNOSTIC_FILE_DIR+diagnosticFileName()), convertMapToString(evtDiagnostic), "Cp1252");
			} catch (IOException e) {
				TspdLog.log(TspdComputerDiagnostic.class.getSimpleName(), e);
			}
		}
	}

	
	private static String convertMapToString(Map<Integer, String> evtDiagnostic) {	
		StringBuilder sb = new StringBuilder();
		for(String val: evtDiagnostic.values()){
			sb.append(val);
		}
			
		return sb.toString();
	}


	/**
	 * Compares calendar dates only, in the default time zone. An event 6 days before today gives 6
	 * > 5 and returns true, so it is skipped; an event 5 days old returns false and is kept.
	 */
	private static boolean isDateBetweenMoreThenFive(long eventDate){		
		LocalDate eventDateDt = new LocalDate(eventDate);
		LocalDate dt = new LocalDate(new Date());
		int diasDaAcao = Days.daysBetween(eventDateDt, dt).getDays();
		if(diasDaAcao > 5) return true;
		else return false;
	}
	
	
	private static String DateEvent(long ltime){
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		Date today = new Date(ltime);		
		return sdf.format(today);		
	}
	
	
	private static void deleteDiagnosticFileIfExists() {
		try {
			Files.deleteIfExists(Paths.get(DIAGNOSTIC_FILE_DIR+diagnosticFileName()));
		} catch (IOException e) {
			TspdLog.log(TspdComputerDiagnostic.class.getSimpleName(), e);
		}
	}
	
	private static String diagnosticFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		return "diagnostic.log." + sdf.format(new Date())+".log";
	}
	
	
	private static void createDiagnosticFolderIfNotExists() {
		File diagnosticDirFile = new File(DIAGNOSTIC_FILE_DIR);
		if (!diagnosticDirFile.exists()) {
			try {
				FileUtils.forceMkdir(diagnosticDirFile);
			} catch (IOException e) {
				TspdLog.log(TspdComputerDiagnostic.class.getSimpleName(), e);
			}
		}
	}
	
	/**
	 * listFiles returns null on an I/O error, and that case is simply ignored.
	 */
	private static void getAllLogsFiles() {
		File folder = new File(DIAGNOSTIC_FILE_DIR);
		if(folder.isDirectory()){
			File[] listFiles = folder.listFiles();
			if(listFiles == null)
				return;
			for (File file : listFiles) {
				TspdComputerDiagnostic.compareModifiedDateFileToRemove(file);
			}
		}
	}
	
	
	/**
	 * Only regular files are considered. A file last modified 11 days ago gives 11 > 10 and is
	 * deleted, while one from 10 days ago stays.
	 */
	private static void compareModifiedDateFileToRemove(File file) {
		if (file.isFile()) {
			LocalDate dt = new LocalDate();
			LocalDate past = new LocalDate(new Date(file.lastModified()));
			int diasDaAcao;
			diasDaAcao = Days.daysBetween(past, dt).getDays();
			if (diasDaAcao > 10) {
				file.delete();
			}
		}
	}	
	
}
