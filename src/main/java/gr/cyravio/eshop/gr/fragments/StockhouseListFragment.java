/*
 * Shows a grid of stock products for one list id. The grid is built from launch arguments: an id,
 * a title, filter values under keys starting with "fid-", and any other extras.
 * SetInitialArguments must run first, because it sorts those arguments and derives the cache files
 * and deep links that onCreateView relies on. onCreateView then, on background threads, either
 * downloads the list XML and parses it with parseXML, or restores a serialized copy. Alongside
 * that, it downloads the filter groups and marks the ones already chosen. The list is published
 * into grid_items, which the adapter reads directly, and run_update_data refreshes the grid on the
 * UI thread. StoreAndDestroy saves the state, and choosing filters in ShowListFiltersDialog starts
 * a new download.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.CopyItemDialog;
import gr.cyravio.eshop.gr.dialogs.ListFiltersDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.parsers.FiltersParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.ListFilter;
import gr.cyravio.eshop.gr.structures.ListFilterGroup;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the product list, the filter groups and four cache files for one id plus its extras and
 * filters; the inner adapter reads the outer grid_items and selected_position fields rather than
 * keeping its own data.
 */
public class StockhouseListFragment extends appFragment {

    private nvkGridView viewGrid;
    private GridAdapter gridAdapter;
    /**
     * Root view; StoreAndDestroy and OnFinish null it, and both parseXML and run_update_data check
     * it to stop once the view is gone.
     */
    private View viewBase;

    //data
    private ArrayList<Product> grid_items;

    //λίστα φίλτρων
    private ArrayList<ListFilterGroup> filters_list;
    /**
     * Taken from the typeid element (true when its text is "1") or from the serialized cache, and
     * passed to the activity to show or hide the filters icon.
     */
    public boolean hasFilters;

    //Μεταβλητές για το φιλτράρισμα
    private String DATA_FILTERS_STRING;
    /**
     * Filter arguments keyed "fid-…"; a value may hold several filter keys joined by "|", for
     * example "fid-3" mapped to "12|15".
     */
    private Map<String, String> DATA_FILTERS;
    /**
     * Extra arguments as a run of "&key=value" pairs with URL-encoded values; it takes part in the
     * cache names and in every link built in SetInitialArguments.
     */
    private String DATA_EXTRA_STRING;
    private Map<String, String> DATA_EXTRA;
    private String DATA_ID;
    public static final String PARAM_ID = "id";
    public static final String PARAM_PAGETITLE = "pagetitle";
    public static final String PARAM_PAGE_TITLE = "page_title";

    //αρχεία xml
    private File fragmentFile;//eshop_stockhouse_list_ΔΙΑΚΡΙΤΙΚΌ.xml
    /**
     * Its name hashes only the id and the extras, so every filter combination of the same list
     * shares one filters file.
     */
    private File fileFilters;//eshop_stockhouse_filters_ΔΙΑΚΡΙΤΙΚΌ.xml
    /**
     * Derived from fragmentFile by DataManager.SetSerialFile; StoreAndDestroy writes the title,
     * hasFilters and grid_items into it.
     */
    private File serialFile;
    private File serialFilters;

    /**
     * Index of the product last tapped, or -1 for none; GotoTarget scrolls the grid to it after
     * the next layout and then resets it to -1.
     */
    private int selected_position = -1;
    private int parse_retry = 0;
    /**
     * Set at the end of run_bg_download_filters only when that runnable does not return early;
     * run_update_data offers the automatic back navigation only once this is true.
     */
    private boolean filters_downloaded;

