/*
 * Rule action that copies a source field's value into a target field on every row of the rule's
 * data entities, once for each srcField/targetField pair in the expression list. setParameter
 * fills the pairs and the onlyEmptyRow flag. execute runs setEqutionValue for each pair: it checks
 * both fields, walks the rows through one RowDataModel, and writes through the model using each
 * row's index and parent row index. canTakeValue filters the rows when onlyEmptyRow is set, and
 * convertValueType turns numbers and dates into text when the target is a string field.
 */
package kd.bos.entity.rule;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class SetEqutionAction extends BRAction
{
  /**
   * Property classes whose values are formatted when copied into a string target. Matching is by
   * exact class, so a subclass is not included; convertValueType formats only the DateProp and
   * DateTimeProp cases.
   */
  private static Set<Class<?>> formatClz = new HashSet<>();

  private List<Map<String, Object>> expression;
  private boolean onlyEmptyRow;

  static { formatClz.add(DateTimeProp.class);
    formatClz.add(DateProp.class);
    formatClz.add(DecimalProp.class);
  }

  public void setParameter(Map<String, Object> param)
  {
    this.expression = ((List<Map<String, Object>>)param.get("expression"));
    // The onlyEmptyRow key must be present, because a missing value makes the unboxing throw.
    this.onlyEmptyRow = ((Boolean)param.get("onlyEmptyRow")).booleanValue();
  }

  @Override
  public void execute(BRExecuteContext executeContext)
  {
    // Returns early when there are no rows. setEqutionValue reads row 0 for the entity type, so
    // this check keeps that index valid.
    if ((executeContext.getDataEntities() == null) || (executeContext.getDataEntities().isEmpty())) {
      return;
    }
    for (Map<String, Object> parameter : this.expression)
      setEqutionValue(parameter, executeContext);
  }

  /**
   * Skips the pair when source and target are the same field. Both fields must exist in the model,
   * and the target must belong to the entity type of the first row, because writes use that row's
   * indexes. Otherwise a KDBizException with a localized message stops the rule. The source's
   * entity is not checked.
   */
  private void setEqutionValue(Map<String, Object> parameter, BRExecuteContext executeContext)
  {
    IDataModel model = executeContext.getModel();
    String srcPropName = (String)parameter.get("srcField");
    String targetFieldKey = (String)parameter.get("targetField");
    if (StringUtils.equals(srcPropName, targetFieldKey)) {
      return;
    }
    DynamicObjectType entityType = executeContext.getDataEntities().get(0).getDataEntity().getDynamicObjectType();

    IDataEntityProperty targetProp = model.getProperty(targetFieldKey);
    IDataEntityProperty srcProp = model.getProperty(srcPropName);
    if (srcProp == null) {
      throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”的实体上没找到规则引用字段：“%2$s”", "SetEqutionAction_1", "bos-entity-business", new Object[0]), entityType.getDisplayName().toString(), srcPropName));
    }

    if (targetProp == null) {
      throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”的实体上没找到规则引用字段：“%2$s”", "SetEqutionAction_1", "bos-entity-business", new Object[0]), entityType.getDisplayName().toString(), targetFieldKey));
    }

    // The target is cast to DynamicProperty only to get its display name for the message.
    if (!StringUtils.equals(targetProp.getParent().getName(), entityType.getName())) {
      throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”的实体服务规则出错：“%2$s”不是本实体上的字段，不能携带字段值过去。", "SetEqutionAction_0", "bos-entity-business", new Object[0]), entityType.getDisplayName().toString(), ((DynamicProperty)targetProp).getDisplayName().toString()));
    }

    // One RowDataModel is reused for all rows; setRowContext points it at each row before the
    // source and target values are read.
    RowDataModel rowDataModel = new RowDataModel(entityType.getName(), model);
    for (RowDataEntity row : executeContext.getDataEntities()) {
      rowDataModel.setRowContext(row.getDataEntity());
      if (!canTakeValue(rowDataModel, targetProp, getOnlyEmptyRow()))
        continue;
      Object value = rowDataModel.getValue(srcPropName);
      // Both the row index and the parent row index are passed, so a sub-entry row is written
      // under its own parent row.
      model.setValue(targetFieldKey, convertValueType(srcProp, targetProp, value), row.getRowIndex(), row.getParentRowIndex());
    }
  }

  /**
   * Returns true when onlyEmptyRow is off or the target is not an IValidatorHanlder. Otherwise the
   * target's value comparator decides from the current target value. A reference value is first
   * reduced to its primary key, so the comparator sees an id rather than the object.
   */
  private boolean canTakeValue(RowDataModel rowDataModel, IDataEntityProperty targetProp, boolean onlyEmptyRow)
  {
    if (!onlyEmptyRow) return true;
    if (!(targetProp instanceof IValidatorHanlder)) return true;
    Object oldValue = rowDataModel.getValue(targetProp.getName());
    if (oldValue instanceof DynamicObject) {
      oldValue = ((DynamicObject)oldValue).getPkValue();
    }
    return ((IValidatorHanlder)targetProp).getValueComparator().compareValue(oldValue);
  }

  @SimplePropertyAttribute
  public boolean getOnlyEmptyRow() {
    return this.onlyEmptyRow;
  }

  public void setOnlyEmptyRow(boolean onlyEmptyRow) {
    this.onlyEmptyRow = onlyEmptyRow;
  }

  @SimplePropertyAttribute
  public List<Map<String, Object>> getExpression() {
    return this.expression;
  }

  public void setExpression(List<Map<String, Object>> expression) {
    this.expression = expression;
  }

  /**
   * Converts only for String targets; every other target gets the raw value. A BigDecimal becomes
   * plain text, so 1E+3 gives "1000". Date and date-time sources use the current user's format,
   * loaded on each call from the user id in the request context. Anything else, including null,
   * passes through unchanged.
   */
  private Object convertValueType(IDataEntityProperty srcProp, IDataEntityProperty targetProp, Object value)
  {
    if (targetProp.getPropertyType() != String.class) {
      return value;
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal)value).toPlainString();
    }
    if ((value != null) && (isNeedFormat(srcProp))) {
      FormatObject formatObject = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));

      if (srcProp instanceof DateProp) {
        return FormatFactory.get(FormatTypes.Date).getFormat(formatObject).format(value);
      }
      if (srcProp instanceof DateTimeProp)
        return FormatFactory.get(FormatTypes.Time).getFormat(formatObject).format(value);
    }
    return value;
  }

  private boolean isNeedFormat(IDataEntityProperty prop) {
    return formatClz.contains(prop.getClass());
  }

  @Override
  public String toString()
  {
    // Shows the pair list, and prints "null" when it is unset.
    return "" + this.expression;
  }
}
