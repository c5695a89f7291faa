/*
 * Runs a home-screen widget with three tabbed lists (fb, order and wish items), fetched from a
 * server as a JSON array and cached in a file. Except for row clicks that open a link, every
 * broadcast ends in onUpdate, which runs ReadJsonData for each widget: it refetches when the cache
 * is over 30 minutes old, otherwise fills empty lists from the cached file, then RefreshWidget
 * rebuilds the layout. Parsing starts a background thread that loads item icons. ManageRefresh
 * broadcasts back to this provider as icons arrive, which loops into onUpdate again. The
 * queringServer flag is shared by the fetch and the icon loading and drives the progress
 * indicator.
 */
package gr.cyravio.pc1.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.statics.nvkBitmaps;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class FeedWidgetProvider extends AppWidgetProvider
{
	public static final String ACTION_REFRESH = "ACTION_REFRESH";
	public static final String ACTION_SHOW_FB = "ACTION_SHOW_FB";
	public static final String ACTION_SHOW_ORDERS = "ACTION_SHOW_ORDERS";
	public static final String ACTION_SHOW_WISH = "ACTION_SHOW_WISH";
	public static final String ACTION_LIST_ITEM_CLICKED = "ACTION_LIST_ITEM_CLICKED";
	public static final String PARAM_LIST_ITEM_LINK = "PARAM_LIST_ITEM_LINK";
	public static final String PARAM_WIDGET_ID = "PARAM_WIDGET_ID";
	public static final String PARAM_VIEW_ID = "PARAM_VIEW_ID";

	/**
	 * Set on every onUpdate and onReceive; RefreshWidget uses it, so onUpdate must have run before
	 * any redraw.
	 */
	public static AppWidgetManager appWidgetManager;

	/**
	 * Set in onUpdate; ParseJsonData, RefreshWidget and ManageRefresh read it for resources and
	 * broadcasts.
	 */
	private static Context context;

	/**
	 * Shared with WidgetListProvider, which reads these lists directly; ParseJsonData clears and
	 * refills them.
	 */
	public static final ArrayList<WidgetDataItem> dataOrders = new ArrayList<WidgetDataItem>();
	public static final ArrayList<WidgetDataItem> dataWish = new ArrayList<WidgetDataItem>();
	public static final ArrayList<WidgetDataItem> dataFb = new ArrayList<WidgetDataItem>();
	/**
	 * Per list, slot 0 holds how many items have an icon and slot 1 how many icons have been
	 * loaded so far; ManageRefresh compares the two.
	 */
	private static final int[] imagesOrders = new int[2];
	private static final int[] imagesWish = new int[2];
	private static final int[] imagesFb = new int[2];

	/**
	 * Layout id of the visible tab's list, changed by tab actions; being static, it lasts only as
	 * long as the process.
	 */
	public static int currentList = R.id.feed_widget_list_orders;
	private static boolean hasCredentials = false;
	/**
	 * True while a server request is in flight or, once ManageRefresh has run, while any list
	 * still lacks icons; it blocks new fetches and shows the progress view.
	 */
	private static boolean queringServer = false;
	/**
	 * Posts the 100 ms polls that wait for an icon another download is already fetching.
	 */
	private static final Handler handlerCheckDownloading = new Handler();

	/**
	 * Ignores appWidgetIds and reloads every widget instance of this provider.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		FeedWidgetProvider.context = context;
		FeedWidgetProvider.appWidgetManager = appWidgetManager;

		ComponentName thisWidget = new ComponentName(context, FeedWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds)
			ReadJsonData(widgetId);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);

		if (intent.getAction() != null)
			if (intent.getAction().equals(ACTION_REFRESH))
			{
				// Deleting the cache file makes lastModified return 0, so ReadJsonData treats it
				// as stale and refetches; without a network the cache is kept and only redrawn.
				if (nvkRemote.isNetworkAvailable())
				{
					File widgetData = new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + "widget_data.txt");
					if (widgetData.exists()) widgetData.delete();
				}
			}
			else if (intent.getAction().equals(ACTION_SHOW_FB))
			{
				// Tab actions only switch currentList; the redraw below shows the chosen list.
				currentList = R.id.feed_widget_list_fb;
			}
			else if (intent.getAction().equals(ACTION_SHOW_ORDERS))
			{
				currentList = R.id.feed_widget_list_orders;
			}
			else if (intent.getAction().equals(ACTION_SHOW_WISH))
			{
				currentList = R.id.feed_widget_list_wish;
			}
			else if (intent.getAction().equals(ACTION_LIST_ITEM_CLICKED))
			{
				// A row with a link opens it in a viewing activity; NEW_TASK is required because
				// this context is not an activity.
				if (!intent.getStringExtra(PARAM_LIST_ITEM_LINK).equals(""))
				{
					Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra(PARAM_LIST_ITEM_LINK)));
					clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(clickIntent);
					// Returning here skips the widget redraw that every other action falls through
					// to.
					return;
				}
			}

		// Unmatched actions, including the action-less broadcasts from ManageRefresh, just redraw
		// every widget.
		appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, FeedWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		onUpdate(context, appWidgetManager, allWidgetIds);
	}

	/**
	 * Loads data for one widget: starts a server fetch when allowed, otherwise fills empty lists
	 * from the cache, then draws the current state.
	 */
	private void ReadJsonData(final int widgetId)
	{
		final File fileData = new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + "widget_data.txt");

		// 30 minutes is 1,800,000 ms; a missing file reports lastModified 0 and so always counts
		// as stale. Example: a cache written 40 minutes ago, with network and no request running,
		// triggers a fetch.
		if ((System.currentTimeMillis() - fileData.lastModified() > 1000 * 60 * 30) && nvkRemote.isNetworkAvailable() && !queringServer)
		{
			// Set before the async call so the remaining widgets of the same onUpdate loop, and
			// later broadcasts, do not start a second request.
			queringServer = true;
			final String username = nvkStrings.NullToEmpty(ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("username", ""));
			final String password = nvkStrings.NullToEmpty(nvkStrings.DecryptAscii(ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("password", "")));

			nvkRemote downloader = new nvkRemote();
			downloader.timeoutForThisRequest(0);
			// Runs when the response arrives: the raw text is cached first, so later reads and the
			// age check use it, then it is parsed and drawn for the widget that started the
			// request.
			downloader.callback = new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg)
				{
					queringServer = false;
					String jsonData = (String)((Object[])msg.obj)[0];
					nvkLocalFiles.WriteStringToFile(fileData, jsonData);
					ParseJsonData(jsonData, widgetId);
					RefreshWidget(widgetId);
					return true;
				}
			};

			Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
			name_value_pairs.put("email", username);
			name_value_pairs.put("password", password);
			downloader.GetServerResponse_Async("https://www.shop.example/android/widget.php", this, null, "POST", name_value_pairs);

			// Computed after the request is sent; ParseJsonData reads it to choose placeholder
			// text, and it needs both username and password non-empty.
			hasCredentials = !username.equals("") && !password.equals("");
		}

		// While a request runs the lists are left alone; otherwise one empty list is enough to
		// reparse the whole cache, and an empty read leaves them untouched.
		if (!queringServer && (dataFb.size() == 0 || dataOrders.size() == 0 || dataWish.size() == 0))
		{
			String jsonData = nvkLocalFiles.ReadFileContents(fileData);
			if (!jsonData.equals("")) ParseJsonData(jsonData, widgetId);
		}

		// Drawn even while querying, so the progress view stays until the callback redraws.
		RefreshWidget(widgetId);
	}

	/**
	 * Rebuilds all three lists from a JSON array, adds placeholders, counts expected icons and
	 * starts icon loading on a new thread. Any exception is logged and leaves the lists as far as
	 * they got.
	 */
	private void ParseJsonData(String jsonData, int widgetId)
	{
		try
		{
			dataFb.clear();
			dataOrders.clear();
			dataWish.clear();

			JsonArray json = JsonArray.readFrom(jsonData);

			for (int i = 0; i < json.size(); i++)
			{
				JsonObject jsonItem = json.get(i).asObject();
				WidgetDataItem wdi = new WidgetDataItem();

				// Items lacking a string id or type are skipped; text, icon, link and numerics are
				// optional and stay null when absent or not strings.
				try
				{
					wdi.id = jsonItem.get("id").asString();
					try
					{
						wdi.type = jsonItem.get("type").asString();
						try
						{
							wdi.text = jsonItem.get("text").asString();
						}
						catch (Exception e)
						{
						}
						try
						{
							wdi.icon = jsonItem.get("icon").asString();
						}
						catch (Exception e)
						{
						}
						try
						{
							wdi.link = jsonItem.get("link").asString();
						}
						catch (Exception e)
						{
						}
						try
						{
							wdi.numerics = jsonItem.get("numerics").asString();
						}
						catch (Exception e)
						{
						}
					}
					catch (Exception e)
					{
						continue;
					}
				}
				catch (Exception e)
				{
					continue;
				}

				// Types other than these three are dropped.
				if (wdi.type.equals("fb"))
					dataFb.add(wdi);
				else if (wdi.type.equals("order")) dataOrders.add(wdi);
				else if (wdi.type.equals("wish")) dataWish.add(wdi);
			}

			// Orders and wish lists always end with at least one row; the placeholder's message
			// depends on hasCredentials, it has no icon and links into the app. The fb list gets
			// no placeholder and may stay empty.
			if (dataOrders.size() == 0)
			{
				WidgetDataItem wdi = new WidgetDataItem();
				wdi.id = " ";
				wdi.type = "orders";
				wdi.text = context.getString(hasCredentials ? R.string.order_no_orders : R.string.order_required_login_msg);
				wdi.icon = null;
				wdi.link = "pc1gr://home";
				wdi.numerics = " ";
				dataOrders.add(wdi);
			}

			if (dataWish.size() == 0)
			{
				WidgetDataItem wdi = new WidgetDataItem();
				wdi.id = " ";
				wdi.type = "wish";
				wdi.text = context.getString(hasCredentials ? R.string.wishlist_no_products : R.string.wishlist_required_login_msg);
				wdi.icon = null;
				wdi.link = "pc1gr://home";
				wdi.numerics = " ";
				dataWish.add(wdi);
			}

			// Expected icon counts; placeholders never add to them.
			imagesFb[0] = 0;
			for (int i = 0; i < dataFb.size(); i++)
				if (dataFb.get(i).icon != null) imagesFb[0]++;

			imagesWish[0] = 0;
			for (int i = 0; i < dataWish.size(); i++)
				if (dataWish.get(i).icon != null) imagesWish[0]++;

			imagesOrders[0] = 0;
			for (int i = 0; i < dataOrders.size(); i++)
				if (dataOrders.get(i).icon != null) imagesOrders[0]++;

			// The thread iterates copies, so a later parse clearing the shared lists cannot
			// disturb it; the items are shared, so bitmaps set by the thread appear in the shared
			// lists.
			final ArrayList<WidgetDataItem> orders = new ArrayList<WidgetDataItem>(dataOrders);
			final ArrayList<WidgetDataItem> wish = new ArrayList<WidgetDataItem>(dataWish);
			final ArrayList<WidgetDataItem> fb = new ArrayList<WidgetDataItem>(dataFb);
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run()
				{
					// The three lists load one after another, in this order, on the one thread.
					DownloadImages(orders, imagesOrders);
					DownloadImages(wish, imagesWish);
					DownloadImages(fb, imagesFb);
				}
			});
			thread.start();
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Rebuilds the whole layout for one widget instance and binds the visible list to
	 * WidgetService.
	 */
	private void RefreshWidget(int widgetId)
	{
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.feed_widget);
		// Exactly one of the progress view and the refresh button is shown.
		remoteViews.setViewVisibility(R.id.feed_widget_progress, queringServer ? View.VISIBLE : View.GONE);
		remoteViews.setViewVisibility(R.id.feed_widget_refresh, queringServer ? View.GONE : View.VISIBLE);
		remoteViews.setOnClickPendingIntent(R.id.feed_widget_refresh, CreatePendingIntent(ACTION_REFRESH));
		remoteViews.setOnClickPendingIntent(R.id.feed_widget_tab_fb, CreatePendingIntent(ACTION_SHOW_FB));
		remoteViews.setOnClickPendingIntent(R.id.feed_widget_tab_wish, CreatePendingIntent(ACTION_SHOW_WISH));
		remoteViews.setOnClickPendingIntent(R.id.feed_widget_tab_orders, CreatePendingIntent(ACTION_SHOW_ORDERS));

		// Only the currentList list is visible, and its tab is tinted translucent white; the other
		// tabs get colour 0, fully transparent.
		remoteViews.setViewVisibility(R.id.feed_widget_list_fb, currentList == R.id.feed_widget_list_fb ? View.VISIBLE : View.GONE);
		remoteViews.setViewVisibility(R.id.feed_widget_list_orders, currentList == R.id.feed_widget_list_orders ? View.VISIBLE : View.GONE);
		remoteViews.setViewVisibility(R.id.feed_widget_list_wish, currentList == R.id.feed_widget_list_wish ? View.VISIBLE : View.GONE);

		remoteViews.setInt(R.id.feed_widget_tab_fb, "setBackgroundColor", currentList == R.id.feed_widget_list_fb ? Color.parseColor("#33FFFFFF") : 0);
		remoteViews.setInt(R.id.feed_widget_tab_orders, "setBackgroundColor", currentList == R.id.feed_widget_list_orders ? Color.parseColor("#33FFFFFF") : 0);
		remoteViews.setInt(R.id.feed_widget_tab_wish, "setBackgroundColor", currentList == R.id.feed_widget_list_wish ? Color.parseColor("#33FFFFFF") : 0);

		appWidgetManager.updateAppWidget(widgetId, null);

		Intent svcIntent = new Intent(context, WidgetService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		svcIntent.putExtra(PARAM_WIDGET_ID, widgetId);
		svcIntent.putExtra(PARAM_VIEW_ID, currentList);
		// Distinct data on each call keeps this intent from matching an earlier one, so the host
		// binds a new WidgetListProvider that reads the current lists. Example: widgetId 5 at time
		// 1000 gives the part "1005".
		svcIntent.setData(Uri.fromParts("content", String.valueOf(widgetId + System.currentTimeMillis()), null));
		remoteViews.setRemoteAdapter(currentList, svcIntent);

		// Template for row clicks; each row's fill-in intent adds ACTION_LIST_ITEM_CLICKED and the
		// link, which onReceive then handles.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, FeedWidgetProvider.class), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setPendingIntentTemplate(currentList, pendingIntent);

		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}

	/**
	 * All buttons share request code 0; their different actions keep the PendingIntents distinct.
	 */
	protected PendingIntent CreatePendingIntent(String action)
	{
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	/**
	 * Runs on the background thread. Loads icons for one list snapshot from the file cache or the
	 * network, counting each load in images[1] and calling ManageRefresh after each.
	 */
	private void DownloadImages(ArrayList<WidgetDataItem> collection, final int[] images)
	{
		try
		{
			int forList;
			// The list is identified by which counter array was passed in.
			if (images == imagesFb)
				forList = R.id.feed_widget_list_fb;
			else if (images == imagesOrders) forList = R.id.feed_widget_list_orders;
			else forList = R.id.feed_widget_list_wish;

			// Reset so slot 1 counts only icons loaded in this pass.
			images[1] = 0;
			for (int i = 0; i < collection.size(); i++)
			{
				final WidgetDataItem wdi = collection.get(i);
				if (wdi.icon != null && wdi.bitmap == null)
				{
					// The cache name derives from the icon URL, so items sharing a URL share one
					// file and one marker.
					final File fileImage = new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + nvkLocalFiles.MD5Filename(wdi.icon));
					final File fileImageDownloading = new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + nvkLocalFiles.MD5Filename(wdi.icon) + ".downloading");

					// A missing file reports length 0, so it also falls through to the other
					// branches.
					if (fileImage.length() > 0) // read from cache
					{
						wdi.bitmap = nvkBitmaps.getBitmapFromFile(fileImage);
						images[1]++;
						ManageRefresh(forList, images);
					}
					else if (fileImageDownloading.exists()) // another thread is downloading the exact same file
					{
						// The marker file means another download of this URL is running; this
						// polls every 100 ms until the marker is gone, then decodes the file.
						final int i1 = forList;
						handlerCheckDownloading.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								handlerCheckDownloading.removeCallbacks(this);
								if (fileImageDownloading.exists())
									handlerCheckDownloading.postDelayed(this, 100);
								else
								{
									wdi.bitmap = nvkBitmaps.getBitmapFromFile(fileImage);
									images[1]++;
									ManageRefresh(i1, images);
								}
							}
						}, 100);
					}
					else
						if (nvkRemote.isNetworkAvailable())
						{
							// mark this image as being downloaded
							fileImageDownloading.createNewFile();

							// Looper.prepare throws when the thread already has a looper, as it
							// does for every download after the first, so that exception is
							// ignored.
							try
							{
								Looper.prepare();
							}
							catch (Exception e)
							{
							}
							nvkRemote downloader = new nvkRemote();
							try
							{
								downloader.DownloadFile_Sync(fileImage.toString(), wdi.icon);
							}
							finally
							{
								// Deleting the marker in finally keeps a failed download from
								// leaving pollers waiting forever.
								fileImageDownloading.delete();
							}

							wdi.bitmap = nvkBitmaps.getBitmapFromFile(fileImage);
							images[1]++;
							ManageRefresh(forList, images);
						}
				}
			}
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Recomputes queringServer from all three counters and decides whether this icon load warrants
	 * a redraw.
	 */
	private void ManageRefresh(int forList, int[] images)
	{
		queringServer = imagesFb[0] > imagesFb[1] || imagesWish[0] > imagesWish[1] || imagesOrders[0] > imagesOrders[1];

		// Redraws through an action-less broadcast when every list is complete, or when the list
		// just loaded is complete and on screen. Example: orders {2,2} on screen and wish {3,1}:
		// an orders call broadcasts, a wish call does not.
		if (!queringServer || (images[0] == images[1] && forList == currentList))
		{
			context.sendBroadcast(new Intent(context, FeedWidgetProvider.class));
		}
	}
}
