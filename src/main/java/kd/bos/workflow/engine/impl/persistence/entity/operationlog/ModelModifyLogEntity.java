/*
 * Contract for one modify-log row that describes a single change to a process model element. It
 * carries the ids and number locating the process and scheme; the element, its group and its
 * property, each with a localized name; the operation; the old and new values; a type; a comment;
 * and a revision. The old and new values each have a second, detail setter that writes a copy kept
 * apart from the main value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ModelModifyLogEntity extends Entity {

	Integer getRevision();

	void setRevision(Integer revision);

	Long getProcdefId();

	void setProcdefId(Long procdefId);

	String getProcnum();

	void setProcnum(String number);

	Long getSchemeId();

	void setSchemeId(Long schemeId);

	String getElementId();

	void setElementId(String elementId);

	ILocaleString getElementName();

	void setElementName(ILocaleString elementName);

	String getGroup();

	void setGroup(String group);

	ILocaleString getGroupName();

	void setGroupName(ILocaleString groupName);

	String getProperty();

	void setProperty(String property);

	ILocaleString getPropertyName();

	void setPropertyName(ILocaleString propertyName);

	Long getModifierId();

	void setModifierId(Long modifierId);

	String getOperation();

	void setOperation(String operation);

	String getOldval();

	void setOldval(String oldval);

	void setDetailOldval(String oldval);

	String getContent();

	void setContent(String content);

	void setDetailContent(String content);

	String getType();

	void setType(String type);

	String getComment();

	void setComment(String comment);

	String getElementType();

	void setElementType(String elementType);

	ILocaleString getElementTypeName();

	void setElementTypeName(ILocaleString elementTypeName);

}
