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
import java.util.TreeMap;

/**
 * A vertical A–Z and '#' strip. Touching it scrolls the attached list to the first row for that
 * letter, looked up in letterPositions.
 */
public final class IndexFragment extends Fragment {

    ListView indexList;
    public ListView listView = null;
    LinearLayoutManager layoutManager = null;
    public Map<String, Integer> letterPositions = new HashMap<>();
    int selectedLetter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.index_layout, container, false);

        indexList = (ListView) rootView.findViewById(R.id.lvIndex);
        IndexAdapter adapter = new IndexAdapter(getContext());
        indexList.setAdapter(adapter);

        // Measure the view
        final ListView list = indexList;
        // The list is measured with UNSPECIFIED before layout so the touch mapping has a height to
        // divide. The laid-out height can differ from this.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        list.measure(spec, spec);
        final int measuredHeight = list.getMeasuredHeight();

        final TreeMap<Double, Integer> sectionMap = new TreeMap<Double, Integer>();
        buildSectionMap(sectionMap, measuredHeight);

        indexList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double y = event.getY();

                if (y > 0 && y <= measuredHeight) {
                    // floorEntry finds the key at or below y. If that is a ceiling key with a null
                    // value, lowerEntry steps back to that section's start.
                    Map.Entry entry = sectionMap.floorEntry(y);
                    if (entry != null && entry.getValue() == null) {
                        entry = sectionMap.lowerEntry(y);
                    }

                    Integer value = (Integer) (entry == null ? null : entry.getValue());
                    // A drag that stays on the same letter does not scroll again.
                    if (value != null && value != selectedLetter) {
                        selectedLetter = value;
                        // 65 is 'A', so section 26 gives '[', the character after 'Z'. It is
                        // mapped to "#" to match the last label.
                        String character = Character.toString((char) (65 + selectedLetter));

                        if (character.equals("[")) {
                            character = "#";
                        }
                        Integer pos = letterPositions.get(character);
                        if (pos != null) {
                            // When no ListView is set, layoutManager is used to scroll instead.
                            if (listView == null) {
                                layoutManager.scrollToPositionWithOffset(pos, 0);
                            } else {
                                listView.setSelection(pos);
                            }
                        }
                    }
                }

                return true;
            }
        });

        return rootView;
    }

    private static void buildSectionMap(TreeMap<Double, Integer> sectionMap, int measuredHeight) {
        // This is integer division: 540 gives 20 per section, so section k starts at 20k and its
        // ceiling key is 20k + 19.9.
        double sectionHeight = measuredHeight / 27;
        double sectionStart = 0;
        int section = 0;
        while (sectionStart <= measuredHeight) {
            // Map the floor of this section to its index.
            double sectionFloor = sectionStart;
            sectionMap.put(sectionFloor, section);

            // Store the ceiling of this section so we can map to index values later.
            double sectionCeiling = sectionStart + sectionHeight - 0.1;
            sectionMap.put(sectionCeiling, null);

            section++;
            sectionStart += sectionHeight;
        }
    }

    final class IndexAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        private String[] letters = new String[27];

        private IndexAdapter(Context context) {
            for (int i = 0; i < 26; i++) {
                letters[i] = Character.toString((char) (65 + i));
            }
            // There are 26 letters and then "#" at index 26, matching the 27 sections the touch
            // map divides the height into.
            letters[26] = "#";

            this.context = context;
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
