/*
 * Turns system broadcasts into start requests for WireTapRemovalService, but only while Prefs
 * reports the feature enabled. onReceive maps each action to a numeric code and, where one is
 * available, a phone number. For incoming SMS it parses the raw PDU bytes and reacts only to
 * messages whose protocol identifier is 0x40 and whose message type is SMS-DELIVER. Both values
 * are passed to the service as the "StartedByActivity" and "CallNumber" extras.
 */
package com.braroto.wiretapremoval;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

public class CallEventReceiver extends BroadcastReceiver {

    /**
     * Kept as instance fields, so they are cleared at the top of every onReceive call. Codes 4 to
     * 10 identify the triggering event, and 0 is left in place for screen-off.
     */
    int startedByCode = 0;
    String callNumber = null;

    @Override
    public void onReceive(Context context, Intent intent){
        if(Prefs.isWiretapRemovalEnabled(context)==false) {
            return;
        }
        if(intent==null) {
            return;
        }
        boolean sendBroadcast = false;
        // Without this reset a value from an earlier broadcast could leak into the next one.
        startedByCode = 0;
        callNumber = null;

        if("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Bundle bundle = null;
            try {
                bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                // If "pdus" is absent, pdus.length throws NullPointerException, which the catch
                // below swallows; nothing is sent unless an earlier PDU already set sendBroadcast.
                final Object[] pdus = (Object[]) bundle.get("pdus");
                final int pdusLength = pdus.length;
                for(int i = 0; i < pdusLength; i++ ) {
                    byte[] pdu = (byte[])pdus[i];
                    if(pdu == null || pdu.length < 5) {
                        continue;
                    }
                    // Java bytes are signed, so a length byte of 0xFF reads as -1 and gives
                    // firstOctetPos 0. The check below rejects that case.
                    byte smsc_addr_len = pdu[0];
                    int firstOctetPos = smsc_addr_len + 1;
                    if(firstOctetPos < 1 || firstOctetPos + 1 >= pdu.length) {
                        continue;
                    }
                    // TP-MTI in the low two bits of the first octet; 0 is SMS-DELIVER
                    int messageType = pdu[firstOctetPos] & 0xff & 3;
                    // The sender length counts digits, packed two per byte. With 11 digits and
                    // senderlenpos 9, the digits take (11+1)/2 = 6 bytes, so the PID sits at 9 + 6
                    // + 2 = 17, after the length byte, the type byte and the digits.
                    int senderlenpos = firstOctetPos + 1;
                    // skip sender length, sender type and the packed sender digits to reach TP-PID
                    int protocolIdPos = senderlenpos + ((pdu[senderlenpos] & 0xff) + 1) / 2 + 2;
                    if(protocolIdPos + 1 >= pdu.length) {
                        continue;
                    }
                    byte protocolId = pdu[protocolIdPos];
                    // TP-PID 0x40 marks a type 0 (silent) SMS
                    if(protocolId!=64)  {
                        continue;
                    }
                    if( messageType == 0 ) {
                        // Once one PDU qualifies, every PDU in the intent is decoded, and
                        // callNumber ends up holding the last non-null originating address.
                        SmsMessage[] messages = new SmsMessage[pdus.length];
                        for (int j = 0; j < messages.length; j++) {
                            messages[j] = SmsMessage.createFromPdu((byte[]) pdus[j]);
                            if (messages[j] == null) continue;
                            try {
                                callNumber = messages[j].getOriginatingAddress();
                            } catch(Exception e){
                                callNumber = "unknown";
                            }
                        }
                        startedByCode = 10;
                        sendBroadcast = true;
                    }
                }
            } catch(NullPointerException e) {
            }
        }else if("android.intent.action.CALL".equals(intent.getAction())) {
            startedByCode = 5;
            sendBroadcast = true;
        } else if("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
            callNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            startedByCode = 6;
            sendBroadcast = true;
        } else if ("android.intent.action.PHONE_STATE".equals(intent.getAction())) {
            // The call state is read from TelephonyManager, not from the intent. Ringing also
            // takes the incoming number from the intent extra.
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                callNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                startedByCode = 7;
                sendBroadcast = true;
            } else if (manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                startedByCode = 8;
                sendBroadcast = true;
            } else if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                startedByCode = 9;
                sendBroadcast = true;
            }
        } else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Prefs.setScreenOnUserPresent(context, true);
            startedByCode = 4;
            sendBroadcast = true;
        } else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // No code is set here, so the service receives 0 and a null number.
            sendBroadcast = true;
        }

        if( sendBroadcast ) {
            Intent callEvent = new Intent(context, WireTapRemovalService.class);
            callEvent.putExtra("StartedByActivity", startedByCode);
            callEvent.putExtra("CallNumber",callNumber);
            // From API 26 (Oreo) the service is started with startForegroundService; older
            // releases use startService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                launchService(context, callEvent);
            } else {
                context.startService(callEvent);
            }
        }
    }
    private void launchService(Context context, Intent service){
        context.startForegroundService(service);
    }
}
