package com.talnotec.scarletinventory;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. It starts the launcher, MainActivity, on a fresh
 * device under Robolectric (with a device id, as a device has), and prints the screen that the
 * app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start_App {

    @Test
    public void start() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a3c9e1f7b2d4e60");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) {
            System.out.println("Main menu open: " + (main.findViewById(R.id.btnScanning) != null));
            return;
        }
        Licence_Activity licence = Robolectric.buildActivity(Licence_Activity.class, next).setup().get();
        System.out.println("Screen open: " + licence.getClass().getSimpleName()
                + ", device id " + ((TextView) licence.findViewById(R.id.txtAndroid_ID)).getText());
    }
}
