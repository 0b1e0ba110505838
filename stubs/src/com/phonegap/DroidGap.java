// Stand-in for PhoneGap's host activity: the app's subclasses use only Activity members.
package com.phonegap;

import android.app.Activity;

public class DroidGap extends Activity {
}
