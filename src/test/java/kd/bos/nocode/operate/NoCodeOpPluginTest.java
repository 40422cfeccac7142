/*
 * Runs NoCodeOpPlugin through OperationServiceHelper in save and delete operations on freshly
 * registered forms and checks the records left in the store. Each test first gets an item form
 * with no-code fields, a platform form with plain fields, a row type shared by its source forms,
 * and forms a, c and d that refer to one another. The helpers source, newBill, row and reopen
 * build forms and records, run returns the operation's errors, and save writes directly through
 * SaveServiceHelper to set up state the plug-in has not touched.
 */
package kd.bos.nocode.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.property.NoCodeBillNoProp;
import kd.bos.nocode.ext.property.NoCodeCreateDateProp;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeModifyDateProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs NoCodeOpPlugin inside the host stand-in's save and delete operations, one test a task of
 * the plug-in, then the rules they rest on.
 */
class NoCodeOpPluginTest {

    /**
     * Static because JUnit makes a new instance per test; bumping it for each test and each source
     * form keeps every registered form name unused by earlier tests.
     */
    private static int forms;

    private MainEntityType item;

    /**
     * Same keys as item but plain DynamicProperty fields only, so BlackFormUtil.isCosmicForm
     * reports it as a platform form.
     */
    private MainEntityType platform;

    /**
     * Shared by every source form of one test: name_e, billno_e and period_e_startdate match
     * item's name, billno and period_startdate, and a column added later reaches all of them.
     */
    private DynamicObjectType rowType;

    private MainEntityType a;

    private MainEntityType c;

    private MainEntityType d;

    @BeforeEach
    void describeForms() {
        // The creator and modifier checks expect this id.
        RequestContext.get().setCurrUserId(7L);
        item = register(new MainEntityType("item" + (++forms), "明细单"));
        item.addProperty("name", "名称", new DynamicProperty());
        item.addProperty("billno", "编号", new NoCodeBillNoProp());
        item.addProperty("period_startdate", "开始日期", new NoCodeDateTimeProp());
        item.addProperty("creator", "创建人", new NoCodeCreatorProp());
        item.addProperty("createtime", "创建时间", new NoCodeCreateDateProp());
        item.addProperty("modifier", "修改人", new NoCodeModifierProp());
        item.addProperty("modifytime", "修改时间", new NoCodeModifyDateProp());
        platform = register(new MainEntityType("platform" + forms, "平台单"));
        platform.addProperty("name", "名称", new DynamicProperty());
        platform.addProperty("billno", "编号", new DynamicProperty());
        platform.addProperty("period_startdate", "开始日期", new DynamicProperty());
        rowType = new DynamicObjectType("entry", "明细");
        rowType.addProperty("name_e", "名称", new DynamicProperty());
        rowType.addProperty("billno_e", "编号", new NoCodeBillNoProp());
        rowType.addProperty("period_e_startdate", "开始日期", new NoCodeDateTimeProp());
        a = register(new MainEntityType("a" + forms, "A"));
        c = register(new MainEntityType("c" + forms, "C"));
        d = register(new MainEntityType("d" + forms, "D"));
        // a refers to c and d; c refers back singly and d through a multi field with max "2", so
        // each of a's fields has a back field.
        a.addProperty("c", "C", new NoCodeRefBillProp(c.getName()));
        a.addProperty("d", "D", new NoCodeRefBillProp(d.getName()));
        c.addProperty("a", "A", new NoCodeRefBillProp(a.getName()));
        d.addProperty("as", "A", new NoCodeMulRefBillProp(a.getName(), "2"));
    }

