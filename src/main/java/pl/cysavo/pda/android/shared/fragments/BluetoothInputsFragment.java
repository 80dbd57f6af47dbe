/*
 * Displays the live state of 16 CAN bits and a set of wired inputs as "1"/"0" cells, and labels
 * input rows with state names taken from ObjInputMapData. onCreateView caches every TextView and
 * builds valueViewsByInput, which maps each DeviceInput value to the name view of its row.
 * showInputBytes decodes a 2- or 6-byte frame into the value cells, and showObjInputData writes
 * labels into the name cells. Both post their work to the UI thread, so they may be called from
 * any thread, but only while the fragment is attached to an activity and after its view was
 * created.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.ObjInputMapData;

public class BluetoothInputsFragment extends ProgressFragment {
    /**
     * Value cells for CAN bits 0-15; in showInputBytes 0-7 come from the byte cb0 and 8-15 from
     * cb1, lowest bit first.
     */
    private TextView canValue0;
    private TextView canValue1;
    private TextView canValue2;
    private TextView canValue3;
    private TextView canValue4;
    private TextView canValue5;
    private TextView canValue6;
    private TextView canValue7;
    private TextView canValue8;
    private TextView canValue9;
    private TextView canValue10;
    private TextView canValue11;
    private TextView canValue12;
    private TextView canValue13;
    private TextView canValue14;
    private TextView canValue15;
    /**
     * Name cells for the CAN rows; these, not the value cells, receive the state labels through
     * valueViewsByInput.
     */
    private TextView canName0;
    private TextView canName1;
    private TextView canName2;
    private TextView canName3;
    private TextView canName4;
    private TextView canName5;
    private TextView canName6;
    private TextView canName7;
    private TextView canName8;
    private TextView canName9;
    private TextView canName10;
    private TextView canName11;
    private TextView canName12;
    private TextView canName13;
    private TextView canName14;
    private TextView canName15;
    /**
     * Value cells for inputs 0-9; inputs 2-9 come from bits 0x01-0x80 of group2 and inputs 0-1
     * from bits 0x01 and 0x02 of group1.
     */
    private TextView inputValue0;
    private TextView inputValue1;
    private TextView inputValue2;
    private TextView inputValue3;
    private TextView inputValue4;
    private TextView inputValue5;
    private TextView inputValue6;
    private TextView inputValue7;
    private TextView inputValue8;
    private TextView inputValue9;
    /**
     * Cells filled from bits 0x01, 0x02 and 0x04 of group0, which only a 6-byte frame provides.
     */
    private TextView inputIgn;
    private TextView inputEng;
    private TextView inputStarterLock;
    /**
     * Name cells for inputs 0-9, the targets of the EB_0 to EB_9 keys.
     */
    private TextView inputName0;
    private TextView inputName1;
    private TextView inputName2;
    private TextView inputName3;
    private TextView inputName4;
    private TextView inputName5;
    private TextView inputName6;
    private TextView inputName7;
    private TextView inputName8;
    private TextView inputName9;

    /**
     * Keyed by DeviceInput.getValue(); null until onCreateView runs, so setStateText needs the
     * view to exist.
     */
    private HashMap<Integer, TextView> valueViewsByInput = null;

    /**
     * Looked up on each call from the fragment's root view, so it needs onCreateView to have
     * returned.
     */
    @Override
    protected FrameLayout getProgressContainer() {
        return (FrameLayout) getView().findViewById(AppResources.IdRes.main_layout);
    }

    /**
     * Every lookup assumes the layout defines the id; a missing one leaves the field null and the
     * first setText on it throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(AppResources.LayoutRes.fragment_bluetooth_inputs, container, false);

        canValue0 = (TextView)result.findViewById(AppResources.IdRes.can_0);
        canValue1 = (TextView)result.findViewById(AppResources.IdRes.can_1);
        canValue2 = (TextView)result.findViewById(AppResources.IdRes.can_2);
        canValue3 = (TextView)result.findViewById(AppResources.IdRes.can_3);
        canValue4 = (TextView)result.findViewById(AppResources.IdRes.can_4);
        canValue5 = (TextView)result.findViewById(AppResources.IdRes.can_5);
        canValue6 = (TextView)result.findViewById(AppResources.IdRes.can_6);
        canValue7 = (TextView)result.findViewById(AppResources.IdRes.can_7);
        canValue8 = (TextView)result.findViewById(AppResources.IdRes.can_8);
        canValue9 = (TextView)result.findViewById(AppResources.IdRes.can_9);
        canValue10 = (TextView)result.findViewById(AppResources.IdRes.can_10);
        canValue11 = (TextView)result.findViewById(AppResources.IdRes.can_11);
        canValue12 = (TextView)result.findViewById(AppResources.IdRes.can_12);
        canValue13 = (TextView)result.findViewById(AppResources.IdRes.can_13);
        canValue14 = (TextView)result.findViewById(AppResources.IdRes.can_14);
        canValue15 = (TextView)result.findViewById(AppResources.IdRes.can_15);

        canName0 = (TextView)result.findViewById(AppResources.IdRes.can_name_0);
        canName1 = (TextView)result.findViewById(AppResources.IdRes.can_name_1);
        canName2 = (TextView)result.findViewById(AppResources.IdRes.can_name_2);
        canName3 = (TextView)result.findViewById(AppResources.IdRes.can_name_3);
        canName4 = (TextView)result.findViewById(AppResources.IdRes.can_name_4);
        canName5 = (TextView)result.findViewById(AppResources.IdRes.can_name_5);
        canName6 = (TextView)result.findViewById(AppResources.IdRes.can_name_6);
        canName7 = (TextView)result.findViewById(AppResources.IdRes.can_name_7);
        canName8 = (TextView)result.findViewById(AppResources.IdRes.can_name_8);
        canName9 = (TextView)result.findViewById(AppResources.IdRes.can_name_9);
        canName10 = (TextView)result.findViewById(AppResources.IdRes.can_name_10);
        canName11 = (TextView)result.findViewById(AppResources.IdRes.can_name_11);
        canName12 = (TextView)result.findViewById(AppResources.IdRes.can_name_12);
        canName13 = (TextView)result.findViewById(AppResources.IdRes.can_name_13);
        canName14 = (TextView)result.findViewById(AppResources.IdRes.can_name_14);
        canName15 = (TextView)result.findViewById(AppResources.IdRes.can_name_15);

        inputValue0 = (TextView)result.findViewById(AppResources.IdRes.input_0);
        inputValue1 = (TextView)result.findViewById(AppResources.IdRes.input_1);
        inputValue2 = (TextView)result.findViewById(AppResources.IdRes.input_2);
        inputValue3 = (TextView)result.findViewById(AppResources.IdRes.input_3);
        inputValue4 = (TextView)result.findViewById(AppResources.IdRes.input_4);
        inputValue5 = (TextView)result.findViewById(AppResources.IdRes.input_5);
        inputValue6 = (TextView)result.findViewById(AppResources.IdRes.input_6);
        inputValue7 = (TextView)result.findViewById(AppResources.IdRes.input_7);
        inputValue8 = (TextView)result.findViewById(AppResources.IdRes.input_8);
        inputValue9 = (TextView)result.findViewById(AppResources.IdRes.input_9);
        inputIgn = (TextView)result.findViewById(AppResources.IdRes.input_ign);
        inputEng = (TextView)result.findViewById(AppResources.IdRes.input_eng);
        inputStarterLock = (TextView)result.findViewById(AppResources.IdRes.input_starterLock);

        inputName0 = (TextView)result.findViewById(AppResources.IdRes.input_name_0);
        inputName1 = (TextView)result.findViewById(AppResources.IdRes.input_name_1);
        inputName2 = (TextView)result.findViewById(AppResources.IdRes.input_name_2);
        inputName3 = (TextView)result.findViewById(AppResources.IdRes.input_name_3);
        inputName4 = (TextView)result.findViewById(AppResources.IdRes.input_name_4);
        inputName5 = (TextView)result.findViewById(AppResources.IdRes.input_name_5);
        inputName6 = (TextView)result.findViewById(AppResources.IdRes.input_name_6);
        inputName7 = (TextView)result.findViewById(AppResources.IdRes.input_name_7);
        inputName8 = (TextView)result.findViewById(AppResources.IdRes.input_name_8);
        inputName9 = (TextView)result.findViewById(AppResources.IdRes.input_name_9);

        // Rebuilt on every view creation so its entries point at the views of the current layout,
        // not at views from an earlier one.
        valueViewsByInput = new HashMap<>();

        // CB_n keys the name cell of CAN row n.
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_0.getValue(), canName0);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_1.getValue(), canName1);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_2.getValue(), canName2);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_3.getValue(), canName3);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_4.getValue(), canName4);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_5.getValue(), canName5);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_6.getValue(), canName6);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_7.getValue(), canName7);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_8.getValue(), canName8);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_9.getValue(), canName9);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_10.getValue(), canName10);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_11.getValue(), canName11);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_12.getValue(), canName12);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_13.getValue(), canName13);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_14.getValue(), canName14);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.CB_15.getValue(), canName15);

        // EB_n keys the name cell of input row n; no key leads to a value cell or to the ignition,
        // engine or starter-lock cells.
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_0.getValue(), inputName0);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_1.getValue(), inputName1);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_2.getValue(), inputName2);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_3.getValue(), inputName3);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_4.getValue(), inputName4);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_5.getValue(), inputName5);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_6.getValue(), inputName6);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_7.getValue(), inputName7);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_8.getValue(), inputName8);
        valueViewsByInput.put(ObjInputMapData.DeviceInput.EB_9.getValue(), inputName9);

        return result;
    }

    /**
     * Writes the string resource into the name cell of the given input; a null input, or one with
     * no entry in the map, is skipped without error.
     */
    private void setStateText(Integer input, int stringResId) {
        if (input != null) {
            if (valueViewsByInput.containsKey(input)) {
                // getString resolves the resource through the fragment's context, so this also
                // needs the fragment attached.
                valueViewsByInput.get(input).setText(getString(stringResId));
            }
        }
    }

    /**
     * Each non-null field of data names the input that carries that state, and that row's label is
     * set to the state's string. If two fields name the same input the later call wins, so
     * WindowsOpen, written last, wins over any field sharing its input. Labels are never cleared,
     * so a row keeps an earlier label until another state is written to it, and null data changes
     * nothing.
     */
    public void showObjInputData(final ObjInputMapData data) {
        // The Runnable reads data when it runs on the UI thread, not at the call, so a caller that
        // changes the object afterwards may see those changes shown.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    setStateText(data.AutoGearBoxStateP, AppResources.StringRes.autogearboxp);
                    setStateText(data.DippedBeam, AppResources.StringRes.dippedbeam);
                    setStateText(data.DoorsOpen, AppResources.StringRes.dooropen);
                    setStateText(data.EngineHoodOpen, AppResources.StringRes.enginehoodopen);
                    setStateText(data.HazardLights, AppResources.StringRes.hazardlights);
                    setStateText(data.LocksOpen, AppResources.StringRes.locksopen);
                    setStateText(data.ParkingBrake, AppResources.StringRes.parkingbrake);
                    setStateText(data.WindowsOpen, AppResources.StringRes.windowopen);
                }
            }
        });
    }

    /**
     * Decodes one input frame; a frame whose length is neither 2 nor 6 leaves every group at its
     * start value, and null data changes nothing.
     */
    public void showInputBytes(final byte[] data) {
        // The array is read when the Runnable runs, not when this method is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    // Byte.MIN_VALUE has only bit 0x80 set, so a group not filled from the frame
                    // shows "1" in its 0x80 cell and "0" in the others; for a 2-byte frame that
                    // means canValue15 reads "1" while the group0 and group1 cells read "0".
                    byte group0 = Byte.MIN_VALUE;
                    byte group1 = Byte.MIN_VALUE;
                    byte group2 = Byte.MIN_VALUE;
                    byte cb0 = Byte.MIN_VALUE;
                    byte cb1 = Byte.MIN_VALUE;

                    // A 2-byte frame is laid out as cb0 then group2; for {0x05, 0x81} canValue0,
                    // canValue2, inputValue2 and inputValue9 read "1", and canValue15 reads "1"
                    // from the start value of cb1.
                    if (data.length == 2) {
                        cb0 = data[0];
                        group2 = data[1];
                    } else if (data.length == 6) {
                        group0 = data[0];
                        group2 = data[1];
                        group1 = data[2];
                        cb0 = data[3];
                        cb1 = data[4];
                    }

                    // The byte is sign-extended to int before masking, but each mask is at most
                    // 0x80, so the result is never negative and > 0 holds exactly when the bit is
                    // set; byte 0x80 gives -128 & 0x80 = 128.
                    canValue0.setText((cb0 & 0x01) > 0 ? "1" : "0");
                    canValue1.setText((cb0 & 0x02) > 0 ? "1" : "0");
                    canValue2.setText((cb0 & 0x04) > 0 ? "1" : "0");
                    canValue3.setText((cb0 & 0x08) > 0 ? "1" : "0");
                    canValue4.setText((cb0 & 0x10) > 0 ? "1" : "0");
                    canValue5.setText((cb0 & 0x20) > 0 ? "1" : "0");
                    canValue6.setText((cb0 & 0x40) > 0 ? "1" : "0");
                    canValue7.setText((cb0 & 0x80) > 0 ? "1" : "0");

                    canValue8.setText((cb1 & 0x01) > 0 ? "1" : "0");
                    canValue9.setText((cb1 & 0x02) > 0 ? "1" : "0");
                    canValue10.setText((cb1 & 0x04) > 0 ? "1" : "0");
                    canValue11.setText((cb1 & 0x08) > 0 ? "1" : "0");
                    canValue12.setText((cb1 & 0x10) > 0 ? "1" : "0");
                    canValue13.setText((cb1 & 0x20) > 0 ? "1" : "0");
                    canValue14.setText((cb1 & 0x40) > 0 ? "1" : "0");
                    canValue15.setText((cb1 & 0x80) > 0 ? "1" : "0");

                    inputValue2.setText((group2 & 0x01) > 0 ? "1" : "0");
                    inputValue3.setText((group2 & 0x02) > 0 ? "1" : "0");
                    inputValue4.setText((group2 & 0x04) > 0 ? "1" : "0");
                    inputValue5.setText((group2 & 0x08) > 0 ? "1" : "0");
                    inputValue6.setText((group2 & 0x10) > 0 ? "1" : "0");
                    inputValue7.setText((group2 & 0x20) > 0 ? "1" : "0");
                    inputValue8.setText((group2 & 0x40) > 0 ? "1" : "0");
                    inputValue9.setText((group2 & 0x80) > 0 ? "1" : "0");
                    inputValue0.setText((group1 & 0x01) > 0 ? "1" : "0");
                    inputValue1.setText((group1 & 0x02) > 0 ? "1" : "0");

                    inputIgn.setText((group0 & 0x01) > 0 ? "1" : "0");
                    inputEng.setText((group0 & 0x02) > 0 ? "1" : "0");
                    inputStarterLock.setText((group0 & 0x04) > 0 ? "1" : "0");
                }
            }
        });
    }
}
