/*
 * Drives a vehicle rent screen through its server and car-command steps: checking for a current
 * rent, starting usage and opening the car, then locking and either finishing the rent or
 * cancelling the reservation. Each step runs through asynchronous callbacks, and their result
 * branches mostly check isFinishing before touching the UI. Subclasses supply the vehicle data,
 * the tracking switch and optionally a rent state, and they receive outcomes through empty hook
 * methods. Finishing takes an online route that reads lock state from the Bluetooth service or the
 * server, or an offline route that waits for a beacon before opening a separate finish screen.
 * Error screens are started with request codes 3, 501, 502 and 503, and onActivityResult maps
 * their OK results back into the matching step.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.cysavo.pda.android.alttaxishared.AppResources.StringRes;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.status.StatusCodes;
import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.dialogs.CarCommands;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.operations.RentOperationDispatcher;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.cysavo.pda.android.shared.helpers.CommandProgressDialog;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.DelayedActions.VoidCallback;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine.EngineDoneListener;
import pl.cysavo.pda.android.shared.request.BaseEngine.ResultCallback;
import pl.cysavo.pda.android.shared.services.BTCarControlService;
import pl.garbevio.m.comboclientmobile.tools.BeaconScanner;
import pl.garbevio.m.comboclientmobile.tools.NetworkMonitor;

/**
 * Implements BeaconListener so that onBeaconDetected can complete a confirmation that
 * awaitConfirmation left waiting in pendingCallback.
 */
public abstract class BaseRentActivity extends BaseClientListActivity implements BeaconScanner.BeaconListener {

	/**
	 * Created from getClass(), so log entries carry the concrete subclass name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Stays null unless initContent creates it. Every enqueue and clear checks for null, so with
	 * tracking off all queued operations are skipped.
	 */
	protected RentOperationDispatcher rentTracker = null;

	/**
	 * Reset to false each time a confirmation wait starts, and set to true by any beacon
	 * detection.
	 */
	boolean trackingReady = false;

	/**
	 * Empty hook. It runs after the user confirms a start dialog, either directly or through
	 * stopTracking.
	 */
	protected void onUsageStarted() {}

	/**
	 * Called again at nearly every step instead of being cached. It is dereferenced without a null
	 * check, so it must return data for as long as the activity runs.
	 */
	protected abstract ClientObjDataExtended getClientObjData();

	/**
	 * For an ObjId that StatusCodes.isRetryableStatus accepts, shows the start dialog at once, and
	 * OK queues the stop operation through stopTracking(true). Otherwise openLocks(true) sends the
	 * car command first and shows the same dialog only on success.
	 */
	protected void showRentStarted() {

		if (StatusCodes.isRetryableStatus(getClientObjData().ObjId)) {
			DialogHelper.showTwoButtonDialog(this, getClientObjData().ObjName,
					            	getString(StringRes.rent_started_info_text) + "\n\n" + getPayments(), getString(StringRes.ok), new DialogHelper.DialogCallback() {
								@Override
								public void onPositive() {
									stopTracking(true);
								}

								@Override
								public void onNegative() {
				
								}

			});
		} else {
			openLocks(true);
		}

	}

	/**
	 * In a production build with no network, skips the server and goes to showRentStarted.
	 * Otherwise it asks the server, then opens the locks for an active usage or starts a new one.
	 */
	protected void checkCurrentRent() {

		if(AltTaxiApplication.getInstance().isProductionBuild() && !NetworkMonitor.isNetworkConnected(this)){
			showRentStarted();
		} else {
			// The same tag is passed to hideProgress in onDone, so the indicator is dismissed
			// whether the request fails or succeeds.
			showProgress("GET_CURRENT_RENT_ACTION");
			AltTaxiApi.getCurrentRent(new ResultCallback<RentData>() {

				@Override
				public void onError(int errorCode) {
					ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
				}

				@Override
				public void onResult(RentData rentData) {
					if(!isFinishing()) {
						if(rentData != null &&  rentData.isActiveUsage()) {
							// Passes false, so confirming the dialog for a rent already in
							// progress runs the hook without queuing a stop operation.
							openLocks(false);
						} else {
							startUsage();
						}
					}
				}

				@Override
				public void onDone() {
					hideProgress("GET_CURRENT_RENT_ACTION");
				}
			});
		}
	}