    // A sub-form's table rows become records of the target form.
    @Test
    void subFormSaveStoresEachRowAndReferencesIt() {
        MainEntityType order = source("1", new NoCodeMulRefBillProp(item.getName(), "10"));
        DynamicObject bill = new DynamicObject(order);
        Date start = new Date();
        // Only the first row has a date, which must reach its item's period_startdate.
        row(bill, 0L, "screws", null).set("period_e_startdate", start);
        row(bill, 0L, "nuts", null);
        run("save", order, bill);

        String[] pks = bill.getString("ref").split(",");
        assertEquals(2, pks.length);
        DynamicObject screws = stored(item, pks[0]);
        assertEquals("screws", screws.get("name"));
        assertEquals(start, screws.get("period_startdate"));
        assertEquals(7L, screws.get("creator"));
        assertNotNull(screws.get("createtime"));
        assertEquals(7L, screws.get("modifier"));
        assertNotNull(screws.get("modifytime"));
        assertNotNull(screws.get("billno"));
        // Each new item gets its own bill number.
        assertNotEquals(screws.get("billno"), stored(item, pks[1]).get("billno"));
        // The stored ref lists the new pks in row order, joined by a bare comma.
        assertEquals(pks[0] + "," + pks[1], stored(order, bill.getPkValue()).getString("ref"));
    }

    @Test
    void subFormResaveKeepsRowsDeletesRemovedOnesAndAnEmptyTableClearsTheReference() {
        MainEntityType order = source("1", new NoCodeMulRefBillProp(item.getName(), "10"));
        DynamicObject bill = newBill(order, "screws", "nuts");
        run("save", order, bill);
        String[] pks = bill.getString("ref").split(",");
        // Captured so the resave can pass it back unchanged in the row.
        Object number = stored(item, pks[0]).get("billno");

        DynamicObject reopened = reopen(order, bill);
        // A row with an existing pk updates that item in place; the other item, now in no row, is
        // expected to be deleted.
        row(reopened, Long.valueOf(pks[0]), "bolts", number);
        run("save", order, reopened);
        assertEquals(pks[0], reopened.getString("ref"));
        assertEquals("bolts", stored(item, pks[0]).get("name"));
        assertEquals(number, stored(item, pks[0]).get("billno"));
        assertEquals(1, count(item));

        // A save with an empty table is expected to set ref to null and delete every item it
        // referenced.
        run("save", order, reopen(order, bill));
        assertNull(stored(order, bill.getPkValue()).get("ref"));
        assertEquals(0, count(item));
    }

    // A table of a form that is not a sub-form.
    @Test
    void tableSavesRowsToANoCodeFormButNotToAPlatformForm() {
        // Source form "0" is not a sub-form, yet a no-code target still gets a record; a single
        // reference exposes its pk as ref_id.
        MainEntityType bill = source("0", new NoCodeRefBillProp(item.getName()));
        DynamicObject one = newBill(bill, "screws");
        run("save", bill, one);
        assertEquals("screws", stored(item, one.get("ref_id")).get("name"));

        MainEntityType toPlatform = source("0", new NoCodeMulRefBillProp(platform.getName(), "10"));
        DynamicObject two = newBill(toPlatform, "screws", "nuts");
        run("save", toPlatform, two);
        // A platform target gets no records; each row keeps pk 0, giving "0,0".
        assertEquals("0,0", stored(toPlatform, two.getPkValue()).getString("ref"));
        assertEquals(0, count(platform));
    }

    @Test
    void tableShownFromTheMainFormIsLeftAlone() {
        MainEntityType bill = source("0", new NoCodeMulRefBillProp(item.getName(), "10"));
        ((NoCodeRefBillTableProp) bill.getProperty("entry")).setCustomProperty("showType", "1");
        // With showType "1" set above, the plug-in is expected to skip the table entirely: ref
        // stays unset and no item is made.
        DynamicObject one = newBill(bill, "screws");
        run("save", bill, one);
        assertNull(one.get("ref"));
        assertEquals(0, count(item));
    }

