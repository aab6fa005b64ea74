package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ClientListDialog extends AdDialogFragment {
    private static final String TAG = "ClientListDialog";

	public interface Listener {
		public void onCancel(android.support.v4.app.DialogFragment dialog);
		public void onSelect(android.support.v4.app.DialogFragment dialog, String packageName);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	private Listener listener;
	
	public static ClientListDialog newInstance(Listener listener) {
		ClientListDialog dialog = new ClientListDialog();
		dialog.listener = listener;
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    int style = 0, theme = 0;
	    setStyle(style, theme);
	    
	    Bundle args = getArguments();
	    if (args != null) {
	    	type = args.getInt("type", 0);
	    }
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_list, container, false);
		getDialog().setTitle(R.string.dialog_client_title);
		listView = (ListView) v.findViewById(R.id.lst);

		listLayout = v.findViewById(R.id.lst_lyt);
		listLayout.setVisibility(View.GONE);


		progressLayout = v.findViewById(R.id.prb_lyt);
		progressLayout.setVisibility(View.VISIBLE);

		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ResolveInfo info = adapter.getItem(position);
				if (info != null) {
					String packageName = info.activityInfo.packageName;
					listener.onSelect(ClientListDialog.this, packageName);				}
			}
		});



		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				listener.onCancel(ClientListDialog.this);
			}
		});
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadTask = new LoadAppsTask().execute(new Void[0]);
	}

	@Override
	public void onDestroy() {
		try {
			if (loadTask != null && !loadTask.isCancelled()) {
				loadTask.cancel(true);
				loadTask = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	private class LoadAppsTask extends AsyncTask<Void,Void,Void> {
		@Override protected Void doInBackground(Void... voids) { return loadApps(voids); }

		protected Void loadApps(Void... voids) {
			try {
				if (type == 0) {
					apps = AppHelper.getEmailClients(getActivity().getApplicationContext());
				}
				else {
					apps = AppHelper.querySmsApps(getActivity().getApplicationContext());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				Logger.error(TAG, "Android platform defect: Package manager cannot retrieve installed apps. Too many apps? [Note: Fixed in Android 5.1]");
				apps = new ArrayList<>();
			}
			return null;
		}

		@Override protected void onPostExecute(Void result) { showResults(result); }

		protected void showResults(Void result) {
			adapter = new AppAdapter(getActivity(), apps);
			listView.setAdapter(adapter);

			listLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			loadTask = null;
		}
	}

	private int type;
	private AppAdapter adapter;
	private List<ResolveInfo> apps;
	private ListView listView;
	private View listLayout;
	private View progressLayout;
	private AsyncTask<Void,Void,Void> loadTask;

	public class AppAdapter extends ArrayAdapter<ResolveInfo> {
		public AppAdapter(Context context, List<ResolveInfo> rows) {
			super(context, R.layout.row_icon_text, rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_icon_text, null);
			}
			
			ResolveInfo info = getItem(position);
			
	    	PackageManager pm = convertView.getContext().getPackageManager();
	    	Context ctx = convertView.getContext();
			Drawable icon = null;
			if (info != null) {
				try {
					icon = info.activityInfo.loadIcon(pm);
				}
				catch (Exception e) {
					e.printStackTrace();
					// continue
				}
			}
			if (icon == null) {
				try {
					icon = android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_launcher);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		    ImageView imgIcon = (ImageView)convertView.findViewById(R.id.img_icon);
	    	imgIcon.setImageDrawable(icon);
		    
		    TextView txtName = (TextView) convertView.findViewById(R.id.txt);
		    String name = null;
			String pkgName = info != null ? info.activityInfo.packageName : "";
	    	name = AppHelper.getAppLabel(getActivity(), pkgName);
		    if (info != null && name == null && !TextUtils.isEmpty(info.activityInfo.packageName)) {
		    	if (info.activityInfo.packageName.equals("None")) {
		    		name = ctx.getString(R.string.prompt_me);
		    	}
		    	else {
		    		name = info.activityInfo.packageName;
		    	}
		    }
	    	txtName.setText(name);
		    
			return convertView;
		}
	}
}
