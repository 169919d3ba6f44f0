package kd.bos.entity.botp.plugin.args;

/**
 * Stand-in for the host platform: the write-back event before the write-back tracks the links.
 */
public class BeforeTrackEventArgs {
}
