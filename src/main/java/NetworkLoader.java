/** Online high scores. (Being written.) */
public final class NetworkLoader {
	public static String serverUrl;
	public static boolean onlineEnabled;
	public static String storedText;

	public static void init() { }
	public static void openUrl(String url) { MenuScreen.loadState = 2; }
	public static void openHost(String host) { MenuScreen.loadState = 2; }
	public static void submitScore() { }
	public static void fetchScores() { }
}
