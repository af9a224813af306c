-- Schema of the business event centre's own tables (embedded H2, MSSQLServer mode), as in wf.sql:
-- entity evt_x is table t_evt_x unless schema/entities.properties names another table; property p is column fp
-- unless entities.properties gives an alias; multilingual properties live in <table>_l (fpkid, fid, flocaleid, f<p>)
-- and also in the main table; an entry entity is a table of its own (fentryid, fid of the parent, fseq).

-- entity evt_job (also created by EvtJobDAO when missing)
CREATE TABLE t_evt_jobrecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbizkey NVARCHAR(500),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  felementid NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexceptionmsg NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fhandlercfg NCLOB,
  fhandlertype NVARCHAR(255),
  ftype NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  frooteventinstid BIGINT,
  froottraceno NVARCHAR(255),
  fsrcjobid BIGINT,
  fsrctraceid NVARCHAR(255),
  fduration BIGINT,
  fendtime DATETIME,
  fexecutor NVARCHAR(255),
  flockexptime DATETIME,
  flockownerid NVARCHAR(255),
  frootjobid BIGINT,
  fsource NVARCHAR(255),
  fstate NVARCHAR(255),
  fsuccess CHAR(1) DEFAULT '0'
);

-- entity evt_hijob
CREATE TABLE t_evt_hijobrecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbizkey NVARCHAR(500),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  felementid NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexceptionmsg NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fhandlercfg NCLOB,
  fhandlertype NVARCHAR(255),
  ftype NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  frooteventinstid BIGINT,
  froottraceno NVARCHAR(255),
  fsrcjobid BIGINT,
  fsrctraceid NVARCHAR(255),
  fduration BIGINT,
  fendtime DATETIME,
  fexecutor NVARCHAR(255),
  flockexptime DATETIME,
  flockownerid NVARCHAR(255),
  frootjobid BIGINT,
  fsource NVARCHAR(255),
  fstate NVARCHAR(255),
  fsuccess CHAR(1) DEFAULT '0'
);

-- entity evt_abnormalinstance
CREATE TABLE t_evt_abnormalinstance (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbizkey NVARCHAR(500),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  felementid NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexceptionmsg NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fhandlercfg NCLOB,
  fhandlertype NVARCHAR(255),
  ftype NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  frooteventinstid BIGINT,
  froottraceno NVARCHAR(255),
  fsrcjobid BIGINT,
  fsrctraceid NVARCHAR(255),
  fduration BIGINT,
  fendtime DATETIME,
  fexecutor NVARCHAR(255),
  flockexptime DATETIME,
  flockownerid NVARCHAR(255),
  frootjobid BIGINT,
  fsource NVARCHAR(255),
  fstate NVARCHAR(255),
  fsuccess CHAR(1) DEFAULT '0'
);

-- entity evt_timerjob
CREATE TABLE t_evt_timerjob (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbizkey NVARCHAR(500),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  felementid NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexceptionmsg NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fhandlercfg NCLOB,
  fhandlertype NVARCHAR(255),
  ftype NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  frooteventinstid BIGINT,
  froottraceno NVARCHAR(255),
  fsrcjobid BIGINT,
  fsrctraceid NVARCHAR(255),
  flockexptime DATETIME,
  flockownerid NVARCHAR(255) DEFAULT ' '
);

-- entity evt_deadletterjob
CREATE TABLE t_evt_deadletterjob (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbiztraceno NVARCHAR(255),
  fbizkey NVARCHAR(500),
  fbusinesskey NVARCHAR(255),
  fcreatedate DATETIME,
  fduedate DATETIME,
  felementid NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fexceptionmsg NCLOB,
  fexclusive CHAR(1) DEFAULT '0',
  fexecutionid BIGINT,
  fhandlercfg NCLOB,
  fhandlertype NVARCHAR(255),
  ftype NVARCHAR(255),
  fmodifydate DATETIME,
  foperation NVARCHAR(255),
  fprocdefid BIGINT,
  fprocessinstanceid BIGINT,
  frepeat NVARCHAR(255),
  fretries INT,
  frooteventinstid BIGINT,
  froottraceno NVARCHAR(255),
  fsrcjobid BIGINT,
  fsrctraceid NVARCHAR(255),
  ferrorcode NVARCHAR(255),
  ferrortype NVARCHAR(255),
  fexceptionstackmessage NCLOB,
  fsolution NVARCHAR(255),
  fsubject NVARCHAR(1000),
  fentrabillname NVARCHAR(1000),
  fkeyversion NVARCHAR(1000),
  felementname NVARCHAR(1000)
);