	/**
	 * Sends getRentState(), which is null unless a subclass overrides it, to the server. On
	 * success it logs the start and then shows the dialog or opens the locks.
	 */
	protected void startUsage() {

		showProgress("USAGE_ACTION");
		AltTaxiApi.startUsage(getRentState(), true, null, new ResultCallback<RentData>() {
			@Override
			public void onError(int errorCode) {
				ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
			}

			@Override
			public void onResult(RentData rentData) {

				// Reads getRentState once; subclasses that override it supply the clean and
				// undamaged flags, and a null state logs both as false.
				final ObjStateData startState = getRentState();
				logRentStarted(startState != null && startState.IsClean, startState != null && startState.IsUndamaged);

				if (!isFinishing()) {
										
										// Branches on the ObjId returned by the server rather than
										// on the local vehicle data. OK here calls onUsageStarted
										// directly, so nothing is queued on the tracker.
										if (StatusCodes.isRetryableStatus(rentData.ObjId)) {
											DialogHelper.showTwoButtonDialog(BaseRentActivity.this, getClientObjData().ObjName,
					            			getString(StringRes.rent_started_info_text) + "\n\n" + getPayments(), getString(StringRes.ok), new DialogHelper.DialogCallback() {
										@Override
										public void onPositive() {
											onUsageStarted();
										}
		
										@Override
										public void onNegative() {
		
										}
		
	}

											);

										} else{
											openLocks(false);
										}

				}

			}

			@Override
			public void onDone() {
				hideProgress("USAGE_ACTION");
			}
		});
	}

	/**
	 * Builds the range line shown under the start text, or an empty string when RangeWithoutRefuel
	 * is 0 or below. Example: an electric vehicle with range 120 gives the range_without_charging
	 * text, then ": ~120 " and the km text.
	 */
	private String getPayments() {

		return getClientObjData().RangeWithoutRefuel() > 0 ? ((getClientObjData().isElectric() ? getString(StringRes.range_without_charging)
			: getString(StringRes.range_without_filling)) + ": ~" + getClientObjData().RangeWithoutRefuel() + " " + getString(StringRes.km)) : "";

	}

	/**
	 * The parameter is only forwarded to stopTracking when the user confirms, and it decides
	 * whether the stop operation is queued. A failed command shows a toast and no dialog.
	 */
	private void openLocks(final boolean openLocks) {

		showProgress("LOCKS_ACTION");
		CarCommands.sendSpecialCommand(getClientObjData(), null, new CommandProgressDialog(this, getProgressLayout()), true, true, false, new ResultCallback<Boolean>() {

			@Override
							public void onResult(Boolean hasSucceeded) {

								if (!isFinishing()){

									if (hasSucceeded) {
										DialogHelper.showTwoButtonDialog(BaseRentActivity.this, getClientObjData().ObjName, getString(StringRes.rent_started_info_text) + "\n\n" + getPayments(), getString(StringRes.ok), new DialogHelper.DialogCallback() {

											@Override
											public void onPositive() {
												stopTracking(openLocks);
											}

											@Override
											public void onNegative() {

											}

										});
									} else {
										Toast.makeText(BaseRentActivity.this, StringRes.open_starter_failed, Toast.LENGTH_SHORT).show();
									}

								}
							}

							@Override
							public void onError(int errorCode) {
								ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
							}

							@Override
							public void onDone() {
								hideProgress("LOCKS_ACTION");
							}
						});

	}

	/**
	 * Final, so subclasses keep this order of queuing first and then running the hook.
	 */
	protected final void stopTracking(boolean sendStop) {

		if(sendStop && rentTracker != null){
			// Queues operation code 1 with the current time. This runs only when sendStop is true
			// and a tracker exists; onUsageStarted runs in either case.
			rentTracker.enqueue(getClientObjData().ObjId, 1, getRentState(), DateUtils.now());
		}

		onUsageStarted();

	}

