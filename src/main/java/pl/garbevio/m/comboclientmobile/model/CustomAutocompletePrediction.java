/*
 * Adapts the Google Places AutocompletePrediction interface to a plain value object that keeps its
 * texts as Strings. A prediction can be built from a live prediction, a Place, raw strings or
 * another instance, then copied freely. The text getters rebuild styled text from the stored
 * strings on each call through toStyledText, and validate checks that the fields needed for
 * display and lookup are present.
 */
package pl.garbevio.m.comboclientmobile.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;

import java.util.List;

public class CustomAutocompletePrediction implements AutocompletePrediction {
    public String FullText;
    public String PrimaryText;
    public String SecondaryText;
    public String PlaceId;

    public CustomAutocompletePrediction(){}

    /**
     * Flattens the styled texts to plain Strings, dropping any spans the source added; the getters
     * apply a style again later.
     */
    public CustomAutocompletePrediction(AutocompletePrediction prediction, CharacterStyle characterStyle){
        this.FullText = prediction.getFullText(characterStyle).toString();
        this.PrimaryText = prediction.getPrimaryText(characterStyle).toString();
        this.SecondaryText = prediction.getSecondaryText(characterStyle).toString();
        this.PlaceId = prediction.getPlaceId();
    }

    public CustomAutocompletePrediction(String fullText, String primaryText, String secondaryText, String placeId){
        this.FullText = fullText;
        this.PrimaryText = primaryText;
        this.SecondaryText = secondaryText;
        this.PlaceId = placeId;
    }

    public CustomAutocompletePrediction(CustomAutocompletePrediction copy){
        this.FullText = copy.FullText;
        this.PrimaryText = copy.PrimaryText;
        this.SecondaryText = copy.SecondaryText;
        this.PlaceId = copy.PlaceId;
    }

    /**
     * The typed search text serves as both full and primary text, and the place's address becomes
     * the secondary text.
     */
    public CustomAutocompletePrediction(String searchText, Place googlePlace){
        this.FullText = searchText;
        this.PrimaryText = searchText;
        this.SecondaryText = googlePlace.getAddress().toString();
        this.PlaceId = googlePlace.getId();
    }


    @Override
    public AutocompletePrediction freeze() {
        return null;
    }

    @Override
    public CharSequence getFullText(CharacterStyle characterStyle) {
        return toStyledText(this.FullText, characterStyle);
    }

    @Override
    public String getPlaceId() {
        return this.PlaceId;
    }

    @Override
    public List<Integer> getPlaceTypes() {
        return null;
    }

    @Override
    public CharSequence getPrimaryText(CharacterStyle characterStyle) {
        return toStyledText(this.PrimaryText, characterStyle);
    }

    @Override
    public CharSequence getSecondaryText(CharacterStyle characterStyle) {
        return toStyledText(this.SecondaryText, characterStyle);
    }

    @Override
    public boolean isDataValid() {
        return false;
    }

    /**
     * Spans the whole value with the given style, or leaves it unstyled when the style is null;
     * the span flags are 0.
     */
    private CharSequence toStyledText(String value, CharacterStyle characterStyle) {
        SpannableString spannableString = new SpannableString(value);

        if (characterStyle != null)
            spannableString.setSpan(characterStyle, 0, value.length(), 0);

        return spannableString;
    }

    /**
     * FullText and PrimaryText must be non-empty and PlaceId non-null, while SecondaryText may be
     * null or empty and still pass.
     */
    public boolean validate(){
        return this.FullText != null && !this.FullText.isEmpty() && this.PrimaryText != null && !this.PrimaryText.isEmpty() && this.PlaceId != null;
    }
}
