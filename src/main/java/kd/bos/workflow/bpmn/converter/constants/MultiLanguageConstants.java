/*
 * Holds only static string constants, in two kinds: plain identifiers such as "childShapes",
 * "outgoing", "BPMNDiagram" and the element type names, and Java regular expression sources that
 * describe dotted property paths inside a node's properties, grouped by node type under a shared
 * name prefix. In the pattern strings, each doubled backslash becomes one backslash in the regex,
 * so "\\." matches a literal dot and "\\[.+?\\]" matches a bracketed index holding at least one
 * character. For example, "decisionoptions\\.\\[.+?\\]\\.name" matches the path
 * "decisionoptions.[3].name". Plain keys such as "name" or "documentation" carry no escapes and
 * match only themselves. The strings are inert until compiled or compared elsewhere, and the class
 * cannot be instantiated.
 */
package kd.bos.workflow.bpmn.converter.constants;

/**
 * Multi-language constant class
 */
public class MultiLanguageConstants {


    /**
     * 子元素对象
     */
    public static final String ITEM_CHILDSHAPES = "childShapes";
    /**
     * 出口对象
     */
    public static final String ITEM_OUTGOING = "outgoing";



    /**
     * 流程
     */
    public static final String DIAGRAM = "BPMNDiagram";

    /**
     * Element type names start here and run through BILLTASK. They are literal mixed-case strings
     * with no regex escapes, unlike the path patterns further down. Any comparison made with
     * String.equals must therefore use exactly this casing: "sequenceflow" would not equal
     * SEQUENCEFLOW.
     */
    public static final String SEQUENCEFLOW = "SequenceFlow";
    /**
     * The STARTEVENT_ group further down holds only the plain keys "name" and "documentation". Its
     * second constant is named ENTITYNAME but holds "documentation", so read the value rather than
     * the name.
     */
    public static final String STARTSIGNALEVENT = "StartSignalEvent";
    /**
     * The USERTASK_ pattern group is the largest. Beyond the keys it shares with other tasks, it
     * covers circulate and auto-coordinate participant paths, billsetting page parameters and the
     * participant display info. Several of its strings are character-for-character equal to
     * AUDITTASK_, BILLTASK_ and YUNZHIJIATASK_ constants. Each one is still a separate field, so
     * editing one leaves the others unchanged.
     */
    public static final String USERTASK = "UserTask";
    /**
     * This name and the next both sit beside a single ENDEVENT_ group further down, which holds
     * only the plain keys "name" and "documentation".
     */
    public static final String ENDTERMINATEEVENT = "EndTerminateEvent";
    public static final String ENDNONEEVENT = "EndNoneEvent";
    /**
     * Beyond the shared task paths, the AUDITTASK_ group adds customauditmsg, advappschememodel
     * show text, autoaudit keys, auditpointmodel paths, auditcomment content, btnmodel extend
     * buttons and variablegroup descriptions. The auditpoint bizrule entry pattern contains two
     * bracketed indexes, one for the audit point and one for the entry.
     */
    public static final String AUDITTASK = "AuditTask";
    /**
     * The NOTIFYTASK_ group holds only name, documentation and the four inmsg/outmsg receiver
     * patterns. Each receiver pattern has two bracketed indexes, for example
     * "outmsg.[0].receiver.[1].value".
     */
    public static final String NOTIFYTASK = "NotifyTask";
    /**
     * The YUNZHIJIATASK_ group mirrors much of AUDITTASK_ and adds "rulescontent". Its outmsg
     * receiver pattern ends in ".description", while the matching AUDITTASK_ and USERTASK_
     * patterns end in ".valueshowtext".
     */
    public static final String YUNZHIJIATASK = "YunzhijiaTask";
    /**
     * The AUTOTASK_ group uses "service\\.entityname", a nested path, where the user and audit
     * task groups use the top-level key "entityname".
     */
    public static final String AUTOTASK = "AutoTask";
    /**
     * The SSCAPPROVE_ group is small: name, decision option names, variable descriptions,
     * entityname, the two autoaudit keys and documentation. It has no reject-option or receiver
     * patterns.
     */
    public static final String SSCAPPROVE = "SSCApprove";
    public static final String EVENTSUBPROCESS = "EventSubProcess";
    /**
     * The CALLACTIVITY_ group covers the called process name, the address key name, and the names
     * and descriptions of in and out parameters. Each parameter pattern has one bracketed index,
     * for example "inparameters.[0].desc".
     */
    public static final String CALLACTIVITY = "CallActivity";
    /**
     * The BILLTASK_ group adds billcloseconfig paths. Of these,
     * "billcloseconfig\\.waitactions\\.closeevent\\.eventname" has no index, while the operations
     * and eventparams patterns each have one bracketed index.
     */
    public static final String BILLTASK = "BillTask";

    /**
     * 流程内容
     */
    // NAME
    public static final String PROCESS_NAME = "name";

    // DOCUMENTATION
    public static final String PROCESS_DOCUMENTATION = "documentation";

