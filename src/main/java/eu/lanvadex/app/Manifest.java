/*
 * Holds the app's custom permission name as a string constant.
 */
package eu.lanvadex.app;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "eu.lanvadex.app.permission.C2D_MESSAGE";
    }
}
