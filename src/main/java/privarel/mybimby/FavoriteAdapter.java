/*
 * Fills each row's favorite_name text from names and ties the row, by the same index, to the
 * preference key in keys that its delete button removes, so keys needs an entry for every name.
 */
package privarel.mybimby;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class FavoriteAdapter extends ArrayAdapter<String> {
	private ArrayList<String> keys;
	
	public FavoriteAdapter(Context context, int layout, ArrayList<String> names, ArrayList<String> keys) {
		super(context, layout, R.id.favorite_name, names);
		this.keys = keys;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		
		// The "new favorite" row has no key and nothing to delete
		final String key = keys.get(position);
		View delete = row.findViewById(R.id.favorite_delete);
		delete.setVisibility(key.equals("") ? View.GONE : View.VISIBLE);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit() writes before returning; the dialog is then closed rather than names
				// and keys being edited, so a deleted row is not left on screen.
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(key).commit();
				if (MainActivity.alertDlg != null) {
					MainActivity.alertDlg.dismiss();
					MainActivity.alertDlg = null;
				}
			}
		});
		return row;
	}
}
