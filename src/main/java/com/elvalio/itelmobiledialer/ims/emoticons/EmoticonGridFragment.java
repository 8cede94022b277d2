/*
 * Shows one emoticon category as a grid of single-character text cells and passes a tapped cell's
 * code point to the hosting activity. newInstance stores the category in the fragment arguments,
 * and onCreate reads it back to load that category's code point array. Both the adapter and the
 * click handler index that array by grid position. The adapter's own backing list stays empty: its
 * cell count and cell text come from the array instead.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.nurtelecom.salam.R;

import java.util.ArrayList;
import java.util.List;

public final class EmoticonGridFragment extends Fragment {

	/**
	 * Argument key that newInstance writes the category under and onCreate reads it from.
	 */
	public static String keyType = "KEY_TYPE";
	GridView gridView;
	EmoticonSelectListener listener;
	/**
	 * Left null when the arguments lack the category key; otherwise grid position n shows and
	 * sends codePoints[n].
	 */
	private int [] codePoints;

	public static Fragment newInstance(EmoType type) {
		Fragment fragment = new EmoticonGridFragment();
		Bundle data = new Bundle();
		data.putSerializable(keyType, type);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = getArguments();
		if (data != null) {
			if (data.containsKey(keyType)) {

				EmoType type = (EmoType) data.getSerializable(keyType);

				codePoints = EmoticonCodePoints.getCodePoints(type);
			}
		}
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.emo_fragment, container,false);
		gridView = (GridView) view.findViewById(R.id.gridView);
		EmoticonAdapter adapter = new EmoticonAdapter(getActivity(), new ArrayList<String>());
		// Taps are ignored unless the hosting activity implements the listener interface.
		if (getActivity() instanceof EmoticonSelectListener) {
			listener = (EmoticonSelectListener) getActivity();
		}

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// The position is a direct array index because the adapter's getCount returns
					// the array length.
					listener.onEmoticonSelected(codePoints[position]);
				}
			}
		});
		return view;
	}

	private final class EmoticonAdapter extends ArrayAdapter<String> {
		Context context;
		LayoutInflater inflater;

		private EmoticonAdapter(Context context, List<String> list) {
			// Layout id 0 and an empty list are passed because getCount and getView are overridden
			// and never use them.
			super(context, 0, list);
			this.context = context;
			// The cast requires an Activity context, which getActivity() supplies here.
			this.inflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public int getCount() {
			return codePoints.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView item = (TextView) convertView;
			// Reuses a recycled cell when the grid passes one and inflates a new cell only
			// otherwise.
			if (item== null){
				item = (TextView) inflater.inflate(R.layout.emo_single_item,parent,false);
			}

			item.setText(codePointToString(codePoints[position]));
			return item;
		}
	}

	/**
	 * Character.toChars returns one char for a BMP code point and a surrogate pair above it, so
	 * 0x1F600 becomes a two-char string.
	 */
	public static String codePointToString(int codePoint){
		return new String(Character.toChars(codePoint));
	}
}