    // ENTRABILLNAME
    public static final String PROCESS_ENTRABILLNAME = "entrabillname";

    // VARIABLEGROUP_VARIABLES[N]_DESCRIPTION
    public static final String PROCESS_VARIABLEGROUP_VARIABLES_DESCRIPTION = "variablegroup\\.variables\\.\\[.+?\\]\\.description";

    // VARIABLEGROUP_VARIABLES[N]_NAME
    public static final String PROCESS_VARIABLEGROUP_VARIABLES_NAME = "variablegroup\\.variables\\.\\[.+?\\]\\.name";

    //VARIABLEGROUP_VARIABLES[N]_GROUPREALVALUE_SHOWINFO
    public static final String PROCESS_VARIABLEGROUP_VARIABLES_GROUPREALVALUE_SHOWINFO = "variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue\\.showinfo";

    //VARIABLEGROUP_VARIABLES[N]_GROUPREALVALUE_SETTINGINFO
    public static final String PROCESS_VARIABLEGROUP_VARIABLES_GROUPREALVALUE_SETTINGINFO = "variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue\\.settinginfo";

    // FLOWELEMENTLIST[N]_NAME
    public static final String PROCESS_FLOWELEMENTLIST_NAME = "flowelementlist\\.\\[.+?\\]\\.name";

    // FLOWELEMENTLIST[N]_DOCUMENTATION
    public static final String PROCESS_FLOWELEMENTLIST_DOCUMENTATION = "flowelementlist\\.\\[.+?\\]\\.documentation";

    // FLOWELEMENTMAP_NAME
    public static final String PROCESS_FLOWELEMENTMAP_NAME = "flowelementmap\\.name";

    // FLOWELEMENTMAP_DOCUMENTATION
    public static final String PROCESS_FLOWELEMENTMAP_DOCUMENTATION = "flowelementmap\\.documentation";

    // MACROS[N]_NAME
    public static final String PROCESS_MACROS_NAME = "macros\\.\\[.+?\\]\\.name";

    // MACROS[N]_DESCRIPTION
    public static final String PROCESS_MACROS_DESCRIPTION = "macros\\.\\[.+?\\]\\.description";

    // STARTUPCONDRULE_SHOWTEXT
    public static final String PROCESS_STARTUPCONDRULE_SHOWTEXT = "startupcondrule\\.showtext";

    // STARTUPCONDRULE_DESCRIPTION
    public static final String PROCESS_STARTUPCONDRULE_DESCRIPTION = "startupcondrule\\.description";

    //BILLEXCEPTIONOP_OPERNAME
    public static final String PROCESS_BILLEXCEPTIONOP_OPERNAME = "billexceptionop\\.\\[.+?\\]\\.opername";

    /**
     * 流程节点：用户任务
     */
    // NAME
    public static final String USERTASK_NAME = "name";

    // ENTITYNAME
    public static final String USERTASK_ENTITYNAME = "entityname";

    // DOCUMENTATION
    public static final String USERTASK_DOCUMENTATION = "documentation";

    // ENTITYNAME_OPERNAME
    public static final String USERTASK_ENTITYNAME_OPERNAME = "entityname\\.opername";

    // SUBJECT_CUSTOMSUBJECT
    public static final String USERTASK_SUBJECT_CUSTOMSUBJECT_OLD = "subject\\.customsubject";

    // SUBJECT_CUSTOMSUBJECT
    public static final String USERTASK_SUBJECT_CUSTOMSUBJECT = "subject\\.\\[.+?\\]\\.customsubject";

    // DECISIONOPTIONS_NAME
    public static final String USERTASK_DECISIONOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.name";

    // DECISIONOPTIONS_REJECTOPTIONS_NAME
    public static final String USERTASK_DECISIONOPTIONS_REJECTOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name";

    // DECISIONOPTIONS_REJECTOPTIONS_DOCUMENTATION
    public static final String USERTASK_DECISIONOPTIONS_REJECTOPTIONS_DOCUMENTATION = "decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation";

    // SKIPCONDITION_SHOWTEXT
    public static final String USERTASK_SKIPCONDITION_SHOWTEXT = "skipcondition\\.showtext";

    // SKIPCONDITION_DESCRIPTION
    public static final String USERTASK_SKIPCONDITION_DESCRIPTION = "skipcondition\\.description";

    // INMSG_RECEIVER_VALUESHOWTEXT
    public static final String USERTASK_INMSG_RECEIVER_VALUESHOWTEXT = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // INMSG_RECEIVER_VALUE
    public static final String USERTASK_INMSG_RECEIVER_VALUE = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // OUTMSG_RECEIVER_VALUESHOWTEXT
    public static final String USERTASK_OUTMSG_RECEIVER_VALUESHOWTEXT = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // OUTMSG_RECEIVER_VALUE
    public static final String USERTASK_OUTMSG_RECEIVER_VALUE = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_NAME
    public static final String USERTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_NAME = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_PROCESSHANDLER
    public static final String USERTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_PROCESSHANDLER = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_AUTOOPINION
    public static final String USERTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_AUTOOPINION = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUESHOWTEXT
    public static final String USERTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUESHOWTEXT = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUE
    public static final String USERTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUE = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_OPINION
    public static final String USERTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_OPINION = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion";

