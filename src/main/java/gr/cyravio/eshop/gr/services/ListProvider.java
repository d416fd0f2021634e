/*
 * Builds the rows of the widget's crazy-products list straight from the static
 * HomescreenWidget.crazy_products list, reading it afresh on each call without taking a copy. Each
 * row shows title, id, category, prices, stock state and image, and sets a fill-in intent with a
 * product deep link. The system merges that intent into the ACTION_DEEP_LINK template that
 * HomescreenWidget places on the list. The lifecycle callbacks are empty, because the data is kept
 * up to date by the widget itself.
 */
package gr.cyravio.eshop.gr.services;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.structures.Product;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

	private Context	context;
	private Intent	intent_click;

	public ListProvider(Context context) {
		this.context = context;

		// One intent is reused for all rows; getViewAt overwrites its KEY_DEEP_LINK extra before
		// each row sets its fill-in intent.
		intent_click = new Intent(context, HomescreenWidget.class);
		intent_click.setAction(HomescreenWidget.ACTION_DEEP_LINK);
		intent_click.putExtra(HomescreenWidget.KEY_DEEP_LINK, "");
	}

	@Override
	public void onCreate() {}

	@Override
	public void onDataSetChanged() {}

	@Override
	public void onDestroy() {}

	@Override
	public int getCount() {
		// Follows the shared list, which is empty until HomescreenWidget restores it from the
		// cache or a download fills it.
		return HomescreenWidget.crazy_products.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		try {
			RemoteViews retval = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
			// A position past the end of the list throws here and is caught below, and the method
			// then returns null.
			Product crazy = HomescreenWidget.crazy_products.get(position);

			retval.setTextViewText(R.id.widget_list_item_title, Strings.NullToEmpty(crazy.title));
			retval.setTextViewText(R.id.widget_list_item_id, Strings.NullToEmpty(crazy.id));
			retval.setTextViewText(R.id.widget_list_item_category, Strings.NullToEmpty(crazy.category));
			retval.setTextViewText(R.id.widget_list_item_price_old, context.getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(crazy.price_old)));
			retval.setViewVisibility(R.id.widget_list_item_price_old, Strings.isEmptyOrNull(crazy.price_old) ? View.GONE : View.VISIBLE);
			retval.setTextViewText(R.id.widget_list_item_price, Strings.NullToEmpty(crazy.price));
			retval.setViewVisibility(R.id.widget_list_item_price_container, crazy.float_price > 0 ? View.VISIBLE : View.GONE);
			retval.setViewVisibility(R.id.widget_list_item_exhausted, crazy.float_price <= 0 ? View.VISIBLE : View.GONE);

			retval.setBitmap(R.id.widget_list_item_image, "setImageBitmap", crazy.GetBitmapNow());

			intent_click.putExtra(HomescreenWidget.KEY_DEEP_LINK, "eshopgr://product/id=" + Strings.EncodeUTF8(Strings.NullToEmpty(crazy.id)));
			retval.setOnClickFillInIntent(R.id.widget_list_item_base, intent_click);

			return retval;
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		return null;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host use its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and are declared unstable, because the list contents are replaced on
		// each refresh.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
