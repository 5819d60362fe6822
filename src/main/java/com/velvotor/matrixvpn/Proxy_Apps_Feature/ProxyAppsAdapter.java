/*
 * Shows one row per app with its icon, label and a check box, and saves the user's choice of apps.
 * An app shows as ticked while PREF_ENABLED_ALL is on (it counts as on when unset) or while its
 * package is in tickedPackages. Every tick change updates that set and writes it at once as a
 * comma-joined string. Unticking one app while all are selected first copies every listed package
 * into the set, so the other apps stay ticked.
 */
package com.velvotor.matrixvpn.Proxy_Apps_Feature;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.R;

import java.util.HashSet;
import java.util.List;

/**
 * The rows of Proxy_Apps_Screen: each app's icon and label with a tick. An app shows ticked while
 * "select all" (PREF_ENABLED_ALL) is on or its package is in the ticked set, which every tick
 * stores as CSV under TICKED_APP_PACKAGES.
 */
public class ProxyAppsAdapter extends RecyclerView.Adapter<ProxyAppsAdapter.AppViewHolder> {

    private final Context context;
    private final PackageManager packageManager;
    private List<ApplicationInfo> apps;
    /**
     * The adapter keeps the set it is given, not a copy, so the caller sees each tick's change in
     * the same object.
     */
    private HashSet<String> tickedPackages = new HashSet<>();

    public ProxyAppsAdapter(Context context, List<ApplicationInfo> apps) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.apps = apps;
    }

    /**
     * Only swaps the list; rows are not redrawn until the caller notifies the adapter.
     */
    public void setApps(List<ApplicationInfo> apps) {
        this.apps = apps;
    }

    public void setTickedPackages(HashSet<String> tickedPackages) {
        this.tickedPackages = tickedPackages;
    }

    /**
     * Read again on every bind and tick, so a change to the stored flag shows on the next bind.
     */
    private boolean isAllTicked() {
        return ProxyAppsPrefs.getBooleanPref("PREF_ENABLED_ALL", true, context);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.proxy_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        ApplicationInfo app = apps.get(position);
        holder.icon.setImageDrawable(app.loadIcon(packageManager));
        holder.label.setText(app.loadLabel(packageManager));
        // The listener is removed before setChecked, so a recycled row's old listener does not
        // fire for the previous app's package.
        holder.tick.setOnCheckedChangeListener(null);
        holder.tick.setChecked(isAllTicked() || tickedPackages.contains(app.packageName));
        holder.tick.setOnCheckedChangeListener((button, ticked) -> onTick(app.packageName, ticked));
    }

    private void onTick(String packageName, boolean ticked) {
        // Example: with select-all on and apps A, B and C, unticking B adds A, B and C, then
        // removes B, and stores "A,C" (order follows the HashSet).
        boolean endsSelectAll = !ticked && isAllTicked();
        if (endsSelectAll) {
            // Unticking one app ends "select all"; the other apps stay ticked.
            for (ApplicationInfo app : apps) {
                tickedPackages.add(app.packageName);
            }
        }
        if (ticked) {
            tickedPackages.add(packageName);
        } else {
            tickedPackages.remove(packageName);
        }
        ProxyAppsPrefs.setStringPref("TICKED_APP_PACKAGES", TextUtils.join(",", tickedPackages), context);
        if (endsSelectAll) {
            Proxy_Apps_Screen.allCheckBox.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return apps == null ? 0 : apps.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        CheckBox tick;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.proxy_app_icon);
            label = itemView.findViewById(R.id.proxy_app_name);
            tick = itemView.findViewById(R.id.proxy_app_check);
        }
    }
}
