package gr.cyravio.pc1.statics;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import gr.cyravio.pc1.activities.MapActivity;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.structures.AccountInfo;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlParser {
	
	/**
	 * Returns an intent only for web-ext, map and chained commands; fragment tags are shown
	 * directly and yield null, as do unknown tags, non-pc1gr input and any exception (a null input
	 * throws on startsWith and ends in the catch).
	 */
	public static Intent ParseSchemeString(String input) 
	{
		if (ApplicationClass.DEBUG_MODE)
			Log.d("ParseSchemeString", "Process initialized with input: " + nvkStrings.NullToEmpty(input));
		
		try 
		{
			if (!input.startsWith("pc1gr://")) return null;
	
			String rest = input.substring("pc1gr://".length());
			String[] items = rest.split("/");
			String fragmentTag = items[0];
		
			if (fragmentTag.equalsIgnoreCase("command"))
			{
				// The command branch returns before any offer handling below, so command links
				// never touch the offer lists through this path.
				return ExecuteRemoteCommand(items);
			}
				
			String paramCaption = "";
			String paramPreURL = "";
			String paramArguments = "";
			String paramExtraArguments = "";
			String extraOfferCode = "";
			String extraOfferDate = "";
					
			// Each positional segment is optional; missing ones stay empty strings, so the Bundle
			// keys below are always present.
			if (items.length>=2) paramCaption = URLDecoder.decode(items[1], "UTF-8");
			if (items.length>=3) paramArguments = URLDecoder.decode(items[2], "UTF-8");
			if (items.length>=4) paramPreURL = URLDecoder.decode(items[3], "UTF-8");
			if (items.length>=5) 
			{
				for (int u=4; u<items.length; u++)
				{
					String extraParamDecoded = URLDecoder.decode(items[u], "UTF-8");
					// A segment is decoded before splitting, so an encoded "=" also separates;
					// "a=b=c" yields three parts and is kept whole as an extra argument.
					String[] arrKeyValue = extraParamDecoded.split("=");
					if (arrKeyValue.length==2)
					{
						if (arrKeyValue[0].equalsIgnoreCase("offer"))
						{
							// Several offer segments collect as one list, e.g. offer=A1 then
							// offer=B2 gives "A1,B2".
							extraOfferCode += (extraOfferCode.length()>0?",":"") + arrKeyValue[1];
						}
						else if (arrKeyValue[0].equalsIgnoreCase("offer_date"))
						{
							String[] arrOfferDates = arrKeyValue[1].split(",");
							for (int o=0; o<arrOfferDates.length; o++) 
							{
								// Each comma-separated date becomes milliseconds, so one
								// offer_date segment can add several entries; these must line up
								// by position with the offer codes.
								extraOfferDate += (extraOfferDate.length()>0?",":"") + nvkStrings.ConvertDateToMilliseconds(arrOfferDates[o]);
							}
						}
						else
							paramExtraArguments += (paramExtraArguments.length()==0?"":"|") + extraParamDecoded;
					}
					else
						paramExtraArguments += (paramExtraArguments.length()==0?"":"|") + extraParamDecoded;
				}
			}
			
			if (ApplicationClass.DEBUG_MODE)
			{
				Log.d("ParseSchemeString", "Params list" +
						"\nparamCaption: " + paramCaption +
						"\nparamPreURL: " + paramPreURL +
						"\nparamArguments: " + paramExtraArguments +
						"\nextraOfferCode: " + extraOfferCode
						+ "\nextraOfferDate: " + extraOfferDate
						);
			}
			
			if (!extraOfferCode.equals(""))
			{
				String currentOfferCode = ApplicationClass.context.getSharedPreferences("settings", 0).getString("offer_code", "");
				String currentOfferDate = ApplicationClass.context.getSharedPreferences("settings", 0).getString("offer_date", "");
				// Appends to the stored lists, adding a comma only when something is already
				// stored: stored "A1" plus new "B2,C3" gives "A1,B2,C3". Code and date are
				// committed as two separate writes.
				ApplicationClass.context.getSharedPreferences("settings", 0).edit().putString("offer_code", currentOfferCode + (currentOfferCode.length()>0?",":"") + extraOfferCode).commit();
				ApplicationClass.context.getSharedPreferences("settings", 0).edit().putString("offer_date", currentOfferDate + (currentOfferDate.length()>0?",":"") + extraOfferDate).commit();				
			}
			
			if (fragmentTag.equalsIgnoreCase("web-ext"))
			{
				// Uses rest rather than items[1] so that an unencoded target URL keeps its own "/"
				// characters; the whole remainder after "web-ext/" is decoded once.
				Intent nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(rest.substring("web-ext/".length()), "UTF-8")));
				return nextIntent;
			}
			else if (fragmentTag.equalsIgnoreCase("map"))
			{
				// The map tag reuses the positional slots: caption carries coordinates, argument
				// the name and preURL the address.
				Intent nextIntent = new Intent(ApplicationClass.context, MapActivity.class);
				nextIntent.putExtra("coordinates", paramCaption);
				nextIntent.putExtra("name", paramArguments);
				nextIntent.putExtra("address", paramPreURL);
				return nextIntent;
			}
			else
			{
				ExtendedFragmentManager.FRAGMENT nextFragment = ExtendedFragmentManager.getFragmentByTag(fragmentTag);
				// Tags that ExtendedFragmentManager does not know are ignored and return null.
				if (nextFragment==null) return null;
				
				Bundle args = new Bundle();
				args.putString("passedPreURL", paramPreURL);
				args.putString("passedArgument", paramArguments);
				args.putString("passedFragmentTitle", paramCaption);
				args.putString("passedExtraArguments", paramExtraArguments);
				
				args.putString("url_fragment", fragmentTag);
				// The url_paramN keys carry the raw, still encoded segments, numbered from 1 to
				// match their positions in items.
				for (int i=1; i<items.length; i++)
				{
					args.putString("url_param"+String.valueOf(i), items[i]);
				}
				
				// When no fragment manager exists yet, the bundle is built but nothing is shown,
				// and the method still returns null.
				if (ExtendedFragmentManager.fragmentManager != null)
					ExtendedFragmentManager.ShowFragment(nextFragment, args, paramCaption);
			}
			
		} 
		catch (Exception ex) 
		{
			nvkErrorHandler.PostError(ex);
		}
		
		return null;
	}
	
	/**
	 * Returns null only when an exception occurs; any non-null address that matches no rule falls
	 * back to an intent for NewMain.
	 */
	public static Intent ParseUrlString(String preURL)
	{
		if (ApplicationClass.DEBUG_MODE)
			Log.d("ParseUrlString", "Process initialized with input: " + nvkStrings.NullToEmpty(preURL));
		
		Intent intent = null;
		String initialInputed = preURL;
		try {
			if (preURL.contains("app.catalog.example"))
			{
				// analysis web page address
				String url = preURL.substring(preURL.indexOf("app.catalog.example/") + "app.catalog.example/".length());
				// Only the text between the first and second "?" is read as the query.
				String[] arrPageParams = url.split("\\?");
				String fragmentTag="", fragmentTitle="", pageArgument="", extraArguments="",
						extraOfferCode="", extraOfferDate="";
				
				// get fragment tag
				fragmentTag = arrPageParams[0].toLowerCase().replace(".php", "").toLowerCase();
				fragmentTag = ExtendedFragmentManager.fixFragmentTag(fragmentTag);
				
				// get fragment argument
				if (arrPageParams.length>=2)
				{
					extraArguments = arrPageParams[1];
				
					String[] arrParams = extraArguments.split("&");
					for (int i=0; i<arrParams.length; i++)
					{
						String[] arrKeyValue = arrParams[i].split("=");
						if (arrKeyValue.length == 2)
						{
							// id, cat and per all fill the same page argument, so the last of them
							// in the query wins.
							if (arrKeyValue[0].equalsIgnoreCase("id"))
								pageArgument = arrKeyValue[1];
							else if (arrKeyValue[0].equalsIgnoreCase("cat"))
								pageArgument = arrKeyValue[1];
							else if (arrKeyValue[0].equalsIgnoreCase("per"))
								pageArgument = arrKeyValue[1];
							else if (arrKeyValue[0].equalsIgnoreCase("title"))
								fragmentTitle = URLDecoder.decode(arrKeyValue[1], "UTF-8");
							else if (arrKeyValue[0].equalsIgnoreCase("offer"))
								extraOfferCode += (extraOfferCode.length()>0?",":"") + arrKeyValue[1];
							else if (arrKeyValue[0].equalsIgnoreCase("offer_date"))
							{
								String[] arrOfferDates = arrKeyValue[1].split(",");
								for (int o=0; o<arrOfferDates.length; o++) 
								{
									extraOfferDate += (extraOfferDate.length()>0?",":"") + nvkStrings.ConvertDateToMilliseconds(arrOfferDates[o]);
								}
							}
						}
					}
				}
				
				// Same append rule as in ParseSchemeString: new codes and dates go after the
				// stored ones, comma-joined.
				if (!extraOfferCode.equals(""))
				{
					String currentOfferCode = ApplicationClass.context.getSharedPreferences("settings", 0).getString("offer_code", "");
					String currentOfferDate = ApplicationClass.context.getSharedPreferences("settings", 0).getString("offer_date", "");
					ApplicationClass.context.getSharedPreferences("settings", 0).edit().putString("offer_code", currentOfferCode + (currentOfferCode.length()>0?",":"") + extraOfferCode).commit();
					ApplicationClass.context.getSharedPreferences("settings", 0).edit().putString("offer_date", currentOfferDate + (currentOfferDate.length()>0?",":"") + extraOfferDate).commit();				
				}
				
				// An explicit title parameter takes precedence over the title registered for the
				// tag.
				if (fragmentTitle.length()==0) 
					fragmentTitle = ExtendedFragmentManager.GetFragmentTitleByTag(fragmentTag);
				
				// open fragment
				String fragmentPreURL = ExtendedFragmentManager.buildFragmentPreURL(fragmentTag, pageArgument, extraArguments);
			
				String dataUrl = "pc1gr://" + URLEncoder.encode(fragmentTag, "UTF-8") 
						+ "/" + URLEncoder.encode(fragmentTitle, "UTF-8") 
						+ "/" + URLEncoder.encode(pageArgument, "UTF-8") 
						+ "/" + URLEncoder.encode(fragmentPreURL, "UTF-8");
				
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataUrl));
				
				// Called with an empty string here, as the offer commands also do after changing
				// the stored offer lists.
				InvokeControlsInterface.ImportExtraPostParams("");
			}
			else if (preURL.contains("web.catalog.example"))
			{
				String newURL = preURL.replace("web.catalog.example", "www.catalog.example");
				// The resulting link reads as tag web, caption "catalog web page" and the encoded
				// address as the argument segment, which ParseSchemeString decodes into
				// passedArgument.
				String dataUrl = "pc1gr://web/catalog web page/" + URLEncoder.encode(newURL,"UTF-8");
				
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataUrl));
			}
			else if (preURL.startsWith("http://facebook.com/") ||
					preURL.startsWith("http://blog.catalog.example/") ||
					preURL.startsWith("https://blog.catalog.example/") ||
					preURL.startsWith("http://twitter.com/"))
			{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(preURL));
			}
			else if (preURL.contains("www."))
			{
				if (preURL.startsWith("http://www.")||preURL.startsWith("https://www."))
				{
					String dataUrl = "pc1gr://web/catalog web page/" + URLEncoder.encode(preURL,"UTF-8");
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataUrl));
				}
				else
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + preURL));
			}
			else
			{
				intent = new Intent(ApplicationClass.context, NewMain.class);
			}
		}
		catch (Exception ex) 
		{
			// Errors are only logged here, leaving intent as it was when the exception was thrown.
			nvkErrorHandler.PrintError(ex);
			Log.e("URL Parser", "Initial passed url: " + initialInputed);
		}
		
		if (ApplicationClass.DEBUG_MODE)
		{
			if (intent!=null)
				Log.d("ParseUrlString", "New intent: " + intent.toString());
			else
				Log.d("ParseUrlString", "No new intent created");
		}
		
		return intent;
	}
	
	/**
	 * Expects items as split by ParseSchemeString: items[0] is "command", items[1] the command
	 * name, items[2] its parameters and items[3] onward a follow-up link.
	 */
	private static Intent ExecuteRemoteCommand(String[] items)
	{
		if (ApplicationClass.DEBUG_MODE) Log.d("ExecuteRemoteCommand", "Method initialized with param: " + items.toString());
		
		// Lowercasing makes command names case-insensitive; commands that need parameters do
		// nothing when items[2] is absent.
		String command = items[1].toLowerCase();
		
		if (command.equals("")) return null;
		
		if (command.equals("clear_cache"))
			nvkLocalFiles.ClearCacheBySize(0);
		else if (command.equals("delete_file")&&items.length>2)
		{
			// Each "&"-separated name is appended directly to FilesDirectory; a failed delete is
			// ignored and the loop continues.
			String[] params = items[2].split("&");
			
			for (int i=0; i<params.length;i++)
			{
				try
				{
					File file = new File(nvkLocalFiles.FilesDirectory + params[i]);
					file.delete();
				}
				catch (Exception e) {}
			}
		}
		else if (command.equals("add_offer")&&items.length>2)
		{
			String strOfferCode = "";
			String strOfferDate = "";
			String[] arrOffers = items[2].split("&");
			for (int o=0; o<arrOffers.length; o++)
			{
				// Each offer is written as code#date, e.g. "A1#d1&B2#d2" adds codes "A1,B2" and
				// dates "d1,d2"; the dates are stored as given, without millisecond conversion.
				String[] paramsOfferProduct = arrOffers[o].split("#");
				strOfferCode += (strOfferCode.length()>0?",":"")+paramsOfferProduct[0];
				strOfferDate += (strOfferDate.length()>0?",":"")+paramsOfferProduct[1];
			}
			
			String currentOfferCode = ApplicationClass.context.getSharedPreferences("settings", 0).getString("offer_code", "");
			String currentOfferDate = ApplicationClass.context.getSharedPreferences("settings", 0).getString("offer_date", "");
			ApplicationClass.context.getSharedPreferences("settings", 0).edit().putString("offer_code", currentOfferCode + (currentOfferCode.length()>0?",":"") + strOfferCode).commit();
			ApplicationClass.context.getSharedPreferences("settings", 0).edit().putString("offer_date", currentOfferDate + (currentOfferDate.length()>0?",":"") + strOfferDate).commit();
			InvokeControlsInterface.ImportExtraPostParams("");
		}
		else if (command.equals("del_offer")&&items.length>2)
		{
			String currentOfferCode = ApplicationClass.context.getSharedPreferences("settings", 0).getString("offer_code", "");
			String currentOfferDate = ApplicationClass.context.getSharedPreferences("settings", 0).getString("offer_date", "");
			// Both lists are split so entries can be removed by index while keeping codes and
			// dates aligned.
			String[] arrOfferCodes = currentOfferCode.split(",");
			String[] arrOfferDates = currentOfferDate.split(",");
			String[] arrOffers = items[2].split("&");
			for (int o=0; o<arrOffers.length; o++)
			{
				for (int i=0; i<arrOfferCodes.length; i++) 
				{
					// Matches are blanked rather than removed, and every occurrence of a requested
					// code is cleared, including duplicates.
					if (arrOfferCodes[i].equals(arrOffers[o])) 
					{
						arrOfferCodes[i]="";
						arrOfferDates[i]="";
					}
				}
			}
			currentOfferCode="";
			currentOfferDate="";
			// Rebuilds both lists, skipping blanked codes: codes "A,B,C" with dates "1,2,3" minus
			// "B" become "A,C" and "1,3".
			for (int i=0; i<arrOfferCodes.length; i++) 
			{
				if (arrOfferCodes[i].length()>0)
				{
					currentOfferCode+=(currentOfferCode.length()>0?",":"") + arrOfferCodes[i];
					currentOfferDate+=(currentOfferDate.length()>0?",":"") + arrOfferDates[i];
				}
			}
			ApplicationClass.context.getSharedPreferences("settings", 0).edit().putString("offer_code", currentOfferCode).commit();
			ApplicationClass.context.getSharedPreferences("settings", 0).edit().putString("offer_date", currentOfferDate).commit();
			InvokeControlsInterface.ImportExtraPostParams("");
		}
		else if (command.equals("add_url_params")&&items.length>2)
			InvokeControlsInterface.ImportExtraPostParams(items[2]);
		else if (command.equals("clear_account"))
			AccountInfo.CreateEmptyUserAccountSharedPreferences();
		else if (command.equals("clear_all"))
		{
			if (nvkActivities.currentActivity != null)
			{
				// Compares exact class names, so DeleteAllUserData runs only when the current
				// activity is NewMain itself, not a subclass.
				if (nvkActivities.currentActivity.getClass().toString().equals(NewMain.class.toString()))
					((NewMain)nvkActivities.currentActivity).DeleteAllUserData();
			}
			// Clears three preference files; the "settings" file that holds the offer lists is
			// left as is.
			ApplicationClass.context.getSharedPreferences("accountdata", 0).edit().clear().commit();
			ApplicationClass.context.getSharedPreferences("preferences_data", 0).edit().clear().commit();
			ApplicationClass.context.getSharedPreferences("qrecent_searches_data", 0).edit().clear().commit();
		}
		else if (command.equals("close_application"))
			ApplicationClass.ExitApplication();
		
		if (ApplicationClass.DEBUG_MODE) Log.d("ExecuteRemoteCommand", "Command: " + command + " executed.");
		
		// the remaining segments form the next scheme command
		if (items.length>3)
		{
			String nextSchemeCommand = "";
			for (int i=3; i<items.length; i++)
			{
				nextSchemeCommand += (nextSchemeCommand.length()>0?"/":"pc1gr://") + items[i];
			}
			if (ApplicationClass.DEBUG_MODE) Log.d("ExecuteRemoteCommand", "Next scheme command: " + nextSchemeCommand + "\nParseSchemeString will be called.");
			// The follow-up link is returned as an intent rather than parsed here, so a chained
			// "command/..." runs only when the caller dispatches it again.
			if (nextSchemeCommand.length()>0) return new Intent(Intent.ACTION_VIEW, Uri.parse(nextSchemeCommand));
		}

		return null;
	}

}
