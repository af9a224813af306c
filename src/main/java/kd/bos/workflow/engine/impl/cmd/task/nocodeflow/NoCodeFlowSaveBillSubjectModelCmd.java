/*
 * Creates a bill subject model for an entity, but only when none exists yet. execute checks
 * wf_billsubjectmodel by entity number and stops if a model is found. Otherwise it looks up the
 * entity's metadata id and bill name and stores both display names. Each name goes in as given and
 * also as a JSON rule built by packageData. The entity is saved through the workflow repository
 * service.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class NoCodeFlowSaveBillSubjectModelCmd implements Command<Void> {

    private String entityNumber;

    private ILocaleString billSubjectName;

    private ILocaleString billSubjectMobName;

    public NoCodeFlowSaveBillSubjectModelCmd(String entityNumber, ILocaleString billSubjectName,
                                             ILocaleString billSubjectMobName) {
        this.entityNumber = entityNumber;
        this.billSubjectName = billSubjectName;
        this.billSubjectMobName = billSubjectMobName;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        QFilter[] filters = { new QFilter("entitynumber", "=", entityNumber) };
        boolean exists = QueryServiceHelper.exists("wf_billsubjectmodel", filters);
        // An existing model is left untouched, and the names passed to the constructor are
        // ignored.
        if (exists) {
            return null;
        }
        // 保存标题明细
        BillSubjectModelEntity entity = new BillSubjectModelEntityImpl();
        // The metadata id for the entity number becomes the bill id and is also used to read the
        // bill name.
        String billId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        entity.setBillId(billId);
        entity.setEntityNumber(entityNumber);
        entity.setBillName(WfUtils.getEntityName(entityNumber, billId));
        entity.setBillSubjectName(billSubjectName);
        // The subject rule is derived from billSubjectName and the mobile rule from
        // billSubjectMobName, each through packageData.
        entity.setBillSubject(packageData(billSubjectName));
        entity.setBillSubjectMobName(billSubjectMobName);
        entity.setBillSubjectMob(packageData(billSubjectMobName));
        // 保存BillSubjectModel
        ServiceFactory.getService(WorkflowService.class).getRepositoryService().saveBillSubject(
                entity);
        return null;
    }

    /**
     * Builds a one-element JSON array holding an "expression" subject for the "task" scene, with
     * empty rule and sv_rule values. The customSubject field holds only the current-language text
     * of the locale string, so "Leave request" becomes the customSubject of that single entry. The
     * JSON text is then wrapped as a multi-language value.
     */
    private ILocaleString packageData(ILocaleString localeString) {
        JSONArray array = new JSONArray();
        Map<String, Object> billSubjectMap = new HashMap<>();
        billSubjectMap.put("sv_rule", "");
        billSubjectMap.put("customSubject",
                WfMultiLangUtils.getValueFromLocalString(localeString, RequestContext.get().getLang().toString()));
        billSubjectMap.put("rule", "");
        billSubjectMap.put("type", "expression");
        billSubjectMap.put("scene", "task");
        array.add(billSubjectMap);
        return WfMultiLangUtils.getMultiLangValue(array.toJSONString());
    }
}
