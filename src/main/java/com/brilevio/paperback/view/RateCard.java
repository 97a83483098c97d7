/*
 * Tracks and renders the prompt asking the user to rate the app. The prompt state is an int stored
 * under "rate" in the settings preferences: the No button writes 2 and the Later button writes 3,
 * which also stores a time one week ahead in "rate_delay", and getRateState turns an expired 3
 * into 1. createRateCard inflates the card, and its buttons save a new state and refresh the
 * adapter's fragment, the Yes button doing so only when a store page could be opened.
 */
package com.brilevio.paperback.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevio.paperback.NotebookFragment;
import com.brilevio.paperback.NotesAdapter;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.R;
import com.brilevio.paperback.common.SnackbarHelper;
import com.brilevio.paperback.ContentHost;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.q.NotebookColor;
import com.google.android.material.snackbar.Snackbar;

public class RateCard {
    /**
     * Reading has a side effect: a state of 3 whose delay has passed is rewritten as 1. A missing
     * rate_delay defaults to Long.MAX_VALUE, so state 3 without a stored time never expires.
     */
    public static int getRateState() {
        SharedPreferences sp = Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
        int rate = sp.getInt("rate", 0);

        if (rate == 3) {
            if (org.joda.time.DateTime.now().getMillis() > sp.getLong("rate_delay", Long.MAX_VALUE)) {
                rate = 1;
                sp.edit().putInt("rate", 1).apply();
            }
        }
        return rate;
    }

    /**
     * When currentPosition is not -1 the card is returned with its dim frame hidden and its
     * buttons unclickable and without listeners; otherwise the frame is shown and the three
     * buttons are wired.
     */
    public static View createRateCard(final Activity activity, final NotesAdapter adapter, LayoutInflater inflater, ViewGroup parent, final int color, final int currentPosition) {

        final View rateCardView = inflater.inflate(R.layout.rate_card, parent, false);
        // The card's colored frame takes its background from the Folder built for the given color.
        final Folder folder = new Folder(activity, color);
        PaperbackTextView titleTextView = ((PaperbackTextView) rateCardView.findViewById(R.id.card_title));
        titleTextView.applyTypeface(1, Typeface.NORMAL);

        PaperbackTextView textTextView = ((PaperbackTextView) rateCardView.findViewById(R.id.card_text));
        textTextView.applyTypeface(1, Typeface.ITALIC);

        rateCardView.findViewById(R.id.rate_card_colored_frame).setBackgroundResource(NotebookColor.getColorResId(folder.getColor()));

        PaperbackButton yesButton = (PaperbackButton) rateCardView.findViewById(R.id.rate_yes_button);
        PaperbackButton laterButton = (PaperbackButton) rateCardView.findViewById(R.id.rate_later_button);
        PaperbackButton noButton = (PaperbackButton) rateCardView.findViewById(R.id.rate_no_button);

        View dimmedFrame = rateCardView.findViewById(R.id.rate_card_dimmed_frame);
        if (currentPosition != -1) {
            dimmedFrame.setVisibility(View.INVISIBLE);
            adapter.getImageLoader().onFrameHidden(dimmedFrame);

            yesButton.setClickable(false);
            laterButton.setClickable(false);
            noButton.setClickable(false);
            return rateCardView;
        }
        dimmedFrame.setVisibility(View.VISIBLE);
        adapter.getImageLoader().onFrameShown(dimmedFrame);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Yes answer is stored as 2, the same value as No, and only when a store
                // activity started; if none could, no state is saved.
                if (openRatingStore(activity))
                    declineRating(adapter);
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateLater(adapter);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineRating(adapter);
            }
        });

        return rateCardView;
    }

    public static void saveRateState(int state) {

        // Only states 0 to 3 are accepted; anything else throws before the preferences are
        // touched.
        if (state < 0 || state > 3)
            throw new IllegalArgumentException("Use state enumaration of PaperbackRateCard class");

        SharedPreferences sp = Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);

        sp.edit().putInt("rate", state).apply();

        switch (state) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                // State 3 also stores a deadline one week from now in milliseconds, which
                // getRateState compares against the current time.
                sp.edit().putLong("rate_delay", org.joda.time.DateTime.now().plusWeeks(1).getMillis()).apply();
                break;

            default:
                break;
        }

    }

    private static void saveRateAndNotify(NotesAdapter adapter, int state) {
        saveRateState(state);

        NotebookFragment f = adapter.getFragment();
        if (f != null) {
            f.onRefresh();
        }
    }

    /**
     * Returns true when no activity handles the intent, so a true result means the start failed.
     */
    private static boolean tryStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return false;
        } catch (ActivityNotFoundException e) {
            return true;
        }
    }

    /**
     * Tries the store app link first and the web store page second, returning true if either one
     * started. When both fail it shows the market_not_available snackbar, which requires the
     * activity to be a ContentHost.
     */
    private static boolean openRatingStore(Activity context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.brilevio.paperback"));

        if (tryStartActivity(context, intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.brilevio.paperback"));
            if (tryStartActivity(context, intent)) {
                ContentHost h = (ContentHost) context;
                SnackbarHelper.show(h, SnackbarHelper.make(h.getCoordinatorView(), R.string.market_not_available, Snackbar.LENGTH_LONG));

                return false;
            }
        }

        return true;
    }

    private static void rateLater(NotesAdapter adapter) {
        saveRateAndNotify(adapter, 3);
    }

    private static void declineRating(NotesAdapter adapter) {
        saveRateAndNotify(adapter, 2);
    }
}
