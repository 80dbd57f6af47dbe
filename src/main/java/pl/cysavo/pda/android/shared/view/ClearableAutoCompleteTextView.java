/*
 * Auto-complete text field with a clear icon at its right edge. A touch-up over the icon's width
 * calls the clear listener, which by default empties the text. A text watcher shows the icon while
 * there is text and hides it when the field is empty. Suggestions are offered at any input length,
 * including none, and filtering runs again whenever the field gains focus with an adapter set.
 */
package pl.cysavo.pda.android.shared.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import pl.cysavo.pda.android.shared.R;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

	boolean justCleared = false;
	private ClearListener defaultClearListener = new ClearListener() {

		@Override
		public void onClear() {
			setText("");

		}
	};
	private ClearListener clearListener = defaultClearListener;

	/**
	 * Field initialisers run before the constructor body, so the icon is already loaded when setUp
	 * uses it.
	 */
	public Drawable clearIcon = getResources().getDrawable(R.drawable.places_ic_clear);
	public Drawable searchIcon = null;

	public ClearableAutoCompleteTextView(Context context) {
		super(context);
		setUp();
	}

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
	}

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setUp();
	}

	/**
	 * Initialize
	 */
	void setUp() {
		// The clear icon goes in the right, third slot; setUp ends with hideClearIcon, so an empty
		// field starts without it.
		setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, clearIcon,
				null);

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ClearableAutoCompleteTextView et = ClearableAutoCompleteTextView.this;

				// Index 2 is the right compound drawable; while it is absent the icon is hidden
				// and taps are ignored here.
				if (et.getCompoundDrawables()[2] == null)
					return false;

				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;

				// Hit test: with width 400, right padding 16 and a 48 px icon, any x above 336
				// counts as a tap on the icon.
				if (event.getX() > et.getWidth() - et.getPaddingRight()
						- clearIcon.getIntrinsicWidth()) {
					clearListener.onClear();
					justCleared = true;

				}
				// Always returns false so the view's own touch handling still runs after a clear.
				return false;
			}

		});

		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() <= 0) {
					hideClearIcon();
				} else {
					showClearIcon();
				}

			}
		});
		hideClearIcon();

	}

	/** remove drawable **/
	public void hideClearIcon() {
		// setCompoundDrawables keeps the drawables' existing bounds, unlike the intrinsic-bounds
		// call in showClearIcon.
		setCompoundDrawables(searchIcon, null, null, null);
	}

	/** display drawable **/
	public void showClearIcon() {
		// The left slot is set to null here, so a search icon is not shown while the field has
		// text.
		setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
	}

	/**
	 * Called when the clear button is tapped
	 */
	public interface ClearListener {
		void onClear();
	}

	@Override
	public boolean enoughToFilter() {
		// Returning true lets filtering run even for empty input.
		return true;
	}

	/* show suggestions when the view gains focus */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null) {
			// Filters the current text with key code 0 so suggestions appear as soon as focus
			// arrives.
			performFiltering(getText(), 0);
		}
	}

	/**
	 * Set image clear button
	 * 
	 * default : image default
	 * 
	 * @param img
	 */
	public void setImgClearButton(Drawable img) {
		// Takes effect on the next showClearIcon and also changes the width used by the hit test.
		clearIcon = img;
	}

	/**
	 * Set image search button
	 * 
	 * default : no images
	 * 
	 * @param img
	 */
	public void setImgSearchButton(Drawable img) {
		// Used by hideClearIcon from its next call on; setUp has already run with a null search
		// icon.
		searchIcon = img;
	}

	/**
	 * Set listen on clear
	 * 
	 * @param clear
	 */

	public void setOnClearListener(final ClearListener clear) {
		// Replaces the default listener, so the text is no longer emptied unless the new listener
		// does it; it must not be null, because a clear tap calls it unconditionally.
		clearListener = clear;
	}

}
