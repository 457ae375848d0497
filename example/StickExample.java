/*
 * The start: plays the phone and the Dart UI, which can't be had here, around the real MainActivity.
 * It powers the stand-in sticks named in -Dsticks (MD + 12 hex digits, comma-separated), starts
 * MainActivity under Robolectric, then for each line of the calls file (-Dcalls, one
 * `method [JSON argument]` a line, the method plain or a JSON string) calls onMethodCall, lets the main looper run, and prints the
 * answer and every message the Dart side received. Run it with the README's start command.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galbetra.stick.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stick.StandInStick;

@RunWith(RobolectricTestRunner.class)
public class StickExample {
    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        int rssi = -40;
        for (String name : System.getProperty("sticks", "").split(",")) {
            if (name.length() == 14) {
                new StandInStick(name.substring(2), rssi);
                rssi -= 10;
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int seen = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.trim().split("\\s+", 2);
            // A method name may be written as a JSON string ("" for the empty one).
            Object method = new JSONTokener(parts[0]).nextValue();
            Object argument = parts.length > 1 ? plain(new JSONTokener(parts[1]).nextValue()) : null;
            System.out.println("> " + line.trim());
            activity.onMethodCall(new MethodCall(method.toString(), argument), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println("  answer: " + result);
                }

                @Override
                public void error(String code, String message, Object details) {
                    System.out.println("  error: " + code + " " + message);
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            List<String> messages = new ArrayList<>(activity.dartMessages);
            for (; seen < messages.size(); seen++) {
                System.out.println("  dart: " + messages.get(seen));
            }
        }
    }

    /** JSON arrays become lists, as the Flutter codec hands them on. */
    private static Object plain(Object json) throws Exception {
        if (!(json instanceof JSONArray)) {
            return json;
        }
        JSONArray array = (JSONArray) json;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(plain(array.get(i)));
        }
        return list;
    }
}
