package app.ifree.purchase;

/**
 * The exception is thrown when calling an illegal method in current Purchase state
 *
 */
public class IllegalPurchaseState extends Exception {
	private static final long serialVersionUID = -8214929282633623148L;
	
	public IllegalPurchaseState() {
		super("This operation is not allowed in current state of Purchase object");
	}
}
