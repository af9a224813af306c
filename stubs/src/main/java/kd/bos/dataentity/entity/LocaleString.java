/* Stand-in for the host platform: a multilingual text kept as a map locale id -> text. */
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LocaleValue implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public static final String ZH_CN = "zh_CN";
	public static final String ZH_TW = "zh_TW";
	public static final String EN_US = "en_US";

	public LocaleString() {
	}

	/** The text is taken as the text of the current locale. */
	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public LocaleString(String localeId, String value) {
		setItem(localeId, value);
	}

	public static LocaleString fromMap(Map<String, ?> map) {
		LocaleString ls = new LocaleString();
		if (map != null) {
			for (Map.Entry<String, ?> e : map.entrySet()) {
				ls.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
			}
		}
		return ls;
	}

	/** The locale id of the current request's language. */
	static String currentLocaleId() {
		return Lang.get().toString();
	}

	@Override
	public String getLocaleValue() {
		String v = get(currentLocaleId());
		if (v == null || v.isEmpty()) {
			v = getDefaultItem();
		}
		return v;
	}

	@Override
	public void setLocaleValue(String value) {
		put(currentLocaleId(), value);
	}

	@Override
	public String getItem(String localeId) {
		return get(localeId);
	}

	@Override
	public void setItem(String localeId, String value) {
		put(localeId, value);
	}

	/** The zh_CN text, else the first non-empty text. */
	@Override
	public String getDefaultItem() {
		String v = get(ZH_CN);
		if (v != null && !v.isEmpty()) {
			return v;
		}
		for (String s : values()) {
			if (s != null && !s.isEmpty()) {
				return s;
			}
		}
		return v;
	}

	@Override
	public String getLocaleValue_zh_CN() {
		return get(ZH_CN);
	}

	@Override
	public void setLocaleValue_zh_CN(String value) {
		put(ZH_CN, value);
	}

	@Override
	public void setLocaleValue_zh_TW(String value) {
		put(ZH_TW, value);
	}

	@Override
	public String getLocaleValue_en() {
		return get(EN_US);
	}

	@Override
	public void setLocaleValue_en(String value) {
		put(EN_US, value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
