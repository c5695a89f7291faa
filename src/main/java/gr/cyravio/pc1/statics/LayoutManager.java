/*
 * Maps screen names to layout resources chosen by device type and orientation, and fills the views
 * of a product list row from strings. getLayoutResource reads the tablet and orientation flags in
 * nvkMetrics at call time, so a caller must ask again after a rotation. Both row binders apply the
 * same show-or-hide rules. ApplyListItemLayout finds each child by id inside the row, while
 * ApplyListItemLayout_ViewContent uses views already cached in a ListItemLayoutViewHolder. Both
 * log failures to nvkErrorHandler instead of throwing.
 */
package gr.cyravio.pc1.statics;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.pc1.R;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.views.nvkTextView;

public class LayoutManager
{
	/**
	 * Caches a list row's child views so that rebinding a reused row skips the id lookups. The
	 * caller fills every field; a null field makes ApplyListItemLayout_ViewContent stop at that
	 * view and leave the later views unchanged.
	 */
	public static class ListItemLayoutViewHolder 
	{
		public ImageView viewIcon;
		public nvkTextView viewTitle;
		public nvkTextView viewCategory;
		public nvkTextView viewCode;
		public nvkTextView viewPriceOld;
		public nvkTextView viewPrice;
		public CheckBox viewCheck;		
	}
	
	// Returns 0 when no layout is defined for the given name
	public static int getLayoutResource(String objectName)
	{
		// Starts at 0 so that unmatched names fall through to the return. Names are compared
		// ignoring case, and a null objectName throws because nothing here catches it.
		int LAYOUT_ID=0;
		// Picks one of four layouts from two flags: a tablet in landscape has isTablet true and
		// isPortrait false, which gives new_front_tablet_landscape.
		if (objectName.equalsIgnoreCase("NewMain")) LAYOUT_ID=(nvkMetrics.isTablet?(nvkMetrics.isPortrait?R.layout.new_front_tablet_portrait:R.layout.new_front_tablet_landscape):(nvkMetrics.isPortrait?R.layout.new_front_phone_portrait:R.layout.new_front_phone_landscape));
		else if (objectName.equalsIgnoreCase("MainScreen")) LAYOUT_ID=(nvkMetrics.isTablet?(nvkMetrics.isPortrait?R.layout.mainscreen_tablet_portrait:R.layout.mainscreen_tablet_landscape):(nvkMetrics.isPortrait?R.layout.mainscreen_phone_portrait:R.layout.mainscreen_phone_landscape));
		else if (objectName.equalsIgnoreCase("MainScreen.gridtile")) LAYOUT_ID=(nvkMetrics.isPortrait?R.layout.mainscreen_gridtile_phone_portrait:R.layout.mainscreen_gridtile_phone_landscape);		
		else if (objectName.equalsIgnoreCase("Lists.list_item")) LAYOUT_ID=R.layout.common_list_item;
		else if (objectName.equalsIgnoreCase("DetailedItemXScreen")) LAYOUT_ID=0;
		else if (objectName.equalsIgnoreCase("Subcategory.grid")) LAYOUT_ID=(nvkMetrics.isTablet?R.layout.common_grid_tablet:R.layout.common_grid);		
		else if (objectName.equalsIgnoreCase("Subcategory.subcats_layout")) LAYOUT_ID=(nvkMetrics.isPortrait?R.layout.subcategories_layout_tablet_portrait:R.layout.subcategories_layout_tablet_landscape);		
		else if (objectName.equalsIgnoreCase("ItemsListScreen.preview_layout")) LAYOUT_ID=(nvkMetrics.isPortrait?R.layout.itemslist_preview_item_portrait:R.layout.itemslist_preview_item_landscape);		
		else if (objectName.equalsIgnoreCase("Subcategory.grid_item")) LAYOUT_ID=(nvkMetrics.isTablet?(nvkMetrics.isPortrait?R.layout.subcategories_gridtile_tablet_portrait:R.layout.subcategories_gridtile_tablet_landscape):R.layout.subcategories_gridtile);		
		
		// Callers get 0 both for unknown names and for DetailedItemXScreen. The gridtile,
		// subcats_layout and preview_layout entries ignore isTablet and choose only by
		// orientation.
		return LAYOUT_ID;
	}
	
