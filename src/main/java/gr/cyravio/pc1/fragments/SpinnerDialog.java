package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.statics.Compatibility;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

public class SpinnerDialog extends DialogFragment
{	
	/**
	 * The object whose SpinnerItemSelected or SpinnerDismissed method is invoked by reflection
	 * when the dialog closes.
	 */
	public static Object caller; 								//REFERENCE OF THE CALLING OBJECT
	
	//PROPERTIES
	private int 			ListHeight 		= 0; 				//LISTHEIGHT PROPERTY
	private int 			DummyItemHeight = 0; 				//HEIGHT OF THE FIRST AND LAST DUMMY ROW 	
	private int				SelectedItemDisplayed = 0;			
	private int 			DialogIsReady = 0;
	
	public static String	title 		  			= null;		//TITLE
	private static float	DEFAULT_TEXT_SIZE_TITLE 		= 0;	//DEFAULT TEXT SIZE FOR TITLE ROWS
	private static float 	DEFAULT_TEXT_SIZE_DESCRIPTION 	= 0;	//DEFAULT TEXT SIZE FOR DESCRIPTION ROWS
	private static float 	DEFAULT_TEXT_SIZE_PRICE 		= 0;	//DEFAULT TEXT SIZE FOR PRICE
	/**
	 * Position of the centered item, counting the top padding row as 0. It starts at 1, the first
	 * real item.
	 */
	private static int 		Spinner_savedCenteredItem 		= 1;	//SAVED ITEMS IN ORDER TO REMEMBER POSITION IN LIST
	private static boolean 	FirstTimeAppearance 			= true;	//IF SPINNER IS FIRST TIME DISPLAYED
		
	public static boolean 	isDialogAlreadyOpened 			= false;// IF DIALOG IS CURRENTLY OPEN
	public static nvkTextView SampleListItem 				= null;	//SAMPLE TEXTVIEW
	public static int 		MaxDisplayedItems 				= 5;	//MAXIMUM NUMBER OF DISPLAYED ITEMS
	public static Boolean 	ShowTitle 						= true;	//SHOW TITLE
	public static ArrayList<SpinnerListItem> SpinnerListItems  = null;  //ARRAY LIST WITH LIST ITEMS
	public static String	SelectedKey 	  				= ""; 	//KEY OF THE SELECTED ITEM
	public static Boolean 	ShowSelector 					= false;	//SHOW SELECTOR
	public static Boolean 	isMultiselect 				=false;		//IF SPINNER OFFERS MULTIPLE SELECTIONS
	public static float 	textSizeTitle 				= 0;		//TEXT SIZE FOR TITLE
	public static float 	textSizeDescritpion 		= 0;		//TEXT SIZE FOR DESCRIPTION
	public static float 	textSizePrice 				= 0;		//TEXT SIZE FOR PRICE	
	public int ItemHeight = nvkMetrics.DIPS_60;//ITEM HEIGHT
	
