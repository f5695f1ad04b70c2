/*
 * Holds process-wide static settings for bulk telemetry sync (host, port, route, sync interval in
 * minutes, on/off flag), kept in a TspdProperties store under HIVEBOARDS keys. loadConfig
 * overwrites each field with the stored value, and saveConfig writes the fields back, so a load
 * followed by a save round-trips.
 */
package br.zalbetix.configuracao;

import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

public class TspdConfigHiveBoards {

	private static String host = "localhost";
	private static String port = "80";
	private static String route = "/api/v1/telemetries/bulk";
	private static int minutesToSync = 5;
	private static boolean activeSync = true;

	public static void loadConfig(TspdProperties properties) {
		// A missing host key falls back to the Edoc server address, not the current field value,
		// so "localhost" is replaced on every load.
		setHost(properties.getProperty("HIVEBOARDS.HOST", TspdConfigEdoc.getServidorEdoc()));
		setPort(properties.getProperty("HIVEBOARDS.PORT", getPort()));
		setRoute(properties.getProperty("HIVEBOARDS.ROUTE", getRoute()));
		// The flag is stored as a bit string and converted through TspdUtils in both directions.
		setActiveSync(TspdUtils.convertBitToBoolean(properties.getProperty("HIVEBOARDS.ACTIVE", TspdUtils.convertBooleanToBit(isActiveSync()))));
		// A non-numeric value makes Integer.valueOf throw NumberFormatException after the host,
		// port, route and flag have already been updated.
		setMinutesToSync(Integer.valueOf(properties.getProperty("HIVEBOARDS.MINUTESTOSYNC", String.valueOf(getMinutesToSync()))));
	}

	public static void saveConfig(TspdProperties properties) {
		properties.setProperty("HIVEBOARDS.HOST", getHost());
		properties.setProperty("HIVEBOARDS.PORT", getPort());
		properties.setProperty("HIVEBOARDS.ROUTE", getRoute());
		properties.setProperty("HIVEBOARDS.MINUTESTOSYNC", String.valueOf(getMinutesToSync()));
		properties.setProperty("HIVEBOARDS.ACTIVE", TspdUtils.convertBooleanToBit(isActiveSync()));
	}

	public static String getHost() {
		return host;
	}

	public static void setHost(String host) {
		TspdConfigHiveBoards.host = host;
	}

	public static String getPort() {
		return port;
	}

	public static void setPort(String port) {
		TspdConfigHiveBoards.port = port;
	}

	public static String getRoute() {
		return route;
	}

	public static void setRoute(String route) {
		TspdConfigHiveBoards.route = route;
	}

	public static int getMinutesToSync() {
		return minutesToSync;
	}

	public static void setMinutesToSync(int minutesToSync) {
		TspdConfigHiveBoards.minutesToSync = minutesToSync;
	}

	public static boolean isActiveSync() {
		return activeSync;
	}

	public static void setActiveSync(boolean activeSync) {
		TspdConfigHiveBoards.activeSync = activeSync;
	}
}
