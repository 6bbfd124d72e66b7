package com.brivono.fs.trframework;

import android.content.Context;
import android.os.Build;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Internal class used to perform device scanning and perform auto-connect/auto-authentication logic.
 */
class TRDeviceScanner implements SessionObserver
{

	/**
	 * The broker session options for all sessions created to auto-connect or auto-authenticate.
	 */
	private DiscoveryConfig sessionOptions;

	/**
	 * The parent TRDiscoveryRequest used to start the current discovery session.
	 */
	private TRDiscoveryRequest discoveryRequest;

	/**
	 * The context used to perform scanning.
	 */
	private final Context context;
	/**
	 * The bluetooth scanner instance used to scan for peripherals.
	 */
	private final UUBluetoothScanner scanner;
	/**
	 * The timer ID for discovery timer callback. Updates the list of nearby peripherals at regular interval.
	 */
	private String discoveryUpdateTimerId = "TRDeviceScanner.DiscoveryUpdateTimerId";

	/**
	 * The timer ID for the scan restart timer. Scans are restarted at regular interval even if no device
	 * beacons are detected.
	 */
	private String scanRestartTimerId = "TRDeviceScanner.ScanRestartTimerId";
	/**
	 * Last time the nearby peripherals list was updated.
	 */
	private long lastUpdateTime;
	/**
	 * A map of nearby peripherals according to their serial numbers.
	 */
	private final LongSparseArray<TRDevice> devices = new LongSparseArray<>();
	/**
	 * Map of serial numbers found in DB and if they have auth cookies. Used to prevent re-lookups against DB.
	 */
	private final LongSparseArray<Boolean> authCookieCache = new LongSparseArray<>();

	/**
	 * Map of system auth cookies that indicates if the DB has cookie matching a device system.
	 * Used to prevent re-lookups against DB.
	 */
	private final LongSparseArray<Boolean> systemAuthCookieCache = new LongSparseArray<>();

	/**
	 * The frequency, in milliseconds, at which to call the discovery update timer callback.
	 */
	private long discoveryUpdateFrequency = 1000L;

	/**
	 * The number of milliseconds used to kick off scan restart timer.
	 */
	private long scanRestartTimeout = 500L;

	/**
	 * The number of seconds since last update before a peripheral is considered out of range.
	 */
	private float outOfRangeTimeout = 10f;

	/**
	 * The RSSI level below which a discovered peripheral is considered out of range.
	 */
	private int rssiOutOfRangeFilterLevel = -120;

	/**
	 * Epoch milliseconds. 0 means the event has not happened yet.
	 */
	private long lastDiscoveryUpdateTime = 0;
	private long lastScanStartTime = 0;
	private long lastBeaconTime = 0;

	/**
	 * True If we should only discover devices we hold permissions for
	 */
	private boolean filterByPermission;
	/**
	 * Serial numbers of devices that should not be auto-connected or auto-authenticated again.
	 */
	private final ArrayList<String> authenticatingSerials = new ArrayList<>();

	private static boolean loggingEnabled = false;

	/**
	 * Creates the TRDeviceScanner instance.
	 *
	 * @param context The context used to perform scanning and reconnections.
	 */
	TRDeviceScanner(Context context)
	{
		this.context = context;
		scanner = new UUBluetoothScanner(context);
	}

	/**
	 * Returns the instance of TRDiscoveryRequest used to start the current discovery session.
	 *
	 * @return The TRDiscoveryRequest used to start the current discovery session or null if there is no active session.
	 */
	TRDiscoveryRequest getDiscoveryRequest()
	{
		return discoveryRequest;
	}

	/* Discovery */

