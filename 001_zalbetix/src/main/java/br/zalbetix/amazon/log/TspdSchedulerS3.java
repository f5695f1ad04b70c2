/*
 * Starts a daemon timer that, every 24 hours from the next 00:30, sends the previous day's log
 * files and then the logger folder through TspdAmazonS3.
 */
package br.zalbetix.amazon.log;

import br.zalbetix.utils.TspdLog;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;

/**
 * Agenda o envio diário dos logs do dia anterior para o bucket de logs.
 */
public class TspdSchedulerS3 {

	private static final long UM_DIA = 24L * 60 * 60 * 1000;

	public void newSchedule() {
		Calendar primeiraExecucao = Calendar.getInstance();
		// Moves to tomorrow before setting 00:30, so the first run is later than the call, even
		// when it is called between midnight and 00:30.
		primeiraExecucao.add(Calendar.DAY_OF_MONTH, 1);
		primeiraExecucao.set(Calendar.HOUR_OF_DAY, 0);
		primeiraExecucao.set(Calendar.MINUTE, 30);
		primeiraExecucao.set(Calendar.SECOND, 0);
		primeiraExecucao.set(Calendar.MILLISECOND, 0);

		// A daemon timer thread does not keep the JVM alive, and each call to newSchedule creates
		// another independent timer.
		new Timer("TspdSchedulerS3", true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				TspdAmazonS3 amazonS3 = new TspdAmazonS3();
				amazonS3.SendLogLastDay();
				amazonS3.SendLogger();
			}
		}, primeiraExecucao.getTime(), UM_DIA);
		TspdLog.log(TspdSchedulerS3.class.getSimpleName(), Level.INFO, "Envio diário de logs agendado para " + primeiraExecucao.getTime());
	}
}
