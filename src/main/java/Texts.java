/**
 * Message texts of the current language: the prompt and status block of the label table, labels
 * 38 to 53, so that messages[13] is the loading text shown between two play-back levels.
 */
public final class Texts
{
	public static String[] messages = new String[16];

	/** Refills the messages from the label table after a language has been picked. */
	public static void load()
	{
		// Filled from the end: messages[15] holds label 53 and messages[0] label 38.
		for (int i = messages.length; --i >= 0;)
			messages[i] = ResourceCache.getText(38 + i);
	}
}
