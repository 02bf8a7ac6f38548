// Stand-in for the host app's main Activity with the WebView in its own process (not served by any registry).
package com.britenia.sunday.activities.local;

import android.app.Activity;

/** Started by class name when the plug-in brings the host to front. */
public class MainActivity extends Activity {
}
