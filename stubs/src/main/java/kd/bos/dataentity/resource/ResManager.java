/* Stand-in for the host platform: resource texts; the given text is the text, formatted with the arguments ({0} or %s placeholders). */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {

	private static final Pattern BRACE_PLACEHOLDER = Pattern.compile("\\{\\d+\\}");

	private ResManager() {
	}

	/**
	 * Ignores resId and project; the platform finds texts by them.
	 */
	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		if (BRACE_PLACEHOLDER.matcher(text).find()) {
			return MessageFormat.format(text, args);
		}
		return String.format(text, args);
	}

	public static String loadResFormat(String text, String resId, String project, Object... args) {
		return loadKDString(text, resId, project, args);
	}

	/** The given text is the text of every language (the stand-in host has no translations). */
	public static LocaleString getLocaleString(String text, String resId, String project) {
		LocaleString ls = new LocaleString();
		for (Lang lang : Lang.values()) {
			ls.setItem(lang.name(), text);
		}
		return ls;
	}
}
