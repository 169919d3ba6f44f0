package kd.scm.common.isc.util;

/**
 * Stand-in for an outside system: the integration service (ISC) save helper of bid bills. It
 * records what it is handed, as the inquiry helper does.
 */
public class SouBidBillSaveUtil extends SouInquirySaveUtil {
}
