package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business partners of suppliers and their users, read from stored base data:
 * <ul>
 * <li>"bd_supplier": id, bizpartner (the supplier's partner), org (the org it belongs to);</li>
 * <li>"bos_bizpartneruser": user, bizpartner, isadmin (partner administrator), enable ("1" enabled).</li>
 * </ul>
 */
public class BizPartnerUtil {

    private static final String SUPPLIER = "bd_supplier";
    private static final String PARTNER_USER = "bos_bizpartneruser";

    /** The partner of the supplier, or 0 when it has none. */
    public static Long getBizPartnerBySupplier(Long supplierId) {
        DynamicObject supplier = QueryServiceHelper.queryOne(SUPPLIER, "bizpartner",
                new QFilter[] { new QFilter("id", "=", supplierId) });
        return supplier == null ? 0L : supplier.getLong("bizpartner");
    }

    /** The administrator users of the partners. */
    public static List<Long> getAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        return userIds(bizPartnerIds, new QFilter("isadmin", "=", Boolean.TRUE));
    }

    /** The enabled users of the partners. */
    public static List<Long> getSupEnableUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        return userIds(bizPartnerIds, new QFilter("enable", "=", "1"));
    }

    /** All users of the partners. */
    public static List<Long> getSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        return userIds(bizPartnerIds, null);
    }

    /** The suppliers in the org whose partner the current user is an enabled user of. */
    public static List<Long> getSupplierByUserAndOrgOfBizPartner(Long orgId) {
        List<Long> partnerIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PARTNER_USER, "bizpartner",
                new QFilter[] { new QFilter("user", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("enable", "=", "1") })) {
            partnerIds.add(row.getLong("bizpartner"));
        }
        List<Long> supplierIds = new ArrayList<>();
        if (partnerIds.isEmpty()) {
            return supplierIds;
        }
        for (DynamicObject row : QueryServiceHelper.query(SUPPLIER, "id",
                new QFilter[] { new QFilter("bizpartner", "in", partnerIds), new QFilter("org", "=", orgId) }, "id")) {
            supplierIds.add(row.getLong("id"));
        }
        return supplierIds;
    }

    /** The distinct users of the partners that pass the filter, in stored order. */
    private static List<Long> userIds(Collection<Long> bizPartnerIds, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        if (bizPartnerIds == null || bizPartnerIds.isEmpty()) {
            return ids;
        }
        QFilter partnerFilter = new QFilter("bizpartner", "in", bizPartnerIds);
        QFilter[] filters = filter == null ? new QFilter[] { partnerFilter } : new QFilter[] { partnerFilter, filter };
        for (DynamicObject row : QueryServiceHelper.query(PARTNER_USER, "user", filters)) {
            long userId = row.getLong("user");
            if (userId != 0 && !ids.contains(userId)) {
                ids.add(userId);
            }
        }
        return ids;
    }
}
