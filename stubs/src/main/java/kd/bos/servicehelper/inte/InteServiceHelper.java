/* Stand-in for the host platform: languages and formats: the platform's languages and the users' default formats. */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.format.FormatObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {

	private InteServiceHelper() {
	}

	public static List<EnabledLang> getEnabledLang() {
		List<EnabledLang> langs = new ArrayList<>();
		for (Lang lang : Lang.values()) {
			langs.add(new EnabledLang(lang.name(), lang.name(), lang == Lang.defaultLang()));
		}
		return langs;
	}

	/** Users keep the default language. */
	public static EnabledLang getUserLang(Long userId) {
		Lang lang = Lang.defaultLang();
		return new EnabledLang(lang.name(), lang.name(), Boolean.TRUE);
	}

	/** Users keep the default formats. */
	public static FormatObject getUserFormat(long userId) {
		return null;
	}
}
