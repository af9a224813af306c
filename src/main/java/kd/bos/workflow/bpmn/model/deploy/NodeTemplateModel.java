/*
 * Holds node templates and node template groups as dynamic objects and writes them out as an XML
 * deploy file. toDeployFile serializes the model through one shared NodeTemplateModelBinder, which
 * resolves this model's root name and the wf_nodetemplate and wf_nodetemplategroup element names.
 * The error-type constants and the two key constants name the values used to report rejected
 * imports.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;

public class NodeTemplateModel {
  /**
   * One binder instance is created when the class loads and is returned by every call to
   * getDCBinder, including the one inside toDeployFile.
   */
  private static final NodeTemplateModelBinder DEPLOY_NODETEMPLATE_BINDER =
      new NodeTemplateModelBinder();

  private List<DynamicObject> templates = new ArrayList<>();
  private List<DynamicObject> groups = new ArrayList<>();
  /**
   * 逻辑主键不唯一
   */
  public static final String ERRORTYPE_NUMBERSAME = "numberSame";
  /**
   * 文件名无法识别
   */
  public static final String ERRORTYPE_FILEERROR = "fileError";
  /**
   * 在分组和名称相同的情况下不允许导入，name:分组:名称
   */
  public static final String ERRORTYPE_GROUPANDNAMESAME = "groupAndNameSame";
  /**
   * 一个工作流的节点模板的名称不允许重复，name:单据:名称
   */
  public static final String ERRORTYPE_BILLANDNAMESAME = "billAndNameSame";

  public static final String ERRORMESSAGE = "errorMessage";
  public static final String ERRORTYPE = "errorType";

  /**
   * Callers fill the model by adding to the returned live list; there is no setter.
   */
  @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
  public List<DynamicObject> getTemplates() {
    return templates;
  }

  @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
  public List<DynamicObject> getGroups() {
    return groups;
  }


  public DeployFile toDeployFile(String fileName) {
    DcxmlSerializer serializer = new DcxmlSerializer(getDCBinder());
    serializer.setIndent(true);
    serializer.setNewlines(true);
    String fileContent = serializer.serializeToString(this, null);
    return new DeployFile(fileName, fileContent);
  }

  public static DcBinder getDCBinder() {
    return DEPLOY_NODETEMPLATE_BINDER;
  }
}
