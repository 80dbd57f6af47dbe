// Stand-in for the creditcarddesign library's CreditCardView (not served here): shows card number, expiry and holder as text.
package com.cooltechworks.creditcarddesign;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CreditCardView extends LinearLayout {
    private final TextView number;
    private final TextView expiry;
    private final TextView holder;

    public CreditCardView(Context context) {
        this(context, null);
    }

    public CreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        number = addLine(context);
        expiry = addLine(context);
        holder = addLine(context);
    }

    private TextView addLine(Context context) {
        TextView line = new TextView(context);
        addView(line);
        return line;
    }

    public void setCardNumber(String cardNumber) {
        number.setText(cardNumber);
    }

    public void setCardExpiry(String cardExpiry) {
        expiry.setText(cardExpiry);
    }

    public void setCardHolderName(String cardHolderName) {
        holder.setText(cardHolderName);
    }
}