CREATE TABLE t_evt_deadletterjob_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fsubject NVARCHAR(1000),
  fentrabillname NVARCHAR(1000),
  fkeyversion NVARCHAR(1000),
  felementname NVARCHAR(1000)
);

-- entity evt_abnormalsubs
CREATE TABLE t_evt_abnormalsubs (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdealoption NVARCHAR(255),
  ferrorlevel NVARCHAR(255),
  feventid BIGINT,
  feventnumber NVARCHAR(255),
  fmodifydate DATETIME,
  foperatetype NVARCHAR(255),
  fregularid BIGINT,
  frelievedate DATETIME,
  frelievetype NVARCHAR(255),
  frelieverid BIGINT,
  fscene NVARCHAR(255),
  fsubstate NVARCHAR(255),
  fsubscriptionid BIGINT,
  fsubscriptionnumber NVARCHAR(255),
  fcreatorname NVARCHAR(1000),
  feventname NVARCHAR(1000),
  fexplain NVARCHAR(1000),
  frelievername NVARCHAR(1000),
  fsubscriptionname NVARCHAR(1000)
);

CREATE TABLE t_evt_abnormalsubs_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcreatorname NVARCHAR(1000),
  feventname NVARCHAR(1000),
  fexplain NVARCHAR(1000),
  frelievername NVARCHAR(1000),
  fsubscriptionname NVARCHAR(1000)
);

-- entity evt_hiabnormalsubs
CREATE TABLE t_evt_hiabnormalsubs (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fcreatorid BIGINT,
  fdealoption NVARCHAR(255),
  ferrorlevel NVARCHAR(255),
  feventid BIGINT,
  feventnumber NVARCHAR(255),
  fmodifydate DATETIME,
  foperatetype NVARCHAR(255),
  fregularid BIGINT,
  frelievedate DATETIME,
  frelievetype NVARCHAR(255),
  frelieverid BIGINT,
  fscene NVARCHAR(255),
  fsubstate NVARCHAR(255),
  fsubscriptionid BIGINT,
  fsubscriptionnumber NVARCHAR(255),
  fcreatorname NVARCHAR(1000),
  feventname NVARCHAR(1000),
  fexplain NVARCHAR(1000),
  frelievername NVARCHAR(1000),
  fsubscriptionname NVARCHAR(1000)
);

CREATE TABLE t_evt_hiabnormalsubs_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcreatorname NVARCHAR(1000),
  feventname NVARCHAR(1000),
  fexplain NVARCHAR(1000),
  frelievername NVARCHAR(1000),
  fsubscriptionname NVARCHAR(1000)
);

-- entity evt_rule
CREATE TABLE t_evt_rule (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fdealoption NVARCHAR(255),
  ferrorlevel NVARCHAR(255),
  fexplain NVARCHAR(1000),
  fispreset NVARCHAR(20),
  fmodifydate DATETIME,
  fnumber NVARCHAR(255),
  fparam NCLOB,
  fplugin NVARCHAR(255),
  fpriority INT,
  fscene NVARCHAR(255),
  fshieldsubs NCLOB,
  fstatus NVARCHAR(20),
  ftriggertime NVARCHAR(255)
);

