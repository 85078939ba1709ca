// Stand-in for the outside video view library's listener: not the library itself.
package unnamed;

public interface FensterVideoStateListener {
    void onFirstVideoFrameRendered();

    void onPlay();

    void onBuffer();

    /** Playback stopped on an error, at the given position in ms. */
    void onStopWithExternalError(int position);
}