    // A column whose target field is gone.
    @Test
    void columnOfADeletedFieldRefusesTheSaveAndStoresNothing() {
        MainEntityType order = source("1", new NoCodeMulRefBillProp(item.getName(), "10"));
        DynamicObject bill = newBill(order, "screws", "nuts");
        run("save", order, bill);
        String[] pks = bill.getString("ref").split(",");

        // item has no field matching colour_e, so the next save must fail.
        rowType.addProperty("colour_e", "颜色", new DynamicProperty());
        DynamicObject reopened = reopen(order, bill);
        row(reopened, Long.valueOf(pks[0]), "bolts", null);
        // The message names the table and the column by their labels; the checks after it show the
        // failure comes before any record is written.
        KDBizException exc = assertThrows(KDBizException.class, () -> run("save", order, reopened));
        assertEquals("明细表格的颜色字段已被删除，请重新发布当前表单", exc.getMessage());
        assertEquals("screws", stored(item, pks[0]).get("name"));
        assertEquals(2, count(item));
        assertEquals(bill.getString("ref"), stored(order, bill.getPkValue()).getString("ref"));
    }

    // Delete.
    @Test
    void deleteRemovesTheRecordsOfSingleAndMultiReferences() {
        MainEntityType order = source("1", new NoCodeMulRefBillProp(item.getName(), "10"));
        MainEntityType bill = source("0", new NoCodeRefBillProp(item.getName()));
        DynamicObject many = newBill(order, "screws", "nuts");
        run("save", order, many);
        DynamicObject one = newBill(bill, "bolts");
        run("save", bill, one);
        // Two from the sub-form table plus one from the single reference.
        assertEquals(3, count(item));

        run("delete", order, many);
        run("delete", bill, one);
        assertEquals(0, count(item));
        assertEquals(0, count(order));
    }

    @Test
    void deleteKeepsTheRecordsOfATableWhoseSourceFormIsTwo() {
        // Source form "2": deleting the record leaves the item its table made.
        MainEntityType bill = source("2", new NoCodeMulRefBillProp(item.getName(), "10"));
        DynamicObject one = newBill(bill, "screws");
        run("save", bill, one);
        run("delete", bill, one);
        assertEquals(0, count(bill));
        assertEquals(1, count(item));
    }

    // Associated forms gain and lose the back link.
    @Test
    void saveLinksTheAssociatedRecordsBack() {
        // c1 and d1 are saved directly, so they start with no back links.
        DynamicObject c1 = save(new DynamicObject(c));
        DynamicObject d1 = save(new DynamicObject(d));
        DynamicObject a1 = saveA(c1.getPkValue(), d1.getPkValue());
        DynamicObject a2 = saveA(null, d1.getPkValue());
        assertEquals(a1.getPkValue(), stored(c, c1.getPkValue()).get("a_id"));
        // Multi back links are appended in save order, joined by commas.
        assertEquals(a1.getPkValue() + "," + a2.getPkValue(), stored(d, d1.getPkValue()).getString("as"));
    }

    @Test
    void clearingAReferenceRemovesTheBackLink() {
        DynamicObject c1 = save(new DynamicObject(c));
        DynamicObject d1 = save(new DynamicObject(d));
        DynamicObject a1 = saveA(c1.getPkValue(), d1.getPkValue());
        a1.set("c", null);
        a1.set("d", null);
        run("save", a, a1);
        // An emptied single back field reads 0L through a_id; an emptied multi back field is an
        // empty string.
        assertEquals(0L, stored(c, c1.getPkValue()).get("a_id"));
        assertEquals("", stored(d, d1.getPkValue()).getString("as"));
    }

    @Test
    void associationsPairOnlyFieldsThatReferBack() {
        Map<String, Map<String, String>> expected = new LinkedHashMap<>();
        expected.put(c.getName(), Collections.singletonMap("c", "a"));
        expected.put(d.getName(), Collections.singletonMap("d", "as"));
        // Map.equals ignores order; each target form maps a's field to the first of its fields
        // that refers back to a.
        assertEquals(expected, AssociationServiceHelper.getAssociationFields(a.getName()));
        // A source form's multi reference targets item, which has no reference field back, so no
        // pair results.
        assertTrue(AssociationServiceHelper.getAssociationFields(
            source("1", new NoCodeMulRefBillProp(item.getName(), "10")).getName()).isEmpty());
    }

