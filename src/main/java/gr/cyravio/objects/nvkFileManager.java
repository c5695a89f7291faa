/*
 * Shows a dialog-based file browser in which the user walks through folders and picks one file.
 * The picked file is handed to a Handler.Callback as the obj of a Message. The folder of the last
 * picked file is kept both in lastDirectory and in the "file_manager" shared preferences, so the
 * next dialog, even from a new instance, starts there. OpenSelectFileDialog resolves the start
 * folder and builds the dialog, and GroupGetFolderContents redraws the list for a folder and
 * records that folder in the list's tag, which the Up button reads to reach the parent.
 */
package gr.cyravio.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gr.cyravio.controls.R;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.views.nvkTextView;

import java.io.File;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// CLASS
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////
public class nvkFileManager
{
	private Context context;

	// Last Chosen Folder
	private File lastDirectory;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Filemanager constructor
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public nvkFileManager(Context context)
	{
		this.context = context;

		try
		{
			SharedPreferences prefs = context.getSharedPreferences("file_manager", Context.MODE_PRIVATE);
			// When no folder was saved yet, the empty default is stored; if that path does not
			// exist, the dialog falls back to nvkLocalFiles.SDCARD_ROOT.
			this.lastDirectory = new File(prefs.getString("last_directory", ""));
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Open a Select File Dialog and return selected file
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public void OpenSelectFileDialog(Handler.Callback callback)
	{
		OpenSelectFileDialog(callback, null);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Open a Select File Dialog and return selected file
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public void OpenSelectFileDialog(final Handler.Callback callback, File directory_default)
	{
		// Start folder fallback chain: the given folder, else lastDirectory, else SDCARD_ROOT. For
		// example, a missing /data/x with an existing remembered /a/b opens /a/b; if /a/b is gone
		// too, SDCARD_ROOT is used.
		if(directory_default == null)
			directory_default = lastDirectory;

		if(!directory_default.exists() && !directory_default.equals(lastDirectory))
			directory_default = lastDirectory;

		if(!directory_default.exists())
			directory_default = new File(nvkLocalFiles.SDCARD_ROOT);

		try
		{
			// Create and show dialog
			final Dialog dialogFile = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout viewDialog = (LinearLayout)inflater.inflate(R.layout.file_manager_dialog,null,false);
			final nvkTextView viewTitle = (nvkTextView)viewDialog.findViewById(R.id.file_manager_dialog_title);
			viewTitle.setText(R.string.file_manager_dialog_select_file);
			final EditText viewFilter = (EditText)viewDialog.findViewById(R.id.file_manager_dialog_filter);
			final View viewUp = viewDialog.findViewById(R.id.file_manager_dialog_up);
			final LinearLayout viewList = (LinearLayout)viewDialog.findViewById(R.id.file_manager_dialog_list);
			// Giving the panel a click listener makes it clickable, so taps on it are consumed and
			// do nothing.
			viewDialog.findViewById(R.id.file_manager_dialog_base).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});

			// Display Folder's Contents
			GroupGetFolderContents(viewList, directory_default, callback, dialogFile);

			// Go to the parent of the folder shown
			viewUp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The list's tag holds the folder currently shown; at a filesystem root
					// getParentFile() is null and the button does nothing.
					File parent = viewList.getTag() instanceof File ? ((File)viewList.getTag()).getParentFile() : null;
					if (parent != null)
						GroupGetFolderContents(viewList, parent, callback, dialogFile);
				}
			});

			dialogFile.setContentView(viewDialog);
			// Cancelable, so Back closes the dialog without calling the callback.
			dialogFile.setCancelable(true);
			dialogFile.show();
			// Called after show() so the size is set on the window being displayed.
			FixDialogDimension(dialogFile);
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Display Folder's Contents
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	private void GroupGetFolderContents(final LinearLayout viewList, final File directory, final Handler.Callback callback, final Dialog dialog)
	{
		try
		{
			// Read the folder first, so an unreadable folder keeps the current list
			File[] files = directory.listFiles();
			if (files == null)
				return;

			// The old list is cleared only here, and the tag updated so the Up button knows which
			// folder is shown.
			viewList.removeAllViews();
			viewList.setTag(directory);

			// Create Dynamic view Contents
			final LinearLayout viewContents = new LinearLayout(context);
			viewContents.setOrientation(LinearLayout.VERTICAL);

			// Add Folder's files
			for (final File file : files)
			{
				// Create Dynamic Row
				LinearLayout viewRow = new LinearLayout(context);
				viewContents.addView(viewRow,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				viewRow.setMinimumHeight(nvkMetrics.DIPS_40);
				viewRow.setOrientation(LinearLayout.HORIZONTAL);
				viewRow.setGravity(Gravity.CENTER);
				viewRow.setTag(directory+"/"+file.getName());

				// Create File/Folder Icon
				ImageView viewIcon = new ImageView(context);
				viewRow.addView(viewIcon,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				viewIcon.setMinimumHeight(nvkMetrics.DIPS_40);
				viewIcon.setMinimumWidth(nvkMetrics.DIPS_40);
				viewIcon.setImageResource(file.isDirectory() ? R.drawable.icon_folder : R.drawable.icon_file);
				((LinearLayout.LayoutParams)viewIcon.getLayoutParams()).gravity = Gravity.CENTER;

				// Create File/Folder Name
				nvkTextView viewText = new nvkTextView(context);
				viewRow.addView(viewText,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams)viewText.getLayoutParams()).weight = 1.0f;
				viewText.setText(file.getName());
				viewText.setTextColor(Color.BLACK);
				viewText.setTag(file.isDirectory());

				viewRow.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						nvkMedia.visualizeClickEvent(v);
						// Folders redraw the same list in place; only picking a file, or
						// cancelling, closes the dialog.
						if (file.isDirectory())
						{
							// Display new Folder's Contents
							GroupGetFolderContents(viewList, file, callback, dialog);
						}
						else
						{
							// Remember the folder, where the next dialog opens
							lastDirectory = directory;
							// Both the field and the preference are updated; commit() writes
							// synchronously, so a new nvkFileManager created right after reads the
							// new folder.
							context.getSharedPreferences("file_manager", Context.MODE_PRIVATE).edit().putString("last_directory", directory.getPath()).commit();
							// Return Result to Callback
							if (callback != null)
							{
								Message msg = new Message();
								msg.obj = file;
								// The callback runs synchronously on the clicking thread before
								// the dialog is dismissed; its return value is ignored.
								callback.handleMessage(msg);
							}
							dialog.dismiss();
						}
					}
				});
			}

			// Display
			viewList.addView(viewContents,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Adjust dialog dimensions
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public void FixDialogDimension(Dialog dialog)
	{
		try
		{
			// Adjust Dialog Size
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.gravity = Gravity.CENTER;
			// Both sides derive from the shorter screen dimension, so the size is the same in
			// portrait and landscape; for 1080x1920 the width is 70% and the height 90% of 1080,
			// giving 756 by 972.
			lp.width = (int)(Math.min(nvkMetrics.screenWidth, nvkMetrics.screenHeight) * 0.7);
			lp.height = (int)(Math.min(nvkMetrics.screenWidth, nvkMetrics.screenHeight) * 0.9);
			dialog.getWindow().setAttributes(lp);
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
}
