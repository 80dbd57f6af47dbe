/*
 * FrameLayout base built only through a protected constructor passing a null Context.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.widget.FrameLayout;

public class BaseFrameLayout extends FrameLayout
{
    protected BaseFrameLayout()
    {
        super(null);
    }
}
