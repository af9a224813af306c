-- Schema of the workflow engine's own tables (embedded H2, MSSQLServer mode).
-- Entity wf_x is table t_wf_x unless schema/entities.properties names another table; property p is column fp
-- unless entities.properties gives an alias; multilingual properties live in <table>_l (fpkid, fid, flocaleid, f<p>)
-- (and also in the main table where the given SQL reads them there); flags are CHAR(1) '1'/'0'.

-- entity bpm_billrelationmodel
CREATE TABLE t_bpm_billrelationmodel (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fenable CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fparamjson NCLOB,
  fpreinsert CHAR(1) DEFAULT '0',
  frelationtype NVARCHAR(255),
  frelationtypeid BIGINT,
  fsrcbill NVARCHAR(255),
  ftargetbill NVARCHAR(255)
);

CREATE TABLE t_bpm_billrelationmodel_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity bpm_billrelationtype
CREATE TABLE t_bpm_billrelationtype (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fenable CHAR(1) DEFAULT '0',
  fformid NVARCHAR(255),
  fmodelformid NVARCHAR(255),
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fparseclass NVARCHAR(255),
  fpreinsert CHAR(1) DEFAULT '0'
);

CREATE TABLE t_bpm_billrelationtype_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity bpm_execonversion
CREATE TABLE t_bpm_execonversion (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  fbizcode NVARCHAR(255),
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fprocinstid BIGINT,
  fsrcbusinesskey NVARCHAR(255),
  fsrcentitynumber NVARCHAR(255),
  fsrcexecutionid BIGINT,
  ftagbusinesskey NVARCHAR(255),
  ftagentitynumber NVARCHAR(255),
  ftagexecutionid BIGINT,
  ftype NVARCHAR(255)
);

-- entity wf_administrator
CREATE TABLE t_wf_admins (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusappid BIGINT,
  fbusprocessid BIGINT,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fstatus NVARCHAR(255),
  ftype NVARCHAR(255),
  fuserid BIGINT
);

-- entity wf_appmodelrelation
CREATE TABLE t_wf_appmodelrelation (
  fid BIGINT NOT NULL PRIMARY KEY,
  fappid NVARCHAR(255),
  fcreatedate DATETIME,
  fmodelid BIGINT,
  fmodifydate DATETIME,
  ftype NVARCHAR(255)
);

-- entity wf_auditcommentgroup
CREATE TABLE t_wf_auditcommentgroup (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  flongnumber NVARCHAR(255),
  fmodifydate DATETIME
);

-- entity wf_auditpointinstance
CREATE TABLE t_wf_auditpointinstance (
  fid BIGINT NOT NULL PRIMARY KEY,
  factid NVARCHAR(255),
  factivityinstanceid BIGINT,
  fassigneeid BIGINT,
  fauditpointseq INT,
  fbusinesskey NVARCHAR(255),
  fbusinessrule NVARCHAR(255),
  fcheckresult NVARCHAR(255),
  fcondition NCLOB,
  fcreatedate DATETIME,
  fcreaterid BIGINT,
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fisdisplay CHAR(1) DEFAULT '0',
  fisimmediately CHAR(1) DEFAULT '0',
  fisneedmark CHAR(1) DEFAULT '0',
  fisneedreason CHAR(1) DEFAULT '0',
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fprocessinstanceid BIGINT,
  ftaskid BIGINT,
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_auditpointinstance_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fassigneename NVARCHAR(1000),
  fdescription NVARCHAR(1000),
  fdescriptionexpression NVARCHAR(1000),
  fdisplayname NVARCHAR(1000),
  ffailedreason NVARCHAR(1000),
  ffailedreasonexpression NVARCHAR(1000)
);

-- entity wf_basechangelogs
CREATE TABLE t_wf_basechangelogs (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbaseformid BIGINT,
  fcreatedate DATETIME,
  fmodifier NVARCHAR(255),
  fmodifydate DATETIME,
  fop NVARCHAR(255),
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_basechangelogs_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdetail NVARCHAR(1000),
  fshowdetail NVARCHAR(1000),
  ftitle NVARCHAR(1000)
);

-- entity wf_basedatarefrecord
CREATE TABLE t_wf_basedatarefrecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityname NVARCHAR(1000),
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fprocdefid BIGINT,
  fprocnum NVARCHAR(255),
  fproperty NVARCHAR(255),
  fschemeid BIGINT,
  ftype NVARCHAR(255),
  fvalue BIGINT
);

CREATE TABLE t_wf_basedatarefrecord_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000)
);

-- entity wf_billdyninfomodel
CREATE TABLE t_wf_billdyninfomodel (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  ffieldmodified CHAR(1) DEFAULT '0',
  fformkey NVARCHAR(255),
  fmobileformkey NVARCHAR(255),
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  foperationwhensave NVARCHAR(255),
  fprocessdefinitionid BIGINT,
  fsubject NVARCHAR(255)
);

-- entity wf_billpageattrcfgmodel
CREATE TABLE t_wf_billpageattrcfgmodel (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  ffieldname NVARCHAR(255),
  ffieldnumber NVARCHAR(255),
  fhide CHAR(1) DEFAULT '0',
  fmodifierid BIGINT,
  fmodify CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fnumber NVARCHAR(255),
  fpagename NVARCHAR(255),
  fpagenumber NVARCHAR(255),
  fprocessdefinitionid BIGINT,
  ftaskdefinitionkey NVARCHAR(255)
);

-- entity wf_billrelationmodel
CREATE TABLE t_wf_billrelationmodel (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fenable CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fparamjson NCLOB,
  fpreinsert CHAR(1) DEFAULT '0',
  frelationtype NVARCHAR(255),
  frelationtypeid BIGINT,
  fsrcbill NVARCHAR(255),
  ftargetbill NVARCHAR(255)
);

CREATE TABLE t_wf_billrelationmodel_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_billrelationtype
CREATE TABLE t_wf_billrelationtype (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fenable CHAR(1) DEFAULT '0',
  fformid NVARCHAR(255),
  fmodelformid NVARCHAR(255),
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fparseclass NVARCHAR(255),
  fpreinsert CHAR(1) DEFAULT '0'
);

CREATE TABLE t_wf_billrelationtype_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_billsubjectmodel
CREATE TABLE t_wf_billsubjectmodel (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillid NVARCHAR(255),
  fbillsubjectname NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinessfieldmappinginfo NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fentitynumber NVARCHAR(255),
  ffilterapprovalrecordplg NVARCHAR(255),
  fformkey NVARCHAR(255),
  fmainfield NVARCHAR(255),
  fmobileformkey NVARCHAR(255),
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fpermissionsplugin NVARCHAR(255),
  fpushstatusplugin NVARCHAR(255),
  freferorganization NVARCHAR(255),
  fsample NVARCHAR(255),
  fviewchatflowpermplugin NVARCHAR(255)
);

CREATE TABLE t_wf_billsubjectmodel_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fbillname NVARCHAR(1000),
  fbillsubject NVARCHAR(1000),
  fbillsubjectmob NVARCHAR(1000),
  fbillsubjectmobname NVARCHAR(1000),
  fbiztracenodesc NVARCHAR(1000),
  fformkeyname NVARCHAR(1000),
  fmobileformkeyname NVARCHAR(1000),
  fsubjectshowname NVARCHAR(1000)
);

-- entity wf_cases
CREATE TABLE t_wf_cases (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreater NVARCHAR(255),
  fenable CHAR(1) DEFAULT '0',
  fkeywords NVARCHAR(255),
  fmainpoint NVARCHAR(255),
  fmodifier NVARCHAR(255),
  fmodifydate DATETIME,
  fnewprocdefid BIGINT,
  fnumber NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessresource NVARCHAR(255),
  fscene NVARCHAR(255),
  fschememapjson NCLOB,
  ftestpoint NVARCHAR(255)
);

CREATE TABLE t_wf_cases_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_circulaterelation
CREATE TABLE t_wf_circulaterelation (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinstid BIGINT,
  factivityid NVARCHAR(255),
  facttype NVARCHAR(255),
  fbillno NVARCHAR(255),
  fbizeventid BIGINT,
  fbizidentifier NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fparentprocinstid BIGINT,
  fprocidentifier NVARCHAR(255),
  fprocinstid BIGINT,
  fsourceid NVARCHAR(255),
  fstatus NVARCHAR(255),
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_circulaterelation_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fbiztracedesc NVARCHAR(1000)
);

-- entity wf_cleandynamicconfig
CREATE TABLE t_wf_cleandynamicconfig (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fparams NVARCHAR(255),
  fcleanmode NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fcleanmoment NVARCHAR(50),
  fretentiontime INT DEFAULT 0,
  flimitquantity INT DEFAULT 0,
  fsteplimitquantity INT DEFAULT 0,
  fsteplength INT DEFAULT 0,
  fdisposaltype NVARCHAR(50),
  fstatus CHAR(1) DEFAULT '1',
  forder INT DEFAULT 0,
  frelaentity NVARCHAR(1000)
);

-- entity wf_commonauditcommenttree
CREATE TABLE t_wf_commonauditcommenttree (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fgroup NVARCHAR(255),
  fmodifydate DATETIME
);

-- entity wf_conditionalrule
CREATE TABLE t_wf_conditionalrule (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  felementid NVARCHAR(255),
  fexpression NCLOB,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fplugin NVARCHAR(255),
  fprocdefid BIGINT,
  fproperty NVARCHAR(255),
  ftype NVARCHAR(255),
  fvalidtime DATETIME,
  fversion NVARCHAR(255)
);

CREATE TABLE t_wf_conditionalrule_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fshowtext NVARCHAR(1000)
);

-- entry entryentity of wf_conditionalrule (the condition rows)
CREATE TABLE t_wf_conditionalentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fentitynumber NVARCHAR(255),
  fleftbracket NVARCHAR(255),
  flogic NVARCHAR(255),
  foperation NVARCHAR(255),
  fparamnumber NVARCHAR(255),
  frightbracket NVARCHAR(255),
  fvalue NCLOB,
  fvaluetype NVARCHAR(255)
);

-- entity wf_conditionparselog
CREATE TABLE t_wf_conditionparselog (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityinstid BIGINT,
  fbillno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fexpression NCLOB,
  fitemname NVARCHAR(255),
  fkey NVARCHAR(255),
  flogmsg NCLOB,
  flogmsg_tag NCLOB,
  fmodifydate DATETIME,
  fopdate DATETIME,
  fopdesc NCLOB,
  fopname NVARCHAR(255),
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  fprocessname NVARCHAR(255),
  fsuperprocessname NVARCHAR(255),
  fusername NVARCHAR(255)
);

-- entity wf_confcenter
CREATE TABLE t_wf_confcenter (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fdescription NVARCHAR(255),
  fkey NVARCHAR(255),
  fmodifydate DATETIME,
  ftype NVARCHAR(255),
  fvalue NVARCHAR(255)
);

-- entity wf_deadletterjob
CREATE TABLE t_wf_deadletterjob (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  felementid NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  ferrorcode NVARCHAR(255),
  ferrortype NVARCHAR(255),
  fexceptionmsg NCLOB,
  fexceptionstackmsg NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fhandlercfg NCLOB,
  fhandlertype NVARCHAR(255),
  ftype NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessinstanceid BIGINT,
  fprocesstype NVARCHAR(255),
  frepeat NVARCHAR(255),
  fretries INT,
  froottraceno NVARCHAR(255),
  fsolution NVARCHAR(2000),
  fsrcjobid BIGINT,
  fsubject NVARCHAR(1000),
  fname NVARCHAR(255)
);

CREATE TABLE t_wf_deadletterjob_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  felementname NVARCHAR(1000),
  fentrabillname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fsubject NVARCHAR(1000)
);