-- entity evt_event
CREATE TABLE t_evt_event (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber NVARCHAR(255),
  fname NVARCHAR(1000),
  fstatus CHAR(1) DEFAULT '1',
  ftype NVARCHAR(255),
  fsource NVARCHAR(255),
  fentity NVARCHAR(255),
  fpassoperparam CHAR(1) DEFAULT '0',
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

CREATE TABLE t_evt_event_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity evt_eventconfig (entry "config" of evt_event (fid = the event))
CREATE TABLE t_evt_eventconfig (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT,
  fconfignumber NVARCHAR(255),
  fconfigname NVARCHAR(255),
  fconfigtype NVARCHAR(255),
  fconfigdescription NVARCHAR(1000),
  fistransfer CHAR(1) DEFAULT '0'
);

-- entity evt_service
CREATE TABLE t_evt_service (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber NVARCHAR(255),
  fname NVARCHAR(1000),
  fstatus CHAR(1) DEFAULT '1',
  fapp NVARCHAR(255),
  finnerservice CHAR(1) DEFAULT '0',
  fimplementation NVARCHAR(255),
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

CREATE TABLE t_evt_service_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity evt_subscription
CREATE TABLE t_evt_subscription (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber NVARCHAR(255),
  fname NVARCHAR(1000),
  fstatus CHAR(1) DEFAULT '1',
  fevent BIGINT,
  feventnumber NVARCHAR(255),
  fservice BIGINT,
  fservicenumber NVARCHAR(255),
  fserviceconfig NCLOB,
  fappid NVARCHAR(255),
  fexecutionstrategy NVARCHAR(255),
  feventsplitconfig NCLOB,
  ferrorstrategy NVARCHAR(255),
  ferrornotify NCLOB,
  fexecutorvalue NVARCHAR(255),
  fexpression NCLOB,
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

CREATE TABLE t_evt_subscription_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fname NVARCHAR(1000)
);

-- entity evt_log
CREATE TABLE t_evt_log (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  feventnumber NVARCHAR(255),
  fcontent NCLOB,
  fscene NVARCHAR(255),
  fjobid BIGINT,
  feventid BIGINT,
  fserviceid BIGINT,
  fsubscribeid BIGINT,
  flogdata NCLOB,
  flogdata_tag NCLOB,
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

-- entity evt_loges
CREATE TABLE t_evt_jobrecordlog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbusinesskey NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  feventnumber NVARCHAR(255),
  fcontent NCLOB,
  fscene NVARCHAR(255),
  fjobid BIGINT,
  feventid BIGINT,
  fserviceid BIGINT,
  fsubscribeid BIGINT,
  flogdata NCLOB,
  flogdata_tag NCLOB,
  fcreatedate DATETIME,
  fmodifydate DATETIME,
  fopdate DATETIME
);

-- entity evt_devops_task
CREATE TABLE t_evt_devopstask (
  fid BIGINT NOT NULL PRIMARY KEY,
  fsubscriptionid BIGINT,
  ftype NVARCHAR(255),
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

-- entity evt_jobstatistics
CREATE TABLE t_evt_jobstatistics (
  fid BIGINT NOT NULL PRIMARY KEY,
  fyear NVARCHAR(20),
  fsubscription BIGINT,
  fsubscriptionnumber NVARCHAR(255),
  fservicenumber NVARCHAR(255),
  feventnumber NVARCHAR(255),
  fentitynumber NVARCHAR(255),
  fhandlertype NVARCHAR(255),
  fjobstate NVARCHAR(255),
  fjobhistorycount INT,
  fjobcurrentcount INT,
  ftotalduration BIGINT,
  fcreatedate DATETIME
);

-- entity evt_whitelist_config
CREATE TABLE t_evt_whitelist_config (
  fid BIGINT NOT NULL PRIMARY KEY,
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

-- entity evt_whitelist_configentry (entry "entryentity" of evt_whitelist_config)
CREATE TABLE t_evt_whitelist_configentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT,
  ftype NVARCHAR(20),
  fstatus NVARCHAR(20),
  fcontent NVARCHAR(1000)
);

CREATE TABLE t_evt_whitelist_configentry_l (
  fpkid NVARCHAR(64) NOT NULL PRIMARY KEY,
  fentryid BIGINT NOT NULL,
  flocaleid NVARCHAR(20) NOT NULL,
  fcontent NVARCHAR(1000)
);

-- entity evt_queue_config
CREATE TABLE t_evt_queue_config (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftype NVARCHAR(255),
  fappnum NVARCHAR(255),
  fcreatedate DATETIME,
  fmodifydate DATETIME
);

-- entity evt_queue_configentry (entry "entryentity" of evt_queue_config)
CREATE TABLE t_evt_queue_configentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT,
  fevent BIGINT
);
