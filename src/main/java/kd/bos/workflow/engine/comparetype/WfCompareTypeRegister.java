/*
 * Builds the built-in extended workflow comparison operators and registers them with the
 * expression machinery. initCompareTypes fills the static map with two lists keyed "entityNumber"
 * and "multi". The first holds role and org-type membership operators linked to an entity; the
 * second holds operators for multi-value, number and enum operands. init first calls
 * initCompareTypes. Then, for each dto with a parser class, id and extended key, it registers a
 * parser in ExtCompareTypeParserFactory, passes the id to WFScanner as a custom symbol, and
 * records the dto in CompareTypesUtils under its map key. Any exception is logged and swallowed.
 */
package kd.bos.workflow.engine.comparetype;

import de.odysseus.el.tree.impl.WFScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.el.comparetype.AllEqualCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AllGtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AllLtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyBelongCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyEqualCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyGtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyLtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ContainAllCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ContainAnyCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ExtCompareTypeParserFactory;
import kd.bos.workflow.engine.impl.el.comparetype.NotContainCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.OrgTypeCompareTypeBTParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.OrgTypeCompareTypeNBTParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.WfNotRoleCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.WfRoleCompareTypeParserImpl;

/**
 * 扩展比较符注册类
 *
 */
public class WfCompareTypeRegister {

    private static Log logger = LogFactory.getLog(WfCompareTypeRegister.class);

    /** 比较符缓存 */
    protected static final Map<String, List<WfCompareTypeDto>> compareTypeDtosOdyType = new HashMap<>();

    /** 与实体相关的比较标识 */
    public static final String TYPE_ENTITYNUMBER = "entityNumber";

    /** 与多值有关的比较符 */
    public static final String TYPE_MULTI = "multi";

    /** 用于加载需要跟实体连接的属性 */
    public static final String BR = "BXWF";

    /** 用于加载需要跟实体连接的属性 */
    public static final String NR = "NBWF";

    /** 用于加载需要跟实体连接的属性 */
    public static final String ORG_BT = "BT";

    /** 用于加载需要跟实体连接的属性 */
    public static final String ORG_NOTBT = "NBT";

    /** 用于加载需要跟实体连接的属性 */
    public static final String USER_BT = "BTU";

    /** 用于加载需要跟实体连接的属性 */
    public static final String USER_NOTBTU = "NBTU";

    /** group类型，适用于多值，CAL包含全部 */
    public static final String MULTI_CAL = "CAL";

    /** group类型，适用于多值，CAY包含任一 */
    public static final String MULTI_CAY = "CAY";

    /** group类型，适用于多值，NOTC不包含 */
    public static final String MULTI_NOTC = "NOTC";

    /** group类型，适用于多值，ANI任一属于 */
    public static final String MULTI_ANI = "ANI";

    /** group类型，适用于多值，IN */
    public static final String IN = "IN";

    /** group类型，适用于多值，NI */
    public static final String NI = "NI";

    /** group类型，使用于空值以及非空值 */
    public static final String EMPTY = "empty";

    /**
     * Group type for the non-empty check, the counterpart of EMPTY.
     */
    public static final String NOTEMPTY = "notempty";

    // 扩展比较符标识
    /** ALEQ (All equal),全部等于 */
    public static final String MULTI_ALEQ = "ALEQ";

    /** ANEQ (Any equal),任一等于 */
    public static final String MULTI_ANEQ = "ANEQ";

    /** ALGT (All larger than),全部大于 */
    public static final String MULTI_ALGT = "ALGT";

    /** ANGT (Any larger than),任一大于 */
    public static final String MULTI_ANGT = "ANGT";

    /** ALLT (All less than),全部小于 */
    public static final String MULTI_ALLT = "ALLT";

    /** ANLT (Any less than),任一小于 */
    public static final String MULTI_ANLT = "ANLT";

