/*
 * Builds and resolves the tree of properties that workflow condition expressions can reference:
 * business-entity fields under "model", process macros and variables under "proc", event
 * parameters under "event", plus configured functions. getDefaultProps creates the roots and
 * stores the whole process macro map as JSON in the form's page cache. getNextProps then expands
 * one node at a time, reading that cache for process nodes, entity metadata via getModelProps for
 * model nodes, and the event configuration for event nodes. getPropByExpression walks the same
 * expansion backwards, consuming a dotted expression segment by segment. Table rows are cached per
 * command context when one is active, and functions are cached per language.
 */
package kd.bos.workflow.engine.rule.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bec.engine.EventConstants;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EventParam;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Parameter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.calculator.CalculatorConstants;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.rule.expression.property.ExpressionPropCache;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.expression.property.ExtExpressionRow;
import kd.bos.workflow.engine.rule.expression.property.ModelExpressionProp;
import kd.bos.workflow.engine.rule.expression.property.ProcessMarcoExpressionProp;
import kd.bos.workflow.engine.rule.util.filter.PropertyFilter;
import kd.bos.workflow.engine.rule.util.filter.PropertyFilterFactory;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.relservice.BusinessObjectQueryHelper;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class ExpressionPropUtils {
    /**
     * Attribute name under which the current command context may hold an ExpressionPropCache.
     * getCachedData and addCachedData use the cache only when the attribute holds that type;
     * otherwise every lookup goes to the database.
     */
    public static final String PROPSCACHEKEY = "propsCache";

    /**
     * Page-cache key for the JSON form of the whole process macro map. getDefaultProps writes it,
     * and getNextProps and the plugin overload of getPropByExpression read it back as nested maps.
     * Properties rebuilt from it therefore pass through setPropValueFromMap instead of being the
     * original objects.
     */
    public static final String PROCMACROPROPS = "procMacroProps";

    private static Log logger = LogFactory.getLog(ExpressionPropUtils.class);

    /**
     * Key of the params map given to getDefaultProps and getPropByExpression. The same text is
     * also the column alias read from function rows and the map key read back in
     * setPropValueFromMap.
     */
    public static final String ENTITYNUMBER = "entityNumber";

    public static final String BPMNMODEL = "bpmnModel";

    public static final String RULETYPE = "ruleType";

    public static final String ACTIVITYID = "activityId";

    /**
     * Page-cache flag. Any non-empty value leaves fork-result entries out, both in the row filter
     * of getProcMacroProp and in the template expansion of matchSpecialProp.
     */
    public static final String FROMSUBJECTMODELANDAPP = "fromSubjectModelAndApp";

    public static final String PROC = "proc";

    public static final String MODEL = "model";

    public static final String ISVAL = "isVal";

    /**
     * Page-cache key holding an entry path such as "model.entryentity". When it is set,
     * getModelProps keeps only entry fields under exactly that path and drops multi-basedata
     * fields.
     */
    public static final String LEFTENTRYPATH = "leftEntryPath";

    /**
     * Page-cache key naming the PropertyFilter to apply at the end of getNextProps. A
     * comma-separated value applies several filters and merges their results.
     */
    public static final String FILTER = "filter";

    public static final String DATE = "date";

    public static final String DATETIME = "datetime";

    public static final String F7 = "F7";

    /**
     * Page-cache key with the entity number being picked. getNextProps gives no children to a node
     * of that entity and appends the number to the filter name.
     */
    public static final String F7NUMBER = "F7number";

    public static final String FILTERF7 = "filterF7";

    public static final String NUMBER = "number";

    public static final String LONG = "long";

    public static final String INT = "int";

    public static final String INTEGER = "Integer";

    public static final String DOUBLE = "double";

    public static final String STRING = "string";

    public static final String TEXT = "text";

    public static final String EVENTNUMBER = "eventnumber";

    public static final String EVENT = "event";

    public static final String DEFAULT = "default";

    /**
     * Page-cache flag. Any non-empty value hides the lastAssigneeAndComment row in
     * getProcMacroProp.
     */
    public static final String HIDELASTASSIGNEEANDCOMMENTFLAG = "hideLastAssigneeAndCommentFlag";

    /**
     * Numbers of grouping nodes in the process tree. When getNextProps expands one of these, the
     * children keep no composed full name; children of any other node get the parent's full name,
     * or its name, as a prefix.
     */
    private static final Set<String> virtualNodeNumberSet = new HashSet<>();

    /**
     * Function definitions cached per request language and keyed by function number. The map is
     * read and filled only inside the synchronized getFunctionProps, and entries are only ever
     * added.
     */
    private static final Map<String, Map<String, ExpressionProperty>> localeFunctionProps =
            new HashMap<>();

    /**
     * Template numbers stored in wf_expressionext rows. A row whose number contains "${" is
     * expanded by matchSpecialProp into one entry per matching process macro. The placeholder is
     * replaced by the concrete macro name in both the expression and the structure number.
     */
    private static final String MACRO_EXECUTERESULT = "${nodeId}ExecuteResult";

    private static final String MACRO_EXECUTIONTYPE = "${nodeId}ExecutionType";

    private static final String MACRO_EVENTPARAM = "${nodeId}EventParams";

    private static final String MACRO_EVENT = "${nodeId}Event";

    private static final String MACRO_FORKRESULT = "${forkId}ForkResult";

    /**
     * Structure-number root of fork-result entries. getNextProps appends a dot to it, giving
     * "proc.forkResult.", and checks keys against that prefix to decide whether the current node
     * id narrows the match.
     */
    private static final String MACRO_FORKRESULTPATH = "proc.forkResult";

    private static final String MACRO_AUDITNUMBER = "${nodeId}AuditNumber";

    private static final String MACRO_NODENAME = "${nodeId}NodeName";

    private static final String MACRO_COMMENT = "${nodeId}Comment";

    private static final String MACRO_ASSIGNEE = "${nodeId}Assignee";

    private static final String MACRO_BILL = "${nodeId}Bill";

    public static final String NODEID = "nodeId";

    /**
     * Joins two parts with a dot. For example, ("proc.forkResult", "") gives "proc.forkResult."
     * and ("filterF7", "bos_user") gives "filterF7.bos_user".
     */
    private static final String STRINGFORMAT = "%s.%s";

    private static final String CURRENTPARTICIPANT = "currentParticipant";

    private static final String MACRO_CURRENTBILLTARGETBILLTYPE = "currentBillTargetBillType";

    private static final String EXPRESSIONPROPUTILS_6 = "ExpressionPropUtils_6";

    private static final String EXPRESSIONPROPUTILS_24 = "ExpressionPropUtils_24";

    private static final String AUDITNUMBER = "AuditNumber";

    private static final String COMPARETYPE = "comparetype";

    private static final String VALUETYPE = "valuetype";

    private static final String ORDERNUMBER = "orderNumber";

    private static final String HASQUOTES = "hasquotes";

    private static final String GROUPID = "groupid";

    private static final String DESCRIPTION = "description";

    private static final String STRUCTURENUMBER = "structurenumber";

    private static final String FNAME = "fname";

    private static final String FDESCRIPTION = "fdescription";

    private static final String SELECT = "SELECT ";

    private static final String SQL_NUMBER = "a.fnumber number,";

    private static final String SQL_CONTROLTYPE = "a.fcontroltype controltype,";

    private static final String SQL_COMPARETYPE = "a.fcomparetype comparetype,";

    private static final String SQL_HASQUOTES = "a.fhasquotes hasquotes,";

    private static final String SQL_VALUETYPE = "a.fvaluetype valuetype,";

    private static final String SQL_ORDERNUMBER = "a.forder orderNumber,";

    private static final String SQL_GROUPID = "a.fgroupid groupid,";

    private static final String FROM = "FROM ";

    private static final String SQL_TABLE_A = "t_wf_expressionext a ";

    /**
     * Joins the localized name rows for one locale. Its placeholder is the first bind parameter,
     * so every query built with it passes the request language first.
     */
    private static final String SQL_LEFTJION =
            "LEFT JOIN t_wf_expressionext_l b ON a.FID = b.FID and b.FLOCALEID = ? ";

    private static final String WHERE = "WHERE ";

    /**
     * Label passed to DB.queryDataSet for every query in this class; all of them are routed to the
     * workflow database.
     */
    private static final String QUERYEXECUTIONINFO =
            "ApprovalRecord.t_wf_execution.queryExecutionInfo";

    private static final String CONTROLTYPE = "controltype";

    private static final String FORDER = "forder";

    private static final String EXPRESSIONTEMPLATE = "expressiontemplate";

    private static final String BOS_USER = "bos_user";

    private static final String VALUEENTITYNUMBER = "valueentitynumber";

    private static final String DELEGATIONSTATE = "delegationstate";

    /**
     * Number of a macro row that getProcMacroProp can hide. It also ends with "Comment", which is
     * why the Comment expansion in matchSpecialProp excludes it by name.
     */
    private static final String LASTASSIGNEEANDCOMMENT = "lastAssigneeAndComment";

    static {
        // Grouping numbers for virtualNodeNumberSet. Most of them also appear as row numbers that
        // getProcMacroProp hides in the "partRelation" participant scene.
        virtualNodeNumberSet.add(PROC);
        virtualNodeNumberSet.add("user");
        virtualNodeNumberSet.add("auditNumber");
        virtualNodeNumberSet.add("nodeName");
        virtualNodeNumberSet.add("executeResult");
        virtualNodeNumberSet.add("executionType");
        virtualNodeNumberSet.add("forkResult");
        virtualNodeNumberSet.add("variable");
        virtualNodeNumberSet.add("other");
    }

    /**
     * Returns up to three root nodes in this order: the entity root "model" when an entity number
     * is given, the process root when both a BPMN model and a rule type are given, and the event
     * root when the rule type is "EventConfig". The process branch needs a non-null plugin,
     * because it stores the macro map in the page cache for later getNextProps calls. The event
     * branch needs an EVENTNUMBER entry, since its value is read with toString.
     */
    public static List<ExpressionProperty> getDefaultProps(Map<String, Object> params,
            AbstractFormPlugin plugin) {
        List<ExpressionProperty> props = new ArrayList<>();
        if (WfUtils.isNotEmptyString(params.get(ENTITYNUMBER))) {
            // 表结构
            ExpressionProperty modelProp = new ModelExpressionProp();
            String entityNumber = params.get(ENTITYNUMBER).toString();
            modelProp.setNumber(MODEL);
            // The entity's localized name becomes the root's display name. The entity number goes
            // into param, which getModelProps later reads to load the fields.
            EntityMetadata metadata =
                    (EntityMetadata) MetadataDao.readMeta(
                            MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity),
                            MetaCategory.Entity);
            modelProp.setName(metadata.getName().getLocaleValue());
            modelProp.setParseType(MODEL);
            modelProp.setPath(MODEL);
            modelProp.setExpression(MODEL);
            modelProp.setParam(params.get(ENTITYNUMBER).toString());
            props.add(modelProp);
        }
        // 流程
        if (WfUtils.isNotEmptyString(params.get(BPMNMODEL))
                && WfUtils.isNotEmptyString(params.get(RULETYPE))) {
            String json = params.get(BPMNMODEL).toString();
            Process process = ProcessDefinitionUtil.getBpmnModel(json).getMainProcess();
            Map<String, ExpressionProperty> marcoProps =
                    getProcMacroProp(process, params.get(RULETYPE).toString(), plugin);
            // The whole macro map is serialized into the page cache, not only the root. This lets
            // getNextProps list any level of the process tree later without rebuilding it from the
            // database.
            plugin.getPageCache().put(PROCMACROPROPS, SerializationUtils.toJsonString(marcoProps));
            // Only the entry keyed "proc" is returned as the root. Its children are found later by
            // structure-number prefix in the cached map.
            props.add(marcoProps.get(PROC));
        }
        // 事件
        if ("EventConfig".equals(params.get(RULETYPE))) {
            // Event root: param carries the event number, which getNextProps passes to
            // getEventArgProp to list the event's configured parameters.
            ExpressionProperty modelProp = new ExpressionProperty();
            modelProp.setNumber(EVENT);
            modelProp
                    .setName(
                            ResManager.loadKDString("事件参数", EXPRESSIONPROPUTILS_24, "bos-wf-engine",
                                    new Object[0]));
            modelProp
                    .setFullName(
                            ResManager.loadKDString("事件参数", EXPRESSIONPROPUTILS_24, "bos-wf-engine",
                                    new Object[0]));
            modelProp.setParseType(EVENT);
            modelProp.setPath(EVENT);
            modelProp.setExpression(EVENT);
            modelProp.setPrefix(EVENT);
            modelProp.setParam(params.get(EVENTNUMBER).toString());
            props.add(modelProp);
        }
        return props;
    }

    /**
     * Lists the direct children of one node for the expression picker and then narrows them with a
     * PropertyFilter. Process nodes come from the cached macro JSON, entity nodes from metadata
     * via getModelProps, and event nodes from the event configuration. A null plugin, as
     * getPropByExpression passes, skips the page-cache checks and uses the default filter. A null
     * prop gives an empty list, and curNodeId matters only for fork-result children.
     */
    public static List<ExpressionProperty> getNextProps(ExpressionProperty prop,
            AbstractFormPlugin plugin, String curNodeId) {
        List<ExpressionProperty> props = new ArrayList<>(0);
        if (prop == null) {
            return props;
        }
        if (plugin != null) {
            // A node whose entity equals the entity currently being picked in the F7 filter gets
            // no children, so expansion stops there.
            String filterEntityNumber = plugin.getPageCache().get(F7NUMBER);
            if (WfUtils.isNotEmpty(filterEntityNumber)
                    && filterEntityNumber.equals(prop.getEntityNumber())) {
                return props;
            }
        }
        if (plugin != null && PROC.equals(prop.getParseType())) {
            Map<String, Map<String, Object>> propsMap =
                    (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(plugin
                            .getPageCache().get(PROCMACROPROPS), Map.class);
            // Children are the map keys one level below the node's structure number. For structure
            // number "proc.user", key "proc.user.initiator" leaves "initiator" after the prefix
            // and is kept. Key "proc.user.initiator.name" leaves "initiator.name", which holds a
            // dot, and is skipped.
            String structurenumber = prop.getStructurenumber();
            Set<String> nextPropNums = new HashSet<>(propsMap.size());
            String forkPatchPrex = String.format(STRINGFORMAT, MACRO_FORKRESULTPATH, "");
            for (Map.Entry<String, Map<String, Object>> entry : propsMap.entrySet()) {
                String key = entry.getKey();
                StringBuilder regex = new StringBuilder();
                regex.append(structurenumber).append(".");
                // For fork-result keys, the required prefix becomes the node's structure number, a
                // dot and the current node id. Such a key is kept only if it continues with that
                // id; without a node id, every fork-result entry one level down is listed.
                if (key.startsWith(forkPatchPrex) && WfUtils.isNotEmpty(curNodeId)) {
                    regex.append(curNodeId);
                }
                if (key.startsWith(regex.toString())
                        && !key.split(regex.toString())[1].contains(".")) {
                    Map<String, Object> t = entry.getValue();
                    ProcessMarcoExpressionProp p = new ProcessMarcoExpressionProp();
                    // The target-bill-type entry is not offered as a child here.
                    if (MACRO_CURRENTBILLTARGETBILLTYPE.equalsIgnoreCase(getVal(t.get(NUMBER)))) {
                        continue;
                    }
                    setPropValueFromMap(p, t);
                    // Children of a grouping node keep the full name from the map. Children of any
                    // other node get the parent's full name, or its name when that is empty,
                    // joined with a dot; for example, "A" and "B" give "A.B".
                    if (!virtualNodeNumberSet.contains(prop.getNumber())) {
                        if (WfUtils.isEmpty(prop.getFullName())) {
                            p.setFullName(prop.getName() + "." + p.getName());
                        }
                        else {
                            p.setFullName(prop.getFullName() + "." + p.getName());
                        }
                    }
                    props.add(p);
                    // Expressions are recorded so that the extension properties added next cannot
                    // repeat a child already listed.
                    nextPropNums.add(p.getExpression());
                }
            }
            // Adds the children that lie behind the macro, such as entity fields or event
            // parameters. Set.add returns false for an expression already seen, so duplicates are
            // skipped.
            List<ExpressionProperty> extps = extProcMarcoProps(prop, plugin);
            for (ExpressionProperty e : extps) {
                String expression = e.getExpression();
                if (nextPropNums.add(expression)) {
                    props.add(e);
                }
            }
            // Sorts ascending by order, treating a missing order as 0, so map children and
            // extension children interleave by their configured order.
            props.sort(new Comparator<ExpressionProperty>() {

                public int compare(ExpressionProperty o1, ExpressionProperty o2) {
                    int i = o1.getOrder() == null ? 0 : o1.getOrder();
                    int j = o2.getOrder() == null ? 0 : o2.getOrder();
                    return i - j;
                }
            });
        }
        else if (MODEL.equals(prop.getParseType())) {
            // Without a plugin there is no entry-path restriction, so all entry fields within the
            // nesting limits of getModelProps are listed.
            if (plugin == null) {
                props.addAll(getModelProps(prop, ""));
            }
            else {
                String leftPropEntryPath = WfUtils.isEmpty(plugin.getPageCache().get(LEFTENTRYPATH))
                            ? ""
                            : plugin.getPageCache()
                                    .get(LEFTENTRYPATH);
                props.addAll(getModelProps(prop, leftPropEntryPath));
            }
        }
        // 事件参数
        else if (EVENT.equals(prop.getParseType())) {
            getEventArgProp(prop, props, prop.getParam(), plugin);
        }
        // Filter resolution works in three ways. A comma-separated page-cache value applies each
        // named filter and returns the union. Otherwise the name is the cached filter, suffixed
        // with the picked entity when F7number is set, and an empty name falls back to the default
        // filter.
        String filter = DEFAULT;
        PropertyFilterFactory factory = new PropertyFilterFactory();
        if (plugin != null) {
            String tmp = plugin.getPageCache().get(FILTER);
            String filterNumber = plugin.getPageCache().get(F7NUMBER);
            if (WfUtils.isNotEmpty(tmp) && tmp.contains(",")) {
                String[] filters = tmp.split(",");
                // A LinkedHashSet keeps first-seen order across the filters and drops entries that
                // ExpressionProperty treats as equal.
                Set<ExpressionProperty> propertys = new LinkedHashSet<>(props.size());
                for (String filterEle : filters) {
                    PropertyFilter propertyFilter = factory.getPropertyFilter(filterEle);
                    propertys.addAll(propertyFilter.propFilter(props));
                }
                return new ArrayList<>(propertys);
            }
            if (WfUtils.isNotEmpty(filterNumber)) {
                filter = String.format(STRINGFORMAT, tmp, filterNumber);
            }
            else {
                filter = tmp;
            }
        }
        PropertyFilter propertyFilter =
                factory.getPropertyFilter(WfUtils.isEmpty(filter) ? DEFAULT : filter);
        return propertyFilter.propFilter(props);
    }

    /**
     * Lists the children that lie behind a process macro rather than in the macro map. These are
     * event parameters when the node is of type event with an event number, otherwise the fields
     * and extension properties of the entity in the node's param. For the entity case it sets the
     * node's multiPropKey to 0 for four-segment "proc.user.x.y" structure numbers and to 1
     * otherwise. getModelProps copies that key onto the children and uses it to limit entry
     * nesting, and the node's key is reset to 0 afterwards.
     */
    private static List<ExpressionProperty> extProcMarcoProps(ExpressionProperty prop,
            AbstractFormPlugin plugin) {
        List<ExpressionProperty> props = new ArrayList<>();
        // 事件参数
        if (EVENT.equals(prop.getType()) && WfUtils.isNotEmpty(prop.getParam())) {
            // The plugin is passed as null, so getEventArgProp does not consult the parent view.
            getEventArgProp(prop, props, prop.getParam(), null);
        }
        else {
            String leftPropEntryPath =
                    (plugin == null || WfUtils.isEmpty(plugin.getPageCache().get(LEFTENTRYPATH)))
                            ? ""
                            : plugin.getPageCache().get(LEFTENTRYPATH);
            String structureNumber = prop.getStructurenumber();
            if (WfUtils.isNotEmpty(structureNumber) && structureNumber.startsWith("proc.user.")
                    && (structureNumber.split("\\.").length == 4)) {
                prop.setMultiPropKey(0);
            }
            else {
                prop.setMultiPropKey(1);
            }
            // getModelProps returns an empty list when the param is empty or "event", so a macro
            // without an entity yields no extension children.
            props.addAll(getModelProps(prop, leftPropEntryPath));
            // 还原值
            prop.setMultiPropKey(0);
            props.sort(new Comparator<ExpressionProperty>() {

                public int compare(ExpressionProperty o1, ExpressionProperty o2) {
                    int i = o1.getOrder() == null ? 0 : o1.getOrder();
                    int j = o2.getOrder() == null ? 0 : o2.getOrder();
                    return i - j;
                }
            });
        }
        return props;
    }

    /**
     * Resolves a stored expression string back to the property that produced it, choosing a branch
     * by prefix. "model." walks entity fields, "proc." or "currentParticipant" searches the
     * process macro map, and "event." walks event parameters. A call of the form f(...) resolves
     * the function and its argument recursively, and anything else is looked up as a process
     * variable. Unresolvable expressions raise KDException with the condition-parse error code; a
     * call with an empty argument and an unknown function number returns null instead.
     */
    public static ExpressionProperty getPropByExpression(String expression, EntityMetadata metadata,
            Process process, Map<String, Object> params) {
        ExpressionProperty prop = null;
        if (expression.startsWith("model.")) {
            // The model branch needs both the entity metadata, for the root's display name, and
            // ENTITYNUMBER, which becomes the root's param.
            if (metadata == null || !WfUtils.isNotEmptyString(params.get(ENTITYNUMBER))) {
                throw new KDException(WFErrorCode.conditionParseError(),
                        ResManager.loadKDString("参数（ENTITYNUMBER）为空，不能解析，请检查。",
                                "ExpressionPropUtils_5", "bos-wf-engine", new Object[0]));
            }
            ExpressionProperty modelProp = new ModelExpressionProp();
            modelProp.setNumber(MODEL);
            modelProp.setName(metadata.getName().getLocaleValue());
            modelProp.setParseType(MODEL);
            modelProp.setPath(MODEL);
            modelProp.setExpression(MODEL);
            modelProp.setParam(String.valueOf(params.get(ENTITYNUMBER)));
            // A trailing ".id" is dropped first, then the six characters of "model." are cut. For
            // example, "model.org.id" leaves "org" and "model.billno" leaves "billno".
            if (expression.endsWith(".id")) {
                expression = expression.substring(0, expression.length() - 3);
            }
            expression = expression.substring(6);
            prop = modelProp;
            // Each pass expands the current node with getNextProps (no plugin, default filter) and
            // consumes the child number that prefixes the rest, plus the following dot. It then
            // descends into that child until nothing is left. For example, "entryentity.qty"
            // matches an entry child numbered "entryentity.qty" in one pass and leaves an empty
            // string.
            while (expression.length() > 0) {
                List<ExpressionProperty> props = getNextProps(prop, null, null);
                // Longest numbers are tried first, so a child whose number is a prefix of another,
                // such as "org" against "orgname", cannot capture the longer one.
                Collections.sort(props, new Comparator<ExpressionProperty>() {

                    public int compare(ExpressionProperty p1, ExpressionProperty p2) {
                        if (p1.getNumber().length() == p2.getNumber().length()) {
                            return 0;
                        }
                        else if (p1.getNumber().length() < p2.getNumber().length()) {
                            return 1;
                        }
                        else {
                            return -1;
                        }
                    }
                });
                // An empty child list while text remains means the current node cannot be expanded
                // further; this is reported with the current node's number.
                if (props.isEmpty()) {
                    String info = String
                            .format(ResManager
                                    .loadKDString("getPropByExpression解析number为“%s”的属性时出错，请检查。",
                                            "ExpressionPropUtils_3", "bos-wf-engine", new Object[0]),
                                    prop.getNumber());
                    throw new KDException(WFErrorCode.conditionParseError(), info);
                }
                boolean hasProperty = false;
                for (ExpressionProperty i : props) {
                    String num = i.getNumber();
                    if (WfUtils.isNotEmpty(num) && expression.startsWith(num)) {
                        hasProperty = true;
                        prop = i;
                        expression = expression.substring(num.length());
                        if (!expression.isEmpty()) {
                            expression = expression.substring(1);
                        }
                        break;
                    }
                }
                if (!hasProperty) {
                    String info = String.format(
                            ResManager.loadKDString("解析不到number为“%s”的属性。",
                                    "ExpressionPropUtils_1", "bos-wf-engine", new Object[0]),
                            expression);
                    throw new KDException(WFErrorCode.conditionParseError(), info);
                }
            }
        }
        // 系统参数
        else if (expression.startsWith("proc.") || expression.startsWith(CURRENTPARTICIPANT)) {
            if (process == null || !WfUtils.isNotEmptyString(params.get(RULETYPE))) {
                throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString(
                        "参数（BPMNMODEL，RULETYPE）为空，不能解析。", "ExpressionPropUtils_8",
                        "bos-wf-engine", new Object[0]));
            }
            Map<String, ExpressionProperty> marcoProps = null;
            // A caller resolving many expressions can pass a prepared macro map under "procMacro".
            // Otherwise the map is rebuilt here with no plugin, which costs a table read (or cache
            // hit) and a scan of the process macros.
            if (params.containsKey("procMacro")) {
                marcoProps = (Map<String, ExpressionProperty>) params.get("procMacro");
            }
            else {
                marcoProps = getProcMacroProp(process, params.get(RULETYPE).toString(), null);
            }
            // Finds the longest prefix of the expression that equals some macro's expression,
            // cutting one ".segment" per pass for at most 20 passes. Example: for "a.b.c.d" with
            // only "a.b" known, the passes try "a.b.c.d" and "a.b.c", then match "a.b". index then
            // holds the position of the dot before "c", so the remainder is "c.d".
            String tmp = expression;
            ExpressionProperty tmpProp = null;
            int i = 0, index = 0;
            while (tmpProp == null && i < 20) {
                i++;
                for (ExpressionProperty p : marcoProps.values()) {
                    if (tmp.equals(p.getExpression())) {
                        tmpProp = p;
                        break;
                    }
                }
                if (tmpProp == null) {
                    index = tmp.lastIndexOf(".");
                    if (index == -1) {
                        break;
                    }
                    tmp = tmp.substring(0, index);
                }
            }
            // 只匹配到前缀时，继续按扩展属性逐层解析
            if (tmpProp != null && index > 0) {
                // 提取扩展expression
                String extStr = expression.substring(index + 1);
                // index stays 0 when the first pass matched the whole expression, so only partial
                // matches reach this block. It resolves the remainder among the macro's extension
                // children with the same longest-number-first matching.
                tmpProp.setMultiPropKey(1);
                List<ExpressionProperty> props = extProcMarcoProps(tmpProp, null);
                Collections.sort(props, new Comparator<ExpressionProperty>() {

                    public int compare(ExpressionProperty p1, ExpressionProperty p2) {
                        if (p1.getNumber().length() == p2.getNumber().length()) {
                            return 0;
                        }
                        else if (p1.getNumber().length() < p2.getNumber().length()) {
                            return 1;
                        }
                        else {
                            return -1;
                        }
                    }
                });
                // The loop stops at a remainder of one character or less, or at a bare "id", which
                // is accepted as naming the matched property itself. It also stops when the
                // counter i, shared with the prefix search, reaches 20.
                while (extStr.length() > 1 && i < 20 && !"id".equals(extStr)) {
                    i++;
                    boolean find = false;
                    for (ExpressionProperty p : props) {
                        if (extStr.startsWith(p.getNumber())) {
                            tmpProp = p;
                            extStr = extStr.substring(p.getNumber().length());
                            if (!extStr.isEmpty()) {
                                extStr = extStr.substring(1);
                            }
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        throw new KDException(
                                WFErrorCode.conditionParseError(),
                                String.format(
                                        ResManager
                                                .loadKDString(
                                                        "找不到expression为：%1$s的ExpressionProperty",
                                                        EXPRESSIONPROPUTILS_6, "bos-wf-engine", new Object[0]),
                                        expression));
                    }
                    // When more text remains and the matched child names an entity in its param,
                    // the candidate list is replaced by that entity's fields, so the next pass
                    // descends one level.
                    if (WfUtils.isNotEmpty(extStr) && WfUtils.isNotEmpty(tmpProp.getParam())) {
                        props = getModelProps(tmpProp, "");
                    }
                }
            }
            prop = tmpProp;
            if (prop == null) {
                throw new KDException(
                        WFErrorCode.conditionParseError(),
                        String.format(
                                ResManager.loadKDString("找不到expression为：%1$s的ExpressionProperty",
                                        EXPRESSIONPROPUTILS_6, "bos-wf-engine", new Object[0]),
                                expression));
            }
            // 校验流程节点编码是否存在
            Object validateFlag = params.get("validateFlag");
            // An optional check, enabled by a true "validateFlag", confirms that the node ids
            // encoded in a macro number exist in the process. It runs only for numbers containing
            // the process number, and the known macro suffixes are stripped one after another. For
            // example, with process number "P1", "P1_T1AuditNumber" becomes "P1_T1", which must be
            // among the flow element ids.
            if (null != validateFlag && (Boolean) validateFlag) {
                Set<String> allFlowElementIds = ValidatorUtil.getAllFlowElementIds(process);
                String numberStr = prop.getNumber();
                String procNumber = process.getNumber();
                if (WfUtils.isNotEmpty(numberStr) && numberStr.indexOf(procNumber) >= 0) {
                    if (numberStr.endsWith("Assignee")) {
                        numberStr = numberStr.substring(0, numberStr.length() - "Assignee".length());
                    }
                    if (numberStr.endsWith(AUDITNUMBER)) {
                        numberStr =
                                numberStr.substring(0, numberStr.length() - AUDITNUMBER.length());
                    }
                    if (numberStr.endsWith("ExecutionType")) {
                        numberStr =
                                numberStr.substring(0, numberStr.length() - "ExecutionType".length());
                    }
                    if (numberStr.endsWith("Comment")) {
                        numberStr = numberStr.substring(0, numberStr.length() - "Comment".length());
                    }
                    if (numberStr.endsWith(CalculatorConstants.FORKRESULT_TYPE)) {
                        numberStr =
                                numberStr.substring(0, numberStr.length() - CalculatorConstants.FORKRESULT_TYPE.length());
                    }
                    if (numberStr.endsWith(CalculatorConstants.MACRO_SUBPROCESSRESULT)) {
                        numberStr = numberStr.substring(0,
                                numberStr.length() - CalculatorConstants.MACRO_SUBPROCESSRESULT.length());
                    }
                    // 以$分隔的多个节点编码逐个校验
                    if (numberStr.contains("$")) {
                        // Fork-result numbers join several ids with "$", and each part is checked
                        // separately. For example, "J$F$T" plus the fork-result suffix yields J, F
                        // and T. The first missing id is reported with the process-number prefix
                        // removed, and if all exist the method falls through to the shared return.
                        String[] taskNumbers = numberStr.split("\\$");
                        for (String s : taskNumbers) {
                            if (allFlowElementIds.contains(s)) {
                                continue;
                            }
                            String missTaskNumber = s.replace(procNumber + "_", "");
                            String info = String.format(
                                    ResManager.loadKDString("找不到节点编码为%s的ExpressionProperty",
                                            "ExpressionPropUtils_25", "bos-wf-engine", new Object[0]),
                                    missTaskNumber);
                            throw new KDException(WFErrorCode.conditionParseError(), info);
                        }
                    }
                    else {
                        // A single id that exists returns at once; a missing one is reported with
                        // the process-number prefix removed.
                        if (allFlowElementIds.contains(numberStr)) {
                            return prop;
                        }
                        String missTaskNumber = numberStr.replace(procNumber + "_", "");
                        String info = String.format(
                                ResManager.loadKDString("找不到节点编码为%s的ExpressionProperty",
                                        "ExpressionPropUtils_25", "bos-wf-engine", new Object[0]),
                                missTaskNumber);
                        throw new KDException(WFErrorCode.conditionParseError(), info);
                    }
                }
            }
        }
        // 事件参数
        else if (expression.startsWith("event.")) {
            // Event expressions mirror the model branch, starting from the event root: ".id" is
            // dropped and "event." (six characters) is cut. The first level lists the event's
            // configured parameters through getNextProps. Parameters that name an entity carry the
            // model parse type and that entity as param, so deeper segments walk its fields.
            if (!WfUtils.isNotEmptyString(params.get(EVENTNUMBER))) {
                throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString(
                        "事件参数（EVENTNUMBER）为空，不能解析，请检查",
                        "ExpressionPropUtils_5_1", "bos-wf-engine", new Object[0]));
            }
            ExpressionProperty modelProp = new ExpressionProperty();
            modelProp.setNumber(EVENT);
            modelProp
                    .setName(
                            ResManager.loadKDString("事件参数", EXPRESSIONPROPUTILS_24, "bos-wf-engine",
                                    new Object[0]));
            modelProp
                    .setFullName(
                            ResManager.loadKDString("事件参数", EXPRESSIONPROPUTILS_24, "bos-wf-engine",
                                    new Object[0]));
            modelProp.setParseType(EVENT);
            modelProp.setPath(EVENT);
            modelProp.setExpression(EVENT);
            modelProp.setParam(String.valueOf(params.get(EVENTNUMBER)));
            if (expression.endsWith(".id")) {
                expression = expression.substring(0, expression.length() - 3);
            }
            expression = expression.substring(6);
            prop = modelProp;
            while (expression.length() > 0) {
                List<ExpressionProperty> props = getNextProps(prop, null, null);
                Collections.sort(props, new Comparator<ExpressionProperty>() {

                    public int compare(ExpressionProperty p1, ExpressionProperty p2) {
                        if (p1.getNumber().length() == p2.getNumber().length()) {
                            return 0;
                        }
                        else if (p1.getNumber().length() < p2.getNumber().length()) {
                            return 1;
                        }
                        else {
                            return -1;
                        }
                    }
                });
                if (props.isEmpty()) {
                    String info = String
                            .format(ResManager
                                    .loadKDString("getPropByExpression解析number为“%s”的属性时出错，请检查。",
                                            "ExpressionPropUtils_3", "bos-wf-engine", new Object[0]),
                                    prop.getNumber());
                    throw new KDException(WFErrorCode.conditionParseError(), info);
                }
                boolean hasProperty = false;
                for (ExpressionProperty i : props) {
                    String num = i.getNumber();
                    if (WfUtils.isNotEmpty(num) && expression.startsWith(num)) {
                        hasProperty = true;
                        prop = i;
                        expression = expression.substring(num.length());
                        if (!expression.isEmpty()) {
                            expression = expression.substring(1);
                        }
                        break;
                    }
                }
                if (!hasProperty) {
                    String info = String.format(
                            ResManager.loadKDString("解析不到number为“%s”的属性。",
                                    "ExpressionPropUtils_1", "bos-wf-engine", new Object[0]),
                            expression);
                    throw new KDException(WFErrorCode.conditionParseError(), info);
                }
            }
        }
        else {
            // 自定义函数
            if (expression.contains("(") && expression.endsWith(")")) {
                // Splitting on "(" gives the function number as the first piece. For example,
                // "f(g(model.amount))" gives "f", "g" and "model.amount))".
                String[] functions = expression.split("\\(");
                List<ExpressionProperty> functionProps = getFunctionProps();
                // Only the outermost function is looked up; a number that matches nothing leaves
                // prop null.
                for (ExpressionProperty t : functionProps) {
                    if (functions[0].equals(t.getNumber())) {
                        prop = WfFunctionConfigUtils.buildFuncExpressionProp(t);
                        break;
                    }
                }
                // Peels one wrapper per piece while the text still starts with that piece plus "("
                // and ends with ")". For "f(g(model.amount))" this yields "g(model.amount)", then
                // "model.amount", and the last piece no longer matches. For "now()" it yields an
                // empty string, so no argument is resolved.
                String withoutFunctionExpression = expression;
                for (int i = 0; i < functions.length; i++) {
                    String function = functions[i];
                    if (withoutFunctionExpression.startsWith(function + "(")
                            && withoutFunctionExpression.endsWith(")")) {
                        // remove function
                        withoutFunctionExpression = withoutFunctionExpression.substring(
                                function.length() + 1, withoutFunctionExpression.length() - 1);
                    }
                }
                // A non-empty argument is resolved recursively, so nested functions recurse once
                // per level. The outer function is then passed the argument through
                // setFuncPropValues. Its name and full name are the function's subject pattern
                // filled with the argument's name and full name.
                if (WfUtils.isNotEmpty(withoutFunctionExpression)) {
                    ExpressionProperty tmp =
                            getPropByExpression(withoutFunctionExpression, metadata, process,
                                    params);
                    if (prop != null) {
                        WfFunctionConfigUtils.setFuncPropValues(prop, tmp);
                        prop.setName(String.format(
                                WfFunctionConfigUtils.getSubjectSuffixByFuncNumber(prop.getNumber()),
                                tmp.getName()));
                        prop.setFullName(String.format(
                                WfFunctionConfigUtils.getSubjectSuffixByFuncNumber(prop.getNumber()),
                                tmp.getFullName()));
                        return prop;
                    }
                    else {
                        throw new KDException(
                                WFErrorCode.conditionParseError(),
                                String.format(
                                        ResManager
                                                .loadKDString(
                                                        "找不到expression为：%1$s的ExpressionProperty",
                                                        EXPRESSIONPROPUTILS_6, "bos-wf-engine", new Object[0]),
                                        expression));
                    }
                }
            }
            else {
                // 流程变量
                Map<String, ExpressionProperty> props = getProcMacroProp(process, "", null);
                // Any other text is treated as a bare variable name and looked up under the
                // structure key "proc.variable.<name>". The map is built with an empty rule type
                // and no plugin, so only rows hidden regardless of the plugin are left out.
                String warpExpression = String.format("proc.variable.%s", expression);
                prop = props.get(warpExpression);
                if (prop == null) {
                    throw new KDException(
                            WFErrorCode.conditionParseError(),
                            String.format(
                                    ResManager.loadKDString("找不到expression为：%1$s的ExpressionProperty",
                                            EXPRESSIONPROPUTILS_6, "bos-wf-engine", new Object[0]),
                                    expression));
                }
            }
        }
        return prop;
    }

    /**
     * Linear scan returning the first property whose number equals the given one, or null. The
     * number must not be null, since equals is called on it.
     */
    public static ExpressionProperty filterPropByNumber(List<ExpressionProperty> props,
            String number) {
        for (ExpressionProperty p : props) {
            if (number.equals(p.getNumber())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Finds a process macro by exact expression in the JSON that getDefaultProps wrote to the page
     * cache and rebuilds it as a new ProcessMarcoExpressionProp. Returns null when no entry
     * matches.
     */
    public static ProcessMarcoExpressionProp getPropByExpression(String expression,
            AbstractFormPlugin plugin) {
        Map<String, Map<String, Object>> propsMap =
                (Map<String, Map<String, Object>>) SerializationUtils
                        .fromJsonString(plugin.getPageCache().get(PROCMACROPROPS), Map.class);
        for (Map<String, Object> t : propsMap.values()) {
            if (expression.equals(t.get("expression"))) {
                ProcessMarcoExpressionProp p = new ProcessMarcoExpressionProp();
                setPropValueFromMap(p, t);
                return p;
            }
        }
        return null;
    }

    /**
     * Copies a property's fields from its deserialized JSON map, turning missing values into empty
     * strings through getVal. multiPropKey is parsed with Integer.parseInt, so the map has to
     * carry it as a number-like value. order defaults to 0 and hasquotes to true when absent, and
     * combo captions are taken for the current request language only.
     */
    private static void setPropValueFromMap(ProcessMarcoExpressionProp p, Map<String, Object> t) {
        p.setName(getVal(t.get("name")));
        p.setNumber(getVal(t.get(NUMBER)));
        p.setParseType(getVal(t.get("parseType")));
        p.setComparetype(getVal(t.get(COMPARETYPE)));
        p.setValuetype(getVal(t.get(VALUETYPE)));
        p.setControlType(getVal(t.get("controlType")));
        p.setParam(getVal(t.get("param")));
        p.setPath(getVal(t.get("path")));
        p.setType(getVal(t.get("type")));
        p.setMultiPropKey(Integer.parseInt(getVal(t.get("multiPropKey"))));
        int order = 0;
        // order and hasquotes are cast directly, so they must have been deserialized as Integer
        // and Boolean.
        if (t.get("order") != null) {
            order = (Integer) t.get("order");
        }
        p.setOrder(order);
        if (t.get(HASQUOTES) != null) {
            p.setHasquotes((Boolean) t.get(HASQUOTES));
        }
        else {
            p.setHasquotes(true);
        }
        p.setPrefix(getVal(t.get("prefix")));
        p.setExpression(getVal(t.get("expression")));
        p.setStructurenumber(getVal(t.get(STRUCTURENUMBER)));
        p.setEntityNumber(getVal(t.get(ENTITYNUMBER)));
        if (t.get("items") != null) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) t.get("items");
            List<ComboItem> items = new ArrayList<>(list.size());
            for (Map<String, Object> i : list) {
                ComboItem item = new ComboItem();
                item.setId(getVal(i.get("id")));
                item.setValue(getVal(i.get("value")));
                if (i.get("caption") != null) {
                    Map<String, String> cap = (Map<String, String>) i.get("caption");
                    // The caption map is keyed by language code, and only the current request
                    // language is read. A map without that key gives null to the LocaleString.
                    String lang = RequestContext.get().getLang().toString();
                    item.setCaption(new LocaleString(cap.get(lang)));
                }
                items.add(item);
            }
            p.setItems(items);
        }
    }

    /**
     * Values that WfUtils.isNullObject reports as null become an empty string; everything else
     * uses toString.
     */
    private static String getVal(Object o) {
        if (WfUtils.isNullObject(o)) {
            return "";
        }
        return o.toString();
    }

    /**
     * Looks up rows for an SQL text plus its bind values in the cache attached to the current
     * command context. Returns null when no command context is active or the attribute is absent
     * or of another type. Callers treat null as a miss and query the database.
     */
    @SuppressWarnings({"unchecked"})
    private static List<ExtExpressionRow> getCachedData(String sql, String[] params) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return null;
        }
        Object value = commandContext.getAttribute(PROPSCACHEKEY);
        if (value instanceof ExpressionPropCache) {
            ExpressionPropCache cache = (ExpressionPropCache) value;
            return cache.getCachedValue(sql, params);
        }
        return null;
    }

    /**
     * Stores freshly queried rows under the same SQL and bind values. It does nothing outside a
     * command context or when no ExpressionPropCache is attached, so there each call repeats the
     * query.
     */
    private static void addCachedData(String sql, String[] params, List<ExtExpressionRow> rows) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return;
        }
        Object value = commandContext.getAttribute(PROPSCACHEKEY);
        if (value instanceof ExpressionPropCache) {
            ExpressionPropCache cache = (ExpressionPropCache) value;
            cache.addCache(sql, params, rows);
        }
    }

    /**
     * Builds the full process macro map, keyed by structure number, from the wf_expressionext rows
     * registered for the entity "process". Plain rows become one property each. Rows whose number
     * holds a "${" template are expanded by matchSpecialProp into one property per matching macro,
     * variable or fork branch of this process. Rows with a value entity number also add that
     * entity's extension properties one level below, and the rule type and plugin decide which
     * rows are hidden.
     */
    public static Map<String, ExpressionProperty> getProcMacroProp(Process process, String type,
            AbstractFormPlugin plugin) {
        boolean flag = false;
        // flag marks the skip, autoApproval and expiresendmsg rule types. For these, the
        // currentParticipant and fork-result rows stay visible unless the form's nodeId parameter
        // names a CallActivity in this process.
        if (ConditionalRuleType.skip.toString().equals(type)
                || ConditionalRuleType.autoApproval.toString().equals(type)
                || "expiresendmsg".equals(type)) {
            flag = true;
        }
        String lang = RequestContext.get().getLang().toString();
        Map<String, ExpressionProperty> marcoProps = new HashMap<>();
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_expressionext", "a", "b", FNAME,
                "name", "name");
        String sql = new StringBuilder()
                .append("SELECT a.fexpressiontemplate expressiontemplate,a.fstructurenumber structurenumber,a.fnumber number,a.fcontroltype controltype,a.fcomparetype comparetype,a.fhasquotes hasquotes,a.fvaluetype valuetype,a.fvalueentitynumber valueentitynumber, a.forder forder, ")
                .append(nameSQL).append(" ").append(FROM)
                .append(SQL_TABLE_A)
                .append(SQL_LEFTJION)
                .append(WHERE)
                .append("fentitynumber = ?").toString();
        // The first bind value fills the locale of the name join and the second the entity number.
        // The same pair, with the SQL, is the cache key.
        String[] params = new String[] {lang, "process"};
        List<ExtExpressionRow> rows = getCachedData(sql, params);
        if (rows == null) {
            // Rows are copied into ExtExpressionRow objects before the DataSet closes, so they can
            // be cached and iterated after the try block.
            try (DataSet ds = DB.queryDataSet(QUERYEXECUTIONINFO, DBRoute.workflow, sql, params)) {
                rows = new ArrayList<>();
                Iterator<Row> iterator = ds.iterator();
                RowMeta rowMeta = ds.getRowMeta();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    rows.add(new ExtExpressionRow(rowMeta, row));
                }
                addCachedData(sql, params, rows);
            }
        }
        Iterator<ExtExpressionRow> iter = rows.iterator();
        while (iter.hasNext()) {
            ExtExpressionRow row = iter.next();
            String number = row.getString(NUMBER);
            // A row is skipped when any clause holds: lastAssigneeAndComment in a BizFlow process
            // or with the hide flag cached; currentParticipant with a plugin whose
            // participantExpScene is blank or "partRelation", for an unflagged rule type or a
            // CallActivity node; the fork-result template under the same rule-type test, even
            // without a plugin; "forkResult" when fromSubjectModelAndApp is cached; "bill" and
            // "eventParam" in an AuditFlow process; the result and grouping rows in the
            // "partRelation" scene.
            if ((LASTASSIGNEEANDCOMMENT.equals(number)
                    && (ProcessType.BizFlow.name().equals(process.getProcessType())
                            || (plugin != null
                                    && WfUtils.isNotEmpty(plugin.getPageCache()
                                            .get(HIDELASTASSIGNEEANDCOMMENTFLAG)))))
                    || (CURRENTPARTICIPANT.equals(number) && plugin != null
                            && (StringUtils.isBlank(
                                    (CharSequence) plugin.getView().getFormShowParameter()
                                            .getCustomParam("participantExpScene"))
                                    || "partRelation".equals(plugin.getView().getFormShowParameter()
                                            .getCustomParam("participantExpScene")))
                            && (!flag
                                    || (flag && plugin != null
                                            && process.getFlowElement(
                                                    (String) plugin.getView()
                                                            .getFormShowParameter()
                                                            .getCustomParam(NODEID))instanceof CallActivity)))
                    || (MACRO_FORKRESULT.equals(number)
                            && (!flag
                                    || (flag && plugin != null
                                            && process.getFlowElement(
                                                    (String) plugin.getView()
                                                            .getFormShowParameter()
                                                            .getCustomParam(NODEID))instanceof CallActivity)))
                    || (plugin != null && "forkResult".equals(number)
                            && WfUtils.isNotEmpty(
                                    plugin.getPageCache().get(FROMSUBJECTMODELANDAPP)))
                    || (("bill".equals(number)
                            || "eventParam".equals(number))
                            && ProcessType.AuditFlow.name().equals(process.getProcessType()))
                    || (("executionType".equals(number)
                            || "nodeName".equals(number)
                            || "auditNumber".equals(number)
                            || "forkResult".equals(number)
                            || "executeResult".equals(number)
                            || "other".equals(number)) && plugin != null
                            && "partRelation".equals(plugin.getView().getFormShowParameter()
                                    .getCustomParam("participantExpScene")))) {
                continue;
            }
            // Template rows contribute nothing themselves; only their expansions enter the map.
            if (number.contains("${")) {
                Map<String, ExpressionProperty> ret =
                        matchSpecialProp(row, process, plugin);
                if (ret != null && !ret.isEmpty()) {
                    marcoProps.putAll(ret);
                }
            }
            else {
                // Plain rows use the row number as both number and path, take the row's template
                // text as the expression unchanged, and are keyed by structure number.
                ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                prop.setName(row.getString("name"));
                prop.setParseType(PROC);
                prop.setNumber(row.getString(NUMBER));
                prop.setPath(row.getString(NUMBER));
                prop.setComparetype(row.getString(COMPARETYPE));
                prop.setControlType(row.getString(CONTROLTYPE));
                prop.setHasquotes(row.getBoolean(HASQUOTES));
                prop.setValuetype(row.getString(VALUETYPE));
                prop.setOrder(row.getInteger(FORDER));
                prop.setExpression(row.getString(EXPRESSIONTEMPLATE));
                String structurenumber = row.getString(STRUCTURENUMBER);
                prop.setStructurenumber(structurenumber);
                // Rows that refer to users, bill metadata or entity objects get the entity number
                // the F7 picker needs. The user-backed rows also get it as param, so getModelProps
                // can list user fields under them.
                if ("initiator".equals(number) || "lastAssignee".equals(number)) {
                    prop.setEntityNumber(BOS_USER);
                    prop.setParam(BOS_USER);
                }
                else if ("entrabill".equals(number)) {
                    prop.setEntityNumber("bos_entitymeta");
                }
                else if (MACRO_CURRENTBILLTARGETBILLTYPE.equals(number)) {
                    prop.setEntityNumber("bos_entityobject");
                }
                else if (CURRENTPARTICIPANT.equals(number)) {
                    prop.setEntityNumber(BOS_USER);
                    prop.setParam(BOS_USER);
                    // This applies only with a plugin that passes a participantExpScene.
                    // "taskReceived" selects one localized label and any other scene selects
                    // another, and the expression is fixed to "proc.currentParticipant".
                    Optional.ofNullable(plugin).ifPresent(p -> Optional
                            .ofNullable(
                                    plugin.getView().getFormShowParameter()
                                            .getCustomParam("participantExpScene"))
                            .ifPresent(scene -> {
                                prop.setName("taskReceived".equals(scene) ? ResManager
                                        .loadKDString("任务接收人", "ExpressionPropUtils_33",
                                                "bos-wf-engine",
                                                new Object[0])
                                        : ResManager.loadKDString("当前节点参与人",
                                                "ExpressionPropUtils_34", "bos-wf-engine", new Object[0]));
                                prop.setExpression("proc.currentParticipant");
                            }));
                }
                // A later row with the same structure number replaces an earlier one in the map.
                marcoProps.put(structurenumber, prop);
                // Extension properties come from the wf_expressionext rows of the value entity and
                // are keyed one level below. For example, "proc.user.initiator" plus "name" gives
                // "proc.user.initiator.name", which getNextProps later finds by prefix.
                String valueentitynumber = row.getString(VALUEENTITYNUMBER);
                if (WfUtils.isNotEmpty(valueentitynumber)) {
                    List<ExpressionProperty> extProps = getCustomPropsByType(valueentitynumber, prop);
                    for (ExpressionProperty i : extProps) {
                        String extStructurenumber = structurenumber + "." + i.getNumber();
                        marcoProps.put(extStructurenumber, i);
                    }
                }
            }
        }
        return marcoProps;
    }

    /**
     * Expands one template row into concrete properties for the given process. Each case walks the
     * process macros (or variables, or fork/join models) and keeps those whose name fits the case;
     * most also copy comparison settings from the row. The "${...}" placeholder in the row's
     * expression and structure number is replaced with the concrete name. Orders are the row's
     * forder plus a running count, so expansions of one row sort together in macro order, and a
     * template no case handles gives an empty map.
     */
    private static Map<String, ExpressionProperty> matchSpecialProp(
            ExtExpressionRow row, Process process, AbstractFormPlugin plugin) {
        Map<String, ExpressionProperty> props = new HashMap<>();
        String number = row.getString(NUMBER);
        if (MACRO_AUDITNUMBER.equalsIgnoreCase(number)) {
            List<Macro> macros = process.getMacros();
            int sort = 0;
            for (Macro m : macros) {
                String macroNumber = m.getName();
                // A macro such as "T1AuditNumber" names the user task "T1". The part before
                // "AuditNumber" must be a UserTask in this process, and its decision options
                // become the combo items, with the option name as caption and its number as value.
                if (macroNumber.endsWith(AUDITNUMBER)) {
                    sort++;
                    ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                    prop.setName(m.getDescription());
                    prop.setParseType(PROC);
                    prop.setComparetype(row.getString(COMPARETYPE));
                    prop.setControlType(row.getString(CONTROLTYPE));
                    prop.setHasquotes(row.getBoolean(HASQUOTES));
                    prop.setValuetype(row.getString(VALUETYPE));
                    prop.setOrder(row.getInteger(FORDER) + sort);
                    prop.setNumber(macroNumber);
                    String expression =
                            row.getString(EXPRESSIONTEMPLATE).replace(MACRO_AUDITNUMBER,
                                    macroNumber);
                    prop.setExpression(expression);
                    String structurenumber =
                            row.getString(STRUCTURENUMBER).replace(MACRO_AUDITNUMBER,
                                    macroNumber);
                    prop.setStructurenumber(structurenumber);
                    String activityName = macroNumber.split(AUDITNUMBER)[0];
                    UserTask task = (UserTask) process.getFlowElement(activityName);
                    List<DecisionOption> options = task.getDecisionOptions();
                    List<ComboItem> items = new ArrayList<>(options.size());
                    for (DecisionOption d : options) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(d.getName()));
                        item.setValue(d.getNumber());
                        items.add(item);
                    }
                    prop.setItems(items);
                    props.put(structurenumber, prop);
                    String valueentitynumber = row.getString(VALUEENTITYNUMBER);
                    if (WfUtils.isNotEmpty(valueentitynumber)) {
                        List<ExpressionProperty> extProps = getCustomPropsByType(valueentitynumber, prop);
                        for (ExpressionProperty i : extProps) {
                            String extStructurenumber = structurenumber + "." + i.getNumber();
                            props.put(extStructurenumber, i);
                        }
                    }
                }
                else if (macroNumber.endsWith(CalculatorConstants.MACRO_SUBPROCESSRESULT)) {
                    sort++;
                    ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                    prop.setName(m.getDescription());
                    prop.setParseType(PROC);
                    prop.setComparetype(row.getString(COMPARETYPE));
                    prop.setControlType(row.getString(CONTROLTYPE));
                    prop.setHasquotes(row.getBoolean(HASQUOTES));
                    prop.setValuetype(row.getString(VALUETYPE));
                    prop.setOrder(row.getInteger(FORDER) + sort);
                    prop.setNumber(macroNumber);
                    String expression =
                            row.getString(EXPRESSIONTEMPLATE).replace(MACRO_AUDITNUMBER,
                                    macroNumber);
                    prop.setExpression(expression);
                    String structurenumber =
                            row.getString(STRUCTURENUMBER).replace(MACRO_AUDITNUMBER,
                                    macroNumber);
                    prop.setStructurenumber(structurenumber);
                    // Fixed options offered for a subprocess result; the captions are localized
                    // and the values are the end-type constants.
                    List<ComboItem> items = new ArrayList<>();
                    ComboItem approvalItem = new ComboItem();
                    approvalItem.setCaption(new LocaleString(ResManager.loadKDString("审批通过",
                            "ExpressionPropUtils_22", "bos-wf-engine", new Object[0])));
                    approvalItem.setValue("approve");
                    items.add(approvalItem);
                    ComboItem rejectItem = new ComboItem();
                    rejectItem.setCaption(new LocaleString(ResManager.loadKDString("审批不通过",
                            "ExpressionPropUtils_32", "bos-wf-engine", new Object[0])));
                    rejectItem.setValue("reject");
                    items.add(rejectItem);
                    ComboItem auditAbortItem = new ComboItem();
                    auditAbortItem.setCaption(new LocaleString(ResManager.loadKDString("审批终止",
                            "ExpressionPropUtils_27", "bos-wf-engine", new Object[0])));
                    auditAbortItem.setValue(HistoryConstants.ENDTYPE_AUDITABORT);
                    items.add(auditAbortItem);
                    ComboItem forceAbortItem = new ComboItem();
                    forceAbortItem.setCaption(new LocaleString(ResManager.loadKDString("管理员终止",
                            "ExpressionPropUtils_28", "bos-wf-engine", new Object[0])));
                    forceAbortItem.setValue(HistoryConstants.ENDTYPE_FORCEABORT);
                    items.add(forceAbortItem);
                    ComboItem billExcItem = new ComboItem();
                    billExcItem.setCaption(new LocaleString(ResManager.loadKDString("单据例外终止",
                            "ExpressionPropUtils_29", "bos-wf-engine", new Object[0])));
                    billExcItem.setValue(HistoryConstants.ENDTYPE_BILLEXCEPABORT);
                    ComboItem billAbortItem = new ComboItem();
                    billAbortItem.setCaption(new LocaleString(ResManager.loadKDString("整单撤回",
                            "ExpressionPropUtils_30", "bos-wf-engine", new Object[0])));
                    billAbortItem.setValue(HistoryConstants.ENDTYPE_BILLABORT);
                    ComboItem withdrawItem = new ComboItem();
                    withdrawItem.setCaption(new LocaleString(ResManager.loadKDString("撤回删除",
                            "ExpressionPropUtils_31", "bos-wf-engine", new Object[0])));
                    withdrawItem.setValue(HistoryConstants.ENDTYPE_SUBMITWITHDRAW);
                    prop.setItems(items);
                    props.put(structurenumber, prop);
                    String valueentitynumber = row.getString(VALUEENTITYNUMBER);
                    if (WfUtils.isNotEmpty(valueentitynumber)) {
                        List<ExpressionProperty> extProps = getCustomPropsByType(valueentitynumber, prop);
                        for (ExpressionProperty i : extProps) {
                            String extStructurenumber = structurenumber + "." + i.getNumber();
                            props.put(extStructurenumber, i);
                        }
                    }
                }
            }
        }
        else if (MACRO_COMMENT.equalsIgnoreCase(number)) {
            List<Macro> macros = process.getMacros();
            int sort = 0;
            for (Macro m : macros) {
                String macroNumber = m.getName();
                // lastAssigneeAndComment also ends with "Comment", so it is excluded by name and
                // not turned into a per-node comment property.
                if (macroNumber.endsWith("Comment")
                        && !LASTASSIGNEEANDCOMMENT.equals(macroNumber)) {
                    sort++;
                    ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                    prop.setName(m.getDescription());
                    prop.setParseType(PROC);
                    prop.setComparetype(row.getString(COMPARETYPE));
                    prop.setControlType(row.getString(CONTROLTYPE));
                    prop.setHasquotes(row.getBoolean(HASQUOTES));
                    prop.setValuetype(row.getString(VALUETYPE));
                    prop.setOrder(row.getInteger(FORDER) + sort);
                    prop.setNumber(macroNumber);
                    String expression =
                            row.getString(EXPRESSIONTEMPLATE).replace(MACRO_COMMENT, macroNumber);
                    prop.setExpression(expression);
                    String structurenumber =
                            row.getString(STRUCTURENUMBER).replace(MACRO_COMMENT,
                                    macroNumber);
                    prop.setStructurenumber(structurenumber);
                    props.put(structurenumber, prop);
                }
            }
        }
        else if ("${nodeId}SubProcessResult".equalsIgnoreCase(number)) {
            List<Macro> macros = process.getMacros();
            int sort = 0;
            for (Macro m : macros) {
                String macroNumber = m.getName();
            }
        }
        else if (MACRO_ASSIGNEE.equalsIgnoreCase(number)) {
            List<Macro> macros = process.getMacros();
            int sort = 0;
            for (Macro m : macros) {
                String macroNumber = m.getName();
                // lastAssignee also ends with "Assignee" and is a plain row of its own, so it is
                // excluded here. Each assignee property points at bos_user, so user fields can be
                // listed under it.
                if (macroNumber.endsWith("Assignee")
                        && !macroNumber.equals("lastAssignee")) {
                    ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                    sort++;
                    prop.setName(m.getDescription());
                    prop.setParseType(PROC);
                    prop.setComparetype(row.getString(COMPARETYPE));
                    prop.setControlType(row.getString(CONTROLTYPE));
                    prop.setHasquotes(row.getBoolean(HASQUOTES));
                    prop.setValuetype(row.getString(VALUETYPE));
                    prop.setOrder(row.getInteger(FORDER) + sort);
                    // The compare type becomes "collection" when the macro name, cut before any
                    // "AuditNumber", contains the marker text checked here.
                    String activityName = macroNumber.split(AUDITNUMBER)[0];
                    if (activityName.contains("YunzhijiaTask")) {
                        prop.setComparetype("collection");
                    }
                    prop.setNumber(macroNumber);
                    String expression =
                            row.getString(EXPRESSIONTEMPLATE).replace(MACRO_ASSIGNEE, macroNumber);
                    prop.setExpression(expression);
                    String structurenumber =
                            row.getString(STRUCTURENUMBER).replace(MACRO_ASSIGNEE,
                                    macroNumber);
                    prop.setStructurenumber(structurenumber);
                    prop.setEntityNumber(BOS_USER);
                    prop.setParam(BOS_USER);
                    props.put(structurenumber, prop);
                    String valueentitynumber = row.getString(VALUEENTITYNUMBER);
                    if (WfUtils.isNotEmpty(valueentitynumber)) {
                        List<ExpressionProperty> extProps = getCustomPropsByType(valueentitynumber, prop);
                        for (ExpressionProperty i : extProps) {
                            String extStructurenumber = structurenumber + "." + i.getNumber();
                            props.put(extStructurenumber, i);
                        }
                    }
                }
            }
        }
        else if ("${var}".equals(number)) {
            // Builds one property per process variable with a name. sort advances for every
            // variable, including unnamed ones, so orders may skip values. The variable type picks
            // the control, compare and value types: "string", "date", "number" and "boolean" are
            // mapped, and other types leave them unset. A null type throws from the String switch.
            List<Variable> variables = process.getVariables();
            int sort = 0;
            for (Variable v : variables) {
                sort++;
                ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                String varNumber = v.getName();
                if (WfUtils.isNotEmpty(varNumber)) {
                    prop.setName(v.getDescription());
                    prop.setNumber(varNumber);
                    prop.setOrder(row.getInteger(FORDER) + sort);
                    String type = v.getType();
                    switch (type) {
                        case STRING:
                            prop.setControlType(TEXT);
                            prop.setComparetype("String");
                            prop.setValuetype("String");
                            prop.setHasquotes(true);
                            break;
                        case DATE:
                            prop.setControlType(DATE);
                            prop.setComparetype(DATE);
                            prop.setValuetype(DATE);
                            prop.setHasquotes(true);
                            break;
                        case NUMBER:
                            prop.setControlType("decimal");
                            prop.setComparetype(NUMBER);
                            prop.setValuetype(NUMBER);
                            prop.setHasquotes(false);
                            break;
                        // Booleans are unquoted and compared as an enum with values 1 and 0.
                        case "boolean":
                            prop.setControlType("enum");
                            prop.setComparetype("boolean");
                            prop.setValuetype("boolean");
                            prop.setHasquotes(false);
                            List<ComboItem> items = new ArrayList<>();
                            ComboItem item = new ComboItem();
                            item.setValue("1");
                            item.setCaption(new LocaleString(ResManager.loadKDString("是",
                                    "ExpressionPropUtils_9", "bos-wf-engine", new Object[0])));
                            items.add(item);
                            ComboItem nitem = new ComboItem();
                            nitem.setValue("0");
                            nitem.setCaption(new LocaleString(ResManager.loadKDString("否",
                                    "ExpressionPropUtils_10", "bos-wf-engine", new Object[0])));
                            items.add(nitem);
                            prop.setItems(items);
                            break;
                        default:
                            break;
                    }
                    // Path and expression are the bare variable name. This is why
                    // getPropByExpression's fallback branch finds variables by a structure key
                    // built from that name.
                    prop.setPath(varNumber);
                    prop.setExpression(varNumber);
                    String structurenumber =
                            row.getString(STRUCTURENUMBER).replace("${var}", varNumber);
                    prop.setStructurenumber(structurenumber);
                    props.put(structurenumber, prop);
                    String valueentitynumber = row.getString(VALUEENTITYNUMBER);
                    if (WfUtils.isNotEmpty(valueentitynumber)) {
                        List<ExpressionProperty> extProps = getCustomPropsByType(valueentitynumber, prop);
                        for (ExpressionProperty i : extProps) {
                            String extStructurenumber = structurenumber + "." + i.getNumber();
                            props.put(extStructurenumber, i);
                        }
                    }
                }
            }
        }
        else if (MACRO_NODENAME.equals(number)) {
            putNodeNameMacroProps(props, row, process);
        }
        else if (MACRO_EXECUTIONTYPE.equals(number)) {
            putExecutionTypeMacroProps(props, row, process);
        }
        else if (MACRO_EXECUTERESULT.equals(number)) {
            putExecuteResultMacroProps(props, row, process);
        }
        else if (MACRO_EVENTPARAM.equals(number)) {
            putEventParamMacroProps(props, row, process);
        }
        else if (MACRO_FORKRESULT.equals(number)) {
            // Fork-result expansion is suppressed when the page cache carries
            // fromSubjectModelAndApp.
            if (plugin == null
                    || WfUtils.isEmpty(plugin.getPageCache().get(FROMSUBJECTMODELANDAPP))) {
                putForkResultMacroProps(props, row, process);
            }
        }
        else if (MACRO_EVENT.equals(number)) {
            putEventMacroProps(props, row, process);
        }
        else if (MACRO_BILL.equals(number)) {
            List<Macro> macros = process.getMacros();
            int sort = 0;
            for (Macro m : macros) {
                String macroNumber = m.getName();
                // Every macro ending in "Bill" gets a property; unlike the assignee case, no
                // value-entity extension is added.
                if (macroNumber.endsWith("Bill")) {
                    sort++;
                    ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                    prop.setName(m.getDescription());
                    prop.setParseType(PROC);
                    prop.setComparetype(row.getString(COMPARETYPE));
                    prop.setControlType(row.getString(CONTROLTYPE));
                    prop.setHasquotes(row.getBoolean(HASQUOTES));
                    prop.setValuetype(row.getString(VALUETYPE));
                    prop.setOrder(row.getInteger(FORDER) + sort);
                    prop.setNumber(macroNumber);
                    String expression =
                            row.getString(EXPRESSIONTEMPLATE).replace(MACRO_BILL, macroNumber);
                    prop.setExpression(expression);
                    String structurenumber =
                            row.getString(STRUCTURENUMBER).replace(MACRO_BILL,
                                    macroNumber);
                    prop.setStructurenumber(structurenumber);
                    props.put(structurenumber, prop);
                }
            }
        }
        return props;
    }

    /**
     * Adds one property per macro ending in "NodeName", with orders forder + 1, + 2 and so on in
     * macro order. The row's placeholder is replaced by the macro name in both the expression and
     * the structure number.
     */
    private static void putNodeNameMacroProps(Map<String, ExpressionProperty> props,
            ExtExpressionRow row, Process process) {
        List<Macro> macros = process.getMacros();
        String NODENAME = "NodeName";
        int sort = 0;
        for (Macro macro : macros) {
            String macroNumber = macro.getName();
            if (macroNumber.endsWith(NODENAME)) {
                sort++;
                ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                prop.setName(macro.getDescription());
                prop.setParseType(PROC);
                prop.setComparetype(row.getString(COMPARETYPE));
                prop.setControlType(row.getString(CONTROLTYPE));
                prop.setHasquotes(row.getBoolean(HASQUOTES));
                prop.setValuetype(row.getString(VALUETYPE));
                prop.setOrder(row.getInteger(FORDER) + sort);
                prop.setNumber(macroNumber);
                String expression =
                        row.getString(EXPRESSIONTEMPLATE).replace(MACRO_NODENAME, macroNumber);
                prop.setExpression(expression);
                String structurenumber =
                        row.getString(STRUCTURENUMBER).replace(MACRO_NODENAME, macroNumber);
                prop.setStructurenumber(structurenumber);
                props.put(structurenumber, prop);
            }
        }
    }

    /**
     * Adds one property per macro ending in "ExecuteResult", then lists the output parameters of
     * the node named by the rest of the macro name one level below. For example, "T1ExecuteResult"
     * refers to node "T1". replace removes every occurrence of the suffix, not only the trailing
     * one.
     */
    private static void putExecuteResultMacroProps(Map<String, ExpressionProperty> props,
            ExtExpressionRow row, Process process) {
        List<Macro> macros = process.getMacros();
        int sort = 0;
        String suffix = MACRO_EXECUTERESULT.replace("${nodeId}", "");
        for (Macro macro : macros) {
            String macroNumber = macro.getName();
            if (macroNumber.endsWith(suffix)) {
                sort++;
                ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                prop.setName(macro.getDescription());
                prop.setParseType(PROC);
                prop.setComparetype(row.getString(COMPARETYPE));
                prop.setControlType(row.getString(CONTROLTYPE));
                prop.setHasquotes(row.getBoolean(HASQUOTES));
                prop.setValuetype(row.getString(VALUETYPE));
                prop.setOrder(row.getInteger(FORDER) + sort);
                prop.setNumber(macroNumber);
                String expression =
                        row.getString(EXPRESSIONTEMPLATE).replace(MACRO_EXECUTERESULT,
                                macroNumber);
                prop.setExpression(expression);
                String structurenumber =
                        row.getString(STRUCTURENUMBER).replace(MACRO_EXECUTERESULT,
                                macroNumber);
                prop.setStructurenumber(structurenumber);
                props.put(structurenumber, prop);
                String nodeId = macroNumber.replace(suffix, "");
                FlowElement element = process.getFlowElement(nodeId);
                putExecuteResultMacro(props, element, prop.getOrder(), expression, structurenumber);
            }
        }
    }

    /**
     * Only AutoMicroServiceTask nodes supply output parameters; any other element, null included,
     * adds nothing. Children are quoted strings ordered right after their parent, so a parent of
     * order 12 gives children 13, 14 and so on. Their expression and structure number are the
     * parent's plus "." and the parameter number.
     */
    private static void putExecuteResultMacro(Map<String, ExpressionProperty> props,
            FlowElement element, int sort, String expression, String structurenumber) {
        List<Parameter> outParams = null;
        if (element instanceof AutoMicroServiceTask) {
            AutoMicroServiceTask task = (AutoMicroServiceTask) element;
            outParams = task.getOutParams();
        }
        if (outParams == null || outParams.isEmpty()) {
            return;
        }
        for (int i = 0; i < outParams.size(); i++) {
            Parameter param = outParams.get(i);
            ProcessMarcoExpressionProp p = new ProcessMarcoExpressionProp();
            p.setName(param.getName());
            p.setParseType(PROC);
            p.setComparetype("String");
            p.setControlType("String");
            p.setHasquotes(true);
            p.setValuetype("String");
            p.setOrder(sort + i + 1);
            p.setNumber(param.getNumber());
            p.setExpression(String.format(STRINGFORMAT, expression, param.getNumber()));
            String snumber = String.format(STRINGFORMAT, structurenumber, param.getNumber());
            p.setStructurenumber(snumber);
            props.put(snumber, p);
        }
    }

    /**
     * Adds a property for each macro ending in "Event" whose node is a wait task with a timing
     * model that names an event. The node id is the text before the last "Event", and the element
     * is cast to WaitTask, so such a macro must belong to a wait task. The event number goes into
     * param and the type is event, which lets extProcMarcoProps list that event's parameters under
     * it.
     */
    private static void putEventMacroProps(Map<String, ExpressionProperty> props,
            ExtExpressionRow row, Process process) {
        List<Macro> macros = process.getMacros();
        int sort = 0;
        for (Macro m : macros) {
            String macroNumber = m.getName();
            if (macroNumber.endsWith("Event")) {
                String nodeId = macroNumber.substring(0, macroNumber.lastIndexOf("Event"));
                WaitTask wtask = (WaitTask) process.getFlowElement(nodeId);
                String evNumber = "";
                // The event number is assigned inside the condition, so evNumber holds the timing
                // model's event whenever the block runs.
                if (wtask != null && wtask.getTimingModel() != null
                        && WfUtils.isNotEmpty(evNumber = wtask.getTimingModel().getEvent())) {
                    ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                    sort++;
                    prop.setName(m.getDescription());
                    prop.setParseType(PROC);
                    prop.setComparetype(row.getString(COMPARETYPE));
                    prop.setControlType(row.getString(CONTROLTYPE));
                    prop.setHasquotes(row.getBoolean(HASQUOTES));
                    prop.setValuetype(row.getString(VALUETYPE));
                    prop.setOrder(row.getInteger(FORDER) + sort);
                    prop.setNumber(macroNumber);
                    String expression =
                            row.getString(EXPRESSIONTEMPLATE).replace(MACRO_EVENT, macroNumber);
                    prop.setExpression(expression);
                    String structurenumber =
                            row.getString(STRUCTURENUMBER).replace(MACRO_EVENT, macroNumber);
                    prop.setStructurenumber(structurenumber);
                    prop.setEntityNumber("");
                    prop.setParam(evNumber);
                    prop.setType(EVENT);
                    props.put(structurenumber, prop);
                    props.put(structurenumber, prop);
                }
            }

        }
    }

    /**
     * Appends one property per configuration entry of the event with the given number, placing
     * each under prop. Full name and expression are prop's plus "." and the config name or number,
     * and entries without a config number are skipped. All entries carry the model parse type.
     * Those whose config names an entity id also carry it as param, so getNextProps and
     * getModelProps can drill into that entity; the rest have no param and stop there.
     */
    public static void getEventArgProp(ExpressionProperty prop, List<ExpressionProperty> props,
            String evtNumber, AbstractFormPlugin plugin) {
        QFilter filter = new QFilter(NUMBER, "=", evtNumber);
        DynamicObjectCollection tmp = QueryServiceHelper.query(EventConstants.EVT_EVENT,
                "number,config.configname,config.confignumber,config.configtype,config.configdescription",
                new QFilter[] {filter});

        Iterator<DynamicObject> iter = tmp.iterator();
        while (iter.hasNext()) {
            DynamicObject obj = iter.next();
            ExpressionProperty subProp = new ExpressionProperty();
            if (WfUtils.isEmpty(obj.getString("config.confignumber"))) {
                continue;
            }
            subProp.setName(obj.getString("config.configname"));
            subProp.setFullName(prop.getFullName() + "." + obj.getString("config.configname"));
            subProp.setNumber(obj.getString("config.confignumber"));
            subProp.setPrefix(EVENT);
            subProp.setParseType(MODEL);
            // The config type is a JSON object whose "type" fills the compare, value and control
            // types. "entityid" makes an F7 reference, a "number" type is unquoted, "attribute"
            // holds a JSON list of ComboItem turned into an enum, and "String" becomes a text
            // control. The branches exclude each other and are checked in that order.
            String cfgJson = obj.getString("config.configtype");
            if (WfUtils.isNotEmpty(cfgJson)) {
                Map<String, String> argsCfg =
                        (Map<String, String>) SerializationUtils.fromJsonString(cfgJson,
                                Map.class);
                String valueType = argsCfg.get("type");
                subProp.setComparetype(valueType);
                subProp.setValuetype(valueType);
                subProp.setControlType(valueType);
                subProp.setHasquotes(true);
                String entityNumber;
                String itemsStr = "";
                if (WfUtils.isNotEmpty(entityNumber = argsCfg.get("entityid"))) {
                    subProp.setEntityNumber(entityNumber);
                    subProp.setParam(entityNumber);
                    subProp.setComparetype(F7);
                    subProp.setValuetype(F7);
                    subProp.setControlType(F7);
                    subProp.setHasquotes(false);
                    if (plugin != null && !"evt_participantplugin".equals(plugin.getView()
                            .getParentView().getEntityId())) {
                        String number = subProp.getNumber();
                        subProp.setNumber(number);
                    }
                }
                else if (NUMBER.equals(valueType)) {
                    subProp.setHasquotes(false);
                }
                else if (WfUtils.isNotEmpty(itemsStr = argsCfg.get("attribute"))) {
                    List<ComboItem> items = SerializationUtils.fromJsonStringToList(itemsStr,
                            ComboItem.class);
                    subProp.setControlType("enum");
                    subProp.setItems(items);
                }
                else if ("String".equals(valueType)) {
                    subProp.setControlType(TEXT);
                }
            }
            // Structure number and path are the bare config number.
            subProp.setStructurenumber(subProp.getNumber());
            subProp.setPath(subProp.getNumber());
            subProp.setExpression(prop.getExpression() + "." + subProp.getPath());
            subProp.setHasquotes(true);
            props.add(subProp);
        }

    }

    /**
     * Adds one property per outgoing flow of every fork that is paired with a join. The number
     * joins the join id, fork id and target id with "$" and appends the fork-result suffix; for
     * example, J, F and T give "J$F$T" plus that suffix. The validation in getPropByExpression
     * splits it back on "$". All properties from one row share its forder, and each gets the
     * empty/approve/reject items.
     */
    private static void putForkResultMacroProps(Map<String, ExpressionProperty> props,
            ExtExpressionRow row, Process process) {
        Map<String, NodeForkJoinModel> fk = process.getForkJoinModels();
        if (fk == null || fk.isEmpty()) {
            return;
        }
        int sort = 0;
        for (Map.Entry<String, NodeForkJoinModel> entry : fk.entrySet()) {
            NodeForkJoinModel fkModel = entry.getValue();
            // Only join entries are used. The fork id comes from the join's pair, and a missing
            // fork element or a fork without outgoing flows is skipped.
            if (fkModel == null || !fkModel.isJoinNode()) {
                continue;
            }
            String forkNodeId = fkModel.getPairForkNodeId();
            String joinNodeId = fkModel.getNodeId();
            FlowNode elem = (FlowNode) process.getFlowElement(forkNodeId);
            FlowNode joinElem = (FlowNode) process.getFlowElement(joinNodeId);
            if (elem == null) {
                continue;
            }
            List<SequenceFlow> seqs = elem.getOutgoingFlows();
            if (seqs == null || seqs.isEmpty()) {
                continue;
            }
            for (SequenceFlow seq : seqs) {
                // A flow without a target is logged and skipped, since both the name and the
                // number need the target.
                if (seq.getTargetFlowElement() == null) {
                    logger.warn(String.format("流转线[%s]的设计有没有出口节点!", seq.getId()));
                    continue;
                }
                ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                // Unnamed flows are labelled "<fork name>-<target name>"; named flows use the
                // localized branch pattern around the flow name.
                if (WfUtils.isEmpty(seq.getName())) {
                    prop.setName(elem.getName() + "-" + seq.getTargetFlowElement().getName());
                }
                else {
                    prop.setName(String.format(
                            ResManager.loadKDString("%1$s分支", "ExpressionPropUtils_11", "bos-wf-engine",
                                    new Object[0]),
                            seq.getName()));
                }
                prop.setParseType(PROC);
                prop.setComparetype(row.getString(COMPARETYPE));
                prop.setControlType(row.getString(CONTROLTYPE));
                prop.setHasquotes(row.getBoolean(HASQUOTES));
                prop.setValuetype(row.getString(VALUETYPE));
                prop.setOrder(row.getInteger(FORDER) + sort);
                prop.setNumber(
                        joinElem.getId() + "$" + elem.getId() + "$"
                                + seq.getTargetFlowElement().getId() + CalculatorConstants.FORKRESULT_TYPE);
                String expression =
                        row.getString(EXPRESSIONTEMPLATE).replace(MACRO_FORKRESULT,
                                prop.getNumber());
                prop.setExpression(expression);
                String structurenumber =
                        row.getString(STRUCTURENUMBER).replace(MACRO_FORKRESULT,
                                prop.getNumber());
                prop.setStructurenumber(structurenumber);
                prop.setItems(getForkResultItems());
                props.put(structurenumber, prop);
            }
        }
    }

    /**
     * Returns new items in insertion order (emptyVal, approve, reject) with localized captions. A
     * new list is built per call, so properties do not share it.
     */
    private static List<ComboItem> getForkResultItems() {
        Map<String, String> types = new LinkedHashMap<>();
        types.put("emptyVal", ResManager.loadKDString("空", "ExpressionPropUtils_12", "bos-wf-engine",
                new Object[0]));
        types.put("approve", ResManager.loadKDString("同意",
                "ExpressionPropUtils_13", "bos-wf-engine", new Object[0]));
        types.put("reject", ResManager.loadKDString("驳回",
                "ExpressionPropUtils_14", "bos-wf-engine", new Object[0]));
        List<ComboItem> items = new ArrayList<>(types.size());
        for (Map.Entry<String, String> entry : types.entrySet()) {
            String type = entry.getKey();
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(entry.getValue()));
            item.setValue(type);
            items.add(item);
        }
        return items;
    }

    /**
     * Adds one property per macro ending in "ExecutionType", each given a newly built list of the
     * four execution-type items.
     */
    private static void putExecutionTypeMacroProps(Map<String, ExpressionProperty> props,
            ExtExpressionRow row, Process process) {
        List<Macro> macros = process.getMacros();
        String EXECUTIONTYPE = "ExecutionType";
        int sort = 0;
        for (Macro macro : macros) {
            String macroNumber = macro.getName();
            if (macroNumber.endsWith(EXECUTIONTYPE)) {
                sort++;
                ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                prop.setName(macro.getDescription());
                prop.setParseType(PROC);
                prop.setComparetype(row.getString(COMPARETYPE));
                prop.setControlType(row.getString(CONTROLTYPE));
                prop.setHasquotes(row.getBoolean(HASQUOTES));
                prop.setValuetype(row.getString(VALUETYPE));
                prop.setOrder(row.getInteger(FORDER) + sort);
                prop.setNumber(macroNumber);
                String expression =
                        row.getString(EXPRESSIONTEMPLATE).replace(MACRO_EXECUTIONTYPE,
                                macroNumber);
                prop.setExpression(expression);
                String structurenumber =
                        row.getString(STRUCTURENUMBER).replace(MACRO_EXECUTIONTYPE,
                                macroNumber);
                prop.setStructurenumber(structurenumber);
                prop.setItems(getExecutionTypeItems());
                props.put(structurenumber, prop);
            }
        }
    }

    /**
     * Works like the execute-result expansion, for macros ending in "EventParams". The node named
     * by the rest of the macro name contributes its event parameters one level below.
     */
    private static void putEventParamMacroProps(Map<String, ExpressionProperty> props,
            ExtExpressionRow row, Process process) {
        List<Macro> macros = process.getMacros();
        int sort = 0;
        String suffix = MACRO_EVENTPARAM.replace("${nodeId}", "");
        for (Macro macro : macros) {
            String macroNumber = macro.getName();
            if (macroNumber.endsWith(suffix)) {
                sort++;
                ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
                prop.setName(macro.getDescription());
                prop.setParseType(PROC);
                prop.setComparetype(row.getString(COMPARETYPE));
                prop.setControlType(row.getString(CONTROLTYPE));
                prop.setHasquotes(row.getBoolean(HASQUOTES));
                prop.setValuetype(row.getString(VALUETYPE));
                prop.setOrder(row.getInteger(FORDER) + sort);
                prop.setNumber(macroNumber);
                String expression =
                        row.getString(EXPRESSIONTEMPLATE).replace(MACRO_EVENTPARAM,
                                macroNumber);
                prop.setExpression(expression);
                String structurenumber =
                        row.getString(STRUCTURENUMBER).replace(MACRO_EVENTPARAM,
                                macroNumber);
                prop.setStructurenumber(structurenumber);
                props.put(structurenumber, prop);
                String nodeId = macroNumber.replace(suffix, "");
                FlowElement element = process.getFlowElement(nodeId);
                putEventParamsMacro(props, element, prop.getOrder(), expression, structurenumber);
            }
        }
    }

    /**
     * Event parameters come from an EventSupportTask directly, or from a BillTask's close-event
     * configuration with each level null-checked. Any other element adds nothing. Children are
     * quoted strings ordered after the parent, as in putExecuteResultMacro.
     */
    private static void putEventParamsMacro(Map<String, ExpressionProperty> props,
            FlowElement element, int sort, String expression, String structurenumber) {
        List<EventParam> evtParams = null;
        if (element instanceof EventSupportTask) {
            EventSupportTask task = (EventSupportTask) element;
            evtParams = task.getEventParams();
        }
        else if (element instanceof BillTask) {
            BillTask billTask = (BillTask) element;
            BillCloseConfig config = billTask.getBillCloseConfig();
            if (config != null && config.getWaitActions() != null
                    && config.getWaitActions().getCloseEvent() != null) {
                evtParams = config.getWaitActions().getCloseEvent().getParams();
            }
        }
        if (evtParams == null || evtParams.isEmpty()) {
            return;
        }
        for (int i = 0; i < evtParams.size(); i++) {
            EventParam param = evtParams.get(i);
            ProcessMarcoExpressionProp p = new ProcessMarcoExpressionProp();
            p.setName(param.getName());
            p.setParseType(PROC);
            p.setComparetype("String");
            p.setControlType("String");
            p.setHasquotes(true);
            p.setValuetype("String");
            p.setOrder(sort + i + 1);
            p.setNumber(param.getNumber());
            p.setExpression(String.format(STRINGFORMAT, expression, param.getNumber()));
            String snumber = String.format(STRINGFORMAT, structurenumber, param.getNumber());
            p.setStructurenumber(snumber);
            props.put(snumber, p);
        }
    }

    /**
     * Four execution types (by hand, automatic, skip, jump) in a fixed order, with captions
     * localized on each call.
     */
    private static List<ComboItem> getExecutionTypeItems() {
        Map<String, String> types = new LinkedHashMap<>();
        types.put(HistoryConstants.EXECUTION_TYPE_BYHAND, ResManager.loadKDString("人工", "ExpressionPropUtils_15", "bos-wf-engine",
                new Object[0]));
        types.put(HistoryConstants.EXECUTION_TYPE_BYAUTO, ResManager.loadKDString("自动", "ExpressionPropUtils_16", "bos-wf-engine",
                new Object[0]));
        types.put(HistoryConstants.EXECUTION_TYPE_SKIP, ResManager.loadKDString("跳过", "ExpressionPropUtils_17", "bos-wf-engine",
                new Object[0]));
        types.put(HistoryConstants.EXECUTION_TYPE_JUMP, ResManager.loadKDString("跳转", "ExpressionPropUtils_18", "bos-wf-engine",
                new Object[0]));
        List<ComboItem> items = new ArrayList<>(types.size());
        for (Map.Entry<String, String> entry : types.entrySet()) {
            String type = entry.getKey();
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(entry.getValue()));
            item.setValue(type);
            items.add(item);
        }
        return items;
    }

    /**
     * 支持多层级实体取属性
     *
     * @param parentProp
     * @param leftEntryPath
     *            左侧实体取值路径，非空时分录字段只取该路径下的属性
     */
    private static List<ExpressionProperty> getModelProps(ExpressionProperty parentProp,
            String leftEntryPath) {
        // param holds the entity number to list. An empty value or the literal "event" yields an
        // immutable empty list.
        String entityNumber = parentProp.getParam();
        if (WfUtils.isEmpty(entityNumber) || EVENT.equals(entityNumber)) {
            return Collections.emptyList();
        }
        // Every field the main entity type reports is examined, including fields whose parent is
        // an entry or subentry. The result is those fields filtered and shaped, followed by the
        // wf_expressionext extension rows for the same entity.
        MainEntityType mainType = BusinessObjectQueryHelper.getDataEntityType(entityNumber);
        Collection<IDataEntityProperty> values = mainType.getAllFields().values();
        List<ExpressionProperty> props = new ArrayList<>(values.size());
        Iterator<IDataEntityProperty> iter = values.iterator();
        while (iter.hasNext()) {
            ModelExpressionProp prop = new ModelExpressionProp();
            // Each new property starts with the parent's entry path, so fields of a basedata
            // reached through an entry keep that entry's context.
            String parentEntryPath = parentProp.getEntryPath();
            if (WfUtils.isNotEmpty(parentEntryPath)) {
                prop.setEntryPath(parentEntryPath);
            }
            IDataEntityProperty fieldProp = iter.next();
            // The following are not offered: attachments, fields without an alias, wf_hitaskinst's
            // delegation state, fields that TaskExtendFieldUtil marks for removal, and handles
            // without a display name.
            if (fieldProp instanceof AttachmentProp) {
                continue;
            }
            if (WfUtils.isEmpty(fieldProp.getAlias())) {
                continue;
            }
            // 表达式过滤：过滤掉流程任务表(wf_hitaskinst)中的委托状态(delegationstate)
            if (entityNumber.equals("wf_hitaskinst") && DELEGATIONSTATE.equals(fieldProp.getName())) {
                continue;
            }
            // 表达式过滤：通过不同实体找哪些属性需要去除
            if (TaskExtendFieldUtil.isSpecialPropNeedRemove(entityNumber, fieldProp)) {
                continue;
            }
            // Only IFieldHandle fields get a number, path and types. Any other field is still
            // added below with just the inherited entry path and a full name.
            if (fieldProp instanceof IFieldHandle) {
                if (((IFieldHandle) fieldProp).getDisplayName() == null) {
                    continue;
                }
                // Nesting state is inherited: entryCount counts entry levels crossed, and
                // multiPropKey tracks multi-valued hops. An entry field is offered only while the
                // parent's key is below 2 and its count is below 3.
                prop.setEntryCount(parentProp.getEntryCount());
                int parentMultiPropKey = parentProp.getMultiPropKey();
                prop.setMultiPropKey(parentMultiPropKey);
                // A field whose parent name differs from the entity number belongs to an entry.
                // With parent expression "model", field "qty" of entry "entryentity" gets entry
                // path "model.entryentity", number and path "entryentity.qty", and expression
                // "model.entryentity.qty". Its entryCount is one higher than the parent's.
                if (WfUtils.isNotEmpty(fieldProp.getParent().getName())
                        && !entityNumber.equals(fieldProp.getParent().getName())) {
                    if (parentMultiPropKey < 2 && parentProp.getEntryCount() < 3) {
                        String entryPath = String.format(STRINGFORMAT,
                                parentProp.getExpression(), fieldProp.getParent().getName());
                        prop.setEntryCount(parentProp.getEntryCount() + 1);
                        // Crossing an entry below a multi-valued hop raises the key, for example
                        // from 1 to 2, so the next level offers no entries.
                        if (parentMultiPropKey > 0) {
                            prop.setMultiPropKey(parentMultiPropKey + 1);
                        }
                        // A grandparent with its own parent means the field sits in a subentry.
                        // The number becomes "entry.subentry.field", the path has three parts and
                        // entryCount rises by 2. Both levels must be EntryType, or the field is
                        // dropped.
                        if (fieldProp.getParent().getParent() != null
                                && fieldProp.getParent().getParent().getParent() != null) {
                            entryPath = String.format("%s.%s.%s", parentProp.getExpression(),
                                    fieldProp.getParent().getParent().getName(), fieldProp
                                            .getParent().getName());
                            prop.setNumber(fieldProp.getParent().getParent().getName()
                                    + "." + fieldProp.getParent().getName()
                                    + "." + fieldProp.getName());
                            // With a left entry path set, only fields under exactly that path
                            // survive, and this check runs before any name is built.
                            if (WfUtils.isNotEmpty(leftEntryPath)
                                    && !leftEntryPath.equals(entryPath)) {
                                continue;
                            }
                            prop.setEntryPath(entryPath);
                            if (fieldProp.getParent() instanceof EntryType
                                    && (fieldProp.getParent().getParent() instanceof EntryType)) {
                                EntityType enType = (EntityType) fieldProp.getParent();
                                EntityType pEnType = (EntityType) fieldProp.getParent().getParent();
                                if (WfUtils.isNotEmpty(enType.getDisplayName().toString())
                                        && WfUtils.isNotEmpty(pEnType.getDisplayName().toString())) {
                                    prop.setName(pEnType.getDisplayName().getLocaleValue() + "."
                                            + enType.getDisplayName().getLocaleValue()
                                            + "."
                                            + ((IFieldHandle) fieldProp).getDisplayName()
                                                    .getLocaleValue());
                                }
                            }
                            else {
                                continue;
                            }
                            prop.setEntryCount(parentProp.getEntryCount() + 2);
                            prop.setPath(prop.getNumber());
                        }
                        else {
                            if (WfUtils.isNotEmpty(leftEntryPath)
                                    && !leftEntryPath.equals(entryPath)) {
                                continue;
                            }
                            prop.setEntryPath(entryPath);
                            if (fieldProp.getParent() instanceof EntryType) {
                                EntityType enType = (EntityType) fieldProp.getParent();
                                if (WfUtils.isNotEmpty(enType.getDisplayName().toString())) {
                                    prop.setName(enType.getDisplayName().getLocaleValue()
                                            + "."
                                            + ((IFieldHandle) fieldProp).getDisplayName()
                                                    .getLocaleValue());
                                }
                            }
                            // The entry path is set again to the parent expression plus the entry
                            // name, the same value built above, and compared with the left entry
                            // path once more.
                            prop.setEntryPath(parentProp.getExpression() + "."
                                    + fieldProp.getParent().getName());
                            if (WfUtils.isNotEmpty(leftEntryPath)
                                    && !leftEntryPath.equals(prop.getEntryPath())) {
                                continue;
                            }
                            prop.setNumber(fieldProp.getParent().getName() + "."
                                    + fieldProp.getName());
                            prop.setPath(prop.getNumber());
                        }
                    }
                    else {
                        continue;
                    }
                }
                else {
                    // Main-entity fields use their own name as both number and path.
                    prop.setNumber(fieldProp.getName());
                    prop.setPath(fieldProp.getName());
                }
                if ("billno".equals(prop.getNumber())) {
                    prop.setSample("KD-JKD-20190102");
                }
                if (WfUtils.isEmpty(prop.getName())) {
                    prop.setName(((IFieldHandle) fieldProp).getDisplayName().getLocaleValue());
                }
                // The expression is the parent expression, a dot and the path, so it can be
                // resolved back segment by segment in getPropByExpression.
                prop.setExpression(parentProp.getExpression() + "." + prop.getPath());
                // A parent's sample is passed to a child numbered "name". User and organization
                // references get localized sample values.
                if (WfUtils.isNotEmpty(parentProp.getSample())
                        && "name".equals(prop.getNumber())) {
                    prop.setSample(parentProp.getSample());
                }
                if (fieldProp instanceof BasedataProp || fieldProp instanceof MulBasedataProp) {
                    if (fieldProp instanceof UserProp) {
                        prop.setSample(ResManager.loadKDString("张三", "ExpressionPropUtils_19",
                                "bos-wf-engine", new Object[0]));
                    }
                    else if (fieldProp instanceof OrgProp) {
                        prop.setSample(ResManager.loadKDString("环球公司", "ExpressionPropUtils_20",
                                "bos-wf-engine", new Object[0]));
                        prop.setOrgFunc(((OrgProp) fieldProp).getOrgFunc());
                    }
                    // Basedata references stay expandable: the model parse type plus the
                    // referenced entity as param lets getNextProps list that entity's fields.
                    // Multi-basedata is dropped under a left entry path and sets multiPropKey to
                    // 1, so entries inside it can be crossed only once more.
                    prop.setParseType(MODEL);
                    // 基础资料取基础资料的id实体
                    if (fieldProp instanceof BasedataProp) {
                        prop.setParam(((BasedataProp) fieldProp).getBaseEntityId());
                    }
                    // 多基础资料：有左侧分录路径时不取
                    else if (fieldProp instanceof MulBasedataProp) {
                        if (WfUtils.isNotEmpty(leftEntryPath)) {
                            continue;
                        }
                        prop.setMultiPropKey(1);
                        prop.setParam(((MulBasedataProp) fieldProp).getBaseEntityId());
                    }
                    prop.setEntityNumber(prop.getParam());
                    prop.setControlType(F7);
                    prop.setValuetype(F7);
                    // An existing compare type gets ".F7" appended; otherwise the compare type is
                    // F7.
                    if (WfUtils.isNotEmpty(prop.getComparetype())) {
                        prop.setComparetype(prop.getComparetype() + "." + F7);
                    }
                    else {
                        prop.setComparetype(F7);
                    }
                    // Quoting depends on the referenced key: a VarcharProp id is quoted, and any
                    // other id type is written bare.
                    if (fieldProp instanceof MulBasedataProp
                            && (((MulBasedataProp) fieldProp).getRefIdProp() instanceof VarcharProp)) {
                        prop.setHasquotes(true);
                    }
                    else if (fieldProp instanceof BasedataProp
                            && (((BasedataProp) fieldProp).getRefIdProp() instanceof VarcharProp)) {
                        prop.setHasquotes(true);
                    }
                    else {
                        prop.setHasquotes(false);
                    }
                }
                else {
                    // Plain fields take their value type from getReturnType; number and boolean
                    // are unquoted and everything else is quoted. Combos list their value/name
                    // pairs as items, and booleans offer 1 and 0.
                    prop.setControlType(getControlType(fieldProp));
                    String valueType = getReturnType(fieldProp);
                    if (NUMBER.equals(valueType)
                            || "boolean".equals(valueType)) {
                        prop.setHasquotes(false);
                    }
                    else {
                        prop.setHasquotes(true);
                    }
                    prop.setValuetype(valueType);
                    if (WfUtils.isNotEmpty(prop.getComparetype())) {
                        prop.setComparetype(prop.getComparetype() + "." + F7);
                    }
                    else {
                        prop.setComparetype(valueType);
                    }
                    if (fieldProp instanceof ComboProp) {
                        ComboProp c = (ComboProp) fieldProp;
                        List<ValueMapItem> lists = c.getComboItems();
                        List<ComboItem> items = new ArrayList<>(lists.size());
                        for (ValueMapItem i : lists) {
                            ComboItem item = new ComboItem();
                            item.setValue(i.getValue());
                            item.setCaption(i.getName());
                            items.add(item);
                        }
                        prop.setItems(items);
                    }
                    else if (fieldProp instanceof BooleanProp) {
                        List<ComboItem> items = new ArrayList<>();
                        ComboItem item = new ComboItem();
                        item.setValue("1");
                        item.setCaption(new LocaleString(ResManager.loadKDString("是",
                                "ExpressionPropUtils_9", "bos-wf-engine", new Object[0])));
                        items.add(item);
                        ComboItem nitem = new ComboItem();
                        nitem.setValue("0");
                        nitem.setCaption(new LocaleString(ResManager.loadKDString("否",
                                "ExpressionPropUtils_10", "bos-wf-engine", new Object[0])));
                        items.add(nitem);
                        prop.setItems(items);
                    }
                    prop.setControlType(getControlType(fieldProp));
                }
            }
            // Full names chain display names; for example, parent "Expense" with field "Amount"
            // gives "Expense.Amount".
            if (WfUtils.isNotEmpty(parentProp.getFullName())) {
                prop.setFullName(parentProp.getFullName() + "." + prop.getName());
            }
            else {
                prop.setFullName(parentProp.getName() + "." + prop.getName());
            }
            props.add(prop);

        }
        // Extension rows for this entity are appended after the metadata fields, with the same
        // parent.
        props.addAll(getCustomPropsByType(entityNumber, parentProp));
        return props;
    }

    /**
     * Turns the wf_expressionext rows registered for an entity number into child properties of
     * parentProp. Expression and structure number are the parent's plus "." and the row number,
     * and multiPropKey and prefix come from the parent. Rows whose value entity is bos_org or
     * bos_user get it as param with the model parse type, so their fields can be listed next. Any
     * failure while reading or building the rows is rethrown as a KDException naming the entity.
     */
    private static List<ExpressionProperty> getCustomPropsByType(String entityNumber,
            ExpressionProperty parentProp) {
        // For a "proc.user." parent with fewer than four segments, such as "proc.user.initiator",
        // the parent's key is set to 0 while the children are built, so they inherit 0. It is
        // restored afterwards; multiKey -1 means nothing was changed.
        int multiKey = -1;
        String parentExpression = parentProp.getStructurenumber();
        if (WfUtils.isNotEmpty(parentExpression) && parentExpression.startsWith("proc.user.")
                && (parentExpression.split("\\.").length < 4)) {
            multiKey = parentProp.getMultiPropKey();
            parentProp.setMultiPropKey(0);
        }
        List<ExpressionProperty> props = null;
        if (props == null || props.isEmpty()) {
            props = new ArrayList<>();
            String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_expressionext", "a", "b",
                    FNAME, "name", "name");
            String sql = new StringBuilder()
                    .append("SELECT a.fnumber number,a.fcontroltype controltype,a.fcomparetype comparetype,a.fhasquotes hasquotes,a.fvaluetype valuetype,a.fvalueentitynumber valueentitynumber,a.fvaluecomboitems valuecomboitems,")
                    .append(nameSQL).append(" ").append(FROM).append(SQL_TABLE_A)
                    .append(SQL_LEFTJION)
                    .append(WHERE)
                    .append("fentitynumber = ?").toString();
            // Bind values are the request language for the name join and the entity number.
            // Together with the SQL, they form the command-context cache key.
            String lang = RequestContext.get().getLang().toString();
            String[] params = new String[] {lang, entityNumber};
            try {
                List<ExtExpressionRow> rows = getCachedData(sql, params);
                if (rows == null) {
                    rows = new ArrayList<>();
                    try (DataSet ds =
                            DB.queryDataSet(QUERYEXECUTIONINFO, DBRoute.workflow, sql, params)) {
                        Iterator<Row> iterator = ds.iterator();
                        RowMeta rowMeta = ds.getRowMeta();
                        while (iterator.hasNext()) {
                            rows.add(new ExtExpressionRow(rowMeta, iterator.next()));
                        }
                        addCachedData(sql, params, rows);
                    }
                }
                Iterator<ExtExpressionRow> iter = rows.iterator();
                while (iter.hasNext()) {
                    ExtExpressionRow r = iter.next();
                    ExpressionProperty prop = new ExpressionProperty();
                    prop.setName(r.getString("name"));
                    if (WfUtils.isNotEmpty(parentProp.getFullName())) {
                        prop.setFullName(parentProp.getFullName() + "." + prop.getName());
                    }
                    else {
                        prop.setFullName(parentProp.getName() + "." + prop.getName());
                    }
                    prop.setNumber(r.getString(NUMBER));
                    prop.setMultiPropKey(parentProp.getMultiPropKey());
                    prop.setPath(r.getString(NUMBER));
                    prop.setPrefix(parentProp.getPrefix());
                    prop.setExpression(parentProp.getExpression() + "." + prop.getPath());
                    prop.setComparetype(r.getString(COMPARETYPE));
                    prop.setControlType(r.getString(CONTROLTYPE));
                    prop.setValuetype(r.getString(VALUETYPE));
                    prop.setHasquotes(r.getBoolean(HASQUOTES));
                    prop.setEntityNumber(r.getString(VALUEENTITYNUMBER));
                    // valuecomboitems is a JSON list of objects with id and name, and the id
                    // serves as both the item id and its value.
                    if (WfUtils.isNotEmpty(r.getString("valuecomboitems"))) {
                        List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(
                                r.getString("valuecomboitems"), Map.class);
                        List<ComboItem> items = new ArrayList<>(list.size());
                        for (Map<String, String> i : list) {
                            ComboItem item = new ComboItem();
                            item.setId(getVal(i.get("id")));
                            item.setValue(getVal(i.get("id")));
                            item.setCaption(new LocaleString(i.get("name")));
                            items.add(item);
                        }
                        prop.setItems(items);
                    }
                    prop.setStructurenumber(parentProp.getStructurenumber() + "." + prop.getNumber());
                    if ("bos_org".equalsIgnoreCase(r.getString(VALUEENTITYNUMBER))
                            || BOS_USER.equalsIgnoreCase(r.getString(VALUEENTITYNUMBER))) {
                        prop.setParam(r.getString(VALUEENTITYNUMBER));
                        prop.setParseType(MODEL);
                    }
                    props.add(prop);
                }
            }
            catch (Exception e) {
                throw new KDException(WFErrorCode.conditionParseError(), String.format(
                        ResManager.loadKDString("根据实体编码获取expression表达式属性异常，实体编码：%1$s。",
                                "ExpressionPropUtils_21", "bos-wf-engine", new Object[0]),
                        entityNumber));
            }
        }
        if (multiKey != -1) {
            parentProp.setMultiPropKey(multiKey);
        }
        return props;
    }

    /**
     * Returns only the name and number of the extension rows that match both an entity number and
     * a value entity number, in query order. Unlike the private overload, it reads the database on
     * every call without the command-context cache.
     */
    public static List<Map<String, String>> getCustomPropsByType(String entityNumber,
            String valueentitynumber) {
        List<Map<String, String>> coustomProps = new ArrayList<>();
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_expressionext", "a", "b", FNAME,
                "name", "name");
        String sql = new StringBuilder()
                .append("SELECT a.fnumber number,a.fcontroltype controltype,a.fcomparetype comparetype,a.fhasquotes hasquotes,a.fvaluetype valuetype,a.fvalueentitynumber valueentitynumber,a.fvaluecomboitems valuecomboitems,")
                .append(nameSQL).append(" ").append(FROM).append(SQL_TABLE_A).append(SQL_LEFTJION)
                .append(WHERE)
                .append("fentitynumber = ? AND fvalueentitynumber = ?").toString();
        String lang = RequestContext.get().getLang().toString();
        Object[] params = new Object[] {lang, entityNumber, valueentitynumber};
        try (DataSet ds =
                DB.queryDataSet(QUERYEXECUTIONINFO, DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Map<String, String> prop = new HashMap<>();
                prop.put("name", r.getString("name"));
                prop.put(NUMBER, r.getString(NUMBER));
                coustomProps.add(prop);
            }
        }

        return coustomProps;
    }

    /**
     * Returns the function definitions, i.e. the rows with ftype 'function', for the request
     * language. The first call per language queries the table and stores a map keyed by function
     * number. An empty map counts as not loaded, so a language with no rows is queried on each
     * call. synchronized makes the check and fill atomic; the list is new each time, but it holds
     * the cached property objects.
     */
    public static synchronized List<ExpressionProperty> getFunctionProps() {
        String lang = RequestContext.get().getLang().toString();
        if (WfUtils.isEmptyForMap(localeFunctionProps.get(lang))) {
            Map<String, ExpressionProperty> functionProps = new HashMap<>();
            String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_expressionext", "a", "b",
                    FNAME, "name", "name");
            String descSQL = WfMultiLangUtils.getGeneralLangSQL("wf_expressionext", "a", "b",
                    FDESCRIPTION, DESCRIPTION, DESCRIPTION);
            StringBuilder sql = new StringBuilder();
            sql.append(SELECT)
                    .append(SQL_NUMBER)
                    .append("a.fentityNumber entityNumber,")
                    .append(SQL_CONTROLTYPE)
                    .append(SQL_COMPARETYPE)
                    .append(SQL_HASQUOTES)
                    .append(SQL_VALUETYPE)
                    .append(SQL_ORDERNUMBER)
                    .append(SQL_GROUPID)
                    .append("a.fvalueentitynumber valueentitynumber, ")
                    .append(nameSQL)
                    .append(", ")
                    .append(descSQL)
                    .append(" from ").append(SQL_TABLE_A).append(SQL_LEFTJION)
                    .append(WHERE)
                    .append("a.ftype = 'function'");
            // The only bind value is the locale used by the name and description joins.
            try (DataSet ds = DB.queryDataSet(QUERYEXECUTIONINFO, DBRoute.workflow,
                    sql.toString(), new Object[] {lang})) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    ExpressionProperty prop = new ExpressionProperty();
                    String number = r.getString(NUMBER);
                    prop.setNumber(number);
                    prop.setEntityNumber(r.getString(ENTITYNUMBER));
                    prop.setControlType(r.getString(CONTROLTYPE));
                    prop.setComparetype(r.getString(COMPARETYPE));
                    prop.setHasquotes(r.getBoolean(HASQUOTES));
                    prop.setValuetype(r.getString(VALUETYPE));
                    prop.setOrder(r.getInteger(ORDERNUMBER));
                    prop.setGroupId(r.getString(GROUPID));
                    prop.setName(r.getString("name"));
                    prop.setDescription(r.getString(DESCRIPTION));
                    prop.setType("function");
                    // Keyed by number, so when two rows share a number only the later one is kept.
                    functionProps.put(number, prop);
                }
            }
            localeFunctionProps.put(lang, functionProps);
        }
        return new ArrayList<>(localeFunctionProps.get(lang).values());
    }

    /**
     * Maps a field class to the value type used for comparison and quoting. The checks run in
     * order: booleans, whole and amount/decimal numbers, text-like fields, then date-like fields.
     * Anything else counts as String.
     */
    private static String getReturnType(IDataEntityProperty fieldProp) {
        if (fieldProp instanceof BooleanProp) {
            return "boolean";
        }
        else if (fieldProp instanceof BigIntProp || fieldProp instanceof IntegerProp
                || fieldProp instanceof AmountProp || fieldProp instanceof DecimalProp) {
            return NUMBER;
        }
        else if (fieldProp instanceof TextProp || fieldProp instanceof MuliLangTextProp
                || fieldProp instanceof BillStatusProp || fieldProp instanceof MulComboProp
                || fieldProp instanceof ComboProp || fieldProp instanceof PictureProp) {
            return "String";
        }
        else if (fieldProp instanceof CreateDateProp || fieldProp instanceof ModifyDateProp
                || fieldProp instanceof DateProp || fieldProp instanceof DateTimeProp) {
            return DATE;
        }
        return "String";
    }

    /**
     * Maps a field class to the input control of the value editor: booleans and combos as enum,
     * integer types as number, money and quantity types as decimal, and text and date fields by
     * kind. Text is the fallback, and because the boolean and combo check comes first it wins over
     * the later ones.
     */
    private static String getControlType(IDataEntityProperty fieldProp) {
        if (fieldProp instanceof BooleanProp || fieldProp instanceof ComboProp
                || fieldProp instanceof MulComboProp || fieldProp instanceof BillStatusProp) {
            return "enum";
        }
        else if (fieldProp instanceof BigIntProp || fieldProp instanceof IntegerProp) {
            return NUMBER;
        }
        else if (fieldProp instanceof PriceProp || fieldProp instanceof AmountProp
                || fieldProp instanceof QtyProp || fieldProp instanceof ExchangeRateProp
                || fieldProp instanceof DecimalProp) {
            return "decimal";
        }
        else if (fieldProp instanceof TextProp || fieldProp instanceof MuliLangTextProp) {
            return TEXT;
        }
        else if (fieldProp instanceof CreateDateProp || fieldProp instanceof ModifyDateProp
                || fieldProp instanceof DateProp || fieldProp instanceof DateTimeProp) {
            return DATE;
        }
        return TEXT;
    }

    /**
     * True only for a whole string of the form ${...} with at least one character inside, such as
     * "${a}", but not "${}" or "${a} x". The startsWith test rejects most values before the regex
     * runs, and a null value throws.
     */
    public static boolean isExpressionValue(String value) {
        return value.startsWith("${") && value.matches("\\$\\{.+\\}");
    }

    /**
     * True when the expression contains "proc.user." and no "_mc", as in "proc.user.initiator". A
     * null or empty expression gives false.
     */
    public static boolean isProcUserProp(String expression) {
        if (WfUtils.isEmpty(expression)) {
            return false;
        }
        if ((expression.contains("proc.user.") && !expression.contains("_mc"))) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only the "date" and "datetime" type names; null gives false.
     */
    public static boolean isExpressionDateType(String expressionType) {
        return DATE.equals(expressionType) || DATETIME.equals(expressionType);
    }
}
