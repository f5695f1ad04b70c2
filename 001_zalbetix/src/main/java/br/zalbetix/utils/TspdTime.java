/*
 * A stopwatch that records its creation moment both as a Date and as epoch milliseconds. getTime
 * and getTimeElapsed return the milliseconds since then, as a number or as text, and startTime and
 * finalTime format the start moment and the current moment as HH:mm:ss.
 */
package br.zalbetix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TspdTime {

	private Date start;
	private long startMilliSeconds;
	
	public TspdTime () {
		reset();
	}
	
	public long getTime () {
		return (new Date().getTime() - start.getTime());
	}
	
	public String startTime () {
		try {
			return new SimpleDateFormat("HH:mm:ss").format(start.getTime());
		} catch (Exception e) {
			return "";
		}
	}
	
	public String startMilliSeconds () {
		return Long.toString(startMilliSeconds);
	}
	
	public String finalTime () {
		try {
			Date d = new Date();
			return new SimpleDateFormat("HH:mm:ss").format(d.getTime());
		} catch (Exception e) {
			return "";
		}
	}
	

	public String getTimeElapsed () {
		try {
			return Long.toString(System.currentTimeMillis() - startMilliSeconds);
		} catch (Exception e) {
			return "";
		}
	}
	
	private void reset () {
		start = new Date();
		startMilliSeconds = System.currentTimeMillis();
	}
}
