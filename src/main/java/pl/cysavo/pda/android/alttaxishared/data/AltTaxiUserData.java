/*
 * Serializable profile of one user, covering identity, contact, address, invoice and
 * driving-licence fields, along with reservation limits and consent state. The status checks
 * compare the integer fields AccountAccepted and ReservationType against enum values. The consent
 * checks treat missing terms or agreements data as accepted. Of the three constructors, one sets
 * Culture from the device locale, one also sets CompanyName, and one copies another instance
 * through FieldCopier.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import pl.garbevio.m.comboclientmobile.tools.FieldCopier;

public class AltTaxiUserData implements Serializable
{
	public int UserId;
	public String Culture;
	public boolean IsInactive;
	public int Discount;
	public String Name;
	public String Surname;
	public String CompanyName;
	public String Password;
	public String Email;
	public boolean UserEmailVerified;
	public String Phone;
	public String Street;
	public String BuildingNumber;
	public String FlatNumber;
	public String City;
	public String Country;
	public String Zipcode;
	public String DrivingLicenseNumber;
	public String PESEL;
	public String DrivingLicensePhoto;
	public String DrivingLicensePhoto2;
	public boolean InvoiceRequired;
	public String InvoiceStreet;
	public String InvoiceBuildingNumber;
	public String InvoiceFlatNumber;
	public String InvoiceCity;
	public String InvoiceCountry;
	public String InvoiceZipcode;
	public String InvoiceNip;
	public String InvoiceName;
	public int ReservationType;
	public Date DrivingLicenseIssueDate;
	public Date DrivingLicenseExpirationDate;

	public int AccountAccepted;
	public int UserGroupId;
	public int AcceptedTermsOfUseVersion;
	public int MaxReservationDuration = Integer.MAX_VALUE;
	public TermsOfUseData TermsOfUseData;
	public int MaxReservationCount = Integer.MAX_VALUE;
	public int MaxReservationStopDate = 43200;
	public int MaxCarSharingReservationDuration = 30;
	public AgreementsData AgreementsData;
	public int AcceptedAgreementsVersion;
	public int[] AcceptedAgreements;

	public String DrivingLicencePhotoPath1;
	public String DrivingLicencePhotoPath2;

	public AltTaxiUserData()
	{
		// Culture starts as the device's default language code. The copy constructor does not call
		// this(), so there Culture comes only from what FieldCopier copies.
		Culture = Locale.getDefault().getLanguage();
	}

	public AltTaxiUserData( String companyName )
	{
		this();
		CompanyName = companyName;
	}

	public AltTaxiUserData( AltTaxiUserData other )
	{
		// Copies field values from other into this object using the fields of the runtime class.
		// this() is not called first.
		FieldCopier.copyFields( other, this, getClass() );
	}

	public boolean hasReservationFromBase()
	{
		// True only when ReservationType equals the FromBase value of
		// ReservationData.ReservationTypes.
		return ReservationType == ReservationData.ReservationTypes.FromBase.getValue();
	}

	public boolean isAccountAccepted()
	{
		// The five account checks each compare AccountAccepted with a single status code. A value
		// from 0 to 4 makes exactly one of them true, while any other value, e.g. 5, makes all of
		// them false.
		return AccountAccepted == AccountAcceptanceStatus.Accepted.getValue();
	}

	public boolean isAccountRejected()
	{
		return AccountAccepted == AccountAcceptanceStatus.Rejected.getValue();
	}

	public boolean isAccountPending()
	{
		return AccountAccepted == AccountAcceptanceStatus.Pending.getValue();
	}

	public boolean isAccountPendingAfterAccepted()
	{
		return AccountAccepted == AccountAcceptanceStatus.PendingAfterAccepted.getValue();
	}

	public boolean isAccountPendingAfterRejected()
	{
		return AccountAccepted == AccountAcceptanceStatus.PendingAfterRejected.getValue();
	}

	public boolean supportsFutureReservations()
	{
		// Any ReservationType other than the NotSupported value counts as supported, including
		// values the enum does not define.
		return ReservationType != ReservationData.ReservationTypes.NotSupported.getValue();
	}

	public boolean isTermsOfUseAccepted()
	{
		// A null TermsOfUseData counts as accepted. Otherwise its IsAccepted flag decides.
		return TermsOfUseData == null || TermsOfUseData.IsAccepted;
	}

	public boolean isAgreementsDataAccepted()
	{
		// Null AgreementsData counts as accepted. Otherwise the accepted version must reach the
		// current one: against current version 3, an accepted version of 3 or 4 passes and 2
		// fails.
		return AgreementsData == null || AcceptedAgreementsVersion >= AgreementsData.Version;
	}

	/**
	 * Integer codes stored in AccountAccepted. getValue returns the code that the account checks
	 * compare against.
	 */
	public enum AccountAcceptanceStatus
	{
		Pending( 0 ),
		Accepted( 1 ),
		Rejected( 2 ),
		PendingAfterAccepted( 3 ),
		PendingAfterRejected( 4 );

		private int value;

		AccountAcceptanceStatus( int value )
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}
	}

	/**
	 * Each value is a distinct single bit (1, 2, 4 … 1024) held as a long, so several types
	 * combine into one mask without clashing, e.g. Basic | Invoice = 5.
	 */
	public enum DataType
	{
		Basic( 1 ),
		DriverLicenseData( 2 ),
		Invoice( 4 ),
		Password( 8 ),
		PersonalCreditCard( 16 ),
		CompanyCreditCard( 32 ),
		DriverLicensePhoto( 64 ),
		UserGroup( 128 ),
		AccountPrivileges( 256 ),
		Address( 512 ),
		PESEL( 1024 );

		private long value;

		private DataType( long value )
		{
			this.value = value;
		}

		public long getValue()
		{
			return value;
		}
	}
}
