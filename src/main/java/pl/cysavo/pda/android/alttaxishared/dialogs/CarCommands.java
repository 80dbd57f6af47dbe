/*
 * Runs car lock, unlock, trunk and starter commands behind a progress dialog, preferring a
 * Bluetooth link and falling back to the server. Each public method passes a command code to
 * executeCommand, which sets up the dialog with a task that calls connectAndSend with five
 * retries. connectAndSend sends through BTCarControlService when it is connected, polls every 3000
 * ms while the service is in GattClient mode, and otherwise hands the command to dispatchCommand
 * when the network is up. dispatchCommand asks AltTaxiApi for a GUID and then checks the car's
 * state with it. Failures go through dialog.failCommand before the error code reaches the caller's
 * callback.
 */
package pl.cysavo.pda.android.alttaxishared.dialogs;

import android.os.Handler;

import java.util.concurrent.Callable;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.CommandProgressDialog;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.services.BTCarControlService;
import pl.garbevio.m.comboclientmobile.tools.NetworkMonitor;

/**
 * Stateless holder of static helpers; every call carries its own dialog and callback, so
 * concurrent commands share nothing here.
 */
public class CarCommands {
    /**
     * Gives the dialog the command, the object and the visible, ask and confirm flags, plus a task
     * to run. The send starts only when the dialog calls that task, so whatever the dialog does
     * before calling it happens before anything is sent.
     */
    private static void executeCommand(final String command, final ClientObjDataExtended obj, final String objGuid, final CommandProgressDialog dialog,
                                       boolean visible, boolean ask, boolean confirm,
                                       final BaseEngine.ResultCallback<Boolean> callback) {
        dialog.setup(obj, command, new Callable() {
            @Override
            public Object call() {
                // Arms the dialog's check with a value of 100 before the send begins, so the check
                // is already scheduled when a Bluetooth or server reply comes back.
                dialog.scheduleCheck(100L);
                // A budget of 5 lets connectAndSend wait up to five 3000 ms rounds, about 15 s,
                // for a GATT connection before it falls back to the network.
                connectAndSend(command, objGuid, 5, dialog, callback);
                return null;
            }}, visible, ask, confirm);
    }

    /**
     * Maps each command code to a GUID lookup and a state check. "CU1" and "CU" check that the car
     * is opened, "2" checks that the starter lock is off, and "CL" checks that the car is closed.
     * Any other string matches no branch, so neither the dialog nor the callback is called.
     */
    private static void dispatchCommand(final String command, final CommandProgressDialog dialog, final String objGuid,
                                        final BaseEngine.ResultCallback<Boolean> callback) {
        // Trunk unlock: fetches the GUID for opening the locks with the starter lock off, then
        // checks that the car is opened.
        if (command.equals("CU1")) {
            AltTaxiApi.getOpenLocksAndStarterLockOffObjGuid(new BaseEngine.ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    AltTaxiApi.isObjOpened(result, new BaseEngine.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            // A true check starts the dialog's command phase with the caller's
                            // objGuid, and the dialog's task reports true. A false check is routed
                            // through this listener's own onError with code 5, so it fails the
                            // dialog just as a server error would.
                            if (result)
                                dialog.beginCommand(objGuid, new Callable() {
                                    @Override
                                    public Object call() {
                                        callback.onResult(true);
                                        return null;
                                    }
                                }, false);
                            else
                                onError(5);
                        }

                        // Failing through the dialog first means the caller's onError runs only
                        // when the dialog calls the task it was given.
                        @Override
                        public void onError(final int resultCode) {
                            dialog.failCommand(new Callable() {
                                @Override
                                public Object call() {
                                    callback.onError(resultCode);
                                    return null;
                                }
                            });
                        }

                        // onDone is passed straight through. It is not wrapped in the dialog, so
                        // it may reach the caller before the wrapped onResult or onError does.
                        @Override
                        public void onDone() {
                            callback.onDone();
                        }
                    });
                }

                // The GUID lookup itself failed, so the state check never runs and this code goes
                // to the caller.
                @Override
                public void onError(final int resultCode) {
                    dialog.failCommand(new Callable() {
                        @Override
                        public Object call() {
                            callback.onError(resultCode);
                            return null;
                        }
                    });
                }

