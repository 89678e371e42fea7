/*
 * Copies a property of a referenced basedata record, named by a source path such as
 * "field.property", into a target field on the same entity for each row in the execution context.
 * Each map in the expression list is one source/target pair, and execute handles the pairs in list
 * order. A single basedata source is read per row through a RowDataModel that is re-pointed at
 * each row. When the target is a plain basedata field, keys are gathered first and loaded in one
 * cache call. A multi-basedata source joins the chosen property of every selected record into one
 * text value.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TakeBasePropertyAction extends BRAction {

	private List<Map<String, Object>> expression;

	private boolean onlyEmptyRow;

	public void setParameter(Map<String, Object> param) {
		// Each map is read for "srcField" and "targetField" keys; the cast is unchecked, so a
		// wrong element type fails only when a pair is processed.
		this.expression = (List<Map<String, Object>>) param.get("expression");
		// The key must be present, because unboxing a null Boolean throws NullPointerException.
		this.onlyEmptyRow = (boolean) param.get("onlyEmptyRow");
	}

	@SimplePropertyAttribute
	public boolean getOnlyEmptyRow(){
		return this.onlyEmptyRow;
	}

	public void setOnlyEmptyRow(boolean onlyEmptyRow){
		this.onlyEmptyRow = onlyEmptyRow;
	}

	@SimplePropertyAttribute
	public List<Map<String, Object>> getExpression() {
		return expression;
	}

	public void setExpression(List<Map<String, Object>> expression) {
		this.expression = expression;
	}

	public void execute(BRExecuteContext executeContext) {
		// Returning here also guards the get(0) in takeBaseRefPropValue, which takes the entity
		// type from the first row.
		if (executeContext.getDataEntities() == null || executeContext.getDataEntities().isEmpty())
			return;
		for (Map<String, Object> e : expression) {
			takeBaseRefPropValue(e, executeContext);
		}
	}

	/**
	 * 携带基础资料字段属性值
	 * 
	 * @param parameter
	 * @param executeContext
	 */
	private void takeBaseRefPropValue(Map<String, Object> parameter, BRExecuteContext executeContext) {
		IDataModel model = executeContext.getModel();
		String srcFullPropName = (String) parameter.get("srcField");
		// For example, "material.name" gives source field "material" and referenced property
		// "name"; any segment after the second is ignored here.
		String[] parts = srcFullPropName.split("\\.");
		if (parts.length < 2){
			return;
		}
		String srcPropName = parts[0];
		String srcRefProName = parts[1];
		IDataEntityProperty srcProp = model.getProperty(srcPropName);
		if (srcProp == null){
			return;
		}
		String targetFieldKey = (String) parameter.get("targetField");
		// All rows are taken to share the first row's entity type.
		DynamicObjectType entityType = executeContext.getDataEntities().get(0).getDataEntity().getDynamicObjectType();
		IDataEntityProperty targetProp = model.getProperty(targetFieldKey);
		if (targetProp == null) {
			return;
		}
		// 只能携带到本实体上的字段
		if (!StringUtils.equals(targetProp.getParent().getName(), entityType.getName())) {
			throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”的实体服务规则出错：“%2$s”不是本实体上的字段，不能携带基础资料属性值过去。", "TakeBasePropertyAction_0", "bos-entity-business", new Object[0]), entityType.getDisplayName().toString(), ((DynamicProperty) targetProp).getDisplayName().toString()));
		}
		if (srcProp instanceof BasedataProp) {
			IDataEntityProperty srcRefPro = ((BasedataProp) srcProp).getComplexType().getProperties().get(srcRefProName);
			// When the referenced property is itself multi-basedata, the path is cut to its first
			// two segments, so "a.b.c" becomes "a.b".
			if (srcRefPro instanceof MulBasedataProp) {
				srcFullPropName = srcPropName + "." + srcRefProName;
			}
			RowDataModel rowDataModel = new RowDataModel(entityType.getName(), model);
			// Item-class and flex fields are excluded from the batch path and are written row by
			// row below.
			if(targetProp instanceof BasedataProp && !(targetProp instanceof ItemClassProp) && !(targetProp instanceof FlexProp)){
                //能批量查询的一次性携带
                batchSetBDFldValue(rowDataModel, srcFullPropName, (BasedataProp)targetProp, executeContext);
            } else {
                for (RowDataEntity row : executeContext.getDataEntities()) {
                    rowDataModel.setRowContext(row.getDataEntity());
                    if (!canTakeValue(rowDataModel, targetProp, getOnlyEmptyRow()))
                        continue;
					Object value = rowDataModel.getValue(srcFullPropName);
                    // Records are written by primary key so the model resolves the target
                    // reference itself.
                    if (value instanceof DynamicObject){
						model.setValue(targetFieldKey, ((DynamicObject) value).getPkValue(), row.getRowIndex(), row.getParentRowIndex());
					} else {
						model.setValue(targetFieldKey, value, row.getRowIndex(), row.getParentRowIndex());
					}
                }
            }
		} else if (srcProp instanceof MulBasedataProp) {
			// This RowDataModel is scoped to the entity that owns the multi-basedata field, not
			// the first row's type.
			RowDataModel rowDataModel = new RowDataModel(srcProp.getParent().getName(), model);
			List<Object> array = new ArrayList<>();
			for (RowDataEntity row : executeContext.getDataEntities()) {
				rowDataModel.setRowContext(row.getDataEntity());
				if (!canTakeValue(rowDataModel, targetProp, getOnlyEmptyRow()))
					continue;
				DynamicObjectCollection proValue = (DynamicObjectCollection) srcProp.getValueFast(row.getDataEntity());
				int rowIndex = row.getRowIndex();
				// An empty selection clears the target with an empty string.
				if (proValue.isEmpty()) {
					model.setValue(targetFieldKey, "", rowIndex, row.getParentRowIndex());
					continue;
				}
				// The list is reused across rows and must be cleared so values from the previous
				// row don't leak in.
				array.clear();
				// The first basedata property of the link-row type points at the selected record;
				// without one, the loop adds nothing.
				IDataEntityProperty datapro = getBaseDataProp(proValue);
				for (DynamicObject dynamicObject : proValue) {
					if(datapro == null)
						continue;
					DynamicObject basedataObj = (DynamicObject) datapro.getValueFast(dynamicObject);
					BasedataEntityType basedataDT = (BasedataEntityType) ((BasedataProp) datapro).getComplexType();
					final IDataEntityProperty sdatapro = basedataDT.findProperty(srcRefProName);
					array.add(sdatapro.getValueFast(basedataObj));
				}
				// List.toString wraps items in brackets with ", " between them, so [red, blue]
				// becomes "red, blue".
				int startIndexOf = array.toString().indexOf('[');
				int endIndexOf = array.toString().lastIndexOf(']');
				Object value = array.toString().substring(startIndexOf + 1, endIndexOf);
				model.setValue(targetFieldKey, value, rowIndex, row.getParentRowIndex());
			}
		}
	}

	/**
	 * Works in two passes: rows whose key passes the target's comparator are written at once, and
	 * the rest are loaded together and then written.
	 */
	private void batchSetBDFldValue(
			RowDataModel rowDataModel,
			String srcFullPropName,
			BasedataProp targetProp,
			BRExecuteContext executeContext) {
		IDataModel model = executeContext.getModel();
		RefEntityType targetBDType = (RefEntityType) targetProp.getComplexType();
		Map<RowDataEntity, Object> rowAndPkValue = new HashMap<>();
		for (RowDataEntity row : executeContext.getDataEntities()) {
			rowDataModel.setRowContext(row.getDataEntity());
			if (!canTakeValue(rowDataModel, targetProp, getOnlyEmptyRow()))
				continue;
			final Object value = rowDataModel.getValue(srcFullPropName);
			Object pkValue = null;
			if (value instanceof DynamicObject){
				pkValue = ((DynamicObject) value).getPkValue();
			} else {
				pkValue = value;
			}
			if(targetProp.getValueComparator().compareValue(pkValue)){
				model.setValue(targetProp.getName(), pkValue, row.getRowIndex(), row.getParentRowIndex());
			}else{
				// The key is converted to the target type's key type so the loaded map can be
				// looked up by it.
				rowAndPkValue.put(row, targetProp.convertPKValueType(targetBDType, pkValue));
			}
		}
		if(rowAndPkValue.isEmpty()) return;
		// One cache load serves every pending row instead of a query per row.
		Map<Object, DynamicObject> bdObjs = BusinessDataServiceHelper.loadFromCache(rowAndPkValue.values().toArray(), targetBDType);
		for(Map.Entry<RowDataEntity, Object> rowItem :rowAndPkValue.entrySet()){
			RowDataEntity row = rowItem.getKey();
			DynamicObject bdObj = bdObjs.get(rowItem.getValue());
			// When no record comes back for a key, the raw key is written instead.
			model.setValue(targetProp.getName(), bdObj != null ? bdObj : rowItem.getValue(),
					row.getRowIndex(), row.getParentRowIndex());
		}
	}

	/**
	 * Returns the first BasedataProp in the type's property order, or null when there is none.
	 */
	private IDataEntityProperty getBaseDataProp(DynamicObjectCollection mulObjs) {
		IDataEntityProperty basedataProp = null;
		for (IDataEntityProperty prop : mulObjs.getDynamicObjectType().getProperties()) {
			if (prop instanceof BasedataProp) {
				basedataProp = prop;
				break;
			}
		}
		return basedataProp;
	}

	/**
	 * With onlyEmptyRow off, or a target that has no value comparator, every row may be written;
	 * otherwise the row's current target value, reduced to its key, is passed to the comparator.
	 */
	private boolean canTakeValue(RowDataModel rowDataModel, IDataEntityProperty targetProp, boolean onlyEmptyRow) {
		if (!onlyEmptyRow) {
			return true;
		}
		if (!(targetProp instanceof IValidatorHanlder)) {
			return true;
		}
		Object oldValue = rowDataModel.getValue(targetProp.getName());
		if (oldValue instanceof DynamicObject) {
			oldValue = ((DynamicObject) oldValue).getPkValue();
		}
		return ((IValidatorHanlder) targetProp).getValueComparator().compareValue(oldValue);
	}

	public String toString() {
		return "" + expression;
	}
}
