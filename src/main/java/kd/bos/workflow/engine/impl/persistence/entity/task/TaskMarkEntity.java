package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A task mark, such as a priority or reminder mark, that can belong to a user.
 */
public interface TaskMarkEntity extends Entity {
	
	Long getUserid();
	
	void setUserid(Long userId);

	public ILocaleString getName();
	
	public void setName(ILocaleString name);

	/**
	 * 标记编码
	 * @return
	 */
	public String getNumber();
	/**
	 * 标记编码
	 * @param number
	 */
	public void setNumber(String number);

	/**
	 * 标记类别名称
	 * @return
	 */
	public ILocaleString getCategoryname();
	/**
	 * 标记类别名称
	 * @param categoryname
	 */
	public void setCategoryname(ILocaleString categoryname);

	
	/**
	 * 标记类别编码
	 * @return
	 */
	public String getCategorynumber();

	/**
	 * 标记类别编码
	 * @param categorynumber
	 */
	public void setCategorynumber(String categorynumber);

	/**
	 * 颜色
	 * @return
	 */
	public String getColor();
	/**
	 * 颜色
	 * @param color
	 */
	public void setColor(String color);

	/**
	 * icon
	 * @return
	 */
	public String getIcon();
	/**
	 * icon
	 * @param icon
	 */
	public void setIcon(String icon);

	/**
	 * 标记值
	 * @return
	 */

	public String getValue();

	/**
	 * Sets the mark value.
	 */
	public void setValue(String value);
}