-- entity wf_delegatesetting
CREATE TABLE t_wf_delegatesetting (
  fid BIGINT NOT NULL PRIMARY KEY,
  fassignorid BIGINT,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdelegateexpression NCLOB,
  fdelegatenodeid NVARCHAR(255),
  fdelegaterule NVARCHAR(255),
  fdelegatetodo CHAR(1) DEFAULT '0',
  fendtime DATETIME,
  fentrabillid NVARCHAR(255),
  fislatestversion CHAR(1) DEFAULT '0',
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fprocessdefinitionid BIGINT,
  freceivetodotask CHAR(1) DEFAULT '0',
  fscope NVARCHAR(255),
  fsendmsgtoassignor CHAR(1) DEFAULT '0',
  fsource NVARCHAR(255),
  fstarttime DATETIME,
  fstatus NVARCHAR(255),
  ftrusteeid BIGINT
);

CREATE TABLE t_wf_delegatesetting_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdelegatenodename NVARCHAR(1000),
  fdeleruleshowtext NVARCHAR(1000)
);

-- entity wf_deployment
CREATE TABLE t_wf_deployment (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcategory NVARCHAR(255),
  fcreatedate DATETIME,
  fdeploymenttime DATETIME,
  fkey NVARCHAR(255),
  fmodifydate DATETIME,
  fname NVARCHAR(255)
);

-- entity wf_detaillog
CREATE TABLE t_wf_detaillog (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  fassigneeavatar NVARCHAR(255),
  fassigneeid BIGINT,
  fbillno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcategory NVARCHAR(255),
  fchannel NVARCHAR(255),
  fcreatedate DATETIME,
  fdecisiontype NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  ferrormessage NCLOB,
  fexecutiontype NVARCHAR(255),
  fgroupid NVARCHAR(255),
  fhandlestate NVARCHAR(255),
  fmessageid BIGINT,
  fmodifydate DATETIME,
  fnodebusinesskey NVARCHAR(255),
  fnodeentitynumber NVARCHAR(255),
  fowneravatar NVARCHAR(255),
  fownerid BIGINT,
  fprocdefid BIGINT,
  fprocinstid BIGINT,
  frejectactivityid NVARCHAR(255),
  frejectactivityname NVARCHAR(255),
  fresultnumber NVARCHAR(255),
  fstartavatar NVARCHAR(255),
  fstartid BIGINT,
  fsubprocessinstanceid BIGINT,
  ftaskid BIGINT,
  fterminalway NVARCHAR(255),
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_detaillog_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fassignee NVARCHAR(1000),
  fcurrentsubject NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fopinion NVARCHAR(1000),
  fowner NVARCHAR(1000),
  fresultname NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fsubactivityname NVARCHAR(1000)
);

-- entity wf_devopsindicator
CREATE TABLE t_wf_devopsindicator (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fsendtimes INT,
  fmodifydate DATETIME
);

CREATE TABLE t_wf_devopsindicator_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

-- entity wf_durationdetail
CREATE TABLE t_wf_durationdetail (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityinstanceid BIGINT,
  fbusinesskey NVARCHAR(255),
  fcalendarduration BIGINT,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  ferrortype NVARCHAR(255),
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  fprocessnumber NVARCHAR(255),
  frealduration BIGINT,
  fsuspendduration BIGINT,
  fsuspenderid BIGINT,
  fsuspendtime DATETIME,
  ftaskid BIGINT,
  ftype NVARCHAR(255),
  fundosuspendtime DATETIME
);

CREATE TABLE t_wf_durationdetail_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fprocessname NVARCHAR(1000),
  fsuspendreason NCLOB
);

-- entity wf_dynamicformmapping
CREATE TABLE t_wf_dynamicformmapping (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreatetime DATETIME,
  fcreatorid BIGINT,
  fdynamicformnumber BIGINT,
  fenable NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fmasterid BIGINT,
  fmodeltype NVARCHAR(255),
  fmodifierid BIGINT,
  fmodify CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  fmodifytime DATETIME,
  fmustinput CHAR(1) DEFAULT '0',
  fnumber NVARCHAR(255),
  fpreinsdata CHAR(1) DEFAULT '0',
  fsourceid NVARCHAR(255),
  fstatus NVARCHAR(255)
);

CREATE TABLE t_wf_dynamicformmapping_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_dynamicresource
CREATE TABLE t_wf_dynresource (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityinstanceid BIGINT,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fownerid BIGINT,
  fprocessdefineid BIGINT,
  fprocinstid BIGINT,
  ftaskid BIGINT,
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_dynresource_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcontent NCLOB
);

-- entity wf_processdynamicconfig (the schemes; entities.properties maps it here)
CREATE TABLE t_wf_dynconfscheme (
  fid BIGINT NOT NULL PRIMARY KEY,
  fconditionexpression NCLOB,
  fconditionid BIGINT,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fisdefault CHAR(1) DEFAULT '0',
  fjsonpatchid BIGINT,
  fjsonresourceid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  foldschemeid BIGINT,
  fparentschemeid BIGINT,
  fparentscheme BIGINT,
  fprocdefid BIGINT,
  fsourcekey NVARCHAR(255),
  fstate NVARCHAR(255),
  fbpmnjson NVARCHAR(255)
);

CREATE TABLE t_wf_dynconfscheme_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fconditiontext NVARCHAR(1000),
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_dynmodelconfig
CREATE TABLE t_wf_dynmodelconfig (
  fid BIGINT NOT NULL PRIMARY KEY,
  fappid NVARCHAR(255),
  fbuiltin CHAR(1) DEFAULT '0',
  fcloudid NVARCHAR(255),
  fcreatedate DATETIME,
  fcustomdefconfig NCLOB,
  fcustomruntimeconfig NCLOB,
  fcustomuiconfig NCLOB,
  fisv NVARCHAR(255),
  flifecycleconfig NCLOB,
  fmandatory CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  fstenciltype NVARCHAR(255)
);

-- entity wf_eventlog
CREATE TABLE t_wf_eventlog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fcontent NCLOB,
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  feventid BIGINT,
  feventnumber NVARCHAR(255),
  fjobid BIGINT,
  fmodifydate DATETIME,
  fscene NVARCHAR(255),
  fserviceid BIGINT,
  fsubscribeid BIGINT
);

-- entity wf_eventlogentry
CREATE TABLE t_wf_evtlog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fdata NCLOB,
  felementid NVARCHAR(255),
  fexecutionid BIGINT,
  fjobid BIGINT,
  fjobtype NVARCHAR(255),
  fmodifydate DATETIME,
  fprocessdefinitionid BIGINT,
  fprocinstid BIGINT,
  fsrcjobid BIGINT,
  ftaskid BIGINT,
  ftimestamp DATETIME,
  ftraceno NVARCHAR(255),
  ftype NVARCHAR(255),
  fuserid BIGINT
);

-- entity wf_eventlogentryes
CREATE TABLE t_wf_eventlogentryes (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fdata NCLOB,
  felementid NVARCHAR(255),
  fexecutionid BIGINT,
  fjobid BIGINT,
  fjobtype NVARCHAR(255),
  flogdata NCLOB,
  flogdata_tag NCLOB,
  fmodifydate DATETIME,
  fopdate DATETIME,
  fopdesc NCLOB,
  fopname NVARCHAR(255),
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  fprocesstype NVARCHAR(255),
  fsrcjobid BIGINT,
  ftaskid BIGINT,
  ftimestamp DATETIME,
  ftraceno NVARCHAR(255),
  ftype NVARCHAR(255),
  fuserid BIGINT,
  fusername NVARCHAR(255)
);

-- entity wf_eventloges
CREATE TABLE t_wf_eventloges (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fcontent NCLOB,
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  feventid BIGINT,
  feventnumber NVARCHAR(255),
  fjobid BIGINT,
  flogdata NCLOB,
  flogdata_tag NCLOB,
  fmodifydate DATETIME,
  fopdate DATETIME,
  fopdesc NCLOB,
  fopname NVARCHAR(255),
  fscene NVARCHAR(255),
  fserviceid BIGINT,
  fsubscribeid BIGINT,
  fusername NVARCHAR(255)
);

-- entity wf_eventsubscription
CREATE TABLE t_wf_eventsubscr (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fconfiguration NCLOB,
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  feventname NVARCHAR(255),
  feventtype NVARCHAR(255),
  fexecutionid BIGINT,
  fmodifydate DATETIME,
  fprocdefid BIGINT,
  fprocinstid BIGINT,
  fversion NVARCHAR(255)
);

-- entity wf_evtrule
CREATE TABLE t_wf_evtrule (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fdealoption NVARCHAR(255),
  ferrorlevel NVARCHAR(255),
  fexplain NVARCHAR(255),
  fispreset NVARCHAR(255),
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fparam NCLOB,
  fplugin NVARCHAR(255),
  fpriority INT,
  fscene NVARCHAR(255),
  fstatus NVARCHAR(255),
  ftriggertime NVARCHAR(255)
);

-- entity wf_execution
CREATE TABLE t_wf_execution (
  fid BIGINT NOT NULL PRIMARY KEY,
  faborttype INT,
  fisactive CHAR(1) DEFAULT '1',
  factid NVARCHAR(255),
  fbatchnumber NVARCHAR(255),
  fisconcurrent CHAR(1) DEFAULT '0',
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinessid NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fiscountenabled CHAR(1) DEFAULT '0',
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  factinstid BIGINT,
  ftaskid BIGINT,
  fdeadletterjobcount INT,
  fentitynumber NVARCHAR(255),
  fiseventscope CHAR(1) DEFAULT '0',
  fevtsubscrcount INT,
  fidlinkcount INT,
  fissubprocess CHAR(1) DEFAULT '0',
  fjobcount INT,
  flocktime DATETIME,
  fmainorgid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fismiroot CHAR(1) DEFAULT '0',
  fname NVARCHAR(1000),
  forgviewid NVARCHAR(255),
  fparentid BIGINT,
  fpriorityshow NVARCHAR(255),
  fprocdefid BIGINT,
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  frootprocinstid BIGINT,
  fschemeid BIGINT,
  fisscope CHAR(1) DEFAULT '0',
  fstartuserid BIGINT,
  fsubject NVARCHAR(1000),
  fsuperexec BIGINT,
  fsuspjobcount INT,
  fsuspensionstate NVARCHAR(255),
  ftaskcount INT,
  ftestingplanid BIGINT,
  ftimerjobcount INT,
  fvarcount INT,
  fcachedentstate NVARCHAR(255)
);

CREATE TABLE t_wf_execution_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fdescription NVARCHAR(1000),
  fentrabillname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fpresentassignee NVARCHAR(1000),
  fstarusernameformat NVARCHAR(1000),
  fsubject NVARCHAR(1000)
);

-- entity wf_expressionext
CREATE TABLE t_wf_expressionext (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcomparetype NVARCHAR(255),
  fcontroltype NVARCHAR(255),
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  fexpressiontemplate NCLOB,
  fhasquotes CHAR(1) DEFAULT '0',
  fispreinsdata CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  forder INT,
  fparseclass NVARCHAR(255),
  fstructurenumber NVARCHAR(255),
  ftype NVARCHAR(255),
  fusecount INT,
  fvaluecomboitems NCLOB,
  fvalueentitynumber NCLOB,
  fvaluetype NCLOB
);

CREATE TABLE t_wf_expressionext_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_failedjob
CREATE TABLE t_wf_failedjob (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  felementid NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  ferrorcode NVARCHAR(255),
  ferrortype NVARCHAR(255),
  fexceptionmessage NCLOB,
  fexceptionstackmessage NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fjobhandlerconfiguration NCLOB,
  fjobhandlertype NVARCHAR(255),
  fjobtype NVARCHAR(255),
  fmodifydate DATETIME,
  foccurrencetime DATETIME,
  foperation NVARCHAR(255),
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  fprocesstype NVARCHAR(255),
  frepeat NVARCHAR(255),
  fretries INT,
  froottraceno NVARCHAR(255),
  fsolution NVARCHAR(2000),
  fsrcjobid BIGINT
);

CREATE TABLE t_wf_failedjob_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  felementname NVARCHAR(1000),
  fentrabillname NVARCHAR(1000),
  fkeyversion NVARCHAR(1000),
  fsubject NVARCHAR(1000)
);

-- entity wf_feedback
CREATE TABLE t_wf_feedback (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  ffeedbackattach NVARCHAR(255),
  ffeedbackimg NVARCHAR(255),
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fprocessinstanceid BIGINT
);

