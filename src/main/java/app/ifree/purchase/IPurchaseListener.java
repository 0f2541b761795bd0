package app.ifree.purchase;

/**
 * A consumer of the answers of DataService
 */
public interface IPurchaseListener {
	/**
	 * @param code one of MC_* constants of IPurchasing
	 * @param data the data of the answer, if any
	 */
	public void callback(int code, Object data);
}
