/*
 * Shows installed apps in a RecyclerView as rows with icon, name, package name and a check box.
 * The adapter keeps the list it is given, sets each check box from the entry's state, and looks up
 * icons through the PackageManager at bind time. Each row holder forwards taps on the whole row to
 * the listener with the row's position; the adapter itself never changes the list or any entry's
 * state.
 */
package evbetra.app.speakerlouder90.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.models.InstalledApp;

import java.util.ArrayList;

public final class InstalledAppsAdapter extends RecyclerView.Adapter<InstalledAppsAdapter.AppViewHolder> {
     private final Context context;
     private final PackageManager packageManager;
     /**
      * The caller's list is kept as given, so the caller must notify the adapter after changing it
      * for rows to update.
      */
     private final ArrayList<InstalledApp> apps;
     private final OnItemClickListener listener;

  
    private final void logError(String message, Throwable exception) {
        Log.e("InstalledAppsAdapter", message, exception);
        FirebaseCrashlytics.getInstance().log("E/InstalledAppsAdapter: " + message);
     }

     @Override
     public void onBindViewHolder(AppViewHolder holder, int position) {
        try {
           logError("onBindViewHolder : position = " + position, (Throwable)null);        
           
           // Every field is set on each bind because holders are recycled; a row that skipped
           // setChecked would keep the check state of the app it showed before.
           InstalledApp app = (InstalledApp)this.apps.get(position);
           holder.getName().setText((CharSequence)app.getAppName());
           holder.getPackageName().setText((CharSequence)app.getPackageName());
           holder.getCheckBox().setChecked(app.getState());
           // getApplicationInfo throws NameNotFoundException if the package is no longer installed
           // since the list was built. The row then shows the default icon.
           holder.getIcon().setImageDrawable(this.packageManager.getApplicationIcon(this.packageManager.getApplicationInfo(app.getPackageName(), 0)));
        } catch (PackageManager.NameNotFoundException e) {
           holder.getIcon().setImageDrawable(this.packageManager.getDefaultActivityIcon());
        }
     }

     @Override
     public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        logError("onCreateViewHolder", (Throwable)null);

        // The parent supplies layout parameters, and attachToRoot is false because the
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_exclude_app, viewGroup, false);
        // Every holder gets the same listener, which tells rows apart only by position.
        return new AppViewHolder(view, this.listener);
     }

     @Override
     public int getItemCount() {
        logError("getItemCount", (Throwable)null);
        return this.apps.size();
     }
     
     public InstalledAppsAdapter(Context context, PackageManager packageManager, ArrayList<InstalledApp> apps, OnItemClickListener recyclerViewClickListener) {
        super();
        this.context = context;
        this.packageManager = packageManager;
        this.apps = apps;
        this.listener = recyclerViewClickListener;
     }

     // Rethrows a checked exception without declaring it.
     @SuppressWarnings("unchecked")
     private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
     }

     public static final class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView icon;
        private final TextView name;
        private TextView packageName;
        private CheckBox checkBox;
        private OnItemClickListener listener;

        public final CheckBox getCheckBox() {
           return this.checkBox;
        }

        public final ImageView getIcon() {
           return this.icon;
        }

        public final TextView getName() {
           return this.name;
        }

        public final TextView getPackageName() {
           return this.packageName;
        }

        @Override
        public void onClick(View view) {
           // The holder is being removed or not yet laid out, so the click is ignored.
           if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
              return;
           }

           // The adapter position is read at click time, so it indexes the current list even after
           // items have moved.
           this.listener.onItemClick(view, this.getAdapterPosition());
        }

        public AppViewHolder(View itemView, OnItemClickListener recyclerViewClickListener) {
           super(itemView);
           this.listener = recyclerViewClickListener;
           View view = itemView.findViewById(R.id.appIcon);
           this.icon = (ImageView)view;
           view = itemView.findViewById(R.id.appName);
           this.name = (TextView)view;
           view = itemView.findViewById(R.id.packageName);
           this.packageName = (TextView)view;
           view = itemView.findViewById(R.id.checkBox);
           this.checkBox = (CheckBox)view;
           // The listener goes on the whole row; the check box is only set from the model in
           // onBindViewHolder and nothing here writes its state back.
           itemView.setOnClickListener((View.OnClickListener)this);
        }
     }
}
