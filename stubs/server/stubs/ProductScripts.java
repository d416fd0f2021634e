// Stand-in for the shop server (the real one can't be had): its scripts for the product page, reviews, send to a friend and search.
package stubs;

/** The shop server's scripts for the product page, reviews, send to a friend and search; ShopServer registers them. */
final class ProductScripts {

	static void register() {
	}
}
