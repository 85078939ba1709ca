// Stand-in for the outside video view library's controller: a plain view that is wired to the
// player and can be hidden. Not the library itself.
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MediaFensterPlayerController extends FrameLayout {
    private FensterVideoView mPlayer;
    private View mAnchor;

    public MediaFensterPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaPlayer(FensterVideoView player) {
        mPlayer = player;
    }

    public void setAnchorView(View anchor) {
        mAnchor = anchor;
    }

    public void hide() {
        setVisibility(GONE);
    }
}