    // CIRCULATEMODEL_CIRCULATE_SUGGESTION
    public static final String USERTASK_CIRCULATEMODEL_CIRCULATE_SUGGESTION = "circulatemodel\\.circulate\\.suggestion";

    // CIRCULATEMODEL_CIRCULATE_PARTICIPANT_PARTICIPANT_SHOWVALUEPRE
    public static final String USERTASK_CIRCULATEMODEL_CIRCULATE_PARTICIPANT_PARTICIPANT_SHOWVALUEPRE = "circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre";

    // CIRCULATEMODEL_CIRCULATE_PARTICIPANT_VALUESHOWTEXT
    public static final String USERTASK_CIRCULATEMODEL_CIRCULATE_PARTICIPANT_VALUESHOWTEXT = "circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext";

    // CIRCULATEMODEL_CIRCULATE_PARTICIPANT_CONDRULESHOWTEXT
    public static final String USERTASK_CIRCULATEMODEL_CIRCULATE_PARTICIPANT_CONDRULESHOWTEXT = "circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext";

    // CIRCULATEMODEL_CIRCULATE_PARTICIPANT_VALUE
    public static final String USERTASK_CIRCULATEMODEL_CIRCULATE_PARTICIPANT_VALUE = "circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value";

    // AUTOCOORDINATEMODEL_AUTOCOORDINATE_SUGGESTION
    public static final String USERTASK_AUTOCOORDINATEMODEL_AUTOCOORDINATE_SUGGESTION = "autocoordinatemodel\\.autocoordinate\\.suggestion";

    // AUTOCOORDINATEMODEL_AUTOCOORDINATE_PARTICIPANT_PARTICIPANT_SHOWVALUEPRE
    public static final String USERTASK_AUTOCOORDINATEMODEL_AUTOCOORDINATE_PARTICIPANT_PARTICIPANT_SHOWVALUEPRE = "autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre";

    // AUTOCOORDINATEMODEL_AUTOCOORDINATE_PARTICIPANT_VALUESHOWTEXT
    public static final String USERTASK_AUTOCOORDINATEMODEL_AUTOCOORDINATE_PARTICIPANT_VALUESHOWTEXT = "autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext";

    // AUTOCOORDINATEMODEL_AUTOCOORDINATE_PARTICIPANT_CONDRULESHOWTEXT
    public static final String USERTASK_AUTOCOORDINATEMODEL_AUTOCOORDINATE_PARTICIPANT_CONDRULESHOWTEXT = "autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext";

    // AUTOCOORDINATEMODEL_AUTOCOORDINATE_PARTICIPANT_VALUE
    public static final String USERTASK_AUTOCOORDINATEMODEL_AUTOCOORDINATE_PARTICIPANT_VALUE = "autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value";

    //PARTICIPANT_PARTICIPANT_VALUE
    public static final String USERTASK_PARTICIPANT_PARTICIPANT_VALUE = "participant\\.participant\\.\\[.+?\\]\\.value";

    //BLACK_PARTICIPANT_PARTICIPANT_VALUE
    public static final String BLACK_USERTASK_PARTICIPANT_PARTICIPANT_VALUE = "participant\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value";
    /**
     * Unlike most patterns here, the BLACK_ patterns restrict each index to digits with "\\d+"
     * instead of ".+?". This one matches
     * "circulatemodel.circulate.participant.[0].condrule.entryentity.[2].value" but not the same
     * path with "[a]" as an index. When a whole path is tested with String.matches, the broader
     * circulate participant value pattern above also matches this path: its lazy ".+?" can stretch
     * across "0].condrule.entryentity.[2". So any path this pattern accepts is accepted by that
     * one too.
     */
    public static final String BLACK_USERTASK_CIRCULATEMODEL_PARTICIPANT_VALUE = "circulatemodel\\.circulate\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value";
    /**
     * Same shape as the circulate variant above, under autocoordinatemodel.autocoordinate. It
     * matches for example
     * "autocoordinatemodel.autocoordinate.participant.[1].condrule.entryentity.[0].value". Any
     * path it accepts is also accepted as a whole-string match by the broader auto-coordinate
     * participant value pattern, whose ".+?" index can span the inner segments.
     */
    public static final String BLACK_USERTASK_AUTOCOORDINATEMODEL_PARTICIPANT_VALUE = "autocoordinatemodel\\.autocoordinate\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value";
    //PARTICIPANT_PARTICIPANT_VALUESHOWTEXT
    public static final String USERTASK_PARTICIPANT_PARTICIPANT_VALUESHOWTEXT = "participant\\.participant\\.\\[.+?\\]\\.valueshowtext";
    //PARTICIPANT_PARTICIPANT_REFERENCEPERSONSHOWVALUE
    public static final String USERTASK_PARTICIPANT_PARTICIPANT_REFERENCEPERSONSHOWVALUE = "participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue";
    //PARTICIPANT_PARTICIPANT_REFERENCEORGSHOWVALUE
    public static final String USERTASK_PARTICIPANT_PARTICIPANT_REFERENCEORGSHOWVALUE = "participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue";
    //PARTICIPANT_PARTICIPANT_DISPLAYINFO
    public static final String USERTASK_PARTICIPANT_PARTICIPANT_DISPLAYINFO = "participant\\.displayinfo";
    //BILLSETTING_PAGEPARAMETER_PARAMETERNAME
    public static final String USERTASK_BILLSETTING_PAGEPARAMETER_PARAMETERNAME = "billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername";

