/*
 * Stand-in for Flutter's method channel (the Flutter engine can't be had here): its call handler,
 * and the result of a call, which the Dart side implements.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);
    }
}
