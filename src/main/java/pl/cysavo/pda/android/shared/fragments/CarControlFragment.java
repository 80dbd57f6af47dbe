/*
 * Lets a user send lock, unlock and signal commands for the object in clientObj and follows each
 * command to its outcome. A command button click stores the command with its texts and icons, then
 * opens a confirmation popup. The popup's yes button starts the matching EngineTasks call with
 * this fragment as listener, starts a one-second gauge ticker thread and slides the question out.
 * Replies arrive in onValue keyed by an integer code; some codes start a follow-up call, and a
 * final success or failure stops polling, updates the popup and vibrates. The open and close
 * buttons follow locksOpen, which is taken from sample inputs or from a successful command.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.activities.SyncInfoActivity;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.PopupHelper;
import pl.garbevio.client.comboclientmobile.engine.EngineTasks;
import pl.garbevio.client.comboclientmobile.engine.ValueListener;
import pl.garbevio.m.comboclientmobile.tools.BeaconScanner;
import pl.pawelkleczkowski.customgauge.CustomGauge;

public class CarControlFragment extends ProgressFragment implements View.OnClickListener, ValueListener {

	LinearLayout controlsLayout = null;
	ImageButton extraButton = null;
	ImageButton starterLockButton = null;
	ImageButton locksOpenButton = null;
	ImageButton locksCloseButton = null;
	ImageButton signalButton = null;
	ImageButton tailgateButton = null;
    ViewGroup progressLayout = null;

	FrameLayout askLayout = null;
	TextView askTextView = null;
	Button answerYesButton = null;
	Button answerNoButton = null;
	
	/**
	 * Set by setClientObj; while null, command clicks do nothing and onCreateView keeps the flags
	 * at their defaults.
	 */
	private ClientObjDataExtended clientObj;

	TextView cmdStatusView = null;
	CustomGauge sendProgress = null;
	ImageView img = null, img2 = null;
	TextView titleTextView = null;
	Button okButton = null;
    TextView distanceTextView = null;

	/**
	 * Shared by the UI thread and the ticker thread from startPolling: the loop runs while this is
	 * true, and onValue drops every reply once it is false.
	 */
	boolean commandPending = true;
	/**
	 * stepSize is recomputed per popup from maxProgress and stepCount.
	 */
	int stepSize = 0;
	int maxProgress = 100;
	int stepCount = 15;
	int iconNormal = -1;
	int iconDone = -1;
	/**
	 * Chosen by the command button clicked; read again when yes picks the EngineTasks call and in
	 * onValue to work out locksOpen on success.
	 */
	CarControlCommand pendingCommand = CarControlCommand.CLOSE_LOCKS;
	/**
	 * These texts, labelText below and the two icons are refilled on each command selection and
	 * read later by the popup, the yes handler and onValue.
	 */
	String inProgressText = "";
	String successText = "";
	String errorText = "";
	String questionText = "";
	String labelText = "Tak";
	View rootView;

	/**
	 * Null until the first successful non-signal command; setClientObj compares it with the
	 * current time before applying sample flags.
	 */
	Date unlockUntil = null;
	/**
	 * Window and content view of the confirmation popup; its dismiss callback resets this to null.
	 */
	private Pair<PopupWindow, View> popup = null;
	String statusText = "";
	int lastValue = -1;
	int lastIcon = -1;
	BeaconScanner beaconScanner = null;
	boolean locksOpen;
    boolean hasStarterLockInput;
    boolean hasAlarmInput;
	boolean enabledFlag = true;
	/**
	 * The ticker thread posts tickGauge through this handler so that gauge changes happen on the
	 * main thread.
	 */
	Handler handler = null;

	enum CarControlCommand {
		OPEN_LOCKS,
		OPEN_LOCKS_AND_STARTER_LOCK_OFF,
		STARTER_LOCK_OFF,
		CLOSE_LOCKS,
		SIGNAL
	}

	/**
	 * Scales only the alpha channel and keeps red, green and blue; for an opaque color and alpha
	 * 0.1, 255 * 0.1 = 25.5 rounds to 26.
	 */
	private int withAlpha(int originalColor, float alpha) {
		int alphaInt = Math.round(Color.alpha(originalColor) * alpha);
		int red = Color.red(originalColor);
		int blue = Color.blue(originalColor);
		int green = Color.green(originalColor);
		return Color.argb(alphaInt, red, green, blue);
	}

	@Override
	protected FrameLayout getProgressContainer() {
		// The inflated root view serves as progress container, popup anchor and the view that
		// setClientObj hides; it is null before onCreateView.
		return (FrameLayout) rootView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Bound to the main looper, so runnables posted from the polling thread run on the UI
		// thread.
		handler = new Handler(Looper.getMainLooper());
		rootView = inflater.inflate(AppResources.LayoutRes.fragment_car_control, container, false);
		locksOpenButton = (ImageButton) rootView.findViewById(AppResources.IdRes.locks_open_button);
		locksCloseButton = (ImageButton) rootView.findViewById(AppResources.IdRes.locks_close_button);
		signalButton = (ImageButton) rootView.findViewById(AppResources.IdRes.signal_button);
		tailgateButton = (ImageButton) rootView.findViewById(AppResources.IdRes.tailgate_button);
        distanceTextView = (TextView) rootView.findViewById(AppResources.IdRes.distanceTextView);
		// Only these three buttons are wired here; the popup buttons are wired in addExtraView.
		locksCloseButton.setOnClickListener(this);
		locksOpenButton.setOnClickListener(this);
		signalButton.setOnClickListener(this);
		// Clears all three flags, so updateButtons shows the open button and hides the close
		// button until a sample is known.
		updateFlags((ArrayList) null);
		
		// setClientObj may run before the view exists; the stored sample's inputs then replace the
		// defaults.
		if(clientObj != null && clientObj.LastSampleRec != null) {
			updateFlags(clientObj.LastSampleRec.ActiveInputs);
		}
		
		return rootView;
	}

	private void updateButtons() {
    	// Returns early while inactive or before the buttons are found, so updateFlags and onValue
    	// can call it at any time.
    	if(isInactive()
                ||
			locksOpenButton == null
			|| locksCloseButton == null
			|| signalButton == null
				|| tailgateButton == null
				) {
    		return;
    	}

        // The result of this check is not used; the buttons are always enabled below.
        if (getActivity() != null
                && !((SyncInfoActivity) getActivity()).isSyncTimedOut()
                && clientObj != null
                && clientObj.isConnected()
                && clientObj.LastSampleRec != null
                && clientObj.LastSampleRec.ActiveInputs != null
                && !hasAlarmInput
                && clientObj.ObjExtName != null
                && clientObj.ObjExtName == "") {
            }
		locksOpenButton.setEnabled(true);
		locksCloseButton.setEnabled(true);
		signalButton.setEnabled(true);
		tailgateButton.setEnabled(true);

		// Exactly one of the open and close buttons is visible: open locks show the close button,
		// and closed locks show the open button.
		if(locksOpen) {
			locksOpenButton.setVisibility(View.GONE);
			locksCloseButton.setVisibility(View.VISIBLE);
		} else {
			locksCloseButton.setVisibility(View.GONE);
			locksOpenButton.setVisibility(View.VISIBLE);
		}
	}

	private void updateFlags(ArrayList<Integer> ai) {
		// Each flag is true only when the list holds that code, and a null list clears all three;
		// for example, [5, 74] sets locksOpen and hasAlarmInput but not hasStarterLockInput.
		hasStarterLockInput = ai != null && ai.indexOf(13) > -1;
		locksOpen = ai != null && ai.indexOf(74) > -1;
        hasAlarmInput = ai != null && ai.indexOf(5) > -1;

        updateButtons();
	}
	
	@Override
	public void onClick(View v) {
		// okButton is tested first, so closing a finished command bypasses the rights and data
		// checks below.
		if(v == okButton) {
			stopPolling();
			popup.first.dismiss();
		} else if(!ClientDataManager.getInstance().getUser().hasRightsToSendCommands()) {
			android.support.v7.app.AlertDialog.Builder dial = new android.support.v7.app.AlertDialog.Builder(getActivity());
			dial.setMessage(AppResources.StringRes.noPrivilegesInfo).setTitle(AppResources.StringRes.info);
			dial.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			dial.create().show();
		} else if (!ClientDataManager.getInstance().isDataLoaded()) {
			// While data is still loading, the click shows a notice instead of preparing a
			// command.
			android.support.v7.app.AlertDialog.Builder dial = new android.support.v7.app.AlertDialog.Builder(getActivity());
			dial.setMessage(AppResources.StringRes.data_loading).setTitle(AppResources.StringRes.info);
			dial.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			dial.create().show();
		} else if(clientObj != null) {
			String objName = clientObj.ObjName;
			// Stays true only in the command button branches, which just store the command's texts
			// and icons; the other branches clear it.
			boolean showPopup = true;
			
			if(v == starterLockButton) {
				pendingCommand = CarControlCommand.STARTER_LOCK_OFF;
				inProgressText = getResources().getString(AppResources.StringRes.starterLockDisableInProgress);
		        successText = getResources().getString(AppResources.StringRes.starterLockDisableSuccess);
		        errorText =  getResources().getString(AppResources.StringRes.starterLockDisableError);
                iconNormal = AppResources.Drawable2.engine_green;
                iconDone = AppResources.Drawable2.engine_green;
		        questionText =  getResources().getString(AppResources.StringRes.starterLockDisableQuestion);
		        labelText = getResources().getString(AppResources.StringRes.starterLockDisableLabel);
			} else if(v == locksCloseButton) {
				pendingCommand = CarControlCommand.CLOSE_LOCKS;
				inProgressText = getResources().getString(AppResources.StringRes.carLocksCloseInProgress);
		        successText = getResources().getString(AppResources.StringRes.carLocksCloseSuccess);
		        errorText =  getResources().getString(AppResources.StringRes.carLocksCloseError);
                iconNormal = AppResources.Drawable2.ic_lock_closed_grey;
                iconDone = AppResources.Drawable2.ic_lock_outline_red_48dp;
                questionText =  getResources().getString(AppResources.StringRes.carLocksCloseQuestion);
                labelText = getResources().getString(AppResources.StringRes.carLocksCloseLabel);
			} else if(v == locksOpenButton) {
				pendingCommand = CarControlCommand.OPEN_LOCKS_AND_STARTER_LOCK_OFF;
				inProgressText = getResources().getString(AppResources.StringRes.carLocksOpenInProgress);
		        successText = getResources().getString(AppResources.StringRes.carLocksOpenSuccess);
		        errorText =  getResources().getString(AppResources.StringRes.carLocksOpenError);
                iconNormal = AppResources.Drawable2.ic_lock_open_grey;
                iconDone = AppResources.Drawable2.ic_lock_open_green_48dp;
                questionText =  getResources().getString(AppResources.StringRes.carLocksOpenQuestion);
                labelText = getResources().getString(AppResources.StringRes.carLocksOpenLabel);
			} else if(v == signalButton) {
                pendingCommand = CarControlCommand.SIGNAL;
                inProgressText = getResources().getString(AppResources.StringRes.carSignalInProgress);
                successText = getResources().getString(AppResources.StringRes.carSignalSuccess);
                errorText =  getResources().getString(AppResources.StringRes.carSignalError);
                iconNormal = AppResources.Drawable2.ic_volume_high_grey600_48dp;
                iconDone = AppResources.Drawable2.ic_volume_high_black_48dp;
                questionText =  getResources().getString(AppResources.StringRes.carSignalQuestion);
                labelText = getResources().getString(AppResources.StringRes.carSignalLabel);
			} else if(v == answerYesButton) {
				showPopup = false;
				setStatusText(inProgressText);
				setGaugeIcon(iconNormal);
				setGaugeVisible(true);
	    		commandPending = true;

				if(pendingCommand == CarControlCommand.OPEN_LOCKS_AND_STARTER_LOCK_OFF) {
					// Each command maps to one EngineTasks call, with this fragment as listener
					// for the replies.
					EngineTasks.startItemKey(clientObj.ObjId, this);
				} else if(pendingCommand == CarControlCommand.CLOSE_LOCKS) {
					EngineTasks.startItemTitle(clientObj.ObjId, this);
				} else if(pendingCommand == CarControlCommand.SIGNAL) {
					EngineTasks.startItemText(clientObj.ObjId, this);
				}

				startPolling();
	    		animateTransition();
			} else {
				showPopup = false;
				if(v == answerNoButton) {
					stopPolling();
					popup.first.dismiss();
				}
			}
			
			if(showPopup) {
		    	addExtraView(objName);
			}
		}
	}
	
	/**
	 * Builds a fresh popup for the command stored by onClick and rebinds every popup view field to
	 * it.
	 */
	private void addExtraView(String objName) {
		// PopupHelper returns the window and its content view; the dismiss callback sets popup
		// back to null.
		popup = PopupHelper.showPopup(getActivity(), AppResources.LayoutRes.popup_send_commands, -1, false, false, null, new PopupHelper.DismissCallback() {
					@Override
					public void onDismissed() {
						popup = null;
					}
				});
		
		((TextView) popup.second.findViewById(AppResources.IdRes.header_text_view)).setText(objName);
        cmdStatusView = (TextView) popup.second.findViewById(AppResources.IdRes.cmdStatus);
		sendProgress = (CustomGauge) popup.second.findViewById(AppResources.IdRes.send_progress);
		img = (ImageView) popup.second.findViewById(AppResources.IdRes.img);
		img2 = (ImageView) popup.second.findViewById(AppResources.IdRes.img2);
		titleTextView = (TextView) popup.second.findViewById(AppResources.IdRes.title_text_view);
		okButton = (Button) popup.second.findViewById(AppResources.IdRes.okButton);
		askLayout = (FrameLayout) popup.second.findViewById(AppResources.IdRes.askLayout);
		askTextView = (TextView) popup.second.findViewById(AppResources.IdRes.askTextView);
		answerYesButton = (Button) popup.second.findViewById(AppResources.IdRes.answerYesButton);
		answerNoButton = (Button) popup.second.findViewById(AppResources.IdRes.answerNoButton);

		// This fragment also handles the popup buttons, which is why onClick compares v against
		// them.
		answerNoButton.setOnClickListener(this);
		answerYesButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
        progressLayout = (ViewGroup) popup.second.findViewById(AppResources.IdRes.progressLayout);
        		
		// Integer division: 100 / 15 = 6, so each one-second tick moves the gauge 6 units.
		stepSize = maxProgress / stepCount;
        
        // The gauge points and a background at 10 % of the color's alpha all use the same color.
        if(sendProgress != null) {
        	sendProgress.setPointStartColor(ResourceCache.getColor(getActivity(), AppResources.Color2.driving_style_orange));
        	sendProgress.setPointEndColor(ResourceCache.getColor(getActivity(), AppResources.Color2.driving_style_orange));
        	sendProgress.setBackground(withAlpha(ResourceCache.getColor(getActivity(), AppResources.Color2.driving_style_orange), 0.1f));
        }

		// Both images start with the command's normal icon; setGaugeIcon later changes only img.
		img.setImageResource(iconNormal);
		img2.setImageResource(iconNormal);
		answerYesButton.setText(labelText);
		askTextView.setText(questionText);
		// Anchored to the root view and centered horizontally.
		popup.first.showAtLocation(getProgressContainer(), Gravity.CENTER_HORIZONTAL , 0, 0);
	}
	
    /** Slides the question out and the progress view in. */
    private void animateTransition() {
        // The ask layout moves right by its own width while fading out, and becomes GONE only when
        // the animation ends, so it stays in place during the slide.
        askLayout.animate().translationX(askLayout.getWidth()).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
        		askLayout.setVisibility(View.GONE);
			}
        });

        // Starts fully transparent; the start action shifts it one width to the left and makes it
        // visible, then it slides to zero offset while fading in.
        progressLayout.setAlpha(0f);
        progressLayout.animate().translationX(0).alpha(1).withStartAction(new Runnable() {
            @Override
            public void run() {
                progressLayout.setTranslationX(-progressLayout.getWidth());
                progressLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setStatusText(String txt) {
		// This and the other gauge helpers do nothing while the fragment is inactive, so late
		// replies never touch its views.
		if(isInactive()) return;
        cmdStatusView.setText(txt);
    }
    
    private void setGaugeIcon(int resID) {
		if(isInactive()) return;
        img.setImageResource(resID);
    }

    private void setGaugeVisible(boolean visible) {
		if(isInactive()) return;
		sendProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    private void updateGauge(int progress) {
		if(isInactive()) return;
		// Only moves the gauge forward; a value below the current one is ignored.
		if(sendProgress.getValue() >= progress) return;
    	sendProgress.setValue(progress);
    }
    
    private void tickGauge() {
		if(isInactive()) return;
    	int currentValue = sendProgress.getValue();
    	
    	// Wraps around instead of overshooting: with stepSize 6 the gauge reads 0, 6, ... 96, and
    	// because 96 + 6 = 102 exceeds 100, the next tick sets 6.
    	if(stepSize + currentValue > maxProgress)
    		currentValue = 0;
    	
    	sendProgress.setValue(currentValue + stepSize);
    }

    private void stopPolling() {
        // The ticker loop sees false at its next check, after up to one second of sleep; the ok
        // button then lets the user close the popup.
        commandPending = false;
		okButton.setVisibility(View.VISIBLE);
    }

    private void startPolling() {
        // Hides the ok button until stopPolling shows it again; each call starts a thread that
        // lives until commandPending turns false.
        okButton.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (commandPending) {
                	try {
                		handler.post(new Runnable() {
							@Override
							public void run() {
								tickGauge();
							}
						});

                        // One tick per second; an interruption is only printed, and the loop keeps
                        // running while commandPending is true.
                        Thread.sleep(1000);
                	} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
            }
        }).start();
    }
    
	/**
	 * Receives every EngineTasks reply, told apart by the code in from; replies are dropped when
	 * the fragment is inactive or no command is pending.
	 */
	@Override
	public void onValue(Object result, Integer from) {
		if(isInactive()) return;
		if(!commandPending) return;

        //-------------- COMMAND END --------------
        if(from == Integer.valueOf(87)) {
            // Code 87 carries a string: non-null counts as success and null as failure. Both end
            // polling, and success fills the gauge to 100 first.
            if((String) result != null) {
            	stopPolling();
            	setGaugeIcon(iconDone);
            	updateGauge(100);
            	setGaugeVisible(false);
            	setStatusText(successText);
            	((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
            } else {
            	setStatusText(errorText);
            	setGaugeVisible(false);
                stopPolling();
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(750);
            }
		} else if(result != null && from.intValue() == 76) {
			// Code 76 updates enabledFlag and refreshes the buttons, but only while a command is
			// pending.
			enabledFlag = (Boolean) result;
			updateButtons();
        } else if(result != null && from.intValue() == 83) {
        	// Code 83 carries an identifier that starts a validate call with this fragment as
        	// listener again; polling keeps running, and a short vibration marks the step.
        	String cmdIdentifier = (String) result;

        	if(cmdIdentifier != null) {
        		EngineTasks.startStringValidate(cmdIdentifier, this);
					setStatusText(getResources().getString(AppResources.StringRes.checkInProgress));
					((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        	} else {
        		setStatusText(errorText);
				setGaugeVisible(false);
        		stopPolling();
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(750);
        	}
        } else if(result != null && from.intValue() == 85) {
        	// Same as code 83, but the identifier goes to startStringCheck.
        	String cmdIdentifier = (String) result;

        	if(cmdIdentifier != null) {
				EngineTasks.startStringCheck(cmdIdentifier, this);
					setStatusText(getResources().getString(AppResources.StringRes.checkInProgress));
					((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
			} else {
        		setStatusText(errorText);
				setGaugeVisible(false);
        		stopPolling();
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(750);
        	}
        } else if(result != null && (from.intValue() == 86
        		|| from.intValue() == 82
        		|| from.intValue() == 84)) {
        	// This cast assumes a Boolean for 86, 82 and 84; the null check guards all three.
        	boolean cmdOk = (Boolean) result;

        	// Success ends polling, fills the gauge, shows the success text and gives a 500 ms
        	// vibration; failure gives 750 ms.
        	if(cmdOk) {
        		stopPolling();
            	setGaugeIcon(iconDone);
            	updateGauge(100);
            	setGaugeVisible(false);
            	setStatusText(successText);
            	((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
				
				// OPEN_LOCKS_AND_STARTER_LOCK_OFF gives true, SIGNAL keeps the current value, and
				// CLOSE_LOCKS and STARTER_LOCK_OFF give false.
				locksOpen = pendingCommand == CarControlCommand.OPEN_LOCKS_AND_STARTER_LOCK_OFF
						|| pendingCommand == CarControlCommand.OPEN_LOCKS
						|| (pendingCommand == CarControlCommand.SIGNAL && locksOpen);
				
				if(pendingCommand == CarControlCommand.CLOSE_LOCKS) {
					locksOpen = false;
				}
				
				updateButtons();
				
				Calendar c = Calendar.getInstance();
				// Ignores sample-driven flag updates for 15 seconds after a non-signal success.
				c.add(Calendar.SECOND, 15);
				// A SIGNAL success leaves unlockUntil unchanged.
				if(pendingCommand != CarControlCommand.SIGNAL) unlockUntil = c.getTime();
			} else {
            	setStatusText(errorText);
				setGaugeVisible(false);
                stopPolling();
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(750);
            }
        }
	}

	public void setClientObj(final ClientObjDataExtended clientObj) {
		// Ignored until the fragment has an activity; otherwise clientObj is replaced even before
		// the view exists.
		if(clientObj == null || getActivity() == null) return;

        if (getProgressContainer() != null) {
            // Hides the whole root view for objects without an iBeacon; before onCreateView the
            // container is null and this step is skipped.
            int visibility = clientObj.hasIBeacon() ? View.VISIBLE : View.GONE;
            getProgressContainer().setVisibility(visibility);
        }

		this.clientObj = clientObj;
		// Sample flags apply only when no unlock window is set or it has passed, so a recent
		// command's button state is kept until then.
		if(this.clientObj.LastSampleRec != null
				&& (unlockUntil == null || unlockUntil.getTime() < new Date().getTime())) {
			updateFlags(this.clientObj.LastSampleRec.ActiveInputs);
		}
	}
}
