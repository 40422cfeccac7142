package kd.bos.entity.plugin.args;

/**
 * Stand-in of the host platform's arguments after an operation's transaction.
 */
public class AfterOperationArgs {
}