	/**
	 * Read only once, in initContent. Changing its answer later has no effect on rentTracker.
	 */
	protected abstract boolean isTrackingEnabled();

	@Override
	protected void initContent(Bundle savedInstanceState) {

		// Runs the base setup before deciding on tracking.
		super.initContent(savedInstanceState);

		if(AltTaxiApplication.getInstance().isProductionBuild() && isTrackingEnabled()){
			rentTracker = new RentOperationDispatcher(this);
		}
	}

	/**
	 * The default of null flows into the server calls, the tracker and the analytics flags, which
	 * log false for the clean and undamaged values.
	 */
	protected ObjStateData getRentState(){
		return null;
	}

	/**
	 * Captures the vehicle data once, so onRentFinishing receives the same object the unlock
	 * command used. onDone forwards to the listener after errors too, so callers can always
	 * release their own progress state.
	 */
	protected void openObj(final EngineDoneListener engineDoneListener) {

		final ClientObjDataExtended clientObjData = getClientObjData();
		CarCommands.unlockCar(clientObjData, null, new CommandProgressDialog(this, getProgressLayout()), false, false, false, new ResultCallback<Boolean>() {

			@Override
			public void onError(int errorCode) {
				ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
			}

			@Override
			public void onResult(Boolean hasSucceeded) {

				if (hasSucceeded && !isFinishing()) {

					onRentFinishing(clientObjData);
				}
			}

			@Override
			public void onDone() {
				if (engineDoneListener != null) {
					engineDoneListener.onDone();
				}
			}

		});

	}

	/**
	 * A failed lock routes through showErrorDialog with CloseObjErrorActivity and request 503. An
	 * OK result from that screen comes back through onActivityResult and calls this method again
	 * with no listener.
	 */
	protected void closeObjAndFinish(final EngineDoneListener engineDoneListener) {

		final ClientObjDataExtended clientObjData = getClientObjData();
		CarCommands.lockCar(clientObjData, null, new CommandProgressDialog(this, getProgressLayout()), false, true, true, new ResultCallback<Boolean>() {

			@Override	
			public void onResult(Boolean hasSucceeded) {

				if (hasSucceeded && !isFinishing()) {

					// The lock success here calls the onRentStarted hook.
					onRentStarted(clientObjData);
				}
			}

			@Override
			public void onError(int errorCode) {
				showErrorDialog(getClientObjData(), errorCode, StringRes.close_obj_failed, CloseObjErrorActivity.class, 503);
			}

			@Override
			public void onDone() {
				if (engineDoneListener != null) {
					engineDoneListener.onDone();
				}
			}

		});

	}

    /**
     * A single waiting slot shared by awaitConfirmation, its timer and onBeaconDetected. Whichever
     * path finds it first clears it, so a callback completes only once.
     */
    ResultCallback<Boolean> pendingCallback;

    public interface Callback { void call(); }

    // Keeps the callback for onBeaconDetected; reports failure if no beacon is seen within a fixed delay
    public void awaitConfirmation(final ArrayList<String> uuids, final ResultCallback<Boolean> callback) {

        // Cleared at the start of each wait, so an earlier detection does not count for this one.
        trackingReady = false;
        pendingCallback = callback;
        DelayedActions.runDelayed(new VoidCallback() {
            @Override
            public void call() {
                // Compares references so that a timer from an earlier wait does nothing once a
                // newer callback replaced it. Example: wait A starts at 0 s and wait B at 0.5 s.
                // At 1 s, A's timer finds B stored and skips, and B's own timer fires at 1.5 s.
                if (pendingCallback == callback) {
                    pendingCallback = null;
                    callback.onResult(false);
                    callback.onDone();
                }
            }
		}, 1000L);
    }

	/**
	 * Empty hook, called when closeObjAndFinish locks the car successfully.
	 */
	protected void onRentStarted(ClientObjDataExtended clientObjData) {

	}

	/**
	 * Empty hook, called after stopUsage succeeds or when request 3 returns OK with its RentData
	 * extra.
	 */
	protected void onRentFinished(RentData rentData) {
	}

	/**
	 * Empty hook, called after a reservation is cancelled or when a refresh finds no current rent.
	 */
	protected void onRentCleared(){
	}

