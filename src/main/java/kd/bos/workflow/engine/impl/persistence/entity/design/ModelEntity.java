/*
 * Extends the public Model view and the shared DesignerEntity getters with the setters and extra
 * accessors that a process model needs. These cover stored resource ids, bill, organization and
 * application bindings, audit ids, publish and discard flags, and links to a business template and
 * a primary subprocess. Only declarations appear, so the storage behaviour depends on the
 * implementing class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.repository.Model;

/**
 * 流程模型实体
 *
 */
public interface ModelEntity extends Model,DesignerEntity{
	
	/**
	 * Pairs with getName, which is inherited from DesignerEntity and also returns ILocaleString.
	 */
	public abstract void setName(ILocaleString name);
	
	public abstract ProcessCategoryEntity getCategoryEntity();

	/**
	 * The BPMN XML and PNG ids are the Long resource ids stored under the bpmnxmlid and pngid keys
	 * in the designer group of DesignConstants.
	 */
	public abstract Long getBPMNXMLID();

	public abstract void setBPMNXMLID(Long bpmnxmlid);

	public abstract Long getPNGID();

	public abstract void setPNGID(Long pngid);

	/**
	 * 获取视图id
	 */
	public abstract Long getGraphId();
	/**
	 * 设置视图id
	 */
	public abstract void setGraphId(Long gid); 
	/**
	 * 获取单据id
	 */
	public abstract String getEntraBillId();
	/**
	 * 设置单据id
	 */
	public abstract void setEntraBillId(String eid);
	/**
	 * 设置描述
	 */
	void setDescription(String description);
	/**
	 * Because setDescription is overloaded for String and ILocaleString, a call with a bare null
	 * literal does not compile without a cast.
	 */
	void setDescription(ILocaleString description);
	/**
	 * 获取单据
	 */
	public abstract String getEntraBill();
	public abstract void setEntraBill(String entraBill);
	/**
	 * 获取组织
	 */
	public abstract Long getOrgUnitId();
	public abstract void setOrgUnitId(Long ouId);
	/**
	 * 获取组织视图
	 */
	public abstract String getOrgViewId();
	public abstract void setOrgViewId(String orgViewId);
	/**
	 * 获取单据操作
	 */
	public abstract String getOperation();
	public abstract void setOperation(String operation);
	/**
	 * 获取模型类型
	 */
	public abstract String getType();
	public abstract void setType(String type);
	/**
	 * 设置修改人
	 * @param paramLong
	 */
	void setModifierId(Long paramLong);
	
	/**
	 * 获取修改人ID
	 */
	Long getModifierId();
	
	/**
	 * 设置创建人id
	 * @param paramLong
	 */
	void setCreatorId(Long paramLong);
	
	/**
	 * 获取创建人id
	 */
	Long getCreatorId();
	/**
	 * 设置是否发布
	 * @param publish
	 */
	void setPublish(boolean publish);
	boolean isPublish();
	/**
	 * 设置是否废弃
	 * @param discard
	 */
	void setDiscard(boolean discard);
	boolean isDiscard();
	/**
	 * 获取应用id
	 */
	public abstract String getApplicationId();
	public abstract void setApplicationId(String applicationId);
	
	public abstract String getBusinessId();
	public abstract void setBusinessId(String businessId);
	/**
	 * This completes the getTemplateId inherited from DesignerEntity, which declares the template
	 * version setter but not this one.
	 */
	public void setTemplateId(Long templateId);
	/**
	 * 获取模版编号
	 */
	public String getTemplateNumber();
	
	void setTemplateNumber(String templateNumber);
	
	public String getPrimarySubprocess();
	public void setPrimarySubprocess(String primarySubprocess);
}
