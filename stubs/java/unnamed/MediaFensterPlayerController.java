// Stand-in for the outside video view library's controller: a plain view that takes the player
// and anchor calls and can be hidden. Not the library itself.
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MediaFensterPlayerController extends FrameLayout {
    public MediaFensterPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaPlayer(FensterVideoView player) {
    }

    public void setAnchorView(View anchor) {
    }

    public void hide() {
        setVisibility(GONE);
    }
}
