/*
 * Maps element names in a node template file to types: the root name goes to the ORM type of
 * NodeTemplateModel, and the two node template entity names go to their cached metadata. Any other
 * name yields null.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;

public class NodeTemplateModelBinder extends DcBinder {
  public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
    if ("NodeTemplateModel".equals(elementName)) {
      return OrmUtils.getDataEntityType(NodeTemplateModel.class);
    } else if ("wf_nodetemplate".equals(elementName)) {
      return EntityMetadataCache.getDataEntityType("wf_nodetemplate");
    } else if ("wf_nodetemplategroup".equals(elementName)) {
      return EntityMetadataCache.getDataEntityType("wf_nodetemplategroup");
    } else {
      return null;
    }
  }
}
