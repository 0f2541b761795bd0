package app.ifree.purchase;

/**
 * The exception is thrown when trying to set a wrong PurchaseListener
 * 
 */
public class IllegalPurchaseListener extends Exception {
	private static final long serialVersionUID = -4655371953917588302L;

	public IllegalPurchaseListener() {
		super("The IPurchaseListener must be an instance of an Activity class");
	}
}
