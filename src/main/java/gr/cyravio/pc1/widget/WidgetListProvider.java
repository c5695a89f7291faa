/*
 * Supplies the rows of one widget list to the host, reading whichever shared static list of
 * FeedWidgetProvider the intent's view id selects. Each row uses the facebook or the product
 * layout and gets a fill-in intent for its link.
 */
package gr.cyravio.pc1.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gr.cyravio.pc1.R;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.util.ArrayList;

public class WidgetListProvider implements RemoteViewsService.RemoteViewsFactory
{
	private static Context context;
	private String packageName;
	private ArrayList<WidgetDataItem> listContents;
	private int viewId;
	private int widgetId;

	public WidgetListProvider(Context context, Intent intent)
	{
		WidgetListProvider.context = context;
		// Missing extras give -1, which falls to the default case and shows orders.
		viewId = intent.getIntExtra(FeedWidgetProvider.PARAM_VIEW_ID, -1);
		widgetId = intent.getIntExtra(FeedWidgetProvider.PARAM_WIDGET_ID, -1);
		packageName = context.getPackageName();

		switch (viewId)
		{
		case R.id.feed_widget_list_fb:
			// The shared list itself is kept, not a copy, so getCount and getViewAt see later
			// changes to it.
			listContents = FeedWidgetProvider.dataFb;
			break;
		case R.id.feed_widget_list_orders:
			listContents = FeedWidgetProvider.dataOrders;
			break;
		case R.id.feed_widget_list_wish:
			listContents = FeedWidgetProvider.dataWish;
			break;
		default:
			listContents = FeedWidgetProvider.dataOrders;
			break;
		}
	}

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onDataSetChanged()
	{
	}

	@Override
	public int getCount()
	{
		return listContents.size();
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		// The fb list has its own layout and every other list uses the product one, matching the
		// two view types.
		RemoteViews remoteView = new RemoteViews(packageName, viewId == R.id.feed_widget_list_fb ? R.layout.feed_widget_listitem_facebook : R.layout.feed_widget_listitem_product);

		try
		{
			WidgetDataItem listItem = listContents.get(position);

			// An icon still loading keeps its space with INVISIBLE; items without an icon collapse
			// it with GONE.
			if (listItem.icon != null && listItem.bitmap != null)
			{
				remoteView.setViewVisibility(R.id.feed_widget_listitem_icon, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.feed_widget_listitem_icon, listItem.bitmap);
			}
			else
				if (listItem.icon != null && listItem.bitmap == null)
					remoteView.setViewVisibility(R.id.feed_widget_listitem_icon, View.INVISIBLE);
				else
					remoteView.setViewVisibility(R.id.feed_widget_listitem_icon, View.GONE);

			// Text, id and numerics are rendered as HTML; a null or empty value hides its view.
			if (!nvkStrings.NullToEmpty(listItem.text).equals(""))
			{
				remoteView.setViewVisibility(R.id.feed_widget_listitem_text, View.VISIBLE);
				remoteView.setTextViewText(R.id.feed_widget_listitem_text, Html.fromHtml(listItem.text));
			}
			else
				remoteView.setViewVisibility(R.id.feed_widget_listitem_text, View.GONE);

			// Only product rows show id and numerics.
			if (viewId != R.id.feed_widget_list_fb)
			{
				if (!nvkStrings.NullToEmpty(listItem.id).equals(""))
				{
					remoteView.setViewVisibility(R.id.feed_widget_listitem_id, View.VISIBLE);
					remoteView.setTextViewText(R.id.feed_widget_listitem_id, Html.fromHtml(listItem.id));
				}
				else
					remoteView.setViewVisibility(R.id.feed_widget_listitem_id, View.GONE);

				if (!nvkStrings.NullToEmpty(listItem.numerics).equals(""))
				{
					remoteView.setViewVisibility(R.id.feed_widget_listitem_numerics, View.VISIBLE);
					remoteView.setTextViewText(R.id.feed_widget_listitem_numerics, Html.fromHtml(listItem.numerics));
				}
				else
					remoteView.setViewVisibility(R.id.feed_widget_listitem_numerics, View.GONE);
			}

			// The fill-in intent merges with the template set in RefreshWidget; rows without a
			// link get none.
			if (!nvkStrings.NullToEmpty(listItem.link).equals(""))
			{
				Intent intent = new Intent(context, FeedWidgetProvider.class);
				intent.setAction(FeedWidgetProvider.ACTION_LIST_ITEM_CLICKED);
				intent.putExtra(FeedWidgetProvider.PARAM_LIST_ITEM_LINK, listItem.link);
				remoteView.setOnClickFillInIntent(R.id.feed_widget_listitem_layout, intent);
			}
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}

		return remoteView;
	}

	@Override
	public RemoteViews getLoadingView()
	{
		// Null lets the host use its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		// One view type each for the facebook and product layouts.
		return 2;
	}

	@Override
	public long getItemId(int position)
	{
		return R.id.btnAddToWishlist;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public void onDestroy()
	{
	}

}
