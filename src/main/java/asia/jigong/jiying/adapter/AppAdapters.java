/*
 * RecyclerView adapters for app lists, with rows built in code: the app's icon, name, facts line
 * and its Installer action button. RowAdapter draws each row as a card by default, or as plain
 * rows split by dividers when card is false (search results and related apps, which sit on their
 * own surfaces). RankAdapter puts the rank number, counted from setStartNumber, before each row.
 * A tap on a row hands the app to the click callback.
 */
package asia.jigong.jiying.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import asia.jigong.jiying.R;
import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.util.Installer;
import asia.jigong.jiying.util.Ui;
import asia.jigong.jiying.widget.AppIconView;
import asia.jigong.jiying.widget.StarView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 应用列表适配器：普通列表 RowAdapter 与榜单 RankAdapter。 */
public final class AppAdapters {

    /**
     * Callback that receives the tapped row's AppItem; each adapter keeps one and passes it to
     * every bind.
     */
    public interface OnAppClick { void onClick(AppItem app); }

    private AppAdapters() {}

    /** 一行的视图：图标 + 名称/信息 + 操作按钮。 */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final TextView rank, name, facts, button;
        final AppIconView icon;
        final StarView stars;

        /**
         * Builds the whole view tree once per holder. card chooses between a surface background
         * with padding on all sides and a 10dp top gap, or a flat row without side padding
         * followed by a divider. ranked decides whether the rank column joins the row.
         */
        RowHolder(Context c, boolean card, boolean ranked) {
            super(Ui.column(c));
            LinearLayout wrap = (LinearLayout) itemView;
            // Item views need RecyclerView's own LayoutParams; MATCH_PARENT width lets each row
            // span the list.
            wrap.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            row = Ui.row(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            if (card) {
                // The click background and listener go on row, not itemView, so in plain mode the
                // divider below is not part of the pressed area.
                row.setBackground(Ui.clickable(c, Ui.solid(c, c.getColor(R.color.surface), 16)));
                Ui.pad(row, 12, 12, 12, 12);
            } else {
                row.setBackground(Ui.clickable(c, Ui.solid(c, 0, 0)));
                Ui.pad(row, 0, 12, 0, 12);
            }
            LinearLayout.LayoutParams rp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
            if (card) rp.topMargin = Ui.dp(c, 10);
            wrap.addView(row, rp);
            if (!card) wrap.addView(Ui.divider(c));

            // rank is always created so RankAdapter can write to it through the holder, but it is
            // only added to the row when ranked, so RowAdapter rows never show it.
            rank = Ui.text(c, "", 16, c.getColor(R.color.text_tertiary), true);
            rank.setGravity(Gravity.CENTER);
            if (ranked) row.addView(rank, Ui.lp(Ui.dp(c, 30), WRAP_CONTENT));

            icon = new AppIconView(c);
            row.addView(icon, Ui.lp(Ui.dp(c, 52), Ui.dp(c, 52)));

            LinearLayout texts = Ui.column(c);
            // Zero width with weight 1 gives the text column all space left between the 52dp icon
            // and the 64dp button, so long names ellipsize instead of pushing the button out.
            LinearLayout.LayoutParams tp = Ui.lp(0, WRAP_CONTENT, 1f);
            tp.leftMargin = Ui.dp(c, 12);
            tp.rightMargin = Ui.dp(c, 8);
            row.addView(texts, tp);
            name = Ui.text(c, "", 15, c.getColor(R.color.text_primary), true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            LinearLayout line = Ui.row(c);
            line.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
            lp.topMargin = Ui.dp(c, 4);
            texts.addView(line, lp);
            stars = new StarView(c);
            line.addView(stars, Ui.lp(Ui.dp(c, 56), Ui.dp(c, 11)));
            facts = Ui.text(c, "", 11.5f, c.getColor(R.color.text_tertiary), false);
            facts.setMaxLines(1);
            facts.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(facts);

            button = Ui.text(c, "", 13, c.getColor(R.color.brand), true);
            button.setGravity(Gravity.CENTER);
            row.addView(button, Ui.lp(Ui.dp(c, 64), Ui.dp(c, 30)));
        }

        /**
         * Runs on every bind, including for reused holders, so each view and listener is set again
         * for the new app.
         */
        void bind(AppItem app, OnAppClick click) {
            Context c = itemView.getContext();
            icon.setApp(app);
            name.setText(app.name);
            stars.setRating((float) app.rating);
            // The rating prints as the raw double. With rating 4.7, size "8.4 MB" and downloads
            // "128.6万" this gives " 4.7 · 8.4 MB · 128.6万 下载"; the leading space parts it from the
            // stars.
            facts.setText(" " + app.rating + " · " + app.size + " · " + app.downloads + " 下载");
            Installer.bind(c, button, app, a -> {
                // notifyItemChanged makes the adapter bind this row again, so the button shows the
                // app's new state; the null check covers a holder no longer attached to an
                // adapter.
                if (getBindingAdapter() != null) getBindingAdapter().notifyItemChanged(getBindingAdapterPosition());
            });
            // The lambda captures this bind's app, so a recycled holder reports the app it now
            // shows.
            row.setOnClickListener(v -> click.onClick(app));
        }
    }

    /** 普通应用列表；card=false 时为分割线分隔的平铺行。 */
    public static class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        /**
         * The adapter's own list: submit copies entries in, so later changes to the caller's list
         * do not reach it.
         */
        final List<AppItem> items = new ArrayList<>();
        final OnAppClick click;
        final boolean card;

        public RowAdapter(OnAppClick click) { this(click, true); }

        public RowAdapter(OnAppClick click, boolean card) {
            this.click = click;
            this.card = card;
        }

        /**
         * A null list empties the adapter; with no diff kept, every row is redrawn.
         */
        public void submit(List<AppItem> list) {
            items.clear();
            if (list != null) items.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // Every view type gets the same holder, with ranked false so no rank column is added.
            return new RowHolder(parent.getContext(), card, false);
        }

        @Override public void onBindViewHolder(@NonNull RowHolder h, int pos) { h.bind(items.get(pos), click); }

        @Override public int getItemCount() { return items.size(); }
    }

    /** 榜单列表：行首为名次，从 setStartNumber 的值起算，前三名用品牌色。 */
    public static class RankAdapter extends RowAdapter {
        /**
         * Rank shown at position 0; later positions count up from it.
         */
        private int start = 1;

        public RankAdapter(OnAppClick click) { super(click, true); }

        /**
         * Every rank number shifts, so all rows are redrawn; start 21 shows 21, 22, … as for a
         * second page.
         */
        public void setStartNumber(int n) { start = n; notifyDataSetChanged(); }

        @NonNull @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // Rank rows are always cards, ignoring the inherited card flag.
            return new RowHolder(parent.getContext(), true, true);
        }

        @Override public void onBindViewHolder(@NonNull RowHolder h, int pos) {
            // super binds the app's fields first; this method only adds the rank text and colour.
            super.onBindViewHolder(h, pos);
            // n = start + pos, so with start 21 position 1 shows 22. The brand colour test uses n,
            // not pos, so a page starting at 21 has no brand-coloured ranks.
            int n = start + pos;
            h.rank.setText(String.valueOf(n));
            // Both colours are set on every bind because holders are reused; otherwise a recycled
            // top-three row would keep the brand colour.
            h.rank.setTextColor(h.itemView.getContext().getColor(n <= 3 ? R.color.brand : R.color.text_tertiary));
        }
    }
}
