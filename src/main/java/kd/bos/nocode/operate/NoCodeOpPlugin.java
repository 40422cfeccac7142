/*
 * Keeps no-code form data in step with other forms while a save or delete transaction is starting.
 * For a single saved record, each reference-table entry is written as a record of the referenced
 * form, and the paired reference field is set to the resulting ids. For a delete, the records that
 * reference-table fields not marked source form "2" point to are deleted. Association field pairs
 * from AssociationServiceHelper are then checked, and target records that point back are set or
 * cleared and updated. Entities that fail a check are dropped from the operation's entity list,
 * and a failed limit cancels the whole operation.
 */
package kd.bos.nocode.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.nocode.ext.property.NoCodeBillNoProp;
import kd.bos.nocode.ext.property.NoCodeCreateDateProp;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeModifyDateProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.nocode.utils.BlackFormUtil;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 云零代码平台操作插件.
 *
 */
public class NoCodeOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 资源包名.
     */
    private static final String BOS_NOCODE_OPPLUGIN = "bos-nocode-opplugin";

    /**
     * 事务开始前插件.
     *
     * @param e 事务开始参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Exceptions from any step reach the catch below and are rethrown unchanged, so they
        // propagate to the caller as they were raised.
        try {
            //单条保存，根据规则更新所有引单数据
            if( e.getDataEntities().length ==1 && e.getOperationKey().equals("save") ){
                // Reference-table entries are written out only when exactly one entity is saved; a
                // save of several entities skips this step and goes straight to association
                // handling.
                saveRefBillData(e.getDataEntities()[0]);
            }else if(e.getDataEntities().length >= 1 && e.getOperationKey().equals("delete")){
                // Any delete with at least one entity removes the records its reference-table
                // fields point to, before association fields are cleared below.
                delRefBillData(e);
            }
            //修改数据时，根据源字段值替换目标字段值
            if (e.getDataEntities().length >= 1
                && (e.getOperationKey().equals("delete") || e.getOperationKey().equals("save"))) {
                // Runs after the reference step, so for a save the source reference fields already
                // hold the ids that saveRefBillData set on the entity.
                updateAssociatedForm(e);
            }
        } catch (Exception exc) {
            throw exc;
        }

    }

    /**
     * @param e 事务执行完成后参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Adds nothing beyond the base class behaviour.
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * Gathers, across all deleted entities, the ids held in each reference field paired with a
     * reference-table field, grouped by referenced form id, then deletes those records form by
     * form. For example, two entities pointing at records 11 and 12 of one form give one delete
     * call with both ids.
     */
    private void delRefBillData(BeginOperationTransactionArgs e) {
        // The type of the first entity is used for the whole batch, so every entity is treated as
        // a record of that form.
        DynamicObjectType dt = e.getDataEntities()[0].getDynamicObjectType();
        Map<String,Set<Long>> formPkMap = new HashMap<>(16);
        List<Object> sourcePks = new ArrayList<>(10);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            sourcePks.add(dataEntity.getPkValue());
        }
        if(sourcePks.isEmpty()){
            return;
        }

        //收集引单明细所引用的目标单据数据并删除
        MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(dt.getName());
        // Stored copies are loaded by primary key with the main entity type, so the reference
        // values read below are the persisted ones.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(sourcePks.toArray(), sourceEntityType);
        for (DynamicObject obj : dynamicObjects) {

            DynamicObjectType fullDt = obj.getDynamicObjectType();
            DataEntityPropertyCollection properties = fullDt.getProperties();
            for (IDataEntityProperty property : properties) {
                // Reset for every property, so the form id always comes from the reference field
                // paired with the current table.
                String billEntityId = "";
                if (!(property instanceof NoCodeRefBillTableProp)) {
                    continue;
                }
                NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp) property;
                // Tables whose source form is "2" are skipped, and the records they point to are
                // left in place.
                if ("2".equals(prop.getSourceForm())) {
                    continue;
                }
                String refBillKey = prop.getRefBillKey();
                // refBillKey names the reference field that holds the ids: a single-select field
                // yields one record, a multi-select field yields a comma-separated id string, and
                // any other kind is ignored.
                DynamicProperty dp = fullDt.getProperty(refBillKey);
                if(dp instanceof NoCodeRefBillProp){

                    if (StringUtils.isBlank(billEntityId)) {
                        billEntityId = ((NoCodeRefBillProp) dp).getBillEntityId();
                    }
                    DynamicObject dy = obj.getDynamicObject(refBillKey);
                    if (dy == null) {
                        continue;
                    }
                    // The id is parsed from the referenced record's primary key text and added to
                    // the set for its form, so an id reached twice is deleted once.
                    formPkMap.computeIfAbsent(billEntityId, k -> new HashSet<>()).add(Long.parseLong(dy.getPkValue().toString()));

                }else if(dp instanceof NoCodeMulRefBillProp){
                    if (StringUtils.isBlank(billEntityId)) {
                        billEntityId = ((NoCodeMulRefBillProp) dp).getBillEntityId();
                    }
                    String str = obj.getString(refBillKey);
                    if (StringUtils.isBlank(str)) {
                        continue;
                    }
                    // A value such as "11,12" adds 11 and 12; a part that is not a number makes
                    // parseLong throw and stops the delete.
                    String [] pkArray = str.split(",");
                    for (int i = 0; i < pkArray.length; i++) {
                        formPkMap.computeIfAbsent(billEntityId, k -> new HashSet<>()).add(Long.parseLong(pkArray[i]));
                    }
                }

            }
        }

        // Forms with a blank id or an empty id set are skipped; every other form gets one delete
        // call with all of its collected ids.
        for (Map.Entry<String, Set<Long>> entry : formPkMap.entrySet()) {
            String billEntityId = entry.getKey();
            Set<Long> pks = entry.getValue();
            if (StringUtils.isNotBlank(billEntityId) && !pks.isEmpty()) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntityId);
                DeleteServiceHelper.delete(entityType, pks.toArray(new Object[0]));
            }
        }
    }

    /**
     * For each reference-table field of the saved entity, turns the table rows into records of the
     * referenced form, saves them when the target is a subform or not a cosmic form, and writes
     * the row ids back into the paired reference field. For a subform, records that were linked
     * before but are no longer among the rows are deleted first.
     */
    private void saveRefBillData(DynamicObject dataEntity) {
        DynamicObjectType dt = dataEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = dt.getProperties();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof NoCodeRefBillTableProp)) {
                continue;
            }
            NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp) property;
            //若参照主表单，则引单明细不需要生成新数据
            if("1".equals(prop.getCustomProperty("showType"))){
                continue;
            }

            //子表需保存的数据
            DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection(prop);

            String fieldKey = prop.getRefBillKey();
            DynamicProperty dp = dt.getProperty(fieldKey);
            // The paired field must implement INoCodeRefBillProp; any other kind makes this cast
            // throw.
            INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) dp;

            //存储到另外一个表单
            String billEntityId = refBillProp.getBillEntityId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntityId);
            //若为子表单
            if ("1".equals(prop.getSourceForm())) {
                //找出旧数据、若旧数据存在但是新数据中不存在则删除旧数据
                List<Long> oldIds = new ArrayList<>(10);

                Object currentBillPk = dataEntity.getPkValue();
                // Old ids are read only when the entity has a primary key and a record with it is
                // already stored, so a new entity has no old links to remove.
                if (StringUtils.isNotBlank(currentBillPk) && QueryServiceHelper.exists(dt.getName(), currentBillPk)) {
                    DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(currentBillPk, dt);
                    if (refBillProp.isMultiSelect()) {
                        String value = dp.getValue(oldDataEntity) == null ? null: dp.getValue(oldDataEntity).toString();
                        if(value == null || StringUtils.isBlank(value)){

                        }else {
                            // The stored multi-select value is a comma-separated id list, so "5,6"
                            // gives old ids 5 and 6; a null or blank value leaves the list empty.
                            String [] pkArray = value.split(",");
                            for (int i = 0; i < pkArray.length; i++) {
                                oldIds.add(Long.valueOf(pkArray[i]));
                            }
                        }
                    } else {
                        DynamicObject oldObj = dp.getValue(oldDataEntity) == null ? null :(DynamicObject) dp.getValue(oldDataEntity);
                        if (oldObj != null) {
                            // A single-select value contributes the id of the referenced record,
                            // when there is one.
                            oldIds.add(Long.valueOf(oldObj.getPkValue().toString()));
                        }
                    }
                }
                if (!cols.isEmpty()) {
                    for (DynamicObject dobj : cols) {
                        Long pk = Long.valueOf(dobj.getPkValue().toString());
                        // Rows with id 0 are new rows and cannot match an old id.
                        if (pk == 0L) {
                            continue;
                        }
                        if (oldIds.contains(pk)) {
                            // pk is a Long, so this removes that object and not the element at an
                            // index. Whatever stays in oldIds was linked before but is missing
                            // now: with old ids 5 and 6 and rows 6 and 0, record 5 is deleted.
                            oldIds.remove(pk);
                        }
                    }
                }
                if (!oldIds.isEmpty()) {
                    DeleteServiceHelper.delete(entityType, oldIds.toArray(new Object[0]));
                }
            }
            //判断子表是否为空
            if(cols.isEmpty()){
                // With no rows the reference field is cleared and nothing is saved for this table;
                // for a subform the old records were already deleted above.
                dp.setDTValueFast(dataEntity, null);
                continue;
            }
            DynamicObjectType entryType = cols.getDynamicObjectType();
            //子表保存的pk值
            List<Object> pks = new ArrayList<>();
            //最终保存数据
            List<DynamicObject> objects = new ArrayList<>();
            //找出目标单据绑定的实体数据
            Map<Long, DynamicObject> datas = loadData(cols, entityType);
            // Set while copying rows when the target form has a bill number field; a non-blank
            // value triggers number generation below.
            String billNoKey = "";

            String creatorName = "";
            String creatorTime = "";
            String modifyName = "";
            String modifyTime = "";
            // Finds the target form's creator, creation date, modifier and modify date fields by
            // property kind. A kind that is not present leaves its name blank so that field is not
            // set, and when a kind occurs twice the later property wins.
            for (IDataEntityProperty tempProp : entityType.getProperties()) {
                if(tempProp instanceof NoCodeCreatorProp){
                    creatorName = tempProp.getName();
                }
                if(tempProp instanceof NoCodeCreateDateProp){
                    creatorTime = tempProp.getName();
                }
                if(tempProp instanceof NoCodeModifierProp){
                    modifyName = tempProp.getName();
                }
                if(tempProp instanceof NoCodeModifyDateProp){
                    modifyTime = tempProp.getName();
                }
            }

            for (DynamicObject dobj : cols) {
                long pk = 0L;

                // A row keeps its own non-zero id; a new row gets a fresh id only when its record
                // will be saved, and otherwise 0 is recorded for it.
                if(Long.parseLong(dobj.getPkValue().toString()) != 0L){
                    pk = Long.parseLong(dobj.getPkValue().toString());
                }else{
                    if("1".equals(prop.getSourceForm()) || !BlackFormUtil.isCosmicForm(billEntityId)){
                        pk = ID.genLongId();
                    }
                }
                // Every row adds an id in row order, so the joined value below follows the table
                // order.
                pks.add(pk);
                //黑盒、子表单才保存数据，其他则跳过
                if("1".equals(prop.getSourceForm()) || !BlackFormUtil.isCosmicForm(billEntityId)){

                    // A row whose id matches a loaded record updates that record; otherwise a new
                    // record gets the creator, the creation time and the chosen id.
                    DynamicObject obj = datas.get(pk);
                    if (obj == null) {
                        obj = new DynamicObject(entityType);

                        if(StringUtils.isNotBlank(creatorName)){
                            obj.set(creatorName, RequestContext.get().getCurrUserId());
                        }

                        if(StringUtils.isNotBlank(creatorTime)){
                            obj.set(creatorTime, DateTimeUtils.getNow());
                        }

                        obj.set("id", pk);
                    }

                    // Copies each row field to the target record, skipping the primary key and the
                    // integer seq field.
                    for (IDataEntityProperty entryProp : entryType.getProperties()) {

                        if (entryProp instanceof PKFieldProp) {
                            continue;
                        }
                        if (entryProp instanceof IntegerProp && "seq".equals(entryProp.getName())) {
                            continue;
                        }
                        String key = entryProp.getName();
                        // The target field name is the row field name up to its last underscore,
                        // so "text1_col2" maps to "text1"; a name with no underscore makes
                        // substring throw.
                        String refTableKey = key.substring(0, key.lastIndexOf("_"));
                        //处理时间段组件的字段名称
                        if(entryProp instanceof NoCodeDateTimeProp && (key.endsWith("_startdate")||key.endsWith("_enddate"))){
                            // For a date range part, the exact key is used when the target has it;
                            // otherwise one more segment is dropped and the suffix kept, so
                            // "date1_col2_startdate" becomes "date1_col2" and then
                            // "date1_startdate".
                            if(entityType.getProperty(key) != null){
                                refTableKey = key;
                            }else {
                                refTableKey = refTableKey.substring(0,refTableKey.lastIndexOf("_")) + key.substring(key.lastIndexOf("_"));
                            }
                        }

                        Object val = dobj.get(entryProp.getName());

                        //子表类型为单据编号，需要重新生成
                        if (entryProp instanceof NoCodeBillNoProp) {
                            // Remembers the target's bill number field; the copied value may be
                            // blank, and it is filled by the code rule below.
                            billNoKey = refTableKey;
                        }

                        // A row field with no counterpart on the target form raises a business
                        // error that names the table and the field and asks for the form to be
                        // republished, which stops the whole save.
                        if (entityType.getProperty(refTableKey) == null) {
                            String message = entryType.getDisplayName().toString()  + ResManager.loadKDString("表格的", "NoCodeOpPlugin_0", BOS_NOCODE_OPPLUGIN)
                                + entryType.getProperty(key).getDisplayName().toString() + ResManager.loadKDString("字段已被删除，请重新发布当前表单", "NoCodeOpPlugin_1", BOS_NOCODE_OPPLUGIN);
                            throw new KDBizException(message);
                        }
                        obj.set(refTableKey, val);
                    }

                    // Modifier and modify time are set on both new and existing records.
                    if (StringUtils.isNotBlank(modifyName)) {
                        obj.set(modifyName, RequestContext.get().getCurrUserId());
                    }
                    if (StringUtils.isNotBlank(modifyTime)){
                        obj.set(modifyTime, DateTimeUtils.getNow());
                    }

                    objects.add(obj);
                }

            }
            //重新生成编码
            if(!StringUtils.isBlank(billNoKey)) {
                // Numbers are requested for all collected records and handed out from the front of
                // the list, in record order, only to records whose bill number is still blank;
                // records that already have a number keep it.
                List<String> billNos = CodeRuleServiceHelper.getNumbers(entityType.getName(), objects);
                for (DynamicObject dynamicObject : objects) {
                    String billNoVal = dynamicObject.getString(billNoKey);
                    if (StringUtils.isBlank(billNoVal)) {
                        dynamicObject.set(billNoKey, billNos.get(0));
                        billNos.remove(0);
                    }
                }
            }

            String val="";
            StringBuffer res = new StringBuffer();
            // Joins the row ids with commas and then cuts off the trailing comma, so ids 101 and
            // 102 give "101,102".
            for (Object o : pks) {
                res.append(o).append(",");
            }
            if(StringUtils.isNotBlank(res)){
                val = res.toString().substring(0,res.length() - 1);
            }

            // Blank only when there were no ids, and the reference field is then cleared.
            if(StringUtils.isBlank(val)){
                dp.setDTValueFast(dataEntity, null);
            }
            else if(dp instanceof NoCodeRefBillProp){
                // A single-select reference stores its id through the field name with an "_id"
                // suffix, parsed as a long; any other reference kind receives the comma-separated
                // string.
                dataEntity.set(fieldKey + "_id", Long.parseLong(val));
            }
            else{
                dp.setDTValueFast(dataEntity, val);
            }
            //黑盒、子表单才保存数据，其他则跳过
            if("1".equals(prop.getSourceForm()) || !BlackFormUtil.isCosmicForm(billEntityId)){
                // Uses the same condition as the record building above, so records are saved only
                // for subform or non-cosmic targets; for other targets only the ids are written
                // back.
                SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * Loads, with the given entity type, the stored records whose ids appear on rows, and keys
     * them by id. Rows with id 0 are left out, so new rows get no entry and the caller builds
     * fresh records for them.
     */
    private Map<Long, DynamicObject> loadData(DynamicObjectCollection cols, DynamicObjectType entityType) {
        List<Object> pks = new ArrayList<>(10);
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject dobj : cols) {
            if(Long.parseLong(dobj.getPkValue().toString()) != 0L){
                pks.add(Long.parseLong(dobj.getPkValue().toString()));
            }
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks.toArray(new Long[pks.size()]), entityType);
        for (DynamicObject o : objs) {
            map.put(Long.parseLong(o.getPkValue().toString()), o);
        }
        return map;
    }

    /**
     * Compares one source reference field of an entity with its stored copy and records the
     * difference. Each newly linked target id gets a marker of the source key plus "__new", each
     * unlinked one gets the source key plus "__delete", and both also add the entity's id to
     * idValueMap and the target id to targetIds. Returns an error before recording anything when a
     * single-select target side is already taken; otherwise returns null.
     */
    private OperateErrorInfo addTargetIds(DynamicObject dataEntity,Map<Long,Set<String>> idFieldMap,String sourceKey,List<Long> targetIds,Map<Long,List<Long>> idValueMap,String targetKey) {
        List<Long> old_pks = new ArrayList<>();
        List<Long> new_pks = new ArrayList<>();
        //单选关联字段
        DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(sourceKey);
        if(property instanceof NoCodeRefBillProp){
            // The value is read as the referenced record, or through the "_id" field when that is
            // null; an id of 0 means no link.
            Object oldVal = dataEntity.get(sourceKey);
            if(oldVal == null){
                oldVal = dataEntity.get(sourceKey + "_id");
            }
            if (oldVal instanceof Long && Long.parseLong(oldVal.toString()) == 0L) {
                oldVal = null;
            }
            Long pk = 0L;
            // The link id comes from a referenced record's primary key, or is parsed from a long
            // or string id; any other value leaves it 0.
            if(oldVal instanceof DynamicObject){
                DynamicObject obj = (DynamicObject)oldVal;
                pk=(Long)obj.getPkValue();
            }else if (oldVal instanceof Long || oldVal instanceof String){
                pk = Long.parseLong(oldVal.toString());
            }

            //记录被删除的关联单据
            if (Long.parseLong(dataEntity.getPkValue().toString()) != 0L) {
                // An entity that is already stored is compared with its stored copy, and the id
                // that copy references becomes the old link.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(new Object[]{dataEntity.getPkValue()}, billEntityType);
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    DynamicObject dynamicObject = dynamicObjects[0];

                    DynamicObject obj_old = dynamicObject.getDynamicObject(sourceKey);
                    if (obj_old != null) {
                        Long old_pk = (Long)obj_old.getPkValue();
                        //删除旧单据关联字段
                        old_pks.add(old_pk);
                    }
                }
            }



            // Only a real link is checked and recorded; clearing the field leaves new_pks empty,
            // so the old link is reported as deleted.
            if (pk != 0L) {
                //校验关联数量是否超限
                NoCodeRefBillProp refBillProp = (NoCodeRefBillProp)property;
                String targetFormId = refBillProp.getBillEntityId();
                MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetFormId);
                DynamicProperty targetProp = targetType.getProperty(targetKey);
                if(targetProp instanceof  NoCodeRefBillProp){
                    List<QFilter> filters = new ArrayList<>(10);
                    // Looks for other records of this form whose source field points at the same
                    // target, excluding the current record when it has an id. Any match means the
                    // single-select target already has its one link, so an error is returned.
                    filters.add(new QFilter(sourceKey, "=", pk));
                    if (Long.parseLong(dataEntity.getPkValue().toString()) != 0L) {
                        filters.add(new QFilter("id", "!=", dataEntity.getPkValue()));
                    }
                    DynamicObject [] temps = BusinessDataServiceHelper.load(billEntityType.getName(), "id" , filters.toArray(new QFilter[0]));
                    if (temps.length > 0) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setMessage(ResManager.loadKDString("关联关系已达上限！", "NoCodeOpPlugin_2", BOS_NOCODE_OPPLUGIN));
                        errorInfo.setLevel(ErrorLevel.Error);
                        return errorInfo;
                    }
                }
                new_pks.add(pk);
            }
        }
        //多选框
        else{
            //记录被删除的关联单据
            if (Long.parseLong(dataEntity.getPkValue().toString()) != 0L) {
                // For a multi-select field, the stored copy's comma-separated ids become the old
                // links.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(new Object[]{dataEntity.getPkValue()}, billEntityType);
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    DynamicObject dynamicObject = dynamicObjects[0];
                    String obj_old = dynamicObject.getString(sourceKey);
                    addTargetIds(obj_old,old_pks);
                }
            }

            String obj = dataEntity.getString(sourceKey);
            if(StringUtils.isNotBlank(obj) && obj != null){
                NoCodeMulRefBillProp mulRefBillProp = (NoCodeMulRefBillProp)property;
                String targetFormId = mulRefBillProp.getBillEntityId();
                MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetFormId);
                DynamicProperty targetProp = targetType.getProperty(targetKey);
                // The limit is checked only when the target field is single-select: every target
                // listed in the new value is loaded together with its back-reference.
                if(targetProp instanceof  NoCodeRefBillProp){
                    List<QFilter> filters = new ArrayList<>(10);
                    String [] ids = obj.split(",");
                    List<Long> pks = Arrays.stream(ids).map(Long::parseLong).collect(Collectors.toList());
                    filters.add(new QFilter("id", "in", pks));
                    //判断关联单据是否已有关联，是否超限
                    DynamicObject [] temps = BusinessDataServiceHelper.load(targetType.getName(), "id," + targetKey , filters.toArray(new QFilter[0]));
                    if (temps.length > 0) {
                        for (DynamicObject temp : temps) {
                            DynamicObject targetVal = temp.getDynamicObject(targetKey);
                            if (!StringUtils.isBlank(targetVal)) {
                                Long currentPk = Long.parseLong(dataEntity.getPkValue().toString());
                                // A target that already points back to this stored entity is
                                // allowed; a target pointing elsewhere, or any pointing target
                                // while this entity is new with id 0, gives the limit error.
                                if (currentPk != 0L && currentPk.equals(Long.parseLong(targetVal.getPkValue().toString()))) {

                                } else {
                                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                                    errorInfo.setMessage(ResManager.loadKDString("关联关系已达上限！", "NoCodeOpPlugin_2", BOS_NOCODE_OPPLUGIN));
                                    errorInfo.setLevel(ErrorLevel.Error);
                                    return errorInfo;
                                }
                            }
                        }
                    }
                }

            }
            // The new value's ids become the new links, and a blank value adds none.
            addTargetIds(obj,new_pks);
        }
        // 计算 deleted_list 中 old_pks 有而 new_pks 没有的元素
        List<Long> deleted_list = old_pks.stream()
            .filter(e -> !new_pks.contains(e)).collect(Collectors.toList());

        // 计算 new_list 中 new_pks 有而 old_pks 没有的元素
        List<Long> new_list = new_pks.stream()
            .filter(e -> !old_pks.contains(e)).collect(Collectors.toList());

        // With old links 1 and 2 and new links 2 and 3, target 3 is recorded as new and target 1
        // as deleted; target 2 is unchanged and is not recorded.
        for (Long pk : new_list) {
            // The source entity's id is appended for every affected target, so a target linked
            // from several entities collects all their ids in call order.
            idValueMap.computeIfAbsent(pk, k -> new ArrayList<>()).add(Long.parseLong(dataEntity.getPkValue().toString()));
            idFieldMap.computeIfAbsent(pk,k -> new HashSet<>())
                .add(sourceKey +"__" + "new");
            targetIds.add(pk);
        }
        for (Long pk : deleted_list) {
            idValueMap.computeIfAbsent(pk, k -> new ArrayList<>()).add(Long.parseLong(dataEntity.getPkValue().toString()));
            idFieldMap.computeIfAbsent(pk,k -> new HashSet<>())
                .add(sourceKey +"__" + "delete");
            targetIds.add(pk);
        }
        return null;
    }

    /**
     * Splits a comma-separated id string and appends each part as a long, so "7,8" adds 7 and 8; a
     * blank or null string adds nothing, and a non-numeric part makes parseLong throw.
     */
    private void addTargetIds(String obj, List<Long> list) {
        if (StringUtils.isNotBlank(obj) && obj != null) {
            String[] pks = obj.split(",");
            for (String s: pks) {
                Long pk = Long.parseLong(s);
                list.add(pk);
            }
        }
    }

    /**
     * 根据关联字段更新关联表单中的对应字段.
     *
     * @param e 事务开始参数
     */
    private void updateAssociatedForm(BeginOperationTransactionArgs e) {
        //若设置忽略字段则不执行
        if("true".equals(this.operateOption.getVariableValue("ignoreAssociation", "false"))){
            // The operation option ignoreAssociation set to "true" skips all association work.
            return;
        }
        // With more than one entity, target fields are filled from the collected source ids; with
        // one entity, that entity's id is used directly.
        boolean isBatch = false;
        if(e.getDataEntities().length >1){
            isBatch = true;
        }

        // billEntityType is the form being operated on, and its id is the key for looking up
        // association pairs.
        String formId = billEntityType.getName();
        // The first entity is the record used on the single-entity paths, and it is also used for
        // the back-link check on single-select targets in a batch.
        DynamicObject dataEntity = e.getDataEntities()[0];
        if (dataEntity == null) {
            return;
        }
        // Holds the original entities, so the indexes stored on errors stay positions in the
        // operation after entities are dropped.
        List<DynamicObject> allEntities = Arrays.asList(e.getDataEntities());
        try {
            // Maps each target form id to its pairs of source field key and target field key.
            Map<String, Map<String, String>> formMap = AssociationServiceHelper.getAssociationFields(formId);
            // An entity that fails the check of any field pair is dropped before a target is linked to it.
            for (Map<String, String> pairs : formMap.values()) {
                for (Map.Entry<String, String> entry : pairs.entrySet()) {
                    List<DynamicObject> successObjs = new ArrayList<>(10);
                    for (DynamicObject dynamicObject : e.getDataEntities()) {
                        // Throwaway maps are passed because this pass only checks limits; the
                        // links are gathered again below.
                        OperateErrorInfo errorInfo = addTargetIds(dynamicObject, new HashMap<>(16), entry.getKey(), new ArrayList<>(), new HashMap<>(16), entry.getValue());
                        if (errorInfo != null) {
                            errorInfo.setDataEntityIndex(allEntities.indexOf(dynamicObject));
                            getOperationResult().addErrorInfo(errorInfo);
                        } else {
                            successObjs.add(dynamicObject);
                        }
                    }
                    // The next pair reads this narrowed list, so each pair checks only the
                    // entities that passed the earlier ones.
                    e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
                }
            }
            //遍历关联表单
            for (Map.Entry<String, Map<String, String>> form : formMap.entrySet()) {
                //关联表单信息
                Map<String, String> fields = form.getValue();
                //关联表单Id
                String targetFormId = form.getKey();
                // Per target form, these collect which targets change, which source ids point at
                // them, and which source fields affect them.
                Map<Long,Set<String>> idFieldMap = new HashMap<>(16);
                Map<Long,List<Long>> idValueMap = new HashMap<>(16);
                List<Long> targetIds = new ArrayList<>();

                IDataEntityProperty pkProp = billEntityType.getPrimaryKey();
                //只有保存操作，且不存在pkValue时，才需要优先分配
                if(pkProp instanceof  PKFieldProp && e.getOperationKey().equals("save")){
                    for (DynamicObject entity : e.getDataEntities()) {
                        // A new entity on save gets its primary key generated here so targets can
                        // be linked to it; entities that already have an id, including those given
                        // one in an earlier form's pass, are left alone.
                        if(Long.parseLong(entity.getPkValue().toString()) == 0L){
                            Object id = ((PKFieldProp)pkProp).genPKValue();
                            if (id != null){
                                pkProp.setValue(entity, id);
                            }
                        }
                    }
                }
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    List<DynamicObject> successObjs = new ArrayList<>(10);
                    //找出所有的目标单据
                    for (int i = 0; i < e.getDataEntities().length; i++) {
                        //遍历保存单据
                        DynamicObject dynamicObject = e.getDataEntities()[i];

                        // The same maps are reused for every pair of this form, so markers and
                        // source ids from different fields accumulate per target.
                        OperateErrorInfo errorInfo = addTargetIds(dynamicObject, idFieldMap,entry.getKey(),targetIds,idValueMap, entry.getValue());
                        if (errorInfo != null) {
                            errorInfo.setDataEntityIndex(allEntities.indexOf(dynamicObject));
                            getOperationResult().addErrorInfo(errorInfo);
                        } else {
                            successObjs.add(dynamicObject);
                        }
                    }
                    // Entities whose association check failed are dropped here; the index stored
                    // on an error is its position among the operation's entities.
                    e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
                }
                //若无目标单据则直接跳过
                if (targetIds.isEmpty()) {
                    continue;
                }

                MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(targetFormId);
                DynamicObject[] dy_objs = BusinessDataServiceHelper.load(targetIds.toArray(new Long[targetIds.size()]), targetEntityType);
                for (DynamicObject obj : dy_objs) {
                    Long pk = (Long)obj.getPkValue();
                    List<Long> valueList = idValueMap.get(pk);
                    Set<String> sourceKeys = idFieldMap.get(pk);

                    if (!sourceKeys.isEmpty()) {
                        //依次处理字段
                        for (String sourceKey : sourceKeys) {
                            // A marker such as "fld1__new" splits on "__" into the source field,
                            // which is mapped to its target field, and the operation.
                            String[] arrays = sourceKey.split("__");
                            String targetKey = fields.get(arrays[0]);

                            String operationType = arrays[1];
                            DynamicProperty property = obj.getDynamicObjectType().getProperty(targetKey);
                            if(property instanceof NoCodeRefBillProp){
                                if(operationType.equals("new")){

                                    // In a batch, a single-select target that already points to a
                                    // record other than the first entity cancels the operation and
                                    // stops; otherwise it is pointed at the last source id
                                    // collected for it.
                                    if(isBatch){
                                        DynamicObject oldValue = obj.getDynamicObject(targetKey);
                                        //目标单据已关联其他单据时阻止提交
                                        if (oldValue != null && !oldValue.getPkValue().equals(dataEntity.getPkValue())) {
                                            rollBack(e);
                                            return;
                                        }
                                        obj.set(targetKey,valueList.get(valueList.size() - 1));
                                    }else{
                                        // With one entity, the target simply points back to it.
                                        obj.set(targetKey, dataEntity.getPkValue());
                                    }
                                }else if(operationType.equals("delete")){
                                    obj.set(targetKey, null);
                                }
                            }else if(property instanceof NoCodeMulRefBillProp){
                                String oldValue = obj.getString(targetKey);
                                // All source ids collected for this target, joined with commas, so
                                // sources 21 and 22 give "21,22".
                                String newValue = valueList.stream()
                                    .map(Object::toString)
                                    .collect(Collectors.joining(","));
                                // An empty target value takes the new ids, while a delete marker
                                // on an empty value changes nothing.
                                if(StringUtils.isBlank(oldValue)){
                                    if(operationType.equals("new")){
                                        if(isBatch){
                                            obj.set(targetKey,newValue);
                                            continue;
                                        }
                                        obj.set(targetKey, dataEntity.getPkValue());
                                    }

                                }else{
                                    String[] oldPks = oldValue.split(",");
                                    if(operationType.equals("new")){
                                        if(isBatch){
                                            // In a batch, the collected ids are placed ahead of
                                            // the existing ones without duplicates, so "21,22"
                                            // with old "22,30" gives "21,22,30".
                                            newValue = Stream.concat(Arrays.stream(newValue.split(",")),Arrays.stream(oldPks)).distinct().collect(Collectors.joining(","));
                                            obj.set(targetKey,newValue);
                                            continue;
                                        }
                                        //校验关联数量是否超限
                                        NoCodeMulRefBillProp prop  = (NoCodeMulRefBillProp) property;
                                        // The data range maximum, whose text must parse as an
                                        // integer, limits the links on the target. With a maximum
                                        // of 3 and old value "1,2,3", linking record 4 cancels the
                                        // operation, while record 2, already present, passes.
                                        int max = Integer.parseInt(prop.getDataRange().getMax());
                                        if(oldPks.length >= max && !Arrays.asList(oldPks).contains(dataEntity.getPkValue().toString())){
                                            //阻止提交
                                            rollBack(e);
                                            return;
                                        }
                                        // The entity id is appended only when it is absent, so
                                        // resaving a linked record leaves the value unchanged.
                                        if(!Arrays.asList(oldPks).contains(dataEntity.getPkValue().toString())){
                                            oldValue = oldValue + "," + dataEntity.getPkValue();
                                        }
                                        obj.set(targetKey, oldValue);
                                    }else if(operationType.equals("delete")){
                                        if(isBatch){
                                            // In a batch, every collected source id is removed
                                            // from the old list; remove takes the Long object, not
                                            // an index.
                                            List<Long> oldList = Arrays.stream(oldPks).map(Long::valueOf).collect(Collectors.toList());
                                            for (Long l : valueList) {
                                                if(oldList.contains(l)){
                                                    oldList.remove(l);
                                                }
                                            }
                                            String oldV = oldList.stream()
                                                .map(Object::toString)
                                                .collect(Collectors.joining(","));
                                            obj.set(targetKey,oldV);
                                            continue;
                                        }
                                        // With one entity, only its own id is filtered out, so
                                        // removing 5 from old "1,5,9" gives "1,9".
                                        String[] newPks = Arrays.stream(oldPks)
                                            .filter(str -> !str.equals(dataEntity.getPkValue().toString()))
                                            .toArray(String[]::new);
                                        String newVal = String.join(",", newPks);

                                        obj.set(targetKey,newVal);
                                    }
                                }
                            }
                        }
                    }
                }
                // All loaded targets of this form are updated together after every marker is
                // applied; a cancel above returns before this point, so no target of that form is
                // written.
                SaveServiceHelper.update(dy_objs);

            }
        } catch (Exception exc) {
            // Business exceptions pass through unchanged; any other exception is handed to
            // throwException on a trace span created for this class and method.
            if (exc instanceof KDBizException) {
                throw exc;
            } else {
                try (EntityTraceSpan span = EntityTracer.create("NoCodeOpPlugin", "updateAssociatedForm")) {
                    span.throwException(exc);
                }
            }
        }
    }

    /**
     * 阻止提交
     *
     * @param e 事务开始前参数
     */
    private void rollBack(BeginOperationTransactionArgs e) {
        // Sets the cancel flag on the operation arguments; each caller returns right after, so the
        // remaining targets are not touched.
        e.setCancelOperation(true);
    }

}