                @Override
                public void onDone() {
                    callback.onDone();
                }
            });
        } else if (command.equals("CU")) {
            // Car unlock: like "CU1", but it uses the plain open GUID and shows the check message
            // before asking whether the car is opened.
            AltTaxiApi.getOpenObjGuid(new BaseEngine.ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    // Shown only after a GUID has arrived, so a failed GUID lookup never shows the
                    // check message.
                    dialog.showCheckMessage();
                    AltTaxiApi.isObjOpened(result, new BaseEngine.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            // Same outcome mapping as "CU1": true begins the command with objGuid,
                            // and false becomes error 5.
                            if (result)
                                dialog.beginCommand(objGuid, new Callable() {
                                    @Override
                                    public Object call() {
                                        callback.onResult(true);
                                        return null;
                                    }
                                }, false);
                            else
                                onError(5);
                        }

                        @Override
                        public void onError(final int resultCode) {
                            dialog.failCommand(new Callable() {
                                @Override
                                public Object call() {
                                    callback.onError(resultCode);
                                    return null;
                                }
                            });
                        }

                        @Override
                        public void onDone() {
                            callback.onDone();
                        }
                    });
                }

                @Override
                public void onError(final int resultCode) {
                    dialog.failCommand(new Callable() {
                        @Override
                        public Object call() {
                            callback.onError(resultCode);
                            return null;
                        }
                    });
                }

                @Override
                public void onDone() {
                    callback.onDone();
                }
            });
        } else if (command.equals("2")) {
            // Special command "2": fetches the starter lock off GUID and checks that the starter
            // lock really is off.
            AltTaxiApi.getStarterLockOffGuid(new BaseEngine.ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    dialog.showCheckMessage();
                    AltTaxiApi.isStarterLockOff(result, new BaseEngine.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            // Passes null instead of objGuid to beginCommand, unlike the unlock
                            // branches.
                            if (result)
                                dialog.beginCommand(null, new Callable() {
                                    @Override
                                    public Object call() {
                                        callback.onResult(true);
                                        return null;
                                    }
                                }, false);
                            else
                                onError(5);
                        }

                        @Override
                        public void onError(final int resultCode) {
                            dialog.failCommand(new Callable() {
                                @Override
                                public Object call() {
                                    callback.onError(resultCode);
                                    return null;
                                }
                            });
                        }

                        @Override
                        public void onDone() {
                            callback.onDone();
                        }
                    });
                }

                @Override
                public void onError(final int resultCode) {
                    dialog.failCommand(new Callable() {
                        @Override
                        public Object call() {
                            callback.onError(resultCode);
                            return null;
                        }
                    });
                }

                @Override
                public void onDone() {
                    callback.onDone();
                }
            });
        } else if (command.equals("CL")) {
            // Lock: fetches the close GUID and checks that the car is closed. The check message is
            // not shown for this command.
            AltTaxiApi.getCloseObjGuid(new BaseEngine.ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    AltTaxiApi.isObjClosed(result, new BaseEngine.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            // A confirmed close begins the command with a null GUID. A false check
                            // becomes error 5, as in the other branches.
                            if (result)
                                dialog.beginCommand(null, new Callable() {
                                    @Override
                                    public Object call() {
                                        callback.onResult(true);
                                        return null;
                                    }
                                }, false);
                            else
                                onError(5);
                        }

                        @Override
                        public void onError(final int resultCode) {
                            dialog.failCommand(new Callable() {
                                @Override
                                public Object call() {
                                    callback.onError(resultCode);
                                    return null;
                                }
                            });
                        }

                        @Override
                        public void onDone() {
                            // Refreshes the rec service on the close path before reporting done.
                            // Only this onDone does so, and only after the state check, not after
                            // a failed GUID lookup.
                            ClientDataManager.getInstance().refreshRecService();
                            callback.onDone();
                        }
                    });
                }

                @Override
                public void onError(final int resultCode) {
                    dialog.failCommand(new Callable() {
                        @Override
                        public Object call() {
                            callback.onError(resultCode);
                            return null;
                        }
                    });
                }

                @Override
                public void onDone() {
                    callback.onDone();
                }
            });
        }
    }

    /**
     * Lock command: sends code "CL".
     */
    public static void lockCar(final ClientObjDataExtended obj, final String objGuid, final CommandProgressDialog dialog,
                               boolean visible, boolean ask, boolean confirm,
                               final BaseEngine.ResultCallback<Boolean> callback) {
        executeCommand("CL", obj, objGuid, dialog, visible, ask, confirm, callback);
    }

    // Sends over Bluetooth when connected; otherwise waits for the GATT client to connect
    // (stopping the retries once network is available) and then falls back to the server.
    private static void connectAndSend(final String command, final String objGuid, final int retryCount,
                                       final CommandProgressDialog dialog, final BaseEngine.ResultCallback<Boolean> callback) {
        // Bluetooth path, which needs both a live service instance and an active connection. The
        // command is sent with a 15000 timeout value.
        if (BTCarControlService.getInstance() != null
                && BTCarControlService.getInstance().isConnected()) {
            BTCarControlService.getInstance().sendCommand(command, 15000, new BTCarControlService.CommandCallback() {
                @Override
                public void onResult(Boolean result) {
                    // Three outcomes. A null result fails with 4. True begins the command with
                    // objGuid after a 50 delay, passing true as the flag. False fails with -105.
                    // Each outcome calls onDone right after the result or error.
                    if (result == null)
                        dialog.failCommand(new Callable() {
                            @Override
                            public Object call() {
                                callback.onError(4);
                                callback.onDone();
                                return null;
                            }
                        });
                    else if (result)
                        dialog.beginCommandDelayed(objGuid, new Callable() {
                            @Override
                            public Object call() {
                                callback.onResult(true);
                                callback.onDone();
                                return null;
                            }
                        }, true, 50L);
                    else
                        dialog.failCommand(new Callable() {
                            @Override
                            public Object call() {
                                callback.onError(-105);
                                callback.onDone();
                                return null;
                            }
                        });
                }
            });
        } else if (BTCarControlService.getInstance() != null
                && BTCarControlService.getInstance().getMode() == BTCarControlService.Mode.GattClient
                && retryCount > 0) {
            // The no-argument Handler is bound to the looper of the calling thread, so this method
            // must be called on a thread that has one, such as the main thread. Each retry runs
            // there again after 3000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the network is up, the next call gets a budget of 0, so unless Bluetooth
                    // has connected by then it skips the wait and goes to the server. Otherwise
                    // the budget drops by one. Example: 5 with no network gives calls with 4, 3,
                    // 2, 1 and 0, and the last one fails unless Bluetooth or the network came up.
                    connectAndSend(command, objGuid, NetworkMonitor.isNetworkConnected(dialog.getContext()) ? 0 : retryCount - 1, dialog, callback);
                }
            }, 3000L);
        } else if (NetworkMonitor.isNetworkConnected(dialog.getContext())) {
            // Server fallback; the network is checked again here, because the earlier branches may
            // have been skipped.
            dispatchCommand(command, dialog, objGuid, callback);
        } else {
            // No Bluetooth and no network, reported through the dialog.
            dialog.failCommand(new Callable() {
                @Override
                public Object call() {
                    // Code 4 means the service was in GattClient mode but never connected within
                    // the retries; code 3 means there is no such service and no network at all.
                    callback.onError(BTCarControlService.getInstance() != null
                            && BTCarControlService.getInstance().getMode() == BTCarControlService.Mode.GattClient ?
                            4 : 3);
                    callback.onDone();
                    return null;
                }
            });
        }
    }

    /**
     * Special command: sends code "2", which is checked against the starter lock off state on the
     * server path.
     */
    public static void sendSpecialCommand(final ClientObjDataExtended obj, String objGuid, final CommandProgressDialog dialog,
                                          boolean visible, boolean ask, boolean confirm,
                                          BaseEngine.ResultCallback<Boolean> callback) {
        executeCommand("2", obj, objGuid, dialog, visible, ask, confirm, callback);
    }

    /**
     * Trunk unlock: sends code "CU1".
     */
    public static void unlockTrunk(final ClientObjDataExtended obj, final String objGuid, final CommandProgressDialog dialog,
                                   boolean visible, boolean ask, boolean confirm,
                                   final BaseEngine.ResultCallback<Boolean> callback) {
        executeCommand("CU1", obj, objGuid, dialog, visible, ask, confirm, callback);
    }

    /**
     * Car unlock: sends code "CU".
     */
    public static void unlockCar(final ClientObjDataExtended obj, final String objGuid, final CommandProgressDialog dialog,
                                 boolean visible, boolean ask, boolean confirm,
                                 final BaseEngine.ResultCallback<Boolean> callback) {
        executeCommand("CU", obj, objGuid, dialog, visible, ask, confirm, callback);
    }
}
