/*
 * A FrameLayout base for content screens: it inflates the subclass's layout and binds its widgets
 * once, from whichever constructor runs. It then takes user and payment data through the
 * setUserData and setUserAndPayments overloads. Its ViewContainer gives the hosting screen's
 * navigation, progress, fragment manager, refresh and scroll hooks.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;

public abstract class AbstractContentView extends FrameLayout {
    /**
     * Callbacks of the hosting screen. Subclasses reach it through the container field, which
     * stays null until setContainer is called.
     */
    public interface ViewContainer {
        void navigateBack();
        void refresh();
        void showProgress(String message);
        void hideProgress(String message);
        FragmentManager getFragmentManager2();
        void scrollToView(View view);
    }

    protected ViewContainer container;

    public AbstractContentView(Context context) {
        super(context);
        inflateLayout();
    }

    public AbstractContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public AbstractContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * Runs from the superclass constructor, before the subclass's field initializers have run, so
     * bindViews must not depend on them; fields it assigns keep their values only when they have
     * no initializer. A later call finds the layout in place and does nothing.
     */
    public void inflateLayout() {
        if (getChildCount() > 0) return;
        View view = inflate(getContext(), getLayoutResId(), null);
        addView(view);
        bindViews(view);
    }

    protected abstract void bindViews(View view);

    public abstract void setUserData(AltTaxiUserData userData);

    /**
     * Forwards only non-null data, so a null userData leaves the subclass untouched; args is
     * ignored at this level.
     */
    public void setUserData(AltTaxiUserData userData, Bundle args) {
        if(userData != null)
            setUserData(userData);
    }

    public abstract void setUserAndPayments(AltTaxiUserData userData, Object paymentsList);


    /**
     * Unlike setUserData with args, this forwards null values too; args is ignored.
     */
    public void setUserAndPayments(AltTaxiUserData userData, Object paymentsList, Bundle args) {
        setUserAndPayments(userData, paymentsList);
    }

    public abstract boolean isReady();

    /**
     * Safe to call before setContainer: without a container it does nothing.
     */
    protected void notifyContainer() {
        if(container != null)
            container.refresh();
    }

    public abstract long getDataChangeMask();

    /**
     * Read by inflateLayout during construction, so it must return a constant and not a value held
     * in a subclass field.
     */
    protected abstract int getLayoutResId();

    public void setContainer(ViewContainer container) {
        this.container = container;
    }
}
