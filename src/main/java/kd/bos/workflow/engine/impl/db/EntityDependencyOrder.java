/*
 * Defines two fixed orderings of persistence entity classes. DELETE_ORDER is filled once in the
 * static initializer, and INSERT_ORDER is built from it as its exact reverse, so whatever is
 * deleted first is inserted last. Both lists are protected, static and mutable, and changing one
 * after class loading does not change the other.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricScopeInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.MessageEventSubscriptionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.WaitActionsEventSubscriptionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.WaitEventSubscriptionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

public class EntityDependencyOrder {
	/**
	 * Position in this list is the delete rank; it holds 28 classes, each listed once.
	 */
	protected static List<Class<? extends Entity>> DELETE_ORDER = new ArrayList<>();
	/**
	 * The empty list created here is replaced at the end of the static block by a reversed copy of
	 * DELETE_ORDER.
	 */
	protected static List<Class<? extends Entity>> INSERT_ORDER = new ArrayList<>();

	static {
		// Index 0 for deletes, so HistoricAttachmentEntityImpl ends up at index 27, the last slot
		// of INSERT_ORDER.
		DELETE_ORDER.add(HistoricAttachmentEntityImpl.class);
		DELETE_ORDER.add(CommentEntityImpl.class);
		DELETE_ORDER.add(EventLogEntryEntityImpl.class);
		DELETE_ORDER.add(ModelEntityImpl.class);
		DELETE_ORDER.add(JobEntityImpl.class);
		DELETE_ORDER.add(TimerJobEntityImpl.class);
		DELETE_ORDER.add(SuspendedJobEntityImpl.class);
		DELETE_ORDER.add(DeadLetterJobEntityImpl.class);
		DELETE_ORDER.add(VariableInstanceEntityImpl.class);
		DELETE_ORDER.add(ProcessDefinitionInfoEntityImpl.class);
		DELETE_ORDER.add(ResourceEntityImpl.class);
		DELETE_ORDER.add(DeploymentEntityImpl.class);

		// Event subscription
		DELETE_ORDER.add(EventSubscriptionEntityImpl.class);
		// The subscription subtypes come after their base type here, so on insert they come before
		// EventSubscriptionEntityImpl.
		DELETE_ORDER.add(CompensateEventSubscriptionEntityImpl.class);
		DELETE_ORDER.add(MessageEventSubscriptionEntityImpl.class);
		DELETE_ORDER.add(SignalEventSubscriptionEntityImpl.class);
		DELETE_ORDER.add(WaitEventSubscriptionEntityImpl.class);
		DELETE_ORDER.add(WaitActionsEventSubscriptionEntityImpl.class);

		// Identity links, tasks and executions are deleted before process definitions, so on
		// insert process definitions come ahead of executions, tasks and identity links.
		DELETE_ORDER.add(IdentityLinkEntityImpl.class);
		DELETE_ORDER.add(TaskEntityImpl.class);
		DELETE_ORDER.add(ExecutionEntityImpl.class);
		DELETE_ORDER.add(ProcessDefinitionEntityImpl.class);

		// The six historic entity types are deleted last, so after the reversal they are the first
		// six entries of INSERT_ORDER.
		DELETE_ORDER.add(HistoricIdentityLinkEntityImpl.class);
		DELETE_ORDER.add(HistoricActivityInstanceEntityImpl.class);
		DELETE_ORDER.add(HistoricProcessInstanceEntityImpl.class);
		DELETE_ORDER.add(HistoricTaskInstanceEntityImpl.class);
		DELETE_ORDER.add(HistoricScopeInstanceEntityImpl.class);
		// Last for deletes, index 0 for inserts.
		DELETE_ORDER.add(HistoricVariableInstanceEntityImpl.class);
		// The copy is made first because Collections.reverse works in place; reversing
		// DELETE_ORDER itself would flip the delete order as well.
		INSERT_ORDER = new ArrayList<>(DELETE_ORDER);
		Collections.reverse(INSERT_ORDER);
	}
}
