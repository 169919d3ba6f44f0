package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;

/**
 * Stand-in for the host platform: the base of a write-back plug-in, which the host calls when a
 * converted target bill is saved or deleted.
 */
public abstract class AbstractWriteBackPlugIn {

    public void beforeTrack(BeforeTrackEventArgs e) {
    }

    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
    }
}
