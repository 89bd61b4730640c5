/*
 * Sends SMS_RECEIVED broadcasts holding one 3GPP PDU and checks which of them start
 * WireTapRemovalService. With protection and stealth-SMS detection on, a PDU with TP-PID 0x40
 * starts it with the sender's number, and running that start logs the detection and shows a toast.
 * A PDU with another TP-PID, a cut-short PDU, or protection turned off starts nothing.
 */
package com.braroto.wiretapremoval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SilentSmsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. The stealth-SMS key is written straight into the default shared
     * preferences under the same key the settings screen uses.
     */
    @Before
    public void protectionOn() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Prefs.setWiretapRemovalEnabled(context, true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("stealth_sms_detection_enabled", true).commit();
    }

    /** An SMS-DELIVER PDU without SMSC, from +15551234567, with the given TP-PID and an empty text. */
    private static byte[] deliverPdu(int protocolId) {
        return new byte[] {0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7,
                (byte) protocolId, 0x00, 0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00, 0x00};
    }

    /**
     * The intent carries a pdus array and a format, as the platform sends them. The idle lets the
     * receiver run, and the result is null when no service was started.
     */
    private Intent receive(byte[] pdu) {
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void aTypeZeroSmsIsLoggedWithItsSender() {
        // The start carries StartedByActivity 10 and the number in CallNumber. The test then runs
        // the service with that intent to get the log entry and the toast.
        Intent started = receive(deliverPdu(0x40));
        assertEquals(10, started.getIntExtra("StartedByActivity", 0));
        assertEquals("+15551234567", started.getStringExtra("CallNumber"));
        Robolectric.buildService(WireTapRemovalService.class, started).create().startCommand(0, 1);
        SharedStringList log = new SharedStringList(context);
        assertTrue(log.getString(0).endsWith(":\nA Stealth SMS (type 0) from +15551234567 was Detected.\n"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("A Stealth SMS (type 0) was Detected."));
    }

    @Test
    public void ordinaryShortOrUnprotectedSmsStartNothing() {
        assertNull(receive(deliverPdu(0x00)));
        // A PDU cut short after four bytes must not start the service.
        assertNull(receive(new byte[] {0x00, 0x04, 0x0B, (byte) 0x91}));
        Prefs.setWiretapRemovalEnabled(context, false);
        assertNull(receive(deliverPdu(0x40)));
    }
}