    // Association limits.
    @Test
    void singleReferenceAlreadyUsedDropsThatRecordAndTheOthersGoOn() {
        DynamicObject c1 = save(new DynamicObject(c));
        DynamicObject c2 = save(new DynamicObject(c));
        // c1's single back field now holds a1.
        saveA(c1.getPkValue(), null);
        DynamicObject a2 = save(new DynamicObject(a));
        DynamicObject a3 = save(new DynamicObject(a));
        a2.set("c", c1.getPkValue());
        a3.set("c", c2.getPkValue());
        // In this batch only a2 fails; its error index is its position, 0, and a3 still links to
        // c2 and gets c2's back link.
        List<OperateErrorInfo> errors = run("save", a, a2, a3);
        assertEquals(1, errors.size());
        assertEquals("关联关系已达上限！", errors.get(0).getMessage());
        assertEquals(0, errors.get(0).getDataEntityIndex());
        assertEquals(0L, stored(a, a2.getPkValue()).get("c_id"));
        assertEquals(c2.getPkValue(), stored(a, a3.getPkValue()).get("c_id"));
        assertEquals(a3.getPkValue(), stored(c, c2.getPkValue()).get("a_id"));

        // A record that passes one field's check and fails the next links no target.
        a.addProperty("cc", "C", new NoCodeRefBillProp(c.getName()));
        DynamicObject c3 = save(new DynamicObject(c));
        DynamicObject a4 = new DynamicObject(a);
        a4.set("cc", c2.getPkValue());
        save(a4);
        DynamicObject a5 = new DynamicObject(a);
        // c3 is free but c2 already links back to a3, so a5 passes its c check and fails its cc
        // check.
        a5.set("c", c3.getPkValue());
        a5.set("cc", c2.getPkValue());
        assertEquals(1, run("save", a, a5).size());
        assertEquals(0L, stored(c, c3.getPkValue()).get("a_id"));
    }

    @Test
    void fullMultiBackFieldCancelsTheOperation() {
        DynamicObject d1 = new DynamicObject(d);
        // Two entries against max "2" make d1's back field full before saveA runs.
        d1.set("as", "1,2");
        save(d1);
        saveA(null, d1.getPkValue());
        // The whole operation is expected to be cancelled: no a record is stored and d1 is
        // unchanged.
        assertEquals(0, count(a));
        assertEquals("1,2", stored(d, d1.getPkValue()).getString("as"));
    }

    // Batch save.
    @Test
    void batchSaveMergesAndRemovesBackLinksByValue() {
        DynamicObject d1 = new DynamicObject(d);
        // An existing entry that the batch must keep.
        d1.set("as", "5");
        save(d1);
        DynamicObject a1 = save(new DynamicObject(a));
        DynamicObject a2 = save(new DynamicObject(a));
        a1.set("d", d1.getPkValue());
        a2.set("d", d1.getPkValue());
        run("save", a, a1, a2);
        // Batch pks come first in batch order, before existing entries.
        assertEquals(a1.getPkValue() + "," + a2.getPkValue() + ",5", stored(d, d1.getPkValue()).getString("as"));
        a1.set("d", null);
        a2.set("d", null);
        run("save", a, a1, a2);
        // Clearing removes just those two pks by value.
        assertEquals("5", stored(d, d1.getPkValue()).getString("as"));

        // New records with no pk before the save; their assigned pks must be what is merged.
        DynamicObject a3 = new DynamicObject(a);
        DynamicObject a4 = new DynamicObject(a);
        a3.set("d", d1.getPkValue());
        a4.set("d", d1.getPkValue());
        run("save", a, a3, a4);
        assertEquals(a3.getPkValue() + "," + a4.getPkValue() + ",5", stored(d, d1.getPkValue()).getString("as"));
    }

    @Test
    void batchSaveIsCancelledWhenASingleBackFieldIsLinkedElsewhere() {
        DynamicObject c1 = new DynamicObject(c);
        // Set directly, so c1 already links elsewhere before the batch runs.
        c1.set("a", 42L);
        save(c1);
        DynamicObject a1 = save(new DynamicObject(a));
        DynamicObject a2 = save(new DynamicObject(a));
        a1.set("c", c1.getPkValue());
        // Expected to cancel the batch: a1's reference stays empty and c1 keeps 42.
        run("save", a, a1, a2);
        assertEquals(0L, stored(a, a1.getPkValue()).get("c_id"));
        assertEquals(42L, stored(c, c1.getPkValue()).get("a_id"));
    }

