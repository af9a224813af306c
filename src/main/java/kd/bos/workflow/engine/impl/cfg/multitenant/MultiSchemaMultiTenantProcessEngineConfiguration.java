/*
 * Process engine configuration that supplies a DefaultAsyncJobExecutor when none is set and builds
 * the engine with async activation switched off. Afterwards it restores the caller's activation
 * setting, starts the executor itself if activation was requested, and marks the configuration as
 * booted. It supplies no transaction interceptor.
 */
package kd.bos.workflow.engine.impl.cfg.multitenant;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultAsyncJobExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandInterceptor;

public class MultiSchemaMultiTenantProcessEngineConfiguration extends ProcessEngineConfigurationImpl {
    protected static Log logger = LogFactory.getLog(DefaultAsyncJobExecutor.class);

    protected boolean booted;


    public MultiSchemaMultiTenantProcessEngineConfiguration() {
        logger.debug("enter MultiSchemaMultiTenantProcessEngineConfiguration");
    }

    @Override
    public void initAsyncExecutor() {
        if (asyncExecutor == null) {
            asyncExecutor = new DefaultAsyncJobExecutor();
        }

        // The executor is assigned before the superclass initialisation runs, so that step sees a
        // non-null executor.
        super.initAsyncExecutor();
    }

    @Override
    public ProcessEngine buildProcessEngine() {

        // Keep the async executor from activating while the engine is built
        boolean originalIsAutoActivateAsyncExecutor = asyncExecutorActivate;
        asyncExecutorActivate = false;

        ProcessEngine processEngine = super.buildProcessEngine();

        // Re-enable default AsyncExecutor
        asyncExecutorActivate = originalIsAutoActivateAsyncExecutor;
        // The executor is started only if activation was originally requested, and the flag is
        // restored first so later reads see the caller's value.
        if (asyncExecutor != null && originalIsAutoActivateAsyncExecutor) {
            asyncExecutor.start();
        }

        booted = true;

        return processEngine;
    }

    @Override
    public CommandInterceptor createTransactionInterceptor() {
        return null;
    }

}
