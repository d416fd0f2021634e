/*
 * Base fragment that registers itself with FragmentNavigator as the current fragment both when its
 * view is created and on every resume. On each resume it also records itself in the history.
 */
package gr.cyravio.eshop.gr.structures;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.objects.Fragment;

import gr.cyravio.eshop.gr.fragments.HistoryFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

public class appFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentNavigator.SetCurrentFragment(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        FragmentNavigator.SetCurrentFragment(this);
        HistoryFragment.UpdateHistory(this);

        // On low-memory devices a garbage collection is requested after each resume, once the
        // fragment has been registered.
        if (DataManager.LOW_MEMORY_DEVICE)
            System.gc();
    }
}
