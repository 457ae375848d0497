/* Stand-in for Flutter's method call handler (the Flutter engine can't be had here). */
package tc;

public interface o_2 {
    void onMethodCall(n_2 call, p_2 result);
}
