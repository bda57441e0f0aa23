/*
 * Builds the category tab in code: a header with the total app count, a tappable list of
 * categories with their counts, four sort chips, a header for the current result and a
 * pull-to-refresh app list. Two fields, selectedCat and sort, hold the view state. Each tap
 * updates one of them, rebuilds the affected rows and calls refreshList. refreshList filters and
 * sorts a copy of the repository data and submits it to the row adapter. Highlighting is set only
 * while rows are built, so selection changes rebuild the rows rather than restyle them.
 */
package asia.jigong.jiying.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * “分类”Tab：
 *   1) 标题 + 全局计数（“共 N 款”）；
 *   2) 分类列表，选中项以 brand 色标题高亮，分类之间以分割线分隔；
 *   3) 排序胶囊（推荐 / 最新 / 评分 / 体积）；
 *   4) 当前筛选结果的 RowAdapter 列表，可下拉刷新。
 * 数据来自 AppRepo。
 */
public class CategoryFragment extends Fragment {

    private LinearLayout catList, chipRow, listHeader;
    private TextView total;
    private RecyclerView listView;
    private AppAdapters.RowAdapter adapter;

    /** 选中的分类 id（null = 全部）。 */
    private String selectedCat = null;
    private String sort = "recommend";
    /**
     * sorts and sortLabels are parallel arrays: index i pairs a sort key with its chip label, so
     * both must keep the same length and order.
     */
    private final String[] sorts = {"recommend", "new", "rating", "size"};
    private final String[] sortLabels = {"推荐", "最新", "评分", "体积"};

    private int dp(float v) { return Ui.dp(requireContext(), v); }

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        LinearLayout root = Ui.column(requireContext());
        root.setBackgroundColor(requireContext().getColor(R.color.bg));
        root.setPadding(dp(16), dp(14), dp(16), dp(16));

