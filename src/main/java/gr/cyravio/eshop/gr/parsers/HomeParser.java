/*
 * Turns a downloaded home XML file into app-wide state and saves a serialized copy of the result.
 * On a full parse it first copies scalar settings into DataManager, GAnalytics, RemoteFiles, the
 * "accountdata" shared preferences and this object's fields. It then rebuilds categories, delivery
 * methods, push categories, home banners, home options, tabber items, payment methods, credit
 * types, associated apps and payment banks. Delivery methods are rebuilt only while holding
 * DataManager.working_on_delivery_methods, a busy flag shared with other callers. A map of the
 * results is then written to the serial file that DataManager.SetSerialFile derives from the
 * input, and the parser returns itself. On a failure it clears that flag if it holds it, reports
 * the error on a full parse, deletes the input and serial files and returns null.
 */
package gr.cyravio.eshop.gr.parsers;

import android.content.Context;
import android.graphics.Color;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.fragments.CatalogueFragment;
import gr.cyravio.eshop.gr.fragments.TabberFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.Category;
import gr.cyravio.eshop.gr.structures.CreditType;
import gr.cyravio.eshop.gr.structures.DeliveryMethod;
import gr.cyravio.eshop.gr.structures.PaymentBank;
import gr.cyravio.eshop.gr.structures.PaymentMethod;
import gr.cyravio.eshop.gr.structures.PushCategory;
import gr.cyravio.eshop.gr.structures.TabberItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Carries the per-parse results that are instance fields rather than static state: the server
 * message, overlay URL, update flag and the home banner and option lists. parseXML fills these
 * fields and then returns the same instance.
 */
@SuppressWarnings("unchecked")
public class HomeParser {
    /**
     * Both stay null unless a full parse finds the "servermessage" or "webover" tag with text in
     * it.
     */
    public String server_message, web_overlay_url;
	/**
	 * True only when the "requireupdate" text is exactly "1". Any other text, a missing tag or a
	 * partial parse leaves it false.
	 */
	public boolean require_update;
    /**
     * Each of these three lists starts empty and is replaced with a fresh list only when its XML
     * section has at least one entry. Callers therefore get an empty list, not null, when a
     * section is absent.
     */
    public ArrayList<Banner> homeBannersTop = new ArrayList<>();
    public ArrayList<Banner> homeBannersBottom = new ArrayList<>();
    public ArrayList<Banner> homeOptions = new ArrayList<>();

