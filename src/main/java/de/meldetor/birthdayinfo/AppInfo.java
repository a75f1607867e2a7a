package de.meldetor.birthdayinfo;

/**
 * Convenience methods for retrieving application metadata, such as debug mode state.
 *
 */
public final class AppInfo {
	/** Application name for Log tags. */
	public static final String APP_NAME = "BirthdayInfoWidget";

	/**
	 * Process-wide and false until setDebugMode runs. updateConfig sets it from the saved debug
	 * checkbox.
	 */
	private static boolean sDebugMode = false;

	/**
	 * @return true when debug mode is turned on
	 */
	public static boolean isDebugMode() {
		return sDebugMode;
	}

	/**
	 * Changes the state of debug mode
	 * @param pDebugMode
	 */
	public synchronized static void setDebugMode(boolean pDebugMode) {
		sDebugMode = pDebugMode;
	}

}
