/*
 * Builds the updater's view tree once in the constructor and exposes the title, version, notes,
 * status, progress and button views so a caller can fill them. PanelLayout, an inner class, places
 * every child by hand. It implements GemstoneFrame.Scalable, and its setUnit takes a scale and an
 * orientation flag. setUnit writes the orientation into this object's portrait field and
 * recomputes heroWanted, and both onMeasure and onLayout read these. In portrait the card sits
 * over the column, with the buttons below. In landscape the card is on the left, the column on the
 * right, and the buttons share one bottom row. The show methods only change text, colour and
 * visibility, and the panel picks up those changes on its next measure and layout pass.
 */
package com.elritix.ragnarok;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The updater's screen: title, versions, the notes card, a column with hero, notice, progress and
 * status, and the buttons. Every view is measured and placed by hand.
 */
final class UpdateScreen {

    final PoringBar progressBlock;
    final TextView notes;
    final GemText status;
    final GemText title;
    final GemText versions;
    final GemText notice;
    final GemButton primary;
    final GemButton secondary;
    final GemButton leave;
    /**
     * The GemstoneFrame that wraps the panel; this is the view to attach to the window.
     */
    final View root;

    private final PoringBar.Hero hero;
    private final TextView notesHeader;
    private final NotesCard card;
    private final LinearLayout column;
    private final ScrollView columnScroll;
    /**
     * portrait is written only by PanelLayout.setUnit, and heroWanted only by updateHero;
     * onMeasure and onLayout read both.
     */
    private boolean portrait;
    private boolean heroWanted;

    UpdateScreen(Context context, UpdateStrings t) {
        title = new GemText(context, GemText.HEADLINE, 56, GemstoneUi.INK, true);
        versions = new GemText(context, GemText.FLOURISHED, 29, GemstoneUi.SUBTITLE, false);

        notesHeader = new TextView(context);
        notesHeader.setText(t.whatsNew);
        notesHeader.setTextColor(GemstoneUi.GREEN);
        notesHeader.setTypeface(GemstoneUi.serif(true));
        notesHeader.setLetterSpacing(0.12f);
        notesHeader.setGravity(Gravity.CENTER_HORIZONTAL);

        notes = new TextView(context);
        notes.setTextColor(GemstoneUi.BODY);
        notes.setTypeface(GemstoneUi.serif(false));
        notes.setLineSpacing(0, 1.18f);
        // The card adopts the header and body views, so these two instances must not be added
        // anywhere else.
        card = new NotesCard(context, notesHeader, notes);

        notice = new GemText(context, GemText.PLAIN, 26, GemstoneUi.NOTE, false);
        progressBlock = new PoringBar(context);
        status = new GemText(context, GemText.PLAIN, 30, GemstoneUi.BODY, false);

        // Column: hero + notice + bar + status, centred horizontally, scrolls as one.
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        hero = new PoringBar.Hero(context);
        // Each child gets its own LinearLayout.LayoutParams from stacked(), because setUnit later
        // casts these params and sets a separate bottom margin on each one.
        column.addView(hero, stacked());
        column.addView(notice, stacked());
        column.addView(progressBlock, stacked());
        column.addView(status, stacked());
        columnScroll = new ScrollView(context);
        columnScroll.setVerticalScrollBarEnabled(false);
        columnScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Fill-viewport stretches the column to at least the scroll's height when its content is
        // shorter.
        columnScroll.setFillViewport(true);
        columnScroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        primary = new GemButton(context, GemButton.PRIMARY);
        secondary = new GemButton(context, GemButton.QUIET);
        leave = new GemButton(context, GemButton.QUIET);

        // onLayout places children by reference, not by index, so the add order only sets drawing
        // order; primary is drawn last.
        PanelLayout panel = new PanelLayout(context);
        panel.addView(title);
        panel.addView(versions);
        panel.addView(card);
        panel.addView(columnScroll);
        panel.addView(leave);
        panel.addView(secondary);
        panel.addView(primary);

        GemstoneFrame frame = new GemstoneFrame(context, panel);
        frame.setCompactPortrait(true);
        root = frame;
    }

