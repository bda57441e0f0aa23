/*
 * Full-page search with a top bar holding an auto-focused input, a suggestion area of history and
 * hot keywords, and a result list. Every text change reruns doSearch. It hides the suggestions and
 * fills the adapter from AppRepo.search, or shows the suggestions again when the trimmed query is
 * empty. Queries are saved to StateStore's history when a result is opened, when the keyboard
 * action fires, or when a keyword chip is tapped. buildTopBar must run before anything touches
 * input, because it creates that field.
 */
package asia.jigong.jiying;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.jigong.jiying.adapter.AppAdapters;
import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.data.StateStore;
import asia.jigong.jiying.util.Ui;

import java.util.ArrayList;
import java.util.List;

/** 全页搜索：自动聚焦、搜索历史 + 热门关键词建议、结果实时展示。 */
public class SearchActivity extends AppCompatActivity {

    private EditText input;
    private TextView resultCount;
    private RecyclerView results;
    /**
     * Row adapter whose click handler is open, so tapping a result records the query and opens the
     * detail page.
     */
    private AppAdapters.RowAdapter adapter;
    /**
     * Shown only while the trimmed query is empty, and rebuilt from scratch by buildSuggestions.
     */
    private LinearLayout suggestArea;
    /** Position in the ranked list where the hot names start; 换一批 moves it on by eight. */
    private int hotFrom = 0;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(getColor(R.color.bg));

