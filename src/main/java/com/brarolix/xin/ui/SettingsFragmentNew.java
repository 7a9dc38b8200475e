/*
 * Builds a settings screen in code, with one card that opens an app picker and two toggle cards
 * that switch FloatService's dash and control windows on or off, saving each choice in
 * "caka_prefs". The picker dialog lists installed apps with the chosen ones first. A search box
 * hides rows that don't match, and tapping a row or its box adds or removes the package in
 * blockedPackages. Done writes the set to preferences and app_filter.txt, then sends STOP and
 * START to DnsVpnService. The fragment is the single click and text listener and tells views apart
 * by identity or tag. loadPrefs must run before loadApps, because the order depends on the loaded
 * set.
 */
package com.brarolix.xin.ui;

import base.BaseFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolix.xin.service.DnsVpnService;
import com.brarolix.xin.service.FloatService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SettingsFragmentNew extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * The check boxes are neither clickable nor focusable, so taps reach their card views and
     * onClick sets the checked state.
     */
    public CheckBox dashCheck, controlCheck;
    public View dashCard, controlCard, appsCard;
    public TextView statusText;
    /**
     * showAppPicker sets doneButton, pickerDialog and appListContainer, and they always refer to
     * the most recently built dialog; onClick compares against them and afterTextChanged walks the
     * list.
     */
    public View doneButton;
    public Dialog pickerDialog;
    public LinearLayout appListContainer;
    /**
     * loadPrefs replaces this set's contents from app_filter.txt; an empty set is shown as "no
     * apps specified, block all".
     */
    public Set<String> blockedPackages = new HashSet<>();
    public List<ApplicationInfo> sortedApps;
    /**
     * Only loadAppsStatic fills this cache; until then it is null, and showAppPicker asks the
     * PackageManager for each row's label.
     */
    public static HashMap<String, CharSequence> appLabels;

    /**
     * Converts dp to pixels, truncating toward zero; with density 2.75, dp(16) = 44 and dp(24) =
     * 66.
     */
    public final int dp(int v) {
        return (int)(v * requireContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        ScrollView sv = new ScrollView(ctx);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), 0, dp(16), dp(24));

        // 标题
        TextView tv = new TextView(ctx);
        tv.setText("设置"); tv.setTextSize(32); tv.setTypeface(Typeface.DEFAULT_BOLD); tv.setTextColor(0xFF1C1C1E);
        tv.setPadding(0, dp(16), 0, dp(20));
        layout.addView(tv);

        // 指定应用拦截
        LinearLayout appBtn = new LinearLayout(ctx);
        appBtn.setOrientation(LinearLayout.VERTICAL);
        appBtn.setPadding(dp(20), dp(14), dp(20), dp(14));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setCornerRadius(dp(24));
        cbg.setColor(0xB3FFFFFF);
        appBtn.setBackground(cbg);
        appBtn.setOnClickListener(this);
        appsCard = appBtn;
        TextView t1 = new TextView(ctx); t1.setText("指定应用拦截"); t1.setTextSize(15); t1.setTextColor(0xFF1C1C1E);
        appBtn.addView(t1);
        statusText = new TextView(ctx); statusText.setText("未指定 · 拦截所有应用"); statusText.setTextSize(12); statusText.setTextColor(0xFF6C6C70);
        appBtn.addView(statusText);
        layout.addView(appBtn);

        // 灵动岛
        LinearLayout dashBtn = new LinearLayout(ctx);
        dashBtn.setOrientation(LinearLayout.HORIZONTAL);
        dashBtn.setPadding(dp(20), dp(14), dp(20), dp(14));
        GradientDrawable bg1 = new GradientDrawable();
        bg1.setCornerRadius(dp(24));
        bg1.setColor(0xB3FFFFFF);
        dashBtn.setBackground(bg1);
        dashBtn.setOnClickListener(this);
        dashCard = dashBtn;
        TextView t2 = new TextView(ctx); t2.setText("灵动岛"); t2.setTextSize(15); t2.setTextColor(0xFF1C1C1E);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.weight = 1;
        dashBtn.addView(t2, lp1);
        dashCheck = new CheckBox(ctx); dashCheck.setClickable(false); dashCheck.setFocusable(false);
        dashCheck.setChecked(FloatService.isDashShowing());
        dashBtn.addView(dashCheck);
        layout.addView(dashBtn);

        // 悬浮窗控制拦截
        LinearLayout controlBtn = new LinearLayout(ctx);
        controlBtn.setOrientation(LinearLayout.HORIZONTAL);
        controlBtn.setPadding(dp(20), dp(14), dp(20), dp(14));
        GradientDrawable bg2 = new GradientDrawable();
        bg2.setCornerRadius(dp(24));
        bg2.setColor(0xB3FFFFFF);
        controlBtn.setBackground(bg2);
        controlBtn.setOnClickListener(this);
        controlCard = controlBtn;
        TextView t3 = new TextView(ctx); t3.setText("悬浮窗控制拦截"); t3.setTextSize(15); t3.setTextColor(0xFF1C1C1E);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.weight = 1;
        controlBtn.addView(t3, lp2);
        controlCheck = new CheckBox(ctx); controlCheck.setClickable(false); controlCheck.setFocusable(false);
        controlCheck.setChecked(FloatService.isControlShowing());
        controlBtn.addView(controlCheck);
        layout.addView(controlBtn);

        // Prefs load before loadApps because loadApps sorts by membership in blockedPackages, and
        // the status line needs the loaded count.
        loadPrefs();
        if (!blockedPackages.isEmpty() && statusText != null)
            statusText.setText("已指定 " + blockedPackages.size() + " 个应用");
        loadApps();
        sv.addView(layout);
        return sv;
    }


    @Override
    public void onClick(View v) {try{
        // Views are matched by identity against the stored cards and Done button; any other view
        // is treated as a picker row or its check box.
        if (dashCard == v) {
            // The new state inverts what FloatService reports, not the check box, so after each
            // tap the box is set to match the service.
            boolean show = !FloatService.isDashShowing();
            requireContext().getSharedPreferences("caka_prefs", Context.MODE_PRIVATE).edit().putBoolean("dash_enabled", show).apply();
            FloatService.setDashEnabled(show);
            if (dashCheck != null) dashCheck.setChecked(show);
        } else if (controlCard == v) {
            boolean show = !FloatService.isControlShowing();
            requireContext().getSharedPreferences("caka_prefs", Context.MODE_PRIVATE).edit().putBoolean("control_enabled", show).apply();
            FloatService.setControlEnabled(show);
            if (controlCheck != null) controlCheck.setChecked(show);
        } else if (appsCard == v) {
            showAppPicker();
        } else if (doneButton == v) {
            // Picker choices reach storage only here: the set is written to both stores, the VPN
            // service is restarted, and the dialog closed.
            savePrefs();
            applyBlockList();
            if (pickerDialog != null) pickerDialog.dismiss();
        } else {
            Object tag = v.getTag();
            if (tag instanceof ApplicationInfo) {
                ApplicationInfo info = (ApplicationInfo) tag;
                // Membership toggles: a package not yet in the set is added and shown checked, one
                // already in it is removed.
                boolean checked = !blockedPackages.contains(info.packageName);
                if (checked) blockedPackages.add(info.packageName);
                else blockedPackages.remove(info.packageName);
                // A row's children are the text column at index 0 and the CheckBox at index 1, so
                // a row tap reaches its box this way; a box tap has already toggled the box
                // itself, and setChecked then aligns it with the set.
                CheckBox check = v instanceof CheckBox ? (CheckBox) v : (CheckBox) ((ViewGroup) v).getChildAt(1);
                check.setChecked(checked);
            }
        }
    }catch(Throwable t){}}

    // === 应用选择弹窗 ===
    public final void showAppPicker() {try{
        // Each call builds a new Dialog and overwrites the stored references; any exception ends
        // the method without showing a dialog.
        Context ctx = requireContext();
        // 创建弹窗
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(com.CakaYuka.R.drawable.bg_dialog);
        int dp16 = dp(16), dp8 = dp(8);
        root.setPadding(dp16, dp(20), dp16, dp8);

        // 标题
        TextView title = new TextView(ctx);
        title.setText("选择应用");
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF1C1C1E);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, dp(4));
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 搜索框
        EditText searchBox = new EditText(ctx);
        searchBox.setHint("搜索应用名称或包名");
        searchBox.setSingleLine(true);
        searchBox.setBackgroundResource(com.CakaYuka.R.drawable.bg_input);
        int dp12 = dp(12);
        searchBox.setPadding(dp12, dp8, dp12, dp8);
        // The fragment itself watches the search text, and afterTextChanged filters the rows in
        // appListContainer.
        searchBox.addTextChangedListener(this);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.setMargins(dp16, 0, dp16, dp8);
        root.addView(searchBox, slp);
        // 列表
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the list take the space left between the search box and the
        // Done button.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollLp.setMargins(0, 0, 0, dp8);
        root.addView(scroll, scrollLp);
        this.appListContainer = list;

        // 加载应用并按筛选结果排序
        loadPrefs();
        loadApps();
        if (sortedApps != null) {
            for (ApplicationInfo app : sortedApps) {
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp16, dp(10), dp16, dp(10));
                row.setClickable(true);
                // Both the row and its CheckBox carry the ApplicationInfo as tag; onClick and
                // afterTextChanged recognise them by this.
                row.setTag(app);
                row.setOnClickListener(this);

                LinearLayout texts = new LinearLayout(ctx);
                texts.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                row.addView(texts, textLp);

                TextView name = new TextView(ctx);
                String pkg = app.packageName;
                CharSequence label = (appLabels != null) ? appLabels.get(pkg) : null;
                if (label != null) name.setText(label);
                else name.setText(ctx.getPackageManager().getApplicationLabel(app));
                name.setTextSize(15);
                name.setTextColor(0xFF1C1C1E);
                texts.addView(name);

                list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // The CheckBox is added after the text column, which gives it the child index 1
                // that onClick relies on.
                CheckBox check = new CheckBox(ctx);
                check.setChecked(blockedPackages.contains(app.packageName));
                check.setTag(app);
                check.setOnClickListener(this);
                row.addView(check);

                TextView pkgTv = new TextView(ctx);
                pkgTv.setText(app.packageName);
                pkgTv.setTextSize(11);
                pkgTv.setTextColor(0xFF6C6C70);
                texts.addView(pkgTv);
            }
        }

        // 完成按钮
        TextView doneBtn = new TextView(ctx);
        doneBtn.setText("完成");
        doneBtn.setTextSize(16);
        doneBtn.setTextColor(0xFF007AFF);
        doneBtn.setGravity(Gravity.CENTER);
        doneBtn.setOnClickListener(this);
        this.doneButton = doneBtn;
        root.addView(doneBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // The dialog takes 90% of screen width and 75% of height; on a 1080×2400 screen that
            // is 972×1800 pixels.
            window.setLayout((dm.widthPixels * 9 / 10), (dm.heightPixels * 3 / 4));
        }

        this.pickerDialog = dialog;
        dialog.show();
    }catch(Throwable t){}}

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override public void afterTextChanged(Editable s) {try{
        if (appListContainer == null) return;
        // The query is trimmed and lower-cased, and an empty query shows every row; otherwise a
        // row stays visible when the query is a substring of its package name or label, so "chat"
        // keeps com.example.chat.
        String q = (s != null ? s.toString() : "").trim().toLowerCase();
        PackageManager pm = requireContext().getPackageManager();
        for (int i = 0; i < appListContainer.getChildCount(); i++) {
            View row = appListContainer.getChildAt(i);
            Object tag = row.getTag();
            if (tag instanceof ApplicationInfo) {
                ApplicationInfo app = (ApplicationInfo) tag;
                // The label comes from the PackageManager here, so filtering works whether or not
                // appLabels was filled.
                boolean show = q.isEmpty() || app.packageName.toLowerCase().contains(q)
                        || pm.getApplicationLabel(app).toString().toLowerCase().contains(q);
                // Only rows tagged with an ApplicationInfo are shown or hidden, and hidden rows
                // use GONE so they take no space.
                appListContainer.getChildAt(i).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }catch(Throwable t){}}

    // === 应用列表 ===
    public static List<ApplicationInfo> sApps;
    public final void loadApps() {try {
        // The list is queried again when the cache is null or holds entries, so only an empty
        // cached list is reused as is.
        if (sApps == null || !sApps.isEmpty()) {
            sApps = requireContext().getPackageManager().getInstalledApplications(0);
        }
        // Two passes put blocked apps first while keeping installed order within each group; with
        // installed order A, B, C and only B blocked, the result is B, A, C.
        List<ApplicationInfo> result = new ArrayList<>();
        for (ApplicationInfo app : sApps) {
            if (blockedPackages.contains(app.packageName)) result.add(app);
        }
        for (ApplicationInfo app : sApps) {
            if (!blockedPackages.contains(app.packageName)) result.add(app);
        }
        sortedApps = result;
    } catch(Throwable t){}}

    public static void loadAppsStatic(Context ctx) {try {
        // This loads only when nothing is cached yet, and it builds appLabels keyed by package
        // name so the picker can skip per-row label lookups.
        if (sApps == null) {
            PackageManager pm = ctx.getApplicationContext().getPackageManager();
            sApps = pm.getInstalledApplications(0);
            appLabels = new HashMap<>();
            for (ApplicationInfo a : sApps) {
                appLabels.put(a.packageName, pm.getApplicationLabel(a));
            }
        }
    } catch(Throwable t){}}

    public final void savePrefs() {try {
        Context ctx = requireContext();
        SharedPreferences prefs = ctx.getSharedPreferences("missxin_app_filter", Context.MODE_PRIVATE);
        // The set is copied into the preference and written synchronously with commit; this class
        // never reads that preference back, because loadPrefs reads the file below.
        prefs.edit().putStringSet("blocked_apps", new HashSet<>(blockedPackages)).commit();
        StringBuilder sb = new StringBuilder();
        // Each package goes on its own line with a trailing newline, in the set's iteration order;
        // {a.b, c.d} could write "a.b\nc.d\n", and an empty set writes an empty file.
        for (String pkg : blockedPackages) sb.append(pkg).append("\n");
        FileOutputStream fos = ctx.openFileOutput("app_filter.txt", Context.MODE_PRIVATE);
        fos.write(sb.toString().getBytes());
        fos.close();
    } catch(Throwable t){}}

    public final void applyBlockList() {try {
        // 重启 VPN 服务以应用新的拦截列表
        Context ctx = requireContext();
        // STOP is sent with startService before START is sent with startForegroundService, both to
        // DnsVpnService; startForegroundService needs API level 26 or newer.
        Intent stopIntent = new Intent(ctx, DnsVpnService.class);
        stopIntent.setAction("com.brarolix.xin.STOP");
        ctx.startService(stopIntent);
        // 保存后立即重启
        Intent startIntent = new Intent(ctx, DnsVpnService.class);
        startIntent.setAction("com.brarolix.xin.START");
        ctx.startForegroundService(startIntent);
        Toast.makeText(ctx, "已更新拦截列表", Toast.LENGTH_SHORT).show();
        // The status line mirrors the set size, so three packages read "已指定 3 个应用"; an empty set
        // restores the block-all text.
        if (statusText != null)
            statusText.setText(blockedPackages.isEmpty() ? "未指定 · 拦截所有应用" : "已指定 " + blockedPackages.size() + " 个应用");
    }catch(Throwable t){}}

    public final void loadPrefs() {try {
        Context ctx = requireContext();
        InputStream is;
        // A saved file in app storage takes precedence; without it, the bundled asset of the same
        // name supplies the starting list.
        File f = new File(ctx.getFilesDir(), "app_filter.txt");
        if (f.exists()) is = ctx.openFileInput("app_filter.txt");
        else is = ctx.getAssets().open("app_filter.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        // The set is cleared only after a source has opened, so it keeps its old contents if
        // neither the file nor the asset exists.
        blockedPackages.clear();
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // Lines are trimmed and blank ones skipped; a package listed twice collapses to one
            // entry in the set.
            if (!line.isEmpty()) blockedPackages.add(line);
        }
        br.close();
        is.close();
    } catch(Throwable t){}}
}
