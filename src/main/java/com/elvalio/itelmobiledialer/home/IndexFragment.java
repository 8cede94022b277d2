/*
 * A column of 27 labels, A to Z and then #, that scrolls another list to a letter's first position
 * as a finger touches or slides over it. The touched row is turned into a label and looked up in
 * letterPositions. The position found goes to listView.setSelection when listView is set, and
 * otherwise to layoutManager.scrollToPositionWithOffset. selectedLetter holds the last row
 * scrolled for, so moving within one row scrolls only once.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nurtelecom.salam.R;

import java.util.HashMap;
import java.util.Map;

public final class IndexFragment extends Fragment {

    ListView indexList;
    public ListView listView = null;
    LinearLayoutManager layoutManager = null;
    /**
     * Maps a label such as "A" or "#" to the position to scroll to. A label with no entry does
     * nothing when touched.
     */
    public Map<String, Integer> letterPositions = new HashMap<>();
    /**
     * Row of the last letter scrolled for. It is reset to -1 on a new touch, so no row matches it.
     */
    int selectedLetter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.index_layout, container, false);

        indexList = (ListView) rootView.findViewById(R.id.lvIndex);
        IndexAdapter adapter = new IndexAdapter(getContext());
        indexList.setAdapter(adapter);

        indexList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new touch may pick the letter picked last time again.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    selectedLetter = -1;
                }
                // The row under the touch is the letter touched; none below the last row.
                int position = indexList.pointToPosition((int) event.getX(), (int) event.getY());

                // Touches outside any row, such as below the last one, are ignored but still
                // consumed.
                if (position != ListView.INVALID_POSITION) {
                    if (position != selectedLetter) {
                        selectedLetter = position;
                        // 65 is 'A', so row 26 gives '[', the character after 'Z'. It is
                        // mapped to "#" to match the last label.
                        String character = Character.toString((char) (65 + selectedLetter));

                        if (character.equals("[")) {
                            character = "#";
                        }
                        Integer pos = letterPositions.get(character);
                        if (pos != null) {
                            // One of listView and layoutManager must be set before a listed letter
                            // is touched. Offset 0 puts the letter's item at the top.
                            if (listView == null) {
                                layoutManager.scrollToPositionWithOffset(pos, 0);
                            } else {
                                listView.setSelection(pos);
                            }
                        }
                    }
                }

                // Every event is consumed, so the index list itself neither scrolls nor handles
                // clicks.
                return true;
            }
        });

        return rootView;
    }

    final class IndexAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        private String[] letters = new String[27];

        private IndexAdapter(Context context) {
            for (int i = 0; i < 26; i++) {
                letters[i] = Character.toString((char) (65 + i));
            }
            // There are 26 letters and then "#" at index 26, the 27 rows a touch is mapped to.
            letters[26] = "#";

            this.context = context;
            // context is cast to Activity, so the fragment's context must be an Activity.
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public int getCount() {
            return letters.length;
        }

        @Override
        public Object getItem(int position) {
            return letters[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            IndexViewHolder holder;

            // Rows are recycled: a new row stores its holder as its tag, and a reused row gets the
            // holder back from it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.index_single_item, parent, false);

                holder = new IndexViewHolder();
                holder.letterText = (TextView) convertView.findViewById(R.id.tvPhoneBookIndex);
                convertView.setTag(holder);

            } else {
                holder = (IndexViewHolder) convertView.getTag();
            }

            holder.letterText.setText(letters[position]);

            return convertView;
        }

        final class IndexViewHolder {
            TextView letterText;
        }
    }
}