	//ACTIVITY, CONTEXT AND DIALOG RELATED
	private Activity currentActivity;
	private Context context;
	private nvkTextView tvTitle;
	private RelativeLayout rlList;
	private ListView lvList;
	private AlertDialog dlgSpinner;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		
		//INITIALIZE BUILDER FOR THE DIALOG
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		//GET INFLATER OF THE PARENT ACTIVITY
		LayoutInflater inflater = getActivity().getLayoutInflater();
		currentActivity = getActivity();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(inflater.inflate(R.layout.extended_spinner, null));
		// A placeholder listener is needed for the builder to create the positive button at all.
		// onStart replaces it.
		if (isMultiselect)
			builder.setPositiveButton(getString(R.string.spinner_dialog_ok), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// nothing
				}
			});
			
		
		//CALCULATE DEFAULT TEXT SIZES
		double scaleFactor = nvkMetrics.isTablet ? 1.4 : 1.0; 
		// Tablets scale the sizes by 1.4, and the result is truncated to an int. For example, 20
		// becomes 28.
		DEFAULT_TEXT_SIZE_TITLE 	     = (int)(nvkMetrics.TEXT_SIZE_MEDIUM*scaleFactor);
		DEFAULT_TEXT_SIZE_DESCRIPTION    = (int)(nvkMetrics.TEXT_SIZE_DEFAULT*scaleFactor);
		DEFAULT_TEXT_SIZE_PRICE 		 = (int)(nvkMetrics.TEXT_SIZE_DEFAULT*scaleFactor);
		
		//CREATE AND RETURN THE DIALOG
		return builder.create();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container ,Bundle savedInstanceState) 
	{
		//SET INDICATOR THAT DIALOG IS OPEN
		isDialogAlreadyOpened = true;
		
        View vBase = inflater.inflate(R.layout.extended_spinner, container, false);
        
		//GET CONTEXT TO BE USED BY VIEW INFLATER
		context = currentActivity.getApplicationContext();
		
		//GET THE LAYOUT THAT HOLDS THE LIST
		rlList = (RelativeLayout) vBase.findViewById(R.id.spinner_list_layout);
		
		if (rlList != null)
			lvList = (ListView) rlList.findViewById(R.id.spinner_list);
		
		//IF THIS IS THE FIRST TIME IT APPEARS AND THERE ARE NO ITEMS DELAYED DISMISSES THE DIALOG
		if (lvList != null && FirstTimeAppearance && (SpinnerListItems == null || SpinnerListItems.size()==0))
		{
			// Posting delays the dismiss until the dialog has been created, rather than dismissing
			// while the dialog is still being created.
			new Handler().post(new Runnable()
			{
				
				@Override
				public void run()
				{
					DismissThisDialog(-1, "#no_results#", "");
				}
			});
		}

		// Returning null makes DialogFragment use the content set on the builder in
		// onCreateDialog.
		return null;
	}
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	    
	    dlgSpinner = (AlertDialog) getDialog();
	    if(dlgSpinner!= null)
	    {
	    	if (nvkMetrics.isPortrait)
			{
			    //GET LIST LAYOUT AND RESIZE TO 60% OF THE SCREENS HEIGHT
			    rlList = (RelativeLayout) dlgSpinner.findViewById(R.id.spinner_list_layout);
			    LinearLayout.LayoutParams listParentLP = (LinearLayout.LayoutParams)rlList.getLayoutParams();
				// In portrait the list area is 60% of the screen height. For example, a 1920 px
				// screen gives 1152 px.
				listParentLP.height = (int)(nvkMetrics.screenHeight*0.6);
				rlList.setLayoutParams(listParentLP);
				rlList.requestLayout();
			}
			
			//STYLE MULTIPLE SELECT OK BUTTON AND HANDLE ITS CLICK
			if (isMultiselect)
			{
				// Setting a View listener on the button replaces AlertDialog's built-in click
				// handling, which would otherwise dismiss the dialog. DismissThisDialog filters
				// the list and notifies the caller instead.
				Button buttonOK = dlgSpinner.getButton(AlertDialog.BUTTON_POSITIVE);
				Compatibility.setBackground(buttonOK, getResources().getDrawable(R.drawable.button));
				buttonOK.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						DismissThisDialog(0, "", "");
					}
				});
		    }

			//GET LIST VIEW 
			lvList = (ListView) dlgSpinner.findViewById(R.id.spinner_list);
			
			if (SpinnerListItems != null)
			{
				//REMOVE OLD DUMMY ROWS AND ADD A FIRST AND LAST DUMMY ROW
				for (int x=SpinnerListItems.size()-1; x>=0; x--)
				{
					if (SpinnerListItems.get(x).Key.equals("#spinner_dummy_row#"))
						SpinnerListItems.remove(x);
				}
				SpinnerListItem dummy = new SpinnerListItem();
				dummy.Key = "#spinner_dummy_row#";
				SpinnerListItems.add(0,dummy);
				// The same padding object is used at both ends. Its Key is what marks it as
				// padding.
				SpinnerListItems.add(SpinnerListItems.size(),dummy);
							
				//ADD ADAPTER
				ListItemAdapter adapter = new ListItemAdapter(currentActivity, R.layout.extended_spinner_list_item, SpinnerListItems);
				lvList.setAdapter(adapter);
			}
				
			//CHECK FOR VIEW LOADING
			final Handler handlerGetMetrics = new Handler();
			final Runnable runnableGetMetrics = new Runnable() 
			{      
		        @Override 
		        public void run() 
		        {
					int baseWidth = 0;
					try
					{
						handlerGetMetrics.removeCallbacks(this);
				        LinearLayout viewBase = (LinearLayout) dlgSpinner.findViewById(R.id.spinner_layout);
						baseWidth = viewBase.getWidth();
					}
					catch(Exception ex){};
					
					// The width stays 0 until the dialog has been laid out, so this polls every 10
					// ms until a width is available. Heights measured before that point would be
					// 0.
					if (baseWidth == 0)
						handlerGetMetrics.postDelayed(this, 10);
					else
				    	ManageViews();
					
		        }
		     };
		     
			 handlerGetMetrics.postDelayed(runnableGetMetrics, 10);
	    }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		AlertDialog dl = (AlertDialog) getDialog();
		// State is reset only when no dialog is attached. Otherwise the saved position and the
		// first-time flag are kept, so reopening returns to the last centered item.
		if (dl==null)
		{
			FirstTimeAppearance = true;
			MaxDisplayedItems = 5;
			SpinnerListItems = null;
			ItemHeight = nvkMetrics.DIPS_60;
			SelectedKey = "";
			Spinner_savedCenteredItem = 1;
			ShowSelector = false;
			SelectedItemDisplayed = 0;
			DialogIsReady = 0;	
		}
		try
		{
			System.gc();
		}
		catch(Exception ex){};
		isDialogAlreadyOpened = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			System.gc();
		}
		catch(Exception ex){};
	}
	
	private void ManageViews()
	{
		try
		{
			//GET BASE LAYOUT
			LinearLayout layout = (LinearLayout) dlgSpinner.findViewById(R.id.spinner_layout);
			
			//SHOW OR HIDE THE TITLE
			tvTitle = (nvkTextView) dlgSpinner.findViewById(R.id.spinner_title);
			if (tvTitle != null)
			{
				if (title!=null)
					tvTitle.setText(title);
				tvTitle.setVisibility(ShowTitle?View.VISIBLE:View.GONE);
			}
			
			//SIZE SELECTOR TO HAVE LIST ITEM'S HEIGHT
			View ivSelector = dlgSpinner.findViewById(R.id.spinner_selector);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)ivSelector.getLayoutParams();
			// The selector matches one item's height so it frames exactly the centered row.
			rlp.height = this.ItemHeight;
			ivSelector.setLayoutParams(rlp);
			ivSelector.setVisibility(ShowSelector?View.VISIBLE:View.GONE);
			
			//CHECK IF MAXDISPLAYEDITEMS<LISTLENGTH
			if (MaxDisplayedItems>SpinnerListItems.size())
				MaxDisplayedItems = SpinnerListItems.size();
				
			//GET LIST VIEW 
			lvList = (ListView) dlgSpinner.findViewById(R.id.spinner_list);

			//GET MARGINS
			RelativeLayout.LayoutParams rlpList = (RelativeLayout.LayoutParams)lvList.getLayoutParams();
			int listMargins = rlpList.topMargin + rlpList.bottomMargin;
			
			//CALCULATE ACTUAL HEIGHT OF LIST
			ListHeight = lvList.getMeasuredHeight();
			// Padding rows above and below the list let the first and last real items sit in the
			// middle. For example, a list 600 px high with 120 px items gives (600-120)/2 = 240 px
			// per padding row. The value is clamped to 0 when the list is shorter than one item.
			DummyItemHeight = (ListHeight-this.ItemHeight)/2;
			if (DummyItemHeight<0)
				DummyItemHeight = 0;
				
			//GET LIST LAYOUT
			rlList = (RelativeLayout) dlgSpinner.findViewById(R.id.spinner_list_layout);
						
			//ADD CLICK EVENT FOR EACH ITEM
			lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
			    @Override
			    public void onItemClick(AdapterView<?> adapterView, View ClickedItem, int position, long id)
			    {
			        if (ClickedItem!=null && !isMultiselect)
			        {
				        nvkTextView tvClickedItem = (nvkTextView) ClickedItem.findViewById(R.id.spinner_list_item_title);
				        String itemTag = ClickedItem.getTag().toString();
				        String itemText = tvClickedItem.getText().toString();		        
	
				        // Subtract 1 because row 0 is the top padding row, so the index passed
				        // back counts only real items.
				        SpinnerItemClicked(position-1, itemTag, itemText);
			        }
			    }
			});
			
			//ADD SCROLL END EVENT TO KEEP THE SELECTOR CENTERED
			lvList.setOnScrollListener(new AbsListView.OnScrollListener() 
			{
				private Boolean UserScroll = false;
				
				
				@SuppressLint("NewApi")
				@Override
			    public void onScrollStateChanged(AbsListView view, int scrollState) 
				{
					switch(scrollState) 
					{
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 
							 UserScroll = true;
							 break;
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							 if (UserScroll)
							 {
								 int CenteredItem = FindCenteredItem();
								 UserScroll = false;
					    		 // An offset of (ListHeight-ItemHeight)/2 puts the item in the
					    		 // middle of the list, under the selector. The centered position
					    		 // is saved so the list can return to it when the dialog reopens.
					    		 lvList.setSelectionFromTop(lvList.getFirstVisiblePosition()+CenteredItem, (ListHeight-ItemHeight)/2);
							     Spinner_savedCenteredItem = lvList.getFirstVisiblePosition()+CenteredItem;
							 }
							 break;
					}
			    }
			    
				@Override
			    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
				{
					
			    }
			});
			
			//POSITION THE LIST ONCE IT IS LAID OUT
			lvList.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					//HAVE IT SELECTION IF THIS IS THE FIRST TIME OPENED
				    if (FirstTimeAppearance)
				    {
				    	//FIRST TIME APPERANCE WITHOUT SELECTED ITEMS => SELECT FIRST ROW
						if (SelectedKey.length()>0)
						{
							//SELECT ITEM
					    	for (int x=0; x<SpinnerListItems.size(); x++)
							{
					    		if (SpinnerListItems.get(x).Key.equals(SelectedKey))
					    		{

					    			// Index 1 is the first real row. Placing it just below the top
					    			// padding row puts it in the same centered spot.
					    			if (x == 1)
					    				lvList.setSelectionFromTop(x, DummyItemHeight); //THIS IS THE 1st ROW
					    			else
					    				lvList.setSelectionFromTop(x, (ListHeight-ItemHeight)/2);
					    			break;
					    		}
							}
						}
						else
				    		lvList.setSelectionFromTop(1, (ListHeight-ItemHeight)/2);
				    }
				    else
			    		lvList.setSelectionFromTop(Spinner_savedCenteredItem, (ListHeight-ItemHeight)/2);

			    	FirstTimeAppearance = false;
				    
					lvList.post(new Runnable()
					{
						
						@Override
						public void run()
						{
							// Posted again so the saved position is read after the selection above
							// has been applied.
							Spinner_savedCenteredItem = lvList.getFirstVisiblePosition()+FindCenteredItem();			
						}
					});
					
				}
			});
	
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
		};
	}

	//FIND THE CENTERED ITEM AT THE LIST
	private int FindCenteredItem()
	{
		//ITERATE ITEMS
		for (int x=0; x<=lvList.getLastVisiblePosition(); x++)
		{
			// Returns the first visible child whose bottom edge reaches the vertical middle of the
			// list. The index is relative to the first visible row, so callers add
			// getFirstVisiblePosition() to it.
			if (lvList.getChildAt(x).getTop()+lvList.getChildAt(x).getHeight()>=ListHeight/2)
				return x;
		}
		
		return 0;
	}
	
	//HANDLE SPINNER ITEM CLICK
	public void SpinnerItemClicked(int itemIndex, String itemTag, String itemText)
	{
		// Taps on padding rows carry the padding key as their tag and are ignored.
		if (itemTag != null && !itemTag.contains("#spinner_dummy_row#"))
			DismissThisDialog(itemIndex, itemTag, itemText);
	}
	
	//DISSMISS DIALOG
	private void DismissThisDialog(int retIndex, String retValue, String retText)
	{
		// The dialog is dismissed before the caller is notified. In multi-select mode the list has
		// already been reduced to the checked items by the time SpinnerDismissed runs.
		dismiss();
		
		if (isMultiselect)
		{
			//KEEP ONLY THE CHECKED ITEMS
			int x = 0;
			// The index only moves forward when an item is kept, because remove() shifts the later
			// items down. Padding rows are never checked, so they are dropped here too.
			while (SpinnerListItems != null && x<SpinnerListItems.size())
			{
				if (SpinnerListItems.get(x).isChecked)
					x++;
				else
					SpinnerListItems.remove(x);
			}
			try
			{
				//CALL METHOD TO HANDLE SETTINGS
				caller.getClass().getDeclaredMethod("SpinnerDismissed" , new Class[] {}).invoke(caller);	
			}
			catch(Exception ex){};
		}
		else
		{
			try
			{
				//CALL METHOD TO HANDLE SETTINGS
				caller.getClass().getDeclaredMethod("SpinnerItemSelected" , new Class[] {int.class, String.class, String.class}).invoke(caller, retIndex, retValue, retText);	
			}
			catch(Exception ex){};
		}
	}
	
    // holder for the list items
    private static class ViewHolder
    {
        nvkTextView viewTitle;
        nvkTextView viewDescription;
        ImageView viewImage;
        nvkTextView viewPrice;
        CheckBox viewCheck;
    }

	// Adapter for list items
	private class ListItemAdapter extends ArrayAdapter<SpinnerListItem> 
	{
        private ArrayList<SpinnerListItem> listItems;
        private LayoutInflater layoutInflater;
 
        public ListItemAdapter(Context context, int resourceId, ArrayList<SpinnerListItem> passedListItems) 
        {
            super(context, resourceId, passedListItems);
            listItems = passedListItems;
            layoutInflater = (LayoutInflater) ApplicationClass.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }
 
        @Override
        public View getView(final int position, View contentView, ViewGroup parent) 
        {
            final SpinnerListItem curItem;
 
            ViewHolder holder;
        	
            // the plain tag holds the item key, so the holder is kept under its own key
            if (contentView == null) 
            	holder = new ViewHolder();
            else
            	holder = (ViewHolder) contentView.getTag(R.id.spinner_list_item_title);
            
            if (contentView == null) 
            {
                // create the view and fill its holder
                contentView = layoutInflater.inflate(isMultiselect?R.layout.extended_spinner_list_item_check:R.layout.extended_spinner_list_item, parent, false);
                  
               	holder.viewImage = (ImageView) contentView.findViewById(R.id.spinner_list_item_icon);
                holder.viewTitle = (nvkTextView) contentView.findViewById(R.id.spinner_list_item_title);
                holder.viewDescription = (nvkTextView) contentView.findViewById(R.id.spinner_list_item_description);
                holder.viewPrice = (nvkTextView) contentView.findViewById(R.id.spinner_list_item_price);
                holder.viewCheck = (CheckBox) contentView.findViewById(R.id.spinner_list_item_check);
                contentView.setTag(R.id.spinner_list_item_title, holder);// associate the holder with the layout
            } 

            // Positions 0 and size-1 are the padding rows. They take the padding height, and their
            // check boxes are hidden.
            if(position==0 || position==listItems.size()-1)
            { 		 			 		   		
            	// first and last dummy rows fill the space around the centered item
            	ListHeight = lvList.getMeasuredHeight();
            	DummyItemHeight = (ListHeight-ItemHeight)/2;
            	contentView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DummyItemHeight));
    			if (isMultiselect)
    				contentView.findViewById(R.id.spinner_list_item_check).setVisibility(View.GONE);
            }
            else
            {
	            // regular rows get the item height
            	contentView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ItemHeight));
    			if (isMultiselect)
    				contentView.findViewById(R.id.spinner_list_item_check).setVisibility(View.VISIBLE);
            }
            
            curItem = listItems.get(position);
            
            // The plain tag holds the item key, which the click handler reads back. The holder is
            // kept under a separate key so the two do not overwrite each other.
            contentView.setTag(curItem.Key);
            holder.viewTitle.setText(curItem.Title);
            // A size of 0 or less means no size was set, so the tablet-scaled default is used.
            holder.viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTitle > 0 ? textSizeTitle : DEFAULT_TEXT_SIZE_TITLE);
            
            //CHECK IF ITEM HAS A DESCRIPTION
            if (curItem.Description.length() > 0)
            {
            	holder.viewDescription.setText(curItem.Description);
            	holder.viewDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDescritpion > 0 ? textSizeDescritpion : DEFAULT_TEXT_SIZE_DESCRIPTION);
            	holder.viewDescription.setVisibility(View.VISIBLE);
            }
            else
            	holder.viewDescription.setVisibility(View.GONE);

            //CHECK IF ITEM HAS A PRICE
            if (curItem.Price.length() > 0)
            {
            	holder.viewPrice.setText(curItem.Price);
            	holder.viewPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePrice > 0 ? textSizePrice : DEFAULT_TEXT_SIZE_PRICE);
            	holder.viewPrice.setVisibility(View.VISIBLE);
            }
            else
            	holder.viewPrice.setVisibility(View.GONE);
                
            //REMOVE ANY PREVIOUS TAGS
            holder.viewImage.setTag(null);
            if (curItem.ImageUrl.length() > 0)
            {
            	try
            	{
            		nvkImageDownloader notifyImage = new nvkImageDownloader(); 
            		notifyImage.DownloadImage(holder.viewImage, curItem.ImageUrl, false);
            	}
            	catch (Exception ex){};
            	holder.viewImage.setVisibility(View.VISIBLE);
            }
            else
            	holder.viewImage.setVisibility(View.GONE);

            if (isMultiselect)
            {
            	holder.viewCheck.setChecked(curItem.isChecked);
            	final ViewHolder holderRef = holder;
            	// Listeners are set again on every bind so a recycled row toggles its current
            	// position, not the one it was first created for.
            	holder.viewCheck.setOnClickListener(new View.OnClickListener()
    			{
    				
    				@Override
    				public void onClick(View v)
    				{
    					//SWITCH CHECK PROPERTY
    					SpinnerListItems.get(position).isChecked = !SpinnerListItems.get(position).isChecked;
    					holderRef.viewCheck.setChecked(SpinnerListItems.get(position).isChecked);
    				}
    			});
            	
            	contentView.setOnClickListener(new View.OnClickListener()
    			{
    				
    				@Override
    				public void onClick(View v)
    				{
    					if (SpinnerListItems.get(position).Key.equals("#spinner_dummy_row#"))
    						return;
    					//SWITCH CHECK PROPERTY
    					SpinnerListItems.get(position).isChecked = !SpinnerListItems.get(position).isChecked;
    					holderRef.viewCheck.setChecked(SpinnerListItems.get(position).isChecked);
    				}
    			});
            }
              
            return contentView;
        }
    }
	
  //CREATE A NEW SPINNER LIST ITEM
  	public SpinnerListItem CreateNewtem()
  	{
  		//CREATE AND RETURN THE NEW ITEM
  		return new SpinnerListItem();
  	}
  	
  	//SPINNER LIST ITEM OBJECT
  	public class SpinnerListItem
  	{
  		public String Key = "";				//OBJECT KEY
  		public String Value = "";			//OBJECT VALUE TO BE PASSED BACK
  		public String Title = "";			//OBJECT TITLE
  		public String Description = "";		//OBJECT DESCRIPTION
  		public String ImageUrl = "";		//OBJECT IMAGE URL
  		public String Price= "";			//PRICE
  		public boolean isChecked = false;	//IT IS CHECKED
  	}
}
