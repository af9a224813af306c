package kd.bos.workflow.engine.identity;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Read-only view of a person for the workflow engine; Serializable so it can travel with agent
 * data.
 */
public interface User extends Serializable {
	
	/**
	 * 获取图片地址
	 */
	public String getImgUrl();

	/**
	 * 获取用户openid
	 *
	 * @return 用户openid
	 */
	public String getOpenId();

	/**
	 * @return the id of person
	 */
	public String getId();
	
	/**
	 * @return the name of person
	 */
	public ILocaleString getName();
	
	/**
	 * @return the email of person
	 */
	public String getEmail();

	/**
	 * @return the number of person
	 */
	public String getNumber();

}