    // Option ignoreAssociation.
    @Test
    void ignoreAssociationLeavesAssociatedFormsAlone() {
        DynamicObject c1 = save(new DynamicObject(c));
        DynamicObject a1 = new DynamicObject(a);
        a1.set("c", c1.getPkValue());
        OperateOption option = new OperateOption();
        // With ignoreAssociation "true", a1 keeps its reference but c1 gets no back link.
        option.setVariableValue("ignoreAssociation", "true");
        OperationServiceHelper.execute(new NoCodeOpPlugin(), "save", a, option, a1);
        assertEquals(c1.getPkValue(), stored(a, a1.getPkValue()).get("c_id"));
        assertEquals(0L, stored(c, c1.getPkValue()).get("a_id"));
    }

    /** Saves a new record of form a, referring to c and d, through the plug-in. */
    private DynamicObject saveA(Object cPk, Object dPk) {
        // A null pk leaves that field empty; DynamicObject.set stores null and its _id reads 0L.
        DynamicObject a1 = new DynamicObject(a);
        a1.set("c", cPk);
        a1.set("d", dPk);
        run("save", a, a1);
        return a1;
    }

    private static MainEntityType register(MainEntityType type) {
        EntityMetadataCache.register(type);
        return type;
    }

    /** A form whose table, of the given source form, fills the reference field ref. */
    private MainEntityType source(String sourceForm, DynamicProperty ref) {
        // Each call takes a new number, so every source form is a new registered form.
        MainEntityType form = register(new MainEntityType("source" + (++forms), "来源"));
        form.addProperty("ref", "引用", ref);
        // The table fills ref and uses this test's shared rowType.
        form.addProperty("entry", "明细", new NoCodeRefBillTableProp(rowType, "ref", sourceForm));
        return form;
    }

    private DynamicObject newBill(MainEntityType form, String... names) {
        DynamicObject bill = new DynamicObject(form);
        for (String name : names) {
            // pk 0L and no bill number mark a new row.
            row(bill, 0L, name, null);
        }
        return bill;
    }

    /** The stored record as its form shows it, before the stored target records fill its table. */
    private static DynamicObject reopen(MainEntityType form, DynamicObject bill) {
        DynamicObject reopened = stored(form, bill.getPkValue());
        // Cleared so a test adds back only the rows it wants.
        reopened.getDynamicObjectCollection(form.getProperty("entry")).clear();
        return reopened;
    }

    private DynamicObject row(DynamicObject bill, Object pk, String name, Object billNo) {
        DynamicObject row = new DynamicObject(rowType);
        // id is the target record's pk, 0L for a new one.
        row.set("id", pk);
        row.set("name_e", name);
        row.set("billno_e", billNo);
        // Looks the table up through the record's own type, so it works for any source form.
        bill.getDynamicObjectCollection(bill.getDynamicObjectType().getProperty("entry")).add(row);
        return row;
    }

    private static List<OperateErrorInfo> run(String operationKey, MainEntityType type, DynamicObject... dataEntities) {
        // A new plug-in and empty option per run; errors come back as a list, empty when nothing
        // failed, while a thrown KDBizException passes through to the caller.
        return OperationServiceHelper.execute(new NoCodeOpPlugin(), operationKey, type, new OperateOption(), dataEntities)
            .getAllErrorInfo();
    }

    private static DynamicObject save(DynamicObject dataEntity) {
        // Bypasses the plug-in: no stamps or back links are written.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        return dataEntity;
    }

    private static DynamicObject stored(MainEntityType type, Object pk) {
        // pk may be a Long or a String from split; toString then Long.valueOf accepts both.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(pk.toString()), type);
    }

    private static int count(MainEntityType type) {
        // Empty filter array: loads every record of the form, reading only id, to count them.
        return BusinessDataServiceHelper.load(type.getName(), "id", new QFilter[0]).length;
    }
}
