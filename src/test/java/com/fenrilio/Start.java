/*
 * Applies commands from standard input, until end of input, to one launched MainActivity. "key
 * NAME" becomes a down event and an up event through dispatchKeyEvent, and any other line is
 * matched to a public method declared on MainActivity and invoked with words from the line. After
 * every line the main looper is idled, so work the activity posted to the UI thread runs before
 * the next command. Non-void results and unknown names are printed, and at end of input the
 * activity is paused, stopped and destroyed.
 */
package com.fenrilio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, run by start.sh: Robolectric starts MainActivity as the launcher would, then each
 * line of standard input is a call of the game's scripts ("name arg ... rest of line") or "key NAME".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = controller.get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines are skipped.
            if (line.isBlank()) {
                continue;
            }
            String[] words = line.split(" ", 2);
            if (words[0].equals("key")) {
                // For example, "key BACK" gives KEYCODE_BACK; trim drops trailing spaces.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1].trim());
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else {
                // The whole line is passed so call can split it by the chosen method's parameter
                // count.
                call(activity, words[0], line);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
    }

    private static void call(MainActivity activity, String name, String line) throws Exception {
        // Only methods declared in MainActivity itself are searched, and the first public match
        // wins; with overloads, getDeclaredMethods fixes no order.
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && Modifier.isPublic(method.getModifiers())) {
                Class<?>[] types = method.getParameterTypes();
                // A limit of the parameter count plus one lets the last parameter take the rest of
                // the line, spaces included: with one String parameter, "pay {\"a\": 1}" gives
                // ["pay", "{\"a\": 1}"].
                String[] words = line.split(" ", types.length + 1);
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // int parameters are parsed and all others get the word as a String, so only
                    // int and String parameters can be supplied.
                    args[i] = types[i] == int.class ? Integer.parseInt(words[i + 1]) : words[i + 1];
                }
                Object result = method.invoke(activity, args);
                if (method.getReturnType() != void.class) {
                    // For example, "UseSdk -> true".
                    System.out.println(name + " -> " + result);
                }
                return;
            }
        }
        System.out.println("No such method: " + name);
    }
}
