// Stand-in for the shop server (the real one can't be had): its scripts for the points, push categories, error reports and web pages.
package stubs;

/** The shop server's scripts for the points, push categories, error reports and web pages; ShopServer registers them. */
final class PageScripts {

	static void register() {
	}
}
