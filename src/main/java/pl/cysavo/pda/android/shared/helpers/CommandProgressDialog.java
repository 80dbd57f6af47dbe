/*
 * Shows a popup that sends one remote command and reports its outcome. setup maps a command code
 * to texts and icons, then opens the popup. The popup either asks Yes/No first, or starts the wait
 * and sends right away. While waiting, a background thread advances a gauge through a main-looper
 * Handler as long as the polling flag stays true. The caller ends the wait with beginCommand
 * (success) or failCommand (failure), which swap icon and text and vibrate, and may press OK for
 * the user. OK dismisses the popup and runs whichever outcome callback was stored last. setup must
 * come first, because every other path touches the views that showPopup looks up.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.Callable;

import pl.cysavo.pda.android.shared.AppResources.Color2;
import pl.cysavo.pda.android.shared.AppResources.Drawable2;
import pl.cysavo.pda.android.shared.AppResources.IdRes;
import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.logging.Logger2;
import pl.pawelkleczkowski.customgauge.CustomGauge;

public class CommandProgressDialog implements View.OnClickListener {

    /**
     * Sends the command. It is called at once in showPopup when justAsk is true, otherwise when
     * the Yes button is pressed; exceptions from it are only logged.
     */
    Callable<Void> sendCallable;
    /**
     * Run by the OK button. beginCommand stores the success callback here, and failCommand stores
     * the failure callback in the same field, so OK runs whichever outcome arrived last; null
     * means OK only closes the popup.
     */
    Callable<Void> successCallable;
    /**
     * Run only after the No button and may stay null.
     */
    Callable<Void> cancelCallable;


    private Activity activity;

    private ClientObjDataExtended clientData;
    Handler handler;
    Vibrator vibrator;

    /**
     * When true, beginCommand presses OK itself, so the popup closes right after success.
     */
    boolean autoConfirm;
    /**
     * When true, failCommand presses OK itself and skips showing the error text, since the popup
     * closes at once.
     */
    boolean confirmOnFailure;

    /**
     * Loop condition of the ticker thread, set on the main thread. Clearing it ends the loop after
     * the current one-second sleep. showCheckMessage also reads it as "still waiting".
     */
    boolean polling;
    /**
     * Gauge increment per tick, computed in showPopup as progressMax / stepDivisor: 100 / 15 = 6
     * with integer division.
     */
    int progressStep;
    int progressMax;


    int stepDivisor;

    /**
     * Stay -1, with empty texts, until setup matches a known command code.
     */
    int inProgressIcon;
    int successIcon;
    int errorIcon;

    String commandType;
    String inProgressText;
    String successText;
    String errorText;
    String questionText;
    String labelText;
    View anchorView;
    // joined asker
    ViewGroup progressLayout;
    /**
     * Looked up in showPopup; these stay null until setup has shown the popup.
     */
    FrameLayout askLayout;
    TextView askTextView;
    Button answerYesButton;
    Button answerNoButton;

    /**
     * first is the window and second its content view; the dismiss callback resets it to null.
     */
    private Pair<PopupWindow, View> popup;
    TextView statusTextView;
    CustomGauge progressGauge;
    Button okButton;
    ImageView imageView, imageView2;

    public Context getContext() {
        return activity;
    }

    /**
     * Posts showCheckMessage on the main looper after delay milliseconds; if the wait has already
     * ended by then, polling is false and nothing changes.
     */
    public void scheduleCheck(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCheckMessage();
            }

        }, delay);
    }

    /**
     * Ends the wait as a success. It stops the ticker and shows OK, sets the success icon, and
     * fills the gauge to 100 before hiding it. The status becomes helperText, or successText when
     * helperText is null. The device then vibrates for 500 ms. With autoConfirm or forceConfirm,
     * onClick(okButton) dismisses the popup and runs succesCallable immediately.
     */
    public void beginCommand(final String helperText, Callable<Void> succesCallable, boolean forceConfirm) {
        this.successCallable = succesCallable;
        stopProgressTicker();
        setImageRes(this.successIcon);
        raiseProgressTo(100);
        setGaugeVisible(false);
        setStatusText(helperText == null ? this.successText : helperText);

        vibrator.vibrate(500);
        if (autoConfirm || forceConfirm) {
            onClick(okButton);
        }
    }

    /**
     * Same as beginCommand, but run on the main thread after delay milliseconds, so it can be
     * called from any thread.
     */
    public void beginCommandDelayed(final String commandText, final Callable<Void> succesCallable, final boolean forceConfirm, final long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                beginCommand(commandText, succesCallable, forceConfirm);
            }
        }, delay);
    }

    public void setCancelCallable(Callable<Void> callableOnCancel) {
        this.cancelCallable = callableOnCancel;
    }

    /**
     * The Handler is bound to the main looper, so runnables posted by the ticker thread and by
     * delayed calls touch views on the UI thread.
     */
    public CommandProgressDialog(Activity ctx, View view) {
        this.activity = ctx;
        this.popup = null;
        this.anchorView = view;
        this.handler = new Handler(Looper.getMainLooper());
        this.progressStep = 0;
        this.progressMax = 100;
        this.stepDivisor = 15;
        this.inProgressIcon = -1;
        this.successIcon = -1;
        this.errorIcon = -1;
        this.polling = true;
        this.commandType = "CL";
        this.inProgressText = "";
        this.successText = "";
        this.errorText = "";
        this.questionText = "";
        this.labelText = "";
        this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

    }

    /**
     * Scales the colour's existing alpha and keeps its RGB. For example, an opaque colour at 0.1
     * gives 255 * 0.1 = 25.5, which rounds to 26.
     */
    private int withAlpha(int originalColor, float alpha) {
        // extract each color
        int blue = Color.blue(originalColor);
        int green = Color.green(originalColor);
        int red = Color.red(originalColor);

        int alpha2 = Color.alpha(originalColor);
        alpha2 = Math.round(alpha2 * alpha);

        return Color.argb(alpha2, red, green, blue);
    }

    /**
     * Only ever raises the gauge, never lowers it, and does nothing once the activity is
     * finishing.
     */
    private void raiseProgressTo(int value) {
        if (!isActivityGone() && progressGauge.getValue() < value) {
            progressGauge.setValue(value);
        }
    }

    /**
     * Inflates the popup layout, collects its views, and routes all three buttons to this
     * listener. It colours the gauge and sets the in-progress icon on both images. When justAsk is
     * true, the ask section is hidden and the command is sent before the popup appears; otherwise
     * the ask section stays and waits for Yes or No.
     */
    private void showPopup(Activity activity, boolean justAsk) {

        popup = PopupHelper.showPopup(activity, LayoutRes.popup_send_commands, -1,
                false, true, null,
                new PopupHelper.DismissCallback() {
                    @Override
                    public void onDismissed() {
                        // Set to null on dismiss. A later onClick on OK then skips the dismiss
                        // call.
                        popup = null;
                    }
                });
        popup.first.setBackgroundDrawable(new BitmapDrawable());
        ((TextView) popup.second.findViewById(IdRes.header_text_view))
                .setText(clientData.ObjName);
        statusTextView = (TextView) popup.second.findViewById(IdRes.cmdStatus);
        progressGauge = (CustomGauge) popup.second.findViewById(IdRes.send_progress);
        imageView = (ImageView) popup.second.findViewById(IdRes.img);
        imageView2 = (ImageView) popup.second.findViewById(IdRes.img2);
        okButton = (Button) popup.second.findViewById(IdRes.okButton);
        askLayout = (FrameLayout) popup.second.findViewById(IdRes.askLayout);
        askTextView = (TextView) popup.second.findViewById(IdRes.askTextView);
        answerYesButton = (Button) popup.second.findViewById(IdRes.answerYesButton);
        answerNoButton = (Button) popup.second.findViewById(IdRes.answerNoButton);

        answerNoButton.setOnClickListener(this);
        answerYesButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        progressLayout = (ViewGroup) popup.second.findViewById(IdRes.progressLayout);

        // Must be computed before the ticker starts; incrementProgress adds this value each
        // second.
        progressStep = progressMax / stepDivisor;

        // Gauge styling is skipped when the layout has no gauge view, but the status helpers still
        // call it unconditionally.
        if (progressGauge != null) {
            progressGauge.setPointStartColor(ResourceCache.getColor(activity, Color2.driving_style_orange));
            progressGauge.setPointEndColor(ResourceCache.getColor(activity, Color2.driving_style_orange));
            // The track uses the same orange at 10 percent of its alpha, so the filled arc stands
            // out against it.
            progressGauge.setBackground(withAlpha(ResourceCache.getColor(activity, Color2.driving_style_orange), 0.1f));
        }
        imageView.setImageResource(inProgressIcon);
        imageView2.setImageResource(inProgressIcon);
        answerYesButton.setText(labelText);
        askTextView.setText(questionText);
        // Same steps as the Yes button in onClick, without the slide animation, because the ask
        // layout is hidden outright.
        if (justAsk) {
            askLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            setStatusText(inProgressText);
            setImageRes(inProgressIcon);
            setGaugeVisible(true);
            polling = true;
            startProgressTicker();

            try {
                // A failing send is only logged; the popup still opens and the ticker keeps
                // running until beginCommand or failCommand is called.
                sendCallable.call();
            } catch (Exception e) {
                Logger2.error("sendCommandCallable", e.toString());
            }
        }
        popup.first.showAtLocation(anchorView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Like the two helpers after it, this skips the view update once the activity is finishing, so
     * late or delayed outcome calls do not touch a closing screen.
     */
    private void setStatusText(String text) {
        if (!isActivityGone()) {
            statusTextView.setText(text);
        }
    }

    private void setGaugeVisible(boolean visible) {
        if (!isActivityGone()) {
            progressGauge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setImageRes(int resId) {
        if (!isActivityGone()) {
            imageView.setImageResource(resId);
        }
    }

    /**
     * The ask layout slides right by its own width while fading out, and is set GONE when that
     * animation ends. The progress layout starts transparent. Its start action moves it one width
     * to the left and makes it visible just as the animation begins, so it slides in from the left
     * while fading in.
     */
    private void animateAskOut() {
        askLayout.animate().translationX(askLayout.getWidth()).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                askLayout.setVisibility(View.GONE);
            }
        });
        progressLayout.setAlpha(0.0f);
        progressLayout.animate().translationX(0.0f).alpha(1.0f).withStartAction(new Runnable() {
            @Override
            public void run() {
                progressLayout.setTranslationX(-progressLayout.getWidth());
                progressLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Wraps around instead of stopping. With a step of 6 and a maximum of 100, values go 6, 12 …
     * 96. Then 96 + 6 = 102 exceeds 100, so the value resets to 0 and becomes 6 again.
     */
    private void incrementProgress() {
        if (!isActivityGone()) {
            int value = progressGauge.getValue();
            if (value + progressStep > progressMax) {
                value = 0;
            }
            progressGauge.setValue(value + progressStep);
        }
    }

    /**
     * Hides OK while waiting. Each call starts a new thread that posts one incrementProgress to
     * the main handler per second while polling is true. An interrupt is only printed, and the
     * loop goes on.
     */
    private void startProgressTicker() {
        okButton.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (polling) {
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                incrementProgress();
                            }
                        });
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The thread notices the cleared flag only after its current sleep, so one more tick may still
     * be posted.
     */
    private void stopProgressTicker() {
        polling = false;
        okButton.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the flags and callbacks, copies the texts and icons for the given command code, then
     * opens the popup. "CU1" and "CU" share the same texts. A code matching no branch keeps
     * whatever values an earlier setup call or the constructor left.
     */
    public void setup(ClientObjDataExtended clientData, String commandType, Callable<Void> sendableCommandCallable, boolean joinAskerAndAwaiter, boolean autoConfirm, boolean confirmOnFailure) {
        this.autoConfirm = autoConfirm;
        this.confirmOnFailure = confirmOnFailure;
        this.clientData = clientData;
        this.sendCallable = sendableCommandCallable;
        this.commandType = commandType;


        if (commandType.equals("2")) {
            inProgressText = activity.getResources().getString(StringRes.starterLockDisableInProgress);
            successText = activity.getResources().getString(StringRes.starterLockDisableSuccess);
            errorText = activity.getResources().getString(StringRes.starterLockDisableError);
            inProgressIcon = Drawable2.engine_green;
            successIcon = Drawable2.engine_green;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.starterLockDisableQuestion);
            labelText = activity.getResources().getString(StringRes.starterLockDisableLabel);
        } else if (commandType.equals("CL")) {
            inProgressText = activity.getResources().getString(StringRes.carLocksCloseInProgress);
            successText = activity.getResources().getString(StringRes.carLocksCloseSuccess);
            errorText = activity.getResources().getString(StringRes.carLocksCloseError);
            inProgressIcon = Drawable2.ic_lock_closed_grey;
            successIcon = Drawable2.ic_lock_outline_green_48dp;
            errorIcon = Drawable2.ic_lock_outline_red_48dp;
            questionText = activity.getResources().getString(StringRes.carLocksCloseQuestion);
            labelText = activity.getResources().getString(StringRes.carLocksCloseLabel);
        } else if (commandType.equals("CU1") || commandType.equals("CU")) {
            inProgressText = activity.getResources().getString(StringRes.carLocksOpenInProgress);
            successText = activity.getResources().getString(StringRes.carLocksOpenSuccess);
            errorText = activity.getResources().getString(StringRes.carLocksOpenError);
            inProgressIcon = Drawable2.ic_lock_open_grey;
            successIcon = Drawable2.ic_lock_open_green_48dp;
            errorIcon = Drawable2.ic_lock_open_red_48dp;
            questionText = activity.getResources().getString(StringRes.carLocksOpenQuestion);
            labelText = activity.getResources().getString(StringRes.carLocksOpenLabel);
        } else if (commandType.equals("4")) {
            inProgressText = activity.getResources().getString(StringRes.carSignalInProgress);
            successText = activity.getResources().getString(StringRes.carSignalSuccess);
            errorText = activity.getResources().getString(StringRes.carSignalError);
            inProgressIcon = Drawable2.ic_volume_high_grey600_48dp;
            successIcon = Drawable2.ic_volume_high_black_48dp;
            errorIcon = Drawable2.ic_volume_high_black_48dp;
            questionText = activity.getResources().getString(StringRes.carSignalQuestion);
            labelText = activity.getResources().getString(StringRes.carSignalLabel);
        } else if (commandType.equals("1")) {
            inProgressText = activity.getResources().getString(StringRes.starterLockEnableInProgress);
            successText = activity.getResources().getString(StringRes.starterLockEnableSuccess);
            errorText = activity.getResources().getString(StringRes.starterLockEnableError);
            inProgressIcon = Drawable2.engine_red;
            successIcon = Drawable2.engine_red;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.starterLockEnableQuestion);
            labelText = activity.getResources().getString(StringRes.starterLockEnableLabel);
        } else if (commandType.equals("SE")) {
            inProgressText = activity.getResources().getString(StringRes.serviceModeEnableInProgress);
            successText = activity.getResources().getString(StringRes.serviceModeEnableSuccess);
            errorText = activity.getResources().getString(StringRes.serviceModeEnableError);
            inProgressIcon = Drawable2.engine_red;
            successIcon = Drawable2.engine_red;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.serviceModeEnableQuestion);
            labelText = activity.getResources().getString(StringRes.serviceModeEnableLabel);
        } else if (commandType.equals("SD")) {
            inProgressText = activity.getResources().getString(StringRes.serviceModeDisableInProgress);
            successText = activity.getResources().getString(StringRes.serviceModeDisableSuccess);
            errorText = activity.getResources().getString(StringRes.serviceModeDisableError);
            inProgressIcon = Drawable2.engine_red;
            successIcon = Drawable2.engine_red;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.serviceModeDisableQuestion);
            labelText = activity.getResources().getString(StringRes.serviceModeDisableLabel);

        } else if (commandType.equals("RU")) {
            inProgressText = activity.getResources().getString(StringRes.restartInProgress);
            successText = activity.getResources().getString(StringRes.restartSuccess);
            errorText = activity.getResources().getString(StringRes.restartError);
            inProgressIcon = Drawable2.engine_red;
            successIcon = Drawable2.engine_red;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.restartQuestion);
            labelText = activity.getResources().getString(StringRes.restartLabel);
        } else if (commandType.equals("AC 1")) {
            inProgressText = activity.getResources().getString(StringRes.calibrationStartInProgress);
            successText = activity.getResources().getString(StringRes.calibrationStartSuccess);
            errorText = activity.getResources().getString(StringRes.calibrationStartError);
            inProgressIcon = Drawable2.engine_red;
            successIcon = Drawable2.engine_red;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.calibrationStartQuestion);
            labelText = activity.getResources().getString(StringRes.calibrationStartLabel);
        } else if (commandType.equals("AC 0")) {
            inProgressText = activity.getResources().getString(StringRes.calibrationResetInProgress);
            successText = activity.getResources().getString(StringRes.calibrationResetSuccess);
            errorText = activity.getResources().getString(StringRes.calibrationResetError);
            inProgressIcon = Drawable2.engine_red;
            successIcon = Drawable2.engine_red;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.calibrationResetQuestion);
            labelText = activity.getResources().getString(StringRes.calibrationResetLabel);
        } else if (commandType.equals("AC 2")) {
            inProgressText = activity.getResources().getString(StringRes.calibrationRUpInProgress);
            successText = activity.getResources().getString(StringRes.calibrationRUpSuccess);
            errorText = activity.getResources().getString(StringRes.calibrationRUpError);
            inProgressIcon = Drawable2.engine_red;
            successIcon = Drawable2.engine_red;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.calibrationRUpQuestion);
            labelText = activity.getResources().getString(StringRes.calibrationRUpLabel);
        } else if (commandType.equals("AC 3")) {
            inProgressText = activity.getResources().getString(StringRes.calibrationFUpInProgress);
            successText = activity.getResources().getString(StringRes.calibrationFUpSuccess);
            errorText = activity.getResources().getString(StringRes.calibrationFUpError);
            inProgressIcon = Drawable2.engine_red;
            successIcon = Drawable2.engine_red;
            errorIcon = Drawable2.engine_red;
            questionText = activity.getResources().getString(StringRes.calibrationFUpQuestion);
            labelText = activity.getResources().getString(StringRes.calibrationFUpLabel);
        }

        // joinAskerAndAwaiter becomes showPopup's justAsk: true sends immediately without the
        // Yes/No question.
        showPopup(activity, joinAskerAndAwaiter);


    }

    /**
     * Only while still waiting: replaces the status with the check-in-progress text and vibrates
     * for 500 ms.
     */
    public void showCheckMessage() {
        if (polling) {
            setStatusText(activity.getResources().getString(StringRes.checkInProgress));
            vibrator.vibrate(500);
        }
    }

    /**
     * Ends the wait as a failure. The failure callback replaces the stored success callback, so OK
     * runs it. The 750 ms vibration is longer than the 500 ms used on success.
     */
    public void failCommand(Callable<Void> failCallback) {

        this.successCallable = failCallback;
        stopProgressTicker();
        setImageRes(this.errorIcon);
        if (!confirmOnFailure)
            setStatusText(this.errorText);
        vibrator.vibrate(750);
        setGaugeVisible(false);
        if (confirmOnFailure)
            onClick(okButton);
    }


    /**
     * True also when no activity is set. The view helpers use this to skip updates.
     */
    protected boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    /**
     * OK closes the popup and runs the stored outcome callback. Yes and No first pass two checks:
     * send rights, then whether the client data manager is active. Failing either only shows an
     * info dialog. That holds for No as well, so the popup then stays open.
     */
    @Override
    public void onClick(View v) {
        // popup confirmation logic
        if (v == okButton) {
            stopProgressTicker();
            // popup is null after an earlier dismiss, so a second OK press, or an automatic one
            // after the user closed the popup, skips the dismiss.
            if (popup != null) {
                popup.first.dismiss();
            }
            if (successCallable != null) {
                try {
                    successCallable.call();
                } catch (Exception e) {
                    Logger2.error("setsuccessorerror", e.toString());
                }
            }

        } else {
            // not ok actions. lock, unlock and other from popup
            // make sure is not in read only mode

            if (!ClientDataManager.getInstance().getUser().hasRightsToSendCommands()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringRes.noPrivilegesInfo).setTitle(StringRes.info);
                builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                });
                builder.create().show();
            } else if (!ClientDataManager.getInstance().isActive()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringRes.data_loading).setTitle(StringRes.info);
                builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                });
                builder.create().show();
            } else if (clientData != null) {

                // Starts the wait, slides the question out, then sends. The ticker is started
                // before the send, so the gauge moves even if the send throws.
                if (v == answerYesButton) {
                    setStatusText(inProgressText);
                    setImageRes(inProgressIcon);
                    setGaugeVisible(true);
                    polling = true;
                    startProgressTicker();
                    animateAskOut();
                    try {
                        sendCallable.call();
                    } catch (Exception e) {
                        Logger2.error("sendCommandCallable", e.toString());
                    }
                } else if (v == answerNoButton) {
                    // Stops the ticker before dismissing, so its thread exits. The cancel callback
                    // runs only when one was set.
                    stopProgressTicker();
                    popup.first.dismiss();
                    try {
                        if (cancelCallable != null)
                            cancelCallable.call();
                    } catch (Exception e) {
                        Logger2.error("afterCancelCallable", e.toString());
                    }
                }
            }
        }
    }
}
