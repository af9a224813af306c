package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 流程设计器相关实体
 *
 */
public interface DesignerEntity extends Entity {

	/**
	 * 获取编号
	 */
	public String getNumber();

	/**
	 * 获取实体标识
	 */
	public String getEntityId();
	
	 /**
     * 实体标识编号
     */
	public String getEntityNumber();
	
	/**
	 * 资源id
	 */
	public Long getResourceId();
	/**
	 * 获取组织Id
	 */
	public Long getOrgId();
	/**
	 * 获取名称
	 */
	public ILocaleString getName();
	/**
	 * 获取说明
	 */
	public ILocaleString getDescription();
	/**
	 * 获取识别id
	 */
	public String getIdentification();
	/**
	 * 获取业务模版id
	 */
	public Long getTemplateId();
	/**
	 * 获取模版版本
	 */
	public int getTemplateVersion();
	/**
	 * 设置模版版本
	 * @param templateVersion
	 */
	void setTemplateVersion(int templateVersion);
}
