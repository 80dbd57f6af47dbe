/*
 * Shows one vehicle's state as read-only checkboxes, a distance label and a Bluetooth status
 * label, and sends control commands to it by one of two routes: the BTCarControlService singleton
 * or EngineTasks calls keyed by the vehicle's object id. Every send method goes through the shared
 * CommandProgressDialog. It calls setup with the vehicle, a label and a Callable, and that
 * Callable shows a check message, issues the request, and on the reply either calls
 * beginCommandDelayed or failCommand. Display state comes in through updateSwitches,
 * updateFromState, showDistance and showBtState, and all but updateSwitches post their work to the
 * UI thread. setCarData and onCreateView must both have run before any send method, since the
 * sends read clientObj and commandRunner.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.cysavo.pda.android.shared.helpers.CommandProgressDialog;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.services.BTCarControlService;
import pl.garbevio.client.comboclientmobile.engine.EngineTasks;
import pl.garbevio.client.comboclientmobile.engine.ValueListener;

public class CarControlFragment2 extends ProgressFragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Root of the inflated layout, set in onCreateView. getProgressContainer casts it to
	 * FrameLayout, so the layout's root view must be a FrameLayout.
	 */
	View rootView;
	
	/**
	 * The sixteen status checkboxes stay null until onCreateView finds them. They only display
	 * state, because onCreateView makes each one unclickable, and only updateSwitches,
	 * updateFromState and setSwitchesEnabled change them.
	 */
	CheckBox locksOpenSwitch = null;

	CheckBox starterLockSwitch = null;

	CheckBox ignitionSwitch = null;

	CheckBox engineSwitch = null;

	CheckBox windowsSwitch = null;

	CheckBox doorsSwitch = null;

	CheckBox dippedBeamSwitch = null;

	CheckBox engineHoodSwitch = null;

	CheckBox parkingBrakeSwitch = null;

	CheckBox autoGearboxSwitch = null;

	CheckBox checkEngineSwitch = null;

	CheckBox engineReadySwitch = null;

	CheckBox hazardLightsSwitch = null;

	CheckBox keyProtectedSwitch = null;

	CheckBox voiceCallSwitch = null;

	CheckBox userAlarmSwitch = null;

	/**
	 * Holds whatever text showBtState last received; onCreateView starts it at "----".
	 */
	TextView btStateTextView = null;

	/**
	 * Written by showDistance after onCreateView gives it the placeholder "--- m".
	 */
	TextView distanceTextView = null;

	/**
	 * Shared progress dialog that every send method configures and runs through. It is created in
	 * onCreateView, so calling a send method before the view exists throws a NullPointerException.
	 */
	CommandProgressDialog commandRunner = null;

	/**
	 * Vehicle that commands target, supplied through setCarData. The engine-route methods read its
	 * object id, and onCheckedChanged does nothing while it is null.
	 */
	ClientObjDataExtended clientObj = null;

	/**
	 * Optional text field whose content appendTelNum adds to some Bluetooth commands.
	 */
	EditText telNumEditText = null;

	/**
	 * Sends command "1" over Bluetooth. The send itself sits in the Callable handed to setup, so
	 * it happens whenever commandRunner invokes that Callable, not necessarily during this call;
	 * the trailing flags are the same for every send method here.
	 */
	public void sendCommand1ViaBt() {
        commandRunner.setup(clientObj, "1", new Callable<Void>() {
            @Override
            public Void call() {
                // Shows the check message before the request goes out, so the dialog is already up
                // while the reply is awaited.
                commandRunner.showCheckMessage();
                // Sends the bare command string with 7000 as the second argument, the same value
                // every Bluetooth send here uses; the verdict arrives through the callback.
                BTCarControlService.getInstance().sendCommand("1", 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        // Only a true result counts as accepted. The null check comes first so
                        // that a null result goes to failCommand instead of throwing while
                        // unboxing.
                        if (accepted != null && accepted == true) {
                            // Accepted: hands over to the dialog with null arguments, true and
                            // 100, the same call every success path in this class makes.
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            // A false or null result reports failure to the dialog with no extra
                            // argument.
                            commandRunner.failCommand(null);
                        }
                    }
                });
                // Callable<Void> must return a value, and null is the only value of Void.
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Same flow as sendCommand1ViaBt; the label and the string sent are both "2".
	 */
	public void sendCommand2ViaBt() {
        commandRunner.setup(clientObj, "2", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand("2", 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Same Bluetooth flow for command "4"; label and payload match, and no phone number is
	 * appended.
	 */
	public void sendCommand4ViaBt() {
        commandRunner.setup(clientObj, "4", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand("4", 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
    }

	/**
	 * Returns cmd with a space and the phone field's text added when the field is non-empty. For
	 * example, "SE" with field "123" gives "SE 123", and an empty field leaves "SE". It reads
	 * telNumEditText, so it may only run after onCreateView.
	 */
	private String appendTelNum(String cmd) {
		if (!telNumEditText.getText().toString().equals("")) {
			cmd += " " + telNumEditText.getText();
		}
		return cmd;
	}

	/**
	 * Sets up with label "SE", but the string actually sent passes through appendTelNum, so the
	 * label and the payload can differ.
	 */
	public void sendStartEngineViaBt() {
        commandRunner.setup(clientObj, "SE", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                // appendTelNum runs inside call(), so the field is read when the Callable
                // executes, not when sendStartEngineViaBt was invoked.
                BTCarControlService.getInstance().sendCommand(appendTelNum("SE"), 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Bluetooth "SD", with the optional phone number appended as in sendStartEngineViaBt.
	 */
	public void sendStopEngineViaBt() {
        commandRunner.setup(clientObj, "SD", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand(appendTelNum("SD"), 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Bluetooth "RU", also with the optional phone number appended.
	 */
	public void sendRuViaBt() {
        commandRunner.setup(clientObj, "RU", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand(appendTelNum("RU"), 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * The four Bluetooth AC methods differ only in the digit after "AC ". Each sends that string
	 * plus the optional phone number.
	 */
	public void sendAc0ViaBt() {
        commandRunner.setup(clientObj, "AC 0", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand(appendTelNum("AC 0"), 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Bluetooth "AC 1" with the optional phone number.
	 */
	public void sendAc1ViaBt() {
        commandRunner.setup(clientObj, "AC 1", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand(appendTelNum("AC 1"), 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Bluetooth "AC 2" with the optional phone number.
	 */
	public void sendAc2ViaBt() {
        commandRunner.setup(clientObj, "AC 2", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand(appendTelNum("AC 2"), 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Bluetooth "AC 3" with the optional phone number.
	 */
	public void sendAc3ViaBt() {
        commandRunner.setup(clientObj, "AC 3", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand(appendTelNum("AC 3"), 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Bluetooth "CU". Unlike the AC and engine start/stop methods, it sends the command without
	 * the phone number.
	 */
	public void sendCuViaBt() {
            commandRunner.setup(clientObj, "CU", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    BTCarControlService.getInstance().sendCommand("CU", 7000, new BTCarControlService.CommandCallback() {
                        @Override
                        public void onResult(final Boolean accepted) {
                            if (accepted != null && accepted == true) {
                                commandRunner.beginCommandDelayed(null, null, true, 100);
                            } else {
                                commandRunner.failCommand(null);
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Bluetooth "CL", sent as is.
	 */
	public void sendClViaBt() {
        commandRunner.setup(clientObj, "CL", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                BTCarControlService.getInstance().sendCommand("CL", 7000, new BTCarControlService.CommandCallback() {
                    @Override
                    public void onResult(final Boolean accepted) {
                        if (accepted != null && accepted == true) {
                            commandRunner.beginCommandDelayed(null, null, true, 100);
                        } else {
                            commandRunner.failCommand(null);
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Bluetooth "CU1", sent as is.
	 */
	public void sendCu1ViaBt() {
            commandRunner.setup(clientObj, "CU1", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    BTCarControlService.getInstance().sendCommand("CU1", 7000, new BTCarControlService.CommandCallback() {
                        @Override
                        public void onResult(final Boolean accepted) {
                            if (accepted != null && accepted == true) {
                                commandRunner.beginCommandDelayed(null, null, true, 100);
                            } else {
                                commandRunner.failCommand(null);
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Engine-route counterpart of "CU1". It calls EngineTasks.startItemKey with the vehicle's
	 * object id instead of a command string, so clientObj must be set.
	 */
	public void sendCu1ViaEngine() {
        commandRunner.setup(clientObj, "CU1", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                // clientObj.getObjId() is evaluated when the Callable runs, so clientObj must
                // still be non-null at that moment.
                EngineTasks.startItemKey(clientObj.getObjId(), new ValueListener() {
                    @Override
                    public void onValue(Object item, Integer status) {
                        // Only a status of 83 is handled; calls with any other status are ignored
                        // and leave the dialog as it is.
                        if (status == 83) {
                            // With the expected status, a non-null item means success and a null
                            // item means failure.
                            if (item != null) {
                                commandRunner.beginCommandDelayed(null, null, true, 100);
                            } else {
                                commandRunner.failCommand(null);
                            }
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Engine-route "CU" through startItemLabel, acting only on status 81 with the same item check.
	 */
	public void sendCuViaEngine() {
        commandRunner.setup(clientObj, "CU", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                EngineTasks.startItemLabel(clientObj.getObjId(), new ValueListener() {
                    @Override
                    public void onValue(Object item, Integer status) {
                        if (status == 81) {
                            if (item != null) {
                                commandRunner.beginCommandDelayed(null, null, true, 100);
                            } else {
                                commandRunner.failCommand(null);
                            }
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Engine-route "CL" through startItemTitle, acting only on status 85.
	 */
	public void sendClViaEngine() {
        commandRunner.setup(clientObj, "CL", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                EngineTasks.startItemTitle(clientObj.getObjId(), new ValueListener() {
                    @Override
                    public void onValue(Object item, Integer status) {
                        if (status == 85) {
                            if (item != null) {
                                commandRunner.beginCommandDelayed(null, null, true, 100);
                            } else {
                                commandRunner.failCommand(null);
                            }
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Engine-route "1" through startItemName, acting only on status 90.
	 */
	public void sendCommand1ViaEngine() {
        commandRunner.setup(clientObj, "1", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                EngineTasks.startItemName(clientObj.getObjId(), new ValueListener() {
                    @Override
                    public void onValue(Object item, Integer status) {
                        if (status == 90) {
                            if (item != null) {
                                commandRunner.beginCommandDelayed(null, null, true, 100);
                            } else {
                                commandRunner.failCommand(null);
                            }
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Engine-route "2" through startItemCode, acting only on status 87.
	 */
	public void sendCommand2ViaEngine() {
        commandRunner.setup(clientObj, "2", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                EngineTasks.startItemCode(clientObj.getObjId(), new ValueListener() {
                    @Override
                    public void onValue(Object item, Integer status) {
                        if (status == 87) {
                            if (item != null) {
                                commandRunner.beginCommandDelayed(null, null, true, 100);
                            } else {
                                commandRunner.failCommand(null);
                            }
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * From here to the end of the send methods, each engine-route method uses startStringLookup,
	 * passing the command text along with the object id, and each acts only on status 91.
	 */
	public void sendCommand4ViaEngine() {
            commandRunner.setup(clientObj, "4", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    // The lookup string is the same text given to setup as the label.
                    EngineTasks.startStringLookup(clientObj.getObjId(), "4", new ValueListener() {
                        @Override
                        public void onValue(Object item, Integer status) {
                            if (status == 91) {
                                if (item != null) {
                                    commandRunner.beginCommandDelayed(null, null, true, 100);
                                } else {
                                    commandRunner.failCommand(null);
                                }
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Engine-route "SE". Unlike the Bluetooth version, it does not append the phone field.
	 */
	public void sendStartEngineViaEngine() {
        commandRunner.setup(clientObj, "SE", new Callable<Void>() {
            @Override
            public Void call() {
                commandRunner.showCheckMessage();
                EngineTasks.startStringLookup(clientObj.getObjId(), "SE", new ValueListener() {
                    @Override
                    public void onValue(Object item, Integer status) {
                        if (status == 91) {
                            if (item != null) {
                                commandRunner.beginCommandDelayed(null, null, true, 100);
                            } else {
                                commandRunner.failCommand(null);
                            }
                        }
                    }
                });
                return null;
            }
        }, false, true, false);
	}

	/**
	 * Engine-route "SD", also without the phone number.
	 */
	public void sendStopEngineViaEngine() {
            commandRunner.setup(clientObj, "SD", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    EngineTasks.startStringLookup(clientObj.getObjId(), "SD", new ValueListener() {
                        @Override
                        public void onValue(Object item, Integer status) {
                            if (status == 91) {
                                if (item != null) {
                                    commandRunner.beginCommandDelayed(null, null, true, 100);
                                } else {
                                    commandRunner.failCommand(null);
                                }
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Engine-route "RU" through the same string lookup.
	 */
	public void sendRuViaEngine() {
            commandRunner.setup(clientObj, "RU", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    EngineTasks.startStringLookup(clientObj.getObjId(), "RU", new ValueListener() {
                        @Override
                        public void onValue(Object item, Integer status) {
                            if (status == 91) {
                                if (item != null) {
                                    commandRunner.beginCommandDelayed(null, null, true, 100);
                                } else {
                                    commandRunner.failCommand(null);
                                }
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Engine-route "AC 0". The three methods that follow differ only in the digit.
	 */
	public void sendAc0ViaEngine() {
            commandRunner.setup(clientObj, "AC 0", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    EngineTasks.startStringLookup(clientObj.getObjId(), "AC 0", new ValueListener() {
                        @Override
                        public void onValue(Object item, Integer status) {
                            if (status == 91) {
                                if (item != null) {
                                    commandRunner.beginCommandDelayed(null, null, true, 100);
                                } else {
                                    commandRunner.failCommand(null);
                                }
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Engine-route "AC 1".
	 */
	public void sendAc1ViaEngine() {
            commandRunner.setup(clientObj, "AC 1", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    EngineTasks.startStringLookup(clientObj.getObjId(), "AC 1", new ValueListener() {
                        @Override
                        public void onValue(Object item, Integer status) {
                            if (status == 91) {
                                if (item != null) {
                                    commandRunner.beginCommandDelayed(null, null, true, 100);
                                } else {
                                    commandRunner.failCommand(null);
                                }
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Engine-route "AC 2".
	 */
	public void sendAc2ViaEngine() {
            commandRunner.setup(clientObj, "AC 2", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    EngineTasks.startStringLookup(clientObj.getObjId(), "AC 2", new ValueListener() {
                        @Override
                        public void onValue(Object item, Integer status) {
                            if (status == 91) {
                                if (item != null) {
                                    commandRunner.beginCommandDelayed(null, null, true, 100);
                                } else {
                                    commandRunner.failCommand(null);
                                }
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Engine-route "AC 3".
	 */
	public void sendAc3ViaEngine() {
            commandRunner.setup(clientObj, "AC 3", new Callable<Void>() {
                @Override
                public Void call() {
                    commandRunner.showCheckMessage();
                    EngineTasks.startStringLookup(clientObj.getObjId(), "AC 3", new ValueListener() {
                        @Override
                        public void onValue(Object item, Integer status) {
                            if (status == 91) {
                                if (item != null) {
                                    commandRunner.beginCommandDelayed(null, null, true, 100);
                                } else {
                                    commandRunner.failCommand(null);
                                }
                            }
                        }
                    });
                    return null;
                }
            }, false, true, false);
	}

	/**
	 * Safe to call from any thread, because the text update is posted to the UI thread. Nothing
	 * happens while getActivity() returns null.
	 */
	public void showDistance(final String source, final double distance) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Positive distances are rounded to whole metres, so 1234.6 shows "1235 m".
					// Zero or a negative value shows the placeholder "--- m".
					if (distance > 0) {
						distanceTextView.setText(String.format("%.0f", distance) + " m");
					} else {
						distanceTextView.setText("--- m");
					}
				}
			});
		}
	}

	// Each switch reflects whether its input id is present in the active inputs list.
	public void updateSwitches(ArrayList<Integer> activeInputs) {
		// Runs on the calling thread, unlike the other update methods. Checking ignitionSwitch
		// alone stands for all switches, because onCreateView assigns them together; before that
		// the call does nothing.
		if (ignitionSwitch != null) {
            // A null list or an absent id unchecks a switch. For example, [5, 78] checks only
            // ignition and doors and clears the other fourteen. indexOf compares with equals, so
            // the boxed literals match list values by value.
            ignitionSwitch.setChecked(activeInputs != null && activeInputs.indexOf(5) > -1);
            engineSwitch.setChecked(activeInputs != null && activeInputs.indexOf(6) > -1);
            starterLockSwitch.setChecked(activeInputs != null && activeInputs.indexOf(13) > -1);
            checkEngineSwitch.setChecked(activeInputs != null && activeInputs.indexOf(53) > -1);
            locksOpenSwitch.setChecked(activeInputs != null && activeInputs.indexOf(74) > -1);
            windowsSwitch.setChecked(activeInputs != null && activeInputs.indexOf(75) > -1);
            keyProtectedSwitch.setChecked(activeInputs != null && activeInputs.indexOf(76) > -1);
            voiceCallSwitch.setChecked(activeInputs != null && activeInputs.indexOf(77) > -1);
            doorsSwitch.setChecked(activeInputs != null && activeInputs.indexOf(78) > -1);
            parkingBrakeSwitch.setChecked(activeInputs != null && activeInputs.indexOf(79) > -1);
            userAlarmSwitch.setChecked(activeInputs != null && activeInputs.indexOf(8388608) > -1);
            hazardLightsSwitch.setChecked(activeInputs != null && activeInputs.indexOf(85) > -1);
            dippedBeamSwitch.setChecked(activeInputs != null && activeInputs.indexOf(81) > -1);
            engineReadySwitch.setChecked(activeInputs != null && activeInputs.indexOf(102) > -1);
            engineHoodSwitch.setChecked(activeInputs != null && activeInputs.indexOf(103) > -1);
            autoGearboxSwitch.setChecked(activeInputs != null && activeInputs.indexOf(104) > -1);
		}
	}
	
	/**
	 * Posted to the UI thread and skipped when there is no activity. Unlike updateSwitches, it
	 * reads named state fields rather than input ids.
	 */
	public void updateFromState(final ObjInputStateData state) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// IgnitionOff, EngineOff, WindowsClosed and DoorsClosed are stored inverted,
					// so a true off or closed flag unchecks its switch.
					ignitionSwitch.setChecked(!state.IgnitionOff);
		            engineSwitch.setChecked(!state.EngineOff);
		            starterLockSwitch.setChecked(state.StarterLock);
		            // This switch and five others below have no counterpart in the state object
		            // and are always cleared here. They are the same six that setSwitchesEnabled
		            // toggles.
		            checkEngineSwitch.setChecked(false);
		            locksOpenSwitch.setChecked(state.LocksOpen);
		            windowsSwitch.setChecked(!state.WindowsClosed);
		            keyProtectedSwitch.setChecked(false);
		            voiceCallSwitch.setChecked(false);
		            doorsSwitch.setChecked(!state.DoorsClosed);
		            parkingBrakeSwitch.setChecked(false);
		            userAlarmSwitch.setChecked(false);
		            hazardLightsSwitch.setChecked(state.HazardLights);
		            dippedBeamSwitch.setChecked(state.DippedBeam);
		            engineReadySwitch.setChecked(false);
		            engineHoodSwitch.setChecked(state.EngineHoodOpen);
		            autoGearboxSwitch.setChecked(state.AutoGearboxStateP);
				}
			}); 
		}
	}

	// The listed switches are disabled when the flag is true.
	public void setSwitchesEnabled(final boolean enabled) {
		// Touches only six switches, leaving the others' enabled state unchanged. The work is
		// posted to the UI thread and skipped when getActivity() returns null.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    checkEngineSwitch.setEnabled(!enabled);
                    keyProtectedSwitch.setEnabled(!enabled);
                    voiceCallSwitch.setEnabled(!enabled);
                    parkingBrakeSwitch.setEnabled(!enabled);
                    userAlarmSwitch.setEnabled(!enabled);
                    engineReadySwitch.setEnabled(!enabled);
				}
			});
		}
	}
	
	/**
	 * Posts the text to btStateTextView on the UI thread; the update is dropped while
	 * getActivity() returns null.
	 */
	public void showBtState(final String state) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btStateTextView.setText(state);
				}
			});
		}
	}

	/**
	 * Only stores the reference and does not refresh any view. Called before onCreateView, it lets
	 * onCreateView seed the switches from this vehicle's last state.
	 */
	public void setCarData(ClientObjDataExtended clientObjArg) {
		clientObj = clientObjArg;
	}


	/**
	 * Inflates the layout, looks up every view, then seeds state. updateSwitches has to follow the
	 * lookups because it writes to the switch fields, and commandRunner is created last from the
	 * activity and the new root view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutRes.fragment_car_control_extended, container, false);

		locksOpenSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.locks_open_switch);

		starterLockSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.starter_lock_switch);

		ignitionSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.ignition_switch);

		engineSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.engine_switch);

		windowsSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.windows_switch);

		doorsSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.doors_switch);

		dippedBeamSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.dipped_beam_switch);

		engineHoodSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.engine_hood_switch);

		parkingBrakeSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.parking_brake_switch);

		autoGearboxSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.autogearbox_switch);

		checkEngineSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.check_engine_switch);

		engineReadySwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.engine_ready_switch);

		hazardLightsSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.hazard_lights_switch);

		keyProtectedSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.key_protected_switch);

		voiceCallSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.voice_call_switch);

		userAlarmSwitch = (CheckBox) rootView.findViewById(AppResources.IdRes.user_alarm_switch);

		telNumEditText = (EditText) rootView.findViewById(AppResources.IdRes.telNumEditText);

		// Unclickable, so a tap cannot change a switch; checked state changes only through the
		// update methods and onCheckedChanged.
		locksOpenSwitch.setClickable(false);
		starterLockSwitch.setClickable(false);
		ignitionSwitch.setClickable(false);
		engineSwitch.setClickable(false);
		windowsSwitch.setClickable(false);
		doorsSwitch.setClickable(false);
		dippedBeamSwitch.setClickable(false);
		engineHoodSwitch.setClickable(false);
		parkingBrakeSwitch.setClickable(false);
		autoGearboxSwitch.setClickable(false);
		checkEngineSwitch.setClickable(false);
		engineReadySwitch.setClickable(false);
		hazardLightsSwitch.setClickable(false);
		keyProtectedSwitch.setClickable(false);
		voiceCallSwitch.setClickable(false);
		userAlarmSwitch.setClickable(false);
		// Seeds the switches from the last known inputs when a vehicle with a stored state was set
		// beforehand; otherwise they keep the layout's defaults.
		if (clientObj != null && clientObj.getLastState() != null) {
			updateSwitches(clientObj.getLastState().ActiveInputs);
		}

		distanceTextView = (TextView) rootView.findViewById(AppResources.IdRes.distanceTextView);
		distanceTextView.setText("--- m");

		btStateTextView = (TextView) rootView.findViewById(AppResources.IdRes.btStateTextView);
		btStateTextView.setText("----");

		// Built anew on each view creation, so the dialog is always bound to the current root
		// view.
		commandRunner = new CommandProgressDialog(getActivity(), rootView);

		return rootView;
	}
	
	/**
	 * Turns a change of the locks or starter-lock switch into an engine-route command. Changes to
	 * any other button are ignored, and so is every change while clientObj is null.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		if (clientObj != null) {

			if (buttonView == locksOpenSwitch) {
				// Registered before any command starts, so cancelling the dialog flips the switch
				// back to its state before this change.
				commandRunner.setCancelCallable(new Callable<Void>() {
					@Override
					public Void call() {
						locksOpenSwitch.setChecked(!isChecked);
						return null;
					}
				});

				// Turning locks on asks a yes/no/cancel question: yes sends "CU1", no sends "CU",
				// and cancel reverts the switch without sending. Turning locks off sends "CL"
				// directly.
				if (isChecked) {
					DialogHelper.showYesNoCancelDialog(getActivity(), AppResources.StringRes.opencarwithstarterlock, new DialogHelper.ConfirmListener() {
						@Override
						public void onPositive() {
							sendCu1ViaEngine();
						}

						@Override
						public void onNegative() {
							sendCuViaEngine();
						}

						@Override
						public void onNeutral() {
							locksOpenSwitch.setChecked(!isChecked);
						}
					});
				} else {
					sendClViaEngine();
				}
			} else if (buttonView == starterLockSwitch) {
				// Same revert-on-cancel arrangement as for the locks switch.
				commandRunner.setCancelCallable(new Callable<Void>() {
					@Override
					public Void call() {
						starterLockSwitch.setChecked(!isChecked);
						return null;
					}
				});

				// Checked sends command "1" and unchecked sends "2", both through the engine route
				// and with no confirmation dialog.
				if (isChecked) {
					sendCommand1ViaEngine();
				} else {
					sendCommand2ViaEngine();
				}
			}
		}
	}

	/**
	 * Gives ProgressFragment the root view as the container for its progress display; it returns
	 * null until onCreateView has run.
	 */
	@Override protected FrameLayout getProgressContainer() {
		return (FrameLayout) rootView;
	}
}
