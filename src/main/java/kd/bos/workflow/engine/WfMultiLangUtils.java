package kd.bos.workflow.engine;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * Builds and combines multilingual texts language by language, and gives the SQL column that
 * reads a multilingual field in the request language.
 */
public class WfMultiLangUtils {

    private WfMultiLangUtils() {
    }

    public static Lang[] getSupportLangs() {
        return WfUtils.getSupportLangs();
    }

    /**
     * The select item for a field under the alias resultAlias: the column of the language table
     * (joined on the request language) for a multilingual field, the column of the main table when
     * the entity holds the column as a plain field.
     */
    public static String getGeneralLangSQL(String entityNumber, String masterTableAlias, String multiLangTableAlias,
            String column, String resultAlias, String propertyName) {
        // With no entity number there is no metadata, so the language-table column is used.
        MainEntityType type = entityNumber == null ? null : EntityMetadataCache.getDataEntityType(entityNumber);
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                // A property matches when its alias equals the column, ignoring case. Only a
                // non-multilingual match reads the main table. An unknown entity or a column with
                // no match falls through to the language table.
                if (column.equalsIgnoreCase(property.getAlias()) && !(property instanceof MuliLangTextProp)) {
                    return masterTableAlias + "." + column + " " + resultAlias;
                }
            }
        }
        return multiLangTableAlias + "." + column + " " + resultAlias;
    }

    /** The text of the language, else the default text. */
    public static String getValueFromLocalString(ILocaleString value, String lang) {
        if (value == null) {
            return null;
        }
        String v = value.getItem(lang);
        // Whitespace-only text counts as missing, and the default text is used instead.
        return WfUtils.isEmpty(v) ? value.getDefaultItem() : v;
    }

    public static String getCurrentLang(ILocaleString value, String lang) {
        return getValueFromLocalString(value, lang);
    }

    /** The same text in every supported language. */
    public static ILocaleString getMultiLangValue(String value) {
        return WfUtils.getMultiLangValue(value);
    }

    /** A language map (such as parsed JSON) as a multilingual text. */
    public static ILocaleString getMultiLangValue(Map<String, ?> value) {
        return value == null ? new LocaleString() : LocaleString.fromMap(value);
    }

    /** format, language by language, with the args of that language (String.format). */
    public static ILocaleString getMultiLangValue(ILocaleString format, ILocaleString... args) {
        ILocaleString ret = new LocaleString();
        if (format == null) {
            return ret;
        }
        for (Lang lang : getSupportLangs()) {
            String f = getValueFromLocalString(format, lang.name());
            // A language with neither its own nor a default format text is left unset in the
            // result.
            if (f == null) {
                continue;
            }
            // A null args array formats with no values. An arg with no text for the language fills
            // its place with "".
            Object[] values = new Object[args == null ? 0 : args.length];
            for (int i = 0; i < values.length; i++) {
                String v = getValueFromLocalString(args[i], lang.name());
                values[i] = v == null ? "" : v;
            }
            // String.format throws when the format text has more specifiers than there are args.
            ret.setItem(lang.name(), String.format(f, values));
        }
        return ret;
    }

    public static ILocaleString getMultiLangValue(ILocaleString[] values) {
        if (values == null || values.length == 0) {
            return new LocaleString();
        }
        // The first element is the format and the rest are its args. A single element formats with
        // no args.
        ILocaleString[] args = new ILocaleString[values.length - 1];
        System.arraycopy(values, 1, args, 0, args.length);
        return getMultiLangValue(values[0], args);
    }

    /** Fills the %s of format with the args, language by language. */
    public static ILocaleString replaceILocaleString(ILocaleString format, ILocaleString... args) {
        return getMultiLangValue(format, args);
    }

    /** "applicant's entity name", language by language. */
    public static ILocaleString getMultiLangValueCaption(ILocaleString bizApplier, ILocaleString entityName) {
        ILocaleString ret = new LocaleString();
        ILocaleString format = ResManager.getLocaleString("%s的", "MessageServiceUtil_4", "bos-wf-engine");
        for (Lang lang : getSupportLangs()) {
            String applier = getValueFromLocalString(bizApplier, lang.name());
            String name = getValueFromLocalString(entityName, lang.name());
            // The possessive head comes from the resource format for each language and is left out
            // when the applicant is blank. A missing entity name adds nothing.
            String head = WfUtils.isEmpty(applier) ? "" : String.format(getValueFromLocalString(format, lang.name()), applier);
            ret.setItem(lang.name(), head + (name == null ? "" : name));
        }
        return ret;
    }

    /** content, then tips, then url, language by language. */
    public static ILocaleString getMessageContentMultiLangValue(ILocaleString content, ILocaleString tips, String url) {
        ILocaleString ret = new LocaleString();
        for (Lang lang : getSupportLangs()) {
            String c = getValueFromLocalString(content, lang.name());
            String t = getValueFromLocalString(tips, lang.name());
            // Missing parts become "". The url is the same in every language.
            ret.setItem(lang.name(), (c == null ? "" : c) + (t == null ? "" : t) + (url == null ? "" : url));
        }
        return ret;
    }

    /** first and second joined with the separator, language by language. */
    public static ILocaleString jointILocaleString(ILocaleString first, ILocaleString second, String separator) {
        ILocaleString ret = new LocaleString();
        for (Lang lang : getSupportLangs()) {
            String a = getValueFromLocalString(first, lang.name());
            String b = getValueFromLocalString(second, lang.name());
            // A blank first part gives the second alone, with no separator. This lets a join start
            // from an empty text without a leading separator.
            if (WfUtils.isEmpty(a)) {
                ret.setItem(lang.name(), b == null ? "" : b);
            } else if (WfUtils.isEmpty(b)) {
                ret.setItem(lang.name(), a);
            } else {
                ret.setItem(lang.name(), a + separator + b);
            }
        }
        return ret;
    }

    /**
     * first followed by second between prefix and suffix, e.g. "name(assignee)"; when second is
     * empty, emptyValue stands in its place, or nothing is added when emptyValue is null.
     */
    public static ILocaleString jointILocaleString(ILocaleString first, ILocaleString second, String prefix,
            String emptyValue, String suffix) {
        ILocaleString ret = new LocaleString();
        for (Lang lang : getSupportLangs()) {
            String a = getValueFromLocalString(first, lang.name());
            String b = getValueFromLocalString(second, lang.name());
            // The emptyValue test only checks for null. So emptyValue "" still gets prefix and
            // suffix: "name" with second blank, prefix "(", suffix ")" gives "name()".
            if (WfUtils.isEmpty(b)) {
                b = emptyValue;
            }
            ret.setItem(lang.name(), (a == null ? "" : a) + (b == null ? "" : prefix + b + suffix));
        }
        return ret;
    }

    public static ILocaleString jointCollectionLocaleString(Collection<ILocaleString> values, String separator) {
        ILocaleString ret = new LocaleString();
        if (values == null) {
            return ret;
        }
        // Starting from an empty text means the first value gets no leading separator. Blank or
        // null values add no separator.
        for (ILocaleString value : values) {
            ret = jointILocaleString(ret, value, separator);
        }
        return ret;
    }

    /** The name formats of several users joined with a comma. */
    public static ILocaleString getFormatMergeValue(List<ILocaleString> formats) {
        ILocaleString ret = new LocaleString();
        if (formats == null) {
            return ret;
        }
        // The separator is loaded once in the request language and placed between names in every
        // language.
        String comma = ResManager.loadKDString("，", "WfMultiLangUtils_1", "bos-wf-engine", new Object[0]);
        for (ILocaleString value : formats) {
            if (value != null) {
                ret = jointILocaleString(ret, value, comma);
            }
        }
        return ret;
    }

    /** The characters from begin to end of every language's text. */
    public static ILocaleString subString(ILocaleString value, int begin, int end) {
        if (value == null) {
            return null;
        }
        ILocaleString ret = new LocaleString();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            String v = entry.getValue();
            // Text of at most end characters is kept whole, whatever begin is. Longer text needs 0
            // <= begin <= end.
            if (v != null && v.length() > end) {
                v = v.substring(begin, end);
            }
            ret.setItem(entry.getKey(), v);
        }
        return ret;
    }

    public static LocaleString changeILocaleStringToLocaleString(ILocaleString value) {
        if (value == null) {
            return null;
        }
        // A LocaleString is returned as the same object. Any other ILocaleString is converted
        // through its map.
        return value instanceof LocaleString ? (LocaleString) value : LocaleString.fromMap(value);
    }

    /** The user's language, else the request language. */
    public static String getUserDefaultLang(Long userId) {
        EnabledLang lang = userId == null ? null : InteServiceHelper.getUserLang(userId);
        // No user id, no language for the user, or a blank language number all fall back to the
        // request language.
        return lang == null || WfUtils.isEmpty(lang.getNumber()) ? Lang.get().toString() : lang.getNumber();
    }
}