CREATE TABLE t_wf_feedback_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  ffeedbackmsg NVARCHAR(1000)
);

-- entity wf_hiactinst
CREATE TABLE t_wf_hiactinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinfo NVARCHAR(255),
  factid NVARCHAR(255),
  facttype NVARCHAR(255),
  fassignee NVARCHAR(1000),
  fassigneeid BIGINT,
  fbillno NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcalledprocessinstanceid BIGINT,
  fcreatedate DATETIME,
  fcycle NVARCHAR(255),
  fdeletereason NVARCHAR(255),
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fexecutiontype NVARCHAR(255),
  fforkpath NVARCHAR(255),
  fjoinflag NVARCHAR(255),
  flevel INT,
  fmodifydate DATETIME,
  fparenttaskid BIGINT,
  fprocessdefinitionid BIGINT,
  fprocinstid BIGINT,
  frealdurationinmillis BIGINT,
  fsourceelementid BIGINT,
  fstep INT,
  ftargetelementid BIGINT,
  ftaskid BIGINT
);

CREATE TABLE t_wf_hiactinst_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fassignee NVARCHAR(1000),
  fskipreason NVARCHAR(1000)
);

-- entity wf_hiattachment
CREATE TABLE t_wf_hiattachment (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcontentid BIGINT,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fprocinstid BIGINT,
  ftaskid BIGINT,
  ftype NVARCHAR(255),
  furlid BIGINT,
  fuserid BIGINT
);

CREATE TABLE t_wf_hiattachment_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_hicomment
CREATE TABLE t_wf_hicomment (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityname NVARCHAR(255),
  fbacktoback CHAR(1) DEFAULT '0',
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiz_date DATETIME,
  fbiz_date2 DATETIME,
  fbiz_number DECIMAL(23,10),
  fbiz_number2 DECIMAL(23,10),
  fbiz_str1 NVARCHAR(255),
  fbiz_str2 NVARCHAR(255),
  fextendformat NVARCHAR(255),
  fbizidentifykey NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcategory NVARCHAR(255),
  fcreatedate DATETIME,
  fcurrentsubject NVARCHAR(1000),
  fdecisiontype NVARCHAR(255),
  fdelegateid BIGINT,
  fisdisplay CHAR(1) DEFAULT '0',
  fendtype NVARCHAR(255),
  fentityname NVARCHAR(1000),
  fentitynumber NVARCHAR(255),
  fexecutiontype NVARCHAR(255),
  fgroupid NVARCHAR(255),
  fhandlestate NVARCHAR(255),
  fispublic CHAR(1) DEFAULT '0',
  fmessage NCLOB,
  fmodifydate DATETIME,
  fownerid BIGINT,
  fpresentassignee NVARCHAR(1000),
  fprocessingmobilepage NVARCHAR(255),
  fprocessingpage NVARCHAR(255),
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  fresultname NVARCHAR(255),
  fresultnumber NVARCHAR(255),
  frichtextmessage NCLOB,
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsignature NVARCHAR(255),
  fsource NVARCHAR(255),
  fstarterid BIGINT,
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fstep INT,
  fsubactivityname NVARCHAR(255),
  fsubprocessinstanceid BIGINT,
  ftaskid BIGINT,
  fterminalway NVARCHAR(255),
  ftime DATETIME,
  ftype NVARCHAR(255),
  fuserid BIGINT
);

CREATE TABLE t_wf_hicomment_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fassignee NVARCHAR(1000),
  fassignorname NVARCHAR(1000),
  fbiz_strmul1 NVARCHAR(1000),
  fbiz_strmul2 NVARCHAR(1000),
  fcoordinviteopinion NVARCHAR(1000),
  fcurrentsubject NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fpresentassignee NVARCHAR(1000),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsensitivefieldchange NVARCHAR(1000),
  fsourcename NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fusernameformatter NVARCHAR(1000)
);

-- entity wf_hiconditionalrulemodel
CREATE TABLE t_wf_hiconditionalrulemodel (
  fid BIGINT NOT NULL PRIMARY KEY,
  fconditionalruleid BIGINT,
  fcreatedate DATETIME,
  fexpression NCLOB,
  finvalidtime DATETIME,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fplugin NVARCHAR(255),
  fprocdefid BIGINT,
  fvalidtime DATETIME,
  fversion NVARCHAR(255)
);

CREATE TABLE t_wf_hiconditionalrulemodel_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fshowtext NVARCHAR(1000)
);

-- entity wf_hiconditioninst
CREATE TABLE t_wf_hiconditioninst (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityinstid BIGINT,
  fbusinesskey NVARCHAR(255),
  fconditionalruleid BIGINT,
  fcreatedate DATETIME,
  fdeletereason NVARCHAR(255),
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fexecutionid BIGINT,
  fexpression NCLOB,
  fkey NVARCHAR(255),
  flogmsg NCLOB,
  fmodifydate DATETIME,
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  frealdurationinmillis BIGINT,
  fversion NVARCHAR(255)
);

-- entity wf_hidelegatesetting
CREATE TABLE t_wf_hidelegatesetting (
  fid BIGINT NOT NULL PRIMARY KEY,
  fassignorid BIGINT,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdelegateexpression NCLOB,
  fdelegateid BIGINT,
  fdelegatenodeid NVARCHAR(255),
  fdelegaterule NVARCHAR(255),
  fdelegatetodo CHAR(1) DEFAULT '0',
  fendtime DATETIME,
  fentrabillid NVARCHAR(255),
  fislatestversion CHAR(1) DEFAULT '0',
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fprocessdefinitionid BIGINT,
  freceivetodotask CHAR(1) DEFAULT '0',
  fscope NVARCHAR(255),
  fsendmsgtoassignor CHAR(1) DEFAULT '0',
  fsource NVARCHAR(255),
  fstarttime DATETIME,
  fstatus NVARCHAR(255),
  ftrusteeid BIGINT
);

CREATE TABLE t_wf_hidelegatesetting_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdelegatenodename NVARCHAR(1000),
  fdeleruleshowtext NVARCHAR(1000)
);

-- entity wf_hidynamicresource
CREATE TABLE t_wf_hidynresource (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityinstanceid BIGINT,
  fcreatedate DATETIME,
  fdeletereason NVARCHAR(255),
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fownerid BIGINT,
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  frealdurationinmillis BIGINT,
  ftaskid BIGINT,
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_hidynresource_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcontent NCLOB
);

-- entity wf_hifeedback
CREATE TABLE t_wf_hifeedback (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  ffeedbackattach NVARCHAR(255),
  ffeedbackimg NVARCHAR(255),
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fprocessinstanceid BIGINT
);

CREATE TABLE t_wf_hifeedback_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  ffeedbackmsg NVARCHAR(1000)
);

-- entity wf_hiparticipant
CREATE TABLE t_wf_hiparticipant (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcompositetaskid BIGINT,
  fcreatedate DATETIME,
  fdelegateid BIGINT,
  fdisplay CHAR(1) DEFAULT '0',
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fhiparticipant NVARCHAR(255),
  fmodifydate DATETIME,
  fownerid BIGINT,
  fparenttaskid BIGINT,
  fpriority INT,
  fprocessdefid BIGINT,
  fprocinstid BIGINT,
  freadtime DATETIME,
  fsubscribesign CHAR(1) DEFAULT '0',
  ftaskid BIGINT,
  ftype NVARCHAR(255),
  fuserid BIGINT
);

CREATE TABLE t_wf_hiparticipant_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcurrentsubject NVARCHAR(1000),
  ftransferopinion NVARCHAR(1000),
  ftrustname NVARCHAR(1000),
  ftrustnameformat NVARCHAR(1000),
  fusername NVARCHAR(1000),
  fusernameformatter NVARCHAR(1000)
);

-- entity wf_hiprocinst
CREATE TABLE t_wf_hiprocinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinessid NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdeletereason NVARCHAR(255),
  fduration BIGINT,
  fendactivityid NVARCHAR(255),
  fendtime DATETIME,
  fendtype NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fmainorgid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fname NVARCHAR(1000),
  forgviewid NVARCHAR(255),
  fpriorityshow NVARCHAR(255),
  fprocdefid BIGINT,
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  frealduration BIGINT,
  frootprocessinstanceid BIGINT,
  fschemeid BIGINT,
  fstartactivityid NVARCHAR(255),
  fstartuserid BIGINT,
  fsubject NVARCHAR(1000),
  fsuperprocinstid BIGINT,
  ftestingplanid BIGINT
);

CREATE TABLE t_wf_hiprocinst_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fdescription NVARCHAR(1000),
  fentrabillname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstarusernameformat NVARCHAR(1000),
  fsubject NVARCHAR(1000)
);

-- entity wf_historiccompactrela
CREATE TABLE t_wf_historiccompactrela (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  fmodifydate DATETIME,
  fprocessinstanceid BIGINT
);

-- entity wf_historicjobrecord
CREATE TABLE t_wf_hijobrecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  fduration BIGINT,
  felementid NVARCHAR(255),
  fendtime DATETIME,
  fentitynumber NVARCHAR(255),
  fexceptionmessage NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fexecutor NVARCHAR(255),
  fjobhandlerconfiguration NCLOB,
  fhandlertype NVARCHAR(255),
  fjobtype NVARCHAR(255),
  flockexpirationtime DATETIME,
  flockownerid NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  frootjobid BIGINT,
  froottraceno NVARCHAR(255),
  fsource NVARCHAR(255),
  fsrcjobid BIGINT,
  fstate NVARCHAR(255),
  fsuccess CHAR(1) DEFAULT '0'
);

-- entity wf_historicproccompact
CREATE TABLE t_wf_historicproccompact (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinfo NCLOB,
  fbillno NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  fhiparticipant NCLOB,
  fmodifydate DATETIME,
  foperationlog NCLOB,
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  fprocesstype NVARCHAR(255)
);

-- entity wf_hitaskinst
CREATE TABLE t_wf_hitaskinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  fassignee NVARCHAR(255),
  fassigneeid BIGINT,
  fbatchop NVARCHAR(255),
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiz_date DATETIME,
  fbiz_date2 DATETIME,
  fbiz_number DECIMAL(23,10),
  fbiz_number2 DECIMAL(23,10),
  fbiz_str1 NVARCHAR(255),
  fbiz_str2 NVARCHAR(255),
  fextendformat NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcategory NVARCHAR(255),
  fclaimtime DATETIME,
  fcontrol NVARCHAR(255),
  fcreatedate DATETIME,
  fdelegationstate NVARCHAR(255),
  fdeletereason NVARCHAR(255),
  fisdisplay CHAR(1) DEFAULT '0',
  fduedate DATETIME,
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fendtype NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fexecutiontype NVARCHAR(255),
  fformkey NVARCHAR(255),
  fgroupnumber BIGINT,
  fhandlestate NVARCHAR(255),
  fmobileformkey NVARCHAR(255),
  fmobileurl NVARCHAR(255),
  fmodifydate DATETIME,
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fowner NVARCHAR(255),
  fownerid BIGINT,
  fparenttaskid BIGINT,
  fpriority INT,
  fprocessdefinitionid BIGINT,
  fprocessingmobilepage NVARCHAR(255),
  fprocessingpage NVARCHAR(255),
  fprocessinstanceid BIGINT,
  fprocesstype NVARCHAR(255),
  frealdurationinmillis BIGINT,
  fresourceid NVARCHAR(255),
  fsenderid NVARCHAR(255),
  fsource NVARCHAR(255),
  fstarterid BIGINT,
  fsubactivityname NVARCHAR(255),
  fsubject NVARCHAR(1000),
  ftaskdefinitionkey NVARCHAR(255),
  furl NVARCHAR(255),
  fvalidateoperation NVARCHAR(255),
  fyzjgroupid NVARCHAR(255)
);

CREATE TABLE t_wf_hitaskinst_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fbiz_strmul1 NVARCHAR(1000),
  fbiz_strmul2 NVARCHAR(1000),
  fcaptionmob NVARCHAR(1000),
  fcaptionpc NVARCHAR(1000),
  fdescription NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fparticipantname NVARCHAR(1000),
  fpresentassignee NVARCHAR(1000),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsourcename NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fsubject NVARCHAR(1000)
);

