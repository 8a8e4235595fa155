package com.pritelio.pebble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import anywheresoftware.b4a.BA;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

/**
 * Exposed to B4A as PebbleKit. Every static method uses the application context, so none needs
 * Initialize first.
 */
@BA.Author("Alex Example")
@BA.ShortName("PebbleKit")
@BA.Version(3.00f)
public class PebbleWrapper implements BA.CheckForReinitialize {
    private boolean bIsInitialized = false;
    // What the last Initialize registered, so that initializing again replaces it.
    private final java.util.ArrayList<BroadcastReceiver> receivers = new java.util.ArrayList<BroadcastReceiver>();

    public static void LIBRARY_DOC() {
    }

	public void Deinitialize() {
        if (bIsInitialized)
            return;
    }
    /**
     * Event subs are the lowercased name plus a suffix. For example, name "Pebble" gives
     * pebble_connected. The flag is set before UUID.fromString runs, so IsInitialized is true even
     * when a malformed uuid throws.
     */
    public void Initialize(final BA ba, final String name, final String uuid) {
        bIsInitialized = true;
        for (BroadcastReceiver r : receivers)
            BA.applicationContext.unregisterReceiver(r);
        receivers.clear();

		// Lowercased with BA.cul so the names match B4A's lowercase sub lookup.
		final String eventName = name.toLowerCase(BA.cul);
        final UUID myAppUUID = UUID.fromString(uuid);
		// Each receiver is registered only if its sub exists, so events with no handler register
		// nothing.
		if (ba.subExists(eventName + "_connected")) {
			BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					// raiseEventFromUI delivers the event to the handler on the main thread.
					ba.raiseEventFromUI(this, eventName + "_connected", null);
				}
			};
			receivers.add(PebbleKit.registerPebbleConnectedReceiver(BA.applicationContext, connectedReceiver));
		}
		if (ba.subExists(eventName + "_disconnected")) {
			BroadcastReceiver disconnectedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					ba.raiseEventFromUI(this, eventName + "_disconnected", null);
				}
			};
			receivers.add(PebbleKit.registerPebbleDisconnectedReceiver(BA.applicationContext, disconnectedReceiver));
		}
		// One data-log receiver serves all three log events. Any one of them triggers
		// registration, so each overload checks its own sub again.
		if (ba.subExists(eventName + "_receivelogdata1") || ba.subExists(eventName + "_receivelogdata2") || ba.subExists(eventName + "_receivelogdata3")) {
		final PebbleKit.PebbleDataLogReceiver dataLogReceiver = new PebbleKit.PebbleDataLogReceiver(myAppUUID)  {
              @Override
			public void receiveData(final Context context, final UUID logUuid, final Long timestamp, final Long tag, final Long data) {
                if (ba.subExists(eventName + "_receivelogdata1"))
                    ba.raiseEventFromUI(this, eventName + "_receivelogdata1", logUuid.toString(), timestamp, tag, data);
			}
			/**
			 * Called when binary log data has been received; raises _receivelogdata2.
			 */
			@Override
			public void receiveData(final Context context, final UUID logUuid, final Long timestamp, final Long tag, final byte[] data) {
                if (ba.subExists(eventName + "_receivelogdata2"))
                    ba.raiseEventFromUI(this, eventName + "_receivelogdata2", logUuid.toString(), timestamp, tag, data);

			}
			/**
			 * Called when integer log data has been received; raises _receivelogdata3.
			 */
			@Override
			public void receiveData(final Context context, final UUID logUuid, final Long timestamp, final Long tag, final int data) {
                if (ba.subExists(eventName + "_receivelogdata3"))
                    ba.raiseEventFromUI(this, eventName + "_receivelogdata3", logUuid.toString(), timestamp, tag, data);
			}
		};

        receivers.add(PebbleKit.registerDataLogReceiver(BA.applicationContext, dataLogReceiver));

        // Requested only after the receiver is registered, so logs sent in reply have a receiver.
        PebbleKit.requestDataLogsForApp(BA.applicationContext, myAppUUID);
        }
        if (ba.subExists(eventName + "_receivedata")) {
			final PebbleKit.PebbleDataReceiver dataReceiver = new PebbleKit.PebbleDataReceiver(myAppUUID) {
                @Override
				public void receiveData(final Context context, final int transactionId, final PebbleDictionary data) {
                    // The library dictionary is wrapped so B4A code can read it with the wrapper's
                    // null-returning getters.
                    PebbleDictionaryWrapper dict = new PebbleDictionaryWrapper(data);
                    // The transaction id is passed on so the handler can answer with
                    // sendAckToPebble or sendNackToPebble.
                    ba.raiseEventFromUI(this, eventName + "_receivedata", transactionId, dict);
                }
            };
            receivers.add(PebbleKit.registerReceivedDataHandler(BA.applicationContext, dataReceiver));

        }

        if (ba.subExists(eventName + "_receiveack")) {
            final PebbleKit.PebbleAckReceiver ackReceiver = new PebbleKit.PebbleAckReceiver(myAppUUID) {
                @Override
				public void receiveAck(final Context context, final int transactionId) {
                    ba.raiseEventFromUI(this, eventName + "_receiveack", transactionId);
                }
            };

            receivers.add(PebbleKit.registerReceivedAckHandler(BA.applicationContext, ackReceiver));
        }

        if (ba.subExists(eventName + "_receivenack")) {
            final PebbleKit.PebbleNackReceiver nackReceiver = new PebbleKit.PebbleNackReceiver(myAppUUID) {
                @Override
				public void receiveNack(final Context context, final int transactionId) {
                    ba.raiseEventFromUI(this, eventName + "_receivenack", transactionId);
                }
            };

            receivers.add(PebbleKit.registerReceivedNackHandler(BA.applicationContext, nackReceiver));
        }

	}

    @Override
    public boolean IsInitialized() {
        return bIsInitialized;
    }
    /**
     * Customizes the title and logo of the app's entry on the watch.
     */
    public static void customizeWatchApp(final com.getpebble.android.kit.Constants.PebbleAppType type, final String title, final Bitmap logo)
                    throws IllegalArgumentException {
        // Takes the PebbleKit enum, not the int constants of PebbleAppType.
        PebbleKit.customizeWatchApp(BA.applicationContext, type, title, logo);
    }
    /**
     * Getter for the current connection state.
     *
     * @return True or false
     */
    public static boolean isWatchConnected() {
        return PebbleKit.isWatchConnected(BA.applicationContext);
    }

    /**
     * <p>Determine if the Pebble is running a firmware that supports data logging.</p>
     *
     * @return True if data logging is supported, False otherwise.
     */
    public static boolean isDataLoggingSupported() {
        return PebbleKit.isDataLoggingSupported(BA.applicationContext);
    }

    /**
     * <p>Determine if the Pebble is running a firmware that supports pebblekit protocol messages.</p>
     *
     * @return True if we can communicate using pebblekit protocol, False otherwise.
     */
    public static boolean areAppMessagesSupported() {
        return PebbleKit.areAppMessagesSupported(BA.applicationContext);
    }

    /**
     * <p>Requests the pebble firmware version identifier for the watch that is currently
     * connected.</p>
     */
    public static PebbleKit.FirmwareVersionInfo getWatchFWVersion() {
        // Returns the raw PebbleKit object. Wrap it in PebbleFirmwareVersionInfo to read its
        // fields from B4A.
        return PebbleKit.getWatchFWVersion(BA.applicationContext);
    }

    /**
     * Launches an application from a given UUID on the Pebble device.
     *
     * @param appUuid A UUID of an installed application
     */

    public static void startAppOnPebble(String appUuid) {
        // As with the other string-UUID methods, a malformed appUuid throws
        // IllegalArgumentException from UUID.fromString before anything reaches the watch.
        PebbleKit.startAppOnPebble(BA.applicationContext, UUID.fromString(appUuid));
    }

    /**
     * Closes an application from a given UUID
     *
     *
     * @param appUuid A UUID of an installed application to close
     */
    public static void closeAppOnPebble(String appUuid) {
        PebbleKit.closeAppOnPebble(BA.applicationContext, UUID.fromString(appUuid));
    }

    /**
     * Sends a PebbleDictionary to the watchapp.
     *
     * @param appUuid        A UUID of an installed watchapp to send the message to.
     * @param data           A dictionary of data to send to the watchapp.
     */
    public static void sendDataToPebble(String appUuid, PebbleDictionary data)
                    throws IllegalArgumentException {
        // Takes the raw PebbleDictionary, not PebbleDictionaryWrapper.
        PebbleKit.sendDataToPebble(BA.applicationContext, UUID.fromString(appUuid), data);
    }

    /**
     * Send an ACK message to the watch for a given transaction ID.
     *
     * @param transactionId The transactionID to acknowledge.
     */
    public static void sendAckToPebble(int transactionId) {
        // transactionId is the one delivered with _receivedata.
        PebbleKit.sendAckToPebble(BA.applicationContext, transactionId);
    }

    /**
     * Send a NACK message to the watch for a given transaction ID.
     *
     * @param transactionId The transactionID to negatively acknowledge.
     */
    public static void sendNackToPebble(int transactionId) {
        PebbleKit.sendNackToPebble(BA.applicationContext, transactionId);
    }

    /**
     * <p>Requests the data logs generated on the Pebble by the given application.</p>
     *
     * @param appUuid A UUID of the application for the data
     */
    public static void requestDataLogsForApp(String appUuid) {
        PebbleKit.requestDataLogsForApp(BA.applicationContext, UUID.fromString(appUuid));
    }
}
