/*
 * Holds static values shared across the app: the app name, store, developer, privacy and
 * registration links, screen size fields, and a numeric app ID.
 */
package tortemex.voicechnager.Splashexit10.Activity;

public class Glob {

    public static String app_name       = "Voice Changer";
    public static String app_link       = "https://play.google.com/store/apps/details?id=com.example.voicechanger&hl=en";               //Application Link
    public static String acc_link       =  "https://play.google.com/store/apps/developer?id=Sample+Studio\n";     //More APP Link or ID
    public static String privacy_link   =  "http://privacy.example/\n";           //Privacy Policy Link
    public static String GSM_link       = "http://gcm.example/service/storeGCM/sample_studio";

    /**
     * Both start at zero until some code assigns a measured size.
     */
    public static int intScreenWidth  = 0;
    public static int intScreenHeight = 0;

    public static int appID= 702;
}
