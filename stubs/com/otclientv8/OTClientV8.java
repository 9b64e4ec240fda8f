package com.otclientv8;

import android.app.Activity;

/** Stand-in for the game engine's activity, which is not rebuilt here: it opens and does nothing. */
public class OTClientV8 extends Activity {
}
