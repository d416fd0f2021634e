package gr.cyravio.eshop.gr.statics;

import android.widget.ImageView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Threads;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import gr.cyravio.eshop.gr.R;

/**
 * Loads images with Picasso, optionally into an ImageView.
 */
public class ImageDownloader{

	public static final boolean DEBUG = false;

	/**
	 * Creates a Picasso request for the given url
	 * @param url The target url to download
	 * @return The request creator, or null on error.
	 */
	public static RequestCreator DownloadImage(String url) {
		// Every overload ends in the five-argument version with these defaults: no image view,
		// placeholder 0 (none), resize false and wizard 0.
		return DownloadImage(url, null);
	}

	/**
	 * Creates a Picasso request for the given url
	 * @param url The target url to download
	 * @param image_view The image view holder to display the image.
	 * @return The request creator, or null on error.
	 */
	public static RequestCreator DownloadImage(String url, ImageView image_view) {
		return DownloadImage(url, image_view, 0);
	}

	/**
	 * Creates a Picasso request for the given url
	 * @param url The target url to download
	 * @param image_view The image view holder to display the image.
	 * @param load_temp_resource The placeholder resource shown while the image loads.
	 * @return The request creator, or null on error.
	 */
	public static RequestCreator DownloadImage(String url, ImageView image_view, int load_temp_resource) {
		return DownloadImage(url, image_view, load_temp_resource, false);
	}

	/**
	 * Creates a Picasso request for the given url
	 * @param url The target url to download
	 * @param image_view The image view holder to display the image.
	 * @param load_temp_resource The placeholder resource shown while the image loads.
	 * @param resize Not used.
	 * @return The request creator, or null on error.
	 */
	public static RequestCreator DownloadImage(String url, ImageView image_view, int load_temp_resource, boolean resize) {
		return DownloadImage(url, image_view, load_temp_resource, resize, 0);
	}

	/**
	 * Creates a Picasso request for the given url
	 * @param url The target url to download
	 * @param image_view The image view holder to display the image.
	 * @param load_temp_resource The placeholder resource shown while the image loads.
	 * @param resize Not used.
	 * @param wizard Not used.
	 * @return The request creator, or null when the call was posted to the UI thread or on error.
	 */
	public static RequestCreator DownloadImage(final String url, final ImageView image_view, final int load_temp_resource, final boolean resize, final int wizard) {
		// Off the main thread, with a view, the call is reposted to the view and returns null at
		// once. Callers off the main thread therefore never get the request back. Without a view
		// the request is only built and returned; no load starts until the caller uses it.
		try {
			// Set the image on UI THREAD
			if (!Threads.isMainThread() && image_view != null) {
				// Picasso must attach to an ImageView on the main thread. The posted call
				// re-enters this method there, where isMainThread is true, so it runs through
				// instead of posting again.
				image_view.post(new Runnable() {
					@Override
					public void run() {
						DownloadImage(url, image_view, load_temp_resource, resize, wizard);
					}
				});
				return null;
			}

			// A blank url makes Picasso throw; the catch below turns that into a null return.
			RequestCreator request_creator = Picasso.get().load(url);
			// 0 means "no placeholder". Picasso rejects a placeholder id of 0, so it is only set
			// for a real resource.
			if (load_temp_resource != 0) {
				request_creator.placeholder(load_temp_resource);
			}
			if (image_view != null) {
				request_creator.into(image_view);
			}
			return request_creator;
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
			return null;
		}
	}

	/**
	 * Creates a Picasso request for the given drawable resource
	 * @param resource The drawable resource to load
	 * @return The request creator, or null on error.
	 */
	public static RequestCreator DownloadImage(int resource) {
		// Same overload chain as the url version, ending in the five-argument method with the same
		// defaults.
		return DownloadImage(resource, null);
	}

	/**
	 * Creates a Picasso request for the given drawable resource
	 * @param resource The drawable resource to load
	 * @param image_view The image view holder to display the image.
	 * @return The request creator, or null on error.
	 */
	public static RequestCreator DownloadImage(int resource, ImageView image_view) {
		return DownloadImage(resource, image_view, 0);
	}

	/**
	 * Creates a Picasso request for the given drawable resource
	 * @param resource The drawable resource to load
	 * @param image_view The image view holder to display the image.
	 * @param load_temp_resource The placeholder resource shown while the image loads.
	 * @return The request creator, or null on error.
	 */
	public static RequestCreator DownloadImage(int resource, ImageView image_view, int load_temp_resource) {
		return DownloadImage(resource, image_view, load_temp_resource, false);
	}

	/**
	 * Creates a Picasso request for the given drawable resource
	 * @param resource The drawable resource to load
	 * @param image_view The image view holder to display the image.
	 * @param load_temp_resource The placeholder resource shown while the image loads.
	 * @param resize Not used.
	 * @return The request creator, or null on error.
	 */
	public static RequestCreator DownloadImage(int resource, ImageView image_view, int load_temp_resource, boolean resize) {
		return DownloadImage(resource, image_view, load_temp_resource, resize, 0);
	}

	/**
	 * Creates a Picasso request for the given drawable resource
	 * @param resource The drawable resource to load; 0 loads the empty drawable
	 * @param image_view The image view holder to display the image.
	 * @param load_temp_resource The placeholder resource shown while the image loads.
	 * @param resize Not used.
	 * @param wizard Not used.
	 * @return The request creator, or null when the call was posted to the UI thread or on error.
	 */
	public static RequestCreator DownloadImage(final int resource, final ImageView image_view, final int load_temp_resource, final boolean resize, final int wizard) {
		// Same threading rule as the url version: off the main thread with a view, it reposts
		// itself and returns null.
		try {
			// Set the image on UI THREAD
			if (!Threads.isMainThread() && image_view != null) {
				image_view.post(new Runnable() {
					@Override
					public void run() {
						DownloadImage(resource, image_view, load_temp_resource, resize, wizard);
					}
				});
				return null;
			}

			// Picasso rejects resource id 0, so 0 is swapped for the empty drawable. Passing 0
			// therefore clears the view instead of throwing.
			RequestCreator request_creator = Picasso.get().load(resource == 0 ? R.drawable.empty : resource);
			if (load_temp_resource != 0) {
				request_creator.placeholder(load_temp_resource);
			}
			if (image_view != null) {
				request_creator.into(image_view);
			}
			return request_creator;
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
			return null;
		}
	}

}
