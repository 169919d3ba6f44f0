/*
 * Fills in a default bill type for bills that are saved without one. onPreparePropertys has
 * billtype_id loaded. beforeExecuteOperationTransaction looks up the default type once for the
 * whole batch, using the first bill's entity name, and writes it into each bill whose type is 0.
 */
package kd.scm.sou.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型默认值
 *
 */
public class SouBillTypeDefaultOp extends AbstractOperationServicePlugIn {
    /**
     * 缓存单据类型默认值
     */
    private long defaultTypeId = 0;

    /**
     * 设置根据保存操作加载的单据数据的属性<br/>
     * 方法内不可以对数据进行更新存储操作
     *
     * @param e 准备属性值事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billtype_id");

    }


    /**
     * 执行操作事务前调用
     *
     * @param e 操作事件参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Expects at least one bill and treats every bill as having the first bill's entity type.
        long defaultBillType = this.getDefaultBillType(dataEntities[0].getDataEntityType().getName());

        for (DynamicObject dataEntity : dataEntities) {
            long billType = dataEntity.getLong("billtype_id");
            // 0 means no bill type; if no default is found, the value written is also 0.
            if (billType == 0) {
                dataEntity.set("billtype_id", defaultBillType);
            }
        }
    }


    /**
     * 根据单据标识获取默认单据类型
     *
     * @param formId 单据标识
     * @return id
     */
    public long getDefaultBillType(String formId) {
        if (this.defaultTypeId != 0) {
            return this.defaultTypeId;
        }
        // Matches the bill type marked as default for the form that is enabled and has status C;
        // returns 0 when none matches.
        QFilter qFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        qFilter.and("billformid", "=", formId);
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id",
                new QFilter[]{qFilter});
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0;
    }
}