	/**
	 * Each text field is shown only when its string is non-null and not blank after trim;
	 * otherwise it is set to GONE so the row closes up. All steps run in order inside one try, so
	 * a missing id or a wrong view type throws at that step and leaves every later view as it was.
	 */
	public static void ApplyListItemLayout(ViewGroup _container, String img, String title, String category, String availability, String code, String price, String old_price, String quant)
	{
		try
		{
			ImageView viewIcon = (ImageView)_container.findViewById(R.id.list_item_icon);
			
			// Forces a square icon of LIST_ITEM_IMAGE_SIZE on every bind, whatever size the layout
			// file gives.
			viewIcon.getLayoutParams().height = nvkMetrics.LIST_ITEM_IMAGE_SIZE;
			viewIcon.getLayoutParams().width  = nvkMetrics.LIST_ITEM_IMAGE_SIZE;
			
			// Only null hides the icon, and it uses INVISIBLE rather than GONE so the icon keeps
			// its space in the row. An empty string still goes to the downloader.
			if (img!=null)
			{
				new nvkImageDownloader().DownloadImage(viewIcon, img, false);
				viewIcon.setVisibility(View.VISIBLE);
			}
			else viewIcon.setVisibility(View.INVISIBLE);
			
			nvkTextView viewTitle = (nvkTextView)_container.findViewById(R.id.list_item_product_title);
			
			if (title!=null&&!title.trim().equals(""))
			{				
				// Size is in pixels: TEXT_SIZE_DEFAULT on phones, or that value scaled by the
				// tablet title factor, then truncated. For example, 20 times 1.5 gives 30 px.
				viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_TITLE_FACTOR:1)));
				viewTitle.setText(title);
				viewTitle.setVisibility(View.VISIBLE);
			}
			else {
				viewTitle.setVisibility(View.GONE);
			}
			
			nvkTextView viewCategory = (nvkTextView)_container.findViewById(R.id.list_item_product_category);
			
			if ((category!=null&&!category.trim().equals(""))||(availability!=null&&!availability.trim().equals("")))
			{				
				viewCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR:1)));
				// Availability is used only when category is null, so a category that is non-null
				// but blank is shown as it is.
				viewCategory.setText(category==null?availability:category);
				viewCategory.setVisibility(View.VISIBLE);
			}
			else {
				viewCategory.setVisibility(View.GONE);
			}
			
			nvkTextView viewCode = (nvkTextView)_container.findViewById(R.id.list_item_per_number);
			
			if (code!=null&&!code.trim().equals(""))
			{
				// Code and price fields size themselves up to maxTextSize; autosize is turned off
				// whenever the field is hidden.
				viewCode.isAutoSize = true;
				viewCode.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_CODE_FACTOR:1));
				viewCode.setText(code);
				viewCode.setVisibility(View.VISIBLE);
			}
			else {
				viewCode.isAutoSize = false;
				viewCode.setVisibility(View.GONE);
			}
			
			nvkTextView viewPriceOld = (nvkTextView)_container.findViewById(R.id.list_item_price_old);
			
			// One view serves both the old price and the quantity. A non-blank old_price wins and
			// is struck through; otherwise quant is shown plain.
			if ((old_price!=null&&!old_price.trim().equals(""))||(quant!=null&&!quant.trim().equals("")))
			{
				viewPriceOld.isAutoSize = true;
				viewPriceOld.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_PRICE_FACTOR:1));
				if (old_price!=null&&!old_price.trim().equals(""))
				{
					// The colour is set only in the quantity branch, so a reused view can keep the
					// black colour from an earlier row.
					viewPriceOld.setPaintFlags(viewPriceOld.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
					viewPriceOld.setText(old_price);
				}
				else
				{
					// Clearing only the strike-through bit keeps the other paint flags and removes
					// a strike left by an earlier old-price row.
					viewPriceOld.setPaintFlags(viewPriceOld.getPaintFlags()&~Paint.STRIKE_THRU_TEXT_FLAG);
					viewPriceOld.setTextColor(Color.BLACK);
					viewPriceOld.setText(quant);
				}
				viewPriceOld.setVisibility(View.VISIBLE);
			}
			else {
				viewPriceOld.isAutoSize = false;
				viewPriceOld.setVisibility(View.GONE);
			}
			
			nvkTextView viewPrice = (nvkTextView)_container.findViewById(R.id.list_item_price);
			
			if (price!=null&&!price.trim().equals(""))
			{
				viewPrice.isAutoSize = true;
				viewPrice.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_PRICE_FACTOR:1));
				viewPrice.setText(price);
				viewPrice.setVisibility(View.VISIBLE);
			}
			else {
				viewPrice.isAutoSize = false;
				viewPrice.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Applies the same rules as ApplyListItemLayout to the cached views in holder, for adapters
	 * that reuse rows.
	 */
	public static void ApplyListItemLayout_ViewContent(ListItemLayoutViewHolder holder, String img, String title, String category, String availability, String code, String price, String old_price, String quant)
	{
		try
		{
			// Resets the icon's tag before the new image request, so the view carries nothing from
			// the row it showed before.
			holder.viewIcon.setTag(null);
			holder.viewIcon.getLayoutParams().height = nvkMetrics.LIST_ITEM_IMAGE_SIZE;
			holder.viewIcon.getLayoutParams().width  = nvkMetrics.LIST_ITEM_IMAGE_SIZE;
			
			if (img!=null)
			{
				new nvkImageDownloader().DownloadImage(holder.viewIcon, img, false);
				holder.viewIcon.setVisibility(View.VISIBLE);
			}
			else holder.viewIcon.setVisibility(View.INVISIBLE);
			
			if (title!=null&&!title.trim().equals(""))
			{				
				holder.viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_TITLE_FACTOR:1)));
				holder.viewTitle.setText(title);
				holder.viewTitle.setVisibility(View.VISIBLE);
			}
			else {
				holder.viewTitle.setVisibility(View.GONE);
			}
			
			if ((category!=null&&!category.trim().equals(""))||(availability!=null&&!availability.trim().equals("")))
			{				
				holder.viewCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR:1)));
				holder.viewCategory.setText(category==null?availability:category);
				holder.viewCategory.setVisibility(View.VISIBLE);
			}
			else {
				holder.viewCategory.setVisibility(View.GONE);
			}
			
			if (code!=null&&!code.trim().equals(""))
			{
				holder.viewCode.isAutoSize = true;
				holder.viewCode.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_CODE_FACTOR:1));
				holder.viewCode.setText(code);
				holder.viewCode.setVisibility(View.VISIBLE);
			}
			else {
				holder.viewCode.isAutoSize = false;
				holder.viewCode.setVisibility(View.GONE);
			}
			
			if ((old_price!=null&&!old_price.trim().equals(""))||(quant!=null&&!quant.trim().equals("")))
			{
				holder.viewPriceOld.isAutoSize = true;
				holder.viewPriceOld.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_PRICE_FACTOR:1));
				if (old_price!=null&&!old_price.trim().equals(""))
				{
					holder.viewPriceOld.setPaintFlags(holder.viewPriceOld.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
					holder.viewPriceOld.setText(old_price);
				}
				else
				{
					holder.viewPriceOld.setPaintFlags(holder.viewPriceOld.getPaintFlags()&~Paint.STRIKE_THRU_TEXT_FLAG);
					holder.viewPriceOld.setTextColor(Color.BLACK);
					holder.viewPriceOld.setText(quant);
				}
				holder.viewPriceOld.setVisibility(View.VISIBLE);
			}
			else {
				holder.viewPriceOld.isAutoSize = false;
				holder.viewPriceOld.setVisibility(View.GONE);
			}
			
			if (price!=null&&!price.trim().equals(""))
			{
				holder.viewPrice.isAutoSize = true;
				holder.viewPrice.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?nvkMetrics.TABLET_TEXT_PRICE_FACTOR:1));
				holder.viewPrice.setText(price);
				holder.viewPrice.setVisibility(View.VISIBLE);
			}
			else {
				holder.viewPrice.isAutoSize = false;
				holder.viewPrice.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			// Any exception, such as one from a null holder field, is only logged, and the
			// remaining views keep their old content.
			nvkErrorHandler.PrintError(e);
		}
	}
}
