/*
 * Lets the user pick one available slot, or ask to check availability again. setSlots must be
 * called before the dialog is created, because onCreateDialog turns the list into an array. The
 * hosting activity must implement SlotSelectionListener, since both the Set button and the neutral
 * button cast getActivity() to it. Set starts disabled in onStart and is enabled once a row is
 * tapped, so onSlotSelected receives a chosen slot.
 */
package pl.cysavo.pda.android.alttaxishared.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.AvailableSlotData;

public class SlotSelectionDialog extends DialogFragment {
    private ArrayList<AvailableSlotData> slots;
    /**
     * Null until a row is tapped; tapping another row replaces it.
     */
    private AvailableSlotData selectedSlot;
    /**
     * Captured in onStart, because the button exists only after the dialog is shown.
     */
    private Button confirmButton;

    public interface SlotSelectionListener {
        void onSlotSelected(AvailableSlotData slot);
        void onCheckAvailability();
    }

    public void setSlots(ArrayList<AvailableSlotData> slots) {
        this.slots = slots;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // An ArrayAdapter labels each row with the slot's toString(). The initial choice of -1
        // leaves no row checked.
        builder.setTitle(AppResources.StringRes.no_vehicle_available_select_slot)
                .setSingleChoiceItems(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice,
                           slots.toArray(new AvailableSlotData[slots.size()])), -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Uses the same index into slots that the array passed to the
                                // adapter was built from.
                                selectedSlot = slots.get(i);
                                // The first tap enables Set, which onStart disabled.
                                confirmButton.setEnabled(true);
                            }
                        })
                .setPositiveButton(AppResources.StringRes.set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((SlotSelectionListener)getActivity()).onSlotSelected(selectedSlot);
                    }
                })
                .setNegativeButton(AppResources.StringRes.cancel, null)
                .setNeutralButton(getString(AppResources.StringRes.check_availability), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((SlotSelectionListener)getActivity()).onCheckAvailability();
                    }
                });

        return builder.create();
    }

    /**
     * Runs after the dialog is shown, so getButton returns a real button here.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if(d != null) {
            // -1 is DialogInterface.BUTTON_POSITIVE, the Set button.
            confirmButton = d.getButton(-1);
            confirmButton.setEnabled(false);
        }
    }
}
