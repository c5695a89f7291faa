package gr.cyravio.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import gr.cyravio.statics.nvkErrorHandler;

import java.io.InputStream;
import java.net.URL;

/*
* Html ImageGetter Class (downloads the image from the internet)
* 
* Used by Html.fromHtml method, so that the image will be displayed inside a TextView (uses the Spanned-like display for the html...). 
*/
public class nvkImageGetter implements Html.ImageGetter
{
	/*
	 * Used to get the drawable from the source
	 */
    @Override
    public Drawable getDrawable(String source)
    {
        // Blocks the calling thread on the network read. Returns null if the url cannot be read or
        // decoded.
        Bitmap bmp = null;
        InputStream is = null;
        try 
        {
        	URL url = new URL(source);
        	is = (InputStream) url.getContent(); 
        	bmp = BitmapFactory.decodeStream(is, null, null);  
        } 
        catch(Exception ex) 
        {
        	// If even logging the error fails, gives up at once with null.
        	try { nvkErrorHandler.PrintError(ex); } catch(Exception ex2) { return null; }
        }
        try
        {
        	try
        	{
        		if(is != null) is.close();
        	}
        	catch(Exception ex){}
    		if(bmp == null) return null;
    		Drawable result = new BitmapDrawable(bmp);
    		// Without bounds the drawable has an empty size and nothing is drawn in the text.
    		result.setBounds(0,0,result.getIntrinsicWidth(),result.getIntrinsicHeight());
    		return result; 
        }
        catch(Exception ex)
        {
        	//recycle the bitmap if the drawable could not be created
        	if(bmp != null && !bmp.isRecycled()) try{ bmp.recycle(); } catch(Exception ex2){}
        	return null;
        }
     }
}