-- entity wf_hitaskjobrecord
CREATE TABLE t_wf_hitaskjobrecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fstate NVARCHAR(255),
  ftaskid BIGINT
);

-- entity wf_hiuseractinst
CREATE TABLE t_wf_hiuseractinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fcurrentactid NVARCHAR(255),
  fcurrentactinstid BIGINT,
  fcurrentexecutionid BIGINT,
  fendtime DATETIME,
  fendtype NVARCHAR(255),
  fexecutionid BIGINT,
  fjoinflag NVARCHAR(255),
  flastnodeactinstid BIGINT,
  flastnodecid BIGINT,
  flastusernodeactid NVARCHAR(255),
  fmodifydate DATETIME,
  fpathjson NCLOB,
  fproinstid BIGINT,
  ftaskid BIGINT
);

CREATE TABLE t_wf_hiuseractinst_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcurrentnodename NVARCHAR(1000),
  flastnodename NVARCHAR(1000)
);

-- entity wf_hivarinst
CREATE TABLE t_wf_hivarinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinstid BIGINT,
  fcreatedate DATETIME,
  fdouble DECIMAL(23,10),
  fexecutionid BIGINT,
  flong BIGINT,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fprocinstid BIGINT,
  ftaskid BIGINT,
  ftext NCLOB,
  ftext2 NCLOB,
  ftime DATETIME,
  ftypename NVARCHAR(255)
);

-- entity wf_job
CREATE TABLE t_wf_jobrecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  fduration BIGINT,
  felementid NVARCHAR(255),
  fendtime DATETIME,
  fentitynumber NVARCHAR(255),
  fexceptionmsg NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fexecutor NVARCHAR(255),
  fhandlercfg NCLOB,
  fhandlertype NVARCHAR(255),
  ftype NVARCHAR(255),
  flockexptime DATETIME,
  flockownerid NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  frootjobid BIGINT,
  froottraceno NVARCHAR(255),
  fsource NVARCHAR(255),
  fsrcjobid BIGINT,
  fstate NVARCHAR(255),
  fsuccess CHAR(1) DEFAULT '0'
);

-- entity wf_keyauditor
CREATE TABLE t_wf_keyauditor (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  forgunit BIGINT
);

CREATE TABLE t_wf_keyauditor_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_mbillsummary_cfg
CREATE TABLE t_wf_mbillsummary_cfg (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbilltype NVARCHAR(255),
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fnumber NVARCHAR(255),
  fscene NVARCHAR(255),
  fsummarytpl NVARCHAR(255)
);

-- entity wf_model
CREATE TABLE t_wf_model (
  fid BIGINT NOT NULL PRIMARY KEY,
  fapplicationid NVARCHAR(255),
  fbpmnxmlid BIGINT,
  fbusinessid NVARCHAR(255),
  fcategoryid BIGINT,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdeploymentid BIGINT,
  fdiscard CHAR(1) DEFAULT '0',
  fentrabill NVARCHAR(255),
  fentrabillid NVARCHAR(255),
  fgraphid BIGINT,
  fkey NVARCHAR(255),
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fparentprocid BIGINT,
  fpngid BIGINT,
  fprimarysubprocess NVARCHAR(255),
  fpublish CHAR(1) DEFAULT '0',
  ftemplate BIGINT,
  ftemplatenumber NVARCHAR(255),
  ftemplateversion INT,
  ftype NVARCHAR(255),
  fversion NVARCHAR(255),
  ftemplateid BIGINT
);

CREATE TABLE t_wf_model_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_modeldatachangelog
CREATE TABLE t_wf_modeldatachangelog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcontent NCLOB,
  fcreatedate DATETIME,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fprocdefid BIGINT,
  fresourceid BIGINT,
  fschemeid BIGINT
);

-- entity wf_modelmodifylog
CREATE TABLE t_wf_modelmodifylog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcomment NVARCHAR(255),
  fcontent NCLOB,
  fcontent_tag NCLOB,
  fcreatedate DATETIME,
  felementid NVARCHAR(255),
  felementtype NVARCHAR(255),
  fgroup NVARCHAR(255),
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  foldval NVARCHAR(255),
  foldval_tag NVARCHAR(255),
  foperation NVARCHAR(255),
  fprocdefid BIGINT,
  fprocnum NVARCHAR(255),
  fproperty NVARCHAR(255),
  frevision INT,
  fschemeid BIGINT,
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_modelmodifylog_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  felementname NVARCHAR(1000),
  felementtypename NVARCHAR(1000),
  fgroupname NVARCHAR(1000),
  fpropertyname NVARCHAR(1000)
);

-- entity wf_msg_dingtodo
CREATE TABLE t_wf_msg_dingtodo (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fdprocinstid BIGINT,
  fdtodoid BIGINT,
  fdtplid BIGINT,
  finststate NVARCHAR(255),
  fmodifydate DATETIME,
  fprocinstid BIGINT,
  ftaskid BIGINT,
  ftodostate NVARCHAR(255)
);

-- entity wf_msg_dingtpl
CREATE TABLE t_wf_msg_dingtpl (
  fid BIGINT NOT NULL PRIMARY KEY,
  fagentid BIGINT,
  fcorpid BIGINT,
  fcreatedate DATETIME,
  fentityname NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fmodifydate DATETIME,
  ftpldescription NVARCHAR(255),
  ftplid BIGINT,
  ftplname NVARCHAR(255)
);

-- entity wf_msg_hifailmessage
CREATE TABLE t_wf_himsgfail (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fdeletedate DATETIME,
  fmodifydate DATETIME
);

CREATE TABLE t_wf_himsgfail_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

-- entity wf_nocode_hiactinst
CREATE TABLE t_wf_nocode_hiactinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  factid NVARCHAR(255),
  facttype NVARCHAR(255),
  fassignee NVARCHAR(1000),
  fassigneeid BIGINT,
  fbillno NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcalledprocessinstanceid BIGINT,
  fcreatedate DATETIME,
  fcycle NVARCHAR(255),
  fdeletereason NVARCHAR(255),
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fexecutiontype NVARCHAR(255),
  fforkpath NVARCHAR(255),
  fjoinflag NVARCHAR(255),
  flevel INT,
  fmodifydate DATETIME,
  fparenttaskid BIGINT,
  fprocessdefinitionid BIGINT,
  fprocinstid BIGINT,
  frealdurationinmillis BIGINT,
  fsourceelementid BIGINT,
  fstep INT,
  ftargetelementid BIGINT,
  ftaskid BIGINT
);

CREATE TABLE t_wf_nocode_hiactinst_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fassignee NVARCHAR(1000),
  fskipreason NVARCHAR(1000)
);

-- entity wf_nocode_hicomment
CREATE TABLE t_wf_nocode_hicomment (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityname NVARCHAR(255),
  fbacktoback CHAR(1) DEFAULT '0',
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiz_date DATETIME,
  fbiz_date2 DATETIME,
  fbiz_number DECIMAL(23,10),
  fbiz_number2 DECIMAL(23,10),
  fbiz_str1 NVARCHAR(255),
  fbiz_str2 NVARCHAR(255),
  fextendformat NVARCHAR(255),
  fbizidentifykey NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcategory NVARCHAR(255),
  fcreatedate DATETIME,
  fcurrentsubject NVARCHAR(1000),
  fdecisiontype NVARCHAR(255),
  fdelegateid BIGINT,
  fisdisplay CHAR(1) DEFAULT '0',
  fendtype NVARCHAR(255),
  fentityname NVARCHAR(1000),
  fentitynumber NVARCHAR(255),
  fexecutiontype NVARCHAR(255),
  fgroupid NVARCHAR(255),
  fhandlestate NVARCHAR(255),
  fispublic CHAR(1) DEFAULT '0',
  fmessage NCLOB,
  fmodifydate DATETIME,
  fownerid BIGINT,
  fpresentassignee NVARCHAR(1000),
  fprocessingmobilepage NVARCHAR(255),
  fprocessingpage NVARCHAR(255),
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  fresultname NVARCHAR(255),
  fresultnumber NVARCHAR(255),
  frichtextmessage NCLOB,
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsignature NVARCHAR(255),
  fsource NVARCHAR(255),
  fstarterid BIGINT,
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fstep INT,
  fsubactivityname NVARCHAR(255),
  fsubprocessinstanceid BIGINT,
  ftaskid BIGINT,
  fterminalway NVARCHAR(255),
  ftime DATETIME,
  ftype NVARCHAR(255),
  fuserid BIGINT
);

CREATE TABLE t_wf_nocode_hicomment_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fassignee NVARCHAR(1000),
  fassignorname NVARCHAR(1000),
  fbiz_strmul1 NVARCHAR(1000),
  fbiz_strmul2 NVARCHAR(1000),
  fcoordinviteopinion NVARCHAR(1000),
  fcurrentsubject NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fpresentassignee NVARCHAR(1000),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsensitivefieldchange NVARCHAR(1000),
  fsourcename NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fusernameformatter NVARCHAR(1000)
);

-- entity wf_nocode_hidynresource
CREATE TABLE t_wf_nocode_hidynresource (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityinstanceid BIGINT,
  fcreatedate DATETIME,
  fdeletereason NVARCHAR(255),
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fownerid BIGINT,
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  frealdurationinmillis BIGINT,
  ftaskid BIGINT,
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_nocode_hidynresource_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcontent NVARCHAR(1000)
);

-- entity wf_nocode_hiparticipant
CREATE TABLE t_wf_nocode_hiparticipant (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcompositetaskid BIGINT,
  fcreatedate DATETIME,
  fdelegateid BIGINT,
  fdisplay CHAR(1) DEFAULT '0',
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fmodifydate DATETIME,
  fownerid BIGINT,
  fparenttaskid BIGINT,
  fpriority INT,
  fprocessdefid BIGINT,
  fprocinstid BIGINT,
  freadtime DATETIME,
  fsubscribesign CHAR(1) DEFAULT '0',
  ftaskid BIGINT,
  ftype NVARCHAR(255),
  fuserid BIGINT
);

CREATE TABLE t_wf_nocode_hiparticipant_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcurrentsubject NVARCHAR(1000),
  ftransferopinion NVARCHAR(1000),
  ftrustname NVARCHAR(1000),
  ftrustnameformat NVARCHAR(1000),
  fusername NVARCHAR(1000),
  fusernameformatter NVARCHAR(1000)
);

-- entity wf_nocode_hiprocinst
CREATE TABLE t_wf_nocode_hiprocinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinessid NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdeletereason NVARCHAR(255),
  fduration BIGINT,
  fendactivityid NVARCHAR(255),
  fendtime DATETIME,
  fendtype NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fmainorgid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fname NVARCHAR(1000),
  forgviewid NVARCHAR(255),
  fpriorityshow NVARCHAR(255),
  fprocdefid BIGINT,
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  frealduration BIGINT,
  frootprocessinstanceid BIGINT,
  fschemeid BIGINT,
  fstartactivityid NVARCHAR(255),
  fstartuserid BIGINT,
  fsubject NVARCHAR(1000),
  fsuperprocinstid BIGINT,
  ftestingplanid BIGINT
);

CREATE TABLE t_wf_nocode_hiprocinst_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fdescription NVARCHAR(1000),
  fentrabillname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstarusernameformat NVARCHAR(1000),
  fsubject NVARCHAR(1000)
);