    /**
     * 流程节点：审批任务
     */
    // NAME
    public static final String AUDITTASK_NAME = "name";

    // CUSTOMAUDITMSG
    public static final String AUDITTASK_CUSTOMAUDITMSG = "customauditmsg";

    // ENTITYNAME
    public static final String AUDITTASK_ENTITYNAME = "entityname";

    // DOCUMENTATION
    public static final String AUDITTASK_DOCUMENTATION = "documentation";

    // ENTITYNAME_OPERNAME
    public static final String AUDITTASK_ENTITYNAME_OPERNAME = "entityname\\.opername";

    // SUBJECT_CUSTOMSUBJECT
    public static final String AUDITTASK_SUBJECT_CUSTOMSUBJECT_OLD = "subject\\.customsubject";

    // SUBJECT_CUSTOMSUBJECT
    public static final String AUDITTASK_SUBJECT_CUSTOMSUBJECT = "subject\\.\\[.+?\\]\\.customsubject";

    // DECISIONOPTIONS_NAME
    public static final String AUDITTASK_DECISIONOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.name";

    // DECISIONOPTIONS_REJECTOPTIONS_NAME
    public static final String AUDITTASK_DECISIONOPTIONS_REJECTOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name";

    // DECISIONOPTIONS_REJECTOPTIONS_DOCUMENTATION
    public static final String AUDITTASK_DECISIONOPTIONS_REJECTOPTIONS_DOCUMENTATION = "decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation";

    // SKIPCONDITION_SHOWTEXT
    public static final String AUDITTASK_SKIPCONDITION_SHOWTEXT = "skipcondition\\.showtext";

    // SKIPCONDITION_DESCRIPTION
    public static final String AUDITTASK_SKIPCONDITION_DESCRIPTION = "skipcondition\\.description";

    //ADVAPPSCHEMEMODEL_ADVAPPSCHEMES_SHOWTEXT
    public static final String AUDITTASK_ADVAPPSCHEMEMODEL_ADVAPPSCHEMES_SHOWTEXT = "advappschememodel\\.advappschemes\\.\\[.+?\\]\\.showtext";

    // INMSG_RECEIVER_VALUESHOWTEXT
    public static final String AUDITTASK_INMSG_RECEIVER_VALUESHOWTEXT = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // INMSG_RECEIVER_VALUE
    public static final String AUDITTASK_INMSG_RECEIVER_VALUE = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // OUTMSG_RECEIVER_VALUESHOWTEXT
    public static final String AUDITTASK_OUTMSG_RECEIVER_VALUESHOWTEXT = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // OUTMSG_RECEIVER_VALUE
    public static final String AUDITTASK_OUTMSG_RECEIVER_VALUE = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_NAME
    public static final String AUDITTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_NAME = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_PROCESSHANDLER
    public static final String AUDITTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_PROCESSHANDLER = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_AUTOOPINION
    public static final String AUDITTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_AUTOOPINION = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUESHOWTEXT
    public static final String AUDITTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUESHOWTEXT = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUE
    public static final String AUDITTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUE = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_OPINION
    public static final String AUDITTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_OPINION = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion";

    // PARTICIPANT_PARTICIPANT_VALUE
    public static final String AUDITTASK_PARTICIPANT_PARTICIPANT_VALUE = "participant\\.participant\\.\\[.+?\\]\\.value";

    // PARTICIPANT_PARTICIPANT_VALUESHOWTEXT
    public static final String AUDITTASK_PARTICIPANT_PARTICIPANT_VALUESHOWTEXT = "participant\\.participant\\.\\[.+?\\]\\.valueshowtext";

    // PARTICIPANT_PARTICIPANT_REFERENCEPERSONSHOWVALUE
    public static final String AUDITTASK_PARTICIPANT_PARTICIPANT_REFERENCEPERSONSHOWVALUE = "participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue";

    // PARTICIPANT_PARTICIPANT_REFERENCEORGSHOWVALUE
    public static final String AUDITTASK_PARTICIPANT_PARTICIPANT_REFERENCEORGSHOWVALUE = "participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue";

