package kd.bos.workflow.message.service.schedule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.clean.cleaner.DefaultRegularTimeCleaner;
import kd.bos.workflow.engine.impl.clean.model.RelaCleanConfigParam;

/**
 * Clean plug-in of the historic message receivers (wf_msg_hireceiver): receivers whose delete
 * date is past the keep time are cleaned in date segments as the default cleaner does, and with
 * them the historic messages (wf_msg_himessage) that no other receiver still holds.
 */
public class ClearHiMessageDataTask extends DefaultRegularTimeCleaner {

	private static final String ENTITY_HIRECEIVER = "wf_msg_hireceiver";
	private static final String MESSAGEID = "messageid";

	/**
	 * The related messages are matched by their id: the messages of the receivers being cleaned
	 * that no receiver outside them still refers to.
	 */
	@Override
	protected void disposeRelaEntityData(List<Object> pks, RelaCleanConfigParam relaParam, String disposalType) {
		// A set, so a message held by several of the cleaned receivers is disposed only once.
		Set<Object> messageIds = new HashSet<>(pks.size());
		for (DynamicObject receiver : QueryServiceHelper.query(ENTITY_HIRECEIVER, MESSAGEID,
				new QFilter[] { new QFilter("id", "in", pks) })) {
			messageIds.add(receiver.get(MESSAGEID));
		}
		// A message still held by any receiver outside this batch is kept, so it is dropped from
		// the set here.
		for (DynamicObject receiver : QueryServiceHelper.query(ENTITY_HIRECEIVER, MESSAGEID,
				new QFilter[] { new QFilter(MESSAGEID, "in", messageIds), new QFilter("id", "not in", pks) })) {
			messageIds.remove(receiver.get(MESSAGEID));
		}
		// The list may be empty when every message is still held by another receiver.
		super.disposeRelaEntityData(new ArrayList<>(messageIds), relaParam, disposalType);
	}
}
