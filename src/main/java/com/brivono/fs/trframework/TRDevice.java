/*
 * Merges what is known about one discovered device: a broker peripheral (radio reading, serial,
 * product code, battery and door flags) and a permission (names, access dates, location, metadata
 * and an auth cookie). Each update() copies fields from whichever of the two is present, then
 * smooths RSSI with a moving average and tracks whether the device has stayed close enough, long
 * enough, to be in the intent region. Connection state and last-action metrics are not stored but
 * read live from the Connection found for the peripheral and from the attached TrSession.
 * Parcelling writes the device as one JSON string and rebuilds it through loadFromJson, and static
 * comparators sort device lists.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The TRDevice class contains information about a discovered device. A device
 * represents a union of a broker peripheral and a permission.
 */
@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public final class TRDevice implements Parcelable
{

    /**
     * List of device connection states. The current state for a device can be
     * determined by calling getConnectionState() on a TRDevice.
     * @see TRDevice#getConnectionState()
     */
    public enum TRDeviceConnectionState {
        /**
         * The device is not connected.
         */
        Disconnected,

        /**
         * The discovered device is connecting to the application.
         */
        Connecting,

        /**
         * The discovered device is connected to the application.
         */
        Connected,

        /**
         * The application is authenticating with the device.
         */
        Authenticating,

        /**
         * The application has been successfully authenticated with the device.
         */
        Authenticated,

        /**
         * A connection for another permission is authenticating with the device.
         */
        AuthenticatingOther,

        /**
         * A connection for another permission has been authenticated with the device.
         */
        AuthenticatedOther,

        /**
         * The discovered device is in the process of disconnecting from the application.
         */
        Disconnecting
    }

    // Decimal text of the serial number; getSerialNumberAsLong and the serial comparator parse it
    // back into a number.
    private String serialNumber;
    private String deviceName;
    private String deviceDescription;
    private Integer lastRssiValue;
    // Null until the first update; after that it holds the smoothed value computed by
    // updateAverageRssi.
    private Integer averageRssiValue;
    private String accessCategory;
    private String accessCategoryDescription;
    private Long accessStartDate;
    private Long accessEndDate;
    private String ownerName;
    // Set once, on the first update that has a request, and left alone by later updates, by
    // copyFrom and by loadFromJson.
    private Long discoveryStartTime;
    private Long lastUpdated;
    // The difference between the first sighting time and request.startTime.
    private Long firstDiscoveryTime;
    private Long permissionId;
    private String permissionName;
    private String permissionDescription;
    private String cardCategoryName;
    private String cardCategoryDescription;
    private String setId;
    private Double latitude;
    private Double longitude;
    // Primitive, so it is zero until a peripheral reporting both serial and product code is seen;
    // later updates without one keep the earlier value.
    private long brokerSystemCode;


    // Final and shared: update and loadFromJson clear and refill this same map, and getMetaData
    // hands it out directly, so callers see later refills and their own edits change the device.
    private final HashMap<String, String> metaData = new HashMap<>();


    // Set to true by the no-argument constructor; a parcelled device takes the value stored in its
    // JSON instead.
    private Boolean isNew;
    // True only once the average RSSI has stayed at or above the threshold for longer than the
    // time threshold; see updateIntentRegion.
    private boolean isWithinIntentRegion;
    // Time the current run at or above the RSSI threshold began; null whenever the average is
    // below the threshold or tracking is off.
    private Long intentRegionEnterTime;
    // These two edge flags are true only on the single update where the region state flipped.
    private boolean didEnterIntentRegion;
    private boolean didExitIntentRegion;

    // Either may be null: a device can be seen by radio with no permission, or known by permission
    // with no peripheral in range.
    private BrokerPeripheral peripheral;
    private CookieEntry permission;
    // Package-visible so the framework can read it; setSession assigns it, and the timing and
    // metric getters return null while it is null.
    TrSession session;

    // Used for devices created by the framework; devices restored from a parcel skip this
    // constructor, so their isNew comes from JSON.
    protected TRDevice()
    {
        isNew = true;
    }

    // Constructor used by Parcelable to recreate device.
    @SuppressWarnings("unused")
    private TRDevice(Parcel in)
    {
        // The parcel holds exactly one string, written by writeToParcel; loadFromJson receives a
        // null context.
        JSONObject json = JsonUtil.parse(in.readString());
        loadFromJson(null, json);
    }

    // Permission fields are only overwritten when a permission is given, so an update without one
    // keeps the earlier names and dates; metadata, RSSI and the linked objects are always
    // replaced.
    protected void update(BrokerPeripheral peripheral,
                          CookieEntry permission,
                          TRDiscoveryRequest request)
    {
        this.peripheral = peripheral;
        this.permission = permission;

        // Cleared first so keys from an earlier permission never survive an update with a
        // different or missing permission.
        metaData.clear();

        // Start with min RSSI value in case update being called without peripheral
        lastRssiValue = -127;

        // Without a peripheral the reading stays at -127, which pulls the average down toward out
        // of range.
        if (peripheral != null)
        {
            lastRssiValue = peripheral.getRssi();
            serialNumber = String.valueOf(peripheral.getSerialNumber());
        }

        if (permission != null)
        {
            // Runs after the peripheral branch, so when both are present the permission's serial
            // number wins.
            serialNumber = String.valueOf(permission.getSerialNumber());
            deviceName = permission.getDeviceName();
            deviceDescription = permission.getDeviceDescription();
            accessCategory = permission.getAccessCategory();
            accessCategoryDescription = permission.getAccessCategoryDescription();
            ownerName = permission.getOwnerName();
            permissionId = permission.getPermissionId();
            permissionName = permission.getPermissionName();
            permissionDescription = permission.getPermissionDescription();
            accessStartDate = permission.getAccessStartDate();
            accessEndDate = permission.getAccessEndDate();
            cardCategoryName = permission.getCardCategoryName();
            cardCategoryDescription = permission.getCardCategoryDescription();
            setId = permission.getSetId();

            latitude = permission.getLatitude();
            longitude = permission.getLongitude();

            // Only the current permission's entries end up in the map, because it was cleared
            // above.
            metaData.putAll(permission.getMetaData());
        }

        if (peripheral != null && peripheral.hasSerialAndProductCode())
        {
            brokerSystemCode = peripheral.getProductCode();
        }

        // Always runs, so even a permission-only update moves the average, using the -127 floor.
        updateAverageRssi(lastRssiValue, request);
    }

    // Exponential moving average, where alpha weights the previous average and 1 - alpha weights
    // the new reading. Example with alpha 0.75, previous average -70 and new reading -60: 0.75 *
    // -70 + 0.25 * -60 = -67.5, stored as -67. Without a request alpha stays 0, so the average
    // simply becomes the new reading, and both thresholds stay 0, which turns intent tracking off.
    private void updateAverageRssi(int rssiValue, TRDiscoveryRequest request)
    {
        float alpha = 0;
        float rssiThreshold = 0;
        float timeThreshold = 0;
        if (request != null)
        {
            alpha = request.getRssiAverageParam();
            rssiThreshold = request.getIntentToOpenRssi();
            timeThreshold = request.getIntentToOpenTime();
        }

        // An RSSI of 127 is not a valid reading, so it is replaced by the min RSSI value
        int newRssi = (rssiValue == 127) ? -127 : rssiValue;
        // The first reading seeds the average with itself, so it cannot be pulled toward a value
        // that does not exist.
        int lastRssi = (averageRssiValue != null) ? averageRssiValue : newRssi;
        // Written as negated comparisons so NaN fails too; NaN or any value outside 0 to 1, such
        // as 1.5, falls back to an even 0.5 blend.
        if (!(alpha >= 0) || !(alpha <= 1))
        {
            alpha = 0.5f;
        }
        // The int cast truncates toward zero, so negative averages round up, as -67.5 becomes -67.
        averageRssiValue = (int) (alpha * lastRssi + (1 - alpha) * newRssi);

        lastUpdated = System.currentTimeMillis();

        // Needs a request because firstDiscoveryTime is measured from request.startTime.
        if (discoveryStartTime == null && request != null)
        {
            discoveryStartTime = lastUpdated;
            firstDiscoveryTime = discoveryStartTime - request.startTime;
        }

        // Runs after the average is stored, so the region check uses the fresh value.
        updateIntentRegion(rssiThreshold, timeThreshold);
    }

    //  A device is in the Intent Region once its average RSSI has stayed at or
    //  above the RSSI threshold for longer than the time threshold.
    private void updateIntentRegion(float rssiThreshold, float timeThreshold)
    {
        // Kept so the enter and exit edge flags can be derived at the end.
        boolean wasIntent = isWithinIntentRegion;

        // A zero in either threshold turns tracking off and resets any run in progress.
        if ((rssiThreshold == 0 || timeThreshold == 0))
        {
            intentRegionEnterTime = null;
            isWithinIntentRegion = false;
        }
        else if (averageRssiValue >= rssiThreshold)
        {
            // The run starts at the first qualifying update and is only restarted once the average
            // drops below the threshold.
            if (intentRegionEnterTime == null)
            {
                intentRegionEnterTime = System.currentTimeMillis();
            }

            // Elapsed time is in milliseconds and the comparison is strict. Example with a 2000
            // threshold: 2000 ms after entry the device is still outside, and at 2001 ms it is
            // inside.
            if (getTimeInIntentRegion() > timeThreshold)
            {
                isWithinIntentRegion = true;
            }
            else
            {
                isWithinIntentRegion = false;
            }
        }
        else
        {
            intentRegionEnterTime = null;
            isWithinIntentRegion = false;
        }
        // At most one flag is true, and only for the update that changed the state; the next
        // update clears it.
        didExitIntentRegion = wasIntent && !isWithinIntentRegion;
        didEnterIntentRegion = !wasIntent && isWithinIntentRegion;
    }

    // Carries the smoothing and region state of an earlier instance into this one, so the average
    // and the region timer continue instead of restarting. The edge flags, discovery times,
    // session and linked objects are not copied.
    void copyFrom(TRDevice device)
    {
        this.isWithinIntentRegion = device.isWithinIntentRegion;
        this.intentRegionEnterTime = device.intentRegionEnterTime;
        this.averageRssiValue = device.averageRssiValue;
        this.lastRssiValue = device.lastRssiValue;
        this.lastUpdated = device.lastUpdated;
    }

    // Requires intentRegionEnterTime to be non-null; the only caller sets it just before the call.
    private long getTimeInIntentRegion()
    {
        return (System.currentTimeMillis() - intentRegionEnterTime);
    }

    // Also refreshes lastUpdated, so attaching a session counts as activity for age-based sorting
    // and staleness checks.
    final void setSession(TrSession session)
    {
        this.session = session;
        this.lastUpdated = System.currentTimeMillis();
    }

    @Override
    public String toString()
    {
        // Any exception from formatting falls back to the default Object string rather than
        // propagating out of toString.
        try
        {
            String DEVICE_FORMAT_STR =
                    "SerialNumber: %s, Name: %s, Desc: %s, AccessCategory: %s, AccessCategoryDesc: %s, Owner: %s, "
                            +
                            "PermissionId: %d, PermissionName: %s, PermissionDesc: %s, " +
                            "CardCategoryName: %s, CardCategoryDescription: %s";
            return String.format(Locale.US, DEVICE_FORMAT_STR,
                    serialNumber,
                    deviceName,
                    deviceDescription,
                    accessCategory,
                    accessCategoryDescription,
                    ownerName,
                    permissionId,
                    permissionName,
                    permissionDescription,
                    cardCategoryName,
                    cardCategoryDescription);
        }
        catch (Exception ignored)
        {
        }

        return super.toString();
    }

    /**
     * The unique device ID associated with the discovered device.
     */
    public final String getSerialNumber() { return serialNumber; }

    // Long.valueOf throws NumberFormatException when serialNumber is null or not a decimal number.
    public final Long getSerialNumberAsLong() { return Long.valueOf(serialNumber); }

    /**
     * Returns a short name assigned to the device.
     */
    public final String getDeviceName() { return deviceName; }

    public final String getDeviceDescription() { return deviceDescription; }

    /**
     * The most recent RSSI value (dBm) of the device.
     */
    public final Integer getLastRssiValue() { return lastRssiValue; }

    /**
     * The RSSI value (dBm) of the device averaged over time.
     */
    public final Integer getAverageRssiValue() { return averageRssiValue; }

    /**
     * The access category associated with the discovered device.
     */
    public final String getAccessCategory() { return accessCategory; }

    /**
     * The description of the access category associated with the discovered device.
     */
    public final String getAccessCategoryDescription() { return accessCategoryDescription; }

    /**
     * The start date associated with the discovered device.
     */
    public final Long getAccessStartDate() { return accessStartDate; }

    /**
     * The end date associated with the discovered device.
     */
    public final Long getAccessEndDate() { return accessEndDate; }

    /**
     * The name of the device owner.
     * @see TROwner
     */
    public final String getOwnerName() { return ownerName; }

    /**
     * The last time the device was updated.
     */
    public final Long getLastUpdated() { return lastUpdated; }

    /**
     * The unique ID associated with the permission on the device, if one exists.
     */
    public final Long getPermissionId() { return permissionId; }

    /**
     * The name of the permission associated with the discovered device, if one exists.
     */
    public final String getPermissionName() { return permissionName; }

    /**
     * The description of the permission associated with the discovered device, if one exists.
     */
    public final String getPermissionDescription() { return permissionDescription; }

    /**
     * The name of the card category associated with the discovered device.
     */
    public final String getCardCategoryName() { return cardCategoryName; }

    /**
     * The description of the card category associated with the discovered device.
     */
    public final String getCardCategoryDescription() { return cardCategoryDescription; }

    /**
     * The set ID associated with the device.
     */
    public final String getSetId() { return setId; }

    /**
     * The latitude associated with the device, if it exists.
     */
    public final Double getLatitude() { return latitude; }

    /**
     * The longitude associated with the device, if it exists.
     */
    public final Double getLongitude() { return longitude; }

    /**
     * A flag indicating if the device is new.
     */
    public final Boolean isNew() { return isNew; }

    // The enter and exit flags describe only the most recent update, not the history of the
    // device.
    public final boolean getIsWithinIntentRegion() { return isWithinIntentRegion; }
    public final boolean getDidEnterIntentRegion() { return didEnterIntentRegion; }
    public final boolean getDidExitIntentRegion() { return didExitIntentRegion; }

    // Refreshes the timestamp without touching RSSI or region state.
    void touch()
    {
        lastUpdated = System.currentTimeMillis();
    }

    // Null until an update with a request has been seen.
    public final Long getFirstDiscoveryTime()
    {
        return firstDiscoveryTime;
    }

    // Returns the live internal map, not a copy.
    public final HashMap<String, String> getMetaData()
    {
        return metaData;
    }

    // A missing key gives an empty string, while a key stored with a null value still returns
    // null.
    public final String getMetaDataField(String fieldName)
    {
        return metaData.containsKey(fieldName) ? metaData.get(fieldName) : "";
    }

    /**
     * Get the number of milliseconds since this device was last updated.
     *
     * @return The number of milliseconds since this device was last updated.
     */
    public final Long getTimeSinceLastUpdate()
    {
        // Null until an update, setSession, touch or a restored lastUpdated has supplied a time.
        if (lastUpdated != null)
        {
            return System.currentTimeMillis() - lastUpdated;
        }
        else
        {
            return null;
        }
    }

    // Compares the auth cookie bytes of the device the connection currently holds with this
    // device's cookie. Arrays.equals treats two nulls as equal, so a device without a permission
    // matches a connection whose device has no permission, or a missing connection.
    private boolean matchesConnection(Connection connection)
    {
        byte[] connectedAuthCookie = null;
        TRDevice connectedDevice;
        if (connection != null && ((connectedDevice = connection.getDevice()) != null) && connectedDevice.getPermission() != null)
        {
            connectedAuthCookie = connectedDevice.getPermission().getData();
        }
        byte[] discoveredAuthCookie = (this.permission != null) ? this
                .permission.getData() : null;
        return Arrays.equals(connectedAuthCookie, discoveredAuthCookie);
    }

    // The connection is looked up by peripheral, so two devices sharing one broker see the same
    // connection. When it is authenticating or authenticated under a different cookie, this device
    // reports the Other variants instead.
    public final TRDeviceConnectionState getConnectionState()
    {
        ConnectionState connState = ConnectionState.Disconnected;
        Connection conn = Connection.sessionFor(this.peripheral);
        if (conn != null)
        {
            connState = conn.sessionState;
        }

        // A mismatch matters only for the two authentication states; in any other state the
        // mapping below is used.
        if (!matchesConnection(conn))
        {
            if (connState == ConnectionState.Authenticating)
            {
                return TRDeviceConnectionState.AuthenticatingOther;
            }
            else if (connState == ConnectionState.Authenticated)
            {
                return TRDeviceConnectionState.AuthenticatedOther;
            }
        }

        // Several internal setup and teardown steps collapse into one public state; every state
        // not listed, including Disconnected, maps to Disconnected.
        switch (connState)
        {
            case Connecting:
            case ServiceDiscovery:
            case CharNotificationSetup:
            case WaitForRestart:
                return TRDeviceConnectionState.Connecting;
            case Connected:
                return TRDeviceConnectionState.Connected;
            case Authenticating:
                return TRDeviceConnectionState.Authenticating;
            case Authenticated:
                return TRDeviceConnectionState.Authenticated;
            case ClosingConnection:
            case CharNotificationTeardown:
            case Disconnecting:
                return TRDeviceConnectionState.Disconnecting;
            default:
                return TRDeviceConnectionState.Disconnected;
        }
    }

    // This and the next three getters expose timing fields of the attached session as they are, or
    // null when there is no session.
    public final Long getBrokerTime()
    {
        return (session != null) ? session.brokerTime : null;
    }

    public final Long getKeyTime()
    {
        return (session != null) ? session.phoneTime : null;
    }

    public final Long getHostTime()
    {
        return (session != null) ? session.brokerReferenceTime : null;
    }

    public final Double getBrokerTimeAdjustment()
    {
        return (session != null) ? session.brokerTimeAdjustment : null;
    }

    /**
     * Returns the duration of the last action, or null if there is no session.
     */
    public final Long getLastActionDuration()
    {
        return (session != null) ? session.metrics.actionTimer.getElapsed() : null;
    }

    // Each metric getter reads from the session's current metrics, so the values change once a new
    // action starts on that session.
    public final Long getLastActionActiveDuration()
    {
        return (session != null) ? session.metrics.getActiveDuration() : null;
    }

    public final Long getLastActionConnectDuration()
    {
        return (session != null) ? session.metrics.getConnectDuration() : null;
    }

    public final Long getLastActionCommDuration()
    {
        return (session != null) ? session.metrics.getCommDuration() : null;
    }

    public final Long getLastActionUserIntentDuration()
    {
        return (session != null) ? session.metrics.userIntentTimer.getElapsed() : null;
    }

    /**
     * Returns the number of retries required to connect, or null if there is no session.
     */
    public final Integer getConnectRetries()
    {
        return (session != null) ? session.metrics.getConnectRetries() : null;
    }

    // The packet counters come straight from the session metrics and are null without a session.
    public final Integer getTxTotalPackets()
    {
        return (session != null) ? session.metrics.txTotalPackets : null;
    }

    public final Integer getTxRetryPackets()
    {
        return (session != null) ? session.metrics.txRetryPackets : null;
    }

    public final Integer getRxTotalPackets()
    {
        return (session != null) ? session.metrics.rxTotalPackets : null;
    }

    public final Integer getTxMissedPacketRequestCount()
    {
        return (session != null) ? session.metrics.txMissedPacketRequestCount : null;
    }

    public final Integer getRxMissedPacketRequestCount()
    {
        return (session != null) ? session.metrics.rxMissedPacketRequestCount : null;
    }

    /**
     * Whether the broker peripheral needed to connect to the device is known.
     */
    public final boolean canConnect()
    {
        return this.peripheral != null;
    }

    // A device restored from a parcel with a stored auth cookie also counts as having a
    // permission.
    public final boolean hasPermission()
    {
        return this.permission != null;
    }

    // Null without a peripheral; the battery comparator treats that as the lowest level.
    public final Integer getBrokerBatteryLevel()
    {
        return (this.peripheral != null) ? this.peripheral.getBatteryLevel() : null;
    }

    // These status flags are false when there is no peripheral, so false can also mean unknown.
    public final boolean isDoorUnLocked()
    {
        return (this.peripheral != null) && this.peripheral.isDoorUnlocked();
    }

    public final boolean isDoorOpen()
    {
        return (this.peripheral != null) && this.peripheral.isDoorOpen();
    }

    public final boolean isPrivacyDeadboltSet()
    {
        return (this.peripheral != null) && this.peripheral.isPrivacyDeadboltSet();
    }

    public final boolean isRtcResetRequired()
    {
        return (this.peripheral != null) && this.peripheral.isRtcResetRequired();
    }

    // Zero if no peripheral with both serial and product code has been seen.
    final long getBrokerSystemCode()
    {
        return brokerSystemCode;
    }

    // Looks the owner up by name in the database singleton on every call; nothing is cached here.
    public final TROwner getOwner()
    {
        return TRDatabase.getInstance().getOwnerByName(ownerName);
    }

    // Empty string when there is no session, request or initial state; otherwise the text form of
    // the state the session was in when the action was requested.
    public String sessionStateOnIntent() {

        String sessionStateOnIntentStr = "";
        if ( session != null && session.request != null && session.request.initialState != null)
            sessionStateOnIntentStr = String.valueOf(ConnectionState.fromValue(session.request.initialState));

        return sessionStateOnIntentStr;
    }

    BrokerPeripheral getPeripheral()
    {
        return this.peripheral;
    }

    final CookieEntry getPermission()
    {
        return this.permission;
    }

    // Converts to seconds, so 1500 ms becomes 1.5; a device with no timestamp reports 0, which
    // makes it look fresh.
    final float getSecondsSinceLastUpdate()
    {
        Long msecsSinceLastUpdate = getTimeSinceLastUpdate();

        if (msecsSinceLastUpdate != null)
        {
            return msecsSinceLastUpdate / 1000f;
        }

        return 0;
    }

    // Zero stands in for a missing timestamp, so a never-updated device sorts as the oldest.
    final long getLastUpdatedOrZero()
    {
        Long lastUpdated = getLastUpdated();
        if (lastUpdated != null)
        {
            return lastUpdated;
        }
        else
        {
            return 0;
        }
    }

    // Integer.MIN_VALUE stands in for a missing average, so such a device ranks below any real
    // reading.
    final int getAverageRssiOrMin()
    {
        Integer averageRssi = getAverageRssiValue();
        if (averageRssi != null)
        {
            return averageRssi;
        }
        else
        {
            return Integer.MIN_VALUE;
        }
    }

    // Writes the flat fields plus the permission's raw cookie bytes and the peripheral's own JSON.
    // The session, discovery times and intent-region entry time are not written, so a parcelled
    // copy loses them.
    private JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        JsonUtil.put(json, "serialNumber", serialNumber);
        JsonUtil.put(json, "deviceName", deviceName);
        JsonUtil.put(json, "deviceDescription", deviceDescription);
        JsonUtil.put(json, "lastRssiValue", lastRssiValue);
        JsonUtil.put(json, "averageRssiValue", averageRssiValue);
        JsonUtil.put(json, "accessCategory", accessCategory);
        JsonUtil.put(json, "accessCategoryDescription", accessCategoryDescription);
        JsonUtil.put(json, "accessStartDate", accessStartDate);
        JsonUtil.put(json, "accessEndDate", accessEndDate);
        JsonUtil.put(json, "ownerName", ownerName);
        JsonUtil.put(json, "lastUpdated", lastUpdated);
        JsonUtil.put(json, "permissionId", permissionId);
        JsonUtil.put(json, "permissionName", permissionName);
        JsonUtil.put(json, "permissionDescription", permissionDescription);
        JsonUtil.put(json, "cardCategoryName", cardCategoryName);
        JsonUtil.put(json, "cardCategoryDescription", cardCategoryDescription);
        JsonUtil.put(json, "setId", setId);
        JsonUtil.put(json, "latitude", latitude);
        JsonUtil.put(json, "longitude", longitude);
        JsonUtil.put(json, "isNew", isNew);
        JsonUtil.put(json, "brokerSystemCode", Long.valueOf(brokerSystemCode));
        JsonUtil.put(json, "isWithinIntentRegion", Boolean.valueOf(isWithinIntentRegion));
        JsonUtil.put(json, "didEnterIntentRegion", Boolean.valueOf(didEnterIntentRegion));
        JsonUtil.put(json, "didExitIntentRegion", Boolean.valueOf(didExitIntentRegion));

        if (permission != null)
        {
            // Only the cookie bytes are kept; the permission's descriptive fields survive through
            // the flat fields above.
            JsonUtil.put(json, "authCookie", StringUtil.encodeBytes(permission.getData()));
        }

        if (peripheral != null)
        {
            JsonUtil.put(json, "peripheral", peripheral.toJson());
        }

        if (metaData != null)
        {
            JsonUtil.put(json, "metaData", JsonUtil.toJsonObject(metaData));
        }

        return json;
    }

    // Reverses toJson. A restored permission is a new CookieEntry holding only the cookie bytes,
    // which is enough for hasPermission and matchesConnection.
    private void loadFromJson(Context context,  JSONObject json)
    {
        serialNumber = JsonUtil.getString(json, "serialNumber");
        deviceName = JsonUtil.getString(json, "deviceName");
        deviceDescription = JsonUtil.getString(json, "deviceDescription");
        lastRssiValue = JsonUtil.safeGetInt(json, "lastRssiValue");
        averageRssiValue = JsonUtil.safeGetInt(json, "averageRssiValue");
        accessCategory = JsonUtil.getString(json, "accessCategory");
        accessCategoryDescription = JsonUtil.getString(json, "accessCategoryDescription");
        accessStartDate = JsonUtil.getLong(json, "accessStartDate");
        accessEndDate = JsonUtil.getLong(json, "accessEndDate");
        ownerName = JsonUtil.getString(json, "ownerName");
        lastUpdated = JsonUtil.getLong(json, "lastUpdated");
        permissionId = JsonUtil.getLong(json, "permissionId");
        permissionName = JsonUtil.getString(json, "permissionName");
        permissionDescription = JsonUtil.getString(json, "permissionDescription");
        cardCategoryName = JsonUtil.getString(json, "cardCategoryName");
        cardCategoryDescription = JsonUtil.getString(json, "cardCategoryDescription");
        setId = JsonUtil.getString(json, "setId");
        latitude = JsonUtil.safeGetDouble(json, "latitude", null);
        longitude = JsonUtil.safeGetDouble(json, "longitude", null);
        isNew = JsonUtil.safeGetBoolean(json, "isNew");
        brokerSystemCode = JsonUtil.getLong(json, "brokerSystemCode");
        isWithinIntentRegion = JsonUtil.safeGetBoolean(json, "isWithinIntentRegion");
        didEnterIntentRegion = JsonUtil.safeGetBoolean(json, "didEnterIntentRegion");
        didExitIntentRegion = JsonUtil.safeGetBoolean(json, "didExitIntentRegion");

        byte[] authCookie = StringUtil.decodeBytes(JsonUtil.getString(json, "authCookie"));
        // A permission is only created when decoding yields bytes; otherwise the field keeps its
        // current value.
        if (authCookie != null)
        {
            this.permission = new CookieEntry();
            this.permission.setData(authCookie);
        }

        // Reset first so a JSON without a peripheral never leaves an earlier one attached.
        this.peripheral = null;
        JSONObject peripheralJson = JsonUtil.getJsonObject(json, "peripheral");
        if (peripheralJson != null)
        {
            this.peripheral = new BrokerPeripheral();
            // The context is passed through; it is null when restoring from a parcel.
            this.peripheral.loadFromJson(context, peripheralJson);
        }

        HashMap<String, String> mapObj = JsonUtil.toStringMap(JsonUtil.getJsonObject(json, "metaData"));
        // Cleared even when the JSON has no metadata, so the map always matches the JSON.
        metaData.clear();
        if (mapObj != null)
        {
            metaData.putAll(mapObj);
        }
    }


    // Returns null for a null JSON object instead of an empty device.
    protected static TRDevice fromJson(Context context, JSONObject json)
    {
        TRDevice device = null;
        if (json != null)
        {
            device = new TRDevice();
            device.loadFromJson(context, json);
        }
        return device;
    }

    @Override
    public int describeContents()
    {
        // Zero because the parcel carries no file descriptors, only one string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The whole device goes out as one JSON string, which the parcel constructor reads back.
        dest.writeString(toJson().toString());
    }

    // Required by Parcelable; creates devices through the private parcel constructor.
    public static final Parcelable.Creator<TRDevice> CREATOR = new Parcelable.Creator<TRDevice>() {
        @Override
        public TRDevice createFromParcel(Parcel in) {
            return new TRDevice(in);
        }

        @Override
        public TRDevice[] newArray(int size) {
            return new TRDevice[size];
        }
    };

    // Orders by average RSSI; a device without an average counts as the weakest.
    public static Comparator<TRDevice> getRssiComparator(final boolean ascending) {
        return new Comparator<TRDevice>(){
            @Override
            public int compare(TRDevice i, TRDevice j) {
                return compareIntegers(i.getAverageRssiValue(), j.getAverageRssiValue(), ascending);
            }
        };
    }

    public static Comparator<TRDevice> getBatteryComparator(final boolean ascending) {
        return new Comparator<TRDevice>(){
            @Override
            public int compare(TRDevice i, TRDevice j) {
                return compareIntegers(i.getBrokerBatteryLevel(), j.getBrokerBatteryLevel(), ascending);
            }
        };
    }

    // Both devices need a lastUpdated value, because compareLongs unboxes its arguments.
    public static Comparator<TRDevice> getTimeSinceLastUpdateComparator(final boolean ascending) {
        return new Comparator<TRDevice>(){
            @Override
            public int compare(TRDevice i, TRDevice j) {
                return compareLongs(i.getTimeSinceLastUpdate(), j.getTimeSinceLastUpdate(), ascending);
            }
        };
    }

    // Both serial numbers must parse as long values, since getSerialNumberAsLong is called on
    // each.
    public static Comparator<TRDevice> getSerialNumberComparator(final boolean ascending) {
        return new Comparator<TRDevice>(){
            @Override
            public int compare(TRDevice i, TRDevice j) {
                Long iValue = i.getSerialNumberAsLong();
                Long jValue = j.getSerialNumberAsLong();
                return compareLongs(iValue, jValue, ascending);
            }
        };
    }

    // Orders names case-insensitively; both names must be non-null for
    // String.CASE_INSENSITIVE_ORDER.
    public static Comparator<TRDevice> getDeviceNameComparator(final boolean ascending) {
        return new Comparator<TRDevice>(){
            @Override
            public int compare(TRDevice i, TRDevice j) {
                String iValue = i.getDeviceName();
                String jValue = j.getDeviceName();
                return compareStrings(iValue, jValue, ascending);
            }
        };
    }

    // Returns -1, 0 or 1, with the sign flipped when ascending is false. A missing value (a device
    // without a peripheral has no battery level) counts as the lowest.
    private static int compareIntegers(Integer i, Integer j, boolean ascending) {
        // Example: comparing null with -80 in ascending order gives MIN_VALUE < -80, so the result
        // is -1 and the device without a value comes first.
        int iValue = i != null ? i : Integer.MIN_VALUE;
        int jValue = j != null ? j : Integer.MIN_VALUE;
        if (iValue < jValue) {
            return ascending ? -1 : 1;
        }
        else if (iValue > jValue) {
            return ascending ? 1 : -1;
        }
        return 0;
    }

    private static int compareLongs(Long i, Long j, boolean ascending) {
        long iValue = i;
        long jValue = j;
        if (iValue < jValue) {
            return ascending ? -1 : 1;
        }
        else if (iValue > jValue) {
            return ascending ? 1 : -1;
        }
        return 0;
    }

    private static int compareStrings(String i, String j, boolean ascending) {
        // Descending order swaps the arguments rather than negating the result, so any magnitude
        // the comparator returns is kept.
        return ascending ? String.CASE_INSENSITIVE_ORDER.compare(i, j) : String.CASE_INSENSITIVE_ORDER.compare(j, i);
    }
}
