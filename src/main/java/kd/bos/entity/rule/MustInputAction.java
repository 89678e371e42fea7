/*
 * Base class for form-rule actions that change whether one field must be filled in. It holds the
 * target property name and the set of fields its condition depends on, both read from the rule's
 * parameter map by setParameter. Subclasses call getControls to find the edit controls bound to
 * the property, and isOnlyFromParent to decide whether the rule applies to the whole field or row
 * by row in a grid. When that check throws, they fall back to isOnlyFromHead, and they finish with
 * setDependFieldsFireEvtUp. Control lookup tries a cached binder map first, then a direct view
 * lookup, then a recursive walk of the container tree; the walk also reports the end key of date
 * or time range editors.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BinderMap;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;

public abstract class MustInputAction extends BRAction
{
  /**
   * Resource project name passed to ResManager.loadKDString for the localized tip messages below.
   */
  public static final String BOS_ENTITY_BUSINESS = "bos-entity-business";

  private String propertyName;
  private Set<String> dependenyFields;
  /**
   * Keys of the map returned by isOnlyFromParent. Callers must read KEY_IS_EXPRESSION_ERROR first,
   * because KEY_IS_ONLY_FROM_PARENT is absent from the map when an error is reported.
   */
  protected static final String KEY_IS_ONLY_FROM_PARENT = "isOnlyFromParent";
  protected static final String KEY_IS_EXPRESSION_ERROR = "isExpressionError";

  public String getPropertyName()
  {
    return this.propertyName;
  }

  public void setPropertyName(String propertyName)
  {
    this.propertyName = propertyName;
  }

  public Set<String> getDependenyFields()
  {
    return this.dependenyFields;
  }

  public void setDependenyFields(Set<String> dependenyFields)
  {
    this.dependenyFields = dependenyFields;
  }

  /**
   * Reads "propertyname" and "dependencyFields" from the rule definition, and a missing key leaves
   * the field null. setDependFieldsFireEvtUp and isOnlyFromHead treat a null set as no
   * dependencies, but isOnlyFromParent iterates it directly and fails.
   */
  public void setParameter(Map<String, Object> action)
  {
    this.propertyName = ((String)action.get("propertyname"));
    this.dependenyFields = ((Set<String>)action.get("dependencyFields"));
  }

  /**
   * Looks up the control keyed by the property name. If there is none, it searches the root
   * container with getMapperControl, which can append a range editor's end key to dateRangeField.
   * Returns null when the root is not a Container or nothing matches.
   */
  @Deprecated
  protected Control getControl(IFormView formView, String propertyName, List<String> dateRangeField)
  {
    Control propControl = formView.getControl(propertyName);
    if (propControl != null) {
      return propControl;
    }
    Control rootControl = formView.getRootControl();
    if (rootControl instanceof Container) {
      Set<Container> containerSet = new HashSet<>();
      return getMapperControl((Container)rootControl, propertyName, dateRangeField, containerSet);
    }

    return null;
  }

  /**
   * Collects each FieldEdit whose bound property name equals propertyName. With a binder map, the
   * candidate keys are the map's list for the lower-cased name plus the name itself; for example,
   * "qty" mapped to ["qty_a","qty_b"] checks three keys and keeps only edits bound to "qty".
   * Without a binder map it falls back to getControl, which may return a control that is not a
   * FieldEdit and is the only path that fills dateRangeField.
   */
  protected List<Control> getControls(IFormView formView, String propertyName, List<String> dateRangeField)
  {
    List<Control> controlList = new ArrayList<>(10);
    BinderMap binderMap = getBinderMap(formView, formView.getFormShowParameter().getFormId());
    if (binderMap != null)
    {
      // A HashSet is used so that when the map already lists the property name, adding it below
      // does not check that key twice.
      Set<String> propertyFields = binderMap.getMap() == null ? new HashSet<>(3) : new HashSet<>((Collection<String>)binderMap.getMap().getOrDefault(propertyName.toLowerCase(), new ArrayList<>(3)));

      propertyFields.add(propertyName);
      for (String key : propertyFields) {
        Control control = formView.getControl(key);
        if (control instanceof FieldEdit) {
          if ((((FieldEdit)control).getProperty() != null) && 
            (StringUtils.equals(((FieldEdit)control).getProperty().getName(), propertyName))) {
            controlList.add(control);
          }

        }

      }

    }
    else
    {
      Control target = getControl(formView, propertyName, dateRangeField);
      if (target != null) {
        controlList.add(target);
      }
    }

    return controlList;
  }

  /**
   * Returns null unless the form config declares a binder map. The map is cached in the model's
   * context variables under one key per form id, so FormMetadataCache is read once per model and
   * form. A null result reads as a miss and is fetched again on the next call.
   */
  private BinderMap getBinderMap(IFormView formView, String formId)
  {
    FormConfig config = formView.getFormShowParameter().getFormConfig();
    boolean hasBinderMap = config != null && config.isHasBinderMap();
    if (!hasBinderMap) {
      return null;
    }
    IDataModel model = formView.getModel();

    String key = "MustInputAction_BinderMap_" + formId;
    BinderMap binderMap = (BinderMap)model.getContextVariable(key);
    if (binderMap == null) {
      binderMap = FormMetadataCache.getBinderMap(formId);
      model.putContextVariable(key, binderMap);
    }
    return binderMap;
  }

  /**
   * Depth-first search of the container's items in order, where the first match wins. containerSet
   * records visited containers, so a container reachable twice is searched once and a cycle cannot
   * recurse forever. TimeRangeEdit and DateRangeEdit match on their start key and add their end
   * key to dateRangeField; any other FieldEdit matches on its field key.
   */
  protected Control getMapperControl(Container container, String propertyName, List<String> dateRangeField, Set<Container> containerSet)
  {
    if (containerSet.contains(container))
    {
      return null;
    }
    containerSet.add(container);

    List<Control> controlList = container.getItems();
    for (int i = 0; i < controlList.size(); i++) {
      Control control = controlList.get(i);
      if (control instanceof TimeRangeEdit) {
        if (propertyName.equals(((TimeRangeEdit)control).getStartDateFieldKey())) {
          dateRangeField.add(((TimeRangeEdit)control).getEndDateFieldKey());
          return control;
        }
      } else if (control instanceof DateRangeEdit) {
        if (propertyName.equals(((DateRangeEdit)control).getStartDateFieldKey())) {
          dateRangeField.add(((DateRangeEdit)control).getEndDateFieldKey());
          return control;
        }
      } else if (control instanceof Container) {
        Control returnControl = getMapperControl((Container)control, propertyName, dateRangeField, containerSet);

        if (returnControl != null) {
          return returnControl;
        }
        else if (i == controlList.size() - 1)
          return null;
      }
      else if ((control instanceof FieldEdit) && 
        (propertyName.equals(((FieldEdit)control).getFieldKey())))
      {
        return control;
      }
    }
    return null;
  }

  /**
   * Sets fire-event-up on the FieldEdit of each dependency field, and a field whose control is
   * missing or not a FieldEdit is skipped. Lookup goes through getControl, so a range editor found
   * by its start key also counts.
   */
  protected void setDependFieldsFireEvtUp(IFormView formView)
  {
    if ((getDependenyFields() == null) || (getDependenyFields().size() == 0))
    {
      return;
    }
    for (String dependField : getDependenyFields()) {
      Control control = getControl(formView, dependField, new ArrayList<>());
      if (control instanceof FieldEdit)
        ((FieldEdit)control).setFireEvtUp(true);
    }
  }

  /**
   * Compares each dependency field's parent type with the entity of currentField, and skips fields
   * whose parent is not an EntryType. Entry fields of the current entity's parent are allowed.
   * Entry fields of the current entity itself set the result to not only-from-parent. Any other
   * entry field shows a tip and returns only isExpressionError=true. For example, a sub-entry
   * field that depends on a field of its own sub-entry yields isOnlyFromParent=false.
   */
  protected Map<String, Boolean> isOnlyFromParent(IDataModel model, IFormView formView, Set<String> dependenyFields, String currentField)
  {
    Map<String, Boolean> retMap = new HashMap<>(2);
    IDataEntityProperty currProperty = model.getProperty(currentField);
    IDataEntityType currEntityType = currProperty.getParent();
    boolean isOnlyFromParent = true;
    for (String field : dependenyFields) {
      IDataEntityProperty prop = model.getProperty(field);
      IDataEntityType depEntityType = prop.getParent();
      if (depEntityType instanceof EntryType)
      {
        // A header field's condition may reference no entry field at all.
        if (currEntityType instanceof MainEntityType) {
          formView.showTipNotification(String.format(ResManager.loadKDString("单据头字段%1$s(%2$s)的必录条件表达式仅支持配置单据头字段，请移除非单据头字段。", "SetMustInputAction_0", "bos-entity-business", new Object[0]), currProperty.getDisplayName().toString(), currProperty.getName()));

          retMap.put(KEY_IS_EXPRESSION_ERROR, true);
          return retMap;
        }
        // The entry that holds the current sub-entry is an allowed source and changes nothing.
        if (depEntityType.getName().equals(currEntityType.getParent().getName()))
        {
          continue;
        }
        // A dependency in the same entry means the condition must be applied row by row.
        if (depEntityType.getName().equals(currEntityType.getName()))
        {
          isOnlyFromParent = false;
        }
        else
        {
          // Builds the allowed-entry text for the message: the current entry, prefixed by its
          // parent entry when it is a sub-entry.
          StringBuilder entryName = new StringBuilder(currEntityType.getDisplayName().toString());
          if (currEntityType instanceof SubEntryType)
            entryName.insert(0, String.format("%s、", currEntityType.getParent().getDisplayName().toString()));

          formView.showTipNotification(String.format(ResManager.loadKDString("%1$s的字段%2$s(%3$s)的必录条件表达式仅支持配置单据头、%4$s的字段，请移除其他单据体的字段。", "MustInputAction_0", "bos-entity-business", new Object[0]), currEntityType.getDisplayName().toString(), currProperty.getDisplayName().toString(), currProperty.getName(), entryName));

          retMap.put(KEY_IS_EXPRESSION_ERROR, true);
          return retMap;
        }
      }
    }
    // The flag stays true when no dependency lives in the current field's own entry.
    retMap.put(KEY_IS_ONLY_FROM_PARENT, isOnlyFromParent);
    retMap.put(KEY_IS_EXPRESSION_ERROR, false);
    return retMap;
  }

  /**
   * True when every dependency field belongs to the header.
   */
  protected boolean isOnlyFromHead(IDataModel model, Set<String> dependenyFields)
  {
    // A null set counts as header-only. An unknown field, or one whose parent is not a
    // MainEntityType, returns false.
    if (dependenyFields == null) {
      return true;
    }
    for (String field : dependenyFields) {
      IDataEntityProperty prop = model.getProperty(field);
      if ((prop == null) || (!(prop.getParent() instanceof MainEntityType))) {
        return false;
      }
    }
    return true;
  }
}