    /**
     * The progress block's visibility feeds updateHero, so the hero is re-decided on every change.
     */
    void showWorking(boolean working) {
        progressBlock.setVisibility(working ? View.VISIBLE : View.GONE);
        updateHero();
    }

    /** The hero is wanted only in landscape, and never while the progress block is shown. */
    private void updateHero() {
        // For example, in landscape with the bar hidden the hero is shown, and in portrait it is
        // always hidden. In landscape, onMeasure may still hide it again if the column would not
        // fit.
        heroWanted = !portrait && progressBlock.getVisibility() == View.GONE;
        hero.setVisibility(heroWanted ? View.VISIBLE : View.GONE);
    }

    /** The real notes in dark ink, or the placeholder line centred in a lighter colour when there are none. */
    void showNotes(String notesOrNull, String placeholder) {
        // Null and the empty string both count as no notes and fall back to the placeholder.
        boolean real = notesOrNull != null && !notesOrNull.isEmpty();
        notes.setText(real ? notesOrNull : placeholder);
        notes.setTextColor(real ? GemstoneUi.BODY : GemstoneUi.SOFT);
        notes.setGravity(real ? Gravity.START : Gravity.CENTER_HORIZONTAL);
    }

    /**
     * A null text hides the status line. The warning flag still dims the bar and rests the hero
     * even when the text is null.
     */
    void showStatus(String text, boolean warning) {
        status.setText(text);
        // The warning style goes on only when there is text to show it.
        status.setWarning(warning && text != null);
        status.setVisibility(text == null ? View.GONE : View.VISIBLE);
        progressBlock.setDim(warning);
        hero.setResting(warning);
    }

    void showProgress(UpdateStrings t, long done, long total, long bps) {
        String percent = t.percent(done, total);
        // The percentage is capped at 100 when done runs past total; for example, 512 of 2048
        // gives 25. A total of zero or less gives -1.
        int pct = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
        if (total > 0) {
            progressBlock.showFraction(done / (double) total, percent,
                    t.megabytes(done, total), t.speed(bps), pct);
        } else {
            // With an unknown total, the bar gets a zero fraction and an empty percent label,
            // while the megabytes and speed labels still update.
            progressBlock.showFraction(0, "", t.megabytes(done, total), t.speed(bps), -1);
        }
    }

    void showBusy() {
        progressBlock.showSliding();
    }