        /* ---- 标题 + 全局计数 ---- */
        LinearLayout head = Ui.row(requireContext());
        TextView bigTitle = Ui.text(requireContext(), "分类", 16, requireContext().getColor(R.color.text_primary), true);
        head.addView(bigTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(total = Ui.text(requireContext(), "共 " + AppRepo.get(requireContext()).all().size() + " 款", 11.5f,
                requireContext().getColor(R.color.text_tertiary), false));
        root.addView(head);

        /* ---- 分类列表（以分割线分隔）---- */
        catList = Ui.column(requireContext());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        clp.topMargin = dp(8); root.addView(catList, clp);

        /* ---- 排序胶囊 ---- */
        chipRow = Ui.row(requireContext());
        LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        crp.topMargin = dp(12); root.addView(chipRow, crp);

        /* ---- 列表标题 + 应用列表 ---- */
        listHeader = Ui.column(requireContext());
        LinearLayout.LayoutParams lhp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lhp.topMargin = dp(12); root.addView(listHeader, lhp);

        listView = new RecyclerView(requireContext());
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        listView.setClipToPadding(false);
        adapter = new AppAdapters.RowAdapter(this::open);
        listView.setAdapter(adapter);
        SwipeRefreshLayout swipe = Pull.attach(requireContext(), listView);
        // The spinner always stops. The total, the category rows and the list are rebuilt only
        // when data changed, since counts and which categories are empty may then differ.
        swipe.setOnRefreshListener(() -> Pull.reload(requireContext(), changed -> {
            swipe.setRefreshing(false);
            if (changed) refresh();
        }));
        // Zero height with weight 1 gives the refreshable list whatever vertical space the
        // sections above leave.
        root.addView(swipe, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Runs only after catList, chipRow, listHeader and adapter are all assigned, since these
        // builders write into them and refreshList returns early while adapter is null.
        buildCatList();
        buildChips();
        refreshList();
        return root;
    }

    private void open(AppItem a) { AppDetailActivity.open(requireContext(), a.id); }

    /** 重新构建分类列表：第一项为“全部应用”，之后是每个非空分类。 */
    private void buildCatList() {
        catList.removeAllViews();
        AppRepo repo = AppRepo.get(requireContext());
        // “全部应用”
        catList.addView(catRow("全部应用", repo.all().size(), null), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The all-apps row comes first with a null id; categories whose count is zero get no row.
        for (AppRepo.Category cat : repo.categories()) {
            int n = repo.countInCategory(cat.id);
            if (n == 0) continue; // 跳过没有应用的分类
            catList.addView(catRow(cat.name, n, cat.id), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    /** 单条分类列表项：左标题 + 右数量 + 箭头 + 分割线。选中项以 brand 色文字高亮。 */
    private View catRow(String title, int count, String catId) {
        // The all-apps row passes a null id and is active only when no category is selected; other
        // rows compare their id with selectedCat.
        boolean active = (catId == null) ? (selectedCat == null) : catId.equals(selectedCat);
        LinearLayout row = Ui.row(requireContext());
        row.setPadding(dp(0), dp(12), dp(0), dp(12));
        row.addView(Ui.text(requireContext(), title, 14.5f,
                active ? requireContext().getColor(R.color.brand) : requireContext().getColor(R.color.text_primary),
                active), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        row.addView(Ui.text(requireContext(), count + " 款", 11.5f,
                requireContext().getColor(R.color.text_tertiary), false));
        ImageView arrow = new ImageView(requireContext());
        arrow.setImageResource(R.drawable.ic_chevron);
        arrow.setColorFilter(requireContext().getColor(R.color.text_tertiary));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(dp(11), dp(11));
        alp.leftMargin = dp(6); row.addView(arrow, alp);
        // A tap stores this row's id (null for all apps) and rebuilds the category rows so the
        // highlight moves, then refreshes the list for the new filter.
        row.setOnClickListener(v -> { selectedCat = catId; buildCatList(); buildChips(); refreshList(); });
        // 垂直包装 + 分割线。
        LinearLayout wrapper = Ui.column(requireContext());
        wrapper.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Math.max keeps the divider at least one pixel tall whatever dp(0.5f) returns.
        wrapper.addView(Ui.divider(requireContext()), new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(0.5f))));
        return wrapper;
    }

    private void buildChips() {
        chipRow.removeAllViews();
        for (int i = 0; i < sorts.length; i++) {
            final String key = sorts[i];
            TextView chip = Ui.chip(requireContext(), sortLabels[i], sort.equals(key));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // The first chip gets no left margin, so the row lines up with the content edge; the
            // others are spaced 8 dp apart.
            lp.leftMargin = i == 0 ? 0 : dp(8);
            chipRow.addView(chip, lp);
            // The chips are rebuilt after sort changes because Ui.chip receives its selected flag
            // only when each chip is created.
            chip.setOnClickListener(v -> { sort = key; buildChips(); refreshList(); });
        }
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // listView is null until onCreateView has run, so a hide or show event before that does
        // nothing.
        if (!hidden && listView != null) refreshList();
    }

    public void refresh() {
        // The total and the category rows are rebuilt too, since apps may have arrived or changed
        // after the view was built.
        if (catList != null) {
            total.setText("共 " + AppRepo.get(requireContext()).all().size() + " 款");
            buildCatList();
        }
        refreshList();
    }

    private void refreshList() {
        if (adapter == null) return;
        AppRepo repo = AppRepo.get(requireContext());
        List<AppItem> items = (selectedCat == null) ? repo.all() : repo.byCategory(selectedCat);
        // Sorting a new list leaves the repository's list untouched; "recommend" matches no branch
        // and keeps that order.
        List<AppItem> out = new ArrayList<>(items);
        // "new" and "rating" sort descending by comparing b to a, while "size" sorts ascending.
        // Collections.sort is stable, so ratings 4.5, 4.8, 4.5 become 4.8, 4.5, 4.5, with the two
        // 4.5 apps in their repository order.
        if ("new".equals(sort)) Collections.sort(out, (a, b) -> b.updated.compareTo(a.updated));
        else if ("rating".equals(sort)) Collections.sort(out, (a, b) -> Double.compare(b.rating, a.rating));
        else if ("size".equals(sort)) Collections.sort(out, (a, b) -> Double.compare(a.sizeMb, b.sizeMb));
        adapter.submit(out);

        // 列表标题 —— 展示当前分类 + 结果数量。
        listHeader.removeAllViews();
        LinearLayout lhRow = Ui.row(requireContext());
        // The count shown is out.size(), taken after filtering, so a category holding 3 apps shows
        // "3 款" here.
        String title = (selectedCat == null) ? "全部应用" : repo.categoryName(selectedCat);
        lhRow.addView(Ui.text(requireContext(), title, 14f, requireContext().getColor(R.color.text_primary), true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        lhRow.addView(Ui.text(requireContext(), out.size() + " 款", 11.5f,
                requireContext().getColor(R.color.text_tertiary), false));
        listHeader.addView(lhRow);
    }
}