        // Built first because buildTopBar assigns input, which the chips from buildSuggestions and
        // the focus code below rely on.
        root.addView(buildTopBar(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 56)));

        suggestArea = Ui.column(this);
        suggestArea.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), 0);
        root.addView(suggestArea);

        LinearLayout countRow = Ui.row(this);
        countRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 6));
        resultCount = Ui.text(this, "", 12, getColor(R.color.text_tertiary), false);
        countRow.addView(resultCount);
        root.addView(countRow);

        results = new RecyclerView(this);
        results.setLayoutManager(new LinearLayoutManager(this));
        // With clipping off, the bottom padding scrolls with the list instead of cutting off the
        // last row.
        results.setClipToPadding(false);
        results.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        adapter = new AppAdapters.RowAdapter(this::open, false);
        results.setAdapter(adapter);
        root.addView(results, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        buildSuggestions();

        // 进入即召出键盘
        input.requestFocus();
        // The 200 ms delay gives the newly set content time to attach and take focus before the
        // keyboard is requested.
        input.postDelayed(() -> {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input,
                    android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    private void open(AppItem item) {
        // Saves the current trimmed text, which is the query that produced this list, before
        // leaving for the detail page.
        StateStore.get(this).addSearchHistory(input.getText().toString().trim());
        AppDetailActivity.open(this, item.id);
    }

    private View buildTopBar() {
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(getColor(R.color.surface));
        bar.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);

        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(getColor(R.color.text_primary));
        back.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30)));

        LinearLayout searchBox = Ui.row(this);
        // Unlike the pill on the main screen, this box has no click effect; the EditText inside
        // takes the input.
        searchBox.setBackground(Ui.solid(this, getColor(R.color.surface_alt), 100));
        searchBox.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 38), 1f);
        sp.leftMargin = Ui.dp(this, 10);
        bar.addView(searchBox, sp);

        ImageView searchIcon = new ImageView(this);
        searchIcon.setImageResource(R.drawable.ic_search);
        searchIcon.setColorFilter(getColor(R.color.text_tertiary));
        searchBox.addView(searchIcon, new LinearLayout.LayoutParams(
                Ui.dp(this, 15), Ui.dp(this, 15)));

        input = new EditText(this);
        input.setBackground(null);
        input.setHint(R.string.search_hint);
        input.setHintTextColor(getColor(R.color.text_tertiary));
        input.setTextColor(getColor(R.color.text_primary));
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        // Single line plus IME_ACTION_SEARCH gives the keyboard a search key, which the editor
        // action listener below handles.
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(Ui.dp(this, 8), 0, 0, 0);
        searchBox.addView(input, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        TextView cancel = Ui.text(this, "取消", 13,
                getColor(R.color.text_secondary), false);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.leftMargin = Ui.dp(this, 12);
        bar.addView(cancel, cp);
        cancel.setOnClickListener(v -> finish());

        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searches on every keystroke with no delay, so each change queries AppRepo.
                doSearch(s.toString());
            }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Runs for any editor action id and always consumes it by returning true.
            doSearch(input.getText().toString());
            StateStore.get(this).addSearchHistory(input.getText().toString().trim());
            return true;
        });
        return bar;
    }

    private void doSearch(String query) {
        // Trimmed first, so whitespace-only input counts as empty.
        query = query.trim();
        if (query.isEmpty()) {
            suggestArea.setVisibility(View.VISIBLE);
            resultCount.setText("");
            adapter.submit(new ArrayList<>());
            buildSuggestions();   // 历史可能变化
            return;
        }
        suggestArea.setVisibility(View.GONE);
        List<AppItem> hit = AppRepo.get(this).search(query);
        // Example: 3 hits show 找到 3 个相关应用. With no hits, an empty string is set first, and the
        // block below replaces it with the not-found message naming the query.
        resultCount.setText(hit.isEmpty() ? "" : "找到 " + hit.size() + " 个相关应用");
        adapter.submit(hit);
        if (hit.isEmpty()) {
            resultCount.setText("没有找到「" + query + "」，换个关键词试试");
        }
    }

    /**
     * Adds v to the suggestion area at full width with topDp of top margin.
     */
    private void addWithTop(View v, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dp(this, topDp);
        suggestArea.addView(v, p);
    }

    private void buildSuggestions() {
        suggestArea.removeAllViews();
        StateStore store = StateStore.get(this);
        List<String> history = store.searchHistory();

        // The hot section sits 20dp below the history, or flush at the top when there is no
        // history.
        int top = 0;
        if (!history.isEmpty()) {
            // 搜索历史
            addWithTop(sectionRow("搜索历史", "清空", () -> {
                store.clearSearchHistory();
                buildSuggestions();
            }), 0);
            addWithTop(chipFlow(history), 10);
            top = 20;
        }

        // 热门关键词（按排行每批取 8 个应用名作候选）
        List<String> hot = new ArrayList<>();
        List<AppItem> ranked = AppRepo.get(this).ranked("all");
        if (hotFrom >= ranked.size()) hotFrom = 0;
        for (AppItem app : ranked.subList(hotFrom, ranked.size())) {
            hot.add(app.name);
            // Stops at 8 names; fewer ranked apps give fewer chips.
            if (hot.size() >= 8) break;
        }
        // 换一批 moves on to the next eight names, back to the first after the last, and reruns
        // this method, which recomputes both sections from the store and the repo.
        addWithTop(sectionRow("热门搜索", "换一批", () -> { hotFrom += 8; buildSuggestions(); }), top);
        addWithTop(chipFlow(hot), 10);
    }

    private View sectionRow(String title, String action, Runnable onAction) {
        LinearLayout row = Ui.row(this);
        row.addView(Ui.text(this, title, 14,
                getColor(R.color.text_primary), true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView actionView = Ui.text(this, action, 12, getColor(R.color.text_tertiary), false);
        row.addView(actionView);
        actionView.setOnClickListener(v -> onAction.run());
        return row;
    }

    private View chipFlow(List<String> items) {
        LinearLayout wrap = Ui.column(this);
        LinearLayout line = null;
        int inLine = 0;
        for (String kw : items) {
            // Starts a new row at the first item and after every three chips; for example, 8
            // keywords give rows of 3, 3 and 2.
            if (line == null || inLine >= 3) {
                line = Ui.row(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get the 8dp gap.
                if (wrap.getChildCount() > 0) lp.topMargin = Ui.dp(this, 8);
                wrap.addView(line, lp);
                inLine = 0;
            }
            TextView chip = Ui.chip(this, kw, false);
            chip.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cp.rightMargin = Ui.dp(this, 8);
            line.addView(chip, cp);
            chip.setOnClickListener(v -> {
                // setText also fires the text watcher, so the keyword is searched as it appears;
                // the cursor is then placed at its end.
                input.setText(kw);
                input.setSelection(kw.length());
                doSearch(kw);
                // Chip taps record the keyword in history directly, unlike typing, which records
                // it only on the keyboard action or when a result is opened.
                StateStore.get(this).addSearchHistory(kw);
            });
            inLine++;
        }
        return wrap;
    }
}
