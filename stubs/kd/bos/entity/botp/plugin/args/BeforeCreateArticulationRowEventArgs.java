package kd.bos.entity.botp.plugin.args;

/**
 * Stand-in for the host platform: the write-back event before a link row is made.
 */
public class BeforeCreateArticulationRowEventArgs {
}
