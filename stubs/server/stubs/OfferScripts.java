// Stand-in for the shop server (the real one can't be had): its scripts for the specials, crazy Sundays, newsletter and wizards.
package stubs;

/** The shop server's scripts for the specials, crazy Sundays, newsletter and wizards; ShopServer registers them. */
final class OfferScripts {

	static void register() {
	}
}
