/*
 * Collects the property names shared by base data records as string constants: status, enable
 * flag, creator, create time, modifier, modify time, name, number and master id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

public final class BasedataEntityConstants {

  public static final String STATUS = "status";
  public static final String ENABLE = "enable";
  // 创建用户
  public static final String CREATORID = "creatorid";
  // 创建时间
  public static final String CREATETIME = "createtime";
  // 修改用户
  public static final String MODIFIERID = "modifierid";
  // 最近修改时间
  public static final String MODIFYTIME = "modifytime";
  // 名称
  public static final String NAME = "name";
  // 编码
  public static final String NUMBER = "number";
  public static final String MASTERID = "masterid";

  private BasedataEntityConstants() {
    // 常量类，不允许实例化
  }
}
