/*
 * One summary count row for a user, data type and bill type, with the IDs whose changes moved it.
 * The string constants name the msg_quantitysum entity and its fields, plus the data-type and
 * read-state values used when building or matching rows. quantitysum can hold a stored count or a
 * signed delta, as MessageQuantitySummaryUtils builds it from +1 and -1 steps.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 待办消息汇总实体. <br> 数据分类(待处理、已处理、待阅、已阅) <br>
 * 各类数量详情(流程、表单自定义)
 *
 */
public class QuantitySummaryInfo implements Serializable {
	private static final long serialVersionUID = -4245036977358517385L;
	/**
	 * 待处理
	 */
	public final static String TOHANDLE = "tohandle";
	/**
	 * 已处理
	 */
	public final static String HANDLED = "handled";
	/**
	 * 待阅
	 */
	public final static String TOAPPLY = "toapply";
	/**
	 * 已阅
	 */
	public final static String APPLYED = "applyed";
	/**
	 * 转办
	 */
	public final static String TRANSFER = "transfer";
	/**
	 * 委托
	 */
	public final static String DELEGATE = "delegate";
	/**
	 * 自定义
	 */
	public final static String CUSTOMFILE = "custom";
	/**
	 * 消息
	 */
	public final static String MSG = "msg";
	/**
	 * 实体名称
	 */
	public final static String ENTITYNUMBER = "msg_quantitysum";
	/**
	 * 用户Id属性
	 */
	public final static String USERID = "userid";
	/**
	 * 数据类型(待办和消息)
	 */
	public final static String DATATYPE = "datatype";
	/**
	 * 单据类型
	 */
	public final static String BILLTYPE = "billtype";
	/**
	 * 数量总和属性
	 */
	public final static String QUANTITYSUM = "quantitysum";
	/**
	 * 更新时间属性
	 */
	public final static String UPDATEDATE = "updatedate";
	/**
	 * 未读
	 */
	public final static String UNREAD = "unread";

	/**
	 * 主键标识
	 */
	private Long id;

	/**
	 * 操作用户ID
	 */
	private Long userId;

	/**
	 * 数据类型(待办task/消息)
	 */
	private String dataType;

	/**
	 * 单据类型
	 */
	private String billType;

	/**
	 * 各类数量汇总(待办和消息)
	 */
	private int quantitysum;

	/**
	 * 更新时间
	 */
	private Date updateDate;

	/**
	 * 更新记录
	 */
	private List<IdModifyRecord> idModifyRecords = new ArrayList<>();

	/**
	 * Leaves every field null or zero except idModifyRecords, which starts as an empty list.
	 */
	public QuantitySummaryInfo() {
	}

	/**
	 * id and updateDate stay null, and the record list starts empty.
	 */
	public QuantitySummaryInfo(Long userId, String dataType, String billType, int quantitysum) {
		this.userId = userId;
		this.dataType = dataType;
		this.billType = billType;
		this.quantitysum = quantitysum;
	}

	/**
	 * Keeps the caller's list itself, so records added through either reference show in both. A
	 * null list makes toString throw.
	 */
	public QuantitySummaryInfo(Long userId, String dataType, String billType, int quantitysum,
			List<IdModifyRecord> idModifyRecords) {
		this(userId, dataType, billType, quantitysum);
		this.idModifyRecords = idModifyRecords;
	}

	/**
	 * Also sets id and updateDate, while idModifyRecords stays an empty list.
	 */
	public QuantitySummaryInfo(Long id, Long userId, String dataType, String billType, int quantitysum,
			Date updateDate) {
		this(userId, dataType, billType, quantitysum);
		this.id = id;
		this.updateDate = updateDate;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public int getQuantitysum() {
		return quantitysum;
	}

	public void setQuantitysum(int quantitysum) {
		this.quantitysum = quantitysum;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public List<IdModifyRecord> getIdModifyRecords() {
		return idModifyRecords;
	}

	public void setIdModifyRecords(List<IdModifyRecord> idModifyRecords) {
		this.idModifyRecords = idModifyRecords;
	}

	@Override
	public String toString() {
		// updateDate is left out of the text.
		return "QuantitySummaryInfo [id=" + id + ", userId=" + userId + ", dataType=" + dataType + ", billType="
				+ billType + ", quantitysum=" + quantitysum + ", idModifyRecords" + idModifyRecords.toString() + "]";
	}

	/**
	 * Copies each field but shares the idModifyRecords list and the Date, so adding a record to
	 * the copy also adds it to the original.
	 */
	public QuantitySummaryInfo copy() {
		QuantitySummaryInfo quantitySummaryInfo = new QuantitySummaryInfo();
		quantitySummaryInfo.setId(this.getId());
		quantitySummaryInfo.setUserId(this.getUserId());
		quantitySummaryInfo.setDataType(this.getDataType());
		quantitySummaryInfo.setBillType(this.getBillType());
		quantitySummaryInfo.setQuantitysum(this.getQuantitysum());
		quantitySummaryInfo.setUpdateDate(this.getUpdateDate());
		quantitySummaryInfo.setIdModifyRecords(this.getIdModifyRecords());
		return quantitySummaryInfo;
	}
}
