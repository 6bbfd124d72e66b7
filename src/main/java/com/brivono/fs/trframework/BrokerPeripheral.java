package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Locale;

class BrokerPeripheral extends UUPeripheral {
	// --------------------------------------------------------------------------------
	// Public.
	// --------------------------------------------------------------------------------
	/**
	 * Creates instance of BrokerPeripheral.
	 */
	BrokerPeripheral() {
		super();
	}

	/**
	 * Creates newly-parsed broker peripheral. Call this when you have a broker
	 * advertising record.
	 * @param gattDevice  Device that was discovered.
	 * @param rssi  Received Signal Strength Indication (RSSI) provides an indication
	 *   of the power level being received by the antenna.
	 * @param scanRecord  Record emitted by the remote device.
	 */
	BrokerPeripheral(BluetoothDevice gattDevice, int rssi, byte[] scanRecord) {
		super(gattDevice, rssi, scanRecord);
	}

	/** Accessor for serial number. */
	final long getSerialNumber() {
		return serialNumber;
	}

	/** Accessor for product code. */
	final long getProductCode() {
		return productCode;
	}

	/** Accessor for the battery level. */
	final int getBatteryLevel() {
		return batteryLevel;
	}

	boolean isDoorUnlocked() {
		return hasCapability(1);
	}

	boolean isDoorOpen() {
		return hasCapability(2);
	}

	boolean isPrivacyDeadboltSet() {
		return hasCapability(4);
	}

	boolean isRtcResetRequired() {
		return hasCapability(128);
	}

	boolean hasSerialAndProductCode() {
		return serialNumber != -1 && productCode != -1;
	}

	// --------------------------------------------------------------------------------
	// Overrides.
	// --------------------------------------------------------------------------------
	@Override
	public String toString() {
		try {
			return String.format(Locale.US, "%s, %s, %d, %s, %d, %x", getAddress(), getName(), getRssi(), StringUtil.toHex(getScanRecord()),
					serialNumber, productCode);
		}
		catch (Exception e) {
			return super.toString();
		}
	}

	// --------------------------------------------------------------------------------
	// Protected.
	// --------------------------------------------------------------------------------
	/** {@inheritDoc} */
	@Override
	protected void onAdvertisementParsed() {
		super.onAdvertisementParsed();
		parseFriendlyName();
	}

	@Override
	protected void parseManufacturingData(byte[] data) {
		// Re-initialize these.
		serialNumber = -1;
		productCode = -1;
		capabilityFlags = -1;
		batteryLevel = -1;
		statusBits = -1;
		dataElements = new ArrayList<DataElement>();

		if (hasBrokerServiceUuid()) {
			if (data.length >= 2) {
				statusBits = BinaryCodec.readShort(1, data, 0);
				dataElements = DataElementParser.parse(data, 2);
				applyDataElements();
			} else {
				Logger.debug(this.getClass(), "parseManufacturingData",
					String.format(Locale.US, "%s - %s, MFG Data Length too short!", this.getAddress(), getName())
				);
			}
		} else {
			Logger.debug(this.getClass(), "parseManufacturingData",
				String.format(Locale.US, "%s - %s does not have Broker Service UUID", this.getAddress(), getName())
			);
		}
	}

	/**
	 * Applies the values of the valid server time messages among the parsed
	 * data elements.
	 */
	private void applyDataElements() {
		// Make sure this is based on a ServerTimeMessage.
		for (DataElement dataElement : dataElements) {
			if (dataElement.valid && dataElement instanceof ServerTimeMessage) {
				ServerTimeMessage serverTimeMsg = (ServerTimeMessage) dataElement;
				serialNumber = serverTimeMsg.serialNumber;
				capabilityFlags = serverTimeMsg.capabilityFlags;
				batteryLevel = serverTimeMsg.batteryLevel;
			}
		}
	}

	/**
	 * Parses the peripheral's friendly name. The friendly name contains the
	 * decimal serial number and the hexadecimal product code, separated by a
	 * dot. If the serial number was not set yet, it is parsed from the
	 * friendly name. If the device name can't be parsed, do nothing.
	 */
	private void parseFriendlyName() {
		String name = getName();

		if (name != null && name.length() > 0) {

			String[] parts = name.split("\\.");

			if (parts.length == 2) {
				if (serialNumber <= 0) {
					serialNumber = Integer.valueOf(parts[0], 10);
					Logger.debug(this.getClass(), "parseFriendlyName", getAddress() + " - " + name
						+ ", Serial number was not set, parsed from friendly name, now is: " + serialNumber
					);
				}
				productCode = BinaryCodec.readUnsignedInt(1, StringUtil.hexToBytes(parts[1]), 0);
			}
		}
	}

	// --------------------------------------------------------------------------------
	// Fields.
	// --------------------------------------------------------------------------------
	/** Unit's serial number. From advertising, or parsed from 'friendly name'. */
	private long serialNumber;

	/** Unit's product code. Parsed from 'friendly name'. */
	private long productCode;

	/** Data elements parsed from ManufacturingData. */
	private ArrayList<DataElement> dataElements = new ArrayList<DataElement>();

	/** Capability flags from unit. Parsed from advertising data. */
	private int capabilityFlags;

	/** Reported battery level. Parsed from advertising data. */
	private int batteryLevel;

	/** Status bits reported in advertising packet. */
	private int statusBits;

	/**
	 * Checks whether <code>capabilityFlags</code> has the specified bit set.
	 * @param capabilityFlag  Capability flag to check against.
	 * @return True if <code>capabilityFlags</code> has the specified flag.
	 */
	private boolean hasCapability(int capabilityFlag) {
		return BinaryCodec.hasFlag(capabilityFlags, capabilityFlag);
	}

	/**
	 * Checks whether the peripheral advertises the broker's service UUID.
	 */
	private boolean hasBrokerServiceUuid() {
		return hasServiceUuid("A7FE");
	}
}
