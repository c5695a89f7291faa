/*
 * A video view that turns a watch URL or a bare video id into mp4 stream URLs and plays the first
 * one. LoadYouTubeVideo takes the id from the "v" query parameter, fetches the video info on a new
 * thread and decodes the stream map. On success the first stream is posted to the view's thread,
 * and after 200 ms the callback gets a message with arg1 1 and a String[] of stream URLs in obj.
 * Each failure path calls the callback with obj null and arg1 0.
 */
package gr.cyravio.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import ice.videoviewExt;

import java.net.URLDecoder;

public class nvkVideoView extends videoviewExt {
	public nvkVideoView(Context context) {
		super(context); 		
	}
	public nvkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs); 		
	}
	public void LoadYouTubeVideo(String video_url, final Handler.Callback callback) {
		final Message msg = new Message();
		msg.obj = null;
		// Text that does not start with "http" is taken as a bare video id; an http URL with no
		// query fails at once.
		if (nvkStrings.isEmptyOrNull(video_url) || (video_url.startsWith("http") && !video_url.contains("?"))) {
			if (callback != null) callback.handleMessage(msg);
			return;
		}
		String str_tmp = null;
		String video_code = null;
		if (video_url.startsWith("http")) {
			String[] arr_tmp;
			if (video_url.contains("?")) {
				arr_tmp = video_url.split("\\?");
				if (arr_tmp.length > 1) str_tmp = arr_tmp[1];
			}		
			if (str_tmp == null) {
				if (callback != null) callback.handleMessage(msg);
				return;			
			}
			// Take the video id from the "v" query parameter
			arr_tmp = str_tmp.split("&");
			for (String tmp : arr_tmp) {
				String[] tmp1 = tmp.split("=");
				// The key match ignores case, and an empty value is skipped so a later "v" pair
				// can still match.
				if (tmp1.length > 1 && tmp1[0].equalsIgnoreCase("v") && !tmp1[1].equals("")) {
					video_code = tmp1[1];
					break;
				}					
			}
		} else {
			video_code = video_url;
		}
		if (video_code == null) {
			if (callback != null) callback.handleMessage(msg);
			return;			
		}
		final String final_video_code = video_code;
		try{ 
			Looper.prepare();
		} catch (Exception ex) { }
		
		
		// The request runs on this worker thread, so the failure callbacks run here, while the
		// success callback reaches the view's thread through postDelayed.
		new Thread(new Runnable()
        {
			public void run()
			{
				try{ 
					Looper.prepare();
				} catch (Exception ex) { }
				try {
					nvkRemote remoter = new nvkRemote();					
					String video_data = remoter.GetServerResponse_Sync("http://www.youtube.com/get_video_info?asv=3&el=detailpage&video_id=" + final_video_code, "GET", null);
					// An empty response and the two error markers are all treated as failure.
					if (nvkStrings.isEmptyOrNull(video_data) || video_data.equals("#!DOWNLOADER_ERROR!#") || video_data.equals(nvkRemote.CONNECTION_TIMEOUT)) {
						if (callback != null) callback.handleMessage(msg);
						return;
					}
					String[] encoded_streams = null;
					String[] arr_tmp = video_data.split("&");
	    			for (String par : arr_tmp) {
	    				if (par.startsWith("url_encoded_fmt_stream_map=")) {
	    					// The stream map is itself URL-encoded; decoding it once exposes its
	    					// fields, which are split on "&".
	    					encoded_streams = URLDecoder.decode(par.substring("url_encoded_fmt_stream_map=".length()),"utf-8").split("&");
	    					break;
    					}
	    			}	    			
	    			if (encoded_streams == null) {
    					if (callback != null) callback.handleMessage(msg);
    					return;
	    			}
	    			// Collect the mp4 stream urls, separated by tabs
    				String streams_mp4 = "";
    				for (String par : encoded_streams) {
			        	// Any url field containing "mp4" anywhere is kept; each one is decoded
			        	// again before it is joined with tabs.
			        	if (par.startsWith("url=") && par.contains("mp4")) {
			        		streams_mp4 += (streams_mp4.length() > 0 ? "\t" : "") + URLDecoder.decode(par.substring("url=".length()),"utf-8");
						}
    				}
    				if (streams_mp4.equals("")) {
    					if (callback != null) callback.handleMessage(msg);
    					return;
    				}
				    // Splits the tab-joined list back into an array whose order follows the stream
				    // map.
				    final String[] final_streams = streams_mp4.split("\t");
	    			post(new Runnable() {
	    				public void run() {
	    					try {
		    					setVideoPath(final_streams[0]);
	    					} catch (Exception ex) {
	    						nvkErrorHandler.PrintError(ex);
	    					}
	    				}
	    			});
	    			// Runs 200 ms after setVideoPath is posted, so the callback arrives after the
	    			// player has been given the first stream.
	    			postDelayed(new Runnable() {
	    				public void run() {
	    					try {
		    					msg.arg1 = 1;
		    					msg.obj = final_streams;
								if (callback != null) callback.handleMessage(msg);
	    					} catch (Exception ex) {
	    						nvkErrorHandler.PrintError(ex);
	    					}
	    				}
	    			} , 200);
	    			return;
				} catch (Exception ex) {
					nvkErrorHandler.PrintError(ex);
				}
				// Reached only when the request or its parsing failed, with msg.obj still null.
				if (callback != null) callback.handleMessage(msg);
	        }
		}).start();

	}
}
