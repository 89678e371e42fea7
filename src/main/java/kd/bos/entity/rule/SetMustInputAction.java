/*
 * Form rule action that makes the configured field mandatory; it acts only when given a
 * FormRuleExecuteContext. getControls finds the field's edit controls, and when the field starts a
 * date or time range, the end property copies the start property's must-input flag and condition.
 * Each FieldEdit is then marked mandatory either row by row in the grid or as a whole, depending
 * on isOnlyFromParent, and an expression error skips that control. Dependency fields are switched
 * to fire events up at the end, even when no property name is set.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SetMustInputAction extends MustInputAction
{
  private static Log log = LogFactory.getLog(SetMustInputAction.class);

  @Override
  public void execute(BRExecuteContext executeContext)
  {
    if (executeContext instanceof FormRuleExecuteContext) {
      FormRuleExecuteContext formRuleExecuteContext = (FormRuleExecuteContext)executeContext;

      IFormView formView = formRuleExecuteContext.getView();
      if (StringUtils.isNotBlank(getPropertyName())) {
        List<String> dateRangeField = new ArrayList<>();
        List<Control> controls = getControls(formView, getPropertyName(), dateRangeField);
        // Only the first end key is used. It is present only when the control was found by the
        // container walk, not by the binder map.
        if (dateRangeField.size() != 0) {
          IDataEntityProperty endDateProp = formView.getModel().getProperty(dateRangeField.get(0));

          if ((endDateProp instanceof TimeProp) || (endDateProp instanceof DateTimeProp)) {
            FieldProp fieldProp = (FieldProp)formView.getModel().getProperty(getPropertyName());
            ((FieldProp)endDateProp).setMustInput(fieldProp.isMustInput());
            ((FieldProp)endDateProp).setMustInputCondition(fieldProp.getMustInputCondition());
            log.info("时间范围或者日期范围" + getPropertyName() + "属性名：" + endDateProp.getName() + " 的必录为 :" + fieldProp.isMustInput() + "必录条件为：" + ((FieldProp)endDateProp).getMustInputCondition());
          }
        }
        for (Control control : controls) {
          if (control instanceof FieldEdit) {
            IDataModel model = executeContext.getModel();
            FieldEdit fieldEdit = (FieldEdit)control;
            try
            {
              // The check runs again for each control, so an invalid expression shows its tip once
              // per control.
              Map<String, Boolean> map = isOnlyFromParent(model, formView, getDependenyFields(), getPropertyName());

              if (map.get(KEY_IS_EXPRESSION_ERROR)) {
                continue;
              }

              if (!map.get(KEY_IS_ONLY_FROM_PARENT)) {
                // Passes each rule row's index to the edit before setting the grid flag, one row
                // at a time.
                for (RowDataEntity rowDataEntity : formRuleExecuteContext.getDataEntities()) {
                  int rowIndex = rowDataEntity.getRowIndex();
                  fieldEdit.setGridMustInputIndex(rowIndex);
                  fieldEdit.setGridMustInput(true);
                  fieldEdit.setMustInput(true);
                }

              }
              else
              {
                fieldEdit.setMustInput(true);
              }
            }
            catch (Exception e)
            {
              // If the check throws, for example because the dependency set is null, the field is
              // made mandatory only when every dependency is on the header.
              if (isOnlyFromHead(model, getDependenyFields()))
                fieldEdit.setMustInput(true);
            }
          }
        }
      }
      setDependFieldsFireEvtUp(formView);
    }
  }
}
