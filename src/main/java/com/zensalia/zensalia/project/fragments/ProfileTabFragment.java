/*
 * Acts as the profile tab's container, swapping a favorites child and an edit-profile child in
 * R.id.frag_container through the child fragment manager. Favorites is added when the tab is
 * created, and presentEditProfileFragment stacks the edit view on top. onBackPressed returns true
 * when favorites is already showing; otherwise it refreshes favorites, puts it back and returns
 * false. Refresh, data-change and profile-picture calls from the host are forwarded to the
 * children, and a granted permission result for PictureHelper's request code opens the camera or
 * gallery chooser.
 */
package com.zensalia.zensalia.project.fragments;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.interfaces.CCCustomFragmentInterface;
import com.zensalia.zensalia.project.tools.PictureHelper;

public class ProfileTabFragment extends Fragment implements CCCustomFragmentInterface {

    private FavoritesFragment favoritesFragment;
    private EditProfileFragment editProfileFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both children are created once per onCreate and reused by every later transaction.
        // Children restored from saved state (see onAttachFragment) are kept, and not added again.
        if (this.editProfileFragment == null) {
            this.editProfileFragment = new EditProfileFragment();
        }
        if (this.favoritesFragment == null) {
            this.favoritesFragment = new FavoritesFragment();

            FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            ft.add(R.id.frag_container,this.favoritesFragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * When the activity is recreated, the child fragment manager restores its own instances of
     * the children, so the fields follow the ones it attaches.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof FavoritesFragment) {
            this.favoritesFragment = (FavoritesFragment) childFragment;
        } else if (childFragment instanceof EditProfileFragment) {
            this.editProfileFragment = (EditProfileFragment) childFragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_profile, container, false);
    }

    /**
     * Only reaches favorites while it is attached to an activity, since the tooltip needs one.
     */
    public void onSelected() {
        if (this.favoritesFragment != null && this.favoritesFragment.getActivity() != null) {
            this.favoritesFragment.showRatingTooltipIfNeeded();
        }
    }

    @Override
    public void refreshContent(Boolean force) {
        if (getActivity() != null) {
            // favoritesFragment is used without a null check and relies on onCreate having set it;
            // force is ignored.
            favoritesFragment.refreshContent(getActivity());
        }
    }

    public Boolean onBackPressed() {

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.frag_container);
        if(fragment instanceof FavoritesFragment) {
            return true;
        } else {
            refreshContent(false);
            // replace removes the edit view and shows favorites again, and the change is pushed on
            // the back stack like every other change here.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            ft.replace(R.id.frag_container, this.favoritesFragment);
            ft.addToBackStack(null);
            ft.commit();
            return false;
        }
    }

    /**
     * add puts the edit view over favorites without removing it. Calling this again while the same
     * instance is still added would add it twice, and the fragment manager rejects that.
     */
    public void presentEditProfileFragment() {

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_enter_right, android.R.anim.slide_out_right);
        ft.add(R.id.frag_container, this.editProfileFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Both children get the same bitmap, so both must already exist.
     */
    public void setProfilePic(Bitmap profileImage) {
        this.favoritesFragment.setProfilePic(profileImage);
        this.editProfileFragment.setProfilePic(profileImage);
    }

    public void notifyDataChanged() {
        this.favoritesFragment.notifyDataChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 2 is handled, and it opens the camera/gallery intent only once every
        // asked permission is granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == PictureHelper.REQUEST_CODE_PERMISSIONS && granted){
            if (getActivity() != null) {
                PictureHelper.cameraGalleryIntent(getActivity());
            }
        }
    }
}
