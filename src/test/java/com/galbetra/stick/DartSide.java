package com.galbetra.stick;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import service.ServiceLocator;
import stick.StandInStick;

/** Plays the Dart UI for the tests: a phone with BLE, two sticks, MainActivity started, method calls. */
public abstract class DartSide {
    protected StandInStick stick;
    protected StandInStick second;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        // One app per test: the service locator starts empty.
        ReflectionHelpers.setStaticField(ServiceLocator.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PackageManager phone = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(phone).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(phone).setSystemFeature(PackageManager.FEATURE_NFC, true);
        stick = new StandInStick("A1B2C3D4E5F6", -40);
        second = new StandInStick("0A0B0C0D0E0F", -70);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Calls the method as Dart does and returns the answer: a value, "error CODE", or null for none. */
    protected Object call(String method, Object argument) {
        List<Object> answers = new ArrayList<>();
        activity.onMethodCall(new MethodCall(method, argument), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add("error " + code);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** Scans and connects the first stick. */
    protected void connect() {
        call("startScan", null);
        call("connect", stick.name);
    }

    /** The last message Dart received that starts with the prefix, or null. */
    protected String lastMessage(String prefix) {
        String found = null;
        for (String message : new ArrayList<>(activity.dartMessages)) {
            if (message.startsWith(prefix)) {
                found = message;
            }
        }
        return found;
    }
}
