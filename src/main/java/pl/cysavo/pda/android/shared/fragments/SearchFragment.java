package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import pl.cysavo.pda.android.shared.R;

/**
 * A search button that opens a text field. While the field is open every edit is passed to the
 * host's filterObjects; opening and closing are reported as onListCollapsed and onListExpanded,
 * since the host's other controls give way to the field.
 */
public class SearchFragment extends Fragment {
    public interface SearchListener {
        void filterObjects(String query);
        void onListCollapsed();
        void onListExpanded();
    }

    private SearchListener listener;
    private EditText searchText;
    private View openButton;
    private View closeButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SearchListener.
        listener = (SearchListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        searchText = (EditText) view.findViewById(R.id.search_edit_text);
        openButton = view.findViewById(R.id.search_open_button);
        closeButton = view.findViewById(R.id.search_close_button);
        openButton.setOnClickListener(v -> setOpen(true));
        closeButton.setOnClickListener(v -> setOpen(false));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including the clearing done when the field closes.
                listener.filterObjects(s.toString());
            }
        });
        return view;
    }

    /**
     * Closes an open search field, clearing the filter.
     *
     * @return true if the field was open, so the back key has been used.
     */
    public boolean handleBackPress() {
        // searchText is null until the view is created, and then there is nothing to close.
        if (searchText == null || searchText.getVisibility() != View.VISIBLE) {
            return false;
        }
        setOpen(false);
        return true;
    }

    private void setOpen(boolean open) {
        // The field and the close button are shown together. The open button shows only while the
        // field is closed.
        searchText.setVisibility(open ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(open ? View.VISIBLE : View.GONE);
        openButton.setVisibility(open ? View.GONE : View.VISIBLE);
        // Needs the fragment attached, since getActivity supplies the input method service.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (open) {
            // Focus comes first because the keyboard is shown for the focused field.
            searchText.requestFocus();
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
            listener.onListCollapsed();
        } else {
            // Clearing the text reports an empty filter through the watcher.
            searchText.setText("");
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            listener.onListExpanded();
        }
    }
}
