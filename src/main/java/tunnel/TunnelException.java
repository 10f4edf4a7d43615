/*
 * Checked exception carrying the reason a session ended.
 */
package tunnel;

/** 会话终止异常：认证失败或服务端断开。 */
public final class TunnelException extends Exception {
	public TunnelException(String message) { super(message); }
}
