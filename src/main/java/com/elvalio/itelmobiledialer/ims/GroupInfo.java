/*
 * Counts a stored group's members other than the current user. It reads the member numbers from
 * the group table and compares each one, normalized, with the user's own normalized number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

/**
 * What the app knows of one group, read from the group table.
 */
public final class GroupInfo {

	/**
	 * How many members other than this user the group has, i.e. how many can receive a message
	 * this user sends to it.
	 */
	public int memberCountButMe;

	/**
	 * Reads the group's stored member list. Returns null when the group is not stored.
	 */
	public static GroupInfo load(Context context, String groupId) {
		String[] members = DataHelper.getInstance(context).getGroupMembers(groupId);
		if (members == null) {
			return null;
		}
		// Both sides go through the same normalization, so differently formatted forms of one
		// number compare equal.
		String me = NetworkUtil.normalizeNumber(UserSession.getUserNumber());
		GroupInfo info = new GroupInfo();
		for (String member : members) {
			// Empty entries and the user's own entry are skipped. For example, stored {"A", "",
			// own number, "B"} gives 2.
			if (!TextUtils.isEmpty(member) && !NetworkUtil.normalizeNumber(member).equals(me)) {
				info.memberCountButMe++;
			}
		}
		return info;
	}
}
