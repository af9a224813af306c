/* Stand-in for the host platform: the languages the platform knows. */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN, en_US, zh_TW;

	/** The language of the current request, or the default one. */
	public static Lang get() {
		RequestContext rc = RequestContext.get();
		return rc == null || rc.getLang() == null ? defaultLang() : rc.getLang();
	}

	public static Lang defaultLang() {
		return zh_CN;
	}

	public Locale getLocale() {
		String[] parts = name().split("_");
		return new Locale(parts[0], parts[1]);
	}

	/** The language of the given name (such as "en_US" or "en-US"), or null. */
	public static Lang from(String name) {
		if (name == null) {
			return null;
		}
		String n = name.trim().replace('-', '_');
		for (Lang lang : values()) {
			if (lang.name().equalsIgnoreCase(n)) {
				return lang;
			}
		}
		return null;
	}
}
