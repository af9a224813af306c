/*
 * Works out the subject line of a workflow task for a bill, one value per supported language.
 * getSubjectDef loads the entity's subject model and takes the PC or mobile definitions. It wraps
 * each language's text in JSON and passes it to getMatchSubjectDef and matchSubjectDef, which pick
 * an entry by scene and rule condition. When nothing matches in the "task" scene, it falls back to
 * a template built from the entity metadata. getSubjectValue then evaluates the chosen definition
 * against the business object, through an external interface or ExpressionCalculatorUtil, and caps
 * the result at 2000 characters.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.relservice.BusinessObjectQueryHelper;

/**
 * 单据主题计算工具类
 * 
 */
public class BillSubjectCalculatorUtil {
    private static Log logger = LogFactory.getLog(BillSubjectCalculatorUtil.class);

    /** 任务-事项类 */
    public static final String COMMONTASKSCENE = "task";

    /**
     * 获取单据主题定义，优先从流程属性中获取
     * 
     * @param dataManager
     *            BillSubjectModelEntityManager
     * @param entityNumber
     *            流程实例对应的单据编码
     * @param scope
     *            Scope
     * @param subjectForPC
     *            PC或者移动端主题
     * @return 单据主题定义
     */
    public static ILocaleString getSubjectDef(BillSubjectModelEntityManager dataManager, String entityNumber,
        VariableScope scope, Boolean subjectForPC) {
        // Starts empty and stays empty when there is no subject model or no definition for the
        // requested device, which is what lets the default-template fallback further down apply.
        ILocaleString subjectDef = new LocaleString();
        logger.debug(String.format("从单据流程属性查询单据 %s 的主题！", entityNumber));
        BillSubjectModelEntity subjectEntity = dataManager.findBillSubjectByEntityNumber(entityNumber);
        // The transient variable "taskscene" selects which scene's entries may match; when it is
        // blank or absent the common "task" scene is used.
        String taskScene = StringUtils.isNotBlank(scope.getTransientVariable("taskscene"))
            ? (String)scope.getTransientVariable("taskscene") : COMMONTASKSCENE;

        ILocaleString billSubject = null;
        if (subjectEntity != null) {
            // subjectForPC is unboxed here, so callers must pass a non-null Boolean.
            if (subjectForPC) { // pc 主题
                billSubject = subjectEntity.getBillSubject();
            } else { // 移动端主题
                billSubject = subjectEntity.getBillSubjectMob();
            }
            if (billSubject != null) {
                ILocaleString def = new LocaleString();

                Lang[] langs = WfUtils.getSupportLangs();
                for (Lang lang : langs) {
                    String key = lang.name();
                    String subjectStr = WfUtils.getEmptyStringValue(billSubject, key);
                    // 这样处理就是为了区分，是PC还是移动端主题
                    JSONObject jsonObject = new JSONObject();
                    // Wraps the text as {"subjectStr": ..., "subjectForPC": ...} so
                    // matchSubjectDef can choose the PC or mobile condition key; the text itself
                    // may be a JSON array of entries or plain text, and getSubjectJson handles
                    // both.
                    jsonObject.put("subjectStr", subjectStr);
                    jsonObject.put("subjectForPC", subjectForPC);
                    subjectStr = jsonObject.toJSONString();
                    String matchSubjectDef = getMatchSubjectDef(subjectStr, entityNumber, scope, taskScene);
                    // Only the "task" scene falls back to the metadata template; other scenes
                    // store whatever matched, possibly null. The template is built once, on the
                    // first language that needs it, and reused for the rest.
                    if (WfUtils.isEmpty(matchSubjectDef) && COMMONTASKSCENE.equals(taskScene)) {
                        if (WfUtils.isEmpty(def)) {
                            def = getSubjectFrommainEntity(entityNumber, new LocaleString());
                        }
                        logger.debug(String.format("%s 单据定义单据流程属性在【%s】语音环境中未找到符合条件的单据主题，生成默认的单据主题！", entityNumber, key));
                        matchSubjectDef = def.get(key);
                    }
                    subjectDef.put(key, matchSubjectDef);
                }
            }
        }
        // Covers the cases where no per-language value was collected, such as no subject model or
        // a null definition, again only for the "task" scene.
        if (WfUtils.isEmpty(subjectDef) && COMMONTASKSCENE.equals(taskScene)) {
            logger.debug(String.format("%s 单据未定义单据流程属性，生成默认的单据主题！", entityNumber));
            subjectDef = getSubjectFrommainEntity(entityNumber, subjectDef);
        }
        return subjectDef;
    }