    /**
     * Each put replaces the whole list for its key, so a second call swaps in fresh dto objects
     * rather than adding duplicates to the map.
     */
    public static void initCompareTypes() {

        // These operators use the defaulting constructor. Input is required and multi is false.
        // entityId is the F7 source entity (wf_role or wf_orgtype), and no items are set.
        // extendedKey is the entity of the operand being compared (bos_user or bos_org), and
        // isHideExp is TRUE.
        List<WfCompareTypeDto> compareTypeDtosForEntityNumber = new ArrayList<>();
        compareTypeDtosForEntityNumber
            .add(new WfCompareTypeDto(WfCompareTypeRegister.BR,
                ResManager.getLocaleString("属于工作流角色", "WfCompareTypeRegister_1", "bos-wf-engine"), true, false,
                "wf_role", null, WfRoleCompareTypeParserImpl.class.getName(), "F7", "bos_user", Boolean.TRUE));
        // Same shape as BR, but with its own parser for the negated role check.
        compareTypeDtosForEntityNumber
            .add(new WfCompareTypeDto(WfCompareTypeRegister.NR,
                ResManager.getLocaleString("不属于工作流角色", "WfCompareTypeRegister_14", "bos-wf-engine"), true, false,
                "wf_role", null, WfNotRoleCompareTypeParserImpl.class.getName(), "F7", "bos_user", Boolean.TRUE));
        // The org-type pair compares bos_org operands against wf_orgtype entries.
        compareTypeDtosForEntityNumber
            .add(new WfCompareTypeDto(WfCompareTypeRegister.ORG_BT,
                ResManager.getLocaleString("属于组织分类", "WfCompareTypeRegister_2", "bos-wf-engine"), true, false,
                "wf_orgtype", null, OrgTypeCompareTypeBTParserImpl.class.getName(), "F7", "bos_org", Boolean.TRUE));
        compareTypeDtosForEntityNumber
            .add(new WfCompareTypeDto(WfCompareTypeRegister.ORG_NOTBT,
                ResManager.getLocaleString("不属于组织分类", "WfCompareTypeRegister_3", "bos-wf-engine"), true, false,
                "wf_orgtype", null, OrgTypeCompareTypeNBTParserImpl.class.getName(), "F7", "bos_org", Boolean.TRUE));

        // 设置可扩展比较符进行缓存
        compareTypeDtosOdyType.put(WfCompareTypeRegister.TYPE_ENTITYNUMBER, compareTypeDtosForEntityNumber);

        // 扩展比较符适合多值类型，针对多值且存储格式为","分割的，如：角色、组织等

        List<WfCompareTypeDto> compareTypeDtosForMulit = new ArrayList<>();
        // 标准比较符，比较字符串，value中各值以","分割，方便定位，不易产生一个值包含另外一个值的比较误差。
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_CAL,
            ResManager.getLocaleString("包含全部", "WfCompareTypeRegister_4", "bos-wf-engine"), true, true, null, null,
            ContainAllCompareTypeParserImpl.class.getName(), "F7", "F7", Boolean.FALSE));
        // The four contain/belong operators are multi-value (isMulti true), have no entity, and
        // use "F7" as both control type and extended key. Because extendedKey is non-empty, they
        // pass the filter in init.
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_CAY,
            ResManager.getLocaleString("包含任一", "WfCompareTypeRegister_5", "bos-wf-engine"), true, true, null, null,
            ContainAnyCompareTypeParserImpl.class.getName(), "F7", "F7", Boolean.FALSE));
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_NOTC,
            ResManager.getLocaleString("不包含", "WfCompareTypeRegister_6", "bos-wf-engine"), true, true, null, null,
            NotContainCompareTypeParserImpl.class.getName(), "F7", "F7", Boolean.FALSE));
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_ANI,
            ResManager.getLocaleString("任一属于", "WfCompareTypeRegister_7", "bos-wf-engine"), true, true, null, null,
            AnyBelongCompareTypeParserImpl.class.getName(), "F7", "F7", Boolean.FALSE));

        // 扩展比较符
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_ALEQ,
            ResManager.getLocaleString("全部等于", "WfCompareTypeRegister_8", "bos-wf-engine"), true, false, null, null,
            AllEqualCompareTypeParserImpl.class.getName(), "enum", "boolean", Boolean.FALSE));
        // The equality pair is single-value. It uses an "enum" control with extended key
        // "boolean".
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_ANEQ,
            ResManager.getLocaleString("任一等于", "WfCompareTypeRegister_9", "bos-wf-engine"), true, false, null, null,
            AnyEqualCompareTypeParserImpl.class.getName(), "enum", "boolean", Boolean.FALSE));
        // The four ordering operators use "number" for both the control type and the extended key.
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_ALGT,
            ResManager.getLocaleString("全部大于", "WfCompareTypeRegister_10", "bos-wf-engine"), true, false, null, null,
            AllGtCompareTypeParserImpl.class.getName(), "number", "number", Boolean.FALSE));
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_ANGT,
            ResManager.getLocaleString("任一大于", "WfCompareTypeRegister_11", "bos-wf-engine"), true, false, null, null,
            AnyGtCompareTypeParserImpl.class.getName(), "number", "number", Boolean.FALSE));
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_ALLT,
            ResManager.getLocaleString("全部小于", "WfCompareTypeRegister_12", "bos-wf-engine"), true, false, null, null,
            AllLtCompareTypeParserImpl.class.getName(), "number", "number", Boolean.FALSE));
        // This is the twelfth and last built-in dto. After it, the list is cached under
        // TYPE_MULTI.
        compareTypeDtosForMulit.add(new WfCompareTypeDto(WfCompareTypeRegister.MULTI_ANLT,
            ResManager.getLocaleString("任一小于", "WfCompareTypeRegister_13", "bos-wf-engine"), true, false, null, null,
            AnyLtCompareTypeParserImpl.class.getName(), "number", "number", Boolean.FALSE));

        // 设置可扩展比较符进行缓存
        compareTypeDtosOdyType.put(WfCompareTypeRegister.TYPE_MULTI, compareTypeDtosForMulit);
    }

    /**
     * initCompareTypes must run before the loop, because the loop reads only the map it fills.
     * Iteration over the two keys follows HashMap order, not insertion order.
     */
    public static void init() {
        // One try wraps all registration. An exception from any dto stops the rest, while the dtos
        // already registered stay registered.
        try {
            initCompareTypes();
            ExtCompareTypeParserFactory parserFactory = ExtCompareTypeParserFactory.newInstance();
            CompareTypesUtils compareTypeUtils = CompareTypesUtils.get();
            Set<Map.Entry<String, List<WfCompareTypeDto>>> entry = compareTypeDtosOdyType.entrySet();
            for (Map.Entry<String, List<WfCompareTypeDto>> e : entry) {
                List<WfCompareTypeDto> extCompareTypeDtos = e.getValue();
                for (WfCompareTypeDto dto : extCompareTypeDtos) {
                    // 缺少解析类、标识或扩展键的比较符不注册
                    String className = dto.getClassName();
                    String id = dto.getId();
                    String extendedKey = dto.getExtendedKey();
                    // Every one of the twelve built-in dtos supplies all three values, so this
                    // only drops entries added without them.
                    if (WfUtils.isEmpty(className) || WfUtils.isEmpty(id) || WfUtils.isEmpty(extendedKey)) {
                        continue;
                    }
                    // For each dto, the order is parser factory, then scanner symbol, then
                    // compare-type utility.
                    parserFactory.registExtCompareTypeParser(dto);
                    // The operator id is made known to the expression scanner as a custom symbol.
                    WFScanner.setCustomSymbolVal(id);
                    // The map key ("entityNumber" or "multi") decides which group the dto is
                    // recorded under.
                    compareTypeUtils.registExtCompareType(e.getKey(), dto);
                    // The LocaleString name is flattened with WfUtils.mapToStr for the log. The
                    // message string is built even when debug logging is off.
                    logger.debug("解析扩展比较符:id:" + dto.getId() + ",name:" + WfUtils.mapToStr(dto.getName()));
                }
            }
        } catch (Exception e) {
            // Only the message is logged, with no stack trace, and init returns normally, so
            // callers cannot tell that registration failed.
            logger.error("解析扩展比较符出现异常，详细信息：" + e.getMessage());
        }
    }
}
