package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

/**
 * Stand-in for the host platform: what the conversion events after mapping carry: the target
 * bills built so far.
 */
public class ConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public ConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
