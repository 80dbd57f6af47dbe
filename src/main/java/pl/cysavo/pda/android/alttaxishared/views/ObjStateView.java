/*
 * Lets the user record an object's condition (clean, undamaged, and optional extra conditions)
 * with comments and photos, and keeps the answers in an ObjStateData. Checkbox clicks, comment
 * dialogs, text edits and photo deletions write into that ObjStateData, and most of them then pass
 * its isValid() result to the listener's onValidityChanged. Photo requests and confirmation
 * prompts go to the host through ObjStateListener, and addPhoto is the public entry that places a
 * photo thumbnail. setObjStateViewListener must be called before the user can tap the photo
 * buttons, checkboxes or thumbnails, because several of those handlers call the listener without a
 * null check. setRentData fills the embedded ObjRentView.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;
import pl.cysavo.pda.android.alttaxishared.data.RentParkingData;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.fragments.EditTextDialogFragment;
import pl.cysavo.pda.android.shared.fragments.ProgressDialogFragment;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.ImageLoader;
import pl.cysavo.pda.android.shared.helpers.PhotoHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.DeletableImageView;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;

public class ObjStateView extends FrameLayout implements View.OnClickListener {

    private TextView additionalTitle;
    private TextView additionalDetails;
    private CheckBox additionalCheck;
    private CheckBox cleanCheck;
    private CheckBox damagedCheck;
    /**
     * Kept to build thumbnail ImageViews and cast to Activity for the dialogs' fragment manager,
     * so this view must be created with an Activity context.
     */
    private Context context;
    private ImageLoader imageLoader;
    private ImageView additionalImage;
    private LinearLayout additionalLayout;
    private LinearLayout cleanImagesLayout;
    private LinearLayout damageImagesLayout;
    private Button cleanCommentButton;
    private Button cleanPhotoButton;
    private Button damageCommentButton;
    private Button damagePhotoButton;
    private EditText cleanText;
    private EditText damageText;
    private ObjRentView rentView;
    private ObjStateListener listener;
    /**
     * Set only by setRentData and read back through getObjData.
     */
    private ClientObjDataExtended objData = null;
    /**
     * Starts as an empty instance and is replaced by setObjStateData. Every handler writes into
     * whichever instance is current at the time.
     */
    private ObjStateData objStateData = new ObjStateData();

    public ObjStateView(Context context) {
        super(context);
        this.context = context;
        imageLoader = new ImageLoader(context);
        initViews();
    }

    public ObjStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        imageLoader = new ImageLoader(context);
        initViews();
    }

    public ObjStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        imageLoader = new ImageLoader(context);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), AppResources.LayoutRes.view_obj_state, null);
        addView(rootView);
        rentView = (ObjRentView) rootView.findViewById(AppResources.IdRes.obj_rent_view);
        damagePhotoButton = (Button) rootView.findViewById(AppResources.IdRes.damage_photo_button);
        // Every button and checkbox routes its clicks to this class's onClick, which tells them
        // apart by view id.
        damagePhotoButton.setOnClickListener(this);
        damageCommentButton = (Button) rootView.findViewById(AppResources.IdRes.damage_comment_button);
        damageCommentButton.setOnClickListener(this);
        cleanPhotoButton = (Button) rootView.findViewById(AppResources.IdRes.clean_photo_button);
        cleanPhotoButton.setOnClickListener(this);
        cleanCommentButton = (Button) rootView.findViewById(AppResources.IdRes.clean_comment_button);
        cleanCommentButton.setOnClickListener(this);
        damageImagesLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.damage_images_container_layout);
        cleanImagesLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.clean_images_container_layout);
        additionalLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.additional_layout);
        cleanCheck = (CheckBox) rootView.findViewById(AppResources.IdRes.obj_clean_check_box);
        cleanCheck.setOnClickListener(this);
        damagedCheck = (CheckBox) rootView.findViewById(AppResources.IdRes.obj_damaged_check_box);
        damagedCheck.setOnClickListener(this);
        additionalImage = (ImageView) rootView.findViewById(AppResources.IdRes.additional_image_view);
        additionalCheck = (CheckBox) rootView.findViewById(AppResources.IdRes.additional_check_box);
        additionalCheck.setOnClickListener(this);
        additionalTitle = (TextView) rootView.findViewById(AppResources.IdRes.additional_obj_state_title);
        additionalDetails = (TextView) rootView.findViewById(AppResources.IdRes.additional_obj_state_details);
        cleanText = (EditText) rootView.findViewById(AppResources.IdRes.clean_text_view);
        // Mirrors the comment field into CleanlinessComment on every edit, including programmatic
        // setText calls from the dialog and from setObjStateData. The listener is null-checked
        // here, so edits are still recorded before a listener is set.
        cleanText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                objStateData.CleanlinessComment = s != null ? s.toString() : null;
                if (listener != null) {
                    listener.onValidityChanged(objStateData.isValid());
                }
            }
        });
        damageText = (EditText) rootView.findViewById(AppResources.IdRes.damage_text_view);
        // Same mirroring as the clean field, but into DamageComment.
        damageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                objStateData.DamageComment = s != null ? s.toString() : null;
                if (listener != null) {
                    listener.onValidityChanged(objStateData.isValid());
                }
            }
        });
    }

    /**
     * Removes the thumbnail and its entries from the photo lists that isDamage selects. Each list
     * is null-checked because confirming a ticked checkbox sets both of that group's lists to
     * null. It does not report validity; the caller does that.
     */
    private void removePhoto(String path, String fileName, boolean isDamage, ImageView imageView, LinearLayout containerLayout) {
        containerLayout.removeView(imageView);
        if(isDamage) {
            if(objStateData.DamagePhotos != null) {
                objStateData.DamagePhotos.remove(fileName);
            }
            if(objStateData.DamagePhotoPaths != null) {
                objStateData.DamagePhotoPaths.remove(path);
            }
        }
        else {
            if(objStateData.CleanlinessPhotos != null) {
                objStateData.CleanlinessPhotos.remove(fileName);
            }
            if(objStateData.CleanlinessPhotoPaths != null) {
                objStateData.CleanlinessPhotoPaths.remove(path);
            }
        }
    }

    /**
     * Opens a text dialog prefilled with the current damage comment. A positive answer reveals the
     * field and sets its text, and the watcher then copies that text into DamageComment and
     * reports validity. A negative answer changes nothing.
     */
    private void showDamageCommentDialog() {
        EditTextDialogFragment d = EditTextDialogFragment.newInstance();
        d.setTitleResId(AppResources.StringRes.describe_damage);
        d.setText(objStateData.DamageComment);
        d.setListener(new ProgressDialogFragment.ActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                damageText.setVisibility(VISIBLE);
                damageText.setText(((EditTextDialogFragment) dialog).getInputText());
            }

            @Override
            public void onNegative(DialogFragment dialog) {
            }
        });
        d.show(((Activity) context).getFragmentManager(), "EditTextFragmentDamage");
    }

    /**
     * Cleanliness counterpart of the damage dialog. It uses its own fragment tag and writes
     * CleanlinessComment through the clean field's watcher.
     */
    private void showCleanCommentDialog() {
        EditTextDialogFragment d = EditTextDialogFragment.newInstance();
        d.setTitleResId(AppResources.StringRes.describe_dirtiness);
        d.setText(objStateData.CleanlinessComment);
        d.setListener(new ProgressDialogFragment.ActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                cleanText.setVisibility(VISIBLE);
                cleanText.setText(((EditTextDialogFragment) dialog).getInputText());
            }

            @Override
            public void onNegative(DialogFragment dialog) {
            }
        });
        d.show(((Activity) context).getFragmentManager(), "EditTextFragmentClean");
    }

    /**
     * Appends a thumbnail to the damage or clean container. It does not add anything to
     * objStateData's photo lists. A tap enlarges the photo in the listener's views and arms their
     * delete action for this thumbnail.
     */
    public void addPhoto(final String path, final String fileName, Bitmap bitmap, final boolean isDamage) {
        final LinearLayout containerLayout = isDamage ? damageImagesLayout : cleanImagesLayout;
        final ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        // Layout values are in pixels: each thumbnail is 200 px high with a 6 px right margin, and
        // its width follows the bitmap's aspect ratio through adjustViewBounds.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 200);
        layoutParams.setMargins(0, 0, 6, 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final LinearLayout _containerLayout = containerLayout;
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // fileName is what is handed to PhotoHelper.decodeBase64 for the enlarged view. It
                // is also the value removed from the photos list on delete.
                imageLoader.attachPhoto(imageView,
                        listener.getDeletablePhoto(),
                        listener.getPhotoFrame(),
                        PhotoHelper.decodeBase64(fileName));
                // The shared deletable view gets a new delete listener on every tap, so deleting
                // always acts on the thumbnail tapped last.
                listener.getDeletablePhoto().setOnDeleteClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removePhoto(path, fileName, isDamage, imageView, _containerLayout);
                                listener.onValidityChanged(objStateData.isValid());
                            }
                        }
                );
            }
        });
        containerLayout.addView(imageView);
    }

    public void setRentData(ClientObjDataExtended objData, ClientUserData userData,
                            boolean isAreaVisible, RentParkingData data, int color) {
        this.objData = objData;
        // DateUtils.now() is read at each call, so the shown date is the time of binding.
        rentView.bind(objData, userData, DateUtils.now(), isAreaVisible, data, color);
    }

    /**
     * Showing the section resets AreAdditionalConditionsOk to false, so the user must tick the
     * box. Hiding it counts the conditions as met. An icon or details id of 0 or less hides that
     * part, while the title id is always applied. The checkbox state is not changed here, and no
     * validity change is reported.
     */
    public void setAdditionalConditions(boolean show, int resIconId, int resTextId, int resContentId) {
        if (show) {
            objStateData.AreAdditionalConditionsOk = false;
            additionalLayout.setVisibility(View.VISIBLE);
            if (resIconId > 0) {
                additionalImage.setImageResource(resIconId);
                additionalImage.setVisibility(View.VISIBLE);
            } else {
                additionalImage.setVisibility(View.GONE);
            }
            additionalTitle.setText(resTextId);
            if (resContentId > 0) {
                additionalDetails.setText(resContentId);
                additionalDetails.setVisibility(View.VISIBLE);
            } else {
                additionalDetails.setVisibility(View.GONE);
            }
        } else {
            objStateData.AreAdditionalConditionsOk = true;
            additionalLayout.setVisibility(View.GONE);
        }
    }

    public ClientObjDataExtended getObjData() {
        return objData;
    }

    public ObjStateData getObjStateData() {
        return objStateData;
    }

    /**
     * Dispatches on the clicked view's id. After any branch, the current validity is reported if a
     * listener is set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.damage_photo_button) {
            listener.onDamagePhotoRequested(this);
        } else if (v.getId() == AppResources.IdRes.damage_comment_button) {
            showDamageCommentDialog();
        }
        else if (v.getId() == AppResources.IdRes.clean_photo_button) {
            listener.onCleanPhotoRequested(this);
        }
        else if (v.getId() == AppResources.IdRes.clean_comment_button) {
            showCleanCommentDialog();
        }
        else if (v.getId() == AppResources.IdRes.obj_clean_check_box) {
            // Ticking "clean" while a comment or photo paths exist asks for confirmation. For
            // example, with the comment "seats stained", confirming empties the field, removes the
            // thumbnails, sets the comment and both photo lists to null and keeps the buttons
            // disabled. Cancelling unticks the box, sets IsClean false and re-enables the buttons.
            // The callback does not report validity itself.
            if(this.cleanCheck.isChecked() &&
                    (this.cleanText.getText().toString().length() > 0 ||
                    this.objStateData.CleanlinessPhotoPaths != null && this.objStateData.CleanlinessPhotoPaths.size() > 0)) {
                listener.askConfirmation(AppResources.StringRes.cleanliness_photo_and_description_will_be_deleted, new BaseEngine.ValueCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        // On confirm, the comment and both photo lists are cleared.
                        if (value) {
                            // setText(null) fires the watcher, which stores an empty string. The
                            // assignment below then overwrites it with null, so the two must stay
                            // in this order.
                            cleanText.setText(null);
                            cleanImagesLayout.removeAllViews();
                            objStateData.IsClean = true;
                            objStateData.CleanlinessComment = null;
                            objStateData.CleanlinessPhotoPaths = null;
                            objStateData.CleanlinessPhotos = null;
                        } else {
                            cleanCheck.setChecked(false);
                            objStateData.IsClean = false;
                        }
                        cleanPhotoButton.setEnabled(!value);
                        cleanCommentButton.setEnabled(!value);
                    }
                });
            }
            // These lines read the checkbox again, so the final state is the same whether
            // askConfirmation calls back before it returns or later. Unticking simply re-enables
            // the buttons and sets IsClean false.
            cleanPhotoButton.setEnabled(!this.cleanCheck.isChecked());
            cleanCommentButton.setEnabled(!this.cleanCheck.isChecked());
            objStateData.IsClean = this.cleanCheck.isChecked();
        }
        else if (v.getId() == AppResources.IdRes.obj_damaged_check_box) {
            // Ticking this box sets IsUndamaged. Its prompt, clearing and reverting mirror the
            // clean box, but act on the damage comment, photos and buttons.
            if(damagedCheck.isChecked() &&
                    (damageText.getText().toString().length() > 0 ||
                            this.objStateData.DamagePhotoPaths != null && this.objStateData.DamagePhotoPaths.size() > 0)) {
                listener.askConfirmation(AppResources.StringRes.damage_photo_and_description_will_be_deleted, new BaseEngine.ValueCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        if(value) {
                            damageText.setText(null);
                            damageImagesLayout.removeAllViews();
                            objStateData.IsUndamaged = true;
                            objStateData.DamageComment = null;
                            objStateData.DamagePhotoPaths = null;
                            objStateData.DamagePhotos = null;
                        }
                        else {
                            damagedCheck.setChecked(false);
                            objStateData.IsUndamaged = false;
                        }
                        damagePhotoButton.setEnabled(!value);
                        damageCommentButton.setEnabled(!value);
                    }
                });
            }
            damagePhotoButton.setEnabled(!damagedCheck.isChecked());
            damageCommentButton.setEnabled(!damagedCheck.isChecked());
            objStateData.IsUndamaged = damagedCheck.isChecked();
        }
        else if (v.getId() == AppResources.IdRes.additional_check_box) {
            // The additional checkbox only updates the flag; no prompt is shown and no data is
            // cleared.
            objStateData.AreAdditionalConditionsOk = additionalCheck.isChecked();
        }
        if (listener != null) {
            listener.onValidityChanged(objStateData.isValid());
        }
    }

    /**
     * Replaces the model and pushes its values into the widgets. Each setText fires a watcher that
     * writes back into the new model, so a null comment becomes an empty string. setChecked does
     * not fire the click handler, so button enabled states are left as they were. Fields are only
     * made visible, never hidden, and photo thumbnails are not rebuilt.
     */
    public void setObjStateData(ObjStateData objStateData) {
        this.objStateData = objStateData;
        cleanCheck.setChecked(this.objStateData.IsClean);
        damagedCheck.setChecked(this.objStateData.IsUndamaged);
        additionalCheck.setChecked(this.objStateData.AreAdditionalConditionsOk);
        cleanText.setText(this.objStateData.CleanlinessComment);
        damageText.setText(this.objStateData.DamageComment);
        if(this.objStateData.CleanlinessComment != null && !this.objStateData.CleanlinessComment.isEmpty()) {
            cleanText.setVisibility(VISIBLE);
        }
        if(this.objStateData.DamageComment != null && !this.objStateData.DamageComment.isEmpty()) {
            damageText.setVisibility(VISIBLE);
        }
        if (listener != null) {
            listener.onValidityChanged(this.objStateData.isValid());
        }
    }

    /**
     * Replaces any previous listener; passing null stops the null-checked reports only.
     */
    public void setObjStateViewListener(ObjStateListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks. getPhotoFrame and getDeletablePhoto supply the views for an enlarged photo.
     * askConfirmation answers true to confirm clearing a group. The two photo requests receive
     * this view. onValidityChanged gets objStateData.isValid() after a change.
     */
    public interface ObjStateListener {
        View getPhotoFrame();

        DeletableImageView getDeletablePhoto();

        void askConfirmation(int confirmationMessageRes, BaseEngine.ValueCallback<Boolean> callback);

        void onDamagePhotoRequested(ObjStateView objStateView);

        void onCleanPhotoRequested(ObjStateView objStateView);

        void onValidityChanged(boolean isValid);
    }

}
