/*
 * Subclass of the AndroidX DrawerLayout whose constructors and openDrawer overrides only pass
 * their arguments to the superclass, so it behaves the same as DrawerLayout while being a separate
 * type that code and layouts can refer to.
 */
package gr.cyravio.eshop.gr.structures;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class MainDrawerLayout extends DrawerLayout
{
    //region Override contructors
    public MainDrawerLayout(Context context)
    {
        super(context);
    }

    public MainDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MainDrawerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    //endregion


    //region Class Methods
    @Override
    public void openDrawer(int gravity)
    {
        super.openDrawer(gravity);
    }

    @Override
    public void openDrawer(View drawerView)
    {
        super.openDrawer(drawerView);
    }
    //endregion
}
