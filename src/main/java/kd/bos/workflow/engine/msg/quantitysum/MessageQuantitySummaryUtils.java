/*
 * Turns workflow and message events into per-user, per-bill-type count deltas and passes them to
 * the summary service from MessageServiceUtil. For message receivers it first resolves each
 * message ID to a bill type, using the receiver row's type and falling back to the message row's
 * type. It then folds every qualifying receiver into one entry per user and bill type. Read-state
 * changes only compute and return these deltas, while deletions also write them and start
 * imbalance compensation. Process events subtract from to-apply counts and add to applied counts.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 待办消息汇总更新统一工具类.
 *
 */
public class MessageQuantitySummaryUtils {

	private static final String MESSAGEID = "messageid";
	private static final String READSTATE = "readstate";
	private static final String RECEIVERID = "receiverid";
	private static final String ENTITY_MESSAGE = "wf_msg_message";
	private static final String ENTITY_TYPE = "msg_type";
	private static final String ID = "id";

	/**
	 * 消息状态发生变化:已读-未读或者未读-已读
	 */
	public final static String SETREADSTATE = "setReadState";
	/**
	 * 删除消息
	 */
	public final static String DELETEMESAGE = "deleteMessge";

	/**
	 * 批量更新待办/消息数量统计
	 * 
	 * @param quantitySummaryInfos
	 *            待办数量汇总信息列表
	 * @param service
	 *            数量汇总服务，为null时自动获取
	 */
	private static void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos,
			MessageQuantitySummaryServcie service) {
		// A null service falls back to the shared one.
		if (service == null) {
			service = MessageServiceUtil.getMessageQuantitySummaryService();
		}

		// 批量更新待办数量
		service.updateQuantitySummary(quantitySummaryInfos);
	}

	/**
	 * 通过待办消息更新相关待办/消息统计数量
	 * 
	 * @param messageInfo
	 *            消息信息
	 * @param userIds
	 *            操作用户Id
	 */
	public static void updateMessageQuantitySummary(MessageInfo messageInfo, List<Long> userIds) {
		// Writes the gathered PLUS deltas at once and returns nothing to the caller.
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		List<QuantitySummaryInfo> quantitySummaryInfos = service.gatherQuantitySummaryOfMessage(userIds, messageInfo,
				QuantitySummary.PLUS);
		service.updateQuantitySummary(quantitySummaryInfos);
	}

	/**
	 * With typeId set, maps messageId to the number of the matching msg_type row, or to typeId as
	 * text when none matches (e.g. 42 becomes "42"), and returns an empty set. With typeId empty,
	 * it maps nothing and returns a set holding only messageId, for a lookup on the message row.
	 */
	private static Set<Long> wrapBillTypesMappings(DynamicObject[] msgTypes, Long typeId, Long messageId,
			Map<Long, String> msgIdMappingType) {
		Set<Long> msgIds = new HashSet<>(msgTypes.length);
		// 存在消息类型
		if (WfUtils.isNotEmpty(typeId)) {
			for (DynamicObject type : msgTypes) {
				// type是消息类型的ID则需要从消息类型实体取值
				if (typeId.equals(type.getLong(ID))) {
					msgIdMappingType.put(messageId, type.getString("number"));
					break;
				}
			}
			// A mapping left for the same message by an earlier receiver also suppresses this
			// fallback.
			if (!msgIdMappingType.containsKey(messageId)) {
				msgIdMappingType.put(messageId, String.valueOf(typeId));
			}
			return msgIds;
		}
		// 无消息类型，返回待从消息表取类型的消息ID
		msgIds.add(messageId);
		return msgIds;
	}

	/**
	 * 取消息ID与待办单据类型映射关系
	 * 
	 * @param msgReceivers
	 *            消息接受
	 * @return 消息ID与待办单据类型映射关系
	 */
	private static Map<Long, String> getBillTypesMappings(DynamicObject[] msgReceivers) {
		Map<Long, String> msgIdMappingType = new HashMap<>();
		// Loads every msg_type row once with no filter, so matching for all receivers happens in
		// memory.
		DynamicObject[] msgTypes = BusinessDataServiceHelper.load(ENTITY_TYPE, "id, number", null);
		Set<Long> msgIds = new HashSet<>();
		for (DynamicObject msgReceiver : msgReceivers) {
			msgIds.addAll(wrapBillTypesMappings(msgTypes, msgReceiver.getLong("type"), msgReceiver.getLong(MESSAGEID),
					msgIdMappingType));
		}
		//当type字段为空时，采用消息表中的type字段数据
		if (msgIds != null && !msgIds.isEmpty()) {
			// One batched query fetches only the messages whose receiver rows lacked a type;
			// messages found in neither place stay unmapped and are skipped by callers.
			DynamicObject[] messages = BusinessDataServiceHelper.load(ENTITY_MESSAGE, "id, type",
					new QFilter[] { new QFilter(ID, "in", msgIds) });
			if (messages != null && messages.length > 0) {
				for (DynamicObject message : messages) {
					wrapBillTypesMappings(msgTypes, message.getLong("type"), message.getLong(ID),
							msgIdMappingType);
				}
			}
		}
		return msgIdMappingType;
	}

	/**
	 * 更新消息汇总数量信息
	 * 参数messageObjects已废弃
	 * @param msgReceivers
	 *            消息接收者(将要更新的对象集合)
	 * @param messageObjects
	 *            消息集合
	 * @param setState
	 *            设置消息的阅读状态
	 * @param triggerScene
	 *            触发更新消息汇总的场景
	 * @return 待办数量汇总信息列表
	 */
	@Deprecated
	public static List<QuantitySummaryInfo> updateMessageQuantitySummary(DynamicObject[] msgReceivers,
			DynamicObject[] messageObjects, String setState, String triggerScene) {
		return updateMessageQuantitySummary(msgReceivers, setState, triggerScene);
	}

	/**
	 * 更新消息汇总数量信息
	 * 
	 * @param msgReceivers
	 *            消息接收者(将要更新的对象集合)
	 * @param setState
	 *            设置消息的阅读状态
	 * @param triggerScene
	 *            触发更新消息汇总的场景
	 * @return 待办数量汇总信息列表
	 */
	public static List<QuantitySummaryInfo> updateMessageQuantitySummary(DynamicObject[] msgReceivers, String setState,
			String triggerScene) {
		// Returns an immutable empty list, so callers must not add to it.
		if (msgReceivers == null || msgReceivers.length == 0) {
			return Collections.emptyList();
		}
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		Map<Long, String> msgIdMappingType = getBillTypesMappings(msgReceivers);
		// Calls equals on triggerScene itself, so a null scene throws. Any value other than the
		// two constants returns an empty list without updating counts, although the type lookups
		// still ran.
		if (triggerScene.equals(SETREADSTATE)) {// 状态变化处理
			for (DynamicObject msgReceiver : msgReceivers) {
				// 未读 ->已读 待办数量减少1
				// 已读->未读 待办数量增加1
				if (!msgReceiver.getString(READSTATE).equalsIgnoreCase(setState)) {
					// Only rows whose read state differs from setState, ignoring case, count, so
					// marking a read message read again changes nothing.
					Long messageId = msgReceiver.getLong(MESSAGEID);
					String billType = msgIdMappingType.get(messageId);
					// 单据类型为空不汇总
					if (WfUtils.isEmpty(billType)) {
						continue;
					}
					// The test for "read" is case-sensitive, so any other setState, e.g. "unread",
					// adds one.
					QuantitySummary qs = setState.equals("read") ? QuantitySummary.MINUS
							: QuantitySummary.PLUS;
					Long userId = msgReceiver.getLong(RECEIVERID);

					wrapMsgQuantitySummaryInfos(userId, billType, messageId, qs, quantitySummaryInfos);
				}
			}
		} else if (triggerScene.equals(DELETEMESAGE)) {// 删除处理
			// 删除未读消息, 才更新待办数量
			for (DynamicObject msgReceiver : msgReceivers) {
				// Only rows whose state is exactly "unread" lower the count; deleting a read
				// message leaves it unchanged.
				String readState = msgReceiver.getString(READSTATE);
				// 未读消息
				if (WfUtils.isNotEmpty(readState)
						&& QuantitySummaryInfo.UNREAD.equals(readState)) {
					Long messageId = msgReceiver.getLong(MESSAGEID);
					Long userId = msgReceiver.getLong(RECEIVERID);

					String billType = msgIdMappingType.get(messageId);
					if (WfUtils.isEmpty(billType)) {
						continue;
					}
					// 数量减1
					wrapMsgQuantitySummaryInfos(userId, billType, messageId, QuantitySummary.MINUS,
							quantitySummaryInfos);
				}
			}
			// 数量更新
			MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
			// The list is written first and then passed to gatherDiffData, even when it is empty.
			service.updateQuantitySummary(quantitySummaryInfos);
			// 更新不平衡数据
			service.gatherDiffData(quantitySummaryInfos);
		}
		return quantitySummaryInfos;
	}

	/**
	 * 包装消息数量汇总信息
	 * 
	 * @param userId
	 *            用户ID
	 * @param billType
	 *            单据类型
	 * @param messageId
	 *            消息ID
	 * @param qs
	 *            数量更新类型
	 * @param quantitySummaryInfos
	 *            待办数量汇总信息
	 */
	private static void wrapMsgQuantitySummaryInfos(Long userId, String billType, Long messageId, QuantitySummary qs,
			List<QuantitySummaryInfo> quantitySummaryInfos) {
		// Merges into the first entry with the same user and bill type, so three unread deletions
		// of type A for user 7 yield one entry with quantitysum -3.
		boolean isExitList = Boolean.FALSE;
		for (QuantitySummaryInfo qsInfo : quantitySummaryInfos) {
			// userId must not be null; dataType is not compared because every entry built here is
			// MSG.
			if (!userId.equals(qsInfo.getUserId()) || !billType.equals(qsInfo.getBillType())) {
				continue;
			}
			qsInfo.setQuantitysum(qsInfo.getQuantitysum() + qs.getValue());
			// Entries created below always hold a record, so in this flow every change logs its
			// message ID.
			if (!qsInfo.getIdModifyRecords().isEmpty()) {
				List<IdModifyRecord> idModifyRecords = qsInfo.getIdModifyRecords();
				idModifyRecords.add(new IdModifyRecord(IdModifyRecord.IdTypeEnum.MESSAGE, messageId, qs, new Date()));
			}
			isExitList = Boolean.TRUE;
			break;
		}
		if (!isExitList) {
			QuantitySummaryInfo qsInfo = new QuantitySummaryInfo(userId,
					QuantitySummaryInfo.MSG,
					billType, qs.getValue());
			qsInfo.getIdModifyRecords()
					.add(new IdModifyRecord(IdModifyRecord.IdTypeEnum.MESSAGE, messageId, qs, new Date()));
			quantitySummaryInfos.add(qsInfo);
		}
	}

	/**
	 * 更新流程汇总数量信息
	 * 
	 * @param executionEntity
	 *            流程实例
	 * @param deleteReason
	 *            流程删除原因:待办的删除或完成
	 */
	public static void updateProcessQuantitySummary(ExecutionEntity executionEntity, String deleteReason) {
		// Both gathers fill one list, so one update call writes the to-apply decrease and the
		// applied increase together.
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		quantitySummaryInfos.addAll(service.gatherQuantitySummaryOfToApply(executionEntity, QuantitySummary.MINUS));
		quantitySummaryInfos
				.addAll(service.gatherQuantitySummaryOfApplyed(executionEntity, deleteReason, QuantitySummary.PLUS));
		updateQuantitySummary(quantitySummaryInfos, service);
	}
}
