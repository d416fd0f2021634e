// Stand-in for the shop server (the real one can't be had): its scripts for the catalogue, categories, lists, filters, showcase and stockhouse.
package stubs;

/** The shop server's scripts for the catalogue, categories, lists, filters, showcase and stockhouse; ShopServer registers them. */
final class BrowseScripts {

	static void register() {
	}
}
