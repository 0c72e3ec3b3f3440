package com.zensalia.zensalia.project.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Window;

import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.models.StyleSelection;
import com.zensalia.zensalia.project.models.TagSelection;
import com.zensalia.zensalia.project.views.AvenirTextView;

/**
 * Small static helpers shared by the screens.
 */
public class FunctionTools {

    /**
     * How long showTransparentDialog keeps its popup on screen.
     */
    private static final long TRANSPARENT_DIALOG_DURATION = 1500;

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0: negative when
     * version1 is older than version2, 0 when equal, positive when newer. "3.0.6" vs "3.1" is
     * negative, "3.0" vs "3.0.0" is 0.
     */
    public static int versionCompare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password needs at least 6 characters.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }

    /**
     * The string resource with this name, e.g. "grade.1". aapt keeps the dots in the resource name
     * (R turns them into underscores), so the underscored name is tried too. Returns "" when there
     * is no such string.
     */
    public static String getStringResourceByName(String name, Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            id = resources.getIdentifier(name.replace('.', '_'), "string", context.getPackageName());
        }
        return id != 0 ? resources.getString(id) : "";
    }

    /**
     * Shows the dialog_popup_thanks popup on a transparent background, with the drawable above
     * the text, and dismisses it by itself after 1.5 s. Call it on the UI thread.
     */
    public static void showTransparentDialog(Activity activity, int drawable, int text) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.CustomTransparentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup_thanks);
        AvenirTextView content = dialog.findViewById(R.id.popup_text);
        content.setText(text);
        content.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
        dialog.show();

        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                handler.removeCallbacks(runnable);
            }
        });
        handler.postDelayed(runnable, TRANSPARENT_DIALOG_DURATION);
    }

    /**
     * Converts a size in dp to pixels with the screen density.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The selected styles, then the selected tags, each as "#Title" separated by three spaces:
     * "#Rock   #HipHop   #Chill".
     */
    public static String getSelectionString(Context context) {
        String styles = StyleSelection.getInstance().getSelectionString(context, "   ");
        String tags = TagSelection.getInstance().getSelectionString(context);
        return (styles + tags).trim();
    }
}
