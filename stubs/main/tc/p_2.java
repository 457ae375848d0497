/* Stand-in for Flutter's method call result (the Flutter engine can't be had here): the Dart side implements it. */
package tc;

public interface p_2 {
    void success(Object result);

    void error(String code, String message, Object details);
}