-- entity wf_nocode_hitaskinst
CREATE TABLE t_wf_nocode_hitaskinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  fassignee NVARCHAR(255),
  fassigneeid BIGINT,
  fbatchop NVARCHAR(255),
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiz_date DATETIME,
  fbiz_date2 DATETIME,
  fbiz_number DECIMAL(23,10),
  fbiz_number2 DECIMAL(23,10),
  fbiz_str1 NVARCHAR(255),
  fbiz_str2 NVARCHAR(255),
  fextendformat NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcategory NVARCHAR(255),
  fclaimtime DATETIME,
  fcontrol NVARCHAR(255),
  fcreatedate DATETIME,
  fdelegationstate NVARCHAR(255),
  fdeletereason NVARCHAR(255),
  fisdisplay CHAR(1) DEFAULT '0',
  fduedate DATETIME,
  fdurationinmillis BIGINT,
  fendtime DATETIME,
  fendtype NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fexecutiontype NVARCHAR(255),
  fformkey NVARCHAR(255),
  fgroupnumber BIGINT,
  fhandlestate NVARCHAR(255),
  fmobileformkey NVARCHAR(255),
  fmobileurl NVARCHAR(255),
  fmodifydate DATETIME,
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fowner NVARCHAR(255),
  fownerid BIGINT,
  fparenttaskid BIGINT,
  fpriority INT,
  fprocessdefinitionid BIGINT,
  fprocessingmobilepage NVARCHAR(255),
  fprocessingpage NVARCHAR(255),
  fprocessinstanceid BIGINT,
  fprocesstype NVARCHAR(255),
  frealdurationinmillis BIGINT,
  fresourceid NVARCHAR(255),
  fsenderid NVARCHAR(255),
  fsource NVARCHAR(255),
  fstarterid BIGINT,
  fsubactivityname NVARCHAR(255),
  fsubject NVARCHAR(1000),
  ftaskdefinitionkey NVARCHAR(255),
  furl NVARCHAR(255),
  fvalidateoperation NVARCHAR(255),
  fyzjgroupid NVARCHAR(255)
);

CREATE TABLE t_wf_nocode_hitaskinst_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fbiz_strmul1 NVARCHAR(1000),
  fbiz_strmul2 NVARCHAR(1000),
  fcaptionmob NVARCHAR(1000),
  fcaptionpc NVARCHAR(1000),
  fdescription NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fparticipantname NVARCHAR(1000),
  fpresentassignee NVARCHAR(1000),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsourcename NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fsubject NVARCHAR(1000)
);

-- entity wf_nocode_hiuseractinst
CREATE TABLE t_wf_nocode_hiuseractinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fcurrentactid NVARCHAR(255),
  fcurrentactinstid BIGINT,
  fcurrentexecutionid BIGINT,
  fendtime DATETIME,
  fendtype NVARCHAR(255),
  fexecutionid BIGINT,
  fjoinflag NVARCHAR(255),
  flastnodeactinstid BIGINT,
  flastnodecid BIGINT,
  flastusernodeactid NVARCHAR(255),
  fmodifydate DATETIME,
  fpathjson NCLOB,
  fproinstid BIGINT,
  ftaskid BIGINT
);

CREATE TABLE t_wf_nocode_hiuseractinst_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcurrentnodename NVARCHAR(1000),
  flastnodename NVARCHAR(1000)
);

-- entity wf_nocode_hivarinst
CREATE TABLE t_wf_nocode_hivarinst (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinstid BIGINT,
  fcreatedate DATETIME,
  fdouble DECIMAL(23,10),
  fexecutionid BIGINT,
  flong BIGINT,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fprocinstid BIGINT,
  ftaskid BIGINT,
  ftext NCLOB,
  ftext2 NCLOB,
  ftime DATETIME,
  ftypename NVARCHAR(255)
);

-- entity wf_nodetemplate
CREATE TABLE t_wf_nodetemplate (
  fid BIGINT NOT NULL PRIMARY KEY,
  fappid NVARCHAR(255),
  fbizidentification NVARCHAR(255),
  fcloudid NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatetime DATETIME,
  fcreator BIGINT,
  fcreatorid BIGINT,
  fdevelopmenttype NVARCHAR(255),
  fenable NVARCHAR(255),
  fentityid NVARCHAR(255),
  fgroupid BIGINT,
  fisextend CHAR(1) DEFAULT '0',
  fishidden CHAR(1) DEFAULT '0',
  fisinitialization CHAR(1) DEFAULT '0',
  fissystemnode CHAR(1) DEFAULT '0',
  fmasterid BIGINT,
  fmodifier BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fmodifytime DATETIME,
  fname NVARCHAR(255),
  fnumber NVARCHAR(255),
  fprocesstype NVARCHAR(255),
  fproperties NVARCHAR(255),
  fpropsdefinition NVARCHAR(255),
  fstatus NVARCHAR(255),
  fstenciltype NVARCHAR(255),
  fversion NVARCHAR(255)
);

-- entity wf_nodetemplategroup
CREATE TABLE t_wf_nodetemplategroup (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreatetime DATETIME,
  fcreator BIGINT,
  fenable NVARCHAR(255),
  fisinitialization NVARCHAR(255),
  fmasterid BIGINT,
  fmodifier BIGINT,
  fmodifydate DATETIME,
  fmodifytime DATETIME,
  fnumber NVARCHAR(255),
  fparent BIGINT,
  fsequence INT,
  fstatus NVARCHAR(255)
);

CREATE TABLE t_wf_nodetemplategroup_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_nodetemplatelog
CREATE TABLE t_wf_nodetemplatelog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreatetime DATETIME,
  fcreator BIGINT,
  fenable NVARCHAR(255),
  fgroup BIGINT,
  fmasterid BIGINT,
  fmodifier BIGINT,
  fmodifydate DATETIME,
  fmodifytime DATETIME,
  fnewvalue NCLOB,
  fnewvalue_tag NCLOB,
  fnodetemplateid BIGINT,
  fnumber NVARCHAR(255),
  foldvalue NCLOB,
  foldvalue_tag NCLOB,
  foperation NVARCHAR(255),
  fstatus NVARCHAR(255)
);

CREATE TABLE t_wf_nodetemplatelog_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_nodetoolbox
CREATE TABLE t_wf_nodetoolbox (
  fid BIGINT NOT NULL PRIMARY KEY,
  fappid NVARCHAR(255),
  fcloudid NVARCHAR(255),
  fcreatedate DATETIME,
  fcreator BIGINT,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  forg BIGINT
);

CREATE TABLE t_wf_nodetoolbox_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_opbehaviorcollect
CREATE TABLE t_wf_behaviorcollect (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_behaviorcollect_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

-- entity wf_operationlog
CREATE TABLE t_wf_operationlog (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  fassignee NVARCHAR(1000),
  fassigneeid NVARCHAR(255),
  fbillno NVARCHAR(255),
  fbizidentifykey NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcommentid BIGINT,
  fcreatedate DATETIME,
  fdecisiontype NVARCHAR(255),
  fispublic CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  fnopinion NVARCHAR(1000),
  foperationlog NVARCHAR(255),
  fownerid BIGINT,
  fprocdefid BIGINT,
  fprocinstid BIGINT,
  fresultnumber NVARCHAR(255),
  fstep INT,
  ftaskid BIGINT,
  fterminalway NVARCHAR(255),
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_operationlog_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fassignee NVARCHAR(1000),
  fbiznote NVARCHAR(1000),
  fnopinion NVARCHAR(1000),
  fnote NVARCHAR(1000),
  fnote_summary NVARCHAR(1000),
  fopinion NVARCHAR(1000),
  fowner NVARCHAR(1000),
  fresultname NVARCHAR(1000)
);

-- entity wf_orgtype
CREATE TABLE t_wf_orgtype (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreater NVARCHAR(255),
  fenable CHAR(1) DEFAULT '0',
  fentryentity NVARCHAR(255),
  fmodifier BIGINT,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fstatus CHAR(1) DEFAULT '0'
);

CREATE TABLE t_wf_orgtype_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_orgtypeentryentity
CREATE TABLE t_wf_orgtypeentryentity (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

-- entity wf_participant
CREATE TABLE t_wf_participant (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fextenddate DATETIME,
  fextenddate2 DATETIME,
  fextendnumber DECIMAL(23,10),
  fextendnumber2 DECIMAL(23,10),
  fextendstr1 NVARCHAR(255),
  fextendstr2 NVARCHAR(255),
  fextendmulstr1 NVARCHAR(1000),
  fextendmulstr2 NVARCHAR(1000),
  fextendformat NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbiztype NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcategory NVARCHAR(255),
  fcompositetaskid BIGINT,
  fcreatedate DATETIME,
  fcurrentsubject NVARCHAR(1000),
  fdelegateid BIGINT,
  fisdisplay CHAR(1) DEFAULT '1',
  fendtype NVARCHAR(255),
  fentityname NVARCHAR(1000),
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fgroupnumber BIGINT,
  fispublic CHAR(1) DEFAULT '0',
  fmobileformkey NVARCHAR(255),
  fmodifydate DATETIME,
  fname NVARCHAR(1000),
  fownerid BIGINT,
  fparenttaskid BIGINT,
  fparticipantname NVARCHAR(1000),
  fpriority INT,
  fpriorityshow NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessingmobilepage NVARCHAR(255),
  fprocessingpage NVARCHAR(255),
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  freadtime DATETIME,
  fsenderid NVARCHAR(255),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsource NVARCHAR(255),
  fsroucename NVARCHAR(255),
  fstarterid BIGINT,
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  ftaskdefinitionkey NVARCHAR(255),
  ftaskdisplay CHAR(1) DEFAULT '0',
  ftaskid BIGINT,
  ftaskstate NVARCHAR(255),
  ftype NVARCHAR(255),
  fuserid BIGINT,
  fusername NVARCHAR(1000),
  ftaskdefid BIGINT
);

CREATE TABLE t_wf_participant_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fextendmulstr1 NVARCHAR(1000),
  fextendmulstr2 NVARCHAR(1000),
  fcurrentsubject NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fparticipantname NVARCHAR(1000),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsourcename NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  ftransferopinion NVARCHAR(1000),
  ftrustname NVARCHAR(1000),
  ftrustnameformat NVARCHAR(1000),
  fusername NVARCHAR(1000),
  fusernameformatter NVARCHAR(1000)
);

-- entity wf_participantmodel
CREATE TABLE t_wf_participantmodel (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinessorgfield NVARCHAR(255),
  fconditionexpression NCLOB,
  fcondruleid BIGINT,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdefaultcondition CHAR(1) DEFAULT '0',
  fdescription NCLOB,
  fdimensionfield NVARCHAR(255),
  fmaindescription NCLOB,
  fmodelid BIGINT,
  fmodeljsonpartid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  forgrelation NVARCHAR(255),
  forgunitid BIGINT,
  fpersonrelation NVARCHAR(255),
  fprocdefid BIGINT,
  fproperty NVARCHAR(255),
  freferenceorg NVARCHAR(255),
  freferenceperson NVARCHAR(255),
  frelationtype NVARCHAR(255),
  freportto NVARCHAR(255),
  freporttype NVARCHAR(255),
  frequired CHAR(1) DEFAULT '0',
  froleid BIGINT,
  fschemeid BIGINT,
  fshowvalue NCLOB,
  ftaskactivityid NVARCHAR(255),
  ftype NVARCHAR(255),
  fvalue NCLOB,
  fmodjsonpartid BIGINT
);

CREATE TABLE t_wf_participantmodel_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000)
);

-- entity wf_participantmodelconfig
CREATE TABLE t_wf_participantmodelconfig (
  fid BIGINT NOT NULL PRIMARY KEY,
  fapplicationid NVARCHAR(255),
  fapplicationname NVARCHAR(255),
  favatar NVARCHAR(255),
  fcreatedate DATETIME,
  fformid NVARCHAR(255),
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fnumber NVARCHAR(255),
  fparser NVARCHAR(255),
  ftype NVARCHAR(255)
);

-- entity wf_pluginexedetail
CREATE TABLE t_wf_pluginexedetail (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbegintime DATETIME,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fpluginno NVARCHAR(255),
  fprocessno NVARCHAR(255),
  felementid NVARCHAR(255),
  fprocinstid BIGINT,
  fduration BIGINT
);

CREATE TABLE t_wf_pluginexedetail_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

-- entity wf_precomputorinstance
CREATE TABLE t_wf_precomputorinstance (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  fbillno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fentryauditnumber NVARCHAR(255),
  fentrynodeid NVARCHAR(255),
  fentrytaskid BIGINT,
  fexecutionid BIGINT,
  fmodifydate DATETIME,
  fprocessdefinitionid BIGINT,
  fprocinstid BIGINT,
  fschemeid BIGINT,
  fstrategy NVARCHAR(255),
  fvalidity CHAR(1) DEFAULT '0',
  fversion INT
);