    //AUTOAUDIT_AUTOOPINIONWHENMATCH
    public static final String AUDITTASK_AUTOAUDIT_AUTOOPINIONWHENMATCH = "autoaudit\\.autoopinionwhenmatch";

    //AUTOAUDIT_PROCESSHANDLER
    public static final String AUDITTASK_AUTOAUDIT_PROCESSHANDLER = "autoaudit\\.processhandler";

    //AUDITPOINTMODEL_AUDITPOINTTITLE
    public static final String AUDITTASK_AUDITPOINTMODEL_AUDITPOINTTITLE = "auditpointmodel\\.auditpointtitle";

    //AUDITPOINTMODEL_AUDITPOINTS_DISPLAYNAME
    public static final String AUDITTASK_AUDITPOINTMODEL_AUDITPOINTS_DISPLAYNAME = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname";

    //AUDITPOINTMODEL_AUDITPOINTS_ERRORMESSAGE
    public static final String AUDITTASK_AUDITPOINTMODEL_AUDITPOINTS_ERRORMESSAGE = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage";

    //AUDITPOINTMODEL_AUDITPOINTS_INSTRUCTION
    public static final String AUDITTASK_AUDITPOINTMODEL_AUDITPOINTS_INSTRUCTION = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction";

    //AUDITPOINTMODEL_AUDITPOINTS_BIZRULE_EXPRESSION
    public static final String AUDITTASK_AUDITPOINTMODEL_AUDITPOINTS_BIZRULE_EXPRESSION = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression";

    //AUDITPOINTMODEL_AUDITPOINTS_BIZRULE_EXPRESSION_ENTRYENTITY_VALUE
    public static final String AUDITTASK_AUDITPOINTMODEL_AUDITPOINTS_BIZRULE_EXPRESSION_ENTRYENTITY_VALUE = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value";

    //AUDITCOMMENTMODEL_AUDITCOMMENTS_CONTENT
    public static final String AUDITTASK_AUDITCOMMENTMODEL_AUDITCOMMENTS_CONTENT = "auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content";

    //BTNMODEL_EXTENDBTNS_BTNNAME
    public static final String AUDITTASK_BTNMODEL_EXTENDBTNS_BTNNAME = "btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname";

    //BTNMODEL_EXTENDBTNS_OPERATIONNAME
    public static final String AUDITTASK_BTNMODEL_EXTENDBTNS_OPERATIONNAME = "btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname";

    //BTNMODEL_EXTENDBTNS_EXTBTN_OPERATION
    public static final String AUDITTASK_BTNMODEL_EXTENDBTNS_EXTBTN_OPERATION = "btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation";

    //VARIABLEGROUP_VARIABLES_DESCRIPTION
    public static final String AUDITTASK_VARIABLEGROUP_VARIABLES_DESCRIPTION = "variablegroup\\.variables\\.\\[.+?\\]\\.description";

    /**
     * 流程节点：单据任务
     */
    //NAME
    public static final String BILLTASK_NAME = "name";

    // SUBJECT_CUSTOMSUBJECT
    public static final String BILLTASK_SUBJECT_CUSTOMSUBJECT = "subject\\.\\[.+?\\]\\.customsubject";

    // OUTMSG_RECEIVER_DESCRIPTION
    public static final String BILLTASK_OUTMSG_RECEIVER_DESCRIPTION = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // OUTMSG_RECEIVER_VALUE
    public static final String BILLTASK_OUTMSG_RECEIVER_VALUE = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // INMSG_RECEIVER_VALUESHOWTEXT
    public static final String BILLTASK_INMSG_RECEIVER_VALUESHOWTEXT = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // INMSG_RECEIVER_VALUE
    public static final String BILLTASK_INMSG_RECEIVER_VALUE = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // DECISIONOPTIONS_NAME
    public static final String BILLTASK_DECISIONOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.name";

    // DECISIONOPTIONS_REJECTOPTIONS_NAME
    public static final String BILLTASK_DECISIONOPTIONS_REJECTOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name";

    // DECISIONOPTIONS_REJECTOPTIONS_DOCUMENTATION
    public static final String BILLTASK_DECISIONOPTIONS_REJECTOPTIONS_DOCUMENTATION = "decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_NAME
    public static final String BILLTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_NAME = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_PROCESSHANDLER
    public static final String BILLTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_PROCESSHANDLER = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_AUTOOPINION
    public static final String BILLTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_AUTOOPINION = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUESHOWTEXT
    public static final String BILLTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUESHOWTEXT = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUE
    public static final String BILLTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUE = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_OPINION
    public static final String BILLTASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_OPINION = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion";

    //BILLCLOSECONFIG_WAITACTIONS_OPERATIONS_NAME
    public static final String BILLTASK_BILLCLOSECONFIG_WAITACTIONS_OPERATIONS_NAME = "billcloseconfig\\.waitactions\\.operations\\.\\[.+?\\]\\.name";

    //BILLCLOSECONFIG_WAITACTIONS_CLOSEEVENT_EVENTNAME
    public static final String BILLTASK_BILLCLOSECONFIG_WAITACTIONS_CLOSEEVENT_EVENTNAME = "billcloseconfig\\.waitactions\\.closeevent\\.eventname";

