/* Stand-in for the host platform: the locale id of the current request for multilingual columns. */
package kd.bos.orm.impl;

import kd.bos.lang.Lang;

final class Locales {

	private Locales() {
	}

	static String current() {
		Lang lang = Lang.get();
		return lang == null ? "zh_CN" : lang.toString();
	}
}