CREATE TABLE t_wf_precomputorinstance_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fentryauditname NVARCHAR(1000),
  fentrynodename NVARCHAR(1000)
);

-- entry entity wf_precomputorresult of wf_precomputorinstance (precomputorresult)
CREATE TABLE t_wf_precomputorresult (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fassignee NVARCHAR(2000),
  fauditnumber NVARCHAR(255),
  fbizidentifykey NVARCHAR(255),
  ferrtype NVARCHAR(255),
  fexceptionmsg NVARCHAR(2000),
  fexceptionmsg_tag NCLOB,
  fisnormal CHAR(1) DEFAULT '0',
  fnextnodeid NCLOB,
  fnodeid NVARCHAR(255),
  fnodetype NVARCHAR(255),
  fstatus NVARCHAR(255)
);

CREATE TABLE t_wf_precomputorresult_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fentryid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fassigneename NVARCHAR(2000),
  ferrmsg NVARCHAR(2000),
  fnodename NVARCHAR(1000)
);

-- entity wf_processcagetory
CREATE TABLE t_wf_processcagetory (
  fid BIGINT NOT NULL PRIMARY KEY,
  fapplicationid NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdescription NCLOB,
  fisleaf CHAR(1) DEFAULT '0',
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fnumber NVARCHAR(255),
  fparentid BIGINT,
  fprocesstype NVARCHAR(255)
);

-- entity wf_processconfig
CREATE TABLE t_wf_processconfig (
  fid BIGINT NOT NULL PRIMARY KEY,
  fallowstart CHAR(1) DEFAULT '0',
  fbatchnumber NVARCHAR(255),
  fbatchnumname NVARCHAR(255),
  fcondruleid BIGINT,
  fcreatedate DATETIME,
  fenable CHAR(1) DEFAULT '0',
  fentitynumber NVARCHAR(255),
  feventnumber NVARCHAR(255),
  fexceptionconfig NCLOB,
  fisallownextperson CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  fprocdefid BIGINT,
  fprocesstype NVARCHAR(255),
  fstartcondition NCLOB,
  fstarttype NVARCHAR(255)
);

-- entity wf_processdefinition
CREATE TABLE t_wf_procdef (
  fid BIGINT NOT NULL PRIMARY KEY,
  fapplicationid NVARCHAR(255),
  fbusinessid NVARCHAR(255),
  fcategory NVARCHAR(255),
  fcategoryid BIGINT,
  fcategoryname NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdeploymentid BIGINT,
  fenable NVARCHAR(255),
  fengineversion NVARCHAR(255),
  fentrabill NVARCHAR(255),
  fentrabillid NVARCHAR(255),
  fentrabillname NVARCHAR(255),
  fgraphicaldefined CHAR(1) DEFAULT '0',
  fgraphname NVARCHAR(255),
  fkey NVARCHAR(255),
  fmodelid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fparentprocid BIGINT,
  fprimarysubprocess NVARCHAR(255),
  fresourceid BIGINT,
  ftemplate NVARCHAR(255),
  ftype NVARCHAR(255),
  fversion NVARCHAR(255),
  fversiondesc NCLOB,
  fversionstate NVARCHAR(255)
);

CREATE TABLE t_wf_procdef_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000),
  fpublishname NVARCHAR(1000)
);

-- entity wf_processdefinitioninfo
CREATE TABLE t_wf_procdefinfo (
  fid BIGINT NOT NULL PRIMARY KEY,
  factid NVARCHAR(255),
  fcreatedate DATETIME,
  fentityname NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  finfojsonid NCLOB,
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  fprocdefid BIGINT
);

-- entity wf_processevent
CREATE TABLE t_wf_processevent (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fenable NVARCHAR(255),
  feventnumber NVARCHAR(255),
  fmodifydate DATETIME,
  fnumber INT
);

CREATE TABLE t_wf_processevent_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  feventdesc NVARCHAR(1000),
  feventname NVARCHAR(1000)
);

-- entity wf_processinfo
CREATE TABLE t_wf_processinfo (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fentityid NVARCHAR(255),
  fmodifydate DATETIME,
  forgid BIGINT,
  fprocdefid BIGINT,
  fprocesstype NVARCHAR(255),
  fresourceid BIGINT,
  fschemeid BIGINT,
  fschemetype NVARCHAR(255)
);

-- entity wf_proctemplate
CREATE TABLE t_wf_proctemplate (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcategory BIGINT,
  fcopyfrom BIGINT,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fentity NVARCHAR(36),
  fidentification NVARCHAR(255),
  flevel NVARCHAR(255),
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  forg BIGINT,
  fparent BIGINT,
  fparentversion INT,
  fpreset CHAR(1) DEFAULT '0',
  fprocesstype NVARCHAR(255),
  fresourceid BIGINT,
  fstatus NVARCHAR(255)
);

CREATE TABLE t_wf_proctemplate_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_proctemplatecategory
CREATE TABLE t_wf_proctemplatecategory (
  fid BIGINT NOT NULL PRIMARY KEY,
  fapplicationid NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fparent BIGINT,
  fprocesstype NVARCHAR(255)
);

CREATE TABLE t_wf_proctemplatecategory_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_proctemplatereleaselog
CREATE TABLE t_wf_proctemplatereleaselog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fmodifydate DATETIME,
  fnewresourceid BIGINT,
  foldresourceid BIGINT,
  fproctpl BIGINT,
  fversion INT
);

-- entity wf_resource
CREATE TABLE t_wf_gebytearray (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcontent NVARCHAR(1000),
  fcreatedate DATETIME,
  fcurrentlanguage NVARCHAR(255),
  fdata NCLOB,
  fdeploymentid BIGINT,
  fgenerated CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  fname NVARCHAR(255)
);

CREATE TABLE t_wf_gebytearray_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcontent NVARCHAR(1000)
);

-- entity wf_resourcerelation
CREATE TABLE t_wf_resourcerelation (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fnewmodelid BIGINT,
  fnewprocdefid BIGINT,
  fnewresourceid BIGINT,
  fnewversion NVARCHAR(255),
  foriginalmodelid BIGINT,
  foriginalprocdefid BIGINT,
  foriginalresourceid BIGINT,
  foriginalversion NVARCHAR(255),
  fprocnumber NVARCHAR(255)
);

-- entity wf_role
CREATE TABLE t_wf_role (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fdescription NCLOB,
  fincludadminsub CHAR(1) DEFAULT '0',
  fmanager BIGINT,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fnumber NVARCHAR(255),
  forgunit BIGINT,
  fparam NCLOB,
  froledimension NVARCHAR(255),
  froletype NVARCHAR(255),
  fusecount INT
);

-- entity wf_ruletaskrelation
CREATE TABLE t_wf_rtrelation (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmarkid BIGINT,
  fmodifydate DATETIME,
  fpriority INT,
  fprocessinstanceid BIGINT,
  fruleid BIGINT,
  fruletype NVARCHAR(255),
  ftaskid BIGINT,
  fuserid BIGINT
);

CREATE TABLE t_wf_rtrelation_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcurrentsubject NVARCHAR(1000)
);

-- entity wf_runtimeparselog
CREATE TABLE t_wf_runtimeparselog (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityname NVARCHAR(255),
  fbillno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  flogmsg NCLOB,
  flogmsg_tag NCLOB,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fopdate DATETIME,
  fopdesc NCLOB,
  fopname NVARCHAR(255),
  fparsetype NVARCHAR(255),
  fprocessdefintionid BIGINT,
  fprocessinstanceid BIGINT,
  fprocesstype NVARCHAR(255),
  fsubprocess NVARCHAR(255),
  ftaskid BIGINT,
  fusername NVARCHAR(255)
);

-- entity wf_suspendedjob
CREATE TABLE t_wf_suspendedjob (
  fid BIGINT NOT NULL PRIMARY KEY,
  factive CHAR(1) DEFAULT '0',
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  felementid NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexceptionmessage NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fjobhandlerconfiguration NCLOB,
  fjobhandlertype NVARCHAR(255),
  fjobtype NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  froottraceno NVARCHAR(255),
  fsrcjobid BIGINT
);

-- entity wf_task
CREATE TABLE t_wf_task (
  fid BIGINT NOT NULL PRIMARY KEY,
  fisactive CHAR(1) DEFAULT '0',
  fassignee NVARCHAR(255),
  fassigneeid BIGINT,
  fbatchop NVARCHAR(255),
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiz_date DATETIME,
  fbiz_date2 DATETIME,
  fbiz_number DECIMAL(23,10),
  fbiz_number2 DECIMAL(23,10),
  fbiz_str1 NVARCHAR(255),
  fbiz_str2 NVARCHAR(255),
  fextendformat NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcategory NVARCHAR(255),
  fclaimtime DATETIME,
  fcontrol NVARCHAR(255),
  fcreatedate DATETIME,
  fdelegationstate NVARCHAR(255),
  fisdisplay CHAR(1) DEFAULT '0',
  fduedate DATETIME,
  fendtype NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexecutionid BIGINT,
  fexecutiontype NVARCHAR(255),
  fformkey NVARCHAR(255),
  fgroupnumber BIGINT,
  fhandlestate NVARCHAR(255),
  fmobileformkey NVARCHAR(255),
  fmobileurl NVARCHAR(255),
  fmodifydate DATETIME,
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fowner NVARCHAR(255),
  fownerid BIGINT,
  fparenttaskid BIGINT,
  fpriority INT,
  fprocdefid BIGINT,
  fprocessingmobilepage NVARCHAR(255),
  fprocessingpage NVARCHAR(255),
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  fresourceid NVARCHAR(255),
  fsenderid NVARCHAR(255),
  fsource NVARCHAR(255),
  fstarterid BIGINT,
  fsubactivityname NVARCHAR(255),
  fsubject NVARCHAR(1000),
  fsuspensionstate NVARCHAR(255),
  ftaskstate NVARCHAR(255),
  furl NVARCHAR(255),
  fvalidateoperation NVARCHAR(255),
  fyzjgroupid NVARCHAR(255),
  fcreatetime DATETIME,
  findassignidsbyid BIGINT,
  ftaskdefid NVARCHAR(255)
);

CREATE TABLE t_wf_task_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fbiz_strmul1 NVARCHAR(1000),
  fbiz_strmul2 NVARCHAR(1000),
  fcaptionmob NVARCHAR(1000),
  fcaptionpc NVARCHAR(1000),
  fdescription NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fparticipantname NVARCHAR(1000),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsourcename NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fsubactivityname NVARCHAR(1000),
  fsubject NVARCHAR(1000)
);

-- entity wf_taskattributerule
CREATE TABLE t_wf_taskattributerule (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivitstate NVARCHAR(255),
  fautoexenexttask CHAR(1) DEFAULT '0',
  fconditionalruleid BIGINT,
  fcreatedate DATETIME,
  fexpression NCLOB,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  ftype NVARCHAR(255),
  fuserid BIGINT
);

CREATE TABLE t_wf_taskattributerule_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_taskhandlelog
CREATE TABLE t_wf_taskhandlelog (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  fassigneeid BIGINT,
  fbillno NVARCHAR(255),
  fbizidentifykey NVARCHAR(255),
  fbiztraceno NVARCHAR(255),
  fbiztype NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcompositetaskid BIGINT,
  fcreatedate DATETIME,
  fdelegateid BIGINT,
  fisdisplay CHAR(1) DEFAULT '0',
  fendtime DATETIME,
  fendtype NVARCHAR(255),
  fentityname NVARCHAR(1000),
  fexecutiontype NVARCHAR(255),
  fgroupnumber BIGINT,
  fisadminforward CHAR(1) DEFAULT '0',
  fmodifydate DATETIME,
  foriginalparticipant NVARCHAR(255),
  fownerid BIGINT,
  fpresentassignee NVARCHAR(1000),
  fpriority INT,
  fprocessdefinitionid BIGINT,
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  fscenes NVARCHAR(255),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsource NVARCHAR(255),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fstatus CHAR(1) DEFAULT '0',
  fsubscribe CHAR(1) DEFAULT '0',
  ftaskid BIGINT,
  ftaskstate NVARCHAR(255),
  fterminalway NVARCHAR(255),
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_taskhandlelog_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fassignee NVARCHAR(1000),
  fassigneeformat NVARCHAR(1000),
  fcurrentsubject NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fnote NVARCHAR(1000),
  fopinion NVARCHAR(1000),
  fowner NVARCHAR(1000),
  fownerformat NVARCHAR(1000),
  fpresentassignee NVARCHAR(1000),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsourcename NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000)
);

