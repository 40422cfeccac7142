/*
 * Registers four forms, then runs NoCodeOpPlugin through OperationServiceHelper in four numbered
 * steps and prints what the store holds after each. The order form's table entry fills its multi
 * reference items with item records, while customer and contract refer to each other. Later steps
 * reuse earlier results: itemPks from step 1 pick the row kept in step 2, and the record reopened
 * there is the one deleted in step 4.
 */
import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.property.NoCodeBillNoProp;
import kd.bos.nocode.ext.property.NoCodeCreateDateProp;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeModifyDateProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.operate.NoCodeOpPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Does the host's part: describes a few forms, then runs NoCodeOpPlugin inside their save and
 * delete operations through the host's stand-in (stubs/), and prints what is stored.
 */
public class NoCodeOpExample {

    public static void main(String[] args) {
        // Set before any save; the creator and modifier printed for each item are expected to be
        // this id.
        RequestContext.get().setCurrUserId(1001L);
        MainEntityType item = new MainEntityType("item", "订单明细");
        item.addProperty("name", "名称", new DynamicProperty());
        item.addProperty("billno", "编号", new NoCodeBillNoProp());
        item.addProperty("period_startdate", "开始日期", new NoCodeDateTimeProp());
        item.addProperty("period_enddate", "结束日期", new NoCodeDateTimeProp());
        item.addProperty("creator", "创建人", new NoCodeCreatorProp());
        item.addProperty("createtime", "创建时间", new NoCodeCreateDateProp());
        item.addProperty("modifier", "修改人", new NoCodeModifierProp());
        item.addProperty("modifytime", "修改时间", new NoCodeModifyDateProp());
        // Columns mirror item fields: name_e1 to name, billno_e1 to billno, and the period_e1
        // dates to the period dates; the creator and time fields have no column.
        DynamicObjectType rowType = new DynamicObjectType("entry", "明细");
        rowType.addProperty("name_e1", "名称", new DynamicProperty());
        rowType.addProperty("billno_e1", "编号", new NoCodeBillNoProp());
        rowType.addProperty("period_e1_startdate", "开始日期", new NoCodeDateTimeProp());
        rowType.addProperty("period_e1_enddate", "结束日期", new NoCodeDateTimeProp());
        MainEntityType order = new MainEntityType("order", "订单");
        // Holds the comma-joined pks of item records; "10" is the DataRange max.
        order.addProperty("items", "明细单", new NoCodeMulRefBillProp("item", "10"));
        // The table fills items, and source form "1" marks a sub-form table, whose rows a save is
        // expected to turn into item records.
        NoCodeRefBillTableProp entry = order.addProperty("entry", "明细", new NoCodeRefBillTableProp(rowType, "items", "1"));
        MainEntityType customer = new MainEntityType("customer", "客户");
        // Because each form refers to the other, saving a customer is expected to write its pk
        // into the contract's customer field.
        customer.addProperty("contract", "合同", new NoCodeRefBillProp("contract"));
        MainEntityType contract = new MainEntityType("contract", "合同");
        contract.addProperty("customer", "客户", new NoCodeRefBillProp("customer"));
        // Registration must come before any record is built, since DynamicObject.set on a
        // reference field looks the target form up in EntityMetadataCache.
        for (MainEntityType type : Arrays.asList(item, order, customer, contract)) {
            EntityMetadataCache.register(type);
        }

        DynamicObject first = new DynamicObject(order);
        DynamicObjectCollection rows = first.getDynamicObjectCollection(entry);
        rows.add(new DynamicObject(rowType));
        rows.get(0).set("name_e1", "screws");
        rows.get(0).set("period_e1_startdate", new Date());
        rows.get(0).set("period_e1_enddate", new Date(System.currentTimeMillis() + 86400000L));
        rows.add(new DynamicObject(rowType));
        rows.get(1).set("name_e1", "nuts");
        save(order, first);
        System.out.println("1. order " + first.getPkValue() + " items = " + first.getString("items"));
        // Splits the comma-joined items value into Long pks; an empty or null value would throw
        // here, so this step relies on step 1 having stored items.
        Object[] itemPks = Arrays.stream(first.getString("items").split(",")).map(Long::valueOf).toArray();
        for (DynamicObject stored : BusinessDataServiceHelper.load(itemPks, item)) {
            System.out.println("   item " + stored.getPkValue() + ": " + stored.getString("name") + ", number "
                + stored.getString("billno") + ", creator " + stored.getString("creator") + ", created "
                + stored.getString("createtime") + ", period " + stored.getString("period_startdate")
                + " to " + stored.getString("period_enddate"));
        }

        // The form shows the stored item records as rows; the user removes the second one.
        DynamicObject reopened = BusinessDataServiceHelper.loadSingle(first.getPkValue(), order);
        // The kept row carries the stored item's pk and number, so the save updates that record
        // instead of creating one; the second item's pk appears in no row.
        DynamicObject kept = BusinessDataServiceHelper.loadSingle(itemPks[0], item);
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", kept.getPkValue());
        row.set("name_e1", kept.get("name"));
        row.set("billno_e1", kept.get("billno"));
        // Clearing before adding leaves exactly one row; the removed item is then expected to be
        // gone, which step 2 prints.
        reopened.getDynamicObjectCollection(entry).clear();
        reopened.getDynamicObjectCollection(entry).add(row);
        save(order, reopened);
        System.out.println("2. order " + reopened.getPkValue() + " items = " + reopened.getString("items")
            + "; removed item " + itemPks[1] + " stored: " + QueryServiceHelper.exists("item", itemPks[1]));

        DynamicObject theContract = new DynamicObject(contract);
        save(contract, theContract);
        DynamicObject theCustomer = new DynamicObject(customer);
        theCustomer.set("contract", theContract.getPkValue());
        save(customer, theCustomer);
        DynamicObject linked = BusinessDataServiceHelper.loadSingle(theContract.getPkValue(), contract);
        System.out.println("3. customer " + theCustomer.getPkValue() + " -> contract " + theContract.getPkValue()
            + "; the contract's customer is now " + linked.get("customer_id"));

        // Deleting the order is expected to also remove the item records its sub-form table
        // references, so the kept item prints as not stored.
        OperationServiceHelper.execute(new NoCodeOpPlugin(), "delete", order, new OperateOption(), reopened);
        System.out.println("4. order deleted: order stored " + QueryServiceHelper.exists("order", reopened.getPkValue())
            + ", item " + itemPks[0] + " stored " + QueryServiceHelper.exists("item", itemPks[0]));
    }

    /**
     * Each call uses a new plug-in and an empty OperateOption, so ignoreAssociation is unset and
     * associated forms are updated.
     */
    private static void save(MainEntityType type, DynamicObject dataEntity) {
        OperationServiceHelper.execute(new NoCodeOpPlugin(), "save", type, new OperateOption(), dataEntity);
    }
}
