/*
 * Helpers shared by the tests. seed parses JSON text and hands it to the Store, run turns
 * primitive ids into keys and calls Host.executeOperate with an empty OperateOption, and stored
 * loads a bill by entity and id.
 */
package kd.scm.sou.opplugin;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** Seeds the store and runs operations the way the runner does. */
final class TestData {
    private TestData() {
    }

    static void seed(String json) {
        Store.seed(JSON.parseObject(json));
    }

    static OperationResult run(String entity, String operation, long... ids) {
        // The ids are boxed one by one, because a long[] cannot stand where Object[] is expected;
        // order is kept, and no ids gives an empty array.
        Object[] pks = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pks[i] = ids[i];
        }
        return Host.executeOperate(operation, entity, pks, OperateOption.create());
    }

    static DynamicObject stored(String entity, long id) {
        return Store.loadCopy(entity, id);
    }
}