	/**
	 * Called as part of the TRDiscoveryRequest execute() method to start device discovery. This method
	 * initializes all settings and timers before actually starting the scan.
	 *
	 * @param discoveryRequest The discovery request to execute.
	 * @param sessionOptions   options to be used for auto-connect of auto-authenticate.
	 */
	void startDiscovery(TRDiscoveryRequest discoveryRequest, DiscoveryConfig sessionOptions)
	{
		// Sanity check
		if (!TRDatabase.getInstance().isReady())
		{
			// On these early returns, the current request, timers and device list are left
			// untouched, and the caller is told it may retry.
			notifyDiscoveryError(discoveryRequest, true,
					new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
			return;
		}

		// Verify bluetooth state.
		TRError err = TRError.fromBluetoothState(context);
		if (err != null)
		{
			notifyDiscoveryError(discoveryRequest, true, err);
			return;
		}

		// Only a different request is told it was cancelled. Calling again with the same request
		// restarts it without an error callback.
		if (this.discoveryRequest != null && this.discoveryRequest != discoveryRequest)
		{
			// Notify the request of the cancellation
			notifyDiscoveryError(this.discoveryRequest, true,
					new TRError(TRFrameworkError.TRFrameworkErrorDiscoveryCancelled));
		}

		// Save params
		this.discoveryRequest = discoveryRequest;
		this.sessionOptions = sessionOptions;

		// The request gives seconds, and the cast truncates to whole milliseconds. Example: 1.5 s
		// gives 1500 ms.
		discoveryUpdateFrequency = (long) (this.discoveryRequest.getDiscoveryUpdateFrequency() * 1000L);

		/*
		 * Get the timeout value and convert to millis
		 */
		scanRestartTimeout = (long) (this.discoveryRequest.getScanRestartWatchdogTimeout() * 1000L);
		outOfRangeTimeout = this.discoveryRequest.getOutOfRangeTimeout();
		rssiOutOfRangeFilterLevel = this.discoveryRequest.getRssiOutOfRangeFilterLevel();

		// Clear the device list so we can re-use this scanner.
		devices.clear();
		authCookieCache.clear();
		systemAuthCookieCache.clear();
		authenticatingSerials.clear();

		filterByPermission = this.discoveryRequest.getFilterByPermission();

		//Reset the discovery start time to now
		this.discoveryRequest.startTime = System.currentTimeMillis();

		scanner.setUseLollipopScanning(this.discoveryRequest.getUseLollipopScanningApi());
		logDebugFormatted("startDiscovery", String.format(Locale.US, "Scan Started, OutOfRangeTimeout: %f, UpdateFrequency: %f, RSSI Filter: %d, RSSI Avg Param: %f",
				discoveryRequest.getOutOfRangeTimeout(),
				discoveryRequest.getDiscoveryUpdateFrequency(),
				discoveryRequest.getRssiFilterLevel(),
				discoveryRequest.getRssiAverageParam()));

		// Order matters. Peripherals of active sessions are fed in first. The restart watchdog is
		// armed last, because kickScanRestartTimer needs discoveryRequest set.
		reconnectPeripherals();
		executeScan("startDiscovery");
		startDiscoveryUpdateTimer();
		notifyDiscoveryStarted(this.discoveryRequest);
		scheduleScanRestart();
	}

	private void reconnectPeripherals()  // feeds the peripherals of active sessions back into discovery
	{
		ArrayList<Connection> sessions = Connection.activeSessions();

		for (Connection session : sessions)
		{
			// Passing false keeps lastBeaconTime tied to real scanner beacons only.
			handlePeripheralFound(session.peripheral,false);
		}
	}

	/**
	 * Stops all scans and updates and perform cleanup on the discovery context. If this is called manually, the
	 * discovery ended delegate of the discovery request will be called.
	 */
	void stopDiscovery()
	{
		logDebugFormatted("stopDiscovery", "Stopping discovery");

		stopAllConnections();

		// Timers
		stopDiscoveryUpdateTimer();
		stopScanRestartTimer();

		// Now do the final state update and kill the peripheral list
		if (discoveryRequest != null)
		{
			discoveryRequest.durationMillis = System.currentTimeMillis() - discoveryRequest.startTime;
		}
		// The field is cleared before the ended callback, so timer ticks, restarts and RSSI poll
		// results that arrive later see null and bail out. The local keeps the request for the
		// callback.
		TRDiscoveryRequest request = discoveryRequest;
		discoveryRequest = null;

		scanner.stopScanning();

		notifyDiscoveryEnded(request);
	}

	private void stopAllConnections()
	{
		ArrayList<Connection> sessions = Connection.activeSessions();
		for (Connection session : sessions)
		{
			session.resumeSession();
		}
	}

	void pauseDiscovery()
	{
		logDebugFormatted("pauseDiscovery", "Pausing discovery");

		// Pausing keeps discoveryRequest and the device map, so resumeDiscovery can restart
		// scanning without a new request. Without an active request, neither pause nor resume does
		// anything.
		if (discoveryRequest != null)
		{
			stopAllConnections();

			// Timers
			stopDiscoveryUpdateTimer();
			stopScanRestartTimer();

			scanner.stopScanning();
			notifyDiscoveryPaused(discoveryRequest);
		}
	}

	void resumeDiscovery()
	{
		logDebugFormatted("resumeDiscovery", "Resuming discovery");

		if (discoveryRequest != null)
		{
			reconnectPeripherals();
			executeScan("resumeDiscovery");
			startDiscoveryUpdateTimer();
			notifyDiscoveryResumed(discoveryRequest);
			scheduleScanRestart();
		}
	}

	void clearDevices()
	{
		devices.clear();
		authCookieCache.clear();
		systemAuthCookieCache.clear();
		if (discoveryRequest != null)
		{
			notifyNearbyDeviceListChanged(discoveryRequest,null);
		}
	}

	void reloadCredentials()
	{
		try
		{
			// Sessions that are authenticating or authenticated are interrupted first, so none
			// continues with credentials that may have just been replaced.
			closeAllAuthenticatedSessions();
			if (discoveryRequest != null)
			{
				// The caches are cleared before the loop so hasAuthCookie and hasSystemAuthCookie
				// query the database again, not return stale results.
				authCookieCache.clear();
				systemAuthCookieCache.clear();

				scanner.clearIgnoredDevices();

				boolean updated = false;
				ArrayList<Long> toBeRemoved = new ArrayList<Long>();
				for (int i = 0; i < devices.size(); i++)
				{
					TRDevice device = devices.valueAt(i);
					if (device == null) continue;
					// A device missing either cookie is dropped here even when filterByPermission
					// is off.
					if (!hasAuthCookie(device.getSerialNumberAsLong()) ||
							!hasSystemAuthCookie(device.getBrokerSystemCode()))
					{
						toBeRemoved.add(device.getSerialNumberAsLong());
						if (device.getPeripheral() != null)
						{
							scanner.ignoreDevice(device.getPeripheral().getBluetoothDevice());
						}
						updated = true;
					}
				}
				// Removal happens after the index loop, because removing from the LongSparseArray
				// while walking it by index would skip entries.
				for (Long serial : toBeRemoved)
				{
					devices.remove(serial);
				}

				if (updated)
				{
					notifyNearbyDeviceListChanged(discoveryRequest, null);
				}
			}
		} catch (Exception ex)
		{
			logException("reloadCredentialsFromDb", ex);
		}
	}

	private void closeAllAuthenticatedSessions()
	{
		try
		{
			ArrayList<Connection> sessions = Connection.activeSessions();
			for (Connection session : sessions)
			{
				if (session.sessionState == ConnectionState.Authenticating ||
						session.sessionState == ConnectionState.Authenticated)
				{
					final TRDevice device = session.getDevice();
					if (device != null)
					{
						logDebugFormatted("closeAllAuthenticatedSessions", "Interrupting session %s - %s", device.getSerialNumber(), device.getDeviceName());
						session.interrupt(new Connection.InterruptCompleteDelegate()
						{
							@Override
							public void onInterruptComplete(Connection session)
							{
								logDebugFormatted("closeAllAuthenticatedSessions", "Session interrupt done for %s - %s", device.getSerialNumber(), device.getDeviceName());
								// The serial leaves the blocked list only after the interrupt
								// completes. From then on the device can be auto-connected or
								// auto-authenticated again.
								authenticatingSerials.remove(device.getSerialNumber());
							}
						});
					}
				}
			}
		} catch (Exception ex)
		{
			logException("closeAllAuthenticatedSessions", ex);
		}
	}

	void storeDevice(TRDevice device)
	{
		// Storing a device also unblocks its serial for auto-connect and auto-authentication.
		device.touch();
		devices.put(device.getSerialNumberAsLong(), device);
		authenticatingSerials.remove(device.getSerialNumber());
	}

	/** Private Discovery Helpers **/

	/**
	 * Returns true of we have auth cookie matching the specified serial number.
	 *
	 * @param serial Serial number as long.
	 * @return True or false.
	 */
	private boolean hasAuthCookie(long serial)
	{
		Boolean hasCookie = authCookieCache.get(serial);
		if (hasCookie == null)
		{
			// Both true and false are cached, so each serial hits the database once per session. A
			// null value means the serial has not been looked up yet.
			hasCookie = TRDatabase.getInstance().hasCookie(52, serial);
			authCookieCache.put(serial, hasCookie);
		}
		return hasCookie;
	}

	private boolean hasSystemAuthCookie(long productCode)
	{
		Boolean hasCookie = systemAuthCookieCache.get(productCode);
		if (hasCookie == null)
		{
			hasCookie = TRDatabase.getInstance().hasSystemAuthCookie(productCode);
			systemAuthCookieCache.put(productCode, hasCookie);
		}
		return hasCookie;
	}

	/**
	 * Handles a peripheral reported by the scanner, an active session or RSSI polling and updates the matching device.
	 */
	private void handlePeripheralFound(BrokerPeripheral peripheral, boolean brokerPeripheralFound)
	{
		// Remember when the last scanned beacon arrived
		if(brokerPeripheralFound){
			lastBeaconTime = System.currentTimeMillis();
		}

		logDebugFormatted("handlePeripheralFound", "Got beacon from: " + peripheral.getAddress() + ", " + peripheral.getName());

		boolean isBeaconComplete = peripheral.hasSerialAndProductCode();
		TRDevice device = devices.get(peripheral.getSerialNumber());
		// A partial beacon is accepted only for a device already in the map. For an unknown serial
		// it is dropped, but it still kicks the restart watchdog.
		if (device == null && !isBeaconComplete)
		{
			if (loggingEnabled)
			{
				logDebugFormatted("handlePeripheralFound", "Received a partial beacon for device " + peripheral.getAddress() + ", " + peripheral.getName());
			}
			scheduleScanRestart();
			return;
		}

		boolean isNew = device == null;
		if (device == null)
		{
			device = new TRDevice();
		}

		if (discoveryRequest == null)
			return;
		int rssiFilter = discoveryRequest.getRssiFilterLevel();

		/*
		 * If this is a new device, we must meet the RSSI criteria to continue
		 */
		if ( isNew && (peripheral.getRssi() < rssiFilter))
		{
			logDebugFormatted("handlePeripheralFound", "New beacon from device " + device.getSerialNumber() + " not above RSSI threshold, ignoring");
			return;
		}

		device.update(peripheral, null, discoveryRequest);
		// The device is stored only after passing the checks above, so a rejected first beacon
		// never enters the map.
		devices.put(device.getSerialNumberAsLong(), device);

		scheduleScanRestart();

		if (device.getDidEnterIntentRegion())
		{
			if (loggingEnabled)
			{
				logDebugFormatted("handlePeripheralFound", "Device " + device.getSerialNumber() + " entered intent region");
			}
			notifyDeviceEnteredIntentRegion(discoveryRequest, device);
		}

		if (device.getDidExitIntentRegion())
		{
			if (loggingEnabled)
			{
				logDebugFormatted("handlePeripheralFound", "Device " + device.getSerialNumber() + " left intent region");
			}
			notifyDeviceExitedIntentRegion(discoveryRequest, device);
		}
	}

	/**
	 * Notifies the delegate of the specified discovery request that a discovery session has started.
	 *
	 * @param request The discovery request to notify.
	 */
	private void notifyDiscoveryStarted(TRDiscoveryRequest request)
	{
		try
		{
			if (request != null)
			{
				TRDiscoveryRequest.TRDiscoveryDelegate delegate = request.getDelegate();
				if (delegate != null)
				{
					final TRDiscoveryRequest.TRDiscoveryDelegate finalDelegate = delegate;

					// Callback delegate
					DispatchUtil.dispatch(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								finalDelegate.discoveryStarted();
							} catch (Exception ex1)
							{
								logException("notifyDiscoveryStarted.run", ex1);
							}
						}

					});
				}
			}
		} catch (Exception ex)
		{
			logException("notifyDiscoveryStarted", ex);
		}
	}

	private void notifyDiscoveryPaused(TRDiscoveryRequest request)
	{
		try
		{
			if (request != null)
			{
				TRDiscoveryRequest.PauseDelegate delegate = request.getPauseDelegate();
				if (delegate != null)
				{
					final TRDiscoveryRequest.PauseDelegate finalDelegate = delegate;

					// Callback delegate
					DispatchUtil.dispatch(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								finalDelegate.onPaused();
							} catch (Exception ex1)
							{
								logException("notifyDiscoveryPaused.run", ex1);
							}
						}

					});
				}
			}
		} catch (Exception ex)
		{
			logException("notifyDiscoveryPaused", ex);
		}
	}

	private void notifyDiscoveryResumed(TRDiscoveryRequest request)
	{
		try
		{
			if (request != null)
			{
				TRDiscoveryRequest.ResumeDelegate delegate = request.getResumeDelegate();
				if (delegate != null)
				{
					final TRDiscoveryRequest.ResumeDelegate finalDelegate = delegate;

					// Callback delegate
					DispatchUtil.dispatch(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								finalDelegate.onResumed();
							} catch (Exception ex1)
							{
								logException("notifyDiscoveryResumed.run", ex1);
							}
						}

					});
				}
			}
		} catch (Exception ex)
		{
			logException("notifyDiscoveryResumed", ex);
		}
	}

	/**
	 * Notifies the delegate of the specified discovery request that a discovery session has ended.
	 *
	 * @param request The discovery request to notify.
	 */
	private void notifyDiscoveryEnded(TRDiscoveryRequest request)
	{
		try
		{
			if (request != null)
			{
				TRDiscoveryRequest.TRDiscoveryDelegate delegate = request.getDelegate();
				if (delegate != null)
				{
					final TRDiscoveryRequest.TRDiscoveryDelegate finalDelegate = delegate;

					// Callback delegate
					DispatchUtil.dispatch(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								finalDelegate.discoveryEnded();
							} catch (Exception ex1)
							{
								logException("notifyDiscoveryEnded.run", ex1);
							}
						}

					});
				}
			}
		} catch (Exception ex)
		{
			logException("notifyDiscoveryEnded", ex);
		}
	}

	/**
	 * Notifies the delegate of the specified discovery request that a discovery error has occurred.
	 *
	 * @param request     The discovery request to notify.
	 * @param shouldRetry True if the discovery request should retry.
	 * @param e           The discovery error.
	 */
	private void notifyDiscoveryError(TRDiscoveryRequest request, boolean shouldRetry, TRError e)
	{
		try
		{
			if (request != null)
			{
				TRDiscoveryRequest.TRDiscoveryDelegate delegate = request.getDelegate();
				if (delegate != null)
				{
					final TRDiscoveryRequest.TRDiscoveryDelegate finalDelegate = delegate;
					final boolean retry = shouldRetry;
					final TRError error = e;

					// Callback delegate
					DispatchUtil.dispatch(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								finalDelegate.discoveryError(retry, error);
							} catch (Exception ex1)
							{
								logException("notifyDiscoveryError.run", ex1);
							}
						}

					});
				}
			}
		} catch (Exception ex)
		{
			logException("notifyDiscoveryError", ex);
		}
	}

	/**
	 * Notifies the delegate of the specified discovery request that the list of nearby peripherals has changed.
	 *
	 * @param request The discovery request to notify.
	 * @param devices List of nearby devices.
	 */
	private void notifyNearbyDeviceListChanged(TRDiscoveryRequest request, ArrayList<TRDevice> devices)
	{
		try
		{
			if (request != null)
			{
				TRDiscoveryRequest.TRDiscoveryDelegate delegate = request.getDelegate();
				if (delegate != null)
				{
					// A null list, as from clearDevices, is sent as an empty list.
					if (devices == null)
					{
						devices = new ArrayList<TRDevice>();
					}
					// The list is sorted first, then expanded into one entry per cookie. The
					// delegate and quick logic see the expanded list.
					final ArrayList<TRDevice> finalDevices = sortDevices(request, devices);
					// Quick logic runs synchronously on the caller's thread, before the delegate
					// callback is posted.
					processQuickLogic(finalDevices);
					final TRDiscoveryRequest.TRDiscoveryDelegate finalDelegate = delegate;

					// Callback delegate
					DispatchUtil.dispatch(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								finalDelegate.nearbyDevicesChanged(finalDevices);
							} catch (Exception ex1)
							{
								logException("notifyNearbyDeviceListChanged.run", ex1);
							}
						}

					});
				}
			}
		} catch (Exception ex)
		{
			logException("notifyNearbyDeviceListChanged", ex);
		}
	}

	/**
	 * Checks if the specified device should be auto-connected or auto-authenticated and performs the logic.
	 *
	 * @param devices The list of devices to process.
	 */
	private void processQuickLogic(ArrayList<TRDevice> devices)
	{
		if (sessionOptions == null)
		{
			logDebugFormatted("processQuickLogic", "Broker session options are null, unable to perform quick connect or quick auth");
			return;
		}
		for (TRDevice device : devices)
		{
			// Check if we should perform authentication or connection
			if (shouldAuthenticate(device))
			{
				// Authentication takes precedence over connection. A null PIN only logs and skips
				// the device, with no fallback to connect.
				String pinCode = getPinCodeForAuth();
				if (pinCode != null)
				{
					Connection.requestAuthenticate(this, device, pinCode, sessionOptions.build());
				} else
				{
					logDebugFormatted("processQuickConnectLogic", "Null pin code, cannot authenticate with %s - %s", device.getSerialNumber(), device.getDeviceName());
				}
			} else if (shouldConnect(device))
			{
				Connection.requestConnection(this, device, sessionOptions.build());
			}
		}
	}

	private void notifyDeviceEnteredIntentRegion(TRDiscoveryRequest request, final TRDevice device)
	{
		try
		{
			if (request != null)
			{
				TRDiscoveryRequest.TRDeviceDelegate delegate = request.getDeviceEnteredIntentRegionDelegate();
				if (delegate != null)
				{
					final TRDiscoveryRequest.TRDeviceDelegate finalDelegate = delegate;

					// Callback delegate
					DispatchUtil.dispatch(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								finalDelegate.onComplete(device);
							} catch (Exception ex1)
							{
								logException("notifyDeviceEnteredIntentRegion.run", ex1);
							}
						}

					});
				}
			}
		} catch (Exception ex)
		{
			logException("notifyDeviceEnteredIntentRegion", ex);
		}
	}

	private void notifyDeviceExitedIntentRegion(TRDiscoveryRequest request, final TRDevice device)
	{
		try
		{
			if (request != null)
			{
				TRDiscoveryRequest.TRDeviceDelegate delegate = request.getDeviceExitedIntentRegionDelegate();
				if (delegate != null)
				{
					final TRDiscoveryRequest.TRDeviceDelegate finalDelegate = delegate;

					// Callback delegate
					DispatchUtil.dispatch(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								finalDelegate.onComplete(device);
							} catch (Exception ex1)
							{
								logException("deviceExitedIntentRegion.run", ex1);
							}
						}

					});
				}
			}
		} catch (Exception ex)
		{
			logException("deviceExitedIntentRegion", ex);
		}
	}

	/**
	 * Starts the discovery update timer.
	 */
	private void startDiscoveryUpdateTimer()
	{
		// Any timer under this id is stopped first, so a resume or a second startDiscovery runs a
		// single update timer.
		stopDiscoveryUpdateTimer();
		// Reset the last fire time
		lastDiscoveryUpdateTime = 0;
		UUTimer.TimerDelegate timerDelegate = new UUTimer.TimerDelegate()
		{
			@Override
			public void onTimer(UUTimer sender, Object userInfo)
			{
				handleDiscoveryUpdateTimer();
			}
		};

		new UUTimer(discoveryUpdateTimerId, discoveryUpdateFrequency, true, null, timerDelegate).start();
	}

	/**
	 * The discovery update timer's callback handler method. Called the notifyNearbyDeviceListChanged method
	 * to fire the appropriate delegate callback.
	 */
	private synchronized void handleDiscoveryUpdateTimer()
	{
		try
		{
			long timeSinceLastTick = System.currentTimeMillis() - lastDiscoveryUpdateTime;
			// Ticks arriving sooner than discoveryUpdateFrequency after lastDiscoveryUpdateTime
			// are dropped. startDiscoveryUpdateTimer resets that time to 0, so the first tick
			// always passes.
			if (timeSinceLastTick < discoveryUpdateFrequency)
			{
				logDebugFormatted(
						"handleDiscoveryUpdateTimer",
						"Discovery update timer is firing too often! Frequency is "
								+ discoveryUpdateFrequency
								+ ", and time since last fire was "
								+ timeSinceLastTick
				);
				return;
			}

			TRDiscoveryRequest request = discoveryRequest;

			if (request == null)
			{
				return;
			}

			logDebugFormatted("handleDiscoveryUpdateTimer", "Time: " + DateTimeUtil.formatLocalIso(System.currentTimeMillis()));

			// Verify bluetooth state
			TRError err = TRError.fromBluetoothState(context);
			// A Bluetooth failure reports a retryable error, then stops discovery, which also
			// sends the ended callback.
			if (err != null)
			{
				logDebugFormatted("handleDiscoveryUpdateTimer", "Bluetooth error, stopping scan");
				notifyDiscoveryError(request, true, err);
				stopDiscovery();
				return;
			}

			boolean changed = false;
			// Build the status log
			StringBuilder sb = new StringBuilder();
			sb.append("\n\n ***** Discovery Update Timer ***** ");
			sb.append(String.format(Locale.US, "\n Last Update: %s ", DateTimeUtil.formatLocalIso(lastUpdateTime)));

			// The result device list
			ArrayList<TRDevice> resultDevices = new ArrayList<TRDevice>();
			for (int i = 0; i < devices.size(); i++)
			{
				TRDevice device = devices.valueAt(i);

				// Determine the device status
				float secondsSinceLastUpdate = device.getSecondsSinceLastUpdate();
				UUPeripheral.ConnectionState connectionState = UUPeripheral.ConnectionState.Disconnected;
				if (device.getPeripheral() != null)
				{
					connectionState = device.getPeripheral().getConnectionState(context);
				}

				// Only a disconnected device can age out. Example: with outOfRangeTimeout 10 s, a
				// disconnected device last updated 12.5 s ago is left out, but a connected one is
				// kept.
				boolean outOfRangeTimeoutReached = (connectionState == UUPeripheral.ConnectionState.Disconnected) &&
						(secondsSinceLastUpdate > outOfRangeTimeout);
				// This uses the average RSSI, not the last sample. With the -120 default, a device
				// averaging -125 is left out even if it was seen just now.
				boolean belowRssiThreshold = (device.getAverageRssiOrMin() < rssiOutOfRangeFilterLevel);
				sb.append(String.format(
						Locale.US,
						"\n %s, rssi: %d, %s, timeSinceUpdate: %.2f, outOfRange: %d, rssiBelowThreshold: %d, DoorOpen: %d, DoorUnlocked: %d, PrivacyBolt: %d, RTC Reset Required: %d",
						device.getSerialNumber(),
						device.getAverageRssiOrMin(),
						connectionState.toString(),
						secondsSinceLastUpdate,
						outOfRangeTimeoutReached ? 1 : 0,
						belowRssiThreshold ? 1 : 0,
						device.isDoorOpen() ? 1 : 0,
						device.isDoorUnLocked() ? 1 : 0,
						device.isPrivacyDeadboltSet() ? 1 : 0,
						device.isRtcResetRequired() ? 1 : 0
				));

				// If the timeout has not been reached in either the out of range condition or the rssi theshold, we can
				// safely say this device is in range and can be added to the list
				if (!outOfRangeTimeoutReached && !belowRssiThreshold)
				{
					resultDevices.add(device);
				}

				// Check if this device has been updated since the last list update. We must refresh the list on the UI
				if (outOfRangeTimeoutReached || belowRssiThreshold || (device.getLastUpdatedOrZero() > lastUpdateTime))
				{
					changed = true;
				}
			}

			sb.append(String.format(Locale.US, "\n %sChanges since last update" ,(changed ? "" : "No ")));
			logDebugFormatted("handleDiscoveryUpdateTimer", "\n\n" + sb.toString() + "\n\n");

			// Only notify when something changed
			if (changed)
			{
				// This is stamped before notifying, so any device updated after this moment counts
				// as a change on the next tick.
				lastUpdateTime = System.currentTimeMillis();
				notifyNearbyDeviceListChanged(request, resultDevices);
			}

		}
		catch (Exception ex)
		{
			logException("handleDiscoveryUpdateTimer", ex);
		}
	}

	/**
	 * Stops the discovery update timer.
	 */
	private void stopDiscoveryUpdateTimer()
	{
		UUTimer.cancelActiveTimer(discoveryUpdateTimerId);
	}

	private void scheduleScanRestart()
	{
		kickScanRestartTimer(scanRestartTimeout);
	}

	/**
	 * Starts the scan restart timer. Each time this timer fires, the scan is stopped and restarted.
	 */
	private void kickScanRestartTimer(long timeout)
	{
		if(scanner.getUseLollipopScanning()){
			return;
		}
		if(discoveryRequest == null){
			logDebugFormatted("kickScanRestartTimer", "Scan has been stopped, do not kick scan timer.");
			return;
		}

		final long startTime = System.currentTimeMillis();
		final long startNano = System.nanoTime();

		final long delay = timeout;
		logDebugFormatted("kickScanRestartTimer", "Kicking scan restart timer to fire in: " + delay + " millis.");

		UUTimer.TimerDelegate timerDelegate = new UUTimer.TimerDelegate()
		{
			@Override
			public void onTimer(UUTimer sender, Object userInfo)
			{
				long duration = System.currentTimeMillis() - startTime;
				long deltaNano = System.nanoTime() - startNano;
				logDebugFormatted("kickScanRestartTimer.onTimer", "Timer fired in " + duration + " millis. Delta from desired fire time: " + (delay - duration) + " millis., nanoDiff: " + deltaNano);
				restartScan();
			}
		};

		// The fixed id lets stopScanRestartTimer cancel this timer by the same id.
		UUTimer.startTimer(scanRestartTimerId, delay, null, timerDelegate);
	}

	/**
	 * Stops the scan restart timer.
	 */
	private void stopScanRestartTimer()
	{
		UUTimer.cancelActiveTimer(scanRestartTimerId);
	}

	/**
	 * Restart current scan.
	 */
	private void restartScan()
	{
		try
		{
			TRDiscoveryRequest request = discoveryRequest;
			if (request == null)
			{
				logDebugFormatted("restartScan", "Scan has been stopped, do not restart it.");
				return;
			}

			scanner.stopScanning();

			// Verify bluetooth state
			TRError err = TRError.fromBluetoothState(context);
			if (err != null)
			{
				logDebugFormatted("restartScan", "Bluetooth error, stopping scan");
				notifyDiscoveryError(request, true, err);
				stopDiscovery();
				return;
			}

			// Only from Android N on, a restart within 6000 ms of the last scan start does not
			// start a new scan. It re-arms the restart timer with the rest of the delay instead,
			// so scan starts stay spaced out.
			if(isScanningTooOften()) {
				kickScanRestartTimer(getScanRestartDelay());
			}
			else {
				executeScan("restartScan");
			}
		} catch (Exception ex)
		{
			logException("restartScan", ex);
		}
	}

	private long getScanRestartDelay() {
		long timeSinceStartScan = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (lastScanStartTime != 0) {
				timeSinceStartScan = System.currentTimeMillis() - lastScanStartTime;
			}
		}
		// Before Android N, or before the first scan, timeSinceStartScan stays 0 and the delay is
		// the full scanRestartTimeout, or the 6000 ms window when that is longer. Example: a 500 ms
		// timeout with the scan started 200 ms ago gives 5800 ms, the rest of the window.
		return Math.max(scanRestartTimeout, 6000L) - timeSinceStartScan;
	}

	private boolean isScanningTooOften() {
		boolean tooOften = false;
		long timeSinceLastStartScan = 0;
		long timeSinceLastBeacon = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Detect scanning too often
			if (lastScanStartTime != 0) {
				timeSinceLastStartScan = System.currentTimeMillis() - lastScanStartTime;
				// The 6000 ms window is measured from lastScanStartTime, which executeScan sets on
				// every start, whatever the reason for that start.
				if (timeSinceLastStartScan < 6000) {
					logDebugFormatted("executeScan", " ****** WARNING! We might be scanning too often!!! ****** ");
					tooOften = true;
				}
			}
			if(lastBeaconTime != 0){
				timeSinceLastBeacon = System.currentTimeMillis() - lastBeaconTime;
			}
		}
		logDebugFormatted("isScanningTooOften", tooOften+", timeSinceLastStartScan: "+timeSinceLastStartScan+", timeSinceLastBeacon: "+timeSinceLastBeacon);
		return tooOften;
	}


	/**
	 * Starts a new scan with the RSSI and auth cookie filters.
	 */
	private void executeScan(String reason)
	{
		ArrayList<UUPeripheralFilter> scanFilters = new ArrayList<>();
		// Filters are checked in this order: RSSI first, then auth cookie.
		scanFilters.add(new RssiFilter(discoveryRequest));
		scanFilters.add(new AuthCookieFilter());
		lastScanStartTime = System.currentTimeMillis();

		logDebugFormatted("executeScan", "Start Scanning Now from: " + reason);

		scanner.startScanning(new BrokerPeripheralFactory(), null, scanFilters,
				new UUBluetoothScanner.Listener()
				{
					@Override
					public void onPeripheralFound(UUBluetoothScanner sender,
					                              UUPeripheral peripheral)
					{
						// Scanner results pass true, the only source that updates lastBeaconTime.
						handlePeripheralFound((BrokerPeripheral) peripheral,true);
					}
				});
	}

	private ArrayList<TRDevice> sortDevices(TRDiscoveryRequest request, ArrayList<TRDevice> devices)
	{
		// Collections.sort reorders the caller's list in place.
		Collections.sort(devices, TRDevice.getRssiComparator(false));
		return buildDeviceList(request, devices);
	}

	private ArrayList<TRDevice> buildDeviceList(TRDiscoveryRequest request, ArrayList<TRDevice> devices)
	{
		ArrayList<TRDevice> resultDevices = new ArrayList<TRDevice>();
		for (TRDevice device : devices)
		{
			ArrayList<CookieEntry> cookies = TRDatabase.getInstance().getCookiesBySerial(device.getSerialNumberAsLong());
			// A device with no cookies is kept only when filtering by permission is off.
			if (cookies == null || cookies.size() <= 0)
			{
				if(!request.getFilterByPermission()) {
					resultDevices.add(device);
				}
				continue;
			}
			// Each cookie gives a new TRDevice entry. Example: a serial with 3 cookies appears 3
			// times. The database is read per device on every notification.
			for(CookieEntry cookie: cookies){
				TRDevice copiedDevice = new TRDevice();
				copiedDevice.update(device.getPeripheral(), cookie, request);
				copiedDevice.copyFrom(device);
				resultDevices.add(copiedDevice);
			}
		}
		return resultDevices;
	}

	private boolean shouldAuthenticate(TRDevice device)
	{
		// Blocked serials are skipped. Without a delegate, the answer is false.
		if (discoveryRequest != null && !authenticatingSerials.contains(device.getSerialNumber()))
		{
			TRDiscoveryRequest.TRShouldAuthenticateDelegate delegate = discoveryRequest.getDeviceShouldAuthenticateDelegate();
			if (delegate != null)
			{
				return delegate.shouldAuthenticateDevice(discoveryRequest, device);
			}
		}
		return false;
	}

	private String getPinCodeForAuth()
	{
		return discoveryRequest != null ? discoveryRequest.getPinCodeForAuthentication() : null;
	}

	private boolean shouldConnect(TRDevice device)
	{
		if (discoveryRequest != null && !authenticatingSerials.contains(device.getSerialNumber()))
		{
			TRDiscoveryRequest.TRShouldConnectDelegate delegate = discoveryRequest.getDeviceShouldConnectDelegate();
			if (delegate != null)
			{
				return delegate.shouldConnectDevice(discoveryRequest, device);
			}
		}
		return false;
	}

	public void onSessionReady(final Connection session)
	{
		// The poll interval is the same millisecond value as the discovery update frequency.
		session.pollRssi(context, discoveryUpdateFrequency, new PeripheralListener()
		{
			@Override
			public void onPeripheralEvent(UUPeripheral peripheral)
			{
				// A poll result that arrives after discovery ended resumes the session and is
				// dropped.
				if (discoveryRequest == null)
				{
					logDebugFormatted("rssiPolling.tick", "No active discovery, ignore RSSI poll result");
					session.resumeSession();
					return;
				}
				handlePeripheralFound((BrokerPeripheral) peripheral,false);
			}
		});
	}

	public void onSessionEnded(Connection session, TrSession summary)
	{
		// Resume normal discovery scanning if we were quick connecting
		session.resumeSession();

		// Add device to the authenticating device list so we don't continue to try and qc and cc with it.
		TRError error = TRError.fromSession(summary);
		// A null error adds nothing. Connection, disconnect and communication failures stay
		// retryable. Any other error blocks the serial until storeDevice, an interrupt or a new
		// startDiscovery clears it.
		if (error != null)
		{
			switch (error.getErrorCode())
			{
				// Do not want to add the device for these errors
				case TRFrameworkErrorDeviceConnectionFailure:
				case TRFrameworkErrorBTLEDisconnected:
				case TRFrameworkErrorDeviceCommunicationFailure:
					break;

				default:
					if (session.getDevice() != null)
						authenticatingSerials.add(session.getDevice().getSerialNumber());
					break;
			}
		}
	}

	/**
	 * Scan filter that only discovers peripherals whose RSSI is above the request's RSSI filter level.
	 */
	private class RssiFilter implements UUPeripheralFilter
	{

		/**
		 * The RSSI level above which we discover.
		 */
		private int rssiLevel;

		RssiFilter(TRDiscoveryRequest request)
		{
			// The level is captured once per scan, so changing the request later has no effect
			// until executeScan runs again.
			this.rssiLevel = request.getRssiFilterLevel();
		}

		/**
		 * Returns Discover if the peripheral's RSSI is above the RSSI level.
		 */
		@Override
		public Result shouldDiscoverPeripheral(UUPeripheral peripheral)
		{
			// The comparison is strict. A peripheral exactly at the level is ignored here, while
			// handlePeripheralFound's check (getRssi() < filter) lets it through.
			if (peripheral.getRssi() > rssiLevel)
			{
				return Result.Discover;
			}
			return Result.IgnoreOnce;
		}

	}

	private class AuthCookieFilter implements UUPeripheralFilter {
		@Override
		public Result shouldDiscoverPeripheral(UUPeripheral peripheral)
		{
			// Only BrokerPeripheral instances can carry serial and product codes, so any other
			// type is ignored for good.
			if (!(peripheral instanceof BrokerPeripheral)) {
				return UUPeripheralFilter.Result.IgnoreForever;
			}

			BrokerPeripheral brokerPeripheral = (BrokerPeripheral) peripheral;
			// The lookup runs even when filterByPermission is off, so the cookie cache is filled
			// for reloadCredentials.
			boolean hasAuthCookie = hasAuthCookie(brokerPeripheral.getSerialNumber());

			/*
			 * When filterByPermission is enabled, we must have auth cookies to discover
			 */
			if (filterByPermission) {
				if (!hasAuthCookie) {
					if (loggingEnabled) {
						logDebugFormatted("handlePeripheralFound", "Found no auth cookie for device " + peripheral.getAddress() + ", " + peripheral.getName());
					}
					return Result.IgnoreForever;
				}
				if (!hasSystemAuthCookie(brokerPeripheral.getProductCode())) {
					if (loggingEnabled) {
						logDebugFormatted("handlePeripheralFound", "Found no system auth cookie for device " + peripheral.getAddress() + ", " + peripheral.getName());
					}
					return Result.IgnoreForever;
				}
			}

			return Result.Discover;
		}
	}

	private static void logDebugFormatted(String methodName, String msg, Object... params)
	{
		if (loggingEnabled)
		{
			if (params != null)
			{
				// With no extra arguments, params is an empty array, not null, so msg always goes
				// through String.format. A literal % must be written as %%.
				Logger.debug(TRDeviceScanner.class, methodName, String.format(Locale.US, msg, params));
			} else
			{
				Logger.debug(TRDeviceScanner.class, methodName, msg);
			}
		}

	}

	private static void logException(String methodName, Exception ex)
	{
		if (loggingEnabled)
		{
			Logger.log(TRDeviceScanner.class, methodName, ex);
		}
	}
}
