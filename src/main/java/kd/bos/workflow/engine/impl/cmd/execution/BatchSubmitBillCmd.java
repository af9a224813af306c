/*
 * Test command that generates load in one of two ways. With a real process definition id it builds
 * amount new wf_performance_bill records and submits them all in one operation, passing that id in
 * the options. With procdefid -1 it instead sends amount message-center messages to the current
 * user. Bill numbers and message text share the form prefix-yyyyMMdd-random suffix. Submit
 * failures are gathered from the OperationResult into one KDBizException.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 批量提交单据，用于测试；
 */
@Deprecated
public class BatchSubmitBillCmd implements Command<Void> {

	private Log log = LogFactory.getLog(this.getClass());

	private static final String BILLNO = "billno";
	private static final String PERFORMANCE_BILL_ENTITY_NUMBER = "wf_performance_bill";
	private static final String AUTO_IMPORT_BILLNO = "auto_import_wf_performance_bill";
	private static final String BILLSTATUS = "billstatus";

	private int amount;

	private String procdefid;

	/**
	 * SecureRandom supplies the numeric suffix used in bill numbers and message text.
	 */
	private Random random = new SecureRandom();

	public BatchSubmitBillCmd(int amount, String procdefid) {
		this.amount = amount;
		this.procdefid = procdefid;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		// The string -1 picks message mode; any other value, including null, goes to bill
		// submission.
		if(!"-1".equalsIgnoreCase(procdefid)) {
			batchSubmitBill(amount, procdefid);
		}else {//为了测试消息中心推送功能，这里单独处理,消息内容为固定前缀+当前日期+随机数
			batchSubmitMsg(amount);
		}

		return null;
	}
	
	/**
	 * The content is built once, so every message in one call carries the same text. An amount of
	 * zero or less sends nothing.
	 */
	private void batchSubmitMsg(int amount) {
		String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The suffix lies between 0 and 99999 and is not zero-padded, so its length varies.
		Integer suffix = random.nextInt(100000);
		String msgContent = String.format("%s-%s-%s", AUTO_IMPORT_BILLNO, currentDate, suffix.toString());
		
		for(int i = 0; i < amount; i++) {
			MessageInfo msg = new MessageInfo();
			List<Long> ap = new ArrayList<>();
			ap.add(Long.valueOf(RequestContext.get().getUserId()));
			msg.setUserIds(ap);
			ILocaleString cc = new LocaleString();
			cc.setLocaleValue_zh_CN(msgContent);
			msg.setMessageContent(cc);
			msg.setTitle(msgContent);
			msg.setType("message");
			MessageCenterServiceHelper.sendMessage(msg);
		}
		
	}

	/**
	 * Builds an unsaved bill. billno and billstatus are set only when the entity type declares
	 * those properties, while date, reason and id are always set, and reason carries the loop
	 * index as in test3.
	 */
	public DynamicObject getOneBill(int index) {

		MainEntityType entityType = EntityMetadataCache.getDataEntityType(PERFORMANCE_BILL_ENTITY_NUMBER);
		DynamicObject billObj = new DynamicObject(entityType);
		String billno = null;
		if (billObj.getDynamicObjectType().getProperty(BILLNO) != null) {
			String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
			Integer suffix = random.nextInt(100000);
			billno = String.format("%s-%s-%s", AUTO_IMPORT_BILLNO, currentDate, suffix.toString());
			billObj.set(BILLNO, billno);
		}

		if (billObj.getDynamicObjectType().getProperty(BILLSTATUS) != null) {
			billObj.set(BILLSTATUS, "A");
		}

		billObj.set("date", new Date());
		billObj.set("reason", "test" + index);
		// The primary key is generated up front from the ORM, so the bill already has an id before
		// it is submitted.
		billObj.set("id", ORM.create().genLongId(PERFORMANCE_BILL_ENTITY_NUMBER));
		return billObj;
	}

	private void batchSubmitBill(int amount, String procdefid) {

		// Each bill gets its own fresh random suffix, unlike the messages, which share one text.
		List<DynamicObject> dyns = new ArrayList<>(amount);
		for (int i = 0; i < amount; i++) {
			DynamicObject bill = this.getOneBill(i);
			dyns.add(bill);
			log.debug(String.format("genenateBill：%s", bill.get(BILLNO)));
		}

		// Reached when amount is zero or negative, since the loop then builds nothing.
		if (dyns == null || dyns.isEmpty()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("提交单据失败。原因：%s", "BatchSumbitBillCmd_0", "bos-wf-engine", new Object[0]),
					"the num is zero."));
		}

		OperateOption options = OperateOption.create();
		// Submits with ishasright set to true and isStrict set to false; procdefid is forwarded
		// only when it is non-empty.
		options.setVariableValue("ishasright", String.valueOf(true));
		options.setVariableValue("isStrict", "false");
		if (procdefid != null && WfUtils.isNotEmpty(procdefid)) {
			options.setVariableValue("procdefid", procdefid);
		}

		OperationResult ret = OperationServiceHelper.executeOperate("submit", PERFORMANCE_BILL_ENTITY_NUMBER,
				dyns.toArray(new DynamicObject[dyns.size()]), options);
		// Success only logs the count of saved ids, and a null result passes silently. On failure
		// the overall message is followed by each title:message pair and thrown as one exception.
		if (ret != null && ret.isSuccess()) {
			log.debug(String.format("batch submit bill ok [%s]", ret.getSuccessPkIds().size()));
		} else if (ret != null) {
			List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
			StringBuilder sb = new StringBuilder();
			sb.append(ret.getMessage());
			if (errs != null && !errs.isEmpty())
				for (IOperateInfo info : errs) {
					sb.append(info.getTitle()).append(":").append(info.getMessage());
				}
			throw new KDBizException(
					String.format(ResManager.loadKDString("提交单据失败。原因：%s", "BatchSumbitBillCmd_0", "bos-wf-engine", new Object[0]),
							sb.toString()));
		}

	}

	/**
	 * Mutable holder pairing a business key with a bill number.
	 */
	public static class BillInfo {

		public BillInfo(String businessKey, String billNo) {
			this.businessKey = businessKey;
			this.billNo = billNo;
		}

		private String businessKey;

		private String billNo;

		public String getBusinessKey() {
			return businessKey;
		}

		public void setBusinessKey(String businessKey) {
			this.businessKey = businessKey;
		}

		public String getBillNo() {
			return billNo;
		}

		public void setBillNo(String billNo) {
			this.billNo = billNo;
		}

	}

}
