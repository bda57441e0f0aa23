/*
 * Builds the home tab in code: a header with the total app count, then either a loading message
 * when the repository is empty or a banner of the top three apps and a pull-to-refresh list of
 * repo.ranked("all") followed by a footer. The list is submitted once at creation and again only
 * when a reload reports changes. refresh() redraws the submitted items through
 * notifyDataSetChanged, or, when the empty layout was built and apps have since arrived, builds
 * the view again.
 */
package asia.jigong.jiying.ui;

import android.os.Bundle;
import android.view.Gravity;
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
import asia.jigong.jiying.widget.BannerView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * “首页”：顶部一个紧凑的“全部应用”头栏，下方为可下拉刷新的应用列表，
 * 内容取自 AppRepo。该 Tab 不显示分类或排序。
 */
public class HomeFragment extends Fragment {

    private AppAdapters.RowAdapter adapter;
    private TextView count, foot;

    private int dp(float v) { return Ui.dp(requireContext(), v); }

    /** 刷新列表显示。 */
    public void refresh() {
        if (adapter != null) adapter.notifyDataSetChanged();
        // The empty layout has no list: once apps have arrived, the view is built again (detach
        // and attach in separate transactions, since in one they cancel out).
        else if (isAdded() && !AppRepo.get(requireContext()).all().isEmpty()) {
            getParentFragmentManager().beginTransaction().detach(this).commitNowAllowingStateLoss();
            getParentFragmentManager().beginTransaction().attach(this).commitNowAllowingStateLoss();
        }
    }

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        LinearLayout root = Ui.column(requireContext());
        root.setBackgroundColor(requireContext().getColor(R.color.bg));
        root.setPadding(dp(16), dp(6), dp(16), dp(16));

        AppRepo repo = AppRepo.get(requireContext());

        // 头栏 —— 紧凑标题 + 计数。
        LinearLayout header = Ui.row(requireContext());
        TextView htitle = Ui.text(requireContext(), "全部应用", 16, requireContext().getColor(R.color.text_primary), true);
        header.addView(htitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        header.addView(count = Ui.text(requireContext(), repo.all().size() + " 款", 11.5f,
                requireContext().getColor(R.color.text_tertiary), false));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = dp(10); root.addView(header, hp);

        // With no apps at creation the method returns here, so this view has no list, footer or
        // refresh gesture.
        if (repo.all().isEmpty()) {
            TextView empty = Ui.text(requireContext(), "正在从吉应服务器读取应用…", 13f,
                    requireContext().getColor(R.color.text_secondary), false);
            empty.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            ep.topMargin = dp(60); root.addView(empty, ep);
            return root;
        }

        // 推荐 Banner：榜单前三，点击打开详情。
        List<BannerView.Page> pages = new ArrayList<>();
        for (AppItem a : repo.ranked("all").subList(0, Math.min(3, repo.all().size()))) {
            pages.add(new BannerView.Page("TOP " + (pages.size() + 1), a.name, a.dev,
                    Ui.color(a.c1), Ui.color(a.c2), a.id));
        }
        BannerView banner = new BannerView(requireContext());
        banner.setPages(pages, (page, i) -> AppDetailActivity.open(requireContext(), page.appId));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(140));
        bp.topMargin = dp(10); root.addView(banner, bp);

        // 应用列表，由可下拉刷新包裹。
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setClipToPadding(false);
        adapter = new AppAdapters.RowAdapter(this::open);
        list.setAdapter(adapter);
        // Home shows repo.ranked("all"), the same call RankFragment makes for its overall list,
        // rather than repo.all().
        adapter.submit(repo.ranked("all"));
        SwipeRefreshLayout swipe = Pull.attach(requireContext(), list);
        // The spinner is always stopped; the list and the header and footer counts are updated
        // only when the reload reports changed data.
        swipe.setOnRefreshListener(() -> Pull.reload(requireContext(), changed -> {
            swipe.setRefreshing(false);
            if (changed) {
                adapter.submit(repo.ranked("all"));
                count.setText(repo.all().size() + " 款");
                foot.setText("吉应 · maker.example 出品 · 共 " + repo.all().size() + " 款应用");
            }
        }));
        // Zero height with weight 1 makes the list fill the space between header and footer,
        // keeping the footer at the bottom.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        lp.topMargin = dp(4); root.addView(swipe, lp);

        // 页脚签名。
        foot = Ui.text(requireContext(),
                "吉应 · maker.example 出品 · 共 " + repo.all().size() + " 款应用", 10.5f,
                requireContext().getColor(R.color.text_tertiary), false);
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        fp.topMargin = dp(16); fp.bottomMargin = dp(8); root.addView(foot, fp);
        return root;
    }

    private void open(AppItem a) { AppDetailActivity.open(requireContext(), a.id); }
}
