/*
 * Fills organization fields that depend on a given org field with the default org value from the
 * model's IDefValueProvider. execute records whether the run was raised by a field change, which
 * allows overwriting, or by another event, which fills only null values. It then finds every org
 * field whose first relation item names that org field. updateDelegate builds one ChangeData per
 * row, setDelegateOrgValue turns each into (field, value, row, parent row) tuples, and every tuple
 * is written only after all rows are evaluated. Both the field lookup and the update run inside an
 * EntityTracer span when tracing is realtime.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 设置委托组织默认
 *
 */
public class UpdateOrgDelegateAction extends BRAction {
    private final static Log log = LogFactory.getLog(UpdateOrgDelegateAction.class);
    private final static String BOS_ENTITY_BUSINESS = "bos-entity-business";
    /**
     * Compared against the number of each org field's first relation item to find dependent
     * fields.
     */
    private String orgField;
    /**
     * Instance state reset on every execute and read by isOverrideVal during that run.
     */
    private boolean overrideVal = false;

    public void setParameter(Map<String, Object> param) {
        // A missing key leaves any earlier value in place.
        if(param.get("orgField") != null) {
            this.orgField = (String) param.get("orgField");
        }
    }

    @Override
    public void execute(BRExecuteContext executeContext) {
        // Existing values are overwritten only in a FieldChanged run; other raises fill empty ones.
        this.overrideVal = executeContext._raiseEventTypeFlag == RaiseEventType.FieldChanged;
        if(StringUtils.isEmpty(this.orgField)) {
            log.info("orgField is null");
            return;
        }
        if( executeContext.getDataEntities() == null || executeContext.getDataEntities().isEmpty())
            return;
        // The lookup scans every field of the main entity type.
        List<OrgProp> delegateOrgs = getDelegateOrgsWithSpan(executeContext.getModel().getDataEntityType(), this.orgField);
        if(delegateOrgs == null || delegateOrgs.isEmpty()) {
            return;
        }
        updateDelegateWithSpan(executeContext, delegateOrgs);
    }

    private void updateDelegateWithSpan(BRExecuteContext executeContext, List<OrgProp> delegateOrgs) {
        // Without realtime tracing, the work runs directly with no span.
        if(!EntityTracer.isRealtime()) {
            updateDelegate(executeContext, delegateOrgs);
            return;
        }
        // Try-with-resources closes the span even when the update throws.
        try(EntityTraceSpan entityTraceSpan = EntityTracer.create(this.getClass().getSimpleName(), "updateDelegate", EntityTraceHint.getHintDisLinkAPM())) {
            updateDelegate(executeContext, delegateOrgs);
        }
    }

    private void updateDelegate(BRExecuteContext executeContext, List<OrgProp> delegateOrgs) {
        IDataModel model = executeContext.getModel();
        IDataEntityProperty srcProp = model.getDataEntityType().getAllFields().get(this.orgField);
        if(srcProp == null)
            return;
        // A value of -1 means no filtering by parent row.
        int currentParentRowIndex = -1;
        // When the source field sits in a sub-entry, only rows under the parent entry's current
        // row are processed.
        if(srcProp.getParent() instanceof SubEntryType) {
            currentParentRowIndex = model.getEntryCurrentRowIndex(srcProp.getParent().getParent().getName());
        }
        List<RowDataEntity> dataEntities = executeContext.getDataEntities();
        ChangeData[] changeDatas = new ChangeData[dataEntities.size()];
        for(int i = 0; i < dataEntities.size(); i++) {
            RowDataEntity rowDataEntity = dataEntities.get(i);
            // Old and new values are null; the ChangeData only carries the row index and entity to
            // the default-value provider.
            changeDatas[i] = new ChangeData(rowDataEntity.getRowIndex(), rowDataEntity.getDataEntity(), null, null);
        }
        List<FourTuple> valueList = new ArrayList<>(32);
        List<FourTuple> tempList;
        for (ChangeData changeData : changeDatas) {
            if(currentParentRowIndex >= 0 && currentParentRowIndex != changeData.getParentRowIndex()) {
                continue;
            }
            tempList = setDelegateOrgValue(delegateOrgs, model, srcProp, changeData);
            if(!CollectionUtils.isEmpty(tempList)) {
                valueList.addAll(tempList);
            }
        }
        // Writes are held back until every row has been evaluated, so the isOverrideVal checks
        // read values from before this action changed anything.
        if(!CollectionUtils.isEmpty(valueList)) {
            RuleContainer<FormRuleExecuteContext> ruleContainer = model.getService(RuleContainer.class);
            ruleContainer.setMaxTaskCount( valueList.size() );
            for(FourTuple tuple : valueList) {
                model.setValue((String)tuple.item1, tuple.item2, (Integer)tuple.item3, (Integer)tuple.item4);
            }
        }
    }

