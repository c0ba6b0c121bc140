/*
 * Backs the app list views with two lists. filter rebuilds the displayed copy from the full list,
 * drops labels lacking the search text, then reorders it with a bubble sort that puts games first
 * and then orders by label for the two name sort types. add inserts into the full list at its
 * collator position and reapplies the stored filter, so new items land in the displayed copy too.
 * Size and date sort types order only games before other apps and leave each group as it was.
 */
package mobi.rennovik.gamebooster;

import android.content.Context;
import android.widget.BaseAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * mFullAppList is the full list, shared with the caller, and stays in label order. mAppList is the
 * filtered, sorted copy that the view shows.
 */
public abstract class AppListBaseAdapter extends BaseAdapter {
	/**
	 * Static, so one lock is shared by every instance; it guards changes to mAppList but not to
	 * mFullAppList.
	 */
	private static Object mLocker = new Object();
	/**
	 * -1 means no sort has been chosen, and sort() then leaves the list as filtered.
	 */
	private int mCurrentSortType = -1;
	private String mCurrentFilterStr = "";

	public static final int SORT_BY_NAME_ASC = 0;
	public static final int SORT_BY_NAME_DESC = 1;
	public static final int SORT_BY_SIZE_ASC = 2;
	public static final int SORT_BY_SIZE_DESC = 3;
	public static final int SORT_BY_DATE_ASC = 4;
	public static final int SORT_BY_DATE_DESC = 5;

	Context mContext;
	List<AppInfo> mAppList = null;
	List<AppInfo> mFullAppList = null;

	public AppListBaseAdapter(Context context, List<AppInfo> appList) {
		mContext = context;
		// The caller's list object itself is kept, so add and remove change the caller's list as
		// well.
		mFullAppList = appList;

		mAppList = new ArrayList<AppInfo>();
		mAppList.addAll(appList);
	}

	public void filter(String s) {
		if (mAppList != null) {
			synchronized (mLocker) {
				mAppList.clear();
				mAppList.addAll(mFullAppList);

				// Walking from the end means remove(i) shifts only entries already checked; for
				// [a, b, c], removing index 2 leaves indexes 0 and 1 unchanged.
				for (int i = mAppList.size() - 1; i >= 0; i--) {
					AppInfo appInfo = mAppList.get(i);
					String appLabel = appInfo.getAppLabel();
					// An empty search string is contained in every label, so filter("") keeps all
					// apps.
					if (!appLabel.toLowerCase().contains(s.toLowerCase())) {
						mAppList.remove(i);
					}
				}
			}

			sort();

			notifyDataSetChanged();
			mCurrentFilterStr = s;
		}
	}

	public int getCurrentSortType() {
		return mCurrentSortType;
	}

	public void sort(int sortType) {
		// Asking again for the current type does nothing, even if items were added since.
		if (mCurrentSortType != sortType) {
			mCurrentSortType = sortType;

			sort();

			notifyDataSetChanged();
		}
	}

	private void sort() {
		if (mAppList == null || mCurrentSortType <= -1)
			return;

		synchronized (mLocker) {
			// For each i the inner pass runs from the end down to i and swaps adjacent pairs that
			// compare reports out of order, so the first of the remaining items settles at index
			// i. Equal pairs are not swapped, except under descending name order.
			for (int i = 0; i < mAppList.size() - 1; i++) {
				for (int j = mAppList.size() - 2; j >= i; j--) {
					if (compare(mAppList.get(j), mAppList.get(j + 1))) {
						swap(mAppList, j, j + 1);
					}
				}
			}
		}
	}

	private boolean compare(AppInfo appInfo1, AppInfo appInfo2) {
		boolean swap = false;

		// 游戏排在前面
		if (appInfo1.isGame() == false && appInfo2.isGame()) {
			if (swap)
				swap = false;
			else
				swap = true;
		} else if (appInfo1.isGame() == true && !appInfo2.isGame())
			swap = false;
		else {
			// For size and date types swap stays false within a group, so those items keep their
			// filtered order.
			if (mCurrentSortType == SORT_BY_NAME_ASC || mCurrentSortType == SORT_BY_NAME_DESC) {
				String name1 = appInfo1.getAppLabel();
				String name2 = appInfo2.getAppLabel();
				if (name1.compareToIgnoreCase(name2) > 0)
					swap = true;
				else
					swap = false;

				// Inverting also turns a tie into a swap: labels "abc" and "ABC" compare as 0,
				// giving false, then true.
				if (mCurrentSortType == SORT_BY_NAME_DESC) {
					if (swap)
						swap = false;
					else
						swap = true;
				}
			}
		}
		return swap;
	}

	private void swap(List list, int idx1, int idx2) {
		Object obj1 = list.get(idx1);
		list.set(idx1, list.get(idx2));
		list.set(idx2, obj1);
	}

	/**
	 * Only the first entry with this package name is removed from each list.
	 */
	public void remove(String packageName) {
		if (mAppList == null)
			return;

		synchronized (mLocker) {
			for (int i = 0; i < mAppList.size(); i++) {
				String tmpPackageName = mAppList.get(i).getPkgName();
				if (tmpPackageName.equals(packageName)) {
					mAppList.remove(i);
					break;
				}
			}
		}
		for (int i = 0; i < mFullAppList.size(); i++) {
			String tmpPackageName = mFullAppList.get(i).getPkgName();
			if (tmpPackageName.equals(packageName)) {
				mFullAppList.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public boolean isContained(AppInfo appInfo) {
		return mAppList.contains(appInfo);
	}

	public void add(AppInfo appInfo, boolean isGame) {
		if (mAppList == null)
			return;
		final Collator collator = Collator.getInstance();
		// The search expects mFullAppList to be already ordered by this collator. A missing label
		// returns -(insertion point) - 1, so -3 becomes index 2.
		int add_position = Collections.binarySearch(mFullAppList, appInfo, new Comparator<AppInfo>() {
			@Override
			public final int compare(AppInfo a, AppInfo b) {
				return collator.compare(a.getAppLabel(), b.getAppLabel());
			}
		});
		if (add_position < 0)
			add_position = -(add_position + 1);
		mFullAppList.add(add_position, appInfo);
		// Rebuilds, sorts and notifies, so the new app shows only if its label matches the stored
		// filter.
		filter(mCurrentFilterStr);
	}

	@Override
	public int getCount() {
		return mAppList == null ? 0 : mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList == null ? null : mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a snapshot of the displayed list taken under the lock, or null when there is no
	 * displayed list.
	 */
	public List<AppInfo> copyBindedAppList() {
		List<AppInfo> list = null;

		if (mAppList != null) {
			synchronized (mLocker) {
				list = new ArrayList<AppInfo>();
				list.addAll(mAppList);
			}
		}
		return list;
	}
}
