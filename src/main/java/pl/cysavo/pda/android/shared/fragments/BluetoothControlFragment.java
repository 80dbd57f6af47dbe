/*
 * Shows a control panel of text fields and buttons for a Bluetooth-linked object, and routes open,
 * close, lock and unlock taps to Callable actions that the host supplies through setActions.
 * onCreateView inflates the layout and caches every view, so the setters and appendLog must only
 * be called after it has run. setActions may be called at any time, because the actions are read
 * only on click. appendLog keeps a newest-first, timestamped log capped near 4096 characters.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.helpers.TimeUtils;

public class BluetoothControlFragment extends ProgressFragment implements View.OnClickListener {
    private TextView addressText;
    private TextView distanceText;
    private TextView objNameText;
    private TextView logText;
    private Button openButton;
    private Button closeButton;
    private Button lockButton;
    private Button unlockButton;
    private Button clearLogButton;
    /**
     * Host-supplied handlers; a null one makes its button do nothing.
     */
    private Callable<Void> openAction;
    private Callable<Void> closeAction;
    private Callable<Void> lockAction;
    private Callable<Void> unlockAction;

    public void setDistance(long distance) {
        distanceText.setText(distance + " m");
    }

    public void setActions(Callable<Void> open, Callable<Void> close, Callable<Void> lock, Callable<Void> unlock) {
        this.openAction = open;
        this.closeAction = close;
        this.lockAction = lock;
        this.unlockAction = unlock;
    }

    public void setAddress(String address) {
        addressText.setText(address);
    }

    /**
     * Looked up on each call from the fragment's root view, which is null before onCreateView
     * returns.
     */
    @Override
    protected FrameLayout getProgressContainer() {
        return (FrameLayout) getView().findViewById(AppResources.IdRes.main_layout);
    }

    public void setObjName(String value) {
        objNameText.setText(value);
    }

    public void showMessage(String message) {
    }

    /**
     * Prepends the entry, so for the message " Door opened " at 12:03:45 the text becomes
     * "[12:03:45] Door opened\r\n" followed by the previous log; a null message throws before the
     * view is touched.
     */
    public void appendLog(String message) {
        String currentLog = logText.getText() != null ? logText.getText().toString() : "";
        String newLog = "[" + TimeUtils.formatCurrentDate("HH:mm:ss") + "] " + message.trim() + "\r\n" + currentLog;
        int maxChars = 4096;
        // Newest entries come first, so trimming drops the oldest line at the end
        if (newLog.length() > maxChars) {
            // Only one cut is made per call, at the last '\n' in the combined text.
            newLog = newLog.substring(0, newLog.lastIndexOf('\n'));
        }

        logText.setText(newLog);
    }

    /**
     * Matches the tapped view by identity against the buttons cached in onCreateView; any
     * exception thrown by an action is caught and printed, so a failing action never propagates to
     * the click dispatcher.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v == openButton) {
                if (openAction != null)
                    openAction.call();
            } else if (v == closeButton) {
                if (closeAction != null)
                    closeAction.call();
            } else if (v == lockButton) {
                if (lockAction != null)
                    lockAction.call();
            } else if (v == unlockButton) {
                if (unlockAction != null)
                    unlockAction.call();
            } else if (v == clearLogButton) {
                if (logText != null) logText.setText("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(AppResources.LayoutRes.fragment_bluetooth_control, container, false);

        addressText = (TextView)result.findViewById(AppResources.IdRes.bt_address);
        distanceText = (TextView)result.findViewById(AppResources.IdRes.distance);
        objNameText = (TextView)result.findViewById(AppResources.IdRes.objNameTextView);
        logText = (TextView)result.findViewById(AppResources.IdRes.log);
        // Lets the log view scroll on its own when its text is taller than the view.
        logText.setMovementMethod(new ScrollingMovementMethod());

        openButton = (Button)result.findViewById(AppResources.IdRes.open);
        openButton.setOnClickListener(this);

        closeButton = (Button)result.findViewById(AppResources.IdRes.close);
        closeButton.setOnClickListener(this);

        lockButton = (Button)result.findViewById(AppResources.IdRes.lock);
        lockButton.setOnClickListener(this);

        unlockButton = (Button)result.findViewById(AppResources.IdRes.unlock);
        unlockButton.setOnClickListener(this);

        clearLogButton = (Button)result.findViewById(AppResources.IdRes.clearLogButton);
        clearLogButton.setOnClickListener(this);

        return result;
    }
}
