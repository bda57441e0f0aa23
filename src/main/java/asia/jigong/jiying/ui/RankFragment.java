/*
 * Builds the ranking tab: a header, a row of three filter pills and a pull-to-refresh list filled
 * from repo.ranked(filter). The filter field is the only view state. Pill taps and outside callers
 * both go through setFilter, which stores the key. Once the view exists, setFilter also rebuilds
 * the pills and resubmits the list.
 */
package asia.jigong.jiying.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import asia.jigong.jiying.AppDetailActivity;
import asia.jigong.jiying.R;
import asia.jigong.jiying.adapter.AppAdapters;
import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.util.Pull;
import asia.jigong.jiying.util.Ui;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * “排行榜” Tab — 总榜 / 应用 / 游戏筛选 + 榜单列表。
 * 筛选也可通过 {@link #setFilter(String)} 从外部切换。
 */
public class RankFragment extends Fragment {

    private LinearLayout pillRow;
    private RecyclerView list;
    private AppAdapters.RankAdapter adapter;

    /** 当前榜单筛选 key（"all" | "app" | "game"）。 */
    private String filter = "all";
    /**
     * Parallel arrays: filters[i] is the key passed to ranked, and filterLabels[i] is its pill
     * text.
     */
    private final String[] filters = {"all", "app", "game"};
    private final String[] filterLabels = {"总榜", "应用", "游戏"};

    private int dp(float v) { return Ui.dp(requireContext(), v); }

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        LinearLayout root = Ui.column(requireContext());
        root.setBackgroundColor(requireContext().getColor(R.color.bg));

        // Header.
        root.setPadding(dp(16), dp(14), dp(16), 0);
        LinearLayout head = Ui.row(requireContext());
        TextView htitle = Ui.text(requireContext(), "排行榜", 16, requireContext().getColor(R.color.text_primary), true);
        head.addView(htitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        head.addView(Ui.text(requireContext(), "每小时更新", 11f,
                requireContext().getColor(R.color.text_tertiary), false));
        root.addView(head);

        // 胶囊筛选（总榜/应用/游戏）。
        pillRow = Ui.row(requireContext());
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        pp.topMargin = dp(12);
        root.addView(pillRow, pp);

        // 榜单列表，由下拉刷新包裹。
        list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setClipToPadding(false);
        // With clipToPadding off, the 6 dp top and 16 dp bottom padding lie inside the scrolling
        // area, so rows scroll through it instead of being cut at the edges.
        list.setPadding(0, dp(6), 0, dp(16));
        adapter = new AppAdapters.RankAdapter(this::open);
        list.setAdapter(adapter);
        SwipeRefreshLayout swipe = Pull.attach(requireContext(), list);
        swipe.setOnRefreshListener(() -> Pull.reload(requireContext(), changed -> {
            swipe.setRefreshing(false);
            // Only a reload that changed data resubmits the list; the spinner stops either way.
            if (changed) refreshList();
        }));
        root.addView(swipe, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        buildPills();
        refreshList();
        return root;
    }

    private void open(AppItem a) { AppDetailActivity.open(requireContext(), a.id); }

    /** 切换筛选；null 视为 "all"。视图已创建时立即重建胶囊并刷新列表。 */
    public void setFilter(String key) {
        // A call before onCreateView only stores the key, and onCreateView later builds the pills
        // and list from it. Keys not in filters reach ranked unchanged and leave every pill
        // unselected.
        this.filter = key == null ? "all" : key;
        if (isAdded() && pillRow != null) { buildPills(); refreshList(); }
    }

    /** 外部刷新入口。 */
    public void refresh() { refreshList(); }

    private void refreshList() {
        // adapter is null before onCreateView, so an early refresh() does nothing.
        if (adapter == null) return;
        List<AppItem> items = AppRepo.get(requireContext()).ranked(filter);
        // Resets the adapter's start number to 1 before every submit, whatever list was shown
        // before.
        adapter.setStartNumber(1);
        adapter.submit(items);
    }

    /** 构建 {总榜, 应用, 游戏} 胶囊切换条。 */
    private void buildPills() {
        pillRow.removeAllViews();
        for (int i = 0; i < filters.length; i++) {
            TextView pill = Ui.chip(requireContext(), filterLabels[i], filter.equals(filters[i]));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // Every pill, the last one included, gets an 8 dp right margin.
            lp.rightMargin = dp(8);
            pillRow.addView(pill, lp);
            final String key = filters[i];
            // Taps go through setFilter, sharing one path with outside callers; that path rebuilds
            // these pills so the highlight moves.
            pill.setOnClickListener(v -> setFilter(key));
        }
    }
}
