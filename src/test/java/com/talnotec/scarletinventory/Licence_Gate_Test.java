package com.talnotec.scarletinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1 (and the gate in front of jobs 2 and 28): on a fresh install MainActivity opens the licence
 * screen instead of the main menu, and the screen refuses an empty or a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
public class Licence_Gate_Test {

    @Test
    public void fresh_install_shows_licence_screen_and_refuses_bad_codes() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main menu is not loaded behind the gate.
        assertNull(main.findViewById(R.id.btnPrice_Check));
        Intent licence_intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Licence_Activity.class.getName(), licence_intent.getComponent().getClassName());

        Licence_Activity licence = Robolectric.buildActivity(Licence_Activity.class, licence_intent).setup().get();
        assertEquals("9774D56D682E549C", ((TextView) licence.findViewById(R.id.txtAndroid_ID)).getText().toString());
        assertNotNull(((ImageView) licence.findViewById(R.id.qrCode)).getDrawable());

        licence.btnOK_Click(null);
        assertEquals("Code cannot be empty.", ShadowToast.getTextOfLatestToast());

        ((EditText) licence.findViewById(R.id.txtLicence_Code)).setText("ABC123");
        licence.btnOK_Click(null);
        assertEquals("Invalid key.", ShadowToast.getTextOfLatestToast());
        assertFalse(licence.isFinishing());

        // Backing out of the licence screen closes the app without loading the menu.
        shadowOf(main).receiveResult(licence_intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(main.findViewById(R.id.btnPrice_Check));
        assertEquals(true, main.isFinishing());
    }
}