    //BILLCLOSECONFIG_WAITACTIONS_CLOSEEVENT_EVENTPARAMS_NAME
    public static final String BILLTASK_BILLCLOSECONFIG_WAITACTIONS_CLOSEEVENT_EVENTPARAMS_NAME = "billcloseconfig\\.waitactions\\.closeevent\\.eventparams\\.\\[.+?\\]\\.name";

    /**
     * 流程节点：云之家待办任务
     */
    //RULESCONTENT
    public static final String YUNZHIJIATASK_RULESCONTENT = "rulescontent";

    // NAME
    public static final String YUNZHIJIATASK_NAME = "name";

    // ENTITYNAME
    public static final String YUNZHIJIATASK_ENTITYNAME = "entityname";

    // CUSTOMAUDITMSG
    public static final String YUNZHIJIATASK_CUSTOMAUDITMSG = "customauditmsg";

    // DOCUMENTATION
    public static final String YUNZHIJIATASK_DOCUMENTATION = "documentation";

    // SUBJECT_CUSTOMSUBJECT
    public static final String YUNZHIJIATASK_SUBJECT_CUSTOMSUBJECT_OLD = "subject\\.customsubject";

    // SUBJECT_CUSTOMSUBJECT
    public static final String YUNZHIJIATASK_SUBJECT_CUSTOMSUBJECT = "subject\\.\\[.+?\\]\\.customsubject";

    // SKIPCONDITION_SHOWTEXT
    public static final String YUNZHIJIATASK_SKIPCONDITION_SHOWTEXT = "skipcondition\\.showtext";

    // SKIPCONDITION_DESCRIPTION
    public static final String YUNZHIJIATASK_SKIPCONDITION_DESCRIPTION = "skipcondition\\.description";

    // OUTMSG_RECEIVER_DESCRIPTION
    public static final String YUNZHIJIATASK_OUTMSG_RECEIVER_DESCRIPTION = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.description";

    // OUTMSG_RECEIVER_VALUE
    public static final String YUNZHIJIATASK_OUTMSG_RECEIVER_VALUE = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // INMSG_RECEIVER_VALUESHOWTEXT
    public static final String YUNZHIJIATASK_INMSG_RECEIVER_VALUESHOWTEXT = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // INMSG_RECEIVER_VALUE
    public static final String YUNZHIJIATASK_INMSG_RECEIVER_VALUE = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // DECISIONOPTIONS_NAME
    public static final String YUNZHIJIATASK_DECISIONOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.name";

    // DECISIONOPTIONS_REJECTOPTIONS_NAME
    public static final String YUNZHIJIATASK_DECISIONOPTIONS_REJECTOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name";

    // DECISIONOPTIONS_REJECTOPTIONS_DOCUMENTATION
    public static final String YUNZHIJIATASK_DECISIONOPTIONS_REJECTOPTIONS_DOCUMENTATION = "decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_NAME
    public static final String YUNZHIJIATASK_EXPIREMODEL_TIMECONTROLS_OPERATION_NAME = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_PROCESSHANDLER
    public static final String YUNZHIJIATASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_PROCESSHANDLER = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_AUTOOPINION
    public static final String YUNZHIJIATASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_AUTOOPINION = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUESHOWTEXT
    public static final String YUNZHIJIATASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUESHOWTEXT = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUE
    public static final String YUNZHIJIATASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_VALUE = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value";

    // EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_OPINION
    public static final String YUNZHIJIATASK_EXPIREMODEL_TIMECONTROLS_OPERATION_CONFIG_OPINION = "expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion";

    // PARTICIPANT_PARTICIPANT_VALUE
    public static final String YUNZHIJIATASK_PARTICIPANT_PARTICIPANT_VALUE = "participant\\.participant\\.\\[.+?\\]\\.value";

    // PARTICIPANT_PARTICIPANT_VALUESHOWTEXT
    public static final String YUNZHIJIATASK_PARTICIPANT_PARTICIPANT_VALUESHOWTEXT = "participant\\.participant\\.\\[.+?\\]\\.valueshowtext";

    // PARTICIPANT_PARTICIPANT_REFERENCEPERSONSHOWVALUE
    public static final String YUNZHIJIATASK_PARTICIPANT_PARTICIPANT_REFERENCEPERSONSHOWVALUE = "participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue";

    // PARTICIPANT_PARTICIPANT_REFERENCEORGSHOWVALUE
    public static final String YUNZHIJIATASK_PARTICIPANT_PARTICIPANT_REFERENCEORGSHOWVALUE = "participant\\.participant\\.\\[.+?\\]\\.referencePersonShowValue";

    //AUDITPOINTMODEL_AUDITPOINTTITLE
    public static final String YUNZHIJIATASK_AUDITPOINTMODEL_AUDITPOINTTITLE = "auditpointmodel\\.auditpointtitle";

