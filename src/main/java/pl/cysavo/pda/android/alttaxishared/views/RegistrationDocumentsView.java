/*
 * Form for driving-licence data: two licence photos, licence number, issue and expiration dates
 * chosen with a date picker, and a PESEL field. A photo button checks camera permission, then
 * takePhoto starts the camera through PhotoHelper and stores the returned file path as pending.
 * When the host forwards onActivityResult, LoadPhotoTask decodes that file off the main thread
 * and, on success, promotes the pending path to the confirmed one and shows the picture.
 * setUserData copies fields and Base64 photos into the user data and accumulates a change mask.
 * The host must call setParentActivity before photos are taken and forward both activity and
 * permission results; the Bundle overloads save and restore the first photo's paths.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.activities.ProgressActivity;
import pl.cysavo.pda.android.shared.helpers.PhotoHelper;

public class RegistrationDocumentsView extends AbstractContentView implements TextWatcher
{
    private Button drivingLicenseButton;
    private Button drivingLicenseButton2;
    private String photoPath1;
    private String photoPath2;
    private String pendingPhotoPath1; // ścieżka do zdjęcia, która nie przeszła jeszcze weryfikacji poprawności
    private String pendingPhotoPath2; // ścieżka do zdjęcia, która nie przeszła jeszcze weryfikacji poprawności
    private EditText issueDateEdit;
    private EditText expirationDateEdit;
    private ImageView drivingLicenseImage;
    private ImageView drivingLicenseImage2;
    private TextInputLayout drivingLicenseNumberLayout;
    private TextInputLayout issueDateLayout;
    private TextInputLayout peselLayout;
    /**
     * Supplies the camera intent, the permission request and the progress indicator; it must be
     * set before any photo button is pressed or a photo result arrives.
     */
    private ProgressActivity parentActivity;
    private AltTaxiUserData licenseData = new AltTaxiUserData();
    /**
     * Bits are only ever ORed in here, so once setUserData has reported a data type, it stays in
     * the mask for the rest of this view's life.
     */
    private long dataChangeMask = 0;
    /**
     * Remembers which button asked for camera permission, so onRequestPermissionsResult takes the
     * matching photo once access is granted.
     */
    private boolean photoRequestFirst = true;
    /**
     * When true, isReady no longer requires the two photos.
     */
    private boolean editMode = false;
    /**
     * Decides whether setUserData copies the PESEL text and reports its bit.
     */
    private boolean peselEnabled = true;

    /**
     * One pattern is used both to display dates and to parse them back, so text written by
     * formatDate always parses.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public RegistrationDocumentsView(Context context)
    {
        super(context);
    }

    private String formatDate(Date date)
    {
        return dateFormat.format(date);
    }

    /**
     * Returns null when the text does not match the pattern, including empty text, after printing
     * the stack trace. Callers treat null as a missing or invalid date.
     */
    private Date parseDate(String date)
    {
        Date result = null;
        try
        {
            result = dateFormat.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A null bitmap changes nothing, so a failed decode leaves the image and the button label as
     * they were. The first flag picks which button switches to the edit label and icon.
     */
    private void showPhoto(ImageView image, Bitmap photo, boolean first)
    {
        if (photo != null)
        {
            image.setImageBitmap(photo);
            image.setVisibility(VISIBLE);
            if (first)
            {
                drivingLicenseButton.setText(AppResources.StringRes.edit);
                drivingLicenseButton.setCompoundDrawablesWithIntrinsicBounds(pl.cysavo.pda.android.shared.AppResources.Drawable2.ic_edit_gray_24px, 0, 0, 0);
            }
            else
            {
                drivingLicenseButton2.setText(AppResources.StringRes.edit);
                drivingLicenseButton2.setCompoundDrawablesWithIntrinsicBounds(pl.cysavo.pda.android.shared.AppResources.Drawable2.ic_edit_gray_24px, 0, 0, 0);
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground decodes on a worker thread, and onPostExecute hands the bitmap
     * back on the main thread. The progress indicator is started in onPreExecute and ended in
     * onPhotoLoaded.
     */
    private class LoadPhotoTask extends AsyncTask
    {
        private boolean firstPhoto;

        public LoadPhotoTask(boolean firstPhoto)
        {
            this.firstPhoto = firstPhoto;
        }

        protected Bitmap loadBitmap(Void... params)
        {
            // Decodes the pending path, not the confirmed one, because the new photo is confirmed
            // only after it decodes.
            Bitmap photo = PhotoHelper.decodeFile(firstPhoto ? pendingPhotoPath1 : pendingPhotoPath2);
            return photo;
        }

        protected void onPhotoLoaded(Bitmap photo)
        {
            parentActivity.endDefaultProgress();
            // only a successfully loaded photo is accepted
            if (photo != null)
            {
                if (firstPhoto)
                    photoPath1 = pendingPhotoPath1;
                else
                    photoPath2 = pendingPhotoPath2;
            }
            // Called even for a null photo, where it does nothing. notifyContainer lets the host
            // re-check readiness after a photo changes.
            showPhoto(firstPhoto ? drivingLicenseImage : drivingLicenseImage2, photo, firstPhoto);
            notifyContainer();
        }

        @Override
        protected void onPreExecute()
        {
            parentActivity.startDefaultProgress();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadBitmap((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            onPhotoLoaded((Bitmap) o);
        }
    }

    /**
     * The returned path becomes pending until the camera result arrives. A null path means the
     * photo file could not be created, so the user sees a toast, and the camera result later
     * decodes a null path.
     */
    private void takePhoto(boolean first)
    {
        if (first)
        {
            pendingPhotoPath1 = PhotoHelper.startCameraIntent(parentActivity, REQUEST_TAKE_PHOTO1,
                    AltTaxiApplication.getInstance().getApiUrl(), false, "drivingLicensePhotoFileName1");
            if (pendingPhotoPath1 == null)
            {
                Toast.makeText(getContext(), AppResources.StringRes.photo_file_creation_failed, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            pendingPhotoPath2 = PhotoHelper.startCameraIntent(parentActivity, REQUEST_TAKE_PHOTO2,
                    AltTaxiApplication.getInstance().getApiUrl(), false, "drivingLicensePhotoFileName2");
            if (pendingPhotoPath2 == null)
            {
                Toast.makeText(getContext(), AppResources.StringRes.photo_file_creation_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The two request codes tell onActivityResult which photo came back. The permission code is
     * checked separately in onRequestPermissionsResult.
     */
    private static final int REQUEST_TAKE_PHOTO1 = 401;
    private static final int REQUEST_TAKE_PHOTO2 = 402;
    private static final int REQUEST_TAKE_PHOTO_PERMISSIONS = 1001;

    /**
     * The host must forward its results here. Cancelled or unrelated results are ignored, so a
     * confirmed photo stays in place when the user backs out of the camera.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_TAKE_PHOTO1 || requestCode == REQUEST_TAKE_PHOTO2))
        {
            new LoadPhotoTask(requestCode == REQUEST_TAKE_PHOTO1).execute(new Void[0]);
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return AppResources.LayoutRes.register_documents;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first permission entry is checked. The photo taken is the one whose button last
        // set photoRequestFirst.
        if (requestCode == REQUEST_TAKE_PHOTO_PERMISSIONS && permissions.length > 0 &&
                permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            takePhoto(photoRequestFirst);
        }
    }

    @Override
    protected void bindViews(View root)
    {
        drivingLicenseButton = (Button) root.findViewById(AppResources.IdRes.driver_license_button);
        drivingLicenseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without camera permission, the click records which photo is wanted and asks for
                // access. The photo is then taken from onRequestPermissionsResult instead of here.
                if (ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    photoRequestFirst = true;
                    ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_TAKE_PHOTO_PERMISSIONS);
                }
                else
                {
                    takePhoto(true);
                }
            }
        });
        drivingLicenseButton2 = (Button) root.findViewById(AppResources.IdRes.driver_license_button2);
        drivingLicenseButton2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    photoRequestFirst = false;
                    ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_TAKE_PHOTO_PERMISSIONS);
                }
                else
                {
                    takePhoto(false);
                }
            }
        });

        issueDateEdit = (EditText) root.findViewById(AppResources.IdRes.registration_documents_driving_licence_issue_date_edit_text);
        expirationDateEdit = (EditText) root.findViewById(AppResources.IdRes.registration_documents_driving_licence_expiration_date_edit_text);
        drivingLicenseImage = (ImageView) root.findViewById(AppResources.IdRes.registration_documents_driving_licence_image_view);
        drivingLicenseImage2 = (ImageView) root.findViewById(AppResources.IdRes.registration_documents_driving_licence_image_view2);
        drivingLicenseNumberLayout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_documents_driving_licence_number_input_layout);
        drivingLicenseNumberLayout.getEditText().addTextChangedListener(this);

        issueDateLayout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_documents_driving_licence_issue_date_input_layout);
        issueDateEdit.addTextChangedListener(this);
        issueDateEdit.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Opens on finger-up, with the picker starting at today's date.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Launch date picker dialog
                    DatePickerDialog dialog = new DatePickerDialog(
                            getContext(), new DatePickerDialog.OnDateSetListener()
                    {

                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day)
                        {
                            Calendar calendar = Calendar.getInstance();
                            // Calendar.set keeps the current time of day and takes the picker's
                            // zero-based month as is; formatDate then drops the time, leaving only
                            // the chosen day.
                            calendar.set(year, month, day);
                            issueDateEdit.setText(formatDate(calendar.getTime()));
                        }
                    }, Calendar.getInstance().get(Calendar.YEAR),
                            Calendar.getInstance().get(Calendar.MONTH),
                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
                // Returning true consumes every touch, so the EditText's own touch handling does
                // not run and the field is changed only through the picker.
                return true;
            }
        });

        expirationDateEdit.addTextChangedListener(this);
        expirationDateEdit.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // A tap within the width of the right-hand compound drawable, measured from
                    // the field's right edge, clears the date, which makes the expiration date
                    // optional. Any other tap opens the picker.
                    if (event.getAction() == MotionEvent.ACTION_UP &&
                            event.getRawX() >= (expirationDateEdit.getRight() - expirationDateEdit.getCompoundDrawables()[2].getBounds().width()))
                    {
                        expirationDateEdit.getText().clear();
                    }
                    else
                    {
                        // Launch date picker dialog
                        DatePickerDialog dialog = new DatePickerDialog(
                                getContext(), new DatePickerDialog.OnDateSetListener()
                        {

                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day)
                            {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, month, day);
                                expirationDateEdit.setText(formatDate(calendar.getTime()));
                            }
                        }, Calendar.getInstance().get(Calendar.YEAR),
                                Calendar.getInstance().get(Calendar.MONTH),
                                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                        dialog.show();
                    }
                }

                return true;
            }
        });

        peselLayout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_documents_pesel_input_layout);
        peselLayout.getEditText().addTextChangedListener(this);
    }

    @Override
    public void setUserData(AltTaxiUserData userData)
    {
        // An empty or badly formatted issue date becomes null. The expiration date is parsed only
        // when non-empty, so an empty field gives null without a parse attempt.
        userData.DrivingLicenseIssueDate = parseDate(issueDateEdit.getText().toString());
        userData.DrivingLicenseExpirationDate = (expirationDateEdit.getText().length() > 0) ?
                parseDate(expirationDateEdit.getText().toString()) : null;
        userData.DrivingLicenseNumber = drivingLicenseNumberLayout.getEditText().getText().toString();
        // The licence-data bit is set on every call, whether or not anything was edited.
        dataChangeMask |= AltTaxiUserData.DataType.DriverLicenseData.getValue();

        if (peselEnabled)
        {
            userData.PESEL = peselLayout.getEditText().getText().toString();
            dataChangeMask |= AltTaxiUserData.DataType.PESEL.getValue();
        }

        // The photo bit is set whenever a confirmed path exists. The Base64 string is overwritten
        // only when loading succeeds, otherwise the object keeps its previous photo.
        if (photoPath1 != null)
        {
            userData.DrivingLicencePhotoPath1 = photoPath1;
            dataChangeMask |= AltTaxiUserData.DataType.DriverLicensePhoto.getValue();
            String photo = PhotoHelper.loadScaledJpegBase64(photoPath1);
            if (photo != null)
            {
                userData.DrivingLicensePhoto = photo;
            }
        }
        if (photoPath2 != null)
        {
            userData.DrivingLicencePhotoPath2 = photoPath2;
            dataChangeMask |= AltTaxiUserData.DataType.DriverLicensePhoto.getValue();
            String photo = PhotoHelper.loadScaledJpegBase64(photoPath2);
            if (photo != null)
            {
                userData.DrivingLicensePhoto2 = photo;
            }
        }
    }

    @Override
    public void setUserData(AltTaxiUserData userData, Bundle bundle)
    {
        // A null user object skips the copy but still saves the paths.
        if (userData != null)
            setUserData(userData);

        // The confirmed and pending paths of the first photo are stored, so a camera result that
        // arrives after the activity is recreated can still be loaded.
        bundle.putString(DRIVING_LICENSE_PHOTO_PATH_KEY, photoPath1);
        bundle.putString(CURRENT_PHOTO_PATH_KEY, pendingPhotoPath1);
    }

    @Override
    public void setUserAndPayments(AltTaxiUserData userData, Object payments)
    {
        // Only empty fields are filled, so text the user has already entered survives a later
        // call, for example after a restore.
        if (userData != null)
        {
            licenseData = userData;
            if (userData.DrivingLicenseIssueDate != null && issueDateEdit.getText().toString().isEmpty())
            {
                issueDateEdit.setText(formatDate(userData.DrivingLicenseIssueDate));
            }
            if (userData.DrivingLicenseExpirationDate != null && expirationDateEdit.getText().toString().isEmpty())
            {
                expirationDateEdit.setText(formatDate(userData.DrivingLicenseExpirationDate));
            }
            if (drivingLicenseNumberLayout.getEditText().getText().toString().isEmpty())
            {
                drivingLicenseNumberLayout.getEditText().setText(userData.DrivingLicenseNumber);
            }
            if (peselLayout.getEditText().getText().toString().isEmpty())
            {
                peselLayout.getEditText().setText(userData.PESEL);
            }
        }

        // Photos are redrawn from the confirmed paths, decoding on the calling thread.
        if (photoPath1 != null)
        {
            Bitmap photo = PhotoHelper.decodeFile(photoPath1);
            showPhoto(drivingLicenseImage, photo, true);
        }
        if (photoPath2 != null)
        {
            Bitmap photo = PhotoHelper.decodeFile(photoPath2);
            showPhoto(drivingLicenseImage2, photo, false);
        }
    }

    @Override
    public void setUserAndPayments(AltTaxiUserData userData, Object payments, Bundle bundle)
    {
        // The paths are restored before setUserAndPayments so that it can redisplay the photos.
        // The form's values are then written straight back into userData.
        if (bundle != null)
        {
            photoPath1 = bundle.getString(DRIVING_LICENSE_PHOTO_PATH_KEY);
            pendingPhotoPath1 = bundle.getString(CURRENT_PHOTO_PATH_KEY);
        }
        setUserAndPayments(userData, payments);
        setUserData(userData);
    }

    private static final String DRIVING_LICENSE_PHOTO_PATH_KEY = "DRIVING_LICENSE_PHOTO_PATH_KEY";
    private static final String CURRENT_PHOTO_PATH_KEY = "CURRENT_PHOTO_PATH_KEY";

    @Override
    public boolean isReady()
    {
        boolean ok = true;
        // Outside edit mode, a missing photo returns false at once, so the text fields are neither
        // checked nor marked until both photos exist.
        if (!editMode)
        {
            if (!PhotoHelper.hasContent(photoPath1))
            {
                drivingLicenseButton.setError(getResources()
                        .getString(AppResources.StringRes.value_must_not_be_empty));
                container.scrollToView(drivingLicenseButton);
                return false;
            }
            if (!PhotoHelper.hasContent(photoPath2))
            {
                drivingLicenseButton2.setError(getResources()
                        .getString(AppResources.StringRes.value_must_not_be_empty));
                container.scrollToView(drivingLicenseButton2);
                return false;
            }
            else drivingLicenseButton.setError(null);
        }
        // Each failing text field calls scrollToView in turn, unlike the photo checks, which stop
        // at the first failure.
        if (drivingLicenseNumberLayout.getEditText().getText().toString().length() == 0)
        {
            drivingLicenseNumberLayout.setError(getResources()
                    .getString(AppResources.StringRes.value_must_not_be_empty));
            container.scrollToView(drivingLicenseNumberLayout);
            ok=false;
        }
        else
        {
            drivingLicenseNumberLayout.setError(null);
        }
        // An unparseable issue date gets the same empty-value message as a missing one. The
        // expiration date is not checked here.
        if (issueDateLayout.getEditText().getText().toString().length() == 0 ||
                parseDate(issueDateEdit.getText().toString()) == null)
        {
            issueDateLayout.setError(getResources()
                    .getString(AppResources.StringRes.value_must_not_be_empty));
            container.scrollToView(issueDateLayout);
            ok = false;
        }
        else
        {
            issueDateLayout.setError(null);
        }

        // The PESEL check runs even when setPeselEnabled(false) has disabled the field.
        if (peselLayout.getEditText().getText().toString().length() == 0)
        {
            peselLayout.setError(getResources()
                    .getString(AppResources.StringRes.value_must_not_be_empty));
            container.scrollToView(peselLayout);
            ok = false;
        }
        else
        {
            peselLayout.setError(null);
        }

        return ok;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Edits to the number, either date or PESEL call notifyContainer, so the host can re-check
        // readiness.
        notifyContainer();
    }

    /**
     * Resets only the first photo's confirmed and pending paths, so the next setUserData no longer
     * copies that photo.
     */
    public void clearPhotoPaths()
    {
        photoPath1 = null;
        pendingPhotoPath1 = null;
    }

    public void setDrivingLicenseButtonAsEditMode(boolean edit)
    {
        // Besides relabelling both buttons, this flag turns off the photo requirement in isReady.
        editMode = edit;
        drivingLicenseButton.setText(edit ? AppResources.StringRes.edit : AppResources.StringRes.add);
        drivingLicenseButton.setCompoundDrawablesWithIntrinsicBounds(edit ?
                pl.cysavo.pda.android.shared.AppResources.Drawable2.ic_edit_gray_24px :
                pl.cysavo.pda.android.shared.AppResources.Drawable2.ic_add_circle_outline_grey_24dp, 0, 0, 0);
        drivingLicenseButton2.setText(edit ? AppResources.StringRes.edit : AppResources.StringRes.add);
        drivingLicenseButton2.setCompoundDrawablesWithIntrinsicBounds(edit ?
                pl.cysavo.pda.android.shared.AppResources.Drawable2.ic_edit_gray_24px :
                pl.cysavo.pda.android.shared.AppResources.Drawable2.ic_add_circle_outline_grey_24dp, 0, 0, 0);
    }

    public void setDrivingLicenseEditEnabled(boolean enabled)
    {
        // The PESEL field is not affected here; setPeselEnabled controls it.
        drivingLicenseNumberLayout.setEnabled(enabled);
        issueDateLayout.setEnabled(enabled);
        expirationDateEdit.setEnabled(enabled);
        drivingLicenseButton.setVisibility(enabled ? VISIBLE : GONE);
        drivingLicenseButton2.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setParentActivity(ProgressActivity parentActivity)
    {
        this.parentActivity = parentActivity;
    }

    @Override
    public long getDataChangeMask()
    {
        // Stays zero until setUserData has run.
        return dataChangeMask;
    }

    public void setPeselEnabled(boolean enabled)
    {
        // The assignment inside the call updates the flag and the field's enabled state together.
        peselLayout.setEnabled(peselEnabled = enabled);
    }
}
