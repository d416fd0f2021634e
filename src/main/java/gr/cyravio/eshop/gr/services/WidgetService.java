/*
 * Supplies the widget's list with a ListProvider built on the application context.
 */
package gr.cyravio.eshop.gr.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService
{

   @Override
   public RemoteViewsFactory onGetViewFactory(Intent intent)
   {
      return new ListProvider(this.getApplicationContext());
   }

}