    //AUDITPOINTMODEL_AUDITPOINTS_DISPLAYNAME
    public static final String YUNZHIJIATASK_AUDITPOINTMODEL_AUDITPOINTS_DISPLAYNAME = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname";

    //AUDITPOINTMODEL_AUDITPOINTS_ERRORMESSAGE
    public static final String YUNZHIJIATASK_AUDITPOINTMODEL_AUDITPOINTS_ERRORMESSAGE = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage";

    //AUDITPOINTMODEL_AUDITPOINTS_INSTRUCTION
    public static final String YUNZHIJIATASK_AUDITPOINTMODEL_AUDITPOINTS_INSTRUCTION = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction";

    //AUDITPOINTMODEL_AUDITPOINTS_BIZRULE_EXPRESSION
    public static final String YUNZHIJIATASK_AUDITPOINTMODEL_AUDITPOINTS_BIZRULE_EXPRESSION = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression";

    //AUDITPOINTMODEL_AUDITPOINTS_BIZRULE_EXPRESSION_ENTRYENTITY_VALUE
    public static final String YUNZHIJIATASK_AUDITPOINTMODEL_AUDITPOINTS_BIZRULE_EXPRESSION_ENTRYENTITY_VALUE = "auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value";

    //AUDITCOMMENTMODEL_AUDITCOMMENTS_CONTENT
    public static final String YUNZHIJIATASK_AUDITCOMMENTMODEL_AUDITCOMMENTS_CONTENT = "auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content";

    //BTNMODEL_EXTENDBTNS_BTNNAME
    public static final String YUNZHIJIATASK_BTNMODEL_EXTENDBTNS_BTNNAME = "btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname";

    //BTNMODEL_EXTENDBTNS_OPERATIONNAME
    public static final String YUNZHIJIATASK_BTNMODEL_EXTENDBTNS_OPERATIONNAME = "btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname";

    //BTNMODEL_EXTENDBTNS_EXTBTN_OPERATION
    public static final String YUNZHIJIATASK_BTNMODEL_EXTENDBTNS_EXTBTN_OPERATION = "btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation";

    //VARIABLEGROUP_VARIABLES_DESCRIPTION
    public static final String YUNZHIJIATASK_VARIABLEGROUP_VARIABLES_DESCRIPTION = "variablegroup\\.variables\\.\\[.+?\\]\\.description";

    /**
     * 流程节点：自动任务
     */
    // NAME
    public static final String AUTOTASK_NAME = "name";

    // SERVICE_ENTITYNAME
    public static final String AUTOTASK_SERVICE_ENTITYNAME = "service\\.entityname";

    // DOCUMENTATION
    public static final String AUTOTASK_DOCUMENTATION = "documentation";

    // OUTMSG_RECEIVER_VALUESHOWTEXT
    public static final String AUTOTASK_OUTMSG_RECEIVER_VALUESHOWTEXT = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // OUTMSG_RECEIVER_VALUE
    public static final String AUTOTASK_OUTMSG_RECEIVER_VALUE = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // INMSG_RECEIVER_VALUESHOWTEXT
    public static final String AUTOTASK_INMSG_RECEIVER_VALUESHOWTEXT = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // INMSG_RECEIVER_VALUE
    public static final String AUTOTASK_INMSG_RECEIVER_VALUE = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    /**
     * 流程节点：通知任务
     */
    // NAME
    public static final String NOTIFYTASK_NAME = "name";

    // DOCUMENTATION
    public static final String NOTIFYTASK_DOCUMENTATION = "documentation";

    // OUTMSG_RECEIVER_VALUESHOWTEXT
    public static final String NOTIFYTASK_OUTMSG_RECEIVER_VALUESHOWTEXT = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // OUTMSG_RECEIVER_VALUE
    public static final String NOTIFYTASK_OUTMSG_RECEIVER_VALUE = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // INMSG_RECEIVER_VALUESHOWTEXT
    public static final String NOTIFYTASK_INMSG_RECEIVER_VALUESHOWTEXT = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // INMSG_RECEIVER_VALUE
    public static final String NOTIFYTASK_INMSG_RECEIVER_VALUE = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    /**
     * 流程节点：SSC审批订单节点
     */
    // NAME
    public static final String SSCAPPROVE_NAME = "name";

    // DECISIONOPTIONS_NAME
    public static final String SSCAPPROVE_DECISIONOPTIONS_NAME = "decisionoptions\\.\\[.+?\\]\\.name";

    // VARIABLEGROUP_VARIABLES_DESCRIPTION
    public static final String SSCAPPROVE_VARIABLEGROUP_VARIABLES_DESCRIPTION = "variablegroup\\.variables\\.\\[.+?\\]\\.description";

    // ENTITYNAME
    public static final String SSCAPPROVE_ENTITYNAME = "entityname";

    //AUTOAUDIT_AUTOOPINIONWHENMATCH
    public static final String SSCAPPROVE_AUTOAUDIT_AUTOOPINIONWHENMATCH = "autoaudit\\.autoopinionwhenmatch";

