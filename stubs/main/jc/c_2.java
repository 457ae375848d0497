/*
 * Stand-in for the Flutter activity base (the Flutter engine can't be had here): a plain Activity.
 * Its Dart side is the list of messages that reached it.
 */
package jc;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c_2 extends Activity {
    /** The messages that reached the Dart side, in order. */
    public final List<String> dartMessages = Collections.synchronizedList(new ArrayList<>());
}
