// Stub: replacement for the outside class ice.videoviewExt (an extended VideoView from a
// third-party jar that no package registry serves). Only what nvkVideoView uses: the
// Context and Context/AttributeSet constructors; setVideoPath/post/postDelayed are inherited
// from VideoView.
package ice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class videoviewExt extends VideoView {
	public videoviewExt(Context context) {
		super(context);
	}
	public videoviewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