    /**
     * Returns this on success and null on any failure that reaches the outer handlers. When
     * returnLastCatalogueItem is true, it skips the global settings, posts no error and logs
     * nothing on failure, and serializes only the home options. The shared lists are still rebuilt
     * in that mode.
     */
    public HomeParser parseXML(File file, boolean returnLastCatalogueItem) {
		// Output file for the serialized result map. Both it and the input file are deleted if
		// parsing fails.
		File serial = DataManager.SetSerialFile(file);
		// Collects the exception from whichever of the two catch levels fired, so the single
		// failure path below can report it.
		Exception error = null;
		// Records whether this call set working_on_delivery_methods. The failure path then clears
		// the flag only when this call took it.
		boolean holdsDeliveryLock = false;
		try {
			// Each parse builds its own factory, so the feature settings below apply only to this
			// call.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep external entities and DTDs out of the parsed document where the parser supports it
			try {
				// DocumentBuilderFactory.setFeature throws ParserConfigurationException for a
				// feature the parser does not know. Each feature has its own try so that one
				// refusal does not stop the next feature from being set.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception ignore) {}
			try {
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignore) {}
			try {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception ignore) {}
			// A malformed document or an I/O error throws here and goes to the outer catch. That
			// leads to the failure path, which deletes both files and returns null.
			Document xmlDocument = factory.newDocumentBuilder().parse(file);
			Element rootElement = xmlDocument.getDocumentElement();
			// Global settings are only touched on a full parse. A partial parse leaves every value
			// below as it was.
			if (!returnLastCatalogueItem) {
				// Clears the three logo keys before reading them, so a response without a logo tag
				// leaves null rather than the previous value. commit() writes synchronously before
				// parsing continues.
				ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit()
						.putString("logo_url", null)
						.putString("logo_url_vertical", null)
						.putString("logo_color", null)
						.commit();
				try {
					// Every field read in this file uses the same pattern: take the first element
					// with the tag, then its first child node's value. A missing tag or empty
					// element makes item(0) null and throws; the exception is ignored and the old
					// value stays. Non-numeric text makes Integer.valueOf throw in the same way.
					DataManager.MAX_THREADS_IMAGES = Integer.valueOf(rootElement.getElementsByTagName("max_threads_images").item(0).getChildNodes().item(0).getNodeValue());
					// The timestamp moves only when the thread count parsed, because the
					// assignment above must succeed first.
					DataManager.MAX_THREADS_LAST_UPDATE = System.currentTimeMillis();
				} catch (Exception ignore) {}
				try {
					DataManager.MAX_THREADS_XML = Integer.valueOf(rootElement.getElementsByTagName("max_threads_xml").item(0).getChildNodes().item(0).getNodeValue());
					DataManager.MAX_THREADS_LAST_UPDATE = System.currentTimeMillis();
				} catch (Exception ignore) {}
				try {
					RemoteFiles.SetImagesPaths(rootElement.getElementsByTagName("images_domain").item(0).getChildNodes().item(0).getNodeValue());
				} catch (Exception ignore) {}
				try {
					server_message = rootElement.getElementsByTagName("servermessage").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception ignore) {}
				try {
					require_update = rootElement.getElementsByTagName("requireupdate").item(0).getChildNodes().item(0).getNodeValue().equals("1");
				} catch (Exception ignore) {}
				try {
					// The sample rate is capped at 100, so "150" becomes 100. Values below zero
					// are stored unchanged.
					GAnalytics.sample_rate = Math.min(Integer.valueOf(rootElement.getElementsByTagName("analytics_percent").item(0).getChildNodes().item(0).getNodeValue()), 100);
				} catch (Exception ignore) {}
				try {
					GAnalytics.send_impressions = rootElement.getElementsByTagName("analytics_impressions").item(0).getChildNodes().item(0).getNodeValue().equals("1");
				} catch (Exception ignore) {}
				try {
					web_overlay_url = rootElement.getElementsByTagName("webover").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception ignore) {}
				try {
					// Each logo key is written in its own edit. A missing tag here leaves the null
					// stored by the clear above.
					ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("logo_url", rootElement.getElementsByTagName("logo_url").item(0).getChildNodes().item(0).getNodeValue()).commit();
				} catch (Exception ignore) {}
				try {
					ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("logo_url_vertical", rootElement.getElementsByTagName("logo_url_vertical").item(0).getChildNodes().item(0).getNodeValue()).commit();
				} catch (Exception ignore) {}
				try {
					ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("logo_color", rootElement.getElementsByTagName("logo_color").item(0).getChildNodes().item(0).getNodeValue()).commit();
				} catch (Exception ignore) {}
				try {
					DataManager.COMPANY_DEPENDED_PHONE = rootElement.getElementsByTagName("company_phone").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception ignore) {}
				try {
					DataManager.COMPANY_DEPENDED_FAX = rootElement.getElementsByTagName("company_fax").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception ignore) {}
				try {
					DataManager.COMPANY_DEPENDED_EMAIL_SALES = rootElement.getElementsByTagName("company_email_sales").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception ignore) {}
				try {
					DataManager.COMPANY_DEPENDED_EMAIL_SERVICE = rootElement.getElementsByTagName("company_email_service").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception ignore) {}
				try {
					DataManager.COMPANY_DEPENDED_EMAIL_ORDERS = rootElement.getElementsByTagName("company_email_orders").item(0).getChildNodes().item(0).getNodeValue();
				} catch (Exception ignore) {}
				try {
					// CHECKOUT_LOG becomes true only for the exact text "1". Any other text sets
					// it to false, and a missing tag keeps its old value.
					DataManager.CHECKOUT_LOG = rootElement.getElementsByTagName("checkout_log").item(0).getChildNodes().item(0).getNodeValue().equals("1");
				} catch (Exception ignore) {}
			}
			// Anything that escapes the per-field tries from here on, including an interrupted
			// sleep, lands in the inner catch and then the failure path.
			try {
				// getElementsByTagName matches descendants at any depth, so every "category"
				// element in the document is taken, not only direct children of the root.
				NodeList categos = rootElement.getElementsByTagName("category");
				if (categos != null && categos.getLength() > 0) {
					// The grid list is replaced only when at least one category exists. Otherwise
					// the previous list is kept.
					CatalogueFragment.grid_items = new ArrayList<>();
					for (int i = 0; i < categos.getLength(); i++) {
						Node nNode = categos.item(i);
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;
							Category category = new Category();
							try {
								category.id = eElement.getElementsByTagName("cat").item(0).getChildNodes().item(0).getNodeValue();
							} catch (Exception ignore) {}
							try {
								category.subcategory_id = eElement.getElementsByTagName("subcats").item(0).getChildNodes().item(0).getNodeValue();
							} catch (Exception ignore) {}
							try {
								category.title = Strings.CapitalizeFirstLetter(eElement.getElementsByTagName("catname").item(0).getChildNodes().item(0).getNodeValue());
							} catch (Exception ignore) {}
							try {
								// getIdentifier returns 0 when no drawable has that name. For
								// example, icon text "shoes" looks up the drawable
								// "category_shoes", and image_resource is 0 if it is absent.
								category.image_resource = ApplicationClass.context.getResources().getIdentifier("category_" + eElement.getElementsByTagName("icon").item(0).getChildNodes().item(0).getNodeValue(), "drawable", ApplicationClass.context.getPackageName());
							} catch (Exception ignore) {}
							try {
								category.subtitle = eElement.getElementsByTagName("subtitle").item(0).getChildNodes().item(0).getNodeValue();
							} catch (Exception ignore) {}
							try {
								category.image = eElement.getElementsByTagName("image").item(0).getChildNodes().item(0).getNodeValue();
							} catch (Exception ignore) {}
							try {
								category.link = eElement.getElementsByTagName("link").item(0).getChildNodes().item(0).getNodeValue();
							} catch (Exception ignore) {}
                            // NullToEmpty lets a category without an image pass this check without
                            // throwing. The suffix is compared in lower case, so any casing of it
                            // clears the image.
                            if (Strings.NullToEmpty(category.image).toLowerCase().endsWith("/nothere_iphone.png")) {
                                category.image = null;
                            }
							CatalogueFragment.grid_items.add(category);
						}
					}
				}
				// Wait until no other parser is rebuilding the delivery methods
				while (true) {
					synchronized (DataManager.class) {
						if (!DataManager.working_on_delivery_methods) {
							DataManager.working_on_delivery_methods = true;
							// Recorded before leaving the loop so the failure path knows to
							// release the flag if anything below throws.
							holdsDeliveryLock = true;
							break;
						}
					}
					Thread.sleep(100);
				}
				// Only the first "delivery_options" element is read. Its "option" descendants
				// become the delivery methods.
				NodeList delivers = rootElement.getElementsByTagName("delivery_options");
				if (delivers != null && delivers.getLength() > 0) {
					Node deliver_node = delivers.item(0);
					if (deliver_node.getNodeType() == Node.ELEMENT_NODE) {
						Element deliverElement = (Element) deliver_node;
						delivers = deliverElement.getElementsByTagName("option");
						if (delivers != null && delivers.getLength() > 0) {
							// The shared list is cleared only when at least one option exists, so
							// an empty or missing section keeps the old methods.
							DataManager.deliveryMethods.clear();
							for (int i = 0; i < delivers.getLength(); i++) {
								Node deliver_option = delivers.item(i);
								if (deliver_option.getNodeType() == Node.ELEMENT_NODE) {
									DeliveryMethod deliveryMethod = new DeliveryMethod();
									// -1 marks "no usable value". It stays -1 unless a non-empty
									// value attribute parses, and such options are dropped below.
									deliveryMethod.value = -1;
									try {
										// The label is the option's first child node. An option
										// with no content leaves text null.
										deliveryMethod.text = deliver_option.getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										NamedNodeMap attributes = deliver_option.getAttributes();
										for (int j = 0; j < attributes.getLength(); j++) {
											Attr attribute = (Attr) attributes.item(j);
											if (attribute.getName().equals("delivery")) {
												// The flag is inverted: delivery="1" sets isDelivery
												// to false, and any other value sets it to true.
												deliveryMethod.isDelivery = !attribute.getValue().equals("1");
											} else if (attribute.getName().equals("value")) {
												if (!attribute.getValue().equals("")) {
													// Non-numeric text throws here. The catch below
													// prints it and skips any remaining attributes;
													// value stays -1, so the option is dropped.
													deliveryMethod.value = Integer.valueOf(attribute.getValue());
												}
											}
										}
									} catch (Exception e) {
										ErrorHandler.PrintError(e);
									}
									// Method value 1 is never offered
									if (deliveryMethod.value >= 0 && deliveryMethod.value != 1) {
										DataManager.deliveryMethods.add(deliveryMethod);
									}
								}
							}
						}
					}
				}
				// The flag is released under the same monitor it was taken with, as soon as
				// delivery methods are complete. The remaining sections do not hold it.
				synchronized (DataManager.class) {
					DataManager.working_on_delivery_methods = false;
				}
				holdsDeliveryLock = false;
				// Push categories are collected into a new list and handed to
				// DataManager.UpdatePushCategories, rather than written into a shared list here.
				NodeList push_categories = rootElement.getElementsByTagName("push_categories");
				if (push_categories != null && push_categories.getLength() > 0) {
					Node push_categories_node = push_categories.item(0);
					if (push_categories_node.getNodeType() == Node.ELEMENT_NODE) {
						Element push_categories_element = (Element) push_categories_node;
						push_categories = push_categories_element.getElementsByTagName("push_category");
						if (push_categories != null && push_categories.getLength() > 0) {
							ArrayList<PushCategory> pushCategories = new ArrayList<>();
							for (int i = 0; i < push_categories.getLength(); i++) {
								Node push_category_option = push_categories.item(i);
								if (push_category_option.getNodeType() == Node.ELEMENT_NODE) {
									Element push_category_option_element = (Element) push_category_option;
									PushCategory pushCategory = new PushCategory();
									try {
										pushCategory.id = push_category_option_element.getElementsByTagName("push_id").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										pushCategory.title = push_category_option_element.getElementsByTagName("push_title").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									pushCategories.add(pushCategory);
								}
							}
							// Called only when at least one "push_category" element exists.
							DataManager.UpdatePushCategories(pushCategories, false);
						}
					}
				}
				NodeList home_banners = rootElement.getElementsByTagName("home_banners");
				if (home_banners != null && home_banners.getLength() > 0) {
					Node banner_node = home_banners.item(0);
					if (banner_node.getNodeType() == Node.ELEMENT_NODE) {
						Element banner_element = (Element) banner_node;
						home_banners = banner_element.getElementsByTagName("home_banner");
						if (home_banners != null && home_banners.getLength() > 0) {
							// Both position lists are replaced together, before the loop sorts
							// each banner into one of them.
							homeBannersTop = new ArrayList<>();
							homeBannersBottom = new ArrayList<>();
							for (int i = 0; i < home_banners.getLength(); i++) {
								Node home_banner = home_banners.item(i);
								if (home_banner.getNodeType() == Node.ELEMENT_NODE) {
									Element home_banner_element = (Element) home_banner;
									Banner banner = new Banner();
									try {
										banner.image = home_banner_element.getElementsByTagName("home_banner_image").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										// Unlike the category icon, the banner icon text is used
										// as the drawable name with no prefix.
										banner.image_resource = ApplicationClass.context.getResources().getIdentifier(home_banner_element.getElementsByTagName("home_banner_icon").item(0).getChildNodes().item(0).getNodeValue(), "drawable", ApplicationClass.context.getPackageName());
									} catch (Exception ignore) {}
									try {
										banner.title = home_banner_element.getElementsByTagName("home_banner_text").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.price = home_banner_element.getElementsByTagName("home_banner_price").item(0).getChildNodes().item(0).getNodeValue();
                                    } catch (Exception ignore) {}
									try {
										banner.old_price = home_banner_element.getElementsByTagName("home_banner_old_price").item(0).getChildNodes().item(0).getNodeValue();
                                    } catch (Exception ignore) {}
									try {
										banner.link = home_banner_element.getElementsByTagName("home_banner_link").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.button = home_banner_element.getElementsByTagName("home_banner_button").item(0).getChildNodes().item(0).getNodeValue();
                                    } catch (Exception ignore) {}
									try {
										banner.badge = home_banner_element.getElementsByTagName("home_banner_badge").item(0).getChildNodes().item(0).getNodeValue();
                                    } catch (Exception ignore) {}
									try {
										// Only the exact text "bottom" places a banner at the
										// bottom. Other text, or no tag, places it at the top.
										banner.position_bottom = home_banner_element.getElementsByTagName("home_banner_position").item(0).getChildNodes().item(0).getNodeValue().equals("bottom");
									} catch (Exception ignore) {}
									try {
										// Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a
										// supported colour name and throws
										// IllegalArgumentException otherwise. In that case the
										// exception is ignored and back_color keeps its default.
										banner.back_color = Color.parseColor(home_banner_element.getElementsByTagName("home_banner_back_color").item(0).getChildNodes().item(0).getNodeValue());
									} catch (Exception ignore) {}
									try {
										// Position is parsed before this so that the default can
										// depend on it.
										banner.scale_type = home_banner_element.getElementsByTagName("home_banner_scale_type").item(0).getChildNodes().item(0).getNodeValue();
										if (Strings.isEmptyOrNull(banner.scale_type)) {
											// For example, a bottom banner without a scale type
											// gets "center_crop" and a top banner gets
											// "fit_center". The catch branch applies the same
											// default when the tag is missing.
											banner.scale_type = banner.position_bottom ? "center_crop" : "fit_center";
										}
									} catch (Exception ignore) {
										banner.scale_type = banner.position_bottom ? "center_crop" : "fit_center";
									}
									// Multilinks are searched at any depth inside this banner
									// element.
									NodeList links = home_banner_element.getElementsByTagName("home_banner_multilink");
									if (links != null && links.getLength() > 0) {
										banner.multi_links = new ArrayList<>();
										for (int x = 0; x < links.getLength(); x++) {
											Node link_node = links.item(x);
											if (home_banner.getNodeType() == Node.ELEMENT_NODE) {
												Element link_element = (Element) link_node;
												// [0] title, [1] link
												String[] link = new String[2];
												try {
													link[0] = link_element.getElementsByTagName("home_banner_multilink_title").item(0).getChildNodes().item(0).getNodeValue();
                                                } catch (Exception ignore) {}
												try {
													link[1] = link_element.getElementsByTagName("home_banner_multilink_link").item(0).getChildNodes().item(0).getNodeValue();
                                                } catch (Exception ignore) {}
												// Each entry is added even when one or both slots
												// are null because its child tag is missing.
												banner.multi_links.add(link);
                                            }
                                        }
                                    }
									// Sorts the banner into the bottom or top list according to
									// its position flag.
									if (banner.position_bottom) {
										homeBannersBottom.add(banner);
                                    } else {
										homeBannersTop.add(banner);
                                    }
                                }
                            }
                        }
                    }
                }
				NodeList home_options = rootElement.getElementsByTagName("home_options");
				if (home_options != null && home_options.getLength() > 0) {
					Node home_options_node = home_options.item(0);
					if (home_options_node.getNodeType() == Node.ELEMENT_NODE) {
						Element home_options_element = (Element) home_options_node;
						home_options = home_options_element.getElementsByTagName("home_option");
						if (home_options != null && home_options.getLength() > 0) {
							// Home options are kept in one list. position_bottom is stored on each
							// option but is not used to split the list here.
							homeOptions = new ArrayList<>();
							for (int i = 0; i < home_options.getLength(); i++) {
								Node home_option_node = home_options.item(i);
								if (home_option_node.getNodeType() == Node.ELEMENT_NODE) {
									Element tabber_item_element = (Element) home_option_node;
									Banner banner = new Banner();
									try {
										banner.id = tabber_item_element.getElementsByTagName("home_option_id").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.badge = tabber_item_element.getElementsByTagName("home_option_badge").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										// Long.valueOf throws on non-numeric text, leaving version
										// at its default.
										banner.version = Long.valueOf(tabber_item_element.getElementsByTagName("home_option_version").item(0).getChildNodes().item(0).getNodeValue());
									} catch (Exception ignore) {}
									try {
										banner.link = tabber_item_element.getElementsByTagName("home_option_link").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.image = tabber_item_element.getElementsByTagName("home_option_image").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.title_image = tabber_item_element.getElementsByTagName("home_option_title_image").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										// The "home_option_image_length" tag supplies image_width,
										// and "home_option_title_length" supplies title_width
										// below.
										banner.image_width = Float.valueOf(tabber_item_element.getElementsByTagName("home_option_image_length").item(0).getChildNodes().item(0).getNodeValue());
									} catch (Exception ignore) {}
									try {
										banner.title = tabber_item_element.getElementsByTagName("home_option_text").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.item_title = tabber_item_element.getElementsByTagName("home_option_title").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.title_width = Float.valueOf(tabber_item_element.getElementsByTagName("home_option_title_length").item(0).getChildNodes().item(0).getNodeValue());
									} catch (Exception ignore) {}
									try {
										banner.button = tabber_item_element.getElementsByTagName("home_option_button").item(0).getChildNodes().item(0).getNodeValue();
                                    } catch (Exception ignore) {}
                                    try {
                                        banner.scale_type = tabber_item_element.getElementsByTagName("home_option_image_scale_type").item(0).getChildNodes().item(0).getNodeValue();
                                    } catch (Exception ignore) {}
                                    try {
                                        banner.type = tabber_item_element.getElementsByTagName("home_option_type").item(0).getChildNodes().item(0).getNodeValue();
                                    } catch (Exception ignore) {}
									try {
										banner.image_resource = ApplicationClass.context.getResources().getIdentifier(tabber_item_element.getElementsByTagName("home_option_icon").item(0).getChildNodes().item(0).getNodeValue(), "drawable", ApplicationClass.context.getPackageName());
                                    } catch (Exception ignore) {}
									try {
                                        // If the tag is missing, the exception comes before
                                        // fixPrice runs and price keeps its default. Otherwise the
                                        // raw text is replaced by DataManager.fixPrice's result.
                                        banner.price = tabber_item_element.getElementsByTagName("home_option_price").item(0).getChildNodes().item(0).getNodeValue();
										banner.price = DataManager.fixPrice(banner.price, false);
                                    } catch (Exception ignore) {}
                                    try {
                                        banner.old_price = tabber_item_element.getElementsByTagName("home_option_price_old").item(0).getChildNodes().item(0).getNodeValue();
                                        banner.old_price = DataManager.fixPrice(banner.old_price, false);
                                    } catch (Exception ignore) {}
                                    try {
                                        banner.price_last_30 = tabber_item_element.getElementsByTagName("home_option_price_30").item(0).getChildNodes().item(0).getNodeValue();
                                        banner.price_last_30 = DataManager.fixPrice(banner.price_last_30, false);
                                    } catch (Exception ignore) {}
									try {
										banner.promo = tabber_item_element.getElementsByTagName("home_option_promo").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.position_bottom = tabber_item_element.getElementsByTagName("home_option_position").item(0).getChildNodes().item(0).getNodeValue().equals("bottom");
									} catch (Exception ignore) {}
									try {
										banner.back_color = Color.parseColor(tabber_item_element.getElementsByTagName("home_option_back_color").item(0).getChildNodes().item(0).getNodeValue());
									} catch (Exception ignore) {}
									homeOptions.add(banner);
                                }
                            }
                        }
                    }
                }
				NodeList tabbers = rootElement.getElementsByTagName("tabber");
				if (tabbers != null && tabbers.getLength() > 0) {
					Node tabbers_node = tabbers.item(0);
					if (tabbers_node.getNodeType() == Node.ELEMENT_NODE) {
						Element tabbers_element = (Element) tabbers_node;
						tabbers = tabbers_element.getElementsByTagName("tabber_item");
						if (tabbers != null && tabbers.getLength() > 0) {
							// The static tab list is replaced only when at least one "tabber_item"
							// exists.
							TabberFragment.tabberItems = new ArrayList<>();
							for (int i = 0; i < tabbers.getLength(); i++) {
								Node tabber_option = tabbers.item(i);
								if (tabber_option.getNodeType() == Node.ELEMENT_NODE) {
									Element tabber_option_element = (Element) tabber_option;
									TabberItem tabberItem = new TabberItem();
									try {
										tabberItem.title = tabber_option_element.getElementsByTagName("tabber_item_title").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										tabberItem.link = tabber_option_element.getElementsByTagName("tabber_item_link").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									TabberFragment.tabberItems.add(tabberItem);
								}
							}
						}
					}
				}
				NodeList payments = rootElement.getElementsByTagName("payment_options");
				if (payments != null && payments.getLength() > 0) {
					Node payment_node = payments.item(0);
					if (payment_node.getNodeType() == Node.ELEMENT_NODE) {
						Element paymentElement = (Element) payment_node;
						payments = paymentElement.getElementsByTagName("payment_option");
						if (payments != null && payments.getLength() > 0) {
							// The shared payment list is cleared only when the section has at
							// least one "payment_option".
							DataManager.paymentMethods.clear();
							for (int i = 0; i < payments.getLength(); i++) {
								Node payment_option = payments.item(i);
								if (payment_option.getNodeType() == Node.ELEMENT_NODE) {
									PaymentMethod paymentMethod = new PaymentMethod();
									// As with delivery methods, -1 marks an option with no usable
									// value. Such options are skipped below.
									paymentMethod.value = -1;
									try {
										paymentMethod.text = payment_option.getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										NamedNodeMap attributes = payment_option.getAttributes();
										for (int j = 0; j < attributes.getLength(); j++) {
											Attr attribute = (Attr) attributes.item(j);
											if (attribute.getName().equals("method")) {
												// Matching is case-insensitive, so "Card" and "CARD"
												// both give CARD. Unknown text gives NULL, and a
												// missing attribute leaves method at its default.
												switch (attribute.getValue().toLowerCase()) {
													case "card":
														paymentMethod.method = PaymentMethod.METHOD.CARD;
                                                        break;
                                                    case "bank":
                                                        paymentMethod.method = PaymentMethod.METHOD.BANK;
                                                        break;
                                                    case "cash":
                                                        paymentMethod.method = PaymentMethod.METHOD.CASH;
                                                        break;
                                                    default:
                                                        paymentMethod.method = PaymentMethod.METHOD.NULL;
                                                        break;
                                                }
                                            } else if (attribute.getName().equals("value")) {
                                                if (!attribute.getValue().equals("")) {
                                                    paymentMethod.value = Integer.valueOf(attribute.getValue());
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        ErrorHandler.PrintError(e);
                                    }
                                    // Unlike delivery methods, every payment value of 0 or more is
                                    // kept, 1 included.
                                    if (paymentMethod.value >= 0) {
                                        DataManager.paymentMethods.add(paymentMethod);
                                    }
                                }
                            }
                        }
                    }
                }
				NodeList credit_types = rootElement.getElementsByTagName("credit_types");
				if (credit_types != null && credit_types.getLength() > 0) {
					Node credit_type_node = credit_types.item(0);
					if (credit_type_node.getNodeType() == Node.ELEMENT_NODE) {
						Element creditTypeElement = (Element) credit_type_node;
						credit_types = creditTypeElement.getElementsByTagName("credit_type");
						if (credit_types != null && credit_types.getLength() > 0) {
							// Credit types are kept unconditionally. Their value stays a string
							// and is not parsed, so a missing attribute leaves it at its default.
							DataManager.creditTypes.clear();
							for (int i = 0; i < credit_types.getLength(); i++) {
								Node credit_type_option = credit_types.item(i);
								if (credit_type_option.getNodeType() == Node.ELEMENT_NODE) {
									CreditType creditType = new CreditType();
									try {
										creditType.text = credit_type_option.getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										NamedNodeMap attributes = credit_type_option.getAttributes();
										for (int j = 0; j < attributes.getLength(); j++) {
											Attr attribute = (Attr) attributes.item(j);
											if (attribute.getName().equals("value")) {
												creditType.value = attribute.getValue();
											}
										}
									} catch (Exception e) {
										ErrorHandler.PrintError(e);
									}
									// Added even when the attribute loop printed an error.
									DataManager.creditTypes.add(creditType);
								}
							}
						}
					}
				}
				NodeList associated_apps = rootElement.getElementsByTagName("associated_apps");
				if (associated_apps != null && associated_apps.getLength() > 0) {
					Node associated_apps_node = associated_apps.item(0);
					if (associated_apps_node.getNodeType() == Node.ELEMENT_NODE) {
						Element associated_apps_element = (Element) associated_apps_node;
						associated_apps = associated_apps_element.getElementsByTagName("associated_app");
						if (associated_apps != null && associated_apps.getLength() > 0) {
							// Associated apps reuse the Banner structure, filling only link,
							// image, title and back_color.
							DataManager.associatedApps.clear();
							for (int i = 0; i < associated_apps.getLength(); i++) {
								Node associated_app = associated_apps.item(i);
								if (associated_app.getNodeType() == Node.ELEMENT_NODE) {
									Element associated_app_element = (Element) associated_app;
									Banner banner = new Banner();
									try {
										banner.link = associated_app_element.getElementsByTagName("associated_app_link").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.image = associated_app_element.getElementsByTagName("associated_app_image").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										banner.title = associated_app_element.getElementsByTagName("associated_app_text").item(0).getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										// The colour tag here is "associated_back_color", without
										// the "_app" part the other tags in this section carry.
										banner.back_color = Color.parseColor(associated_app_element.getElementsByTagName("associated_back_color").item(0).getChildNodes().item(0).getNodeValue());
									} catch (Exception ignore) {}
									DataManager.associatedApps.add(banner);
								}
							}
						}
					}
				}
				NodeList payment_banks = rootElement.getElementsByTagName("payment_banks");
				if (payment_banks != null && payment_banks.getLength() > 0) {
					Node payment_bank_node = payment_banks.item(0);
					if (payment_bank_node.getNodeType() == Node.ELEMENT_NODE) {
						Element payment_bank_element = (Element) payment_bank_node;
						payment_banks = payment_bank_element.getElementsByTagName("payment_bank");
						if (payment_banks != null && payment_banks.getLength() > 0) {
							// Payment banks, like credit types, are added without any value check.
							DataManager.paymentBanks.clear();
							for (int i = 0; i < payment_banks.getLength(); i++) {
								Node payment_bank_option = payment_banks.item(i);
								if (payment_bank_option.getNodeType() == Node.ELEMENT_NODE) {
									PaymentBank paymentBank = new PaymentBank();
									try {
										paymentBank.text = payment_bank_option.getChildNodes().item(0).getNodeValue();
									} catch (Exception ignore) {}
									try {
										NamedNodeMap attributes = payment_bank_option.getAttributes();
										for (int j = 0; j < attributes.getLength(); j++) {
											Attr attribute = (Attr) attributes.item(j);
											if (attribute.getName().equals("value")) {
												paymentBank.value = attribute.getValue();
											}
										}
									} catch (Exception e) {
										ErrorHandler.PrintError(e);
									}
									DataManager.paymentBanks.add(paymentBank);
								}
							}
						}
					}
				}
				// Each key names one section. A full parse stores every list plus the scalar
				// settings, while a partial parse stores only home options.
				Map<String, Object> all_catalogue_data = new HashMap<>();
				if (!returnLastCatalogueItem) {
					// These entries hold the shared lists themselves, which may be from an earlier
					// parse if a section was absent from this document.
					all_catalogue_data.put("catalogue",CatalogueFragment.grid_items);
					all_catalogue_data.put("delivery_methods",DataManager.deliveryMethods);
					all_catalogue_data.put("payment_methods",DataManager.paymentMethods);
					all_catalogue_data.put("payment_banks",DataManager.paymentBanks);
					all_catalogue_data.put("credit_types",DataManager.creditTypes);
					all_catalogue_data.put("push_categories",DataManager.push_categories);
					all_catalogue_data.put("tabber_items",TabberFragment.tabberItems);
					all_catalogue_data.put("home_banners_top",homeBannersTop);
					all_catalogue_data.put("home_banners_bottom",homeBannersBottom);
					all_catalogue_data.put("home_options",homeOptions);
					all_catalogue_data.put("associated_apps",DataManager.associatedApps);
					// require_update and analytics_percent are autoboxed into the map.
					all_catalogue_data.put("require_update", require_update);
					all_catalogue_data.put("server_message", server_message);
					all_catalogue_data.put("company_depended_phone", DataManager.COMPANY_DEPENDED_PHONE);
					all_catalogue_data.put("company_depended_fax", DataManager.COMPANY_DEPENDED_FAX);
					all_catalogue_data.put("company_depended_email_orders", DataManager.COMPANY_DEPENDED_EMAIL_ORDERS);
					all_catalogue_data.put("company_depended_email_sales", DataManager.COMPANY_DEPENDED_EMAIL_SALES);
					all_catalogue_data.put("company_depended_email_service", DataManager.COMPANY_DEPENDED_EMAIL_SERVICE);
					all_catalogue_data.put("web_overlay_url", web_overlay_url);
					all_catalogue_data.put("analytics_percent", GAnalytics.sample_rate);
				} else {
					// A partial parse saves only the home options.
					all_catalogue_data.put("home_options",homeOptions);
				}
				try {
					// A null serialization result becomes an empty string, so the file is still
					// written. A write failure is only printed and does not fail the parse.
					LocalFiles.WriteStringToFile(serial, Strings.NullToEmpty(Serializer.ObjectToString(all_catalogue_data)));
				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
				// Runs after every successful parse, with the thread counts possibly updated from
				// this document.
				DataManager.SetDownloadersMaxThreads();
				// Success returns here, so the flag release and file deletion below run only on
				// failure.
				return this;
			} catch (Exception e) {
				// Failures after the document was parsed, such as in the delivery wait, end here.
				error = e;
			}
        } catch (Exception e) {
			// Failures from building the parser, parsing, reading the root or clearing the logo
			// preferences end here.
			error = e;
		}
		// Needed when the exception came between taking and releasing the delivery flag. Without
		// it, later callers would keep waiting in the loop above.
		if (holdsDeliveryLock) {
			DataManager.working_on_delivery_methods = false;
		}
		// A partial parse fails silently. A full parse posts the error and logs the whole input
		// file, which must happen before the file is deleted below.
		if (!returnLastCatalogueItem) {
			ErrorHandler.PostError(error);
			Log.e("XML", "CATSX XML: " + LocalFiles.ReadFileContents(file));
		}
		// Both files are deleted, so no copy of either remains after a failed parse.
		file.delete();
		serial.delete();
		// Null tells the caller that parsing failed and nothing was saved.
		return null;
	}
	
}
