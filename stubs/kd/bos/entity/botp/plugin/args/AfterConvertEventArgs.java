package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

/**
 * Stand-in for the host platform: the conversion event after the targets are built.
 */
public class AfterConvertEventArgs extends ConvertEventArgs {
    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        super(targetExtDataEntitySet);
    }
}
