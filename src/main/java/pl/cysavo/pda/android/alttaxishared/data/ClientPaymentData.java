/*
 * One stored payment card with its type, number, status code and expiry. The Type field is
 * compared with the nested Types enum to tell personal cards from company cards, and the STATUS
 * constants give the meanings of CardStatus.
 */
package pl.cysavo.pda.android.alttaxishared.data;

public class ClientPaymentData
{
	public static final int STATUS_NEW = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_ERROR = 2;

	public int PaymentId;
	public int Type;
	public String CardNumber;
	public int CardStatus;
	public int CardExpirationMonth;
	public int CardExpirationYear;

	public String getExpirationDateString()
	{
		// Formats the expiry as MM/YY with zero padding, keeping only the last two year digits.
		// For example, month 3 and year 2027 give "03/27".
		return String.format( "%02d", CardExpirationMonth ) + "/" + String.format( "%02d", CardExpirationYear % 100 );
	}

	public boolean isCompany()
	{
		return Type == ClientPaymentData.Types.CompanyCreditCard.getValue();
	}

	public boolean isPersonal()
	{
		return Type == ClientPaymentData.Types.PersonalCreditCard.getValue();
	}

	public enum Types
	{
		Unknown( 0 ),
		PersonalCreditCard( 1 ),
		CompanyCreditCard( 2 );

		private int value;

		Types( int value )
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
}
