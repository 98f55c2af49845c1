/*
 * Places a language button in the top end corner over a logo view; tapping it opens a
 * single-choice list of the system language and every UpdateStrings tag. Picking a different entry
 * saves it through StartLanguage and recreates the activity, so the screen is rebuilt in the new
 * language. Closing the list without a change runs the dismissed callback instead.
 */
package com.elritix.ragnarok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * A language button in the top corner over the given view. Tapping it opens the
 * language pick-list.
 */
final class StartLanguagePicker extends FrameLayout {
    /**
     * Kept in step with UpdateStrings.TAGS: entry i decorates TAGS[i] in the menu, and the button
     * label picks its entry by the current locale's index, so both arrays must keep the same order
     * and length.
     */
    private static final String[] FLAGS = {
        "\uD83C\uDDEC\uD83C\uDDE7", "\uD83C\uDDF5\uD83C\uDDED", "\uD83C\uDDEE\uD83C\uDDE9",
        "\uD83C\uDDF2\uD83C\uDDFE", "\uD83C\uDDF9\uD83C\uDDED", "\uD83C\uDDE7\uD83C\uDDF7",
        "\uD83C\uDDEA\uD83C\uDDF8", "\uD83C\uDDEB\uD83C\uDDF7", "\uD83C\uDDF7\uD83C\uDDFA",
        "\uD83C\uDDE8\uD83C\uDDF3", "\uD83C\uDDF3\uD83C\uDDF1", "\uD83C\uDDE9\uD83C\uDDEA"
    };

    private final GemButton button;

    // "opened" runs before the list is shown; "dismissed" when it closes without a language change.
    StartLanguagePicker(Activity activity, View logo, UpdateStrings strings,
            Runnable opened, Runnable dismissed) {
        super(activity);
        // -1 is MATCH_PARENT, so the logo fills the frame and the button is drawn over it.
        addView(logo, new LayoutParams(-1, -1));
        final float density = getResources().getDisplayMetrics().density;

        button = new GemButton(activity, GemButton.QUIET);
        button.setText(FLAGS[UpdateStrings.languageIndex(strings.locale)] + "  " + strings.language);
        button.setContentDescription(strings.language);
        button.setUnit(0.52f * density);

        // At least 84 dp wide, or wider if the label needs it, and 48 dp tall; at density 2.0 that
        // is at least 168 by 96 pixels.
        LayoutParams where = new LayoutParams(
                Math.max(Math.round(84f * density), button.preferredWidth()),
                Math.round(48f * density), Gravity.TOP | Gravity.END);
        int margin = Math.round(8f * density);
        where.setMargins(margin, margin, margin, margin);
        addView(button, where);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened != null) {
                    opened.run();
                }
                choose(activity, strings, dismissed);
            }
        });
    }

    private static void choose(final Activity activity, UpdateStrings strings, final Runnable dismissed) {
        final String[] menu = new String[UpdateStrings.TAGS.length + 1];
        final String current = StartLanguage.choice(activity);
        // Entry 0 is the system language, so menu index i + 1 maps to TAGS[i]; selected stays 0
        // when the saved choice is empty, unset or not in TAGS.
        menu[0] = strings.systemLanguage;
        int selected = 0;
        for (int i = 0; i < UpdateStrings.TAGS.length; i++) {
            String tag = UpdateStrings.TAGS[i];
            Locale locale = Locale.forLanguageTag(tag);
            // Each language is named in its own language, so the list stays readable whatever
            // language is currently shown.
            menu[i + 1] = locale.getDisplayName(locale);
            menu[i + 1] = FLAGS[i] + "  " + menu[i + 1];
            if (tag.equals(current)) {
                selected = i + 1;
            }
        }
        // A one-element array, so the anonymous listeners can share and change the flag; it tells
        // the dismiss listener that the dismissal comes from a language change.
        final boolean[] changing = {false};
        AlertDialog picker = new AlertDialog.Builder(activity)
                .setTitle(strings.language)
                .setSingleChoiceItems(menu, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String tag = which == 0 ? "" : UpdateStrings.TAGS[which - 1];
                        if (!tag.equals(current)) {
                            StartLanguage.choose(activity, tag);
                            changing[0] = true;
                        }
                        // dismiss fires the dismiss listener, which finds changing already set and
                        // skips the dismissed callback, because recreate will rebuild the screen.
                        dialog.dismiss();
                        if (changing[0]) {
                            activity.recreate();
                        }
                    }
                })
                .create();
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Not while the activity is finishing, destroyed or being recreated.
                if (!changing[0] && !activity.isFinishing() && !activity.isDestroyed() && dismissed != null) {
                    dismissed.run();
                }
            }
        });
        picker.show();
    }

    /** Shows or hides the language button. */
    void setAvailable(boolean visible) {
        button.setVisibility(visible ? VISIBLE : GONE);
    }
}
