/*
 * Expands loop rows in an HTML subject template into one table row per line of an entry collection
 * on a DynamicObject. parseLoopTableExpression parses the HTML with Jsoup and handles each tbody
 * in turn. For each one, calculateTable sorts the rows into a header row, a template row and
 * filler rows, and stores them in a TableAttrText. checkEntryIsLegal then resolves the entry
 * collection. calculateTrRes inserts the generated rows after the template, removes the template
 * and adds sequence-number cells. getMulTypeVal formats each cell value by its runtime class and
 * the language.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

/**
 * 表体解析工具类
 */
public class ExpressionEntryLoopCalculatorUtil {

    private static Log logger = LogFactory.getLog(ExpressionEntryLoopCalculatorUtil.class);

    public static final String T_BD_FLEX_AUX_PROP_DATA = "t_bd_flexauxpropdata";

    public static final String STYLE = "style";

    public static final String TBODY = "tbody";

    public static final String TR = "tr";

    public static final String TD = "td";

    public static final String ENTRY_NAME_ERR = "%1$s entryentity  is not in metadata %2$s";

    public static final String FIELD_NAME_ERR = "%1$s field is not in metadata %2$s";

    /**
     * The lookarounds keep the delimiters out of the match, so group() yields only the inner path,
     * for example bill.entryentity.qty out of loop:{(bill.entryentity.qty)}.
     */
    public static final String LOOP_REG = "(?<=(loop:(?<!\\\\))\\{\\()(.*?)(?=(?<!\\\\)\\)\\})";

    public static final String LOOP_PREF = "loop:{(";

    public static final String LOOP_SUFF = ")}";

    public static final String SEQ_COL_STYLE = "width: 3%";

    public static final String COMMON_LANG = "commonlang";

    /**
     * These are exact runtime classes, because getMulTypeVal tests them with contains on
     * getClass(). Other Number types such as Double therefore skip number or currency formatting.
     */
    public static final Set<Class<? extends Number>> FMT_TYPE_CLZ = ImmutableSet.of(Integer.class, Long.class, BigDecimal.class);

    /**
     * 解析表体标题
     *
     * @param subjectDef 主题定义
     * @param dynObj     主表动态Obj
     * @param lang       当前语言
     * @param userFormat 系统数值参数-使用格式解析
     * @return  主题结果
     */
    protected static String parseLoopTableExpression(String subjectDef, DynamicObject dynObj,
                                                     String lang, boolean userFormat) {
        // Empty input gives "". A parse failure or a template with no tbody returns the unchanged
        // template text, so callers still get readable output.
        if (WfUtils.isEmpty(subjectDef)) {
            return "";
        }
        Document document;
        try {
            document = Jsoup.parse(subjectDef);
        } catch (Exception e) {
            logger.error("Jsoup.parse error, subjectDef:" + subjectDef + ", stack:" + WfUtils.getExceptionStacktrace(e));
            return subjectDef;
        }
        Elements table = document.select(TBODY);
        if (WfUtils.isEmptyForCollection(table)) {
            return subjectDef;
        }
        // isSeq is fixed to true here, so every expanded table gets a sequence column. entryMax
        // caps the generated rows at 100 per table, even when the entry has more lines.
        boolean isSeq = Boolean.TRUE;
        int entryMax = 100;
        // 计算表体
        for (Element tb : table) {
            Elements trs = tb.select(TR);
            // 计算tr
            TableAttrText attrText = calculateTable(trs, isSeq);
            if (WfUtils.isNotEmpty(attrText.getEntry())) {
                DynamicObjectCollection dynObjConcrete = checkEntryIsLegal(dynObj, attrText.getEntry());
                // A table whose entry key is unknown, is not a collection or has no lines is left
                // untouched, with its template row still in place.
                if (Objects.isNull(dynObjConcrete) || dynObjConcrete.isEmpty()) {
                    continue;
                }
                calculateTrRes(attrText, entryMax, dynObjConcrete, isSeq, lang, userFormat,
                        dynObj.getDataEntityType().getName());
            }
        }
        // Serializes the whole parsed document, so the result includes the html and body wrappers
        // that Jsoup adds around a fragment.
        return document.toString();
    }

