/*
 * Shows one shop category as a banner pager above titled grids of subcategories, loaded from an
 * XML feed cached on disk. SetInitialArguments must run first, because it sets DATA_CAT, the cache
 * file pair and the deep links that onCreateView relies on. onCreateView then runs one of two
 * paths. It either downloads and parses the XML (run_download_xml, then parseXML), or restores a
 * serialized map (run_read_serial_file). Both paths fill pager_items, groups and
 * viewGroupsContents, then hand off to run_update_data, which attaches the views on the UI thread
 * and dismisses the loading dialog.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.Subcategory;
import gr.cyravio.eshop.gr.structures.appFragment;
import gr.cyravio.eshop.gr.views.BannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CategoryFragment extends appFragment {
	/**
	 * Required argument key; it is also the request parameter name for the category and is
	 * excluded when the remaining arguments are collected into DATA_EXTRA.
	 */
	public static final String PARAM_CAT = "cat";
	//###
	private ArrayList<Banner> pager_items;
	/**
	 * Each inner list is a run of consecutive subcategories with the same group_id, and becomes
	 * one title plus one grid in CreateContentView.
	 */
	private ArrayList<ArrayList<Subcategory>> groups;
	//###
	private File fragmentFile;
	/**
	 * Companion of fragmentFile holding a serialized map with the keys fragment_title, pager_items
	 * and groups, so a reload can skip XML parsing.
	 */
	private File serialFile;
	//###
	private View viewBase;
	private ScrollView viewScroll;
	private BannerView viewBanners;
	/**
	 * Built detached by CreateContentView and only attached to the layout by run_update_data.
	 */
	private LinearLayout viewGroupsContents;
	//###
	private String DATA_EXTRA_STRING;
	/**
	 * Filled by HandleFragmentBundles; every non-null key in it is added to the download request
	 * parameters.
	 */
	private Map <String,String> DATA_EXTRA = new HashMap<>();
	/**
	 * Category id from the arguments; if it is null or empty, SetInitialArguments pops the
	 * fragment instead of loading.
	 */
	private String DATA_CAT;
	//###
	private int y_offset_on_pause;
	//###
	@Override public void StoreAndDestroy(){
		// Only views and parsed data are released; DATA_CAT, the extras and both files stay set,
		// so a new onCreateView can rebuild from the cache.
		if (viewBanners != null) viewBanners.ClearContents();
		viewBase = null;
		viewBanners = null;
		viewGroupsContents = null;
		//###
		pager_items = null;
		groups = null;
	}
	@Override public void OnFinish(){
		super.OnFinish();
		StoreAndDestroy();
	}
	
	
	//********************************************************************************************************************************
	//***** INIT METHODS ***** INIT METHODS ***** INIT METHODS ***** INIT METHODS ***** INIT METHODS ***** INIT METHODS ***** ****
	//********************************************************************************************************************************
	@Override public void SetInitialArguments(Bundle arguments){
		//**********************************************************
		//	PREPARE INITIAL DATA
		//**********************************************************
			//	SET DATA
			if (arguments != null && arguments.containsKey(PARAM_CAT)) DATA_CAT = Strings.NullToEmpty(arguments.getString(PARAM_CAT));
			
			//	VALIDATE DATA
			if (Strings.isEmptyOrNull(DATA_CAT)){
				// Returning here leaves fragmentFile, serialFile and the deep links unset.
				FragmentNavigator.popBack();
				return;
			}
			
			//	HANDLE COMMON DATA
			DATA_EXTRA_STRING=DataManager.HandleFragmentBundles(arguments,DATA_EXTRA,new String[]{PARAM_CAT});
			
		//**********************************************************
		//	CREATE NECESSARY OBJECTS
		//**********************************************************
			fragmentFile=new File(LocalFiles.CacheDirectory+"eshop_category_###.xml".replace("###", LocalFiles.MD5Filename(DATA_CAT+DATA_EXTRA_STRING)));
			// fragmentFile's name comes from hashing DATA_CAT plus DATA_EXTRA_STRING, so each
			// category-and-extras combination gets its own cache and serial file.
			serialFile=DataManager.SetSerialFile(fragmentFile);
			
			// The title starts as an ellipsis placeholder and is replaced later, either by the XML
			// pagetitle in parseXML or by the stored fragment_title in run_read_serial_file.
			SetBackstack("category",Strings.getString(R.string.symbol_ellipsis),"eshopgr://category/cat="+DATA_CAT+DATA_EXTRA_STRING,false);
			
			// The scheme and web links URL-encode the category plus extras, while DEEP_LINK_APP
			// below appends them raw.
			DEEP_LINK_SCHEME="eshopgr://category/cat="+Strings.EncodeUTF8(Strings.NullToEmpty(DATA_CAT+DATA_EXTRA_STRING));
			DEEP_LINK_URL="http://app.store.example/category/cat="+Strings.EncodeUTF8(Strings.NullToEmpty(DATA_CAT+DATA_EXTRA_STRING));
			DEEP_LINK_APP ="android-app://gr.cyravio.eshop.gr/eshopgr/category/cat="+DATA_CAT+DATA_EXTRA_STRING;
	}
	@Override public void onStop(){
		super.onStop();
	}
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		super.onCreateView(inflater,container,savedInstanceState);
		try{
			//***** START WAIT ANIMATION
				LoadingDialog.Show();
			
			//***** INFLATE XML
				try{
					// If inflation fails, viewBase stays null, ManageViews throws inside its own
					// catch, and null is returned as the view.
					viewBase=inflater.inflate(R.layout.fragment_category,container,false);
				}catch (Exception e){ErrorHandler.PrintError(e);}
			
			//***** MANAGE LAYOUT
				ManageViews();
			
			//***** FILL DATA (cached copy is valid for one day)
				if (DataManager.ShouldRequestFileFromServer(fragmentFile,serialFile,86400000L)) Threads.RunOnUI(run_download_xml);
				else Threads.RunOnUI(run_read_serial_file);
				
		}catch (Exception e){ErrorHandler.PrintError(e);}
		return viewBase;
	}
	private void ManageViews(){
		try{
			//**********************************************************
			//	GET VIEWS
			//**********************************************************
				viewScroll=(ScrollView)viewBase.findViewById(R.id.fragment_scroll);
				// Both lookups depend on viewBase; later runnables use these fields without null
				// checks and rely on their surrounding try/catch.
				viewBanners=(BannerView)viewBase.findViewById(R.id.fragment_pager);
				
		}catch (Exception e){ErrorHandler.PrintError(e);}
	}
	@Override public void onResume(){
		super.onResume();
		// Auto change is paused in onPause and resumed here; run_update_data also restarts it when
		// the banners already hold contents.
		if (viewBanners != null) viewBanners.startAutoChange();
	}
	@Override public void onPause(){
		super.onPause();
		if (viewBanners != null) viewBanners.stopAutoChange();
		// Saved here so that a rebuild after returning to this fragment can scroll back to the
		// same spot.
		if (viewScroll != null) y_offset_on_pause=viewScroll.getScrollY();
	}
	
	
	//********************************************************************************************************************************
	//***** RUNNABLES / TASKS ***** RUNNABLES / TASKS ***** RUNNABLES / TASKS ***** RUNNABLES / TASKS ***** RUNNABLES / TASKS ***** *
	//********************************************************************************************************************************
	private final Runnable run_download_xml=new Runnable(){public void run(){
		// Runs on the UI thread: it hides the content first, then moves network and parsing work
		// to a background thread.
		try{
			//**********************************************************
			//	PREPARE UI INITIAL COMMANDS
			//**********************************************************
				viewBanners.setVisibility(View.GONE);
				// Kept hidden until run_update_data sets its visibility from its child count, so
				// stale content is not shown during the download.
				viewBase.findViewById(R.id.category_group_container).setVisibility(View.GONE);
				
			// The download, parseXML and CreateContentView all run here off the UI thread; only
			// run_update_data and popBack are posted back to the UI.
			Threads.RunOnBackground(() -> {
				try{
					//**********************************************************
					//	GET FRAGMENT CONTENTS
					//**********************************************************
						int download_attempts=0;
						boolean success=false;
						Map<String,String> NameValuePairs=Remote.GetDefaultNameValuePairs();
						NameValuePairs.put(PARAM_CAT,DATA_CAT);
						if (DATA_EXTRA != null && DATA_EXTRA.size() > 0) for (String key : DATA_EXTRA.keySet()) if (key != null) NameValuePairs.put(key,DATA_EXTRA.get(key));
						// Loops until a download reports success and leaves a readable file longer
						// than one byte. The counter reaches 1, 2 and 3 for three downloads; on
						// the fourth pass it exceeds 3 and the loop gives up.
						while (!success || (!fragmentFile.exists() || !fragmentFile.canRead() || fragmentFile.length() <= 1)){
							// Removes any partial or stale file before each attempt, so the length
							// check only sees what the latest download wrote.
							fragmentFile.delete();
							
							if (++download_attempts > 3){
								LoadingDialog.Dismiss();
								fragmentFile.delete();
								serialFile.delete();
								// Both cache files were deleted just above, so the next open
								// downloads again; popBack is passed as the dialog's callback.
								Dialogs.DressedMessageBox(getActivity(),R.layout.dialog_message_box,R.string.network_check_connection,R.string.network_no_network,FragmentNavigator::popBack);
								return;
							}
							success=RemoteFiles.DownloadFile("https://www.store.example/android/subcatsx.php",fragmentFile,NameValuePairs);
						}
					
					//**********************************************************
					//	GET FRAGMENT PROPERTIES
					//**********************************************************
						if (!parseXML()){
							// A feed that downloaded but failed to parse is discarded entirely;
							// parseXML already deleted the files, and the repeat here is harmless.
							LoadingDialog.Dismiss();
							fragmentFile.delete();
							serialFile.delete();
							Threads.RunOnUI(FragmentNavigator::popBack);
							return;
						}
					
					//**********************************************************
					//	UPDATE UI
					//**********************************************************
						Threads.RunOnUI(run_update_data);
						
				}catch (Exception e){ErrorHandler.PrintError(e);}
			});
			
		}catch (Exception e){ErrorHandler.PrintError(e);}
	}};
	/**
	 * Shared final step of both load paths, always posted to the UI thread; it only attaches views
	 * and data that were built earlier.
	 */
	private final Runnable run_update_data=() -> {
		try{
			//**********************************************************
			//	UPDATE BANNERS
			//**********************************************************
				if (pager_items != null){
					// Contents are set once; if the pager already has them, for example after the
					// serial restore, only auto change is restarted.
					if (!viewBanners.hasContents()){
						viewBanners.setContents(pager_items);
					}else{
						viewBanners.startAutoChange();
					}
				}
			//**********************************************************
			//	UPDATE MAIN GRID VIEW
			//**********************************************************
				LinearLayout group_container=(LinearLayout)viewBase.findViewById(R.id.category_group_container);
				// Clears the container and detaches viewGroupsContents from any former parent
				// first, because Android refuses to add a view that already has a parent.
				group_container.removeAllViews();
				if (viewGroupsContents != null){
					if (viewGroupsContents.getParent() != null) ((ViewGroup)viewGroupsContents.getParent()).removeView(viewGroupsContents);
					group_container.addView(viewGroupsContents,Views.newLayoutParams_Match_Wrap());
				}
				// If parsing produced no groups, viewGroupsContents has no children but is still
				// added, so the container becomes visible with empty content.
				group_container.setVisibility(group_container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
			//**********************************************************
			//	FIX SCROLL
			//**********************************************************
				if (y_offset_on_pause > 0){
					// Posted so the scroll happens after the newly added grids are laid out;
					// scrolling earlier would be limited by the shorter old content height.
					viewScroll.post(new Runnable(){
						@Override public void run(){
							try{
								viewScroll.scrollTo(0,y_offset_on_pause);
							}catch (Exception ignored){}
						}
					});
				}
			//**********************************************************
			//	UPDATE ANALYTICS
			//**********************************************************
				GAnalytics.SendScreen(getActivity(),"category",BREADCRUMB_TITLE);
			
		}catch (Exception e){ErrorHandler.PrintError(e);}
		// Outside the try so that the loading dialog is dismissed even when any step above throws.
		LoadingDialog.Dismiss();
	};
	/**
	 * Posted to the UI thread, so deserialization and view building run there. Any failure,
	 * including a missing file, bad cast or null map, falls through to a fresh download.
	 */
	private final Runnable run_read_serial_file=() -> {
		try{
			//**********************************************************
			//	READ INFO FROM SERIAL FILE
			//**********************************************************
				//Restore serial file here, with restored objects.
				Map<String,Object> store=(Map<String,Object>)Serializer.StringToObject(LocalFiles.ReadFileContents(serialFile));
				SetBackstack(NAVIGATOR_TAG,(String)store.get("fragment_title"),UNIQUE_TAG,false);
				HistoryFragment.UpdateHistory(this);
				pager_items=(ArrayList<Banner>)store.get("pager_items");
				groups=(ArrayList<ArrayList<Subcategory>>)store.get("groups");
				// Throwing routes a view-building failure into the same catch, which retries via
				// run_download_xml.
				if (!CreateContentView()) throw new Exception();
				Threads.RunOnUI(run_update_data);
				
		}catch (Exception e){ErrorHandler.PrintError(e); Threads.RunOnUI(run_download_xml); /***** PARSE ERROR, RETRY DOWNLOAD *****/}
	};
	
	
	//********************************************************************************************************************************
	//***** HELPERS ***** HELPERS ***** HELPERS ***** HELPERS ***** HELPERS ***** HELPERS ***** HELPERS ***** HELPERS ***** ********
	//********************************************************************************************************************************
	private class GridAdapter extends ArrayAdapter<Subcategory> {
		//###
		private ArrayList<Subcategory> grid_items;
		private LayoutInflater layoutInflater;
		//###
		private int grid_item_width;
		private int grid_item_height;
		//###
		public GridAdapter(Context context,int textViewResourceId,ArrayList<Subcategory> objects){
			// The same list is kept in grid_items, and getView indexes it directly by position.
			super(context,textViewResourceId,objects);
			grid_items=objects;
			// Uses the fragment's activity, so the adapter must be created while the fragment is
			// attached.
			layoutInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			grid_item_width=(int)getResources().getDimension(R.dimen.category_grid_item_width);
			grid_item_height=(int)getResources().getDimension(R.dimen.category_grid_item_height);
		}
		/**
		 * Rows are recycled: a new row gets a ViewHolder stored under the tag_viewholder key, and
		 * a reused row reads it back, so the two lookups happen once per row.
		 */
		@Override public View getView(int position,View convertView,ViewGroup parent){
			View rowView=convertView;
			try{
				final Subcategory item=grid_items.get(position);
				Subcategory.ViewHolder holder;
				if (rowView == null) holder=new Subcategory.ViewHolder();
				else holder=(Subcategory.ViewHolder)rowView.getTag(R.string.tag_viewholder);
				//### CREATE VIEW
					if (rowView == null){
						// Inflated with parent but not attached; the GridView adds the row itself.
						rowView=layoutInflater.inflate(R.layout.fragment_category_grid_item,parent,false);
						//##############################################
						//	GET VIEWS
						//##############################################
							holder.viewImage=(ImageView)rowView.findViewById(R.id.category_grid_item_image);
							holder.viewTitle=(TextView)rowView.findViewById(R.id.category_grid_item_title);
						//##############################################
						//	SET TAGS
						//##############################################
							rowView.setTag(R.string.tag_viewholder,holder);
					}
				//##############################################
				//	SET IMAGE
				//##############################################
					rowView.setOnClickListener(null);
					// Rows without an image URL pass resource 0 instead, so a recycled row does
					// not keep the previous item's picture.
					if (item.image != null) ImageDownloader.DownloadImage(item.image,holder.viewImage,0,true);
					else ImageDownloader.DownloadImage(0,holder.viewImage,0,true);
					holder.viewTitle.setText(Strings.CapitalizeFirstLetter(item.title));
					// The listener is cleared and rebound on every call because a recycled row
					// would otherwise open the link of the item it showed before.
					rowView.setOnClickListener(v -> {
						try{
							if (item != null && !Strings.isEmptyOrNull(item.link)){
								UrlParser.ParseLink(item.link);
							}
						}catch (Exception e){ErrorHandler.PrintError(e);}
					});
				return rowView;
			}catch (Exception e){
				ErrorHandler.PrintError(e);
				// On error, the recycled row is returned as is, which is null if the failure
				// happened before inflation.
				return rowView;
			}
		}
	}
	//###
	private boolean parseXML(){
		//**********************************************************
		//	DECLARE VARIABLES
		//**********************************************************
			Element el_rss;
			// Reused below for slide_item elements as well as subcategories.
			Element el_subcategory;
		//**********************************************************
		//	CLEAR PREVIOUS DATA
		//**********************************************************
			pager_items=null;
			// Clearing first means that a failed parse leaves these fields null rather than mixed
			// with older data.
			viewGroupsContents=null;
			groups=null;
		//**********************************************************
		//	GET DATA
		//**********************************************************
		try{
			groups=new ArrayList<>();
			
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			DocumentBuilder db=dbf.newDocumentBuilder();
			// Parses the cached download directly; a malformed file throws, and the catch deletes
			// both cache files.
			Document doc=db.parse(fragmentFile);
			el_rss=doc.getDocumentElement();
			
			String last_group_name=null;
			
			try{
				// The first text node of the first pagetitle becomes the title; if the tag is
				// missing, the ellipsis placeholder remains.
				SetBackstack(NAVIGATOR_TAG,el_rss.getElementsByTagName("pagetitle").item(0).getChildNodes().item(0).getNodeValue(),UNIQUE_TAG,false);
				HistoryFragment.UpdateHistory(this);
			}catch (Exception ignored){}
			
			// getElementsByTagName finds matches at any depth below the root, in document order.
			NodeList nl = el_rss.getElementsByTagName("subcategory");
			if (nl != null && nl.getLength() > 0){
				for (int i=0; i < nl.getLength() && groups != null; ++i){
					//##############################################
					//	READ NEW ITEM
					//##############################################
						Node currentItem=nl.item(i);
						// Skips any non-element nodes defensively; items are processed in feed
						// order, which matters for grouping.
						if (currentItem.getNodeType() != Node.ELEMENT_NODE) continue;
						el_subcategory=(Element)currentItem;
					//##############################################
					//	GET SUBCATEGORY DATA
					//##############################################
						Subcategory subcategory=new Subcategory();
						// Each field is read independently; a missing tag or an empty element
						// leaves only that field null.
						try{subcategory.id=el_subcategory.getElementsByTagName("subcat").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){}
						try{subcategory.title=Strings.CapitalizeFirstLetter(el_subcategory.getElementsByTagName("subcatname").item(0).getChildNodes().item(0).getNodeValue());}catch (Exception ignored){}
						try{subcategory.image=el_subcategory.getElementsByTagName("subcatimg").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){}
						try{subcategory.link=el_subcategory.getElementsByTagName("subcatlink").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){}
						try{subcategory.group_id=el_subcategory.getElementsByTagName("hn").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){}
						// Items without hn inherit the previous item's group. For example, hn
						// values A, (none), B give group ids A, A, B.
						if (subcategory.group_id == null) subcategory.group_id=last_group_name;
					//##############################################
					//	STORE SUBCATEGORY DATA TO APPROPRIATE GROUP
					//##############################################
						// ADD NEW GROUP
						if (groups.isEmpty() || !Strings.NullToEmpty(last_group_name).equals(Strings.NullToEmpty(subcategory.group_id))) groups.add(new ArrayList<>());
						// ADD TO LAST AVAILABLE GROUP
						if (groups == null) return false;
						// The last group is the one just created when group_id changed, so A, A, B
						// makes [[1,2],[3]], but A, B, A makes three groups with two titled A.
						groups.get(groups.size()-1).add(subcategory);
						// Null and empty group ids compare equal through NullToEmpty above, so
						// they share a single group.
						last_group_name=subcategory.group_id;
				}
			}
			//##############################################
			//	INITIALIZE PAGER
			//##############################################
				if (groups == null) return false;
				// Created even when there are no slide_item tags, so run_update_data always sets
				// banner contents after a successful parse.
				pager_items = new ArrayList<Banner>();
				nl=el_rss.getElementsByTagName("slide_item");
				if (nl != null && nl.getLength() > 0){
					for (int i=0; i < nl.getLength() && pager_items != null; ++i){
						//##############################################
						//	READ NEW ITEM
						//##############################################
							Node currentItem=nl.item(i);
							if (currentItem.getNodeType() != Node.ELEMENT_NODE) continue;
							el_subcategory=(Element)currentItem;
						//##############################################
						//	GET BANNER DATA
						//##############################################
							Banner slider_item=new Banner();
							try{slider_item.id=el_subcategory.getElementsByTagName("slide_id").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){}
							try{slider_item.image=el_subcategory.getElementsByTagName("slide_image_url").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){}
							try{slider_item.link=el_subcategory.getElementsByTagName("slide_target_url").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){}
							try{slider_item.share_link=el_subcategory.getElementsByTagName("slide_share_link").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){}
							// Color.parseColor throws on an unrecognized color string; the banner
							// then keeps its default back_color.
							try{slider_item.back_color=Color.parseColor(el_subcategory.getElementsByTagName("slide_back_color").item(0).getChildNodes().item(0).getNodeValue());}catch (Exception ignored){/*COLOR ERROR*/}
							// The scale type defaults to center_crop only when the tag cannot be
							// read; any text that is present is stored unchecked.
							try{slider_item.scale_type=el_subcategory.getElementsByTagName("slide_scale_type").item(0).getChildNodes().item(0).getNodeValue();}catch (Exception ignored){slider_item.scale_type="center_crop";}
						//##############################################
						//	STORE BANNER DATA
						//##############################################
							if (pager_items == null) return false;
							pager_items.add(slider_item);
					}
				}
			//**********************************************************
			//	CREATE FRAGMENT SERIAL FILE
			//**********************************************************
				try{
					Map<String,Object> store=new HashMap<>();
					// Stores BREADCRUMB_TITLE, which has the pagetitle applied at this point, so
					// the serial restore can show the title without the XML.
					store.put("fragment_title",BREADCRUMB_TITLE);
					store.put("pager_items",pager_items);
					store.put("groups",groups);
					// A failed write is only logged; parsing continues and the fragment still
					// displays.
					LocalFiles.WriteStringToFile(serialFile,Strings.NullToEmpty(Serializer.ObjectToString(store)));
				}catch (Exception e){ErrorHandler.PrintError(e);}
			//**********************************************************
			//	CREATE UI OBJECTS
			//**********************************************************
				if (!CreateContentView()) return false;
			// Reached only after CreateContentView succeeds; the caller then posts
			// run_update_data.
			return true;
		}catch (Exception e){
			//**********************************************************
			//	ERROR READING XML
			//**********************************************************
			if (!(e instanceof NullPointerException)){
				// NullPointerExceptions, such as from a missing root, are cleaned up silently;
				// other errors are reported with the raw file contents attached.
				ErrorHandler.PostError(e,Strings.NullToEmpty(UNIQUE_TAG)+"\n"+LocalFiles.ReadFileContents(fragmentFile));
				Log.e("XML","CATEGORY XML: "+LocalFiles.ReadFileContents(fragmentFile));
			}
				// Deleting both files forces the next load to download again rather than reuse a
				// bad cache.
				fragmentFile.delete();
				serialFile.delete();
				return false;
		}
	}
	/**
	 * Builds one vertical layout holding a title and a grid for each group, in the order of
	 * groups; it returns false if any step throws.
	 */
	private boolean CreateContentView(){
		try{
			//**********************************************************
			//	PREPARE NECESSARY VARIABLES
			//**********************************************************
				int grid_item_width=(int)getResources().getDimension(R.dimen.category_grid_item_width);
			//**********************************************************
			//	ASSEMBLE GRIDS ONTO A LAYOUT
			//**********************************************************
				viewGroupsContents=new LinearLayout(getActivity());
				viewGroupsContents.setOrientation(LinearLayout.VERTICAL);
				viewGroupsContents.setPadding(Metrics.DIPS_05,Metrics.DIPS_05,Metrics.DIPS_05,Metrics.DIPS_05);
				
				// In groups built by parseXML every list has at least one item, which get(0) below
				// relies on for the title.
				for (final ArrayList<Subcategory> group_items : groups){
					//**********************************************************
					//	CREATE GROUP TITLE
					//**********************************************************
						TextView viewTitle=new TextView(getActivity());
						viewGroupsContents.addView(viewTitle,Views.newLayoutParams_Match_Wrap());
						viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,DataManager.TEXT_SIZE_MEDIUM);
						// The group heading is treated as HTML, so markup in hn is rendered rather
						// than shown literally.
						viewTitle.setText(Html.fromHtml(Strings.NullToEmpty(group_items.get(0).group_id)));
						viewTitle.setTextColor(Color.DKGRAY);
						viewTitle.setPadding(Metrics.DIPS_10,Metrics.DIPS_10,Metrics.DIPS_05,0);
						viewTitle.setEllipsize(TextUtils.TruncateAt.END);
					//**********************************************************
					//	CREATE GRID VIEWS
					//**********************************************************
						//##############################################
						//	CREATE GRID VIEW + LAYOUT PARAMS
						//##############################################
							nvkGridView viewGrid=new nvkGridView(getActivity());
							LinearLayout.LayoutParams layoutParams;
							// Adding the view first gives it LinearLayout layout params, which the
							// margin code below casts and edits in place.
							viewGroupsContents.addView(viewGrid,Views.newLayoutParams_Match_Wrap());
						//##############################################
						//	SET APPEARANCE
						//##############################################
							viewGrid.style=nvkGridView.STYLE.WRAP_CONTENTS;
							// With AUTO_FIT, the column count is the available width divided by
							// the column width. For example, 1080 px with 300 px columns gives 3
							// columns, and STRETCH_SPACING spreads the 180 px left over into the
							// gaps.
							viewGrid.setNumColumns(GridView.AUTO_FIT);
							viewGrid.setHorizontalSpacing(0);
							viewGrid.setVerticalSpacing(Metrics.DIPS_10);
							viewGrid.setColumnWidth(grid_item_width);
							viewGrid.setStretchMode(GridView.STRETCH_SPACING);
						//##############################################
						//	SET MARGINS
						//##############################################
							layoutParams=(LinearLayout.LayoutParams)viewGrid.getLayoutParams();
							layoutParams.leftMargin=Metrics.DIPS_05;
							layoutParams.rightMargin=Metrics.DIPS_05;
							layoutParams.topMargin=Metrics.DIPS_05;
							layoutParams.bottomMargin=Metrics.DIPS_05;
						//##############################################
						//	CREATE ADAPTER
						//##############################################
							viewGrid.setAdapter(new GridAdapter(getActivity(),R.layout.fragment_category_grid_item,group_items));
						//##############################################
						//	SET BACK + PADDING
						//##############################################
							viewGrid.setBackgroundResource(R.drawable.box_white_rounded);
							// Set after the background resource so that this padding is the one
							// that takes effect.
							viewGrid.setPadding(Metrics.DIPS_10,Metrics.DIPS_10,Metrics.DIPS_10,Metrics.DIPS_10);
				}
				
			// Grids are only configured here; their contents appear once run_update_data attaches
			// viewGroupsContents.
			return true;
		}catch (Exception e){ErrorHandler.PrintError(e);}
		return false;
	}
	//###
	public boolean BackPressed(){
		//**********************************************************
		//	DOES NOT OVERRIDE BACK PRESS
		//**********************************************************
			return false;
	}
}
