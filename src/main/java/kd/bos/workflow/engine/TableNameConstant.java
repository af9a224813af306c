/*
 * Names the workflow history tables and the task-job table, each in a standard and a nocode form.
 * Every getter maps a standard name to the table actually used, through
 * EntityMappingConvertFactory.get().convertTableName. Each getter has two overloads: one calls the
 * single-argument conversion, and the other forwards a separateStorageKey so the result depends on
 * both the base name and the key. The NOCODE_ constants and TRDDATASOURCERECORD have no getter of
 * their own and reach the factory only through getRealTableName.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.separatestorage.EntityMappingConvertFactory;

/**
 * Every member is static and the class holds no instance state. Each getter fetches the factory
 * again with get() on every call instead of keeping a reference.
 */
public class TableNameConstant {

  /**历史流程实例表*/
  public static final String HIPROCINST = "t_wf_hiprocinst";
  /**历史任务实例表*/
  public static final String HITASKINST = "t_wf_hitaskinst";
  /**历史节点实例表*/
  public static final String HIACTINST = "t_wf_hiactinst";
  /**历史参与者表*/
  public static final String HIIDENTITYLINK = "t_wf_hiparticipant";
  /**历史变量表*/
  public static final String HIVARIABLEINST = "t_wf_hivarinst";
  /**历史流程用户节点实例表*/
  public static final String HIUSERACTINST = "t_wf_hiuseractinst";
  /**历史审批意见表*/
  public static final String HICOMMENT = "t_wf_hicomment";
  /**历史动态资源表*/
  public static final String HIDYNAMICRESOURCE = "t_wf_hidynresource";
  /**任务作业关联表*/
  public static final String TASKJOB = "t_wf_taskjob";
  /**流程数据源关联表*/
  public static final String TRDDATASOURCERECORD = "t_wf_trddatasourcerecord";
  /** 历史流程实例表*/
  public static final String NOCODE_HIPROCINST = "t_wf_nocode_hiprocinst";
  /** 历史任务实例表*/
  public static final String NOCODE_HITASKINST = "t_wf_nocode_hitaskinst";
  /** 历史节点实例表*/
  public static final String NOCODE_HIACTINST = "t_wf_nocode_hiactinst";
  /** 历史参与者表*/
  public static final String NOCODE_HIIDENTITYLINK = "t_wf_nocode_hiparticipant";
  /** 历史变量表*/
  public static final String NOCODE_HIVARIABLEINST = "t_wf_nocode_hivarinst";
  /** 历史流程用户节点实例表*/
  public static final String NOCODE_HIUSERACTINST = "t_wf_nocode_hiuseractinst";
  /** 历史审批意见表*/
  public static final String NOCODE_HICOMMENT = "t_wf_nocode_hicomment";
  /** 历史动态资源表*/
  public static final String NOCODE_HIDYNAMICRESOURCE = "t_wf_nocode_hidynresource";
  /** 任务作业关联表*/
  public static final String NOCODE_TASKJOB = "t_wf_nocode_taskjob";

  /**
   * Example: this passes "t_wf_hiprocinst" to convertTableName and returns the name the factory
   * maps it to. SQL written with the raw HIPROCINST constant would skip that mapping.
   */
  public static final String getHiProcInstTableName() {
    return EntityMappingConvertFactory.get().convertTableName(HIPROCINST);
  }

  public static final String getHiTaskInstTableName() {
    return EntityMappingConvertFactory.get().convertTableName(HITASKINST);
  }

  public static final String getHiActInstTableName() {
    return EntityMappingConvertFactory.get().convertTableName(HIACTINST);
  }

  public static final String getHiIdentityLinkTableName() {
    return EntityMappingConvertFactory.get().convertTableName(HIIDENTITYLINK);
  }

  public static final String getHiVariableInstTableName() {
    return EntityMappingConvertFactory.get().convertTableName(HIVARIABLEINST);
  }


  public static final String getHiUserActInstTableName() {
    return EntityMappingConvertFactory.get().convertTableName(HIUSERACTINST);
  }

  public static final String getHiCommentTableName() {
    return EntityMappingConvertFactory.get().convertTableName(HICOMMENT);
  }

  public static final String getHiDynamicResourceTableName() {
    return EntityMappingConvertFactory.get().convertTableName(HIDYNAMICRESOURCE);
  }

  public static final String getTaskJobTableName() {
    return EntityMappingConvertFactory.get().convertTableName(TASKJOB);
  }

  /**
   * Keyed variant: separateStorageKey is forwarded unchanged, so the same base name can resolve to
   * different tables for different keys.
   */
  public static final String getHiProcInstTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(HIPROCINST, separateStorageKey);
  }

  public static final String getHiTaskInstTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(HITASKINST, separateStorageKey);
  }

  public static final String getHiActInstTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(HIACTINST, separateStorageKey);
  }

  public static final String getHiIdentityLinkTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(HIIDENTITYLINK, separateStorageKey);
  }

  public static final String getHiVariableInstTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(HIVARIABLEINST, separateStorageKey);
  }


  public static final String getHiUserActInstTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(HIUSERACTINST, separateStorageKey);
  }

  public static final String getHiCommentTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(HICOMMENT, separateStorageKey);
  }

  public static final String getHiDynamicResourceTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(HIDYNAMICRESOURCE, separateStorageKey);
  }

  public static final String getTaskJobTableName(String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(TASKJOB, separateStorageKey);
  }

  /**
   * This is a general form for any table name a caller holds, including constants that have no
   * dedicated getter.
   */
  public static final String getRealTableName (String tableName) {
    return EntityMappingConvertFactory.get().convertTableName(tableName);
  }

  /**
   * Keyed general form, matching the keyed getters above but for an arbitrary base table name.
   */
  public static final String getRealTableName (String tableName, final String separateStorageKey) {
    return EntityMappingConvertFactory.get().convertTableName(tableName, separateStorageKey);
  }
}
