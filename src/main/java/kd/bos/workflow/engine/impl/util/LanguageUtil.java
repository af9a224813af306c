/*
 * Lists the platform's languages. One helper copies each enabled language's number, name and
 * default flag into a login Language. getSupportLangs returns the names of the Lang values that
 * WfUtils reports as supported.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.login.model.Language;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class LanguageUtil {
    private LanguageUtil() {
    };

    /**
     * 获取平台启用的所有语言信息
     */
    private static List<Language> getPlateformEnableLangs() {
        List<Language> languageList = new ArrayList<>();
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        // When the service returns no enabled languages, an empty list is returned.
        if (CollectionUtil.isNotEmpty(enabledLangs)) {
            for (EnabledLang enabledLang : enabledLangs) {
                Language language = new Language();
                language.setNumber(enabledLang.getNumber());
                language.setName(enabledLang.getName());
                language.setDefault(enabledLang.getIsDefault());
                languageList.add(language);
            }
        }
        return languageList;
    }

    public static List<String> getSupportLangs() {
        Lang[] langs = WfUtils.getSupportLangs();
        // Each entry is lang.name(), kept in the order WfUtils returns them.
        List<String> result = new ArrayList<>(langs.length);
        for (Lang lang : langs) {
            result.add(lang.name());
        }
        return result;
    }
}
