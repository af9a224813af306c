/*
 * Produces the file content of a process model for export. If the model has any process
 * definitions, the newest one (the highest id) is exported through the export-scheme command;
 * otherwise the model's own deploy file is read. An empty model id returns null before any query.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.GetExportSchemeFileCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetDeployModelFileCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class GetExportedProcessFileContentCmd implements Command<String> {

    private Long modelId;
    private Log log = LogFactory.getLog(this.getClass());

    public GetExportedProcessFileContentCmd(Long modelId){
        this.modelId = modelId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        log.debug(String.format("GetExportedProcessFileContent: %s", this.modelId));
        if(WfUtils.isEmpty(this.modelId)){
            return null;
        }
        QFilter[] filters = new QFilter[]{new QFilter("modelid", "=", this.modelId)};
        // Only ids are loaded, and the descending order makes the first element the latest
        // definition of the model.
        List<ProcessDefinitionEntity> processDefinitions = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(filters,"id","id desc");

        if(processDefinitions.isEmpty()){
            // No definition exists yet for this model, so the model's deploy file supplies the
            // content.
            DeployFile deployFile = new GetDeployModelFileCmd(this.modelId).execute(commandContext);
            return deployFile.getFileContent();
        }
        DeployFile deployFile = new GetExportSchemeFileCmd(processDefinitions.get(0).getId()).execute(commandContext);
        return deployFile.getFileContent();

    }

}
