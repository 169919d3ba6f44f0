/*
 * Fills each bill's person and phone from the business person whose name matches the bill's
 * publisher, before the save transaction. This happens only when an EAS configuration exists and
 * the CQScm one does not. It first collects one publisher name per valid bill, then queries the
 * enabled, audited pur_bizperson records with those names in one call. Finally it writes the
 * matched person id and phone back to the bills.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;

/**
 * @description:根据发布人名称查找业务员，并将业务员和电话保存到单据中
 */
public class SouBizpersonSaveOp extends AbstractOperationServicePlugIn {


    /**
     * 设置根据保存操作加载的单据数据的属性<br/>
     * 方法内不可以对数据进行更新存储操作
     *
     * @param e 准备属性值事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("publisher");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("phone");
    }

    /**
     * 执行操作事务前调用
     *
     * @param e 操作事件参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 只有EAS的单据走这里
        if ( ApiConfigUtil.hasEASConfig() && !ApiConfigUtil.hasCQScmConfig()) {
            Set<String> publishers = new HashSet<>();
            Map<Long, String> billMap = new HashMap<>();
            Map<String, String> publisherMap = new HashMap<>();

            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
            for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {

                DynamicObject dynamicObject = validExtDataEntity.getDataEntity();
                long billId = dynamicObject.getLong("id");
                String publisher = dynamicObject.getString("publisher");
                if (StringUtils.isNotEmpty(publisher)) {
                    // Only the text after the last underscore is used as the name, so a publisher
                    // "a_b" is looked up as "b".
                    if (publisher.contains("_")) {
                        String[] parts = publisher.split("_");
                        publisher = parts[parts.length - 1];
                    }

                    publishers.add(publisher);
                    // billMap keeps each bill's extracted name so the second loop does not parse
                    // the publisher again.
                    billMap.put(billId, publisher);
                }

            }
            // Results are ordered by id; when two persons share a name, the later put into
            // publisherMap wins.
            DynamicObjectCollection personDyns =
                    QueryServiceHelper.query("pur_bizperson", "id,user,name,group,phone"
                            , new QFilter[]{new QFilter("name", "in", publishers)
                                    .and("enable", "=", "1").and("status", "=", "C")}, "id");
            // With no matching person nothing is written, and every bill keeps its current person
            // and phone.
            if (personDyns != null && !personDyns.isEmpty()) {
                for (DynamicObject personDyn : personDyns) {
                    String name = personDyn.getString("name");
                    long personId = personDyn.getLong("id");
                    String phone = personDyn.getString("phone");

                    // Person id and phone are joined into one string with an underscore and split
                    // apart again below.
                    publisherMap.put(name, String.valueOf(personId) + "_" + phone);
                }
                for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
                    DynamicObject dynamicObject = validExtDataEntity.getDataEntity();
                    long billId = dynamicObject.getLong("id");
                    String publisher = billMap.get(billId);
                    if (publisher != null) {
                        String personInfo = publisherMap.get(publisher);
                        if (StringUtils.isNotEmpty(personInfo)) {
                            String[] infos = personInfo.split("_");
                            dynamicObject.set("person", infos[0]);
                            // Phone is set only when the split yields a second part, so an empty
                            // phone ("12_" splits to one part) leaves the bill's phone as it was.
                            if (infos.length > 1) {
                                dynamicObject.set("phone", infos[1]);
                            }
                        }
                    }
                }
            }

        }


    }
}
