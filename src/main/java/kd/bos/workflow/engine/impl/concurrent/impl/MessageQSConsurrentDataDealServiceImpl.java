/*
 * Applies queued message quantity summary changes and then refreshes users' personal setting
 * caches from the same changes. dealConcurrentDataToBizDB parses each row's JSON data into
 * QuantitySummaryInfo entries, passes them all in one call to the quantity summary service, and
 * reports every row id as handled. dealUserPersonalSettingData then turns each entry's id modify
 * records into add-one or delete-one updates per user, keeps only users that already have a cached
 * top-id list, and publishes them as a single business message.
 */
package kd.bos.workflow.engine.impl.concurrent.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentData;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataDealResult;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataDealService;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.IdModifyRecord;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;

/**
 * @类描述: 流程消息quantitysummary实现
 */
public class MessageQSConsurrentDataDealServiceImpl implements ConcurrentDataDealService {

	private Log logger = LogFactory.getLog(this.getClass());

	@Override
	public ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas) {
		ConcurrentDataDealResult dealResult = new ConcurrentDataDealResult();
		// Empty or null input returns a result with no ids set rather than null.
		if ((concurrentDatas == null) || concurrentDatas.isEmpty()) {
			return dealResult;
		}

		List<Long> dataIds = new ArrayList<>(concurrentDatas.size());
		List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();

		for (ConcurrentData concurrentData : concurrentDatas) {
			String data = concurrentData.getData();
			// Each row's data holds a JSON list, so one row can contribute several summary
			// entries; this parsing sits outside the try, so malformed data throws out of the
			// method instead of marking the result unsuccessful.
			List<?> fromJsonStringToList = SerializationUtils.fromJsonStringToList(data, QuantitySummaryInfo.class);
			quantitySummaryInfos.addAll((Collection<? extends QuantitySummaryInfo>) fromJsonStringToList);
			dataIds.add(concurrentData.getId());
		}

		logger.debug(String.format("msgqs_dealConcurrentData totalSize: [%s]", concurrentDatas.size()));

		try {
			MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
			service.dealConcurrentQuantitySummary(quantitySummaryInfos);

		} catch (Exception e) {
			logger.error("msgqs_dealConcurrentData error:" + WfUtils.getExceptionStacktrace(e));
			// Only a service failure is marked here; ids are still attached below and the cache
			// update still runs.
			dealResult.setDealSuccess(false);
		}

		dealResult.setConcurrentDataIds(dataIds);// 已处理的数据id

		// 根据用户和数据更新用户的个人订阅列表
		try {
			dealUserPersonalSettingData(quantitySummaryInfos);
		} catch (Exception e) {
			logger.error("msgqs_dealUserPersonalSettingData error:" + WfUtils.getExceptionStacktrace(e));
		}

		return dealResult;
	}

	private void dealUserPersonalSettingData(List<QuantitySummaryInfo> quantitySummaryInfos) {
	    // Nothing is computed when the personal setting cache is switched off.
	    if (!MessagePersonalSettingUtils.enablePersonalSettingCache()) {
	        return;
	    }
		Map<Long, List<PersonalSettingInfo>> personalSettingInfos = new HashMap<>();
		Set<Long> directUpdatePersonalCacheUserIds = new HashSet<>();
		for (QuantitySummaryInfo qsInfo : quantitySummaryInfos) {
			List<IdModifyRecord> idModifyRecords = qsInfo.getIdModifyRecords();
			Long userId = qsInfo.getUserId();

			// 消息类型数量变化超过300条时，直接更新用户的personalsettingdata的缓存，并且不再处理这个用户的明细数据
			if ("msg".equals(qsInfo.getDataType())
					&& (qsInfo.getQuantitysum() > 300 || qsInfo.getQuantitysum() < -300)) {
				directUpdatePersonalCacheUserIds.add(userId);
			}

			if (directUpdatePersonalCacheUserIds.contains(userId)) {
				continue;
			}

			if (idModifyRecords.isEmpty()) {
				continue;
			}

			// Only tohandle and msg entries produce detail updates; entries of other data types
			// are ignored.
			if (!"tohandle".equals(qsInfo.getDataType())
					&& !"msg".equals(qsInfo.getDataType())) {
				continue;
			}

			List<PersonalSettingInfo> psList = new ArrayList<>(idModifyRecords.size());
			for (IdModifyRecord idModifyRecord : idModifyRecords) {
				Long sourceId = idModifyRecord.getId();
				Date date = idModifyRecord.getDate();
				// PLUS maps to ADDONE and any other value to DELETEONE; TASK ids map to the TASK
				// source and any other id type to MESSAGE.
				PersonalSettingInfo.UpdateTypeEnum updateType = idModifyRecord.getQs() == QuantitySummary.PLUS
						? PersonalSettingInfo.UpdateTypeEnum.ADDONE
						: PersonalSettingInfo.UpdateTypeEnum.DELETEONE;
				PersonalSettingInfo.SourceTypeEnum sourceType = idModifyRecord.getType() == IdModifyRecord.IdTypeEnum.TASK
						? PersonalSettingInfo.SourceTypeEnum.TASK
						: PersonalSettingInfo.SourceTypeEnum.MESSAGE;

				PersonalSettingInfo personalSettingInfo = new PersonalSettingInfo(userId, sourceId, sourceType,
						updateType, date);
				// Only a non-empty taskType parameter is copied onto the update.
				String taskType = idModifyRecord.getParams().get("taskType");
				if (WfUtils.isNotEmpty(taskType)) {
					personalSettingInfo.getParams().put("taskType", taskType);
				}

				psList.add(personalSettingInfo);
			}

			// Lists from several entries for the same user are appended together.
			if (personalSettingInfos.containsKey(userId)) {
				personalSettingInfos.get(userId).addAll(psList);
			} else {
				personalSettingInfos.put(userId, psList);
			}
		}

		if (personalSettingInfos.isEmpty() && directUpdatePersonalCacheUserIds.isEmpty()) {
			return;
		}

		// 清除没有cache的userId对应的数据
		Map<Long, List<PersonalSettingInfo>> canUpdatePersonalSettings = new HashMap<>(personalSettingInfos.size());
		if (!personalSettingInfos.isEmpty()) {

			Set<Map.Entry<Long, List<PersonalSettingInfo>>> entrySet = personalSettingInfos.entrySet();
			for (Map.Entry<Long, List<PersonalSettingInfo>> entry : entrySet) {
				Long userId = entry.getKey();

				// Users without cached top ids are dropped, so only users with an existing cache
				// are published.
				String value = MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(userId);
				if (WfUtils.isEmpty(value)) {
					continue;
				}

				List<PersonalSettingInfo> psInfos = entry.getValue();
				// 进行倒序
				Collections.sort(psInfos, new Comparator<PersonalSettingInfo>() {
					@Override
					public int compare(PersonalSettingInfo ps1, PersonalSettingInfo ps2) {
						Date date1 = ps1.getDate();
						Date date2 = ps2.getDate();
						return date2.compareTo(date1);
					}
				});

				canUpdatePersonalSettings.put(userId, psInfos);
			}
		}

		if (!directUpdatePersonalCacheUserIds.isEmpty()) {

			for (Long userId : directUpdatePersonalCacheUserIds) {
				String value = MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(userId);
				if (WfUtils.isEmpty(value)) {
					continue;
				}

				// Flagged users get an empty list, which replaces any detail updates collected for
				// them before the threshold was crossed.
				List<PersonalSettingInfo> psInfos = new ArrayList<>();
				canUpdatePersonalSettings.put(userId, psInfos);
			}
		}

		if (canUpdatePersonalSettings.isEmpty()) {
			return;
		}

		try {
			// 发布
			MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
			messageBussinessInfo.setType(MessageBussinessInfo.Type.UPDATEPERSONALSETTINGDATAIDSCACHE.getNumber());
			messageBussinessInfo.setData(canUpdatePersonalSettings);
			// All users go out in one message; a publish failure is only logged and does not
			// change the returned result.
			MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
		} catch (Exception e) {
			// 发布异常只记录日志
			logger.warn(
					String.format("msgqs_dealConcurrentData_dealps error:[%s]", WfUtils.getExceptionStacktrace(e)));
		}

	}

}
