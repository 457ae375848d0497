/*
 * Stand-in for Flutter's activity (the Flutter engine can't be had here): a plain Activity.
 * Its Dart side is the list of messages that reached it.
 */
package io.flutter.embedding.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlutterActivity extends Activity {
    /** The messages that reached the Dart side, in order. */
    public final List<String> dartMessages = Collections.synchronizedList(new ArrayList<>());
}