	protected void onRentFinishing(ClientObjDataExtended clientObjData){}

	/**
	 * Empty hook, called when request 3 returns anything other than RESULT_OK.
	 */
	protected void onRentCancelled(){}

	/**
	 * The message joins the step's failure text and the text for errorCode with a blank line
	 * between them. Code -105 gets a toast and a server lock-state check, and an invalid state
	 * opens errorClass with reqCode so its OK result re-enters through onActivityResult. Any other
	 * code shows a plain dialog with no callback.
	 */
	protected void showErrorDialog(final ClientObjDataExtended clientObjData, int errorCode, int errorStringResId, final Class<? extends FinishErrorActivity2> errorClass, final int reqCode){

		if(!isFinishing()) {
			final String errorString = getString(errorStringResId) + "\n\n" + getString(ErrorCodeHelper.getErrorResId(errorCode));

			if(errorCode == -105){
				Log.w("Toast", errorString);
				Toast.makeText(BaseRentActivity.this, errorString, Toast.LENGTH_LONG).show();

				// Untagged progress, released in onDone whatever the outcome.
				showProgress();
				AltTaxiApi.getMyObjInputState(new ResultCallback<ObjInputStateData>() {
					@Override
					public void onError(int errorCode) {
						ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
					}

					@Override
					public void onResult(ObjInputStateData objInputStateData) {
						if (objInputStateData.isValidForFinishRent()) {
						} else {
							if(!isFinishing()) {
								FinishErrorActivity2.start(errorClass, BaseRentActivity.this, reqCode, clientObjData.ObjId, objInputStateData);
							}
						}
					}

					@Override
					public void onDone() {
						hideProgress();
					}
				});
			} else {
				DialogHelper.showTwoButtonDialog(this, getString(StringRes.info), errorString, getString(StringRes.ok), null);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only OK results drive the next step. 501 restarts finishing, 503 retries the close, and
		// 502 re-polls with four retries.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				case 3:
					final RentData rentData = (RentData)data.getSerializableExtra("RENT_DATA_RESULT_KEY");
					onRentFinished(rentData);
					break;
				case 501:
					stopLocationUpdates();
					break;
				case 503:
					closeObjAndFinish((EngineDoneListener) null);
					break;
				case 502:
					finishWhenClosed(getRentState(), 4);
					break;
			}
		} else {
			// A non-OK result is handled only for request 3; every other code is ignored.
			switch (requestCode) {
				case 3:
					onRentCancelled();
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the tracker before the base teardown runs.
		if(rentTracker!=null) rentTracker.clear();
		super.onDestroy();

	}

	/**
	 * Polls the server's lock state and, while it is not valid for finishing, retries once a
	 * second. With 4, an object that never becomes valid is queried five times before
	 * CloseObjErrorActivity opens with 502. A valid state with doors closed and locks shut cancels
	 * at once; otherwise the car is locked first.
	 */
	private void finishWhenClosed(final ObjStateData rentState, final int retryCounter) {

		showProgress();
		AltTaxiApi.getMyObjInputState(new ResultCallback<ObjInputStateData>() {
			@Override
			public void onError(int errorCode) {
				Toast.makeText(BaseRentActivity.this, StringRes.obj_input_state_loading_failed, Toast.LENGTH_SHORT).show();
				ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
				hideProgress();
			}

			@Override
			public void onResult(ObjInputStateData objInputStateData) {

				if(!isFinishing()) {

					// An ObjId accepted by isRetryableStatus skips the lock checks and cancels
					// directly.
					if(StatusCodes.isRetryableStatus(getClientObjData().getObjId())) {
						cancelRent(rentState);
					} else {

						if (objInputStateData.isValidForFinishRent()) {
							hideProgress();

							if (objInputStateData.DoorsClosed && !objInputStateData.LocksOpen) {
								cancelRent(rentState);
							} else {
								CarCommands.lockCar(getClientObjData(), null, new CommandProgressDialog(BaseRentActivity.this, getProgressLayout()), true, true, true, new ResultCallback<Boolean>() {
									@Override
									public void onError(int errorCode) {
										// A lock error goes to CancelErrorActivity with 502, whose
										// OK result restarts this poll.
										showErrorDialog(getClientObjData(), errorCode, StringRes.close_obj_failed, CancelErrorActivity.class, 502);
									}

									@Override
									public void onResult(Boolean hasSucceeded) {
										if(!isFinishing()) {
											if (hasSucceeded) {
												cancelRent(rentState);
											} else {
												Toast.makeText(BaseRentActivity.this, StringRes.close_obj_failed, Toast.LENGTH_SHORT).show();
											}
										}
									}

									@Override
									public void onDone() {
									}
								});
							}

						} else {
							if (retryCounter > 0) {
								DelayedActions.runDelayed(new VoidCallback() {
									@Override
									public void call() {
										finishWhenClosed(rentState, retryCounter - 1);
									}
								}, 1000L);
							} else {
								// Progress stays shown across the retries and is hidden only on a
								// terminal branch.
								hideProgress();
								CloseObjErrorActivity.start(CloseObjErrorActivity.class, BaseRentActivity.this, 502, getClientObjData().ObjId, objInputStateData);
							}

						}
					}
				}
			}

			@Override
			public void onDone() {

			}
		});
	}

	/**
	 * Analytics are logged even if the activity is finishing, while the toast and onRentCleared
	 * run only when it is not. A server error maps to request 502, whose OK result goes back
	 * through finishWhenClosed.
	 */
	private void cancelRent(final ObjStateData rentState) {

		showProgress();
		AltTaxiApi.cancelReservation(rentState, new ResultCallback<RentData>() {
			@Override
			public void onError(int errorCode) {
				showErrorDialog(getClientObjData(), errorCode, StringRes.reservation_cancel_failed, CancelErrorActivity.class, 502);
			}

			@Override
			public void onResult(RentData rentData) {
				logReservationCancelled(rentState != null, rentState != null && rentState.IsClean, rentState != null && rentState.IsUndamaged);

				if(!isFinishing()) {
					Toast.makeText(BaseRentActivity.this, StringRes.reservation_cancelled, Toast.LENGTH_SHORT).show();
					onRentCleared();
				}
			}

			@Override
			public void onDone() {
				hideProgress();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected ArrayList<Api<? extends Api.ApiOptions.NotRequiredOptions>> getExtraApis() {
		return null;
	}

	/**
	 * The offline finish route. It trusts the Bluetooth service's cached lock state instead of the
	 * server, and with no cached state it shows a dialog and stops. It locks first when the locks
	 * are open or the starter lock is not engaged.
	 */
	private void getUserData() {

		if (StatusCodes.isRetryableStatus(getClientObjData().ObjId)) {
			finishRentWithState(getClientObjData(), getRentState(), true);
		} else {

			final ObjInputStateData idata = BTCarControlService.getInstance().getInputState();
			if (idata == null) {

				DialogHelper.showTitledActionDialog(this, StringRes.info,
					StringRes.no_bt_input_state_data_can_not_finish_rent, StringRes.ok, null);

			} else {

				if (!idata.isValidForFinishRent()) {
					// Request 501 returns OK through onActivityResult, which starts the finish
					// flow again through stopLocationUpdates.
					FinishErrorActivity2.start(FinishErrorActivity.class, this, 501, getClientObjData().ObjId, idata);

				} else if (idata.LocksOpen || !idata.StarterLock) {
					lockAndFinish(getClientObjData(), getRentState(), true);
				} else {
					finishRentWithState(getClientObjData(), getRentState(), true);
				}
			}
		}
	}

	/**
	 * On success, forwards returnCallback unchanged, so the online or offline route picked by the
	 * caller continues after the lock.
	 */
	private void lockAndFinish(final ClientObjDataExtended objData, final ObjStateData rentState, final boolean returnCallback){
		CarCommands.lockCar(objData, null, new CommandProgressDialog(this, getProgressLayout()), true, true, false, new ResultCallback<Boolean>() {
			@Override
			public void onError(int errorCode) {
				showErrorDialog(objData, errorCode, StringRes.close_obj_failed, FinishErrorActivity.class, 501);
			}

			@Override
			public void onResult(Boolean hasSucceeded) {
				if(!isFinishing()) {
					if (hasSucceeded) {
						finishRentWithState(objData, rentState, returnCallback);
					} else {
						Toast.makeText(BaseRentActivity.this, StringRes.close_obj_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onDone() {

			}
		});
	}

    /**
     * Delivers the result and onDone before resuming the Bluetooth service. The resume is skipped
     * when the service has no instance.
     */
    private void completeWithResult(boolean result, ResultCallback<Boolean> callback) {
        callback.onResult(result);
        callback.onDone();


        if(BTCarControlService.getInstance() != null) {
            BTCarControlService.getInstance().resumeService();
        }
    }

	/**
	 * With returnCallback true, waits up to one second for a beacon. A detection queues operation
	 * code 2 and opens NoInternetFinishRentActivity under request 3, while a timeout shows the
	 * no_parking_beacon dialog. With false, it stops usage on the server and hands the RentData to
	 * onRentFinished.
	 */
	private void finishRentWithState(final ClientObjDataExtended objData, final ObjStateData rentState, boolean returnCallback) {
		if(returnCallback){
			showProgress();

	            awaitConfirmation(BTCarControlService.getInstance().getRangingUuids(), new ResultCallback<Boolean>() {
	                @Override
	                public void onResult(Boolean trackingReady) {
	                    if(!isFinishing()) {
		                    if (trackingReady) {
		                        if (rentTracker != null) {
		                            rentTracker.enqueue(objData.ObjId, 2, rentState, DateUtils.now());
		                        }
		                        NoInternetFinishRentActivity.start(BaseRentActivity.this, 3, objData.ObjId);
		                    } else {
		                        DialogHelper.showTitledActionDialog(BaseRentActivity.this, StringRes.info, StringRes.no_parking_beacon, StringRes.ok, null);
		                    }
	                	}
	                }
	
	                @Override
	                public void onError(int errorCode) {
	                    ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
	                }
	
	                @Override
	                public void onDone() {
	                    hideProgress();
	                }
	            });
		} else {

			showProgress("USAGE_ACTION");
			AltTaxiApi.stopUsage(rentState, true, new ResultCallback<RentData>() {
				@Override
				public void onError(int errorCode) {
					showErrorDialog(objData, errorCode, StringRes.rent_finish_failed, FinishErrorActivity.class, 501);
					logger.info("Rent finishing error: " + errorCode);
				}

				@Override
				public void onResult(RentData rentData) {
					// Both costs are divided by 100.0 before logging; for example, 1250 is logged
					// as 12.5.
					logRentFinished(rentData.UsageCostWithoutDiscount / 100.0, rentData.UsageCost / 100.0);
					if(!isFinishing()) {
						onRentFinished(rentData);
					}
					logger.info("Rent finished successfully");
				}

				@Override
				public void onDone() {
					hideProgress("USAGE_ACTION");
				}
			});

		}
	}

	/**
	 * The online finish route. It uses the Bluetooth cached lock state when present, and otherwise
	 * re-checks it once a second up to retriesCounter times before asking the server. With 4, five
	 * local checks are made before the server fallback.
	 */
	private void finishRentWithRetry(final int retriesCounter){

		if(StatusCodes.isRetryableStatus(getClientObjData().ObjId)) {
			finishRentWithState(getClientObjData(), getRentState(), false);
		} else {
			showProgress();
			final ObjInputStateData idata = BTCarControlService.getInstance().getInputState();
			if (idata != null) {
				if (idata.isValidForFinishRent()) {
					hideProgress();
					// Locks first when either the locks are open or the starter lock is off. For
					// example, LocksOpen false with StarterLock true finishes directly.
					if (idata.LocksOpen || !idata.StarterLock) {
						lockAndFinish(getClientObjData(), getRentState(), false);
					} else {
						finishRentWithState(getClientObjData(), getRentState(), false);
					}
				} else {
					hideProgress();
					logger.info("Finish rent error objInputState incorrect: " + idata.toShortString());
					FinishErrorActivity2.start(FinishErrorActivity.class, this, 501, getClientObjData().ObjId, idata);
				}
			} else {
				if (retriesCounter > 0) {
					DelayedActions.runDelayed(new VoidCallback() {
						@Override
						public void call() {
							finishRentWithRetry(retriesCounter - 1);
						}
					}, 1000L);
				} else {
					AltTaxiApi.getMyObjInputState(new ResultCallback<ObjInputStateData>() {
						@Override
						public void onError(int errorCode) {
							Toast.makeText(BaseRentActivity.this, StringRes.obj_input_state_loading_failed, Toast.LENGTH_LONG).show();
							ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
							hideProgress();
						}

						@Override
						public void onResult(ObjInputStateData objInputStateData) {
							if(!isFinishing()) {
								hideProgress();
								// If the Bluetooth state has arrived while the server request was
								// running, a new call with 0 retries decides from the local data
								// instead of the server copy.
								if (BTCarControlService.getInstance().getInputState() != null) {
									finishRentWithRetry(0);
								} else if (objInputStateData.isValidForFinishRent()) {
									if (objInputStateData.LocksOpen || !objInputStateData.StarterLock) {
										lockAndFinish(getClientObjData(), getRentState(), false);
									} else {
										finishRentWithState(getClientObjData(), getRentState(), false);
									}
								} else {
									logger.info("Finish rent error objInputState incorrect: " + objInputStateData.toShortString());
									FinishErrorActivity2.start(FinishErrorActivity.class, BaseRentActivity.this, 501, getClientObjData().ObjId, objInputStateData);
								}
							}
						}

						@Override
						public void onDone() {

						}
					});
				}
			}
		}
	}

	/**
	 * Asks for confirmation, and only the positive answer begins finishing. Cancel does nothing.
	 */
	protected void startLocationUpdates() {

		DialogHelper.showTitledChoiceDialog(this,
				getClientObjData().ObjName,
				getString(StringRes.rent_finishing),
				getString(StringRes.leave_confirmation),
				getString(StringRes.cancel),
				new DialogHelper.DialogCallback() {
					@Override
					public void onPositive() {
						stopLocationUpdates();
					}

					@Override
					public void onNegative() {

					}
				});
	}

	protected void stopLocationUpdates() {

		logger.info("Finish rent started for objId: " + getClientObjData().ObjId);
		// The same production-and-offline test as checkCurrentRent selects the beacon-based route.
		// Otherwise the online route starts with four retries.
		if(AltTaxiApplication.getInstance().isProductionBuild() && !NetworkMonitor.isNetworkConnected(this)) {
			getUserData();
		} else {
			finishRentWithRetry(4);
		}

	}

	/**
	 * A current rent leads to finishWhenClosed with four retries, which ends in a reservation
	 * cancel. With no rent, progress is hidden and onRentCleared runs.
	 */
	private void handleCurrentRent(RentData rentData) {

		if (rentData != null) {
			finishWhenClosed(getRentState(), 4);
		} else {
			hideProgress();
			onRentCleared();
		}

	}

	@Override
	public void onBeaconDetected(String uuid, long duration) {

		// Any uuid and duration count as a detection, so the result passed on is always true.
		trackingReady = true;
		final ResultCallback<Boolean> callback = pendingCallback;
		if (callback != null) {
			// Cleared before completing, so the pending timer's reference check fails and the
			// callback does not receive a second, false result.
			pendingCallback = null;
			completeWithResult(trackingReady, callback);
		}
	}

	/**
	 * Uses the supplied data when given, and fetches the current rent otherwise. Progress is
	 * hidden in onError and in onResult, since onDone here is empty.
	 */
	protected void refreshRent(RentData incomingData) {
		if(incomingData!=null){
			handleCurrentRent(incomingData);
		} else {
			showProgress();
			AltTaxiApi.getCurrentRent(new ResultCallback<RentData>() {
				@Override
				public void onError(int errorCode) {
					hideProgress();
					ErrorCodeHelper.showError(BaseRentActivity.this, errorCode);
				}

				@Override
				public void onResult(RentData rentData) {
					if(!isFinishing()) {
						hideProgress();
						handleCurrentRent(rentData);
					}
				}

				@Override
				public void onDone() {

				}
			});
		}
	}
}