    //AUTOAUDIT_PROCESSHANDLER
    public static final String SSCAPPROVE_AUTOAUDIT_PROCESSHANDLER = "autoaudit\\.processhandler";

    // DOCUMENTATION
    public static final String SSCAPPROVE_DOCUMENTATION = "documentation";

    /**
     * 流程节点：等待任务
     */
    // NAME
    public static final String WAITTASK_NAME = "name";

    // DOCUMENTATION
    public static final String WAITTASK_DOCUMENTATION = "documentation";

    // OUTMSG_RECEIVER_VALUESHOWTEXT
    public static final String WAITTASK_OUTMSG_RECEIVER_VALUESHOWTEXT = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // OUTMSG_RECEIVER_VALUE
    public static final String WAITTASK_OUTMSG_RECEIVER_VALUE = "outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // INMSG_RECEIVER_VALUESHOWTEXT
    public static final String WAITTASK_INMSG_RECEIVER_VALUESHOWTEXT = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext";

    // INMSG_RECEIVER_VALUE
    public static final String WAITTASK_INMSG_RECEIVER_VALUE = "inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value";

    // CONDITION_SHOWTEXT
    public static final String WAITTASK_CONDITION_SHOWTEXT = "condition\\.showtext";

    // CONDITION_DESCRIPTION
    public static final String WAITTASK_CONDITION_DESCRIPTION = "condition\\.description";

    /**
     * 流程节点：RPA任务节点
     */
    // NAME
    public static final String RPATASK_NAME = "name";

    // DOCUMENTATION
    public static final String RPATASK_DOCUMENTATION = "documentation";

    // ENTITYNAME
    public static final String RPATASK_ENTITYNAME = "entityname";

    // RPAPROCNAME
    public static final String RPATASK_RPAPROCNAME = "rpaprocname";

    // RPAROBOTALIAS
    public static final String RPATASK_RPAROBOTALIAS = "rparobotalias";

    // RPAPROCPARAMS_NAME
    public static final String RPATASK_RPAPROCPARAMS_NAME = "rpaprocparams\\.\\[.+?\\]\\.name";

    // RPAPROCPARAMS_EXPRTEXT
    public static final String RPATASK_RPAPROCPARAMS_EXPRTEXT = "rpaprocparams\\.\\[.+?\\]\\.exprtext";

    /**
     * 流程节点：调用活动
     */
    // NAME
    public static final String CALLACTIVITY_NAME = "name";

    // CALLPROCESSNAME
    public static final String CALLACTIVITY_CALLPROCESSNAME = "callprocessname";

    // ADDRESSKEYNAME
    public static final String CALLACTIVITY_ADDRESSKEYNAME = "addresskeyname";

    // INPARAMETERS_PARAMNAME
    public static final String CALLACTIVITY_INPARAMETERS_PARAMNAME = "inparameters\\.\\[.+?\\]\\.paramname";

    // INPARAMETERS_DESC
    public static final String CALLACTIVITY_INPARAMETERS_DESC = "inparameters\\.\\[.+?\\]\\.desc";

    // OUTPARAMETERS_PARAMNAME
    public static final String CALLACTIVITY_OUTPARAMETERS_PARAMNAME = "outparameters\\.\\[.+?\\]\\.paramname";

    // OUTPARAMETERS_DESC
    public static final String CALLACTIVITY_OUTPARAMETERS_DESC = "outparameters\\.\\[.+?\\]\\.desc";

    //补偿节点
    // NAME
    public static final String COMPENSATETASK_NAME = "name";

    // SERVICE_ENTITYNAME
    public static final String COMPENSATETASK_SERVICE_ENTITYNAME = "service\\.entityname";

    // DOCUMENTATION
    public static final String COMPENSATETASK_DOCUMENTATION = "documentation";

    //补偿边界事件
    // NAME
    public static final String BOUNDARYCOMPENSATIONEVENT_NAME = "name";

    // DOCUMENTATION
    public static final String BOUNDARYCOMPENSATIONEVENT_DOCUMENTATION = "documentation";

    // BACKSET
    public static final String BOUNDARYCOMPENSATIONEVENT_BACKSET_BACKNODENAME = "backset\\.\\[.+?\\]\\.backnodename";

    /**
     * 流程节点：开始
     */
    // NAME
    public static final String STARTEVENT_NAME = "name";

    // DOCUMENTATION
    public static final String STARTEVENT_ENTITYNAME = "documentation";

    /**
     * 流程节点：结束
     */
    // NAME
    public static final String ENDEVENT_NAME = "name";

    // DOCUMENTATION
    public static final String ENDEVENT_ENTITYNAME = "documentation";

    /**
     * 流程节点：顺序流
     */
    // NAME
    public static final String SEQUENCEFLOW_NAME = "name";

    /**
     * The private constructor stops other classes from creating instances; every member is a
     * static constant and is reached through the class name.
     */
    private MultiLanguageConstants() {}
}