    /**
     * A null text hides the button, which then drops out of measureButtons and visibleQuiet. Any
     * other text sets the label and shows the button.
     */
    static void show(Button b, String text) {
        if (text == null) {
            b.setVisibility(View.GONE);
        } else {
            b.setText(text);
            b.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new object is returned on each call, because margins are later set on each child's params
     * separately.
     */
    private static LinearLayout.LayoutParams stacked() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The notes card: a header band over a scrolling body, drawn on card_frame.png as a nine-slice,
     * or as a plain rounded panel while the art is not loaded.
     */
    private static final class NotesCard extends LinearLayout {
        private final TextView header;
        private final TextView body;
        private final ScrollView scroll;
        private final Paint image = GemstoneUi.imagePaint();
        private final Paint fill = GemstoneUi.fillPaint();
        /**
         * The card's scale, set by setUnit. It starts at 1, so anything drawn before the first
         * setUnit uses unscaled sizes.
         */
        private float unit = 1;

        NotesCard(Context context, TextView header, TextView body) {
            super(context);
            this.header = header;
            this.body = body;
            setOrientation(VERTICAL);
            // A LinearLayout skips onDraw by default; without this flag neither the frame art nor
            // the fallback panel would paint.
            setWillNotDraw(false);
            scroll = new ScrollView(context);
            scroll.setVerticalFadingEdgeEnabled(true);
            scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            scroll.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // A height of 0 with weight 1 gives the scroll all the height left under the header,
            // so long notes scroll inside a fixed card.
            addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // The art may not be ready yet; once it loads, the card redraws so the nine-slice
            // replaces the fallback panel.
            GemstoneArt.whenLoaded(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }

        /**
         * Every size here scales with u. At unit 2, for example, the header text is 48 px and the
         * body text is 60 px.
         */
        void setUnit(float u) {
            unit = u;
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * u);
            body.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * u);
            // Side inset is the art's 34-unit margin plus the CARD_PAD frame inset; at unit 2 it
            // is 92 px.
            int inset = Math.round(34 * u + GemstoneUi.CARD_PAD * u);
            // The top padding is 18 units plus CARD_PAD, and the bottom padding is CARD_PAD plus
            // 30 units, each scaled by u.
            setPadding(inset, Math.round(18 * u + GemstoneUi.CARD_PAD * u), inset,
                    Math.round(GemstoneUi.CARD_PAD * u + 30 * u));
            ((LinearLayout.LayoutParams) scroll.getLayoutParams()).topMargin = Math.round(10 * u);
            scroll.setFadingEdgeLength(Math.round(28 * u));
            GradientDrawable thumb = new GradientDrawable();
            thumb.setColor(GemstoneUi.withAlpha(GemstoneUi.FLOURISH, 0.6));
            thumb.setCornerRadius(4 * u);
            scroll.setVerticalScrollbarThumbDrawable(thumb);
            // The scrollbar never goes below 2 px; at unit 0.2, round(1.2) is 1, which is raised
            // to 2.
            scroll.setScrollBarSize(Math.max(2, Math.round(6 * u)));
        }

        /** Height needed to show the header and all the notes at a width, but at least 300 units. */
        int naturalHeight(int width) {
            // The text gets the card's width minus the side padding set by setUnit, clamped at 0.
            int textWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            header.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), spec);
            // These calls overwrite the children's measured sizes. The later card.measure in
            // PanelLayout measures them again at the real height.
            body.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), spec);
            // The 10-unit term matches the top margin that setUnit gives the scroll.
            int content = header.getMeasuredHeight() + Math.round(10 * unit) + body.getMeasuredHeight();
            // If the padding and content add up to 250 px at unit 1, for example, the 300-unit
            // floor returns 300.
            return Math.max(getPaddingTop() + content + getPaddingBottom(), Math.round(300 * unit));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Until the art loads, the fallback draws two rounded rectangles inset by CARD_PAD.
            // The inner one is inset a further stroke width and its radius is reduced by the
            // stroke, so the outer colour shows as an even border.
            Bitmap art = GemstoneArt.get("card_frame.png");
            if (art != null) {
                GemstoneUi.drawNineSlice(canvas, art, 0, 0, w, h, GemstoneUi.CARD_BORDER, unit, image);
            } else {
                float inset = GemstoneUi.CARD_PAD * unit;
                // The stroke is at least 1 px; at unit 2 it is 6 px, which makes the radii 32 and
                // 26.
                float stroke = Math.max(1f, 3 * unit);
                float right = w - inset;
                float bottom = h - inset;
                GemstoneUi.fillRounded(canvas, inset, inset, right, bottom, 16 * unit, 0xffd6bf94, fill);
                float afterStroke = inset + stroke;
                GemstoneUi.fillRounded(canvas, afterStroke, afterStroke, right - stroke,
                        bottom - stroke, 16 * unit - stroke, 0xfffef8ea, fill);
            }
            // Rule under the header, whenever the header shows.
            if (header.getVisibility() == View.VISIBLE && header.getHeight() > 0) {
                // header.getBottom() is in card coordinates, since the header is a direct child of
                // the card.
                float ruleY = header.getBottom() + 4 * unit;
                // The length argument is the smaller of w/2 - 70u and 180u; for w 600 at unit 1
                // that is min(230, 180) = 180.
                GemstoneUi.drawRule(canvas, w / 2, ruleY, Math.min(w / 2 - 70 * unit, 180 * unit), unit, fill);
            }
        }
    }


    /**
     * Free coordinate layout: every child is measured with an exact width and placed by hand.
     */
    private final class PanelLayout extends ViewGroup implements GemstoneFrame.Scalable {
        private float unit = 1;

        PanelLayout(Context context) {
            super(context);
        }

        @Override
        public void setUnit(float u, boolean portrait) {
            unit = u;
            // This writes the outer screen's field, which is why PanelLayout is an inner,
            // non-static class.
            UpdateScreen.this.portrait = portrait;
            // heroWanted is recomputed here, before any measure pass reads it for the new
            // orientation.
            updateHero();
            hero.setUnit(u);
            title.setUnit(u);
            versions.setUnit(u);
            notice.setUnit(u);
            status.setUnit(u);
            progressBlock.setUnit(u);
            primary.setUnit(u);
            secondary.setUnit(u);
            leave.setUnit(u);
            card.setUnit(u);
            // Spacing inside the column: notice, gap, bar, gap, status.
            ((LinearLayout.LayoutParams) notice.getLayoutParams()).bottomMargin = Math.round(14 * u);
            ((LinearLayout.LayoutParams) progressBlock.getLayoutParams()).bottomMargin = Math.round(4 * u);
            ((LinearLayout.LayoutParams) status.getLayoutParams()).bottomMargin = 0;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Both sizes are taken from the specs as given; only the portrait branch below may
            // change h.
            int w = MeasureSpec.getSize(widthSpec);
            int h = MeasureSpec.getSize(heightSpec);
            int gap = Math.round(14 * unit);
            measureExactWidth(title, w);
            int titleH = title.getMeasuredHeight();
            measureExactWidth(versions, w);
            int versionsH = versions.getMeasuredHeight();
            // headerH is the top of the card in both orientations.
            int headerH = titleH + gap + versionsH;
            // Buttons are measured first because both branches subtract their height.
            int buttonH = measureButtons(w);
            if (portrait) {
                // Unless the height is exact, shrink to what the card and column need. The column gets
                // at most half of the room below the header; the card takes the rest.
                column.measure(MeasureSpec.makeMeasureSpec(Math.min(w, Math.round(860 * unit)), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // colH is a 22-unit gap, the column's natural height and, when there are buttons,
                // an 18-unit gap plus the button area.
                int colH = Math.round(22 * unit) + column.getMeasuredHeight() + (buttonH > 0 ? Math.round(18 * unit) + buttonH : 0);
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) {
                    int natural = headerH + card.naturalHeight(w) + colH;
                    // With AT_MOST the panel shrinks to its natural height but never exceeds the
                    // offered size; with UNSPECIFIED it takes its natural height.
                    h = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? natural : Math.min(h, natural);
                }
                int colArea = h - buttonH - (buttonH > 0 ? Math.round(18 * unit) : 0);
                // Example at unit 1: h 2000 and a 120 px button area give colArea 1862. With
                // headerH 200, the cap is (1862 - 200) / 2 = 831, so a 500 px column is shown
                // whole.
                int colVisible = Math.min(column.getMeasuredHeight(), Math.max(0, (colArea - headerH) / 2));
                columnScroll.measure(MeasureSpec.makeMeasureSpec(Math.min(w, Math.round(860 * unit)), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(colVisible, MeasureSpec.EXACTLY));
                // Continuing the example, the card gets 1862 - 200 - 500 - 22 = 1140 px.
                int cardH = Math.max(0, colArea - headerH - colVisible - Math.round(22 * unit));
                card.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cardH, MeasureSpec.EXACTLY));
                setMeasuredDimension(w, h);
                return;
            }
            setMeasuredDimension(w, h);
            // The card area is the height below the header and above the button row plus its gap.
            int cardAreaH = Math.max(0, h - (buttonH > 0 ? buttonH + gap : 0) - headerH);
            int margin = Math.round(36 * unit);
            int gapX = Math.round(36 * unit);
            // Example: w 2000 at unit 1 gives cardW round(1964 × 0.53) = 1041 and colW 2000 - 1041
            // - 36 = 923.
            int cardW = Math.round((w - margin) * 0.53f);
            card.measure(MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cardAreaH, MeasureSpec.EXACTLY));
            int colW = w - cardW - gapX;
            // Show the hero only when the whole column, hero included, fits the height; remeasure
            // after its visibility changes.
            column.measure(MeasureSpec.makeMeasureSpec(colW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // When the hero is hidden, its height at colW is added, so the test always estimates
            // the column with the hero included.
            int columnNaturalH = column.getMeasuredHeight() + (hero.getVisibility() == VISIBLE ? 0 : hero.heightFor(colW));
            boolean heroFits = heroWanted && columnNaturalH <= cardAreaH;
            // The hero is only toggled when it is wanted; when it is not wanted, updateHero has
            // already hidden it. The column is remeasured so its height reflects the change.
            if (heroWanted && hero.getVisibility() != (heroFits ? VISIBLE : GONE)) {
                hero.setVisibility(heroFits ? VISIBLE : GONE);
                column.measure(MeasureSpec.makeMeasureSpec(colW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            // The scroll is never taller than the card area, so a taller column scrolls.
            columnScroll.measure(MeasureSpec.makeMeasureSpec(colW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.min(column.getMeasuredHeight(), cardAreaH), MeasureSpec.EXACTLY));
        }

        private void measureExactWidth(View child, int width) {
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }


        /** Measures the buttons and returns the height of the button area. Portrait: the primary
         *  above a centred row of the others; landscape: all in one row, shrunk to fit the width. */
        private int measureButtons(int w) {
            int height = 0;
            // All buttons use their preferred heights; the secondary is sized with leave's
            // preferred height.
            int primaryH = primary.preferredHeight();
            boolean hasPrimary = primary.getVisibility() != GONE;
            int nSecondary = 0;
            if (secondary.getVisibility() != GONE) nSecondary++;
            if (leave.getVisibility() != GONE) nSecondary++;
            int gap = Math.round(22 * unit);
            if (portrait) {
                if (hasPrimary) {
                    int pw = Math.min(w, Math.round(780 * unit));
                    measureButton(primary, pw, primaryH);
                    height += primaryH;
                }
                if (nSecondary > 0) {
                    int secH = leave.preferredHeight();
                    // Example at unit 1 with w 1000: two quiet buttons are (780 - 22) / 2 = 379 px
                    // each, while a single one is min(1000, 560) = 560 px.
                    int secW = nSecondary == 2 ? (Math.min(w, Math.round(780 * unit)) - gap) / 2
                            : Math.min(w, Math.round(560 * unit));
                    measureButton(secondary, secW, secH);
                    measureButton(leave, secW, secH);
                    // A 10-unit gap separates the primary from the quiet row, but only when the
                    // primary is shown.
                    height += (height > 0 ? Math.round(10 * unit) : 0) + secH;
                }
                return height;
            }
            if (!hasPrimary && nSecondary == 0) return 0;
            // The primary is at least 460 units wide, and each visible quiet button takes the
            // widest of their preferred widths, at least 250 units.
            int primaryW = hasPrimary ? Math.max(primary.preferredWidth(), Math.round(460 * unit)) : 0;
            int secondaryW = 0;
            for (GemButton btn : new GemButton[]{secondary, leave}) {
                if (btn.getVisibility() != GONE) {
                    secondaryW = Math.max(secondaryW, Math.max(btn.preferredWidth(), Math.round(250 * unit)));
                }
            }
            int count = (hasPrimary ? 1 : 0) + nSecondary;
            int natural = primaryW + nSecondary * secondaryW + gap * Math.max(0, count - 1);
            if (natural > w) {
                // Only button widths shrink; the gaps stay. For example, w 1000 with widths 460,
                // 250 and 250 and two 22 px gaps gives natural 1004, a shrink of 956/960, and
                // widths 458 and 249, which sum to 1000.
                float shrink = (w - gap * Math.max(0, count - 1)) / (float) (natural - gap * Math.max(0, count - 1));
                primaryW = Math.round(primaryW * shrink);
                secondaryW = Math.round(secondaryW * shrink);
            }
            measureButton(primary, primaryW, primaryH);
            measureButton(secondary, secondaryW, leave.preferredHeight());
            measureButton(leave, secondaryW, leave.preferredHeight());
            // The row is as tall as the primary when it is shown, otherwise as tall as the quiet
            // buttons.
            return hasPrimary ? primaryH : leave.preferredHeight();
        }

        private void measureButton(GemButton btn, int width, int height) {
            // A negative width, possible when the gaps exceed w, is clamped to 0.
            btn.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;
            int gap = Math.round(14 * unit);
            place(title, 0, 0);
            int titleH = title.getMeasuredHeight();
            // The versions line is placed directly under the title.
            place(versions, 0, titleH);
            int versionsH = versions.getMeasuredHeight();
            int headerH = titleH + gap + versionsH;
            boolean hasPrimary = primary.getVisibility() != GONE;
            int buttonGap = Math.round(22 * unit);
            if (portrait) {
                // The other buttons share one centred row at the bottom, the primary sits above them.
                View[] row = visibleQuiet();
                int startY;
                if (row.length > 0) {
                    // In portrait every quiet button is measured at the same width, so the first
                    // one's width stands for all of them.
                    int rowW = row.length * row[0].getMeasuredWidth() + (row.length - 1) * buttonGap;
                    int x = (w - rowW) / 2;
                    int rowY = h - row[0].getMeasuredHeight();
                    for (View child : row) {
                        place(child, x, rowY);
                        x += child.getMeasuredWidth() + buttonGap;
                    }
                    // The primary ends 10 units above the quiet row, matching the gap in
                    // measureButtons.
                    startY = rowY - Math.round(10 * unit);
                } else {
                    startY = h;
                }
                if (hasPrimary) {
                    place(primary, (w - primary.getMeasuredWidth()) / 2, startY - primary.getMeasuredHeight());
                    startY -= primary.getMeasuredHeight();
                }
                // The 18-unit gap above the buttons applies only when a button was placed (startY
                // < h). For example, h 2000 with a 120 px row and primary gives startY 1750, so a
                // 500 px scroll starts at 1232.
                place(columnScroll, (w - columnScroll.getMeasuredWidth()) / 2, startY - (startY < h ? Math.round(18 * unit) : 0) - columnScroll.getMeasuredHeight());
                place(card, 0, headerH);
                return;
            }
            View[] row = visibleQuiet();
            int rowW = hasPrimary ? primary.getMeasuredWidth() : 0;
            // A gap is added before each quiet button only when something already sits to its left
            // in the row.
            for (View child : row) rowW += child.getMeasuredWidth() + (rowW > 0 ? buttonGap : 0);
            int rowH = hasPrimary ? primary.getMeasuredHeight()
                    : (row.length > 0 ? row[0].getMeasuredHeight() : 0);
            // rowY is the centre line of a row aligned to the bottom edge; each button is centred
            // on it vertically.
            int rowY = h - rowH / 2;
            int x = (w - rowW) / 2;
            for (View child : row) {
                place(child, x, rowY - child.getMeasuredHeight() / 2);
                x += child.getMeasuredWidth() + buttonGap;
            }
            // The primary is placed after the quiet buttons, so the row reads leave, secondary,
            // primary from left to right.
            if (hasPrimary) place(primary, x, rowY - primary.getMeasuredHeight() / 2);
            place(card, 0, headerH);
            // This uses the same card-area formula as onMeasure, so the column height measured
            // there fits it.
            int cardAreaH = Math.max(0, h - (rowH > 0 ? rowH + gap : 0) - headerH);
            // The column is centred vertically in the card area and aligned to the right edge.
            int colH = Math.max(0, (cardAreaH - columnScroll.getMeasuredHeight()) / 2);
            place(columnScroll, w - columnScroll.getMeasuredWidth(), headerH + colH);
        }

        /** The visible secondary and leave buttons, leave first. */
        private View[] visibleQuiet() {
            boolean sec = secondary.getVisibility() != GONE;
            // skip holds leave's visibility.
            boolean skip = leave.getVisibility() != GONE;
            if (sec && skip) return new View[]{leave, secondary};
            if (sec) return new View[]{secondary};
            if (skip) return new View[]{leave};
            return new View[0];
        }

        private void place(View child, int x, int y) {
            // This relies on every child having been measured in onMeasure.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
