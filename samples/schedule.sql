-- Sourcing tables all empty: the three sourcing schedule jobs get status 0, the other job is left alone.
INSERT INTO T_SCH_SCHEDULE (FNUMBER, FSTATUS) VALUES ('sou_soubidautoopen_SKDP_S', '1');
INSERT INTO T_SCH_SCHEDULE (FNUMBER, FSTATUS) VALUES ('sou_SouBidBillAutoConfirm_SKDP_S', '1');
INSERT INTO T_SCH_SCHEDULE (FNUMBER, FSTATUS) VALUES ('sou_souinqueryautoopen_SKDP_S', '1');
INSERT INTO T_SCH_SCHEDULE (FNUMBER, FSTATUS) VALUES ('pur_other_SKDP_S', '1');
