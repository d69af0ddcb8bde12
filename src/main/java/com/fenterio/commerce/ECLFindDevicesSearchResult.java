/*
 * Describes a device found by a search: its name plus the sets of connection types and device
 * types gathered for it. Same-package code fills the sets through the add methods. Equality and
 * hashing compare the name, treating null and empty alike, and the set contents regardless of
 * insertion order.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.ECLStringUtil;

import java.util.EnumSet;

public class ECLFindDevicesSearchResult {

	private String							name;

	private EnumSet<ECLConnectionType>		connectionTypes;

	private EnumSet<ECLDeviceType>			deviceTypes;

	public ECLFindDevicesSearchResult (String name) {
		this.name = name;

		// Both sets start empty; adding the same type twice leaves a single entry.
		connectionTypes = EnumSet.noneOf (ECLConnectionType.class);
		deviceTypes = EnumSet.noneOf (ECLDeviceType.class);
	}

	void addConnectionType (ECLConnectionType connectionType) {
		connectionTypes.add (connectionType);
	}

	/**
	 * Returns the live set, so changes made by a caller alter this result and its equality.
	 */
	public EnumSet<ECLConnectionType> getConnectionTypes () {
		return connectionTypes;
	}

	void addDeviceType (ECLDeviceType deviceType) {
		deviceTypes.add (deviceType);
	}

	public EnumSet<ECLDeviceType> getDeviceTypes () {
		return deviceTypes;
	}

	public String getName () {
		return name;
	}

	@Override
	public boolean equals (Object theOther) {
		if ((theOther == null) ||
			!(theOther instanceof ECLFindDevicesSearchResult)) {
			return false;
		}
		ECLFindDevicesSearchResult theOtherRealType =
			(ECLFindDevicesSearchResult) theOther;

		// A null name and an empty name count as equal; a null name never equals a non-empty one.
		if (ECLStringUtil.isNullOrEmpty (name, false) !=
			ECLStringUtil.isNullOrEmpty (theOtherRealType.name, false)) {
			return false;
		}
		if (!ECLStringUtil.isNullOrEmpty (name, false)) {
			// Names are compared case-sensitively, so "Reader" and "reader" differ.
			if (name.compareTo (theOtherRealType.name) != 0) {
				return false;
			}
		}

		// Equal sizes plus every member of this set being contained in the other's means the sets
		// hold the same members.
		if (connectionTypes.size () != theOtherRealType.connectionTypes.size ()) {
			return false;
		}
		for (ECLConnectionType connectionType : connectionTypes) {
			if (!theOtherRealType.connectionTypes.contains (connectionType)) {
				return false;
			}
		}

		if (deviceTypes.size () != theOtherRealType.deviceTypes.size ()) {
			return false;
		}
		for (ECLDeviceType deviceType : deviceTypes) {
			if (!theOtherRealType.deviceTypes.contains (deviceType)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Consistent with equals(): null and empty names hash alike, and the type sets hash by
	 * membership.
	 */
	@Override
	public int hashCode () {
		int result = ECLStringUtil.isNullOrEmpty (name, false) ? 0 : name.hashCode ();
		result = 31 * result + connectionTypes.hashCode ();
		result = 31 * result + deviceTypes.hashCode ();
		return result;
	}
}
