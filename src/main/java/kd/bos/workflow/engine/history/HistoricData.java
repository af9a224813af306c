/*
 * Lets history records of any kind expose a single timestamp through getTime.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

/**
 * 历史数据的公共接口：记录的时间
 */
public interface HistoricData {

	Date getTime();
}
