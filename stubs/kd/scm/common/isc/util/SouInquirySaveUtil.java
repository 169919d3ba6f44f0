package kd.scm.common.isc.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Stand-in for an outside system: the integration service (ISC) save helper. It records the
 * bill numbers and row data handed to it before and after the bills are added.
 */
public class SouInquirySaveUtil {

    public void beforeAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        Store.recordPayload(getClass().getSimpleName() + ".beforeAddEntity " + JSON.toJSONString(headDataMap.keySet()) + " " + JSON.toJSONString(entryDataMap.keySet()));
    }

    public void afterAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        Store.recordPayload(getClass().getSimpleName() + ".afterAddEntity " + JSON.toJSONString(headDataMap.keySet()));
    }
}
