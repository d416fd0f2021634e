// Stand-in for the shop server (the real one can't be had): its scripts for the basket validation, shipping, payment and checkout.
package stubs;

/** The shop server's scripts for the basket validation, shipping, payment and checkout; ShopServer registers them. */
final class CheckoutScripts {

	static void register() {
	}
}
