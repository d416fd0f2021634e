// Stand-in for the shop server (the real one can't be had): its scripts for the notifications and the home-screen widget.
package stubs;

/** The shop server's scripts for the notifications and the home-screen widget; ShopServer registers them. */
final class PushScripts {

	static void register() {
	}
}
