/*
 * Serializable holder for one pending concurrent record: an id, its data as a string, the
 * creator's id, the creation time and a parameter map. Every field starts null and is filled
 * through setters.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 一条待处理的并发数据：数据内容、创建人、创建时间与附加参数。
 */
public class ConcurrentData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String data;
	private Long creator;
	private Date createrDate;
	/**
	 * No map is created here, so getParam returns null until setParam is called.
	 */
	private Map<String, Object> param;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Long getCreator() {
		return creator;
	}

	public void setCreator(Long creator) {
		this.creator = creator;
	}

	public Date getCreaterDate() {
		return createrDate;
	}

	public void setCreaterDate(Date createrDate) {
		this.createrDate = createrDate;
	}

	public Map<String, Object> getParam() {
		return param;
	}

	public void setParam(Map<String, Object> param) {
		this.param = param;
	}

}
