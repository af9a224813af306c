package kd.bos.workflow.task.job.impl;

import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;

/**
 * The task-job manager used when no "taskJobManager" extension is registered: it manages jobs as
 * the workflow job manager does, and its due and timer task schedules keep the interface's
 * defaults (nothing to run).
 */
public class DefaultTaskModelJobManager extends DefaultJobManager {
}
