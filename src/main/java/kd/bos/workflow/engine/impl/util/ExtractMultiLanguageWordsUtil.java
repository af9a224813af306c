/*
 * Extracts translatable text from workflow process-model JSON resources, stores it per language in
 * each resource's content, and merges stored translations back into the model JSON on demand.
 * Extraction starts at extractWordsAndSaveOrUpdate, which walks the root and every childShapes
 * entry recursively, builds flat keys such as "node_5.decisionoptions.[approve].name", and keeps
 * only leaf values whose path matches the regex list for the node's stencil type and no blacklist
 * regex. Merging (getMultiLanguageResourceData, mergeMultiLanguageWords) splits each stored key on
 * dots and walks back down the node's properties to overwrite the value. Two lazily filled static
 * tables hold the whitelist and blacklist regexes. Query helpers also supply resource ids and
 * category trees to a translation platform and build delete/insert SQL packages.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateExtAttrEntity;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignConstants;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityConstants;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Holds only static members and static state, so every caller in the process shares the same regex
 * tables.
 */
public class ExtractMultiLanguageWordsUtil {
    private static Log logger = LogFactory.getLog(ExtractMultiLanguageWordsUtil.class);

    /**
     * Blacklisted property-path regexes, tested before the whitelist so that a match here excludes
     * a path even when a stencil pattern also matches it. Filled on first read through
     * getBlackMultiLanguageProp. Its patterns use \d+ and therefore only exclude list segments
     * whose id is numeric, such as "[0]".
     */
    private static final List<String> BlackMultiLanguageProp = new ArrayList<>();
    /**
     * Maps a stencil type such as "UserTask" to the regexes that select its translatable property
     * paths. Filled on first read through getMultiLanguageProp. Extended stencil types are mapped
     * to the same list object as the type they inherit from, so the lists are shared and not
     * copied.
     */
    private static final Map<String, List<String>> multiLanguageProp = new HashMap<>();

    /**
     * Per-stencil pattern lists. Each list is the same object that is stored in multiLanguageProp,
     * so an add made after the put still reaches the map entry.
     */
    private static final List<String> DiagramProperties = new ArrayList<String>();
    private static final List<String> SequenceFlowProperties = new ArrayList<String>();
    private static final List<String> StartSignalEventProperties = new ArrayList<String>();
    private static final List<String> UserTaskProperties = new ArrayList<String>();
    private static final List<String> EndTerminateEventProperties = new ArrayList<String>();
    private static final List<String> EndNoneEventProperties = new ArrayList<String>();
    private static final List<String> AuditTaskProperties = new ArrayList<String>();
    private static final List<String> NotifyTaskProperties = new ArrayList<String>();
    private static final List<String> YunzhijiaTaskProperties = new ArrayList<String>();
    private static final List<String> AutoTaskProperties = new ArrayList<String>();
    private static final List<String> RPATaskProperties = new ArrayList<String>();
    private static final List<String> WaitTaskProperties = new ArrayList<String>();
    private static final List<String> CallActivityProperties = new ArrayList<String>();
    private static final List<String> CompensateTaskProperties = new ArrayList<String>();
    private static final List<String> CompensateEventProperties = new ArrayList<String>();
    private static final List<String> BillTaskProperties = new ArrayList<String>();
    /**
     * Suffix of the file name that makeMultiLanguagePackage returns, giving names of the form
     * "<modelKey>.<lang>.sql".
     */
    private static final String FILE_SUFFIX = ".sql";
    /**
     * Property key whose value is handled by the extended-attribute path map instead of the regex
     * walk. It is also the first segment of every extended-attribute path built in
     * getExtAttributePathMap.
     */
    private static final String EXTATTRGROUP = "extAttrGroup";
    private static final String EXT_GROUPNAME = "groupName";
    private static final String EXT_ATTRIBUTETYPE = "attributeType";
    private static final String EXT_EXTATTRVALUE = "extAttrValue";
    private static final String EXT_ATTRIBUTENUMBER = "attributeNumber";
    /**
     * Field names of a stored word document, one of which is kept per language in a resource's
     * content. The document also carries a "data" map from property path to text.
     */
    private static final String PROCESSID = "processId";
    private static final String VERSION = "version";
    private static final String RESOURCEID = "resourceId";
    private static final String MULLANGINFO = "mulLangInfo";
    private static final String CHILDSHAPES = "childShapes";
    private static final String LANG = "lang";
    private static final String NAME = "name";

    /**
     * Field names of the category-tree JSON nodes returned by getProcessCategoryData and
     * getProcessTemplateCategoryData.
     */
    private static final String CATEGORY_ID = "categoryId";
    private static final String CATEGORY_NAME = "categoryName";
    private static final String CATEGORY_PARENT_ID = "categoryParentId";
    private static final String CHILDREN_ARRAY = "childrenArray";
    /**
     * Used both as a selected field and as a filter field on the template-category table, and read
     * back from each row with getLong.
     */
    private static final String PARENT_ID = "parent.id";
    private static final String NUMBER = "number";


    /**
     * Fills the whitelist. Each pattern is matched with String.matches against the whole property
     * path after isMultiProperty has removed the leading resourceId segment and lowercased it, so
     * a pattern must cover the entire path. The segment \[.+?\] stands for the "[id]" step that
     * extractMultiLanguagePropertiesFromObject inserts for list items. For example, a UserTask
     * decision option with id "approve" yields "decisionoptions.[approve].name", which matches the
     * decisionoptions name pattern.
     */
    private synchronized static void initMultiLanguageProp() {
        DiagramProperties.add("name");
        DiagramProperties.add("documentation");
        DiagramProperties.add("entrabillname");
        // Root-diagram patterns may address the flow-element list by item id, the flow-element
        // map, variables and macros. All of them still go through the same whole-path match.
        DiagramProperties.add("flowelementlist\\.\\[.+?\\]\\.name");
        DiagramProperties.add("flowelementlist\\.\\[.+?\\]\\.documentation");
        DiagramProperties.add("flowelementmap\\.name");
        DiagramProperties.add("flowelementmap\\.documentation");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.name");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue\\.showinfo");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue\\.settinginfo");
        DiagramProperties.add("macros\\.\\[.+?\\]\\.description");
        DiagramProperties.add("startupcondrule\\.showtext");
        DiagramProperties.add("startupcondrule\\.description");
        DiagramProperties.add("billexceptionop\\.\\[.+?\\]\\.opername");
        // "BPMNDiagram" is also the stencil type that extractMultiLanguageProperties assigns to a
        // node that has neither a stencil id nor a resourceId, which in practice is the model
        // root.
        multiLanguageProp.put("BPMNDiagram", DiagramProperties);

        // UserTask, AuditTask and the next task type share most of their patterns. Each has its
        // own list, so a pattern added to one list does not reach the others.
        UserTaskProperties.add("name");
        UserTaskProperties.add("entityname");
        UserTaskProperties.add("documentation");
        UserTaskProperties.add("entityname\\.opername");

        UserTaskProperties.add("subject\\.customsubject");
        UserTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
        UserTaskProperties.add("skipcondition\\.showtext");
        UserTaskProperties.add("skipcondition\\.description");
        UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        UserTaskProperties
                .add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("participant\\.displayinfo");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue");
        UserTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        // From this point, paths such as "subject.[x].customsubject" or
        // "participant.participant.[x].value" on a UserTask node are kept for translation.
        multiLanguageProp.put("UserTask", UserTaskProperties);

        AuditTaskProperties.add("name");
        AuditTaskProperties.add("entityname");
        AuditTaskProperties.add("documentation");
        AuditTaskProperties.add("entityname\\.opername");

        AuditTaskProperties.add("subject\\.customsubject");
        AuditTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
        AuditTaskProperties.add("skipcondition\\.showtext");
        AuditTaskProperties.add("skipcondition\\.description");
        AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        AuditTaskProperties
                .add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("autoaudit\\.autoopinionwhenmatch");
        AuditTaskProperties.add("autoaudit\\.processhandler");
        AuditTaskProperties.add("auditpointmodel\\.auditpointtitle");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content");
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname");
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation");
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname");
        AuditTaskProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        AuditTaskProperties.add("participant\\.displayinfo");
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue");
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue");
        AuditTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        AuditTaskProperties.add("customauditmsg");
        // The AuditTask list is put here. The add on the next statement still takes effect because
        // the map holds this same list reference and does not keep a copy.
        multiLanguageProp.put("AuditTask", AuditTaskProperties);

        AuditTaskProperties.add("advappschememodel\\.advappschemes\\.\\[.+?\\]\\.showtext");

        BillTaskProperties.add("name");
        BillTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
        BillTaskProperties.add("billcloseconfig\\.waitactions\\.operations\\.\\[.+?\\]\\.name");
        BillTaskProperties.add("billcloseconfig\\.waitactions\\.closeevent\\.eventname");
        BillTaskProperties.add("billcloseconfig\\.waitactions\\.closeevent\\.eventparams\\.\\[.+?\\]\\.name");
        // The bill task list omits entityname and documentation, so those properties of a BillTask
        // node are not extracted.
        multiLanguageProp.put("BillTask", BillTaskProperties);