    /**
     * Serializes the visible state so run_bg_read_serial_file can restore the list later without a
     * download, then drops the views and data. Each file is written in its own try, so a failed
     * list write does not stop the filters write. A null serialization result is stored as empty
     * text.
     */
    @Override
    public void StoreAndDestroy() {
        //αποθήκευση του fragment
        try {
            Map<String, Object> pairs = new HashMap<>();
            // The key "fragment_title" must match the one run_bg_read_serial_file reads, along
            // with "hasFilters" and "grid_items".
            pairs.put("fragment_title", BREADCRUMB_TITLE);
            pairs.put("hasFilters", hasFilters);
            pairs.put("grid_items", grid_items);
            LocalFiles.WriteStringToFile(serialFile, Strings.NullToEmpty(Serializer.ObjectToString(pairs)));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        //αποθήκευση των φίλτρων
        try {
            Map<String, Object> pairs = new HashMap<>();
            pairs.put("filters_list", filters_list);
            LocalFiles.WriteStringToFile(serialFilters, Strings.NullToEmpty(Serializer.ObjectToString(pairs)));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        //καθαρισμός μεταβλητών
        if (viewGrid != null) {
            // The adapter is detached before the fields are nulled, so the grid no longer calls
            // getCount or getView against data that is being cleared.
            viewGrid.setAdapter(null);
        }
        // Nulling viewBase also tells a parse still running in the background to stop adding
        // items.
        viewBase = null;
        viewGrid = null;
        grid_items = null;
        filters_list = null;
        gridAdapter = null;
    }

    @Override
    public void OnFinish() {
        // Same cleanup as StoreAndDestroy, but nothing is saved to the cache files.
        super.OnFinish();
        if (viewGrid != null) {
            viewGrid.setAdapter(null);
        }
        viewBase = null;
        viewGrid = null;
        grid_items = null;
        filters_list = null;
        gridAdapter = null;
    }

    @Override
    public void SetInitialArguments(Bundle arguments) {
        // The title defaults to the ellipsis string. When both title keys are present,
        // "page_title" wins because it is checked last.
        String title = ApplicationClass.context.getString(R.string.symbol_ellipsis);

        //Βασικές παράμετροι
        if (arguments != null && arguments.containsKey(PARAM_ID)) {
            DATA_ID = Strings.NullToEmpty(arguments.getString(PARAM_ID));
        }
        if (arguments != null && arguments.containsKey(PARAM_PAGETITLE)) {
            title = Strings.NullToEmpty(arguments.getString(PARAM_PAGETITLE));
        }
        if (arguments != null && arguments.containsKey(PARAM_PAGE_TITLE)) {
            title = Strings.NullToEmpty(arguments.getString(PARAM_PAGE_TITLE));
        }
        if (Strings.isEmptyOrNull(DATA_ID)) {
            // With no id given, a name derived from the current time is used, so the cache file
            // names are new for each call and no earlier cache matches.
            DATA_ID = LocalFiles.MD5Filename(System.currentTimeMillis() + "");
        }

        //FILTERS
        DATA_EXTRA_STRING = "";
        DATA_FILTERS_STRING = "";
        DATA_FILTERS = new HashMap<>();
        DATA_EXTRA = new HashMap<>();
        if (arguments != null) {
            try {
                // Keys other than the three reserved ones, and only those with non-empty string
                // values, are sorted here. Keys starting with "fid-" go into the filters with
                // their values appended raw. All other keys go into the extras with UTF-8
                // URL-encoded values, so an extra q with value "a b" adds "&q=a+b". A non-string
                // Bundle value is read as null by getString and is therefore skipped.
                for (String key : arguments.keySet()) {
                    if (key != null
                            && !key.equals(PARAM_ID)
                            && !key.equals(PARAM_PAGETITLE)
                            && !key.equals(PARAM_PAGE_TITLE)
                            && !Strings.isEmptyOrNull(arguments.getString(key))
                            ) {
                        if (key.startsWith("fid-")) {
                            DATA_FILTERS.put(key, arguments.getString(key));
                            DATA_FILTERS_STRING = DATA_FILTERS_STRING + "&" + key + "=" + arguments.getString(key);
                        } else {
                            DATA_EXTRA.put(key, arguments.getString(key));
                            DATA_EXTRA_STRING = DATA_EXTRA_STRING + "&" + key + "=" + URLEncoder.encode(arguments.getString(key), "utf-8");
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception here ends the loop, keeping the pairs collected before it.
                ErrorHandler.PrintError(ex);
            }
        }

        //Παραγωγή ονόματος αρχείου
        UpdateFragmentFile();

        //Θέσε τα breadcrumbs
        SetBackstack("stockhouse_list", title, "eshopgr://stockhouse_list/id=" + DATA_ID + DATA_EXTRA_STRING + DATA_FILTERS_STRING, false);

        // DEEP_LINK_SCHEME and DEEP_LINK_URL pass each part through Strings.EncodeUTF8, while the
        // backstack link and DEEP_LINK_APP use the strings exactly as built above.
        DEEP_LINK_SCHEME = "eshopgr://stockhouse_list/id=" + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_ID)) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING)) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_FILTERS_STRING));
        DEEP_LINK_URL = "http://app.store.example/stockhouse_list/id=" + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_ID)) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_EXTRA_STRING)) + Strings.EncodeUTF8(Strings.NullToEmpty(DATA_FILTERS_STRING));
        DEEP_LINK_APP = "android-app://gr.cyravio.eshop.gr/eshopgr/stockhouse_list/id=" + DATA_ID + DATA_EXTRA_STRING + DATA_FILTERS_STRING;
    }

    @Override
    public void onStop() {
        // Only delegates; the fragment keeps its data across stop.
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loading dialog shown below is dismissed by run_update_data or by one of the failure
        // paths of the background runnables.
        super.onCreateView(inflater, container, savedInstanceState);
        try {

            //Εμφάνισε το loading
            LoadingDialog.Show();

            //Inflate
            try {
                // If inflation fails, viewBase stays null; ManageViews then fails inside its own
                // try and this method returns null.
                viewBase = inflater.inflate(R.layout.fragment_list, container, false);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            //Manage
            ManageViews();

            // DataManager decides, from the XML file, its serial file and the other two arguments,
            // whether to download again; otherwise the serialized list is read from disk.
            if (DataManager.ShouldRequestFileFromServer(fragmentFile, serialFile, 900000L, true)) {
                Threads.RunOnBackground(run_bg_download_xml);
            } else {
                Threads.RunOnBackground(run_bg_read_serial_file);
            }

            // The filters download runs whichever branch was taken above, so the list and filter
            // runnables may finish in either order.
            Threads.RunOnBackground(run_bg_download_filters);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return viewBase;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (gridAdapter != null) {
            // Lets the adapter recompute its column count for the new configuration.
            gridAdapter.onConfigurationChanged();
        }
    }

    //Ορίζει τα components του fragment
    private void ManageViews() {
        try {
            viewGrid = (nvkGridView) viewBase.findViewById(R.id.fragment_grid);
            // The adapter is created with a null list; its ArrayAdapter base keeps an empty list,
            // and the grid gets its rows from grid_items through getCount and getView instead.
            gridAdapter = new GridAdapter(getActivity(), R.layout.fragment_points_grid_item, null);
            viewGrid.setAdapter(gridAdapter);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    //Ξαναφτιάξε το button των φίλτρων
    private void FixFilterButton() {
        try {
            ((MainActivity) getActivity()).ManageFiltersIcon(hasFilters, DataManager.CountListSelectedFilters(filters_list));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    //Παραγωγή ονόματος αρχείου
    //eshop_stockhouse_list_ΔΙΑΚΡΙΤΙΚΌ.xml
    //ID + ΟΛΑ ΑΥΤΆ ΠΟΥ ΠΕΡΝΑΝΕ ΣΤΟ BACKSTACK + ΤΑ FILTERS
    private void UpdateFragmentFile() {
        // The list file hashes id, extras and filters, so each filter selection gets its own
        // cache, while the filters file leaves out the filters. For example, id "7", extras "&q=a"
        // and filters "&fid-1=2" hash "7&q=a&fid-1=2" for the list and "7&q=a" for the filters.
        fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_stockhouse_list_###.xml".replace("###", LocalFiles.MD5Filename(DATA_ID + DATA_EXTRA_STRING + DATA_FILTERS_STRING)));
        fileFilters = new File(LocalFiles.CacheDirectory + "eshop_stockhouse_filters_###.xml".replace("###", LocalFiles.MD5Filename(DATA_ID + DATA_EXTRA_STRING)));
        // The serial files are derived from the XML files, so calling this again moves all four
        // names together.
        serialFile = DataManager.SetSerialFile(fragmentFile);
        serialFilters = DataManager.SetSerialFile(fileFilters);
    }

    //Ενημέρωση του grid με τα δεδομένα
    private final Runnable run_update_data = () -> {
        try {

            if (viewBase == null) {
                return;
            }

            //αν δεν υπάρχει adapter. βγες. μάλλον το view καταστράφηκε
            if (gridAdapter == null || grid_items == null) {
                return;
            }

            // The adapter's override also recomputes the columns and queues the scroll to
            // selected_position before the grid redraws.
            gridAdapter.notifyDataSetChanged();

            if (grid_items.size() > 0) {

                //Κρύψε το μήνυμα κενής λίστας
                viewBase.findViewById(R.id.fragment_no_data).setVisibility(View.GONE);

                //Impressions
                GAnalytics.SendImpressions(getActivity(), getString(R.string.ga_impressions_list), grid_items, 0);

            } else {

                //ΣΒΉΣΕ ΤΑ ΑΡΧΕΊΑ XML & BIN ΌΠΩΣ ΌΜΩΣ ΔΕΝ ΦΕΡΕ ΤΙΠΟΤΑ
                if (fragmentFile != null) {
                    // An empty result removes both cache files, so the next open downloads again
                    // instead of restoring an empty list.
                    fragmentFile.delete();
                }
                if (serialFile != null) {
                    serialFile.delete();
                }

                //Δεν υπάρχει κανένα στοιχείο στο view
                View nodata = viewBase.findViewById(R.id.fragment_no_data);
                nodata.setVisibility(View.VISIBLE);

                //Χωρίς επιλεγμένα φίλτρα, γύρνα πίσω μετά από 3 δευτερόλεπτα
                if (filters_downloaded && DataManager.CountListSelectedFilters(filters_list) <= 0) {
                    nodata.postDelayed(() -> {
                        // The 3000 ms callback pops only if this fragment is still the current
                        // one, so it does not undo a navigation made in the meantime.
                        if (FragmentNavigator.currentFragment != null && FragmentNavigator.currentFragment == StockhouseListFragment.this) {
                            try {
                                FragmentNavigator.popBack();
                            } catch (Exception ex) {
                            }
                        }
                    }, 3000);
                }

            }

            //Manage filter button
            FixFilterButton();

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        LoadingDialog.Dismiss();
    };

    //Background downloader
    private final Runnable run_bg_download_xml = () -> {
        try {
            fragmentFile.delete();
            serialFile.delete();
        } catch (Exception ex) {
        }
        try {
            // Built once and shared by the three failure paths below.
            final Runnable err_bad_network = () -> Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, FragmentNavigator::popBack);
            Map<String, String> nameValuePairs = Remote.GetDefaultNameValuePairs();
            nameValuePairs.put(PARAM_ID, DATA_ID);
            //Filters
            String[] filters = null;
            if (DATA_FILTERS != null && DATA_FILTERS.size() > 0) {
                // The filters are handed to DataManager.FiltersToNameValuePairs together with the
                // pairs map; the array it returns is passed as the last argument of DownloadFile,
                // and an empty array is passed when there are no filters.
                filters = DataManager.FiltersToNameValuePairs(DATA_FILTERS, nameValuePairs);
            } else {
                filters = new String[]{};
            }
            //Extras
            if (DATA_EXTRA != null && DATA_EXTRA.size() > 0) {
                // put replaces any default pair with the same key; the id itself cannot be
                // replaced, because "id" never enters DATA_EXTRA.
                for (String key : DATA_EXTRA.keySet()) {
                    if (key != null) {
                        nameValuePairs.put(key, DATA_EXTRA.get(key));
                    }
                }
            }

            // Success also requires the saved file to exist, be readable and be longer than one
            // byte.
            if (RemoteFiles.DownloadFile("https://www.store.example/android/stock_listx.php", fragmentFile, nameValuePairs, null, Remote.CONNECTION_TIMEOUT, filters)) {

                //εμφάνισε τα αντικείμενα
                if (fragmentFile.exists() &&
                        fragmentFile.canRead() &&
                        fragmentFile.length() > 1) {

                    //Parse XML
                    final boolean hasXML = parseXML();
                    // A failed parse deletes the XML and its serial file, so the next open
                    // downloads again.
                    if (!hasXML) {
                        //Σβήσε το XML πρώτα
                        fragmentFile.delete();
                        serialFile.delete();
                        LoadingDialog.Dismiss();
                        Threads.RunOnUI(err_bad_network);
                    } else {
                        //refresh ui
                        Threads.RunOnUI(run_update_data);
                    }
                } else {
                    fragmentFile.delete();
                    LoadingDialog.Dismiss();
                    Threads.RunOnUI(err_bad_network);
                }
            } else {
                fragmentFile.delete();
                LoadingDialog.Dismiss();
                Threads.RunOnUI(err_bad_network);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    };

    //Background downloader για τα filters
    private final Runnable run_bg_download_filters = () -> {
        try {
            Map<String, String> nameValuePairs = Remote.GetDefaultNameValuePairs();
            nameValuePairs.put(PARAM_ID, DATA_ID);
            if (DATA_FILTERS != null && DATA_FILTERS.size() > 0) {
                for (String key : DATA_FILTERS.keySet()) {
                    if (key != null) {
                        nameValuePairs.put(key, DATA_FILTERS.get(key));
                    }
                }
            }
            if (DATA_EXTRA != null && DATA_EXTRA.size() > 0) {
                for (String key : DATA_EXTRA.keySet()) {
                    if (key != null) {
                        nameValuePairs.put(key, DATA_EXTRA.get(key));
                    }
                }
            }
            if (RemoteFiles.DownloadFile("https://www.store.example/android/stock_filtersx.php", fileFilters, nameValuePairs, null, Remote.CONNECTION_TIMEOUT, Remote.FieldNamesToArray(nameValuePairs))) {

                //εμφάνισε τα αντικείμενα
                if (fileFilters.exists() &&
                        fileFilters.canRead() &&
                        fileFilters.length() > 1) {

                    //Parse XML
                    String xml = LocalFiles.ReadFileContents(fileFilters);
                    FiltersParser parser = new FiltersParser();
                    // The current filters_list is passed to the parser with the text, and the
                    // parser's result replaces it.
                    filters_list = parser.parseFiltersXML(xml, filters_list);

                    //Σύγκρινε τα φίλτρα
                    if (filters_list != null) {
                        try {
                            if (DATA_FILTERS != null && DATA_FILTERS.size() > 0) {

                                for (String filter_key : DATA_FILTERS.keySet()) {
                                    if (filter_key != null) {
                                        String filter_value = DATA_FILTERS.get(filter_key);
                                        filter_value = Strings.NullToEmpty(filter_value);
                                        if (!Strings.isEmptyOrNull(filter_value)) {
                                            //multi split
                                            for (String filter_value_split : filter_value.split("\\|")) {
                                                if (Strings.isEmptyOrNull(filter_value_split)) {
                                                    continue;
                                                }
                                                //πηγαινε στα φίλτρα και σημείωσε το κάθε κομμάτι
                                                for (int i = 0; i < filters_list.size(); i++) {
                                                    ListFilterGroup group = filters_list.get(i);
                                                    // A piece is matched only inside the group whose key
                                                    // equals the argument key, not across all groups.
                                                    if (group.key.equals(filter_key)) {
                                                        for (int ii = 0; ii < group.filters.size(); ii++) {
                                                            ListFilter filter = group.filters.get(ii);
                                                            String fid = Strings.NullToEmpty(filter.key);
                                                            if (fid.equals(filter_value_split)) {
                                                                //σημείωσε το στοιχείο
                                                                filter.isChecked = true;
                                                                // Stops at the first filter with a matching key, so
                                                                // at most one filter per group is checked for each
                                                                // piece.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    }

                    //refresh ui
                    Threads.RunOnUI(this::FixFilterButton);

                } else {
                    // This early return, and the one below, leaves filters_downloaded false, which
                    // keeps the automatic back navigation in run_update_data off.
                    fileFilters.delete();
                    LoadingDialog.Dismiss();
                    return;
                }
            } else {
                fileFilters.delete();
                LoadingDialog.Dismiss();
                return;
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        filters_downloaded = true;
    };

    //Read serial
    private final Runnable run_bg_read_serial_file = () -> {
        try {
            String content = LocalFiles.ReadFileContents(serialFile);
            Map<String, Object> pairs = (Map<String, Object>) Serializer.StringToObject(content);
            // The saved title is applied with the current NAVIGATOR_TAG and UNIQUE_TAG, and then
            // the history entry is refreshed to match.
            SetBackstack(NAVIGATOR_TAG, (String) pairs.get("fragment_title"), UNIQUE_TAG, false);
            HistoryFragment.UpdateHistory(this);
            // A missing "hasFilters" entry counts as false.
            hasFilters = pairs.get("hasFilters") != null && ((boolean) pairs.get("hasFilters"));
            grid_items = (ArrayList<Product>) pairs.get("grid_items");
            Threads.RunOnUI(run_update_data);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            run_bg_download_xml.run();
        }
    };

    //parseXML
    private boolean parseXML() {
        try {

            // The adapter reads grid_items directly through getCount and getView, so replacing the
            // list (on the ui thread, at the end) is what the grid shows after notifyDataSetChanged.
            final ArrayList<Product> items = new ArrayList<>();

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            //Χωρίς DOCTYPE / εξωτερικές οντότητες, όπου υποστηρίζεται
            try {
                // A parser that does not know this feature throws, which is ignored, and parsing
                // goes on with the factory defaults.
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ex) {
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(fragmentFile);

            Element rootElement = document.getDocumentElement();

            //Υπάρχουν φίλτρα
            try {
                // Compares the text of the first typeid element; a missing element or an empty one
                // throws and leaves hasFilters as it was.
                hasFilters = rootElement.getElementsByTagName("typeid").item(0).getChildNodes().item(0).getNodeValue().equals("1");
            } catch (Exception ex) {
            }

            //Τίτλος σελίδας
            try {
                String pagetitle = rootElement.getElementsByTagName("pagetitle").item(0).getChildNodes().item(0).getNodeValue();
                SetBackstack(NAVIGATOR_TAG, pagetitle, UNIQUE_TAG, false);
            } catch (Exception ex) {
            }

            //Fix history
            try {
                HistoryFragment.UpdateHistory(this);
            } catch (Exception ex) {
            }

            // getElementsByTagName searches all descendants, so "item" elements at any depth are
            // collected.
            NodeList nodeList = rootElement.getElementsByTagName("item");
            if (nodeList != null && nodeList.getLength() > 0) {

                //για όλα τα στοιχεία του node list
                for (int i = 0; i < nodeList.getLength(); i++) {

                    Node node = nodeList.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {

                        Element node2 = (Element) node;

                        final Product item = new Product();

                        try {
                            // Each field takes the text of the first matching descendant. A
                            // missing element or an empty one throws a caught exception, which
                            // leaves that field at its default while the other fields still load.
                            item.id = node2.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue();
                        } catch (Exception ex) {
                        }

                        try {
                            item.oem = node2.getElementsByTagName("oem").item(0).getChildNodes().item(0).getNodeValue();
                        } catch (Exception ex) {
                        }

                        try {
                            item.title = node2.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue();
                        } catch (Exception ex) {
                        }

                        try {
                            item.developer = node2.getElementsByTagName("developer").item(0).getChildNodes().item(0).getNodeValue();
                        } catch (Exception ex) {
                        }

                        try {
                            item.category = node2.getElementsByTagName("category").item(0).getChildNodes().item(0).getNodeValue();
                        } catch (Exception ex) {
                        }

                        try {
                            // The subcategory comes from the "subcat2" element.
                            item.subcategory = node2.getElementsByTagName("subcat2").item(0).getChildNodes().item(0).getNodeValue();
                        } catch (Exception ex) {
                        }

                        try {
                            // Only the current price is passed true as fixPrice's second argument;
                            // the old and 30-day prices below pass false.
                            item.price = DataManager.fixPrice(node2.getElementsByTagName("price").item(0).getChildNodes().item(0).getNodeValue(), true);
                        } catch (Exception ex) {
                        }

                        try {
                            item.price_old = DataManager.fixPrice(node2.getElementsByTagName("price_old").item(0).getChildNodes().item(0).getNodeValue(), false);
                        } catch (Exception ex) {
                        }

                        try {
                            item.price_last_30 = DataManager.fixPrice(node2.getElementsByTagName("price30").item(0).getChildNodes().item(0).getNodeValue(), false);
                        } catch (Exception ex) {
                        }

                        try {
                            item.availability = item.FixAvailabilityText(node2.getElementsByTagName("avail").item(0).getChildNodes().item(0).getNodeValue());
                        } catch (Exception ex) {
                        }

                        try {
                            // Non-numeric text throws NumberFormatException, which leaves the
                            // rating at its default.
                            item.rating = Integer.parseInt(node2.getElementsByTagName("rating_number").item(0).getChildNodes().item(0).getNodeValue());
                        } catch (Exception ex) {
                        }

                        try {
                            item.link = node2.getElementsByTagName("link").item(0).getChildNodes().item(0).getNodeValue();
                        } catch (Exception ex) {
                        }

                        try {
                            item.max_quantity = Integer.parseInt(node2.getElementsByTagName("max_quantity").item(0).getChildNodes().item(0).getNodeValue());
                        } catch (Exception ex) {
                        }

                        //images
                        try {
                            // An empty image element gives a null node, so SetImageForList picks
                            // the image; a missing image element throws instead and leaves images
                            // unset.
                            Node image_text = node2.getElementsByTagName("image").item(0).getChildNodes().item(0);
                            String image = image_text == null ? null : image_text.getNodeValue();
                            if (!Strings.isEmptyOrNull(image)) {
                                item.images = new String[]{image};
                            } else {
                                item.SetImageForList();
                            }
                        } catch (Exception ex) {
                        }

                        // Runs after all price fields are read, whichever of them were found.
                        item.FixFloatPrices();
                        // viewBase is nulled by StoreAndDestroy or OnFinish while parsing
                        // runs in the background. Parsing then stops and reports failure.
                        if (viewBase != null) {
                            items.add(item);
                        } else {
                            return false;
                        }
                    }
                }
            }

            //publish the list on the ui thread
            Threads.RunOnUI(() -> grid_items = items);
        } catch (Exception ex) {
            // The report carries UNIQUE_TAG and the whole file text; both cache files are then
            // deleted, so the next open downloads again.
            ErrorHandler.PostError(ex, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + LocalFiles.ReadFileContents(fragmentFile));
            Log.e("XML", "STOCK LIST XML: " + LocalFiles.ReadFileContents(fragmentFile));
            fragmentFile.delete();
            serialFile.delete();
            return false;
        }
        return true;
    }

    public boolean BackPressed() {
        // Never consumes the back press.
        return false;
    }

    //Adapter του nvkGridView
    private class GridAdapter extends ArrayAdapter<Product> {

        private View.OnClickListener click_row;
        private View.OnLongClickListener long_click_row;
        private LayoutInflater layoutInflater;
        private int layoutId;

        /**
         * Stays 0 until FixSizes gets a matching column count; once positive, FixSizes stops
         * recomputing.
         */
        private int fixed_columns;
        private boolean dont_scroll;
        private View.OnClickListener click_basket;

        public GridAdapter(Context context, int resource, ArrayList<Product> options) {
            super(context, resource, new ArrayList<>());

            fixed_columns = 0;
            dont_scroll = false;

            // The inflater comes from the fragment's activity, not from the context passed in.
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutId = R.layout.grid_item_product;

            if (fixed_columns > 0) {
                try {
                    viewGrid.setNumColumns(fixed_columns);
                } catch (Exception ex) {
                }
            } else {
                FixSizes();
            }

            //ΕΝΕΡΓΕΙΕΣ
            click_row = (View v) -> {
                try {
                    if (v != null && grid_items != null && grid_items.size() > 0) {
                        //Το product της εγγραφής
                        Product tag = (Product) v.getTag(R.string.tag_structure);
                        if (tag != null) {
                            // The position comes from indexOf on the current list, so a tag whose
                            // product is no longer in grid_items does nothing.
                            int post_position = grid_items.indexOf(tag);
                            if (post_position >= 0 && post_position < grid_items.size()) {
                                selected_position = post_position;
                                //link
                                final String link = !Strings.isEmptyOrNull(tag.link) ? tag.link : "eshopgr://product/id=" + tag.id + (Strings.isEmptyOrNull(tag.oem) ? "" : "&oem=" + tag.oem);
                                UrlParser.ParseLink(link);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            };

            //COPY ITEM
            long_click_row = (View v) -> {
                try {
                    if (v != null && grid_items != null && grid_items.size() > 0) {
                        //Το product της εγγραφής
                        Product tag = (Product) v.getTag(R.string.tag_structure);
                        if (tag == null) {
                            return true;
                        }
                        int post_position = grid_items.indexOf(tag);
                        if (post_position >= 0 && post_position < grid_items.size()) {

                            selected_position = post_position;

                            CopyItemDialog dialog = new CopyItemDialog(getActivity(), tag.id, tag.title, v);
                        }
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
                return true;
            };

            // Adds the tagged product through DataManager.AddToBasket, then opens BasketDialog for
            // it.
            click_basket = (View v) -> {
                try {
                    if (v != null && grid_items != null && grid_items.size() > 0) {
                        //το product
                        Product tag = (Product) v.getTag(R.string.tag_structure);
                        if (tag != null) {
                            int post_position = grid_items.indexOf(tag);
                            if (post_position >= 0 && post_position < grid_items.size()) {
                                selected_position = post_position;
                                DataManager.AddToBasket(tag);
                                BasketDialog dialog = new BasketDialog(getActivity(), tag);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            };

        }

        public void onConfigurationChanged() {
            dont_scroll = true;
            // Columns are recomputed only while no fixed count has been found.
            if (fixed_columns == 0) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            FixSizes();
            try {
                viewGrid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        try {
                            viewGrid.removeOnLayoutChangeListener(this);
                        } catch (Exception ex) {
                        }
                        GotoTarget();
                    }
                });
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            super.notifyDataSetChanged();
        }

        /**
         * DataManager.FixGridColumns returns an array; the count is kept only when its second and
         * third entries are equal and positive. For example, {…, 3, 3} fixes 3 columns, while {…,
         * 3, 4} leaves 0, so the next call computes again.
         */
        public void FixSizes() {
            if (fixed_columns > 0) {
                return;
            }
            int[] sizes = DataManager.FixGridColumns(viewGrid);
            fixed_columns = sizes[1] > 0 && sizes[1] == sizes[2] ? sizes[1] : 0;
        }

        /**
         * Posting the selection lets it run after the current layout pass. Resetting
         * selected_position to -1 makes each stored position scroll the grid only once.
         */
        private void GotoTarget() {
            try {
                if (selected_position >= 0) {
                    viewGrid.clearFocus();
                    viewGrid.post(() -> {
                        try {
                            viewGrid.requestFocusFromTouch();
                            viewGrid.setSelection(selected_position);
                            viewGrid.requestFocus();
                            selected_position = -1;
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    });
                }
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }

        @Override
        public int getCount() {
            // Rows come from the outer grid_items, not from the ArrayAdapter's own list; it
            // returns 0 while that list is null.
            if (grid_items != null) {
                return grid_items.size();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Product.ViewHolder holder;

            try {

                Product data = grid_items.get(position);
                data.position = position;

                if (convertView == null) {
                    holder = new Product.ViewHolder();
                } else {
                    // A recycled row must carry its holder under tag_viewholder.
                    holder = (Product.ViewHolder) convertView.getTag(R.string.tag_viewholder);
                }

                // Listeners are attached only when a row is inflated, because they are shared; the
                // product tags below are set on every bind so the listeners see the current
                // product.
                if (convertView == null) {
                    view = layoutInflater.inflate(layoutId, parent, false);
                    holder.FindViews(view);
                    holder.viewAddToBasket.setOnClickListener(click_basket);
                    view.setOnClickListener(click_row);
                    view.setOnLongClickListener(long_click_row);
                }

                //Μεταβίβασε product στο grid item
                view.setTag(R.string.tag_structure, data);
                holder.viewAddToBasket.setTag(R.string.tag_structure, data);

                //ΕΙΚΌΝΑ
                if (data.images != null &&
                        data.images.length > 0 &&
                        !Strings.isEmptyOrNull(data.images[0])) {
                    // Without an image URL, DownloadImage is called with 0 instead of a URL.
                    ImageDownloader.DownloadImage(data.images[0], holder.viewImage, 0, true);
                } else {
                    ImageDownloader.DownloadImage(0, holder.viewImage, 0, true);
                }
                holder.viewTitle.setText(data.title);
                holder.viewCategory.setText(data.category);
                // Availability shows a fixed string, not the parsed item.availability.
                holder.viewAvailability.setText(R.string.stockhouse_availability);
                // "#PRICE#" in the template is replaced with the price, and the line is hidden
                // when that price is empty; the old-price line below works the same way.
                holder.viewPriceLast30.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(data.price_last_30)));
                holder.viewPriceLast30.setVisibility(Strings.isEmptyOrNull(data.price_last_30) ? View.GONE : View.VISIBLE);
                holder.viewPriceOld.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(data.price_old)));
                holder.viewPriceOld.setVisibility(Strings.isEmptyOrNull(data.price_old) ? View.GONE : View.VISIBLE);
                holder.viewPrice.setText(data.price);
                holder.viewPer.setText(data.id);
                holder.viewRating.setImageResource(data.GetRatingImageId());

            } catch (Exception ex) {
                // Any failure here returns the row unchanged, or null if inflation itself failed.
                ErrorHandler.PrintError(ex);
            }
            return view;
        }

    }

    //Show filters
    public void ShowListFiltersDialog() {
        //Άμα δεν υπάρχουν φίλτρα κάτσε φρόνιμα
        if (filters_list == null || filters_list.size() == 0) {
            return;
        }
        try {
            ListFiltersDialog dialog = new ListFiltersDialog(getActivity(), filters_list, (result) -> {
                if (result == null) {
                    return;
                }
                try {
                    //Σβήσε ότι υπάρχει στο view
                    grid_items.clear();
                    //Πρόσθεσε τα filters στα parameters
                    DATA_FILTERS = new HashMap<>();
                    for (ListFilterGroup g : result) {
                        for (ListFilter f : g.filters) {
                            if (f.isChecked) {
                                String key = Strings.NullToEmpty(DATA_FILTERS.get(g.key));
                                // For example, checking 12 and then 15 in group "fid-3" gives
                                // "12", then "12|15".
                                DATA_FILTERS.put(g.key, key + (key.equals("") ? "" : "|") + f.key);
                            }
                        }
                    }

                    //ΦΤΙΆΞΕ ΤΑ FILTERS URL PARAMETERS
                    DATA_FILTERS_STRING = DataManager.getFiltersUrlParameters(result);

                    //Κατέβασε ξανά τα δεδομένα
                    UpdateFragmentFile();
                    LoadingDialog.Show();
                    Threads.RunOnBackground(run_bg_download_xml);
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                }
            }, true);
            dialog.Show();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

}