-- entity wf_taskjob
CREATE TABLE t_wf_taskjob (
  fid BIGINT NOT NULL PRIMARY KEY,
  fjobid BIGINT,
  ftaskid BIGINT,
  fprocessinstanceid BIGINT,
  fbusinesskey NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fchannel NVARCHAR(100),
  fstate NVARCHAR(50),
  ftodostate NVARCHAR(50),
  fexceptionmsg NVARCHAR(1000),
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

CREATE TABLE t_wf_taskjob_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

-- entities wf_taskjobretrylog, wf_hitaskjobretrylog: a channel to-do's retries, cleaned and moved with it
CREATE TABLE t_wf_taskjobretrylog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fchannellogid BIGINT
);

CREATE TABLE t_wf_taskjobretrylog_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

CREATE TABLE t_wf_hitaskjobretrylog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fchannellogid BIGINT,
  fdeletedate DATETIME
);

-- entity msg_duplicatelog (see entities.properties): the handled-message log the message clean removes
CREATE TABLE t_wf_duplicatelog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fduplicatedate DATETIME
);

CREATE TABLE t_wf_duplicatelog_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

-- entity wf_taskjobrecord: the task message and task timer jobs, with the columns the verify SQL of
-- JobEntityManagerImpl writes (as t_wf_jobrecord), and their dead-letter table that SQL checks
CREATE TABLE t_wf_taskjobrecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fstate NVARCHAR(255),
  ftaskid BIGINT,
  ftype NVARCHAR(255),
  flockexptime DATETIME,
  flockownerid NVARCHAR(255),
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fprocessinstanceid BIGINT,
  fprocdefid BIGINT,
  fretries INT,
  fduedate DATETIME,
  frepeat NVARCHAR(255),
  fhandlertype NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  foperation NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  felementid NVARCHAR(255),
  fsrcjobid BIGINT,
  froottraceno NVARCHAR(255),
  fexecutor NVARCHAR(255),
  fsuccess CHAR(1) DEFAULT '0',
  fendtime DATETIME,
  fduration BIGINT,
  fsource NVARCHAR(255),
  frootjobid BIGINT,
  fexceptionmsg NCLOB,
  fhandlercfg NCLOB,
  fbiztraceno NVARCHAR(255),
  forgunitid BIGINT,
  forgviewid NVARCHAR(255)
);

CREATE TABLE t_wf_taskdeadletterjob (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- entity wf_taskmark
CREATE TABLE t_wf_taskmark (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcategorynumber NVARCHAR(255),
  fcolor NVARCHAR(255),
  fcreatedate DATETIME,
  ficon NVARCHAR(255),
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fuserid BIGINT,
  fvalue NCLOB
);

CREATE TABLE t_wf_taskmark_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcategoryname NVARCHAR(1000),
  fname NVARCHAR(1000)
);

-- entity wf_tasknavigation
CREATE TABLE t_wf_tasknavigation (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivitstate NVARCHAR(255),
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fparentid BIGINT,
  ftaskcenterruleid BIGINT,
  fuserid BIGINT
);

CREATE TABLE t_wf_tasknavigation_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_testingdecision
CREATE TABLE t_wf_testingdecision (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fdecisions NVARCHAR(255),
  fmodifydate DATETIME,
  fnodeid NVARCHAR(255),
  fplanid BIGINT
);

-- entity wf_testingpath
CREATE TABLE t_wf_testingpath (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinstid NVARCHAR(255),
  factivitytype NVARCHAR(255),
  fassigneeid BIGINT,
  fcreatedate DATETIME,
  fcycle NVARCHAR(255),
  fdecision NVARCHAR(255),
  fexecutiontype NVARCHAR(255),
  flevel INT,
  fmodifydate DATETIME,
  fmodifyexp NVARCHAR(255),
  fnodeid NVARCHAR(255),
  fplanid BIGINT,
  fsourceid NVARCHAR(255),
  fstep NVARCHAR(255),
  ftargetid NVARCHAR(255),
  fvariables NVARCHAR(255)
);

CREATE TABLE t_wf_testingpath_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fnodename NVARCHAR(1000)
);

-- entity wf_testingplan
CREATE TABLE t_wf_testingplan (
  fid BIGINT NOT NULL PRIMARY KEY,
  fautotest CHAR(1) DEFAULT '0',
  fbilljson NCLOB,
  fbillno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcaseid BIGINT,
  fcreatedate DATETIME,
  fcreatorid NVARCHAR(255),
  fenable CHAR(1) DEFAULT '0',
  fendtime DATETIME,
  fentitynumber NVARCHAR(255),
  ferrorinfo NVARCHAR(255),
  fexpectedgraph NVARCHAR(255),
  fmodifierid NVARCHAR(255),
  fmodifydate DATETIME,
  fnewbusinesskey NVARCHAR(255),
  fnewschemeid BIGINT,
  fnumber NVARCHAR(255),
  fpassed CHAR(1) DEFAULT '0',
  fpath NVARCHAR(255),
  fresultinfo NVARCHAR(255),
  fschemeid BIGINT,
  fstarterid BIGINT,
  fstarttime DATETIME,
  fstate NVARCHAR(255)
);

CREATE TABLE t_wf_testingplan_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fdescription NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fname NVARCHAR(1000),
  fschemename NVARCHAR(1000),
  fstartername NVARCHAR(1000)
);

-- entity wf_timerjob
CREATE TABLE t_wf_timerjob (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  fduration BIGINT,
  felementid NVARCHAR(255),
  fenddate DATETIME,
  fendtime DATETIME,
  fentitynumber NVARCHAR(255),
  fexceptionmsg NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fexecutor NVARCHAR(255),
  fhandlercfg NCLOB,
  fhandlertype NVARCHAR(255),
  ftype NVARCHAR(255),
  flockexpirationtime DATETIME,
  flockownerid NVARCHAR(255),
  fmaxiterations INT,
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  forgunitid BIGINT,
  forgviewid NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  frootjobid BIGINT,
  froottraceno NVARCHAR(255),
  fsource NVARCHAR(255),
  fsrcjobid BIGINT,
  fstate NVARCHAR(255),
  fsuccess CHAR(1) DEFAULT '0'
);

-- entity wf_tohandlegroup
CREATE TABLE t_wf_tohandlegroup (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fnumber BIGINT,
  frule NVARCHAR(255)
);

CREATE TABLE t_wf_tohandlegroup_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity wf_trddatasourcerecord
CREATE TABLE t_wf_trddatasourcerecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  fmodifydate DATETIME,
  fprocessinstanceid BIGINT,
  fsourcedetailsjson NCLOB,
  fsourcetype NVARCHAR(255)
);

-- entity wf_trdhicomment
CREATE TABLE t_wf_trdhicomment (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  factivityname NVARCHAR(255),
  fbacktoback CHAR(1) DEFAULT '0',
  fbillno NVARCHAR(255),
  fbilltype NVARCHAR(255),
  fbiz_date DATETIME,
  fbiz_date2 DATETIME,
  fbiz_number DECIMAL(23,10),
  fbiz_number2 DECIMAL(23,10),
  fbiz_str1 NVARCHAR(255),
  fbiz_str2 NVARCHAR(255),
  fextendformat NVARCHAR(255),
  fbizidentifykey NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcategory NVARCHAR(255),
  fcreatedate DATETIME,
  fdecisiontype NVARCHAR(255),
  fdelegateid BIGINT,
  fdisplay CHAR(1) DEFAULT '0',
  fendtype NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexecutiontype NVARCHAR(255),
  fgroupid NVARCHAR(255),
  fhandlestate NVARCHAR(255),
  fispublic CHAR(1) DEFAULT '0',
  fmessage NCLOB,
  fmodifydate DATETIME,
  fownerid BIGINT,
  fprocessingmobilepage NVARCHAR(255),
  fprocessingpage NVARCHAR(255),
  fprocinstid BIGINT,
  fprocesstype NVARCHAR(255),
  fresultname NVARCHAR(255),
  fresultnumber NVARCHAR(255),
  frichtextmessage NCLOB,
  fsignature NVARCHAR(255),
  fsource NVARCHAR(255),
  fsourceapp NVARCHAR(255),
  fsourcesystem NVARCHAR(255),
  fstarterid BIGINT,
  fstep INT,
  fsubactivityname NVARCHAR(255),
  fsubprocessinstanceid BIGINT,
  ftaskid BIGINT,
  fterminalway NVARCHAR(255),
  ftime DATETIME,
  ftype NVARCHAR(255),
  fuserid BIGINT,
  facttype NVARCHAR(255)
);

CREATE TABLE t_wf_trdhicomment_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fassignee NVARCHAR(1000),
  fassignorname NVARCHAR(1000),
  fbiz_strmul1 NVARCHAR(1000),
  fbiz_strmul2 NVARCHAR(1000),
  fcoordinviteopinion NVARCHAR(1000),
  fcurrentsubject NVARCHAR(1000),
  fentityname NVARCHAR(1000),
  fpresentassignee NVARCHAR(1000),
  fsendername NVARCHAR(1000),
  fsendernameformat NVARCHAR(1000),
  fsensitivefieldchange NVARCHAR(1000),
  fsourcename NVARCHAR(1000),
  fstartname NVARCHAR(1000),
  fstartnameformat NVARCHAR(1000),
  fusernameformatter NVARCHAR(1000)
);

-- entity wf_trdprocrelation
CREATE TABLE t_wf_trdprocrelation (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinstid BIGINT,
  factivityid NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  fcommentid BIGINT,
  fcreatedate DATETIME,
  fentitynumber NVARCHAR(255),
  fmodifydate DATETIME,
  fprocinstid BIGINT,
  frelationvalue NCLOB,
  ftype NVARCHAR(255)
);

-- entity wf_variableinstance
CREATE TABLE t_wf_variable (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinstid BIGINT,
  fcreatedate DATETIME,
  fdescription NVARCHAR(255),
  fdouble DECIMAL(23,10),
  fexecutionid BIGINT,
  flong BIGINT,
  fmodifydate DATETIME,
  fname NVARCHAR(255),
  fprocessinstanceid BIGINT,
  ftaskid BIGINT,
  ftext NCLOB,
  ftext2 NCLOB,
  ftypename NVARCHAR(255)
);

-- entity wf_workstransferlog
CREATE TABLE t_wf_workstransferlog (
  fid BIGINT NOT NULL PRIMARY KEY,
  factivityid NVARCHAR(255),
  fbillno NVARCHAR(255),
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fmodifierid BIGINT,
  fmodifydate DATETIME,
  fnewauditorid NVARCHAR(255),
  fnumber NVARCHAR(255),
  forigauditorid BIGINT,
  fprocessdefinitionid BIGINT,
  fprocessinstanceid BIGINT,
  fprocversion NVARCHAR(255),
  froleid BIGINT,
  ftaskid BIGINT,
  ftype NVARCHAR(255)
);

CREATE TABLE t_wf_workstransferlog_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  fbatchnomsg NVARCHAR(1000),
  fname NVARCHAR(1000),
  fnewauditorname NVARCHAR(1000),
  forigauditorname NVARCHAR(1000)
);

