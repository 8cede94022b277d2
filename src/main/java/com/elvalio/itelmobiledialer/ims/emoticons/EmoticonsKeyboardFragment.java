/*
 * Builds an emoticon keyboard from a pager of category grids and a row of tabs, and keeps the two
 * in step. onCreateView adds one EmoticonGridFragment per category in a fixed order. It then adds
 * one tab per EmoType value, labelled through EmoticonCodePoints.getLabel. Selecting a tab moves
 * the pager to the same index, and settling on a page selects the tab at that index. getInstance
 * keeps one fragment object in a static field and returns it on every later call.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.adapter.FragmentListPagerAdapter;
import com.elvalio.itelmobiledialer.util.AppLog;

public final class EmoticonsKeyboardFragment extends Fragment implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static Fragment instance = null;

	TabLayout tabLayout;
	ViewPager viewPager;
	FragmentListPagerAdapter pagerAdapter;

	public static Fragment getInstance() {
		if (instance==null){
			AppLog.d("EmoticonsKeyboardFragment getInstance");
			instance  = new EmoticonsKeyboardFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.emoticons_keyboard_fragment, container, false);
		viewPager = (ViewPager) fragmentView.findViewById(R.id.viewPager);

		// The pages are added to the activity's fragment manager rather than this fragment's child
		// manager.
		pagerAdapter  = new FragmentListPagerAdapter(getActivity().getSupportFragmentManager());
		// The order of these calls fixes each category's page index, and tab positions are matched
		// against those indices.
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.SMILEYS));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.NATURE));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.TOOL));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.GAMES));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.FOOD));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.VEHICLE));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.ORGAN_AND_ACCESSORIES));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.JANOARS));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.CLOCKS));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.TOKENS_AND_ART));
		pagerAdapter.addFragment(EmoticonGridFragment.newInstance(EmoType.SYMBOL));


		// Keeps up to three pages on each side of the current one alive, so nearby categories are
		// not rebuilt on every switch.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

		try {
			tabLayout = (TabLayout) fragmentView.findViewById(R.id.tabLayout);
			// The tab count and order follow EmoType.values(), while the pages follow the explicit
			// list above.
			for (EmoType type : EmoType.values()){
				TabLayout.Tab newTab = tabLayout.newTab();
				newTab.setCustomView(R.layout.tab_emo);
				((TextView) newTab.getCustomView()).setText(EmoticonCodePoints.getLabel(type));
				tabLayout.addTab(newTab);

			}
		}
		catch (NullPointerException e){
			e.printStackTrace();
		}

		// Stretches the tabs to share the layout's full width.
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// The listener is registered only after the tabs exist, so the automatic selection of the
		// first added tab does not reach onTabSelected.
		tabLayout.addOnTabSelectedListener( this);

		// walks the tab views; the children found are not used
		ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
		int tabsCount = tabStrip.getChildCount();
		for (int j = 0; j < tabsCount; j++) {
			ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(j);
			int tabChildCount = tabView.getChildCount();
			for (int i = 0; i < tabChildCount; i++) {
				tabView.getChildAt(i);
			}
		}

		return fragmentView;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// Uses the tab's position as the page index, which relies on tab order matching page order.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the tab calls onTabSelected, which sets the pager to the index it is already
		// on. A tab that is already selected goes to the empty onTabReselected instead.
		tabLayout.getTabAt(position).select();
	}

	/**
	 * Scroll states are not used, because only settled page and tab selections are synchronised.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
