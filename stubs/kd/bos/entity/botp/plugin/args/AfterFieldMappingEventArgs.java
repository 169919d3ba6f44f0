package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

/**
 * Stand-in for the host platform: the conversion event after the fields of the targets are mapped.
 */
public class AfterFieldMappingEventArgs extends ConvertEventArgs {
    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        super(targetExtDataEntitySet);
    }
}
