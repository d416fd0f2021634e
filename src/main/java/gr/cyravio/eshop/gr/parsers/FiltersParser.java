/*
 * Parses a filters XML string with Android's SAX element listeners into a list of filter groups,
 * each holding its keyed filters. A filter element's start listener creates the current group in
 * the shared filterGroup field, each value child fills the shared filter field and is added to
 * that current group, and the group's end listener appends it to the output list. Group and filter
 * keys already present are skipped, and groups left without filters are removed after parsing. The
 * passed list is extended in place and returned, and null is returned only when the parse throws.
 */
package gr.cyravio.eshop.gr.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.structures.ListFilter;
import gr.cyravio.eshop.gr.structures.ListFilterGroup;

import java.util.ArrayList;

public class FiltersParser {

    /**
     * These hold the items being built. Value listeners add to filterGroup, so they depend on
     * firing between their group's start and end events.
     */
    private ListFilter filter;
    private ListFilterGroup filterGroup;

    public FiltersParser() {
        filter = new ListFilter();
        filterGroup = new ListFilterGroup();
    }

    public ArrayList<ListFilterGroup> parseFiltersXML(String xml, ArrayList<ListFilterGroup> all_filters) {

        // A null list is replaced, so callers may pass null and still get a list back.
        if( all_filters == null )
            all_filters = new ArrayList<>();

        if( Strings.NullToEmpty(xml).trim().equals("") ) {
            Log.e("Filters Parser", "EMPTY FILTERS - "+xml);
            return all_filters;
        } //end if

        RootElement root = new RootElement("filters");
        Element filters = root.getChild("filter");
        Element value = filters.getChild("value");

        filters.setStartElementListener(attr -> {
            filterGroup = new ListFilterGroup();
            filterGroup.title = attr.getValue("title");
            filterGroup.key = attr.getValue("key");
            filterGroup.filters = new ArrayList<>();
        });
        // The listeners need an effectively final reference because all_filters may have been
        // reassigned above.
        final ArrayList<ListFilterGroup> groups = all_filters;
        filters.setEndElementListener(() -> {
            // A later group whose key is already listed is dropped together with its values. Its
            // values are not merged into the earlier group.
            if( !filterGroupExists(groups, filterGroup.key) ) {
                groups.add(filterGroup);
            } //end if
        });

        value.setStartElementListener(attr -> {
            filter = new ListFilter();
            filter.key = attr.getValue("key");
        });
        value.setEndTextElementListener(body -> {
            // Within one group, only the first filter with a given key is kept.
            filter.title = Strings.EmptyToNull(body);
            if( !filterExists(filterGroup.filters, filter.key) )
                filterGroup.filters.add(filter);
        });

        try {
            Xml.parse(xml, root.getContentHandler());

            try {
                // The loop runs backwards so that removing index i does not shift entries still to
                // be visited. It also drops empty or null groups that the caller passed in. A
                // failure here is only printed, and the list is still returned.
                for (int i = all_filters.size() - 1; i >= 0; i--)
                    if (all_filters.get(i) == null || all_filters.get(i).filters == null || all_filters.get(i).filters.size() == 0)
                        all_filters.remove(i);
            } //end try
            catch( Exception ex ) {
                ErrorHandler.PrintError(ex);
            } //end catch

            return all_filters;
        } //end try
        catch (Exception e) {
            Log.e("XML", xml);
            // Groups added before the failure stay in the caller's list, even though null is
            // returned.
            return null;
        } //end catch
    }

    /**
     * A group with a null key never matches, so keyless groups are always added.
     */
    private boolean filterGroupExists(ArrayList<ListFilterGroup> items, String key) {
        for( ListFilterGroup grp : items )
            if( grp != null && grp.key != null && grp.key.equals(key) )
                return true;
        return false;
    }

    private boolean filterExists(ArrayList<ListFilter> filters, String key) {
        // A filter with a null key never matches, so keyless values are always added.
        for( ListFilter fil : filters )
            if( fil.key != null && fil.key.equals(key) )
                return true;
        return false;
    }

}