        YunzhijiaTaskProperties.add("rulescontent");
        YunzhijiaTaskProperties.add("customauditmsg");
        YunzhijiaTaskProperties.add("name");
        YunzhijiaTaskProperties.add("entityname");
        YunzhijiaTaskProperties.add("documentation");
        YunzhijiaTaskProperties.add("subject\\.customsubject");
        YunzhijiaTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.description");
        YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
        YunzhijiaTaskProperties.add("skipcondition\\.showtext");
        YunzhijiaTaskProperties.add("skipcondition\\.description");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        YunzhijiaTaskProperties
                .add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties
                .add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpointtitle");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content");
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname");
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation");
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname");
        YunzhijiaTaskProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        YunzhijiaTaskProperties.add("participant\\.displayinfo");
        YunzhijiaTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue");
        // The extended-attribute text of any of these task types is extracted separately through
        // extAttrGroup. It does not depend on these patterns, but only stencil types with a
        // non-empty list here reach that step at all.
        multiLanguageProp.put("YunzhijiaTask", YunzhijiaTaskProperties);

        AutoTaskProperties.add("name");
        AutoTaskProperties.add("service\\.entityname");
        AutoTaskProperties.add("documentation");
        AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        multiLanguageProp.put("AutoTask", AutoTaskProperties);

        NotifyTaskProperties.add("name");
        NotifyTaskProperties.add("documentation");
        NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        multiLanguageProp.put("NotifyTask", NotifyTaskProperties);

        WaitTaskProperties.add("name");
        WaitTaskProperties.add("documentation");
        WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        WaitTaskProperties.add("condition\\.showtext");
        WaitTaskProperties.add("condition\\.description");
        multiLanguageProp.put("WaitTask", WaitTaskProperties);

        RPATaskProperties.add("name");
        RPATaskProperties.add("documentation");
        RPATaskProperties.add("entityname");
        RPATaskProperties.add("rpaprocname");
        RPATaskProperties.add("rparobotalias");
        RPATaskProperties.add("rpaprocparams\\.\\[.+?\\]\\.name");
        RPATaskProperties.add("rpaprocparams\\.\\[.+?\\]\\.exprtext");
        multiLanguageProp.put("RPATask", RPATaskProperties);

        StartSignalEventProperties.add("name");
        StartSignalEventProperties.add("documentation");
        multiLanguageProp.put("StartSignalEvent", StartSignalEventProperties);

        CallActivityProperties.add("name");
        CallActivityProperties.add("callprocessname");
        CallActivityProperties.add("addresskeyname");
        CallActivityProperties.add("inparameters\\.\\[.+?\\]\\.paramname");
        CallActivityProperties.add("inparameters\\.\\[.+?\\]\\.desc");
        CallActivityProperties.add("outparameters\\.\\[.+?\\]\\.paramname");
        CallActivityProperties.add("outparameters\\.\\[.+?\\]\\.desc");
        multiLanguageProp.put("CallActivity", CallActivityProperties);

        CompensateTaskProperties.add("name");
        CompensateTaskProperties.add("documentation");
        CompensateTaskProperties.add("service\\.entityname");
        multiLanguageProp.put("CompensateTask", CompensateTaskProperties);

        CompensateEventProperties.add("name");
        CompensateEventProperties.add("documentation");
        CompensateEventProperties.add("backset\\.\\[.+?\\]\\.backnodename");
        // Registered under "BoundaryCompensateEvent", the stencil id used in model JSON, so
        // backset entries on boundary compensation events are translatable.
        multiLanguageProp.put("BoundaryCompensateEvent", CompensateEventProperties);

        EndNoneEventProperties.add("name");
        EndNoneEventProperties.add("documentation");
        multiLanguageProp.put("EndNoneEvent", EndNoneEventProperties);

        EndTerminateEventProperties.add("name");
        EndTerminateEventProperties.add("documentation");
        multiLanguageProp.put("EndTerminateEvent", EndTerminateEventProperties);

        SequenceFlowProperties.add("name");
        // SequenceFlow only contributes its name. Stencil types that are absent from the map
        // contribute nothing.
        multiLanguageProp.put("SequenceFlow", SequenceFlowProperties);

        // Must stay last. By now the map is non-empty, so the getMultiLanguageProp call inside
        // returns the map without re-entering this method, and the parent types already have lists
        // for the extended types to reuse.
        putExtendedModelMultiLangProps();
    }

    /**
     * Fills the blacklist with the condition-rule entry values under participant, circulate and
     * auto-coordinate participants. Without it, the whitelist's participant value patterns would
     * also pick up those nested values.
     */
    private synchronized static void initBlackMultiLanguageProp() {
        BlackMultiLanguageProp.add(
                "participant\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value");
        BlackMultiLanguageProp.add(
                "circulatemodel\\.circulate\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value");
        BlackMultiLanguageProp.add(
                "autocoordinatemodel\\.autocoordinate\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value");
    }

    /**
     * Collects resource ids of published models (deploymentid != 0) for an application. For every
     * enabled process definition of each model, it adds each dynamic config scheme's JSON resource
     * id and the definition's resource id, then adds the model's BPMN XML id. A HashSet removes
     * duplicates, so the returned order is unspecified. A blank application id or no published
     * models returns an empty immutable list.
     */
    public static List<Long> getWorkflowMultiLanguageIds(String applicationId) {
        if (WfUtils.isEmpty(applicationId)) {
            logger.debug("翻译平台传递过来的应用Id为空！");
            return Collections.emptyList();
        }

        Set<Long> resourceIds = new HashSet<>();
        List<Long> newResourceIds = new ArrayList<>();

        RepositoryService repositoryService = getRepositoryService();

        QFilter qFilterAppId = new QFilter("applicationid", "=", applicationId);
        QFilter qFilterDeployId = new QFilter("deploymentid", "!=", 0);

        // Both filters are combined, so discarded models are only excluded here if they have
        // deploymentid 0.
        List<ModelEntity> models = repositoryService.findModelsByFilters(new QFilter[] {qFilterAppId, qFilterDeployId});
        if (models != null && !models.isEmpty()) {
            for (ModelEntity model : models) {
                QFilter qFilterModelId = new QFilter("modelid", "=", model.getId());
                QFilter qFilterEnable = new QFilter("enable", "=", "enable");

                List<ProcessDefinitionEntity> processDefinitions = repositoryService
                        .findEntitiesByFilters(
                                "wf_processdefinition",
                                new QFilter[] {qFilterModelId, qFilterEnable}
                        );

                if (processDefinitions != null && !processDefinitions.isEmpty()) {
                    for (ProcessDefinitionEntity processDefinitionEntity : processDefinitions) {
                        List<DynamicConfigSchemeEntity> schemes = repositoryService
                                .getDynamicConfigSchemeEntitysByProcessdefineId(processDefinitionEntity.getId());

                        // The list returned for the definition is iterated directly, so the
                        // repository call is expected to return a list and not null.
                        for (DynamicConfigSchemeEntity scheme : schemes) {
                            resourceIds.add(scheme.getJsonResourceId());
                        }
                        resourceIds.add(processDefinitionEntity.getResourceId());
                    }
                    // The model's own BPMN XML resource is only added when it has at least one
                    // enabled definition. A published model whose definitions are all disabled
                    // adds no ids.
                    resourceIds.add(model.getBPMNXMLID());
                }
            }

            // When models exist but none has an enabled definition, this returns an empty mutable
            // ArrayList instead of Collections.emptyList.
            newResourceIds.addAll(resourceIds);

            return newResourceIds;
        }

        logger.debug("该应用下的没有找到已经发布的流程模型！");

        return Collections.emptyList();
    }

    /**
     * Unlike getWorkflowMultiLanguageIds, deployment state is ignored: every non-discarded model
     * of the application counts, and only its BPMN XML resource id is returned, with duplicates
     * removed and query order kept.
     */
    public static List<Long> getWorkflowModelMultiLanguageIds(String applicationId) {
        if (WfUtils.isEmpty(applicationId)) {
            logger.debug("翻译平台传递过来的应用Id为空！");
            return Collections.emptyList();
        }

        RepositoryService repositoryService = getRepositoryService();

        QFilter qFilterAppId = new QFilter("applicationid", "=", applicationId);
        QFilter qFilterEnable = new QFilter("discard", "=", Boolean.FALSE);

        List<ModelEntity> models = repositoryService.findModelsByFilters(new QFilter[] {qFilterAppId, qFilterEnable});
        if (WfUtils.isEmptyForCollection(models)) {
            logger.debug("该应用下的没有找到流程设计模型！");
            return Collections.emptyList();
        }

        return models.stream().map(ModelEntity::getBPMNXMLID).distinct().collect(Collectors.toList());
    }

    public static List<Map<String, Object>> getWorkflowTemplateMultiLanguageIds(Long categoryId) {
        if (WfUtils.isEmpty(categoryId)) {
            logger.debug("翻译平台传递过来的应用Id为空！");
            return Collections.emptyList();
        }

        RepositoryService repositoryService = getRepositoryService();

        QFilter qFilter = new QFilter("category", "=", categoryId);
        // Formats to "resourceid,number", the only two fields loaded for each template row.
        String fields = MessageFormat.format("{0},{1}", "resourceid", NUMBER);
        List<Entity> entitiesByFilters = repositoryService.findEntitiesByFilters("wf_proctemplate", new QFilter[]{qFilter}, fields, null);
        if (WfUtils.isEmptyForCollection(entitiesByFilters)) {
            logger.debug("该应用下的没有找到流程模板！");
            return Collections.emptyList();
        }

        List<Map<String, Object>> res = Lists.newArrayListWithExpectedSize(entitiesByFilters.size());
        // Each template becomes a two-entry map with "id" holding its resource id and "number" its
        // template number. Rows whose DynamicObject is null are skipped without a log.
        entitiesByFilters.forEach(t -> {
            DynamicObject dynamicObject = t.getDynamicObject();
            if (WfUtils.isNotNullObject(dynamicObject)) {
                Map<String, Object> node = Maps.newHashMapWithExpectedSize(NumberUtils.INTEGER_TWO);
                node.put("id", dynamicObject.getLong("resourceid"));
                node.put("number", dynamicObject.getString(NUMBER));
                res.add(node);
            }
        });
        return res;
    }

    /**
     * Returns one entry per dynamic config scheme, not per definition. Each entry has resourceId
     * (the scheme's JSON resource), name, number and version. Definitions with no scheme
     * contribute nothing, so a category with definitions but no schemes yields an empty mutable
     * list, while a category without enabled definitions yields the immutable empty list.
     */
    public static List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId) {
        if (WfUtils.isEmpty(categoryId)) {
            printCategoryIdNullLog();
            return Collections.emptyList();
        }

        List<Map<String, Object>> result = new ArrayList<>(16);
        List<ProcessDefinitionEntity> processDefinitions = null;
        RepositoryService repositoryService = getRepositoryService();

        QFilter qFilterEnable = new QFilter("enable", "=", "enable");

        // Leaves out definitions built from the free-flow default template and those whose version
        // is "testing", for the root and for a specific category alike.
        QFilter filter = new QFilter("template", "!=", "freeflowdefaulttpl")
                .and(new QFilter("version", "!=", "testing"));

        // getRootId falls back to 0 when no root category exists, so only a real root id selects
        // the unfiltered branch.
        if (getRootId().equals(categoryId)) {
            processDefinitions = repositoryService.findEntitiesByFilters(
                    "wf_processdefinition",
                    new QFilter[] {qFilterEnable, filter});
        } else {
            QFilter qFilterCategoryId = null;
            // Categories returned for the parent are combined with the category itself into an
            // "in" filter. With none returned, a plain equality filter is used.
            List<ProcessCategoryEntity> processCategoryEntities = repositoryService.getProcateByParentId(categoryId);
            if (processCategoryEntities != null && !processCategoryEntities.isEmpty()) {
                Set<Long> ids = new HashSet<>(processCategoryEntities.size() + 1);
                for (ProcessCategoryEntity processCategoryEntity : processCategoryEntities) {
                    ids.add(processCategoryEntity.getId());
                }
                ids.add(categoryId);
                qFilterCategoryId = new QFilter("categoryid", "in", ids);
            } else {
                qFilterCategoryId = new QFilter("categoryid", "=", categoryId);
            }

            processDefinitions = repositoryService.findEntitiesByFilters(
                    "wf_processdefinition", new QFilter[] {qFilterEnable, filter ,qFilterCategoryId}
            );
        }

        if (processDefinitions != null && !processDefinitions.isEmpty()) {
            // Indexes definitions by id so that each scheme finds its definition through
            // getProcDefId. The schemes are loaded with an "in" filter on exactly these keys.
            Map<Long, ProcessDefinitionEntity> mapData = new HashMap<>(processDefinitions.size());
            for (ProcessDefinitionEntity processDefinitionEntity : processDefinitions) {
                mapData.put(processDefinitionEntity.getId(), processDefinitionEntity);
            }
            if (!mapData.isEmpty()) {
                QFilter qFilter = new QFilter("processdefinitionid", "in", mapData.keySet());

                List<DynamicConfigSchemeEntity> schemes = repositoryService.findEntitiesByFilters(
                        "wf_processdynamicconfig",
                        new QFilter[] {qFilter});

                for (DynamicConfigSchemeEntity scheme : schemes) {
                    Long schemeResourceId = scheme.getJsonResourceId();
                    ProcessDefinitionEntity processDefinitionEntity = mapData.get(scheme.getProcDefId());

                    ILocaleString name = processDefinitionEntity.getName();
                    String number = processDefinitionEntity.getKey();

                    // The default scheme reports the definition's name and key. Any other scheme
                    // reports its own name and number, while version always comes from the
                    // definition.
                    if (!scheme.isAcquiescence()) {
                        name = scheme.getName();
                        number = scheme.getNumber();
                    }

                    // For example, a definition "P01" version 2 with a default scheme and one
                    // named scheme "S1" yields two entries: one with number "P01", and one with
                    // number "S1", both with version 2.
                    Map<String, Object> mapVal = new HashMap<>();
                    mapVal.put(RESOURCEID, schemeResourceId);
                    mapVal.put(NAME, name);
                    mapVal.put("number", number);
                    mapVal.put(VERSION, processDefinitionEntity.getVersion());

                    result.add(mapVal);
                }
            }

            return result;
        } else {
            printCategoryIdQueryEmptyLog();
            return Collections.emptyList();
        }
    }

    /**
     * Model-level counterpart of getWorkflowResourceIdsByCategoryId. It selects non-discarded
     * models in the category and the categories getProcateByParentId returns, or all of them at
     * the root. Each model yields one map with its BPMN XML resource id, name, number and version.
     * An empty id or no matching models gives an immutable empty list.
     */
    public static List<Map<String, Object>> getWorkflowModelResourceIdsByCategoryId(Long categoryId) {
        if (WfUtils.isEmpty(categoryId)) {
            printCategoryIdNullLog();
            return Collections.emptyList();
        }

        List<Map<String, Object>> result = Lists.newArrayList();
        RepositoryService repositoryService = getRepositoryService();

        QFilter qFilterEnable = new QFilter("discard", "=", Boolean.FALSE);
        List<ModelEntity> modelsByFilters;
        if (Objects.equals(getRootId(), categoryId)) {
            //根节点
            modelsByFilters = repositoryService.findModelsByFilters(new QFilter[] {qFilterEnable});
        } else {
            //非根节点
            List<ProcessCategoryEntity> processCategoryEntities = repositoryService.getProcateByParentId(categoryId);
            QFilter qFilterCategoryId;
            if (WfUtils.isEmptyForCollection(processCategoryEntities)) {
                qFilterCategoryId = new QFilter("categoryid", "=", categoryId);
            } else {
                // Uses a stream over the child categories' ids and then adds the requested id,
                // giving the same "in" filter shape as the definition query above.
                Set<Long> ids = processCategoryEntities.stream().map(Entity::getId).collect(Collectors.toSet());
                ids.add(categoryId);
                qFilterCategoryId = new QFilter("categoryid", "in", ids);
            }
            modelsByFilters = repositoryService.findModelsByFilters(new QFilter[] {qFilterEnable, qFilterCategoryId});
        }

        if (WfUtils.isEmptyForCollection(modelsByFilters)) {
            printCategoryIdQueryEmptyLog();
            return Collections.emptyList();
        }

        modelsByFilters.forEach(t -> {
            Map<String, Object> mapVal = Maps.newHashMapWithExpectedSize(4);
            mapVal.put(RESOURCEID, t.getBPMNXMLID());
            mapVal.put(NAME, t.getName());
            mapVal.put(NUMBER, t.getNumber());
            mapVal.put(VERSION, t.getVersion());
            result.add(mapVal);
        });

        return result;
    }


    /**
     * These helpers only log fixed messages. The id-based ones format the id with %s, so a null id
     * is logged as "null".
     */
    private static void printCategoryIdNullLog() {
        logger.debug("翻译平台传递过来的流程类别ID为空！");
    }

    private static void printCategoryIdQueryEmptyLog() {
        logger.debug("根据categoryId未查询到数据！");
    }

    private static void printResIdNullLog() {
        logger.warn("您所传递的参数结构不正确，资源Id:resourceId为空！");
    }

    private static void printProcessIdQueryEmptyLog(Long processId) {
        logger.warn(String.format("流程模型Id为[%s]的流程模型不存在", processId));
    }

    private static void printResIdQueryEmptyLog(Long resourceId) {
        logger.warn(String.format("资源Id为[%s]的资源不存在", resourceId));
    }

    /**
     * Returns 0 when no root category is found. Callers compare with equals, so a category id of 0
     * would then be treated as the root.
     */
    private static Long getRootId() {
        Long rootId = 0L;
        ProcessCategoryEntity processCategoryEntity = getRepositoryService().getRootProcessCategory();
        if (processCategoryEntity != null) {
            rootId = processCategoryEntity.getId();
        }
        return rootId;
    }

    /**
     * Builds a JSON tree of process categories for models, starting at the root category with
     * parent id 0. getProcessTreeNextData fills childrenArray recursively whenever the root is not
     * a leaf, so the result has the full depth of the category tree.
     */
    public static Object getProcessCategoryData() {
        JSONObject result = new JSONObject();
        RepositoryService repositoryService = getRepositoryService();
        ProcessCategoryEntity processCategoryEntity = repositoryService.getRootProcessCategory();

        Long rootId = processCategoryEntity.getId();
        String name = processCategoryEntity.getName();
        // An empty root name is replaced with a localized default label loaded from the resource
        // bundle.
        if (WfUtils.isEmpty(name)) {
            name = ResManager.loadKDString("业务云", "ProcessCategoryTreeListView_1",
                    "bos-wf-formplugin");
        }
        result.put(CATEGORY_ID, rootId);
        result.put(CATEGORY_NAME, name);
        result.put(CATEGORY_PARENT_ID, 0);
        result.put("isLeaf", processCategoryEntity.isLeaf());
        result.put("applicationid", processCategoryEntity.getApplicationId());
        if (!processCategoryEntity.isLeaf()) {
            result = getProcessTreeNextData(rootId, result);
        }
        return result;
    }

    /**
    * 查询流程模板分类数据（树形）
    */
    public static Object getProcessTemplateCategoryData() {
        // Builds a two-level template-category tree below a synthetic root whose id is the string
        // "0". Rows with the excluded category id, or with that id as parent, are skipped.
        // Categories without a parent become first-level nodes, and the rows directly under them
        // become second-level nodes. Deeper levels are not attached.
        JSONObject result = new JSONObject();
        String name = ResManager.loadKDString("全部", "GetProcTemplateCategoryTreeCmd_1",
                "bos-wf-engine");
        result.put(CATEGORY_ID, "0");
        result.put(CATEGORY_NAME, name);
        result.put(CATEGORY_PARENT_ID, org.apache.commons.lang.math.NumberUtils.INTEGER_ZERO);

        QFilter qFilter = new QFilter("id", "!=",
                ProcTemplateCategoryEntityConstants.CATEGORY_NOCODE);
        QFilter qFilter1 = new QFilter(PARENT_ID, "!=",
                ProcTemplateCategoryEntityConstants.CATEGORY_NOCODE);
        QFilter[] qFilters = {qFilter, qFilter1};
        String field = MessageFormat.format("{0},{1},{2},{3}",
                "id", PARENT_ID, "applicationid", "name");
        List<Entity> entitiesByFilters = getRepositoryService()
                .findEntitiesByFilters("wf_proctemplatecategory", qFilters, field,
                        "id ASC");

        // With no rows the root is returned without a childrenArray key, whereas the
        // model-category tree always sets one.
        if (entitiesByFilters.isEmpty()) {
            return result;
        }

        List<Long> parents = Lists.newArrayList();
        Map<Long, Entity> entityMap = Maps
                .newLinkedHashMapWithExpectedSize(entitiesByFilters.size());
        Map<Long, List<Long>> relation = Maps.newLinkedHashMap();
        // Rows arrive in ascending id order, and a child is attached only if its parent already
        // has an entry in relation. For example, ids 10 (no parent), 20 (parent 10) and 30 (parent
        // 20) give 10 → [20], while 30 is logged and dropped because only top-level ids get keys
        // in relation.
        for (Entity entity : entitiesByFilters) {
            Long id = entity.getId();
            entityMap.put(id, entity);

            DynamicObject dynamicObject = entity.getDynamicObject();
            Long parentId = dynamicObject.getLong(PARENT_ID);
            // A top-level id gets an empty child list now, so that later rows in the id order can
            // attach to it.
            if (WfUtils.isEmpty(parentId)) {
                parents.add(id);
                List<Long> children = relation.get(id);
                if (WfUtils.isNullObject(children)) {
                    children = Lists.newArrayList();
                    relation.put(id, children);
                }
                continue;
            }
            List<Long> children = relation.get(parentId);
            if (WfUtils.isNullObject(children)) {
                logger.warn(MessageFormat.format("build relationship failed! id: {0}, parentId: {1}", id, parentId));
                continue;
            }
            children.add(id);
        }
        // The array is attached before it is filled. JSONArray is mutable, so nodes added below
        // appear in result.
        JSONArray childArray = new JSONArray();
        result.put(CHILDREN_ARRAY, childArray);
        //先按照父节点存储
        for (Long parentId : parents) {
            // First-level nodes keep the order of the parents list, which follows the ascending
            // ids.
            Entity parent = entityMap.get(parentId);
            JSONObject obj = new JSONObject();
            DynamicObject dynamicObject = parent.getDynamicObject();
            obj.put(CATEGORY_ID, dynamicObject.getLong("id"));
            obj.put(CATEGORY_NAME, dynamicObject.getString("name"));
            obj.put(CATEGORY_PARENT_ID, dynamicObject.getLong(PARENT_ID));
            obj.put("applicationid", dynamicObject.getString("applicationid"));
            childArray.add(obj);
            List<Long> childIds = relation.get(parentId);
            // A first-level category without children gets no childrenArray key at all.
            if (WfUtils.isEmptyForCollection(childIds)) {
                continue;
            }

            JSONArray curChildArray = new JSONArray();
            obj.put(CHILDREN_ARRAY, curChildArray);
            for (Long childId : childIds) {
                Entity child = entityMap.get(childId);
                JSONObject childObj = new JSONObject();
                DynamicObject childDynamicObject = child.getDynamicObject();
                childObj.put(CATEGORY_ID, childDynamicObject.getLong("id"));
                childObj.put(CATEGORY_NAME, childDynamicObject.getString("name"));
                childObj.put(CATEGORY_PARENT_ID, childDynamicObject.getLong(PARENT_ID));
                childObj.put("applicationid", childDynamicObject.getString("applicationid"));
                curChildArray.add(childObj);
            }
        }

        return result;
    }

    /**
     * Appends the categories under parentNodeId (scoped to "wf_model") to a new childrenArray on
     * object and recurses into every non-leaf child, so recursion depth equals tree depth. The
     * passed object is modified in place and returned. childrenArray is set even when there are no
     * children, giving an empty array.
     */
    private static JSONObject getProcessTreeNextData(Long parentNodeId, JSONObject object) {
        JSONArray array = new JSONArray();
        List<ProcessCategoryEntity> processCategoryEntities = getRepositoryService()
                .getProcateByParentId(parentNodeId, "wf_model");
        if (processCategoryEntities != null && !processCategoryEntities.isEmpty()) {
            for (ProcessCategoryEntity entity : processCategoryEntities) {
                JSONObject obj = new JSONObject();
                obj.put(CATEGORY_ID, entity.getId());
                obj.put(CATEGORY_NAME, entity.getName());
                obj.put(CATEGORY_PARENT_ID, parentNodeId);
                obj.put("isLeaf", entity.isLeaf());
                obj.put("applicationid", entity.getApplicationId());
                if (entity.isLeaf()) {
                    array.add(obj);
                } else {
                    obj = getProcessTreeNextData(entity.getId(), obj);
                    array.add(obj);
                }
            }
            object.put(CHILDREN_ARRAY, array);
            return object;
        } else {
            object.put(CHILDREN_ARRAY, array);
            return object;
        }
    }

    /**
     * Looks up the workflow service on every call. No repository reference is cached in this
     * class.
     */
    private static RepositoryService getRepositoryService() {
        WorkflowService wfService = WfUtils.getWfService();
        return wfService.getRepositoryService();
    }

    /**
     * 扩展节点类型沿用其继承节点类型的多语言属性
     */
    private static void putExtendedModelMultiLangProps() {
        // No extended types means the base table is used as it stands.
        Set<String> types = ModelConfigUtil.getAllExtendedStencilTypes();
        if (types == null || types.isEmpty()) {
            return;
        }

        // Called from initMultiLanguageProp after the base entries are in place. The map is
        // already non-empty, so this does not re-enter initialization.
        Map<String, List<String>> multiLangProps = getMultiLanguageProp();
        for (String stencilType : types) {
            String parentType = ModelConfigUtil.getExtendNodeInheritStencilType(stencilType);
            if (parentType != null) {
                // The extended type shares the parent's list object. A parent with no entry at
                // that moment gives null, and extractMultiLanguageForProperties treats that like a
                // type with no translatable properties.
                multiLangProps.put(stencilType, multiLangProps.get(parentType));
            } else {
                logger.debug(String.format("找不到 %s 节点继承的节点类型！", stencilType));
            }
        }
    }

    /**
     * Pivots a resource's stored words so that each property path maps language to text. For
     * example, locales whose "data" contain "node_1.name" as "A" (lang zh_CN) and "B" (lang en_US)
     * give data {"node_1.name": {"zh_CN": "A", "en_US": "B"}}. The language comes from each
     * document's lang field, not from the content key. Returns an empty map when no locale holds
     * data.
     */
    public static Map<String, Object> getMultiLanguageWords(Long resourceId) {
        Map<String, Object> multiLanguageWords = new HashMap<>();

        ResourceEntity resource = getRepositoryService().getResourceById(resourceId);
        ILocaleString content = resource.getContent();
        Map<String, Object> properties = new HashMap<>();
        // name, processId and version are rewritten for every locale that has data, so the values
        // from the last locale in keySet order are the ones returned.
        for (String contentKey : content.keySet()) {
            String multiLangContent = content.get(contentKey);
            JSONObject multiLangContentObject = JSON.parseObject(multiLangContent);
            JSONObject multiLangProperties = multiLangContentObject.getJSONObject("data");

            if (!WfUtils.isEmptyString(multiLangProperties)) {
                String lang = multiLangContentObject.getString(LANG);
                String name = multiLangContentObject.getString(NAME);
                Long processId = multiLangContentObject.getLong(PROCESSID);
                String version = multiLangContentObject.getString(VERSION);
                for (String propertiesKey : multiLangProperties.keySet()) {
                    // Word values are cast to String, so a stored non-string value throws
                    // ClassCastException.
                    String propertiesValue = (String)multiLangProperties.get(propertiesKey);
                    if (!WfUtils.isEmptyString(propertiesValue)) {
                        Map<String, String> word = (Map<String, String>)properties.get(propertiesKey);
                        if (word == null) {
                            word = new HashMap<>();
                            properties.put(propertiesKey, word);
                        }
                        word.put(lang, propertiesValue);
                    }
                }

                // The shared properties map is put again on each locale. It is one object, so the
                // entries from every locale end up in it.
                multiLanguageWords.put(RESOURCEID, resourceId);
                multiLanguageWords.put(NAME, name);
                multiLanguageWords.put(PROCESSID, processId);
                multiLanguageWords.put(VERSION, version);
                multiLanguageWords.put("data", properties);
            }
        }

        return multiLanguageWords;
    }

    /**
     * Expects a map with processId, lang and a mulLangInfo list of documents that each carry a
     * resourceId and data. Each document is stamped with processId, the model name in lang (empty
     * if missing), lang and the model version, and is then written as the whole lang entry of its
     * resource's content. The caller's maps are changed in place.
     */
    public static void applyMultiLanguageWords(Map<String, Object> mutiLangDatas) {
        if (!validateMutiLangDatas(mutiLangDatas)) {
            return;
        }

        Long processId = WfUtils.getLongValueFromObj(mutiLangDatas.get(PROCESSID));
        String lang = (String)mutiLangDatas.get(LANG);
        RepositoryService repositoryService = getRepositoryService();
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>)mutiLangDatas.get(MULLANGINFO);
        // The model is looked up again for every document, and a missing model skips every
        // document. Stamping happens before the resourceId check, so documents skipped for a
        // missing id are still changed.
        for (Map<String, Object> datas : mulLangInfo) {
            datas.put(PROCESSID, processId);

            ModelEntity model = (ModelEntity)repositoryService.getModel(processId);
            if (model == null) {
                printProcessIdQueryEmptyLog(processId);
                continue;
            }

            ILocaleString modelName = model.getName();
            datas.put(NAME, modelName == null || WfUtils.isEmpty(modelName.get(lang)) ? ""
                : modelName.get(lang));
            datas.put(LANG, lang);
            datas.put(VERSION, model.getVersion());

            // resourceId is cast to Long, so a document carrying it as an Integer throws instead
            // of being skipped.
            Long resourceId = (Long)datas.get(RESOURCEID);
            if (WfUtils.isEmpty(resourceId)) {
                printResIdNullLog();
                continue;
            }

            ResourceEntity resourceEntity = repositoryService.getResourceById(resourceId);
            if (resourceEntity == null) {
                printResIdQueryEmptyLog(resourceId);
                continue;
            }

            ILocaleString content = resourceEntity.getContent();

            // Replaces the whole entry for lang, and entries for other languages stay as they
            // were. Whatever keys the caller put in the document are stored with it.
            content.setItem(lang, SerializationUtils.toJsonString(datas));
            resourceEntity.setContent(content);
            repositoryService.saveOrUpdateEntity(resourceEntity);
        }
    }

    /**
     * Variant for models and process templates in which processId is optional. For each document,
     * a template that owns the resourceId supplies its localized name and an empty version.
     * Otherwise the model found by processId supplies its name and version, and a document with
     * neither is skipped. The document is then stored as the lang entry of the resource's content.
     */
    public static void applyMultiLanguageWords4ModelAndTpl(Map<String, Object> mutiLangDatas) {
        if (!validateMutiLangDatas4ModelAndTpl(mutiLangDatas)) {
            return;
        }

        Long processId = WfUtils.getLongValueFromObj(mutiLangDatas.get(PROCESSID));
        String lang = (String)mutiLangDatas.get(LANG);
        RepositoryService repositoryService = getRepositoryService();
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        for (Map<String, Object> datas : mulLangInfo) {
            Long resourceId = (Long)datas.get(RESOURCEID);
            if (WfUtils.isEmpty(resourceId)) {
                printResIdNullLog();
                continue;
            }

            // Loads only the name field of templates whose resourceId equals this resource, which
            // decides whether the resource belongs to a template or a model.
            QFilter qFilter = new QFilter("resourceId", "=", resourceId);
            List<Entity> entitiesByFilters = repositoryService.findEntitiesByFilters(
                    "wf_proctemplate", new QFilter[]{qFilter},
                    "name", null);

            ILocaleString modelName;
            String version;
            if (WfUtils.isEmptyForCollection(entitiesByFilters)) {
                ModelEntity model = (ModelEntity) getModelByProcessId(processId, repositoryService);
                if (Objects.isNull(model)) {
                    logger.warn(MessageFormat.format("流程模型Id为空且不存在，且资源Id为[{0}]的流程模板不存在", resourceId));
                    continue;
                }
                modelName = model.getName();
                version = model.getVersion();
            } else {
                // When several templates match, the first row decides the name.
                modelName = entitiesByFilters.get(org.apache.commons.lang.math.NumberUtils.INTEGER_ZERO).getDynamicObject().getLocaleString("name");
                version = "";
            }

            // An empty or missing name for lang is stored as "", while processId is stored as
            // received, possibly null.
            datas.put(NAME, WfUtils.isNullObject(modelName)
                    || WfUtils.isEmpty(modelName.get(lang)) ? "" :
                    modelName.get(lang));
            datas.put(LANG, lang);
            datas.put(VERSION, version);
            datas.put(PROCESSID, processId);

            ResourceEntity resourceEntity = repositoryService.getResourceById(resourceId);
            if (WfUtils.isNullObject(resourceEntity)) {
                printResIdQueryEmptyLog(resourceId);
                continue;
            }
            ILocaleString content = resourceEntity.getContent();
            content.setItem(lang, SerializationUtils.toJsonString(datas));
            resourceEntity.setContent(content);
            repositoryService.saveOrUpdateEntity(resourceEntity);
        }
    }

    /**
     * Returns null after logging when processId is empty, so that the caller falls through to its
     * "neither template nor model" branch.
     */
    private static Model getModelByProcessId(Long processId, RepositoryService repositoryService) {
        if (WfUtils.isEmpty(processId)) {
            printProcessIdQueryEmptyLog(processId);
            return null;
        } else {
            return repositoryService.getModel(processId);
        }
    }

    /**
     * Builds an SQL script that rewrites translation rows for original resources. Each document's
     * new resourceId is mapped through a wf_resourcerelation row matching the model key, model
     * version and new resource id. Each mapped document becomes a delete plus an insert on
     * t_wf_gebytearray_l for that original id and lang. Returns null for invalid input or a
     * missing model, and otherwise a map with "sqls" and "fileName".
     */
    public static Map<String, Object> makeMultiLanguagePackage(Map<String, Object> mutiLangDatas) {
        if (!validateMutiLangDatas(mutiLangDatas)) {
            return null;
        }

        // processId is cast straight to Long here, unlike applyMultiLanguageWords, which converts
        // it through getLongValueFromObj.
        Long newModelId = (Long)mutiLangDatas.get(PROCESSID);
        RepositoryService repositoryService = getRepositoryService();
        ModelEntity model = (ModelEntity)repositoryService.getModel(newModelId);
        if (model == null) {
            logger.warn("流程模型Id为[%s]的流程模型不存在，请检查所传递的参数：processId是否正确！");
            return null;
        }

        String modelKey = model.getKey();
        String newVersion = model.getVersion();

        String lang = (String)mutiLangDatas.get(LANG);

        StringBuilder multiLangPackSQL = new StringBuilder();
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>)mutiLangDatas.get(MULLANGINFO);
        // One primary key is generated per document in advance. The index i moves on only when a
        // statement pair is written, so skipped documents leave unused ids at the end and never
        // cause an out-of-range index.
        String[] fpkids = ORM.create().genStringIds("wf_resource", mulLangInfo.size());
        int i = 0;
        for (Map<String, Object> datas : mulLangInfo) {
            if (datas.isEmpty()) {
                logger.warn("您所传递的参数结构不正确，资源信息：data为空！");
                continue;
            }

            Long newResourceId = (Long)datas.get(RESOURCEID);
            if (WfUtils.isEmpty(newResourceId)) {
                printResIdNullLog();
                continue;
            }

            // The three filters pick the relation rows that record which original resource a
            // resource of this model key and version came from.
            QFilter qFProcNumber = new QFilter(DesignConstants.PROCNUMBER, "=", modelKey);
            QFilter qFNewVersion = new QFilter(DesignConstants.NEWVERSION, "=", newVersion);
            QFilter qFNewResourceId = new QFilter(DesignConstants.NEWRESOURCEID, "=", newResourceId);

            List<ResourceRelationEntity> resourceRelationEntities = repositoryService
                .findEntitiesByFilters(
                    "wf_resourcerelation",
                    new QFilter[] {qFProcNumber, qFNewVersion, qFNewResourceId}
                );

            if (resourceRelationEntities != null && !resourceRelationEntities.isEmpty()) {
                // Only the first relation row is used when several match.
                ResourceRelationEntity resourceRelation = resourceRelationEntities.get(0);
                Long originalResourceId = resourceRelation.getOriginalResourceId();
                if (WfUtils.isEmpty(originalResourceId)) {
                    logger.warn("流程编码为[%s]版本号为[%s]的流程未在资源关系表里找到原资源Id！");
                    continue;
                }

                // The document is rewritten to describe the original resource: its id, original
                // model id and original version, with the name taken from the current model's
                // zh_CN value.
                datas.put(RESOURCEID, originalResourceId);
                datas.put(PROCESSID, resourceRelation.getOriginalModelId());
                datas.put(NAME, model.getName().getLocaleValue_zh_CN());
                datas.put(LANG, lang);
                datas.put(VERSION, resourceRelation.getOriginalVersion());

                // SQL 字符串字面量中的单引号需转义
                String content = SerializationUtils.toJsonString(datas).replace("'", "''");
                String sqlLang = lang.replace("'", "''");
                // Deleting before inserting leaves exactly one row per original resource and
                // language when the script runs, even if a row already existed.
                String deleteSQL = "delete from t_wf_gebytearray_l where fid = " + originalResourceId
                    + " and flocaleid='" + sqlLang + "';";
                String insertSQL = "insert into t_wf_gebytearray_l(fpkid,fid,flocaleid,fcontent) values ('"
                    + fpkids[i] + "'," + originalResourceId + ",'" + sqlLang + "','" + content + "');";

                multiLangPackSQL.append(deleteSQL).append('\n').append(insertSQL).append('\n');
                // Pairs are separated by a blank line only when more than one document was passed
                // in.
                if (mulLangInfo.size() > 1) {
                    multiLangPackSQL.append('\n');
                }

                i++;
            } else {
                logger.warn(String.format("根据流程编码[%s]和版本号[%s]查询不到流程资源关系相关记录！", modelKey, newVersion));
            }
        }

        // For model key "P01" and lang "en_US" this gives "P01.en_US.sql". The name is returned
        // even when no statement was produced and "sqls" is empty.
        String fileName = String.format("%s.%s%s", modelKey, lang, FILE_SUFFIX);
        Map<String, Object> sqls = new HashMap<>();
        sqls.put("sqls", multiLangPackSQL.toString());
        sqls.put("fileName", fileName);

        return sqls;
    }

    /**
     * Logs the first problem found and returns false, or returns true when there is none.
     */
    private static boolean validateMutiLangDatas(Map<String, Object> mutiLangDatas) {
        String errMsg = getMutiLangDatasErrMsg(mutiLangDatas);
        return validateMutiLangDatasStr(errMsg);
    }

    /**
     * Checks run in a fixed order and the first failure wins: empty map, then processId, then
     * lang, then mulLangInfo. processId and lang are cast directly, so values of another type
     * throw ClassCastException instead of producing a message.
     */
    private static String getMutiLangDatasErrMsg(Map<String, Object> mutiLangDatas) {
        if (WfUtils.isEmptyForMap(mutiLangDatas)) {
            return "The parameter you passed is incorrect, the parameter is empty, please recheck!";
        }

        Long processId = (Long)mutiLangDatas.get(PROCESSID);
        if (WfUtils.isEmpty(processId)) {
            return "The structure of the parameter you passed is incorrect and the process model Id:processId is empty!";
        }

        String lang = (String)mutiLangDatas.get(LANG);
        if (WfUtils.isEmpty(lang)) {
            return "The structure of the parameter you passed is incorrect, and the language code: lang is empty!";
        }

        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>)mutiLangDatas.get(MULLANGINFO);
        if (mulLangInfo == null || mulLangInfo.isEmpty()) {
            return "The structure of the parameter you passed is incorrect. multilingualResourceInfo: mulLangInfo is empty!";
        }

        return null;
    }

    private static boolean validateMutiLangDatas4ModelAndTpl(Map<String, Object> mutiLangDatas) {
        String errMsg = getMutiLangDatas4ModelAndTplErrMsg(mutiLangDatas);
        return validateMutiLangDatasStr(errMsg);
    }

    /**
     * Same checks as getMutiLangDatasErrMsg except processId, which may be absent for template
     * resources.
     */
    private static String getMutiLangDatas4ModelAndTplErrMsg(Map<String, Object> mutiLangDatas) {
        if (WfUtils.isEmptyForMap(mutiLangDatas)) {
            return "The parameter you passed is incorrect, the parameter is empty, please recheck!";
        }

        String lang = (String)mutiLangDatas.get(LANG);
        if (WfUtils.isEmpty(lang)) {
            return "The structure of the parameter you passed is incorrect, and the language code: lang is empty!";
        }

        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>)mutiLangDatas.get(MULLANGINFO);
        if (WfUtils.isEmptyForCollection(mulLangInfo)) {
            return "The structure of the parameter you passed is incorrect. multilingualResourceInfo: mulLangInfo is empty!";
        }

        return null;
    }

    /**
     * A null or empty message means the input passed.
     */
    private static boolean validateMutiLangDatasStr(String errMsg) {
        if (StringUtils.isNotEmpty(errMsg)) {
            logger.warn(errMsg);
            return false;
        }

        return true;
    }

    /**
     * Creates the stored word document shape shared by all writers: resourceId, lang, name,
     * processId, version and an empty, mutable data map.
     */
    public static Map<String, Object> getMultiLangResourceTemplate(Long resourceId, String name
        , Long processId, String version, String lang) {

        Map<String, Object> template = new HashMap<>();
        template.put(RESOURCEID, resourceId);
        template.put(LANG, lang);
        template.put(NAME, name);
        template.put(PROCESSID, processId);
        template.put(VERSION, version);
        template.put("data", new HashMap<>());

        return template;
    }

    /**
     * Replaces data with the given map itself, not a copy. A null map is stored as null.
     */
    public static Map<String, Object> getMultiLangResourceTemplate(Long resourceId, String name
        , Long processId, String version, String lang, Map<String, Object> data) {

            Map<String, Object> template = getMultiLangResourceTemplate(resourceId, name, processId, version, lang);

            template.put("data", data);

            return template;
    }

    /**
     * Re-extracts the translatable words of one resource in the request's language and stores them
     * as that language's entry of the resource content. It saves only when at least one word was
     * found, and it then records that language as the resource's current language.
     */
    public static void extractWordsAndSaveOrUpdate(Long resourceId, String name,
        Long processId, String version, String key) {

        String lang = RequestContext.get().getLang().toString();
        Map<String, Object> multiLanguageWords = getMultiLangResourceTemplate(resourceId, name, processId, version, lang);

        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        ResourceEntity resource = service.getRepositoryService().getResourceById(resourceId);
        String modelJson = resource.getData();
        // Treats data that is empty after removing every "{}", such as "{}" or "{}{}", as a model
        // with nothing to extract.
        if (WfUtils.isEmpty(modelJson.replace("{}", ""))) {
            return;
        }

        JSONObject root = JSON.parseObject(modelJson);
        // key is the process number. extractMultiLanguageProperties uses it to derive stencil
        // types from resource ids.
        Map<String, Object> datas = getExtractedMultiLangTerms(root, key);
        multiLanguageWords.put("data", datas);
        if (datas.size() > 0) {
            ILocaleString content = resource.getContent();
            content.setItem(lang, SerializationUtils.toJsonString(multiLanguageWords));
            resource.setContent(content);
            // Marks the stored data as being in lang. getMultiLanguageResourceData returns the
            // data unmerged when asked for this same language.
            resource.setCurrentLanguage(lang);
            service.getRepositoryService().saveOrUpdateEntity(resource);
        }
    }

    /**
     * Returns a flat map from "resourceId.path" to value for the model tree under root. Paths keep
     * their original case, since only the matching step lowercases them.
     */
    public static Map<String, Object> getExtractedMultiLangTerms(JSONObject root, String procNumber) {
        Map<String, Object> datas = new HashMap<>();
        extractMultiLanguageProperties(root, datas, procNumber);
        return datas;
    }

    /**
     * Visits a node and then every node in its childShapes, recursively, writing into the same
     * datas map. A later node with the same resourceId and path overwrites an earlier value.
     */
    private static void extractMultiLanguageProperties(JSONObject node, Map<String, Object> datas, String key) {
        String resourceId = node.getString("resourceId");

        String stencilId = node.getJSONObject("stencil") == null ? null :
                node.getJSONObject("stencil").getString("id");
        if (stencilId == null && resourceId != null) {
            // Derives the type from ids of the form key_TypeN. For example, key "P01" and
            // resourceId "P01_UserTask3" give "UserTask". key goes into the regex unquoted. If the
            // pattern does not match, replaceFirst returns the id unchanged, which has no table
            // entry, so nothing is extracted.
            stencilId = resourceId.replaceFirst(key + "_([a-zA-Z]+)\\d+", "$1");
        }

        if (stencilId == null && resourceId == null) {    //无节点类型和资源Id时按流程图根节点处理
            stencilId = "BPMNDiagram";
            resourceId = "node_1";
        }

        if (WfUtils.isNotEmpty(stencilId)) {
            extractMultiLanguageForProperties(node, datas, resourceId, stencilId);
        }

        // Each child is cast to JSONObject. A node without childShapes ends the recursion.
        JSONArray childShapes = node.getJSONArray(CHILDSHAPES);
        if (childShapes != null && childShapes.size() > 0) {
            for (Object child : childShapes) {
                extractMultiLanguageProperties((JSONObject) child, datas, key);
            }
        }
    }

    /**
     * Looks up the regex list for stencilId. With no list, or an empty one, the node is skipped
     * entirely, including its extended attributes. Each other property starts a recursive walk at
     * "resourceId.propertyKey".
     */
    private static void extractMultiLanguageForProperties(JSONObject node, Map<String, Object> datas, String resourceId,
        String stencilId) {

        List<String> multiLangProps = getMultiLanguageProp().get(stencilId);
        if (multiLangProps == null || multiLangProps.isEmpty()) {
            return;
        }

        JSONObject properties = node.getJSONObject("properties");
        //扩展节点属性
        Map<String, String> expendAttributePathMap = null;

        if (properties != null && !properties.isEmpty()) {
            for (String propertyKey : properties.keySet()) {
                Object value = properties.get(propertyKey);
                //扩展属性
                if(EXTATTRGROUP.equals(propertyKey) && value != null) {
                    // The extended-attribute path map is built at most once per node, and only if
                    // the node actually has an extAttrGroup value.
                    if(expendAttributePathMap == null) {
                        expendAttributePathMap = getExtAttributePathMap(stencilId);
                    }
                    extractMultiLanguageExtAttrProperties(datas, resourceId, expendAttributePathMap, value);
                    continue;
                }
                // For example, property "decisionoptions" on node "node_5" starts at
                // "node_5.decisionoptions", and the walk appends list ids and keys below it.
                String path = String.format("%s.%s", resourceId, propertyKey);
                extractMultiLanguagePropertiesFromObject(value, datas, path, multiLangProps);
            }
        }
    }
    /**
     * 获取扩展属性的多语言路径
     * @param stencilId 节点类型
     * @return key 为分组编码或文本类扩展属性编码，value 为对应的属性路径
     */
    private static Map<String, String> getExtAttributePathMap(String stencilId) {
        // For a group "g1" with text attribute "a1", the map gets g1 → "extAttrGroup.g1.groupName"
        // and a1 → "extAttrGroup.g1.extAttrValue.a1". Attributes whose type is not "text" get no
        // path and are never extracted.
        Map<String, String> expendAttributePathMap = new HashMap<>();
        //extAttrMap 为分组编码及其扩展属性信息
        NodeTemplateExtAttrEntity nodeTemplateExtAttrEntity = NodeTemplateUtil.getExtAttrDatas(stencilId, null);
        Map<String, JSONArray> extAttrMap = nodeTemplateExtAttrEntity.getExtAttrMap();
        if(extAttrMap != null && !extAttrMap.isEmpty()) {
            Iterator<Map.Entry<String, JSONArray>> extAttrIter = extAttrMap.entrySet().iterator();
            while (extAttrIter.hasNext()){
                Map.Entry<String, JSONArray> extAttr = extAttrIter.next();
                String groupNumber = extAttr.getKey();
                // A group path is only written when the key has no path yet. Group and attribute
                // numbers share one key space, so an attribute sharing a code with a group
                // overwrites that group's path.
                if(WfUtils.isEmpty(expendAttributePathMap.get(groupNumber))){
                    String groupNamePath = new StringBuilder().append(EXTATTRGROUP).append(".")
                        .append(groupNumber).append(".").append(EXT_GROUPNAME).toString();
                    expendAttributePathMap.put(groupNumber, groupNamePath);
                }

                JSONArray attributesArray = extAttr.getValue();
                if(attributesArray == null) {
                    continue;
                }
                for (Object object : attributesArray) {
                    JSONObject expendAttribute = (JSONObject)object;
                    String attributeType = expendAttribute.getString(EXT_ATTRIBUTETYPE);
                    if(!"text".equals(attributeType)) {
                        continue;
                    }
                    String attributesPatch = new StringBuilder().append(EXTATTRGROUP).append(".")
                        .append(groupNumber).append(".").append(EXT_EXTATTRVALUE).append(".")
                        .append(expendAttribute.getString(EXT_ATTRIBUTENUMBER)).toString();
                    expendAttributePathMap.put(expendAttribute.getString(EXT_ATTRIBUTENUMBER) , attributesPatch);
                }
            }
        } else {
            logger.debug("ExtractMultiLanguageWordsUtil.getExpendAttributePathMap is error:extAttrMap is null");
        }
        return expendAttributePathMap;
    }

    /**
     * 抽取扩展属性中用于多语言的字符串
     */
    private static void extractMultiLanguageExtAttrProperties(Map<String, Object> datas, String resourceId,
        Map<String, String> extAttrValuePathMap,Object value) {
        // Walks each group of the extAttrGroup value and copies values straight into datas without
        // the whitelist or blacklist. For example, node "node_7" with group g1 {groupName "Base",
        // extAttrValue {a1 "x", a2 5}}, where only a1 is text, gives
        // "node_7.extAttrGroup.g1.groupName" = "Base" and "node_7.extAttrGroup.g1.extAttrValue.a1"
        // = "x".
        JSONObject extAttrGroupValue = (JSONObject)value;
        Set<Map.Entry<String, Object>> entrySet = extAttrGroupValue.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            JSONObject entryValue = (JSONObject) entry.getValue();

            String groupNameValue = entryValue.getString(EXT_GROUPNAME);
            // The group name is stored for every group, even when it is null, and the group entry
            // is cast to JSONObject.
            datas.put(String.format("%s.%s", resourceId, extAttrValuePathMap.get(key)), groupNameValue);

            JSONObject extAttrValue = entryValue.getJSONObject(EXT_EXTATTRVALUE);
            if(extAttrValue == null) {
                continue;
            }
            Set<Map.Entry<String, Object>> extAttrValueEntrySet = extAttrValue.entrySet();
            for (Map.Entry<String, Object> extAttrValueEntry : extAttrValueEntrySet) {
                String extendedAttributeKey = extAttrValueEntry.getKey();
                // Attribute values are stored only for attributes that have a path, which keeps
                // non-text ones out.
                if(WfUtils.isNotEmpty(extAttrValuePathMap.get(extendedAttributeKey))){
                    datas.put(String.format("%s.%s", resourceId, extAttrValuePathMap.get(extendedAttributeKey)),
                        extAttrValueEntry.getValue());
                }
            }

        }

    }

    /**
     * Turns a property value into leaf paths. A map adds ".key" per entry. A list adds ".[id]" per
     * item. A string holding JSON is parsed and walked as if it were nested. Any other value is a
     * leaf and is checked against the regexes.
     */
    private static void extractMultiLanguagePropertiesFromObject(Object value, Map<String, Object> datas, String path,
            List<String> multiLangProps) {
        if (value instanceof Map) {
            Map<String,Object> node = (Map<String,Object>) value;
            for(Map.Entry<String, Object> entry : node.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();
                String patch = String.format("%s.%s", path, key);
                extractMultiLanguagePropertiesFromObject(val, datas, patch, multiLangProps);
            }
        } else if (value instanceof List) {
            // A map item is named by its "id", or by "itemId" when id is empty. A map with neither
            // produces "[null]". Any other item is named by its hashCode.
            List<Object> items = (List<Object>) value;
            for (Object item : items) {
                String id = null;
                if (item instanceof Map) {
                    Map<String,Object> obj = (Map<String,Object>) item;
                    id = getString(obj.get("id"));
                    id = WfUtils.isNotEmpty(id) ? id : getString(obj.get("itemId"));
                }
                else {
                    // For a list of strings this is String.hashCode, so the same text always gives
                    // the same segment.
                    id = String.valueOf(item.hashCode());
                }
                // The id is kept in original case here. isMultiProperty lowercases the whole path
                // only for matching.
                String patch = String.format("%s.[%s]", path, id);
                extractMultiLanguagePropertiesFromObject(item, datas, patch, multiLangProps);
            }
        } else if (value instanceof String && WfUtils.isJSONFormat(value)) {
            // Strings that look like JSON are walked by key. This is how JSON stored in a text
            // property can have single fields translated.
            Map<String, Object> node = null;
            try {
                // Any failure, including content that does not cast to a Map, leaves node null,
                // and the string is then treated as an ordinary leaf.
                node = (Map<String, Object>)SerializationUtils.fromJsonString((String)value, Map.class);
            } catch (Exception e) {
            }
            if (node != null) {
                for (Map.Entry<String, Object> entry : node.entrySet()) {
                    String key = entry.getKey();
                    Object val = entry.getValue();
                    String patch = String.format("%s.%s", path, key);
                    extractMultiLanguagePropertiesFromObject(val, datas, patch, multiLangProps);
                }
            } else {
                extractFromBasicProperty(value, datas, path, multiLangProps);
            }
        } else {
            extractFromBasicProperty(value, datas, path, multiLangProps);
        }
    }

    /**
     * Null-safe toString, so missing ids stay null and are not turned into the text "null".
     */
    private static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Stores the raw leaf value, which may also be a number or boolean, under its full path when
     * the path qualifies. Null values are never stored.
     */
    private static void extractFromBasicProperty(Object value, Map<String, Object> datas, String path,
        List<String> multiLangProps) {

        if (isMultiProperty(path, multiLangProps) && value != null) {
            datas.put(path, value);
        }
    }

    private static boolean isMultiProperty(String path, List<String> multiLangProps) {
        // Drops the leading resourceId segment and lowercases the rest. A path with no dot keeps
        // its whole text.
        String propPath = path.substring(path.indexOf('.') + 1).toLowerCase();

        // The blacklist is checked first, so it always wins. For example,
        // "participant.participant.[3].condrule.entryentity.[0].value" is rejected before any task
        // pattern is tried.
        List<String> blackProps = getBlackMultiLanguageProp();
        for (String regex : blackProps) {
            if (propPath.toLowerCase().matches(regex)) {
                return false;
            }
        }

        // The first whitelist match accepts the path. No match means the value is not
        // translatable.
        for (String regex : multiLangProps) {
            if (propPath.toLowerCase().matches(regex)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the request language's stored words directly into the resource's model data and saves
     * it, with that language as current. getMultiLanguageResourceData merges without saving.
     */
    @Deprecated
    public static void mergeMultiLanguageWords(Long resourceId) {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        ResourceEntity resource = service.getRepositoryService().getResourceById(resourceId);
        String modelJson = resource.getData();
        ILocaleString content = resource.getContent();
        // Returns without change when the model data is null or only "{}" text.
        if (modelJson == null || WfUtils.isEmpty(modelJson.replace("{}", ""))) {
            return;
        }

        // Only the root and its direct childShapes are indexed by resourceId, so stored keys for
        // deeper shapes find no node and are skipped.
        Map<String, Object> root = JSON.parseObject(modelJson, Map.class);
        Map<String, Map<String, Object>> relation = new HashMap<>();
        relation.put((String) root.get(RESOURCEID), root);
        List<Map<String, Object>> childShapes = (List<Map<String, Object>>) root.get(CHILDSHAPES);
        if (childShapes != null) {
            for (Map<String, Object> child : childShapes) {
                relation.put((String) child.get(RESOURCEID), child);
            }
        }

        // Nothing is written unless the request language has a stored entry with non-empty data.
        String lang = RequestContext.get().getLang().toString();
        String contentLocaleString = content.getItem(lang);
        if (!WfUtils.isEmpty(contentLocaleString)) {
            JSONObject contentObject = JSON.parseObject(contentLocaleString);
            JSONObject multiLanguageWords = contentObject.getJSONObject("data");
            if (!WfUtils.isEmptyString(multiLanguageWords)) {
                for (String multiLanguageWordsKey : multiLanguageWords.keySet()) {
                    Object wordValue = multiLanguageWords.get(multiLanguageWordsKey);
                    replaceMultiLanguageProperties(relation, multiLanguageWordsKey, wordValue);
                }

                String data = SerializationUtils.toJsonString(root);
                resource.setData(data);
                resource.setCurrentLanguage(lang);
                service.getRepositoryService().saveOrUpdateEntity(resource);
            }
        }
    }

    /**
     * 获取合并多语言词条后的modelJson
     */
    private static String getMultiLanguageResourceData(ResourceEntity resource, String lang, boolean isPatch) {
        // Merges without saving. When the resource's current language is blank or already lang, or
        // lang has no stored entry or no "data", the original data is returned as it is. Otherwise
        // every stored key is written into a parsed copy of the model, which is serialized again.
        String currentLanguage = resource.getCurrentLanguage();
        String data = resource.getData();
        if (BpmnModelUtil.isEmptyResource(data)) {
            logger.debug(String.format("%s 资源数据为空！", resource.getId()));
            return data;
        }
        // Data already in the requested language needs no merge.
        if (WfUtils.isEmpty(currentLanguage) || currentLanguage.equals(lang)) {
            return data;
        }

        // multiContent is assigned inside the condition, only after the content is known to be
        // non-null.
        String multiContent = null;
        if (resource.getContent() == null || BpmnModelUtil.isEmptyResource(
            multiContent = resource.getContent().get(lang))) {

            logger.debug(String.format("%s 资源 %s 语种数据为空！", resource.getId(), lang));
            return data;
        }
        JSONObject multiData = JSON.parseObject(multiContent).getJSONObject("data");
        if (multiData == null) {
            return data;
        }

        // Keys are looked up by resourceId, so only the root and direct child shapes can be
        // changed.
        Map<String, Object> root = (Map<String, Object>) JSON.parseObject(data, Map.class);
        Map<String, Map<String, Object>> relation = new HashMap<>();
        relation.put((String)root.get(RESOURCEID), root);
        List<Map<String, Object>> childShapes = (List<Map<String, Object>>)root.get(CHILDSHAPES);
        if (childShapes != null) {
            for (Map<String, Object> child : childShapes) {
                relation.put((String)child.get(RESOURCEID), child);
            }
        }

        // Keys are applied in the order of the stored data's keySet. Each one overwrites a single
        // property value.
        for (String itemKey : multiData.keySet()) {
            Object multiValue = multiData.get(itemKey);
            replaceMultiLanguageProperties(relation, itemKey, multiValue);
        }

        return SerializationUtils.toJsonString(root);
    }

    public static String getMultiLanguageResourceData(ResourceEntity resource, String lang) {
        return getMultiLanguageResourceData(resource, lang, false);
    }

    public static String getMultiLanguagePatchResourceData(ResourceEntity resource, String lang) {
        return getMultiLanguageResourceData(resource, lang, true);
    }

    /**
     * Splits a key such as "node_5.decisionoptions.[approve].name" on dots. The first segment
     * picks the node, and the rest is a path under its "properties" map. A key whose node is not
     * indexed is ignored.
     */
    private static void replaceMultiLanguageProperties(Map<String, Map<String, Object>> relation,
            String multiLanguageWordsKey, Object wordValue) {
        String [] strKey = multiLanguageWordsKey.split("\\.");
        String resId = strKey[0];

        Map<String, Object> node = relation.get(resId);
        if (node == null || node.size() <= 0) {
            return;
        }

        Map<String, Object> properties = (Map<String, Object>)node.get("properties");
        // Index 0 points at the resourceId segment. The walker increments before it reads, so it
        // starts at the first property name.
        if (strKey.length > 2) {
            int i = 0;
            replaceMultiLanguagePropertiesForObject(i, properties, strKey, wordValue);
        } else if (strKey.length == 2) {
            // A key of exactly two segments, such as "node_1.name", overwrites that property
            // directly. A key of one segment is ignored.
            replaceMultiLanguagePropertiesForBasic(properties, strKey, wordValue);
        }
    }

    /**
     * Advances one segment and acts on the value found there. Tracing
     * "node_5.decisionoptions.[approve].name": i=1 reads "decisionoptions", a JSONArray; the next
     * segment "[approve]" gives id "approve"; the matching element is walked with i=2, which reads
     * "name", a plain string, and overwrites it.
     */
    private static void replaceMultiLanguagePropertiesForObject(int i, Map<String, Object> properties, String[] strKey,
            Object wordValue) {
        if (i > strKey.length -1 ) {
            return;
        }
        i++;
        String key = strKey[i];
        Object subValue = properties.get(key);
        // A missing value on an intermediate segment stops the walk. A missing final segment falls
        // through to the last branch, which creates the key.
        if (subValue == null && i < strKey.length -1 ) {
            return;
        }else if (subValue instanceof JSONArray) {
            List<Map<String, Object>> subProperties = (List<Map<String, Object>>)properties.get(key);
            // Asks BpmnDiffUtil which field identifies elements of this list, and compares that
            // field with the bracketed id using String.equals, so only elements whose id field is
            // a String can match.
            String idKey = BpmnDiffUtil.getListElementUniqueKey(key);
            i++;
            String id = strKey[i].replaceAll("\\[|\\]", "");

            for (Map<String, Object> subProperty : subProperties) {
                // The recursion continues from the id segment and stops after the first matching
                // element.
                if (id.equals(subProperty.get(idKey))) {
                    replaceMultiLanguagePropertiesForObject(i, subProperty, strKey, wordValue);
                    break;
                }
            }
        } else if (subValue instanceof JSONObject) {
            Map<String, Object> subProperties = (Map<String, Object>)properties.get(key);
            // The slice starts at the current key, so the recursive call, which reads index 1
            // after incrementing from 0, continues with the next segment.
            String[] stringKey = Arrays.copyOfRange(strKey, i, strKey.length);
            replaceMultiLanguagePropertiesForObject(0, subProperties, stringKey, wordValue);
        } else if (subValue instanceof String && WfUtils.isJSONFormat(subValue)) {
            // A property that stores JSON as text is parsed, changed and written back as text,
            // matching how extraction walked it. A parse failure overwrites the whole string.
            JSONObject subValueMap = null;
            try {
                subValueMap = JSON.parseObject((String)subValue);
            } catch (Exception e) {
            }

            if (subValueMap != null) {
                String[] stringKey = Arrays.copyOfRange(strKey, i, strKey.length);
                // When the JSON string itself is the last segment, the whole string is replaced by
                // the translated value.
                if (stringKey.length == 1) {
                    properties.put(key, wordValue);
                } else {
                    replaceMultiLanguagePropertiesForObject(0, subValueMap, stringKey, wordValue);
                    properties.put(key, subValueMap.toJSONString());
                }
            } else {
                properties.put(key, wordValue);
            }
        } else {
            properties.put(key, wordValue);
        }
    }

    /**
     * Writes the last key segment on the node's properties map. With two segments that is the
     * property named in the key.
     */
    private static void replaceMultiLanguagePropertiesForBasic(Map<String, Object> properties, String []strKey,
        Object wordValue) {
        properties.put(strKey[strKey.length - 1], wordValue);
    }

    /**
     * Copies the translated words of one resource onto another resource's word layout. Either
     * resource missing is logged and nothing changes.
     */
    public static void synchronizeResourceWords(Long srcResourceId, Long targetResourceId) {
        RepositoryService repositoryService = getRepositoryService();
        ResourceEntity srcResource = (ResourceEntity)repositoryService
            .findEntityById(srcResourceId, "wf_resource");
        if (srcResource == null) {
            logger.debug(String.format("源资源Id为：[%s]的流程资源实体不存在！", srcResourceId));
            return;
        }

        ResourceEntity targetResource = (ResourceEntity)repositoryService
            .findEntityById(targetResourceId, "wf_resource");
        if (targetResource == null) {
            logger.debug(String.format("目标资源Id为：[%s]的流程资源实体不存在！", targetResourceId));
            return;
        }

        synchronizeWords(srcResource, targetResource);
    }


    /**
     * The value returned by the target content's getLocaleValue is the template for every
     * language. Each non-empty source language gets a rebuilt target entry, and the target is
     * saved once at the end.
     */
    private static void synchronizeWords(ResourceEntity srcResource, ResourceEntity targetResource) {
        ILocaleString targetContent = targetResource.getContent();
        // A target without any content, or without a value for that locale, gives no template, so
        // nothing is synchronized.
        if (targetContent == null || targetContent.isEmpty() || targetContent.getLocaleValue() == null) {
            return;
        }
        Map<String, Object> targetContentMap = (Map<String, Object>) SerializationUtils.fromJsonString(
            targetContent.getLocaleValue(), Map.class);
        ILocaleString srcContent = srcResource.getContent();
        String srcKey;
        String srcValue;

        // Languages present only in the target stay as they are, and source languages with an
        // empty value are skipped.
        for (Map.Entry<String, String> entry : srcContent.entrySet()) {
            srcKey = entry.getKey();
            srcValue = entry.getValue();
            if (WfUtils.isEmpty(srcValue)) {
                continue;
            }
            String newTargetResWords = getNewTargetResWords(targetResource, targetContent,
                targetContentMap, entry);
            targetContent.setItem(srcKey, newTargetResWords);
        }
        targetResource.setContent(targetContent);
        getRepositoryService().saveOrUpdateEntity(targetResource);
    }

    /**
     * For every language except the request language, it returns the target template re-labelled
     * with that language and the target id. Each data key is filled with the source's value for
     * the same key when that value is non-empty. Keys found only in the source are ignored, and
     * name, processId and version stay those of the target.
     */
    private static String getNewTargetResWords(ResourceEntity targetResource,
        ILocaleString targetContent, Map<String, Object> targetContentMap,
        Map.Entry<String, String> entry) {
        String srcKey = entry.getKey();
        String srcValue = entry.getValue();
        String newTargetResContent = null;
        Map<String, Object> srcContentMap = (Map<String, Object>)SerializationUtils
            .fromJsonString(srcValue, Map.class);
        String lang = RequestContext.get().getLang().toString();
        if (!lang.equals(srcKey)) {
            // This is a copy of targetContentMap. Its edits do not carry over to the
            // languages processed after it within one synchronizeWords call.
            Map<String, Object> newTargetContentMap = (Map<String, Object>) SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(targetContentMap), Map.class);
            Map<String, Object> newTargetContentData = (Map<String, Object>)newTargetContentMap.get("data");
            // For example, with a target data of {"node_1.name": "A"} and an en_US source holding
            // "B" for that key, the en_US entry becomes lang "en_US" with {"node_1.name": "B"}.
            newTargetContentMap.put("lang", srcKey);
            newTargetContentMap.put(RESOURCEID, targetResource.getId());

            Map<String, Object> srcContentData = (Map<String, Object>)srcContentMap.get("data");
            Map<String, Object> targetContentData = (Map<String, Object>)targetContentMap
                .get("data");

            if (srcContentData != null && targetContentData != null) {
                for (Map.Entry<String, Object> dataEntry : targetContentData.entrySet()) {
                    String dataKey = dataEntry.getKey();
                    // Source values are cast to String. An empty or missing source value keeps the
                    // target's text for that key.
                    String srcDataValue = (String)srcContentData.get(dataKey);
                    if (!WfUtils.isEmpty(srcDataValue)) {
                        newTargetContentData.put(dataKey, srcDataValue);
                    }
                }
            }
            newTargetContentMap.put("data", newTargetContentData);

            newTargetResContent = SerializationUtils.toJsonString(newTargetContentMap);
        } else {
            //不翻译默认语言；
            newTargetResContent = targetContent.getLocaleValue();
        }
        return newTargetResContent;
    }

    /**
     * Rewrites every language entry of a resource with the given name, processId and version,
     * keeping each entry's own lang and data. The content is replaced by a new LocaleString
     * holding only the rebuilt entries.
     */
    public static void repairMultiLangResWords(Long resourceId, String name, Long processId,
        String version) {
        ResourceEntity resourceEntity = (ResourceEntity)getRepositoryService()
            .findEntityById(resourceId, "wf_resource");
        if (resourceEntity == null) {
            logger.debug(
                String.format("修复多语言词条资源时，根据资源Id：[%s]找不到对应的流程资源实体！", resourceId));
            return;
        }
        ILocaleString content = resourceEntity.getContent();
        ILocaleString newContent = new LocaleString();
        for (Map.Entry<String, String> entry : content.entrySet()) {
            String lang = entry.getKey();
            String resourceWords = entry.getValue();
            Map<String, Object> resourceWordsMap = (Map<String, Object>)SerializationUtils
                .fromJsonString(resourceWords, Map.class);
            // Each stored entry must parse to a map. Its data is carried over by reference, and a
            // missing data is stored as null.
            Map<String, Object> data = (Map<String, Object>)resourceWordsMap.get("data");
            Map<String, Object> newContentMap = getMultiLangResourceTemplate(resourceId, name,
                processId, version, lang, data);
            newContent.setItem(lang, SerializationUtils.toJsonString(newContentMap));
        }
        resourceEntity.setContent(newContent);
        getRepositoryService().saveOrUpdateEntity(resourceEntity);
    }

    /**
     * The first call that finds the map empty triggers initMultiLanguageProp, and later calls
     * return the filled map.
     */
    private static Map<String, List<String>> getMultiLanguageProp() {
        if (multiLanguageProp.isEmpty()) {
            initMultiLanguageProp();
        }
        return multiLanguageProp;
    }

    /**
     * Fills the blacklist when it is found empty, in the same lazy way as the whitelist.
     */
    private static List<String> getBlackMultiLanguageProp() {
        if (BlackMultiLanguageProp.isEmpty()) {
            initBlackMultiLanguageProp();
        }
        return BlackMultiLanguageProp;
    }

}
