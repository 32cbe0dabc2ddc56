/*
 * Stand-in for the app store's billing service, which can't be had here: every purchase answers
 * unpaid, unless a test's own call sets it paid.
 */
package com.prirerio.billing;

public class BillingService {
	private static boolean sPaid = false;

	/** Only tests call this; nothing in the app does. */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	/** Asks the store to buy the item; true when it was paid. */
	public static boolean purchase(String item) {
		return sPaid;
	}
}
