/*
 * Reads dynamic-form mapping rows from the wf_dynamicformmapping entity through the query helpers
 * of AbstractEntityManager. Both lookups apply the same two conditions, enable equal to "1" and
 * status not equal to "0", and add a filter on entity number. getSelectFields and
 * getManagedEntityClass supply the column list and entity class the base class works with.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DynamicFormMappingEntityManagerImpl extends AbstractEntityManager<DynamicFormMappingEntity> implements DynamicFormMappingEntityManager {
  @Override
  public List<DynamicFormMappingEntity> getEnableDynamicFormMappingEntitiesByEntityNumbers(Set<String> entityNumbers) {
      // The in filter matches any of the given numbers: for {"a","b"}, a row with entitynumber
      // "b", enable "1" and status "2" passes, while the same row with status "0" does not.
      QFilter qfilter1 = new QFilter("entitynumber", "in", entityNumbers);
      QFilter qfilter2 = new QFilter("enable", "=", "1");
      QFilter qfilter3 = new QFilter("status", "!=", "0");

      // Selection is narrowed to dynamicformnumber instead of the getSelectFields list, so callers
      // should read only that field from the results.
      EntityQueryBuilder eb = createQueryBuilder().addFilters(qfilter1,qfilter2,qfilter3)
              .setSelectFields("dynamicformnumber");

    return findByQueryBuilder(eb);
  }

  @Override
  public Boolean isExistEnableDynamicFormMapping(String entityNumber, String dynamicFormNumber) {
    QFilter qfilter1 = new QFilter("entitynumber", "=", entityNumber);
    QFilter qfilter2 = new QFilter("enable", "=", "1");
    QFilter qfilter3 = new QFilter("status", "!=", "0");
    QFilter qfilter4 = new QFilter("dynamicformnumber", "=", dynamicFormNumber);

    // All four conditions must hold for the same row, so the answer is true only when an enabled
    // mapping with a status other than "0" exists for this exact entity and form pair.
    return this.exist(qfilter1,qfilter2,qfilter3,qfilter4);
  }

  public DynamicFormMappingEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
      super(processEngineConfiguration);
  }

  @Override
  public Class<? extends DynamicFormMappingEntity> getManagedEntityClass() {
      return DynamicFormMappingEntityImpl.class;
  }

  @Override
  public String getEntityName() {
    return "wf_dynamicformmapping";
  }
  @Override
  public String getSelectFields() {
    // Eighteen placeholders take the eighteen names and produce one comma-separated column list;
    // adding a column needs both a new %s and a new argument.
    return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
          "id",
          "modeltype",
          "dynamicformnumber",
          "entitynumber",
          "description",
          "sourceid",
          "preinsdata",
          "modify",
          "mustinput",
          "status",
          "enable",
          "creatorid",
          "createtime",
          "modifierid",
          "modifytime",
          "name",
          "number",
          "masterid");
  }

}
