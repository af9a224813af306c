/*
 * Moves event job records named by queued concurrent rows from the running job entity to the
 * history entity, acting as a consumer for the concurrent-data framework. getRegulationConfig
 * supplies the size and time thresholds and re-reads them from configuration at most once per
 * request trace. dealConcurrentDataToBizDB parses each row's data as a record id and runs one bulk
 * transfer over all of them.
 */
package kd.bos.workflow.engine.impl.concurrent.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.bec.engine.EventConstants;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentData;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataDealResult;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataDealService;
import kd.bos.workflow.engine.impl.concurrent.RegulationConfig;

/**
 * 该类为自动转流Consumer实现
 *
 */
public class BecDealConsumerServiceImpl implements ConcurrentDataDealService {

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Trace id of the last configuration load; getRegulationConfig compares against it so
     * configuration is read again only when a new request trace arrives, updating the shared
     * regulationConfig in place.
     */
    private String traceId = null;
    public static final String DATASIZE = "dataSize";
    public static final String TIMESDPAN = "timeSpan";

    RegulationConfig regulationConfig = new RegulationConfig();

    @Override
    public RegulationConfig getRegulationConfig() {

        String currentTraceId = RequestContext.get().getTraceId();
        if (!currentTraceId.equalsIgnoreCase(traceId)) {
            traceId = currentTraceId;

            int[] configs = WfConfigurationUtil.getBecTransformConfig();
            // When configuration returns null the previously held thresholds stay in place;
            // otherwise index 0 is the minimum data size and index 1 the minimum time span.
            if (configs != null) {
                regulationConfig.setMinDataSize(configs[0]);
                regulationConfig.setMinTimeSpan(configs[1]);
            }
        }
        return regulationConfig;
    }

    @Override
    public ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas) {
        ConcurrentDataDealResult dealResult = new ConcurrentDataDealResult();
        if ((concurrentDatas != null) && !concurrentDatas.isEmpty()) {

            int size = concurrentDatas.size();
            Long[] dataIds = new Long[size];
            Long[] concurrentIds = new Long[size];
            try {
                for (int i = 0; i < size; i++) {
                    String data = concurrentDatas.get(i).getData();
                    // Rows with empty data leave a null slot in dataIds, which still goes into the
                    // id filter, while every row's queue id is recorded regardless.
                    if (WfUtils.isNotEmpty(data)) {
                        dataIds[i] = Long.valueOf(data);
                    }

                    concurrentIds[i] = concurrentDatas.get(i).getId();
                }

                logger.debug(String.format("becConsumer_dealConcurrentData totalSize: [%s]", concurrentDatas.size()));
                String sourceEntityNumber = EventConstants.EVT_JOB;// 源单(运行区)
                String targetEntityNumber = EventConstants.EVT_HIJOB;// 历史区
                String sourceTableName = "t_evt_jobrecord";
                QFilter filter = new QFilter("id", "in", dataIds);
                QFilter[] filters = { filter };
                CleanDataCalculator.create().executeTransfer(sourceEntityNumber, targetEntityNumber, filters, false,
                        sourceTableName);

            } catch (Exception e) {
                logger.error("msgqs_dealConcurrentData error:" + WfUtils.getExceptionStacktrace(e));
            }

            // These settings are reached whether or not the transfer threw, so every input row is
            // reported as handled and clearable; only null or empty input yields null.
            dealResult.setConcurrentDataIds(Arrays.asList(concurrentIds));
            dealResult.setDealSuccess(true);
            dealResult.setClear(true);

            return dealResult;
        }

        return null;
    }

}
