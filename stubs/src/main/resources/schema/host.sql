-- Stand-in for the host platform: tables of the host entities the engine reads (users, organisations,
-- positions, form metadata, messages ...). Runs after schema/wf.sql and schema/evt.sql on an empty
-- database. Entity mapping: see schema/host.properties and kd.bos.orm.impl.MetadataBuilder.

-- bos_user: users
CREATE TABLE IF NOT EXISTS t_sec_user (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50) DEFAULT '' NOT NULL,
	fusername VARCHAR(50) DEFAULT '',
	ftruename VARCHAR(100) DEFAULT '',
	fopenid VARCHAR(100) DEFAULT '',
	fuseropenid VARCHAR(100) DEFAULT '',
	feid VARCHAR(100) DEFAULT '',
	favatar VARCHAR(255) DEFAULT '',
	fpicturefield VARCHAR(255) DEFAULT '',
	fphone VARCHAR(50) DEFAULT '',
	femail VARCHAR(100) DEFAULT '',
	fusertype VARCHAR(20) DEFAULT '1',
	fsimplepinyin VARCHAR(100) DEFAULT '',
	ffullpinyin VARCHAR(255) DEFAULT '',
	fenable CHAR(1) DEFAULT '1',
	fcreatetime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_sec_user_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	ftruename VARCHAR(100)
);
-- bos_user.entryentity (bos_userposition): a user's departments and positions
CREATE TABLE IF NOT EXISTS t_sec_userposition (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT NOT NULL,
	fseq INT DEFAULT 0,
	fdptid BIGINT DEFAULT 0,
	fpositionid BIGINT DEFAULT 0,
	fposition VARCHAR(100) DEFAULT '',
	fispartjob CHAR(1) DEFAULT '0',
	fisincharge CHAR(1) DEFAULT '0'
);

-- bos_org: organisations
CREATE TABLE IF NOT EXISTS t_org_org (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50) DEFAULT '' NOT NULL,
	fname VARCHAR(100) DEFAULT '',
	fparentid BIGINT DEFAULT 0,
	fyzjorgid VARCHAR(100) DEFAULT '',
	fisadministrative CHAR(1) DEFAULT '1',
	fenable CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS t_org_org_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	fname VARCHAR(100)
);

-- bos_position: positions
CREATE TABLE IF NOT EXISTS t_bos_position (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50) DEFAULT '' NOT NULL,
	forgid BIGINT DEFAULT 0,
	fenable CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS t_bos_position_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	fname VARCHAR(100)
);

-- bos_formmeta: form metadata
CREATE TABLE IF NOT EXISTS t_meta_formdesign (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100) DEFAULT '' NOT NULL,
	fmasterid VARCHAR(36) DEFAULT '',
	finheritpath VARCHAR(500) DEFAULT '',
	fmodeltype VARCHAR(50) DEFAULT '',
	fbasedatafield VARCHAR(36) DEFAULT '',
	ftype VARCHAR(10) DEFAULT '0',
	fbizappid VARCHAR(36),
	fcreatedate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid VARCHAR(36) NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	fname VARCHAR(200)
);
-- runtime form metadata ids by number (read by given SQL)
CREATE TABLE IF NOT EXISTS t_meta_form (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100) DEFAULT '' NOT NULL
);
-- entity table ids (read by given SQL)
CREATE TABLE IF NOT EXISTS t_meta_entityinfo (
	fid VARCHAR(36) NOT NULL,
	fentitykey VARCHAR(100) NOT NULL,
	ftableid BIGINT DEFAULT 0
);

-- bos_entityobject: entity objects of the applications
CREATE TABLE IF NOT EXISTS t_bos_entityobject (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100) DEFAULT '' NOT NULL,
	fdentityid VARCHAR(36) DEFAULT '',
	fbizappid VARCHAR(36) DEFAULT ''
);
CREATE TABLE IF NOT EXISTS t_bos_entityobject_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid VARCHAR(36) NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	fname VARCHAR(200)
);

-- bos_devportal_bizapp / bos_devportal_bizcloud: applications and clouds
CREATE TABLE IF NOT EXISTS t_bos_devportal_bizapp (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100) DEFAULT '' NOT NULL,
	fbizcloud VARCHAR(36) DEFAULT '',
	fdescription VARCHAR(500) DEFAULT ''
);
CREATE TABLE IF NOT EXISTS t_bos_devportal_bizapp_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid VARCHAR(36) NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	fname VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS t_bos_devportal_bizcloud (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100) DEFAULT '' NOT NULL,
	fdescription VARCHAR(500) DEFAULT ''
);
CREATE TABLE IF NOT EXISTS t_bos_devportal_bizcloud_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid VARCHAR(36) NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	fname VARCHAR(200)
);

