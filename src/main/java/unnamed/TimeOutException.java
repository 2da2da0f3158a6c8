package unnamed;

/**
 * A request took longer than Navigator.timeOut seconds.
 */
public final class TimeOutException extends AppException {

	/**
	 * The code goes to AppException with the shared time-out message.
	 */
	public TimeOutException(int code) {
		super(Messages.getString("time_out_error"), code);
	}
}
