/*
 * An empty platform activity subclass that back handling and its tests build on.
 */
package app.activity;

import android.app.Activity;

public class ActivityBase extends Activity { }
