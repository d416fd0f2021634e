package gr.cyravio.eshop.gr.fragments;

import gr.cyravio.eshop.gr.structures.appFragment;

public class MapFragment extends appFragment
{
	/**
	 * Argument key names for this fragment's bundle, shared as constants.
	 */
	public static final String PARAM_POINT = "point";
	public static final String PARAM_LIST  = "list";
}
