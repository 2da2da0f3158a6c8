/*
 * Abstract checked exception that carries a numeric error code along with its message.
 */
package unnamed;

public abstract class AppException extends Exception {

	public final int errorCode;

	protected AppException(String msg, int errId) {
		super(msg);
		this.errorCode = errId;
	}

}
