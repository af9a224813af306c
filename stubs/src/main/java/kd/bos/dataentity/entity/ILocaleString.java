/* Stand-in for the host platform: a multilingual text, one text per locale id ("zh_CN", "en_US" ...). */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public interface ILocaleString extends Map<String, String>, Serializable {

	String getLocaleValue();

	void setLocaleValue(String value);

	String getItem(String localeId);

	void setItem(String localeId, String value);

	String getDefaultItem();

	String getLocaleValue_zh_CN();

	void setLocaleValue_zh_CN(String value);

	void setLocaleValue_zh_TW(String value);

	String getLocaleValue_en();

	void setLocaleValue_en(String value);
}