-- named by the given SQL
CREATE TABLE t_wf_adminsappentry (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- named by the given SQL
CREATE TABLE t_wf_deploysql (
  fid BIGINT NOT NULL PRIMARY KEY,
  ffilecontent NVARCHAR(255),
  ffilename NVARCHAR(255),
  ftype NVARCHAR(255)
);

-- named by the given SQL
CREATE TABLE t_wf_deploysqldetail (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fcontent NVARCHAR(255)
);

-- named by the given SQL
CREATE TABLE t_wf_evtinstancecollect (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcompletedtotal NVARCHAR(255),
  ferroredtotal NVARCHAR(255),
  fnumber NVARCHAR(255),
  fovertimeconfig NCLOB,
  fsubscriptionid BIGINT
);

-- named by the given SQL
CREATE TABLE t_wf_himessage (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fsendtime DATETIME
);

-- named by the given SQL
CREATE TABLE t_wf_himsgreceiver (
  fid BIGINT NOT NULL PRIMARY KEY,
  fmessageid BIGINT,
  freceiverid BIGINT
);

-- the historic messages (entities wf_msg_himessage, wf_msg_hireceiver, see entities.properties) as the message
-- clean step reads and deletes them, with their language tables
ALTER TABLE t_wf_himsgreceiver ADD COLUMN fdeletedate DATETIME;

CREATE TABLE t_wf_himsgreceiver_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

CREATE TABLE t_wf_himessage_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

-- named by the given SQL
CREATE TABLE t_wf_idempotent (
  fid BIGINT NOT NULL PRIMARY KEY,
  factinstid BIGINT,
  failed NVARCHAR(255),
  fbusinesskey NVARCHAR(255),
  finstanceid BIGINT,
  fscene NVARCHAR(255)
);

-- named by the given SQL
CREATE TABLE t_wf_mbillsumarycfgentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  feditable NVARCHAR(255),
  fentrylocation NVARCHAR(255),
  fentrylocationid BIGINT,
  ffieldid BIGINT,
  ffieldkey NVARCHAR(255),
  ffieldpercen NVARCHAR(255),
  ffieldtype NVARCHAR(255),
  ffontcolor NVARCHAR(255),
  ffontsize NVARCHAR(255),
  fisdefaultshow CHAR(1) DEFAULT '0',
  fisheadfield CHAR(1) DEFAULT '0'
);

CREATE TABLE t_wf_mbillsumarycfgentry_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fentryid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fentrylocationname NVARCHAR(1000),
  ffieldname NVARCHAR(1000),
  fieldname NVARCHAR(1000)
);

-- named by the given SQL
CREATE TABLE t_wf_mbillsummarycfg (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbilltype NVARCHAR(255),
  fdefaultdatarows NVARCHAR(255),
  fdefaultrows NVARCHAR(255),
  fenable CHAR(1) DEFAULT '0',
  fnumber NVARCHAR(255),
  fstatus NVARCHAR(255),
  fsummarytpl NVARCHAR(255)
);

CREATE TABLE t_wf_mbillsummarycfg_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- named by the given SQL
CREATE TABLE t_wf_message (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftitle NVARCHAR(1000),
  fcontent NCLOB,
  fsendername NVARCHAR(255),
  fsenderid BIGINT,
  fentitynumber NVARCHAR(255),
  fbizdataid BIGINT,
  ftag NVARCHAR(255),
  fchannels NVARCHAR(255),
  ftplscene NVARCHAR(255),
  fconfig NCLOB,
  ftoall CHAR(1) DEFAULT '0',
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fsendtime DATETIME,
  ftype BIGINT
);

-- named by the given SQL
CREATE TABLE t_wf_msgreceiver (
  fid BIGINT NOT NULL PRIMARY KEY,
  fmessageid BIGINT,
  freceiverid BIGINT,
  freadstate NVARCHAR(20),
  ftype BIGINT,
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

-- named by the given SQL
CREATE TABLE t_wf_pluginexesummary (
  fid BIGINT NOT NULL PRIMARY KEY,
  faverageduration BIGINT,
  fexecutedtimes BIGINT,
  ftotalduration BIGINT,
  fpluginno NVARCHAR(255)
);

-- named by the given SQL
CREATE TABLE t_wf_pluginprocinfo (
  fid BIGINT NOT NULL PRIMARY KEY,
  faverageduration BIGINT,
  fexecutedtimes BIGINT,
  ftotalduration BIGINT,
  fpluginno NVARCHAR(255),
  fprocessno NVARCHAR(255),
  felementid NVARCHAR(255)
);

-- the process statistics (entities wf_personanalysis, wf_procanalysis, wf_nodeanalysis) and the plug-in run
-- table, as deleting a process definition removes their rows of it
CREATE TABLE t_wf_personanalysis (
  fid BIGINT NOT NULL PRIMARY KEY,
  fprocdefid BIGINT
);

CREATE TABLE t_wf_procanalysis (
  fid BIGINT NOT NULL PRIMARY KEY,
  fprocdefid BIGINT
);

CREATE TABLE t_wf_nodeanalysis (
  fid BIGINT NOT NULL PRIMARY KEY,
  fprocdefid BIGINT
);

ALTER TABLE t_wf_pluginprocinfo ADD COLUMN fprocdefid BIGINT;

-- named by the given SQL
CREATE TABLE t_wf_processinfodetail (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  factivityentityid NVARCHAR(255),
  factivityid NVARCHAR(255),
  factivitynumber NVARCHAR(255),
  factivitytemplateid BIGINT,
  factivitytype NVARCHAR(255)
);

CREATE TABLE t_wf_processinfodetail_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fentryid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  factivityname NVARCHAR(1000),
  factivitytypename NVARCHAR(1000)
);

-- named by the given SQL
CREATE TABLE t_wf_proctpl (
  fid BIGINT NOT NULL PRIMARY KEY,
  fparentid BIGINT
);

-- named by the given SQL
CREATE TABLE t_wf_roleentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  falternatetype NVARCHAR(255),
  falternateuser BIGINT,
  fapprovalposition BIGINT,
  ffunctiontype BIGINT,
  fincludadminsub CHAR(1) DEFAULT '0',
  forg BIGINT,
  fparam NCLOB,
  fuser BIGINT,
  fuserposition BIGINT
);

-- entry entity wf_taskoperationmeta of wf_taskattributerule (entryentity), also named by the given SQL
CREATE TABLE t_wf_taskoperationmeta (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  foperationkey NVARCHAR(255),
  foperateparams NCLOB
);

-- named by the given SQL
CREATE TABLE t_wf_yzjtodo (
  fid BIGINT NOT NULL PRIMARY KEY,
  fprocinstid BIGINT
);

CREATE TABLE t_wf_yzjtodo_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL
);

-- extension table named by the given SQL
CREATE TABLE t_wf_participant_a (
  fid BIGINT NOT NULL PRIMARY KEY,
  fextenddate2 DATETIME,
  fextendnumber2 NVARCHAR(255)
);

-- extension table named by the given SQL
CREATE TABLE t_wf_task_a (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- extension table named by the given SQL
CREATE TABLE t_wf_hitaskinst_a (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- extension table named by the given SQL
CREATE TABLE t_wf_hicomment_a (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- extension table named by the given SQL
CREATE TABLE t_wf_rtrelation_a (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- extension table named by the given SQL
CREATE TABLE t_wf_nocode_hitaskinst_a (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- extension table named by the given SQL
CREATE TABLE t_wf_nocode_hicomment_a (
  fid BIGINT NOT NULL PRIMARY KEY
);

-- entity wf_concurrentdata (kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService)
CREATE TABLE t_wf_concurrentdata (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftype NVARCHAR(50),
  fdata NCLOB,
  fstate NVARCHAR(10),
  fcreater BIGINT,
  fparam NCLOB,
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

-- preset data: the priority marks the task-centre rules set, and the extend participant type of no-code flows
INSERT INTO t_wf_taskmark (fid, fnumber, fcategorynumber, fvalue) VALUES (234356994822124545, 'urgency', 'priority', '100');
INSERT INTO t_wf_taskmark (fid, fnumber, fcategorynumber, fvalue) VALUES (234356998068515840, 'important', 'priority', '60');
INSERT INTO t_wf_participantmodelconfig (fid, fnumber, ftype, fparser) VALUES (640640, 'NoCodeParticipant', 'extend', 'kd.bos.workflow.nocode.NoCodeParticipantParser');
-- preset data: the root process category every category hangs under (application id '0', parent 0; id 10000, as the code names it)
INSERT INTO t_wf_processcagetory (fid, fapplicationid, fisleaf, fparentid, fname) VALUES (10000, '0', '0', 0, '业务云');
-- preset data: the system node group (id NodeTemplateEntityConstants.SYSTEMNODEID) and in it the built-in node templates,
-- one for each node type of domainmodel/product/AbstractWorkflowTemplate.xml (number = stencil type), on which a node template is added
INSERT INTO t_wf_nodetemplategroup (fid, fnumber, fenable, fstatus) VALUES (1392695779386227712, 'SystemNode', '1', 'C');
INSERT INTO t_wf_nodetemplate (fid, fnumber, fname, fstenciltype, fgroupid, fissystemnode, fenable, fstatus) VALUES
  (1392695779386227713, 'AutoMicroServiceTask', 'Micro-service task', 'AutoMicroServiceTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227714, 'AutoTask', 'Automatic task', 'AutoTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227715, 'BoundaryCancelEvent', 'Boundary cancel event', 'BoundaryCancelEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227716, 'BoundaryCompensateEvent', 'Boundary compensate event', 'BoundaryCompensateEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227717, 'BoundaryErrorEvent', 'Boundary error event', 'BoundaryErrorEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227718, 'BoundaryMessageEvent', 'Boundary message event', 'BoundaryMessageEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227719, 'BoundarySignalEvent', 'Boundary signal event', 'BoundarySignalEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227720, 'BoundaryTimerEvent', 'Boundary timer event', 'BoundaryTimerEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227721, 'BroadcastTask', 'Broadcast task', 'BroadcastTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227722, 'CallActivity', 'Call activity', 'CallActivity', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227723, 'CatchMessageEvent', 'Catch message event', 'CatchMessageEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227724, 'CatchSignalEvent', 'Catch signal event', 'CatchSignalEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227725, 'CatchTimerEvent', 'Timer event', 'CatchTimerEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227726, 'EndCancelEvent', 'Cancel end event', 'EndCancelEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227727, 'EndErrorEvent', 'Error end event', 'EndErrorEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227728, 'EndNoneEvent', 'End', 'EndNoneEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227729, 'EndTerminateEvent', 'Terminate end event', 'EndTerminateEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227730, 'EventGateway', 'Event gateway', 'EventGateway', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227731, 'ExclusiveGateway', 'Exclusive gateway', 'ExclusiveGateway', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227732, 'InclusiveGateway', 'Inclusive gateway', 'InclusiveGateway', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227733, 'JudgeTask', 'Judge task', 'JudgeTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227734, 'NotifyTask', 'Notify task', 'NotifyTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227735, 'ParallelGateway', 'Parallel gateway', 'ParallelGateway', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227736, 'RPATask', 'RPA task', 'RPATask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227737, 'StartSignalEvent', 'Start', 'StartSignalEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227738, 'SubProcess', 'Sub-process', 'SubProcess', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227739, 'ThrowCompensationEvent', 'Throw compensation event', 'ThrowCompensationEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227740, 'ThrowNoneEvent', 'Throw event', 'ThrowNoneEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227741, 'ThrowSignalEvent', 'Throw signal event', 'ThrowSignalEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227742, 'UserTask', 'User task', 'UserTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227743, 'WaitTask', 'Wait task', 'WaitTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227744, 'AuditTask', 'Audit task', 'AuditTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227745, 'BillTask', 'Bill task', 'BillTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227746, 'YunzhijiaTask', 'Yunzhijia task', 'YunzhijiaTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227747, 'CompensateTask', 'Compensate task', 'CompensateTask', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227748, 'EventSubProcess', 'Event sub-process', 'EventSubProcess', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227749, 'StartNoneEvent', 'Start', 'StartNoneEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227750, 'StartTimerEvent', 'Timer start event', 'StartTimerEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227751, 'StartMessageEvent', 'Message start event', 'StartMessageEvent', 1392695779386227712, '1', '1', 'C'),
  (1392695779386227752, 'StartErrorEvent', 'Error start event', 'StartErrorEvent', 1392695779386227712, '1', '1', 'C');