    /**
     * 获取单据主题定义, 从主实体中获取
     *
     * @param entityNumber
     *            流程实例对应的单据编码
     * @param subjectDef
     *            单据主题定义
     * @return subjectDef 单据主题定义
     */
    private static ILocaleString getSubjectFrommainEntity(String entityNumber, ILocaleString subjectDef) {
        // 无代码业务单单据主题生成规则
        boolean isNoCodeBill = false;
        // A failure to read the form config is only logged, and the bill is then treated as a
        // coded bill.
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(entityNumber);
            isNoCodeBill = ("nocodebill".equalsIgnoreCase(formConfig.getModelType()));
        } catch (Exception e) {
            logger.error(String.format("getFormConfig error. EntityNumber: %s, Error: %s", entityNumber,
                WfUtils.getExceptionStacktrace(e)));
        }

        // No-code bills get no generated default, so the caller's argument (an empty LocaleString
        // from getSubjectDef) comes back unchanged.
        if (isNoCodeBill) {
            return subjectDef;
        }

        MainEntityType mainEntityType = null;
        try {
            mainEntityType = BusinessObjectQueryHelper.getDataEntityType(entityNumber);
        } catch (KDException e) {
            // On a metadata error mainEntityType stays null, so the prompt saying the metadata may
            // have been deleted is what gets returned.
            logger.warn("mainEntityType number[" + entityNumber + "] error:" + e.getMessage());
            subjectDef =
                WfUtils.getPromptWordLocaleString("获取元数据异常，元数据可能已经删除，无法解析任务主题。", "BillSubjectCalculatorUtil_1", "bos-wf-engine");
        }
        if (!WfUtils.isNullObject(mainEntityType)) {
            String billNoOrName = null;
            // 系统模板[名称]
            if (mainEntityType instanceof BasedataEntityType) {
                // Basedata uses its name property in the template and bills use their bill-number
                // property. Any other entity type leaves subjectDef as it was passed in.
                billNoOrName = ((BasedataEntityType)mainEntityType).getNameProperty();
                subjectDef =
                    WfUtils.getPromptWordLocaleString("名称:{%s}", "BillSubjectCalculatorUtil_6", "bos-wf-engine");
            } else if (mainEntityType instanceof BillEntityType) {
                // 系统模板[单据编号]
                billNoOrName = ((BillEntityType)mainEntityType).getBillNo();
                subjectDef =
                    WfUtils.getPromptWordLocaleString("单据编号：{%s}", "BillSubjectCalculatorUtil_7", "bos-wf-engine");
            }
            // 设置默认值
            if (!WfUtils.isEmpty(billNoOrName)) {
                // Combines the template with the property name through
                // WfMultiLangUtils.getMultiLangValue. When the property name is empty, the bare
                // template is returned.
                subjectDef = WfMultiLangUtils.getMultiLangValue(subjectDef,
                    new LocaleString(billNoOrName));
            }
        }
        return subjectDef;
    }

    /**
     * 获取单据主题定义
     * 
     * @param subjectStr
     *            单据主题 String
     * @param entityNumber
     *            单据编码
     * 
     * @param scope
     *            Scope
     * @return subjectDef String
     */
    private static String getMatchSubjectDef(String subjectStr, final String entityNumber, final VariableScope scope) {
        // Matches only in the common "task" scene; any exception is logged as an old-format
        // definition and the input string is returned unchanged.
        try {
            logger.debug(String.format("从单据流程属性中找满足条件的单据主题：%s %s", entityNumber, subjectStr));
            return matchSubjectDef(subjectStr, scope, COMMONTASKSCENE);
        } catch (Exception e) {
            logger.warn(String.format("编码为[%s]的单据上的单据主题是旧版的！", entityNumber));
            return subjectStr;
        }
    }

    private static String getMatchSubjectDef(String subjectStr, final String entityNumber, final VariableScope scope,
        String taskScene) {
        // Tries the requested scene first and falls back to the "task" scene unless
        // "isonlymatchsamescene" is true. For example, with taskScene "x", no entry marked "x" and
        // the flag unset, the task-scene entry is returned. Empty input and any exception both
        // give null.
        try {
            logger.debug(String.format("从单据流程属性中找满足条件的单据主题：%s %s", entityNumber, subjectStr));
            if (WfUtils.isEmpty(subjectStr)) {
                return null;
            }
            // The flag defaults to false when the transient variable is blank or absent.
            Boolean isOnlyMatchSameScene = StringUtils.isNotBlank(scope.getTransientVariable("isonlymatchsamescene")) ?
                (Boolean) scope.getTransientVariable("isonlymatchsamescene") : false ;
            String subjectDef = matchSubjectDef(subjectStr, scope, taskScene);
            if (isOnlyMatchSameScene || subjectDef != null) {
                return subjectDef;
            } else {
                return matchSubjectDef(subjectStr, scope, COMMONTASKSCENE);
            }
        } catch (Exception e) {
            logger.warn(String.format("编码为[%s]的单据上的单据主题是旧版的！", entityNumber));
            return null;
        }
    }

    private static String matchSubjectDef(String subjectStr, final VariableScope scope, String taskScene) {
        String subjectRuleStr = null;
        JSONObject subjectWithMatchRule = null;
        JSONObject subjectWithOutRule = null;
        // The node id comes from the execution's activity id or the task's definition key; any
        // other scope type gives null.
        String activityId = getNodeNumber(scope);
        // json中的subjectStr是需要服务端计算的主题，不同于流程属性的主题
        JSONObject jsonObject = JSONObject.parseObject(subjectStr);
        // 规范 JSONArray 与 JSONObject 的数据处理
        JSONArray subjectJson = getSubjectJson(jsonObject);
        Boolean subjectForPC = jsonObject.getBoolean("subjectForPC");
        String keyType;
        // 计算具有主题规则表达式的逻辑
        if (subjectForPC != null && subjectForPC) {
            keyType = "billSubjectPc";
        } else {
            keyType = "billSubjectMobil";
        }
        // The condition key combines the node id with the PC or mobile key type, so conditions are
        // evaluated per node and per device.
        String key = ConditionUtil.getConInstKey(activityId, keyType);
        for (Object subjectObject : subjectJson) { // 循环的每一个元素就是一个主题定义
            JSONObject subject = (JSONObject)subjectObject;
            // Entries without a scene count as the common "task" scene.
            String scene = StringUtils.isNotBlank(subject.getString("scene")) ? subject.getString("scene")
                : COMMONTASKSCENE;
            if (!taskScene.equals(scene)) {
                continue;
            }
            subjectRuleStr = subject.getString("rule");
            // Only the first entry without a rule is kept as the fallback; later rule-less entries
            // are ignored.
            if (!WfUtils.isNotEmpty(subjectRuleStr)) { // 触发规则为空时，记录第一个无规则的主题
                if (subjectWithOutRule == null) {
                    subjectWithOutRule = subject;
                }
                continue;
            }
            // A rule holds either an "expression" or a "plugin", plus a "showtext" object mapping
            // language to display text that is logged before evaluation.
            JSONObject ruleObject = JSON.parseObject(subjectRuleStr);
            String rule = ruleObject.getString("expression");
            if (WfUtils.isEmpty(rule)) {
                rule = ruleObject.getString("plugin");
            }
            JSONObject showText = ruleObject.getJSONObject("showtext");
            Map<String, String> map = showText.toJavaObject(new TypeReference<Map<String, String>>() {});
            LocaleString localeString = LocaleString.fromMap(map);
            ConditionType.logOpDesc(localeString.toString());
            // The first entry whose condition is true wins and ends the loop, even if a rule-less
            // entry came earlier. For [A no rule, B false, C true] the result is C; if C were also
            // false it would be A.
            boolean hasTrueCondition = ConditionUtil.hasTrueCondition(rule, scope, key);
            if (hasTrueCondition) {
                subjectWithMatchRule = subject;
                break;
            } else {
                logger.debug("没有找到有条件并且条件为真的单据主题内容！");
            }
        }
        String subjectDef = null;
        if (subjectWithMatchRule != null) {
            // The result is the entry's "customSubject" value, which is null if the entry lacks
            // that key.
            subjectDef = subjectWithMatchRule.getString("customSubject");
        } else {
            if (subjectWithOutRule != null) {
                subjectDef = subjectWithOutRule.getString("customSubject");
            }
        }
        return subjectDef;
    }

    /*
     * JSONObject 可以取 JSONArray，但是会异常 JSONObject 无法判断取的属性不存在或者不是 JSONArray
     * 所以只好捕获异常，从而获取到 subjectStr
     */
    private static JSONArray getSubjectJson(JSONObject jsonObject) {
        try {
            return jsonObject.getJSONArray("subjectStr");
        } catch (java.lang.Throwable e) {
            // Example: plain text "Order {x}" becomes [{"customSubject":"Order {x}"}]. A missing
            // or non-string value, or a blank string, gives an empty array, which makes
            // matchSubjectDef return null.
            Object subjectStr = jsonObject.get("subjectStr");
            if (!(subjectStr instanceof String)) {
                return new JSONArray();
            }
            if (StringUtils.isBlank(subjectStr)) {
                return new JSONArray();
            }
            String subject = (String)subjectStr;
            JSONObject subjectObj = new JSONObject();
            subjectObj.put("customSubject", subject);
            JSONArray result = new JSONArray();
            result.add(subjectObj);
            return result;
        }
    }

    private static String getNodeNumber(VariableScope scope) {
        String activityId = null;
        if (scope instanceof ExecutionEntity) {
            activityId = ((ExecutionEntity)scope).getActivityId();
        } else if (scope instanceof TaskEntity) {
            activityId = ((TaskEntity)scope).getTaskDefinitionKey();
        }
        return activityId;
    }

    /**
     * 获取主题信息，考虑AP的情况
     * 
     * @param businessKey
     *            流程实例对应的单据ID
     * @param entityNumber
     *            流程实例对应的单据编码
     * @param subjectDef
     *            单据主题定义
     * @param scope
     *            Scope
     * @param lang
     *            语言
     * @return 单据主题
     */
    public static String getSubjectValue(String businessKey, String entityNumber, final String subjectDef,
        VariableScope scope, final String lang) {

        // Evaluates one language's definition against the business object identified by
        // businessKey and entityNumber.
        logger.debug(String.format("开始计算 %s 单据 %s 在 %s 下的单据主题！ %s", entityNumber, businessKey, lang, subjectDef));
        String subject = "";
        try {
            DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
            // If the business object is not found, the result is an empty string and no evaluation
            // takes place.
            if (dynObj == null) {
                return subject;
            }

            // 设置语言上下文
            scope.setTransientVariable("lang", lang);

            // 判断是否配置了AP，是则执行AP，否则使用原机制（兼容老版本数据）
            if (ExternalInterfaceUtil.isValidValue(subjectDef)) {
                // For a task scope, the external interface receives the task's execution rather
                // than the task itself.
                if (scope instanceof TaskEntity) {
                    subject = (String)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.BILLSUBJECT, subjectDef,
                        ((TaskEntity)scope).getExecution(), lang);
                } else {
                    subject = (String)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.BILLSUBJECT, subjectDef,
                        scope, lang);
                }
            } else {
                // The last contentParser argument follows the configured currency-format switch.
                if (!WfConfigurationUtil.isCurrencyFormat()) {
                    subject = ExpressionCalculatorUtil.contentParser(subjectDef, dynObj, scope, false);
                } else {
                    subject = ExpressionCalculatorUtil.contentParser(subjectDef, dynObj, scope, true);
                }
            }

            // Subjects are capped at 2000 characters; for example, a 2500-character result keeps
            // its first 2000.
            if (subject.length() > 2000) {
                subject = subject.substring(0, 2000);
            }
        } catch (Exception e) {
            // Any failure is only logged, and the method returns whatever subject held at that
            // point, initially "".
            logger.warn(WfUtils.getExceptionStacktrace(e));
        } finally {
            // Runs on every path, including the early return, so the "lang" value set for this
            // call does not carry into later evaluations on the same scope.
            scope.removeTransientVariable("lang");
        }
        return subject;
    }

    /**
     * 获取主题信息，考虑AP的情况
     * 
     * @param businessKey
     *            流程实例对应的单据ID
     * @param entityNumber
     *            单据编码
     * @param scope
     *            Scope
     * @param dataManager
     *            dataManager
     * @param subjectForPC
     *            扩展的PC或者移动端主题
     * @return 单据主题
     */
    public static ILocaleString getSubjectValue(String businessKey, String entityNumber, VariableScope scope,
        BillSubjectModelEntityManager dataManager, Boolean subjectForPC) {
        ILocaleString ret = new LocaleString();
        // Each language's definition is evaluated separately, and each evaluation sets and then
        // clears "lang" on the scope. The result maps language name to computed subject.
        ILocaleString subject = getSubjectDef(dataManager, entityNumber, scope, subjectForPC);
        if (subject != null) {
            Lang[] langs = WfUtils.getSupportLangs();
            for (Lang lang : langs) {
                String lName = lang.name();
                String value = WfUtils.getEmptyStringValue(subject, lName);
                ret.put(lName, getSubjectValue(businessKey, entityNumber, value, scope, lName));
            }
        } else {
            logger.debug(String.format("%s %s 的单据主题为空！", entityNumber, subjectForPC));
        }
        return ret;
    }
}
