// Stand-in for the shop server (the real one can't be had): its scripts for the login, account, orders and wishlist.
package stubs;

/** The shop server's scripts for the login, account, orders and wishlist; ShopServer registers them. */
final class AccountScripts {

	static void register() {
	}
}
