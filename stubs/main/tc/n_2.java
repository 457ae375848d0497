/* Stand-in for Flutter's method call (the Flutter engine can't be had here): a = method, b = argument. */
package tc;

public class n_2 {
    public final String a;
    public final Object b;

    public n_2(String a, Object b) {
        this.a = a;
        this.b = b;
    }
}
