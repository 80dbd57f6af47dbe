/*
 * Shows an image, looked up by name through ImageHelper, together with a text, and accepts this
 * content either before or after its view exists.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.helpers.ImageHelper;

public class ImageFragment extends Fragment {
    /** Image name to be displayed */
    private String imageName;

    private String text;
    /** Image view widget to which image content is to be set */
    private ImageView imageView;

    private TextView textView;

    public void reset() {
    }

    /**
     * Values are always stored so onCreateView can apply them later; the widgets are updated at
     * once only when they already exist.
     */
    public void setContent(String text, String imageName) {
        this.imageName = imageName;
        this.text = text;
        if (imageView != null) {
            imageView.setImageDrawable(ImageHelper.getDrawable(getActivity(), this.imageName));
        }
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.LayoutRes.fragment_image, container, false);
        imageView = (ImageView)rootView.findViewById(AppResources.IdRes.fragment_image_view);
        textView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_image_text_view);
        // Loads the drawable only when the view has none yet, keeping an image already set on it;
        // a null name or text leaves that widget as inflated.
        if (imageName != null && imageView.getDrawable() == null) {
            imageView.setImageDrawable(ImageHelper.getDrawable(getActivity(), imageName));
        }
        if (text != null){
            textView.setText(text);
        }
        return rootView;
    }
}