    /**
     * Returns only the first loop keyword in the text, or "" when there is none. The pattern is
     * compiled again on every call.
     */
    public static String getEntryKeyword(String subjectDef) {
        Matcher matcher = Pattern.compile(LOOP_REG).matcher(subjectDef);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * Looks up the language in this order: the scope's transient "lang" variable, then "lang" in
     * param when param is non-null, then the request context's language. Each value it checks is
     * logged at debug level.
     */
    protected static String getLangFromCtx(VariableScope scope, Map<String, Object> param) {
        StringBuilder sb = new StringBuilder();
        String lang = (String)scope.getTransientVariable("lang");
        sb.append("scope lang value：").append(lang);
        if (Objects.isNull(lang) && Objects.nonNull(param)) {
            lang = (String)param.get("lang");
            sb.append(";param lang value：").append(lang);
        }
        if (Objects.isNull(lang)) {
            lang = RequestContext.get().getLang().toString();
            sb.append(";ctx default lang value：").append(lang);
        }
        logger.debug(sb.toString());
        return lang;
    }

    /**
     * Rows are handled in document order. The first row whose text holds a loop keyword becomes
     * the template: its cells are recorded and it is marked for deletion. Before that, the first
     * other row becomes the header, provided isNotSeq is true. Every remaining row, before or
     * after the template, goes into blankSeq so it later gets an empty sequence cell and the
     * columns stay aligned.
     */
    private static TableAttrText calculateTable(Elements trs, boolean isNotSeq) {
        TableAttrText attrText = new TableAttrText(trs.size(), isNotSeq);
        Elements blankSeq = attrText.getBlankSeq();
        for (Element tr : trs) {
            boolean isFirst = WfUtils.isEmpty(attrText.getEntry());
            if (WfUtils.isNotEmpty(getEntryKeyword(tr.text())) && isFirst) {
                calculateTd(attrText, tr);
                attrText.setTrToDel(tr);
            } else if (attrText.isNotSeq() && isFirst) {
                attrText.setTrToPrepEnd(tr);
                attrText.setNotSeq(Boolean.FALSE);
            } else {
                if (isNotSeq) {
                    blankSeq.add(tr);
                }
            }
        }
        return attrText;
    }

    private static void calculateTd(TableAttrText attrText, Element tr) {
        List<Pair<String, Element>> keys = attrText.getKeys();
        for (Element td : tr.select(TD)) {
            if (WfUtils.isEmpty(attrText.getEntry())) {
                // The limit of 3 keeps split[1] as the entry key, so
                // "bill.entryentity.material.name" gives "entryentity". A keyword with no dot
                // leaves the entry unset. Every td in the row is recorded, whether or not it holds
                // a keyword.
                String[] split = StringUtils.split(getEntryKeyword(tr.text()), ".", 3);
                if (split.length > 1) {
                    attrText.setEntry(split[1]);
                }
            }
            keys.add(new Pair<>(td.text(), td));
        }
    }
    private static DynamicObjectCollection checkEntryIsLegal(DynamicObject dynObj, String entry) {
        if (WfUtils.isEmpty(entry)) {
            return null;
        }
        Object dynObjC;
        try {
            dynObjC = dynObj.get(entry);
        } catch (Exception e) {
            logger.error(String.format(ENTRY_NAME_ERR, entry, dynObj.getDataEntityType().getName()));
            return null;
        }
        if (!(dynObjC instanceof DynamicObjectCollection)) {
            return null;
        }
        return (DynamicObjectCollection)dynObjC;
    }

    /**
     * The header row gets the localized sequence title first. Each generated row is then inserted
     * after the one before it, starting from the template, so the rows keep entry order. The
     * template is removed only after all inserts, because it is the first anchor.
     */
    private static void calculateTrRes(TableAttrText attrText, int entryMax, DynamicObjectCollection dynObjConcrete,
                                       boolean isSeq, String lang, boolean userFormat, String entityName) {
        Element trToDel = attrText.getTrToDel();
        Element trToPrepEnd = attrText.getTrToPrepEnd();
        if (WfUtils.isNotNullObject(trToPrepEnd)) {
            ILocaleString localeString = getSeqText();
            logger.debug("序号：" + WfUtils.mapToString(localeString));
            // When no text exists for lang, this falls back to the locale string's current-locale
            // value.
            String seqTitle = localeString.getOrDefault(lang, localeString.getLocaleValue());
            trToPrepEnd.prepend(buildSeqTD(seqTitle).toString());
        }
        trToPrepEnd = trToDel;
        for (int i = 0; i < Math.min(entryMax, dynObjConcrete.size()); i++) {
            Element tempTr = new Element(TR);
            if (isSeq) {
                tempTr.appendChild(buildSeqTD(String.valueOf(i + 1)));
            }
            calculateTdRes(dynObjConcrete, attrText.getKeys(), lang, userFormat, entityName, i, tempTr);
            trToPrepEnd.after(tempTr);
            trToPrepEnd = tempTr;
        }
        if (WfUtils.isNotNullObject(trToDel)) {
            trToDel.remove();
        }
        Elements blankSeq = attrText.getBlankSeq();
        if (WfUtils.isNotEmptyForCollection(blankSeq)) {
            blankSeq.forEach(tr -> {
                tr.prepend(buildSeqTD("").toString());
            });
        }
    }

    /**
     * Every sequence cell gets the same 3% width. Empty text leaves the cell blank, which is how
     * filler rows are padded.
     */
    private static Element buildSeqTD(String text) {
        Element tempNumTd = new Element(TD);
        tempNumTd.attr(STYLE, SEQ_COL_STYLE);
        if (WfUtils.isNotEmpty(text)) {
            tempNumTd.text(text);
        }
        return tempNumTd;
    }

    /**
     * Builds row i by copying each template cell's HTML and replacing "loop:{(keyword)}" with the
     * HTML-escaped field value. For "bill.entryentity.qty", the parts have lengths 4 and 11, so
     * the substring starts at 4+11+2=17 and yields "qty".
     */
    private static void calculateTdRes(DynamicObjectCollection dynObjConcrete, List<Pair<String, Element>> keys,
                                       String lang, boolean userFormat, String entityName, int i, Element tempTr) {
        for (Pair<String, Element> en : keys) {
            String entryKeyword = getEntryKeyword(en.getKey());
            if (WfUtils.isNotEmpty(entryKeyword)) {
                String[] split = StringUtils.split(entryKeyword, ".", 3);
                Object v = "";
                // A keyword with fewer than three parts names no field, so its placeholder is
                // replaced with "".
                if (split.length > 2) {
                    String substring = entryKeyword.substring(split[0].length() + split[1].length() + 2);
                    try{
                        DynamicObject dynamicObject = dynObjConcrete.get(i);
                        v = getMulTypeVal(dynamicObject, substring, lang, userFormat);
                        if (WfUtils.isNotNullObject(v)) {
                            v = v.toString();
                        }
                    } catch (Exception e) {
                        // When a field is missing or can't be read, the error is logged and v
                        // stays "". The placeholder becomes empty instead of aborting the row.
                        logger.error(String.format(FIELD_NAME_ERR, substring, entityName));
                    }
                }
                tempTr.append(en.getValue().toString().replace(LOOP_PREF + entryKeyword + LOOP_SUFF,
                        Entities.escape(v.toString())));
            } else {
                tempTr.append(en.getValue().toString());
            }
        }
    }

    /**
     * 处理各种表单类型
     *
     * @param dynObj     DynamicObject
     * @param key        key
     * @param lang       lang
     * @param userFormat userFormat
     * @return {@link Object}
     */
    private static Object getMulTypeVal(DynamicObject dynObj, String key, String lang, boolean userFormat) {
        // A null field value yields "". Every path below returns a String, never null.
        Object v = dynObj.get(key);
        if (WfUtils.isNullObject(v)) {
            return "";
        }
        if (Objects.equals(ILocaleString.class, v.getClass())) {
            v = getMulLangVal(v, lang, ILocaleString.class);
        } else if (Objects.equals(OrmLocaleValue.class, v.getClass())) {
            v = getMulLangVal(v, lang, OrmLocaleValue.class);
        } else if (FMT_TYPE_CLZ.contains(v.getClass())) {
            v = ExpressionCalculatorUtil.numberOrCurrencyFormatIncludeEntryType(dynObj, key, v, userFormat);
        } else if (Objects.equals(Date.class, v.getClass())) {
            v = ExpressionCalculatorUtil.formatSubDate(v);
        } else if (Objects.equals(Timestamp.class, v.getClass())) {
            // When the type has no properties, the Timestamp is left as is and printed by its
            // toString. Otherwise a DateTimeProp field keeps both date and time, and any other
            // field is cut down to the date.
            DataEntityPropertyCollection properties = dynObj.getDynamicObjectType().getProperties();
            if (Objects.nonNull(properties) && !properties.isEmpty()) {
                IDataEntityProperty property = properties.get(key);
                // 如果是动态属性中的日期时间类型
                if (Objects.equals(property.getClass(), DateTimeProp.class)) {
                    v = formatSubTimeStamp(v);
                } else {
                    // 如果为静态属性，静态属性的格式化仅限年月日
                    v = ExpressionCalculatorUtil.formatSubDate(v);
                }
            }
        } else if(Objects.equals(DynamicObject.class, v.getClass())){
            IDataEntityType dataEntityType = ((DynamicObject) v).getDataEntityType();
            if (WfUtils.isNotNullObject(dataEntityType)
                    && Objects.equals(T_BD_FLEX_AUX_PROP_DATA, dataEntityType.getAlias())) {
                v = ExpressionCalculatorUtil.getFlexFieldValue(v);
            }
        }
        if (Objects.isNull(v)) {
            return "";
        }
        String str = v.toString();
        // 去掉多选值两端的[]
        if (str.length() > 1 && str.startsWith("[") && str.endsWith("]")) {
            str = str.substring(1, str.length() - 1);
        }
        if (str.startsWith(",")) {
            str = str.substring(1);
        }
        if (str.endsWith(",")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * "commonlang", matched without regard to case, selects the default item. Otherwise it uses
     * the item for lang, or the whole value's toString when that language has no item.
     */
    private static Object getMulLangVal(Object v, String lang, Class<? extends ILocaleString> type) {
        ILocaleString cast = type.cast(v);
        if (COMMON_LANG.equalsIgnoreCase(lang)) {
            v = cast.getDefaultItem();
        } else {
            String valueItem = cast.getItem(lang);
            v = WfUtils.isNullObject(valueItem) ? cast.toString() : valueItem;
        }
        return v;
    }

    private static ILocaleString getSeqText() {
        return ResManager.getLocaleString("序号", "ExpressionEntryLoopCalculatorUtil_1", "bos-wf-engine");
    }

    /**
     * Strings pass through unchanged. Any other value is formatted with the platform's date-time
     * pattern, using a new SimpleDateFormat on each call.
     */
    private static Object formatSubTimeStamp(Object tmp) {
        if (!(tmp instanceof CharSequence)) {
            SimpleDateFormat sdf = new SimpleDateFormat(TimeServiceHelper.getDateTimeFormatString());
            if (WfUtils.isNullObject(tmp)) {
                // 如果是时间类型，则传入0,该默认值会转成1970-1-1
                tmp = 0;
            }
            tmp = sdf.format(tmp);
        }
        return tmp;
    }
}