    /**
     * The delegate field's level and the source field's level select the case: both in sub-entries
     * or both in entries writes the changed row; delegate in a sub-entry with the source in an
     * entry, or delegate in an entry with the source in the header, writes every row of the
     * delegate's entry; both in the header writes the header field. Any other pairing adds
     * nothing.
     */
    private List<FourTuple> setDelegateOrgValue(List<OrgProp> delegateOrgs, IDataModel model, IDataEntityProperty srcProp, ChangeData changeData) {
        IDefValueProvider defValueProvider = model.getService(IDefValueProvider.class);
        if(defValueProvider == null) {
            return null;
        }
        List<FourTuple> valueList = new ArrayList<>(32);
        OrgProp delegateOrg;
        for(int i = 0; i < delegateOrgs.size(); i++) {
            delegateOrg = delegateOrgs.get(i);
            if(delegateOrg.getParent() instanceof SubEntryType && srcProp.getParent() instanceof SubEntryType) {
                if(this.isOverrideVal(model, delegateOrg.getName(), changeData.getRowIndex(), changeData.getParentRowIndex())) {
                    Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                    if(defOrgValue != null) {
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, changeData.getRowIndex(), changeData.getParentRowIndex()));
                    }
                }
            } else if(delegateOrg.getParent() instanceof SubEntryType && srcProp.getParent() instanceof EntryType) {
                // The default is fetched once, on the first row that may be written, and reused
                // for the remaining rows.
                int count = model.getEntryRowCount(delegateOrg.getParent().getName());
                Object defOrgValue = null;
                for(int index = 0; index < count; index++) {
                    if(this.isOverrideVal(model, delegateOrg.getName(), index, changeData.getParentRowIndex())) {
                        if(defOrgValue == null) {
                            defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                            // A null default stops the loop, since no row could receive a value.
                            if(defOrgValue == null) {
                                break;
                            }
                        }
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, index, changeData.getParentRowIndex()));
                    }
                }
            } else if(delegateOrg.getParent() instanceof EntryType && srcProp.getParent() instanceof EntryType) {
                if(this.isOverrideVal(model, delegateOrg.getName(), changeData.getRowIndex(), changeData.getParentRowIndex())) {
                    Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                    if(defOrgValue != null) {
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, changeData.getRowIndex(), changeData.getParentRowIndex()));
                    }
                }
            } else if(delegateOrg.getParent() instanceof EntryType && srcProp.getParent() instanceof EntityType) {
                Object defOrgValue = null;
                // Every entry row of the delegate field is considered, because a header-level
                // source affects them all.
                int count = model.getEntryRowCount(delegateOrg.getParent().getName());
                for(int index = 0; index < count; index++) {
                    if(this.isOverrideVal(model, delegateOrg.getName(), index, changeData.getParentRowIndex())) {
                        if(defOrgValue == null) {
                            defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                            if(defOrgValue == null) {
                                break;
                            }
                        }
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, index, changeData.getParentRowIndex()));
                    }
                }
            } else if(delegateOrg.getParent() instanceof EntityType && srcProp.getParent() instanceof EntityType) {
                // Index -1 with parent -1 addresses the header value.
                if(this.isOverrideVal(model, delegateOrg.getName(), -1, -1)) {
                    Object defOrgValue = defValueProvider.getOrgDefValue(model, delegateOrg, changeData);
                    if(defOrgValue != null) {
                        valueList.add(new FourTuple(delegateOrg.getName(), defOrgValue, -1, -1));
                    }
                }
            }
        }
        return valueList;
    }

    private List<OrgProp> getDelegateOrgsWithSpan(MainEntityType dataEntityType, String orgName) {
        if(!EntityTracer.isRealtime()) {
            return getDelegateOrgs(dataEntityType, orgName);
        }
        try(EntityTraceSpan span = EntityTracer.create(this.getClass().getSimpleName(), "getDelegateOrgs", EntityTraceHint.getHintDisLinkAPM())) {
            return getDelegateOrgs(dataEntityType, orgName);
        }
    }

    /**
     * Returns an empty list, never null, when nothing matches.
     */
    private List<OrgProp> getDelegateOrgs(MainEntityType dataEntityType, String orgName) {
        List<OrgProp> delegateOrgs = new ArrayList<>(4);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for(Map.Entry<String, IDataEntityProperty> propMap : allFields.entrySet()) {
            IDataEntityProperty prop = propMap.getValue();
            if(prop instanceof OrgProp) {
                List<OrgRelationItem> orgRelation = ((OrgProp) prop).getOrgRelation();
                if(orgRelation == null || orgRelation.isEmpty()) {
                    continue;
                }
                // Only the first relation item is checked; org fields with further items match on
                // that one alone.
                OrgRelationItemOrg org = orgRelation.get(0).getOrg();
                if(orgName.equals(org.getNumber())) {
                    delegateOrgs.add((OrgProp)prop);
                }
            }
        }
        return delegateOrgs;
    }

    /**
     * True when this run may overwrite, or when the field is empty; for example, a
     * non-FieldChanged run with an existing value returns false and leaves that value in place.
     */
    private boolean isOverrideVal(IDataModel model, String propName, int index, int parentRowIndex) {
        Object value = model.getValue(propName, index, parentRowIndex);
        return this.overrideVal || value == null;
    }
}
