package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

/**
 * Stand-in for the host platform: the base of a conversion plug-in. The host calls the events in
 * the order they are declared here.
 */
public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private BillEntityType tgtMainType;
    private OperateOption option;

    /** Called by the host before the events. */
    public void setContext(MainEntityType srcMainType, BillEntityType tgtMainType, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
