/*
 * Profile-editing screen: it inflates a form, fills it from the user cached in ApiManager or, when
 * none is cached, from a server fetch, then validates the edits and sends them with putUserInfo.
 * View fields are bound once in onCreateView and read later by fillUserInfo and saveModification,
 * so both must run after the view exists. fillUserInfo posts its work to the UI thread because it
 * is also called from the getUserInfo completion handler. Tapping the picture opens the
 * camera/gallery chooser through PictureHelper, and setProfilePic lets outside code replace the
 * shown image.
 */
package com.zensalia.zensalia.project.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.models.User;
import com.zensalia.zensalia.project.tools.FunctionTools;
import com.zensalia.zensalia.project.tools.PictureHelper;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Holds no user data of its own: name and email are read from and written back to the user object
 * held by ApiManager.
 */
public class EditProfileFragment extends Fragment {

    private ImageView profilePic;
    private EditText inputName;
    private EditText inputMail;
    private EditText inputPassword;
    /**
     * Package-visible and read only in saveModification: when it is non-null and no text field
     * changed, a success dialog is shown without any request.
     */
    Bitmap newBitmap;
    private Button backToFav;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pan mode shifts the window so the focused field stays visible instead of resizing the
        // layout under the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // One Answers content-view event is logged each time the fragment is created.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("UserInfoView")
                .putContentType("Profil"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        profilePic = view.findViewById(R.id.edit_profile_pic);
        inputName = view.findViewById(R.id.name_field);
        inputMail = view.findViewById(R.id.email_field);
        inputPassword = view.findViewById(R.id.password_field);
        backToFav = view.findViewById(R.id.back_favorites);

        backToFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once the fragment is detached, so the click then does
                // nothing.
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        ///get user from cache
        User user = ApiManager.getInstance().getUser();
        if (user != null) {
            fillUserInfo(user, view);
        } else {
            ///get user info from server if cache is empty
            ApiManager.getInstance().getUserInfo(new CompletionHandlerInterface() {
                @Override
                public void handle(Boolean status, ANError error) {
                    super.handle(status, error);
                    // The form is filled only when there is no error and status is true; on any
                    // failure the fields stay empty and no message is shown.
                    if (error == null && status) {
                        User user = ApiManager.getInstance().getUser();
                        fillUserInfo(user, view);
                    }

                }
            }, getActivity());
        }

        ///set profile pic clickable
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser is started from the host activity, so its result arrives there
                // rather than in this fragment.
                PictureHelper.cameraGalleryIntent(EditProfileFragment.this.getActivity());

            }
        });

        Button saveButton = view.findViewById(R.id.save_profile_button);
        ///edit profile button click
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Validation and sending come first; the keyboard is then hidden using the
                // button's window token.
                saveModification();
                hideKeyboard(view);
            }
        });

        return view;
    }

    /**
     * Returns early when detached, since every step below needs the activity for resources, files
     * and the UI thread.
     */
    private void fillUserInfo(final User currentUser, final View view) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputName.setText(currentUser.getName());
                inputMail.setText(currentUser.getEmail());
                String profilPictureUrl = currentUser.getProfilPictureUrl();

                ///hide keyboard when user click outside edittxt
                View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Focus moving from one field to another leaves the new field focused, so
                        // the keyboard stays up; it hides only when all three fields have lost
                        // focus.
                        if (!inputName.hasFocus() && !inputMail.hasFocus() && !inputPassword.hasFocus())
                            hideKeyboard(v);
                    }
                };

                inputName.setOnFocusChangeListener(ofcl);
                inputMail.setOnFocusChangeListener(ofcl);
                // For a user where getIsFbUser is true, the password field is removed from the
                // layout and gets no focus listener.
                if (ApiManager.getInstance().getIsFbUser(getActivity())) {
                    inputPassword.setVisibility(View.GONE);
                } else {
                    inputPassword.setOnFocusChangeListener(ofcl);
                }

                ///get profpic from file cache or retrieve it from URL if null
                File file = new File(getActivity().getFilesDir() + "/CCUser_".concat(ApiManager.getInstance().getUserId(getActivity()).concat("_profile_pic.jpg")));
                Bitmap bitmap = PictureHelper.getImageBitmap(file);
                if (bitmap != null) {
                    profilePic.setImageBitmap(bitmap);
                } else if (profilPictureUrl == null || profilPictureUrl.isEmpty() || profilPictureUrl.equals("none")) {
                    profilePic.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profil_pic_placeholder));
                } else {
                    // Picasso shows the placeholder while loading and fit scales the image to the
                    // ImageView's measured size.
                    Picasso.with(getActivity()).load(profilPictureUrl).fit().placeholder(R.drawable.profil_pic_placeholder).fit().into(profilePic);

                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are not checked: any permission answer reopens the
        // chooser while attached.
        if (getActivity() != null) {
            PictureHelper.cameraGalleryIntent(getActivity());
        }
    }

    ///refresh ProfilePic ImageView
    public void setProfilePic(Bitmap bitmap) {
        // The field is null until onCreateView has run, so calls made earlier are ignored.
        if (profilePic != null) {
            profilePic.setImageBitmap(bitmap);
        }
    }

    ///refresh user and edit profile on server side
    private void saveModification() {
        String name = inputName.getText().toString();
        String email = inputMail.getText().toString();
        String password = inputPassword.getText().toString();
        Boolean modif_user = false;

        if (getActivity() == null)
            return;

        // Checks run as email, then name, then password; the first failure shows its dialog and
        // returns, so at most one message appears and nothing is sent.
        if (!FunctionTools.isValidEmail(email)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.invalid_email)
                            .setCancelable(false)
                            .setPositiveButton("OK", null);
                    builder.create().show();
                }
            });
            return;
        }

        if (name.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.dialog_invalid_name)
                            .setCancelable(false)
                            .setPositiveButton("OK", null);
                    builder.create().show();
                }
            });
            return;
        }

        // An empty password means "keep the current one" and passes; 1 to 5 characters fail, e.g.
        // "abc" (length 3) is rejected, while 6 or more pass. The rule is skipped when getIsFbUser
        // is true.
        if (!ApiManager.getInstance().getIsFbUser(getActivity()) && password.length() < 6 && password.length() > 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.dialog_invalid_password)
                            .setCancelable(false)
                            .setPositiveButton("OK", null);
                    builder.create().show();
                }
            });

            return;
        }

        // The new name and email are stored in the cached user only after the server reports
        // success. Without a cached user (its fetch failed), the form is sent as it is.
        User user = ApiManager.getInstance().getUser();
        if (user == null || !name.equals(user.getName())) {
            modif_user = true;
        }

        if (user == null || !email.equals(user.getEmail())) {
            modif_user = true;
        }

        // A new password is a change on its own.
        if (!password.isEmpty()) {
            modif_user = true;
        }

        // The request is sent only when the name or email differs from the cached user, or a new
        // password is given.
        if (modif_user) {
            // Final copies let the callback write the submitted values into the cached user once
            // the server confirms.
            final String newName = name;
            final String mail = email;
            // The password is sent even when empty; an unchanged form with an empty password never
            // reaches this call.
            ApiManager.getInstance().putUserInfo(name, email, password, new CompletionHandlerInterface() {
                @Override
                public void handle(final Boolean status, final ANError error) {
                    // The screen was left before the answer: there is nothing to show it on.
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            // Three outcomes: no error and true status is success and updates the
                            // cache; no error with false status shows the fail_mail message; any
                            // error shows the invalid_mail message.
                            if (error == null && status) {
                                builder.setTitle(R.string.dialog_success_title);
                                builder.setMessage(R.string.dialog_success_body);
                                // The cache is checked again because it may be empty when the
                                // answer arrives.
                                if (ApiManager.getInstance().getUser() != null) {
                                    ApiManager.getInstance().getUser().setName(newName);
                                    ApiManager.getInstance().getUser().setEmail(mail);
                                }
                            } else if (error == null && !status) {
                                builder.setMessage(R.string.dialog_fail_mail);
                            } else {
                                builder.setMessage(R.string.dialog_invalid_mail);
                            }
                            builder.setCancelable(false)
                                    .setPositiveButton("OK", null);
                            builder.create().show();
                        }
                    });
                }
            }, getActivity());
        }

        // Runs on the click's thread without runOnUiThread; when a request was sent, its own
        // callback shows the dialog instead, so one dialog appears per save.
        if (newBitmap != null && !modif_user) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_success_title);
            builder.setMessage(R.string.dialog_success_body);
            builder.setCancelable(false)
                    .setPositiveButton("OK", null);
            builder.create().show();

        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; flag 0 asks for no special
     * hide behaviour.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
