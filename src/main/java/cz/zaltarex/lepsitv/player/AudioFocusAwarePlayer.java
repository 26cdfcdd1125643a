/*
 * Declares the playback controls, playing-state query and volume setter that implementing players
 * must provide.
 */
package cz.zaltarex.lepsitv.player;

public interface AudioFocusAwarePlayer {
    void play();
    void pause();
    void stop();
    boolean isPlaying();
    void setVolume(float volume);
}
