/*
 * A Parcelable that carries one contact lookup result: its contact id, display name, phone number
 * and lookup key. writeToParcel writes a long and then three strings, and CREATOR reads them back
 * in that same order, so the two must change together whenever a field is added or reordered.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneLookupResult implements Parcelable
{
	private long contactId;
	private String displayName;
	private String phoneNumber;
	private String lookupKey;
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel destination, int flag)
	{
		destination.writeLong(contactId);
		destination.writeString(displayName);
		destination.writeString(phoneNumber);
		destination.writeString(lookupKey);
	}
	
	public static final Parcelable.Creator<PhoneLookupResult> CREATOR = new Parcelable.Creator()
	{
		@Override
		public PhoneLookupResult createFromParcel(Parcel source)
		{
			PhoneLookupResult result = new PhoneLookupResult();
			// Each read must match the type and position of the matching write, or every later
			// field is read shifted.
			result.contactId = source.readLong();
			result.displayName = source.readString();
			result.phoneNumber = source.readString();
			result.lookupKey = source.readString();
			return result;
		}
		
		@Override
		public PhoneLookupResult[] newArray(int size)
		{
			return new PhoneLookupResult[size];
		}
	};
}
