/*
 * Holds the shared look of the settings UI: a palette of colour constants, one serif typeface,
 * density conversion, and factories for SoftSurfaceDrawable in its styles. Helpers style single
 * widgets (button, row) or walk a view tree (decorate, softLayer), so widgets built elsewhere,
 * including platform AlertDialog layouts, get the same soft surfaces, text colours and fonts.
 * dialog combines them for an AlertDialog: it sizes and restyles the window, wraps its list
 * adapter in DialogChoices so rows are restyled as they are produced, and stacks the button bar
 * when a row would be too narrow. Choices is a separate string-list adapter that marks rows
 * starting with a check sign.
 */
package com.dalretia.customlobby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class AnyModUi {
    /**
     * PANEL, ROW and BACKGROUND are defined through NAVY and follow it if it changes, while CYAN,
     * ACCENT_TEXT and ORANGE are separate literals that merely hold the same value.
     */
    static final int NAVY = 0xffe0e5ec;
    static final int PANEL = NAVY;
    static final int ROW = NAVY;
    static final int TEXT = 0xff333333;
    static final int MUTED = 0xff59616f;
    static final int CYAN = 0xff5845c4;
    static final int ACCENT = 0xff6d5dfc;
    static final int ACCENT_TEXT = 0xff5845c4;
    static final int ORANGE = 0xff5845c4;
    static final int HIGHLIGHT = 0xffffffff;
    static final int BACKGROUND = PANEL;
    static final int LIGHT_SURFACE = 0xfff0f0f3;
    static final int GLASS_BORDER = 0;
    static final int SHADOW = 0xffb8bcc2;

    /**
     * Created once at class load and shared; font applies it with a bold or normal style.
     */
    private static final Typeface FONT = Typeface.create("serif", Typeface.NORMAL);

    private AnyModUi() {
    }

    /**
     * Rounds to the nearest pixel: 5dp at density 1.5 is 7.5, which becomes 8px.
     */
    static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    static void font(TextView view, boolean bold) {
        view.setTypeface(FONT, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    static Drawable surface(Context context) {
        return new SoftSurfaceDrawable(context, SoftSurfaceDrawable.FLAT, 20);
    }

    static Drawable raised(Context context) {
        return new SoftSurfaceDrawable(context, SoftSurfaceDrawable.RAISED, 16);
    }

    static Drawable inset(Context context) {
        return new SoftSurfaceDrawable(context, SoftSurfaceDrawable.INSET, 12);
    }

    /**
     * Uses a 12dp corner radius.
     */
    static Drawable interactive(Context context, boolean selected) {
        return interactive(context, selected, 12);
    }

    /**
     * selected chooses INPUT over BUTTON, keeping the same radius.
     */
    static Drawable interactive(Context context, boolean selected, int radius) {
        return new SoftSurfaceDrawable(context,
                selected ? SoftSurfaceDrawable.INPUT : SoftSurfaceDrawable.BUTTON,
                radius);
    }

    static Drawable edge(Context context) {
        return new SoftSurfaceDrawable(context, SoftSurfaceDrawable.EDGE, 12);
    }

    static Drawable entryCircle(Context context) {
        return new SoftSurfaceDrawable(context, SoftSurfaceDrawable.ENTRY_CIRCLE, 26);
    }

    /**
     * Builds a flat surface whose radius is clamped to 12..24dp: 8 becomes 12, 30 becomes 24, 16
     * stays 16.
     */
    static Drawable shape(Context context, int fill, int outline, int radiusDp) {
        return new SoftSurfaceDrawable(context, SoftSurfaceDrawable.FLAT,
                Math.max(12, Math.min(24, radiusDp)));
    }

    static Drawable glass(Context context) {
        return surface(context);
    }

    /**
     * Besides the background, it resets the layer type, elevation and state-list animator,
     * removing the platform's own button shadow and press animation.
     */
    static void bind(View view, Drawable background) {
        view.setBackground(background);
        view.setLayerType(View.LAYER_TYPE_NONE, null);
        view.setElevation(0);
        view.setStateListAnimator(null);
    }

    /**
     * The software layer is set on the given view only; clipping is then released through its
     * whole current subtree.
     */
    static void softLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        releaseShadowClipping(view);
    }

    // Lets soft shadows draw outside child bounds; scrolling containers get padding instead.
    private static void releaseShadowClipping(View view) {
        // Plain views have no children to unclip.
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        group.setClipChildren(false);
        if (group instanceof ListView || group instanceof ScrollView
                || group instanceof HorizontalScrollView) {
            // At density 2 the inset is 8px: a ScrollView with no padding gets 8px on every side,
            // one with 12px left padding keeps 12, and a HorizontalScrollView keeps its own
            // vertical padding because max with 0 never lowers it.
            int inset = dp(view.getContext(), 4);
            int vertical = group instanceof HorizontalScrollView ? 0 : inset;
            group.setPadding(Math.max(inset, group.getPaddingLeft()),
                    Math.max(vertical, group.getPaddingTop()),
                    Math.max(inset, group.getPaddingRight()),
                    Math.max(vertical, group.getPaddingBottom()));
            group.setClipToPadding(true);
        } else {
            group.setClipToPadding(false);
        }
        // Only children present now are processed; list rows created later are handled by
        // DialogChoices calling decorate.
        for (int index = 0; index < group.getChildCount(); index++) {
            releaseShadowClipping(group.getChildAt(index));
        }
    }

    /**
     * Applies the unselected interactive surface and a state-driven text colour. ColorStateList
     * uses the first matching state set, so a disabled button is grey even when selected, a
     * selected one gets accent text, and otherwise primary buttons get accent and others normal
     * text.
     */
    static void button(Button button, boolean primary) {
        Context context = button.getContext();
        bind(button, interactive(context, false));
        button.setTextColor(new ColorStateList(
                new int[][] {
                        new int[] {-android.R.attr.state_enabled},
                        new int[] {android.R.attr.state_selected},
                        new int[0]
                },
                new int[] {0xff89909b, ACCENT_TEXT, primary ? ACCENT_TEXT : TEXT}));
        button.setAllCaps(false);
        button.setTextSize(11);
        font(button, primary);
        // Both TextView.setMinHeight and View.setMinimumHeight are set (likewise the widths)
        // because each enforces its own minimum.
        button.setMinHeight(dp(context, 32));
        button.setMinimumHeight(dp(context, 32));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 8), dp(context, 5), dp(context, 8), dp(context, 5));
        // Margins apply only when the button already has LinearLayout params, so it must be called
        // after the button is added to a LinearLayout, as AnyModDialog does.
        if (button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) button.getLayoutParams()).setMargins(
                    dp(context, 2), dp(context, 2), dp(context, 2), dp(context, 2));
        }
    }

    /**
     * A soft background is installed only once; a recycled row that already has a
     * SoftSurfaceDrawable just has its selected state changed.
     */
    static void row(View view, boolean selected) {
        view.setSelected(selected);
        if (!(view.getBackground() instanceof SoftSurfaceDrawable)) {
            bind(view, interactive(view.getContext(), false));
        }
    }

    /**
     * Checked in order disabled, checked, default, first match winning, so a disabled checked item
     * is grey.
     */
    private static ColorStateList choiceColors() {
        return new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled},
                        new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {0xff89909b, ACCENT_TEXT, MUTED});
    }

    private static void tintChoiceIcons(CheckedTextView view) {
        ColorStateList colors = choiceColors();
        Drawable check = view.getCheckMarkDrawable();
        if (check != null) {
            // Drawables are mutated before tinting so the tint does not spread to other views
            // sharing the same drawable state.
            view.setCheckMarkDrawable(check.mutate());
        }
        view.setCheckMarkTintList(colors);
        view.setCheckMarkTintMode(PorterDuff.Mode.SRC_IN);
        // Both the relative and the absolute compound drawable arrays are tinted, since a view may
        // have set either kind.
        Drawable[][] sets = {view.getCompoundDrawablesRelative(), view.getCompoundDrawables()};
        for (Drawable[] drawables : sets) {
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable = drawable.mutate();
                    drawable.setTintList(colors);
                    drawable.setTintMode(PorterDuff.Mode.SRC_IN);
                }
            }
        }
        view.setCompoundDrawableTintList(colors);
        view.setCompoundDrawableTintMode(PorterDuff.Mode.SRC_IN);
    }

    /**
     * Recursively styles a view tree; a null view is ignored. The branch order matters:
     * CompoundButton extends Button and every styled class extends TextView, so the specific cases
     * must come before Button and plain TextView.
     */
    static void decorate(View view) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (view instanceof ViewGroup) {
            releaseShadowClipping(view);
        }
        if (view instanceof CheckedTextView) {
            CheckedTextView checkedText = (CheckedTextView) view;
            checkedText.setTextColor(TEXT);
            checkedText.setTextSize(12);
            font(checkedText, false);
            tintChoiceIcons(checkedText);
            checkedText.setMinHeight(dp(context, 44));
            bind(checkedText, interactive(context, false));
        } else if (view instanceof CompoundButton) {
            CompoundButton compound = (CompoundButton) view;
            compound.setTextColor(TEXT);
            compound.setTextSize(12);
            font(compound, false);
            compound.setButtonTintList(choiceColors());
            // Checkboxes and radios get a transparent background with only their button mark
            // tinted, not a soft surface.
            compound.setBackgroundColor(Color.TRANSPARENT);
        } else if (view instanceof Button) {
            Button button = (Button) view;
            String text = button.getText().toString();
            // "Save…" (except "Save state") and "Choose…" buttons are styled as primary.
            button(button, text.startsWith("保存") && !"保存状态".equals(text)
                    || text.startsWith("选择"));
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            edit.setTextColor(TEXT);
            edit.setHintTextColor(MUTED);
            edit.setTextSize(13);
            font(edit, false);
            edit.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
            // Text fields use the INPUT surface variant, and all their text is selected when they
            // gain focus.
            bind(edit, interactive(context, true));
            edit.setSelectAllOnFocus(true);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Converts the pixel text size back to sp: at scaledDensity 3, 48px is 16sp and
            // becomes a bold TEXT-coloured title, while 42px is 14sp and stays muted and normal.
            boolean title = text.getTextSize()
                    / context.getResources().getDisplayMetrics().scaledDensity >= 16;
            text.setTextColor(title ? TEXT : MUTED);
            font(text, title);
            text.setLineSpacing(dp(context, 2), 1.0f);
        }
        // List children are not walked here because rows are adapter views created and recycled
        // later; the divider becomes a transparent 4dp gap.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            list.setDividerHeight(dp(context, 4));
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
            list.setCacheColorHint(Color.TRANSPARENT);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                decorate(group.getChildAt(index));
            }
        }
    }

    static void dialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        Context context = dialog.getContext();
        // The window itself carries the soft surface, and clearDialogPanels then makes the nested
        // layout backgrounds transparent so it shows through.
        window.setBackgroundDrawable(surface(context));
        window.setDimAmount(0.18f);
        // Width is 90% of the display capped at 640dp: at density 2 on a 1080px display, 972px is
        // below the 1280px cap, so 972px is used.
        int width = Math.min(dp(context, 640),
                Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.9f));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearDialogPanels(window.getDecorView(), true);
        decorate(window.getDecorView());
        softLayer(window.getDecorView());
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextSize(12);
            font(message, false);
        }
        ListView list = dialog.getListView();
        // An adapter that is already DialogChoices is left alone, so calling dialog twice does not
        // wrap it twice.
        if (list != null && list.getAdapter() != null
                && !(list.getAdapter() instanceof DialogChoices)) {
            // Swapping the adapter resets checks, so restore them afterwards.
            SparseBooleanArray checked = list.getCheckedItemPositions();
            if (checked != null) {
                // Cloned because the list's own checked-positions array is cleared when the
                // adapter changes.
                checked = checked.clone();
            }
            list.setAdapter(new DialogChoices(list.getAdapter()));
            if (checked != null) {
                for (int index = 0; index < checked.size(); index++) {
                    list.setItemChecked(checked.keyAt(index), checked.valueAt(index));
                }
            }
        }
        Button first = null;
        int visible = 0;
        int labelWidth = 0;
        // The three buttons are styled, with the positive one primary, while counting the visible
        // ones and their total label characters; getButton can return null, which is skipped.
        for (int id : new int[] {DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(id);
            if (button == null || button.getVisibility() != View.VISIBLE) {
                continue;
            }
            button(button, id == DialogInterface.BUTTON_POSITIVE);
            visible++;
            labelWidth += button.getText().length();
            if (first == null) {
                first = button;
            }
        }
        // Stack the buttons vertically when the dialog is narrow or the labels would not fit in a row.
        if (first != null && first.getParent() instanceof LinearLayout
                && (width < dp(context, 420) || labelWidth * dp(context, 12)
                        + visible * dp(context, 24) > width)) {
            LinearLayout panel = (LinearLayout) first.getParent();
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.END);
            // Each visible Button is made full-width and 40dp tall; every other child of the bar,
            // such as spacers or hidden buttons, is set to GONE.
            for (int index = 0; index < panel.getChildCount(); index++) {
                View child = panel.getChildAt(index);
                if (child instanceof Button && child.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    dp(context, 40));
                    params.setMargins(dp(context, 4), dp(context, 2),
                            dp(context, 4), dp(context, 2));
                    child.setLayoutParams(params);
                } else {
                    child.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Recurses through all nested ViewGroups, making each transparent except the root passed with
     * dialogRoot true.
     */
    private static void clearDialogPanels(View view, boolean dialogRoot) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        if (!dialogRoot) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            clearDialogPanels(group.getChildAt(index), false);
        }
    }

    static final class Choices extends ArrayAdapter<String> {
        Choices(Context context, List<String> items) {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A convertView is reused only if it is a TextView; otherwise a new one is made.
            TextView view = convertView instanceof TextView
                    ? (TextView) convertView : new TextView(getContext());
            String item = getItem(position);
            // Rows whose text begins with "✓" count as selected and get accent text and the
            // selected state.
            boolean selected = item != null && item.startsWith("✓");
            view.setText(item);
            view.setTextSize(12);
            font(view, false);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTextColor(selected ? ACCENT_TEXT : TEXT);
            view.setPadding(dp(getContext(), 12), dp(getContext(), 6),
                    dp(getContext(), 12), dp(getContext(), 6));
            view.setMinHeight(dp(getContext(), 40));
            row(view, selected);
            return view;
        }
    }

    // Wraps a dialog's list adapter so every row gets the soft styling.
    private static final class DialogChoices extends BaseAdapter {
        /**
         * All data calls are forwarded to this adapter, including ids, view types and enabled
         * state, so recycling and click handling match the original.
         */
        private final ListAdapter source;

        DialogChoices(ListAdapter source) {
            this.source = source;
            // Forwards the source's change notifications so the ListView, which observes only this
            // wrapper, still refreshes.
            source.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return source.getCount();
        }

        @Override
        public Object getItem(int position) {
            return source.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return source.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return source.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return source.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return source.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return source.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return source.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = source.getView(position, convertView, parent);
            // Runs on every returned view, recycled ones included, so each row is restyled
            // whenever it is bound.
            decorate(view);
            return view;
        }
    }
}
