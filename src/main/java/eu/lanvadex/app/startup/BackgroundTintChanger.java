package eu.lanvadex.app.startup;

/**
 *  Interface implemented by fragments that need to change the background color of startup activity
 */
public interface BackgroundTintChanger {
    /**
     * color is the Android color int to tint the startup background with.
     */
    public void setBackgroundTint(int color);
}