-- msg_quantitysum: message counts per user
CREATE TABLE IF NOT EXISTS t_msg_quantitysum (
	fid BIGINT NOT NULL PRIMARY KEY,
	fuserid BIGINT DEFAULT 0,
	fdatatype VARCHAR(50) DEFAULT '',
	fbilltype VARCHAR(100) DEFAULT '',
	fquantitysum INT DEFAULT 0,
	fupdatedate TIMESTAMP
);
-- message archive jobs (read by given SQL)
CREATE TABLE IF NOT EXISTS t_msg_archive (
	fid BIGINT NOT NULL PRIMARY KEY,
	fstate VARCHAR(50) DEFAULT ''
);
-- instant-messaging account mapping (read by given SQL)
CREATE TABLE IF NOT EXISTS t_bas_immapping (
	fimtypeid VARCHAR(50) NOT NULL,
	fuserid BIGINT NOT NULL,
	fopenid VARCHAR(100) DEFAULT '',
	fencryopenid VARCHAR(200) DEFAULT ''
);
-- helper C
-- Columns and tables read by the user, permission and parameter stand-ins (kd.bos.servicehelper..).
-- A job's direct superior (a user), and whether a user is an administrator with every permission.
ALTER TABLE t_sec_userposition ADD COLUMN IF NOT EXISTS fsuperiorid BIGINT DEFAULT 0;
ALTER TABLE t_sec_user ADD COLUMN IF NOT EXISTS fisadmin CHAR(1) DEFAULT '0';
-- Roles given to users.
CREATE TABLE IF NOT EXISTS t_perm_userrole (
	fid BIGINT NOT NULL PRIMARY KEY,
	fuserid BIGINT NOT NULL,
	froleid VARCHAR(36) NOT NULL
);
-- A permission item a user holds on an entity, in one org (forgid 0: in every org).
CREATE TABLE IF NOT EXISTS t_perm_userperm (
	fid BIGINT NOT NULL PRIMARY KEY,
	fuserid BIGINT NOT NULL,
	fentitynum VARCHAR(100) DEFAULT '',
	fpermitemid VARCHAR(36) DEFAULT '',
	forgid BIGINT DEFAULT 0
);
-- App parameters; fvalue holds JSON text (true, 50, "text").
CREATE TABLE IF NOT EXISTS t_bas_appparam (
	fkey VARCHAR(100) NOT NULL PRIMARY KEY,
	fvalue VARCHAR(2000)
);

-- the host's own data: the administrator (the launcher's default user id 1) and the root organisation
INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (1, 'root', 'root', 0);
INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('org1zh_CN', 1, 'zh_CN', 'root');
INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (1, 'administrator', 'administrator', 'administrator');
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('user1zh_CN', 1, 'zh_CN', 'administrator');
INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid) VALUES (1, 1, 1, 1);
-- helper MSG
-- msg_channel: the message channels (number, the engine's handler class, enabled, and the settings of
-- the remote system behind it); read by the engine's message service and MsgServiceCache.
CREATE TABLE IF NOT EXISTS t_msg_channel (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50) DEFAULT '' NOT NULL,
	fenable CHAR(1) DEFAULT '1',
	fserviceclass VARCHAR(255) DEFAULT '',
	fmobileapp VARCHAR(50) DEFAULT '',
	fmobileappconfig CLOB,
	fconfig CLOB,
	fsmsprovider VARCHAR(50) DEFAULT '',
	fsmscode VARCHAR(100) DEFAULT '',
	fsmsapiurl VARCHAR(255) DEFAULT '',
	fclientid VARCHAR(100) DEFAULT '',
	fclientsecret VARCHAR(100) DEFAULT '',
	fsmtphost VARCHAR(255) DEFAULT '',
	fsmtpport VARCHAR(20) DEFAULT '',
	fusername VARCHAR(100) DEFAULT '',
	fpassword VARCHAR(100) DEFAULT '',
	fcreatedate TIMESTAMP,
	fmodifydate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_msg_channel_l (
	fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
	fid BIGINT NOT NULL,
	flocaleid VARCHAR(10) NOT NULL,
	fname VARCHAR(200)
);
-- msg_type: the message types (task, message, alarm ...) and the channels each sends through.
CREATE TABLE IF NOT EXISTS t_msg_type (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(50) DEFAULT '' NOT NULL,
	fchannels VARCHAR(255) DEFAULT ''
);
-- bos_mobileformconfig: the mobile form of each PC form (exported and imported with process models)
CREATE TABLE IF NOT EXISTS t_bos_mobileformconfig (
	fid BIGINT NOT NULL PRIMARY KEY,
	fnumber VARCHAR(100) DEFAULT '',
	fpcformid VARCHAR(100) DEFAULT '',
	fmobileformid VARCHAR(100) DEFAULT ''
);
-- botp_tabledefine: the tables the business-flow tracker knows (one per entity table; the main table's key is the entity)
CREATE TABLE IF NOT EXISTS t_botp_tabledefine (
	ftableid BIGINT NOT NULL PRIMARY KEY,
	fentitynumber VARCHAR(100) NOT NULL,
	fentitykey VARCHAR(100) DEFAULT ''
);
-- botp_billtracker: a link from a source bill to the target bill pushed from it (bill conversion)
CREATE TABLE IF NOT EXISTS t_botp_billtracker (
	fid BIGINT NOT NULL PRIMARY KEY,
	fstableid BIGINT NOT NULL,
	fsbillid BIGINT NOT NULL,
	fttableid BIGINT NOT NULL,
	ftbillid BIGINT NOT NULL
);
-- botp_convertrule: a bill conversion rule from a source bill to a target bill; disabled ones ('0') are not offered
CREATE TABLE IF NOT EXISTS t_botp_convertrule (
	fid VARCHAR(36) NOT NULL PRIMARY KEY,
	fsourceentitynumber VARCHAR(100) NOT NULL,
	ftargetentitynumber VARCHAR(100) NOT NULL,
	fname VARCHAR(200) DEFAULT '',
	fenabled CHAR(1) DEFAULT '1',
	fvisibled CHAR(1) DEFAULT '1'
);
-- ap_settlerecord: a settlement of payables; its main bill and, per entry, the settled source bill
CREATE TABLE IF NOT EXISTS t_ap_settlerecord (
	fid BIGINT NOT NULL PRIMARY KEY,
	fmainbillid BIGINT DEFAULT 0,
	fbillentity VARCHAR(100) DEFAULT ''
);
CREATE TABLE IF NOT EXISTS t_ap_settlerecord_entry (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT NOT NULL,
	fseq INT DEFAULT 0,
	fbillid BIGINT DEFAULT 0,
	fe_billentity VARCHAR(100) DEFAULT ''
);
