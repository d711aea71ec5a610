/*
 * Shows the rooms of the room list's current catalog in the favorite-show screen it extends, by
 * overriding that screen's data hooks. getRooms reads the catalog through KshowUtil.loadRoom and
 * files each array under the list key the parent reads. The start position is globalPosition, and
 * a long press opens the change dialog. onCreate publishes the instance in a static field and sets
 * the application's activity flag.
 */
package com.pelviren.kshow.room;

import android.os.Bundle;

import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.favorite.FavoriteShowActivity;
import com.pelviren.kshow.util.KshowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 房间展示：收藏展示的界面，房间取自房间列表当前目录
 */
public class RoomShowActivity extends FavoriteShowActivity {

	public static RoomShowActivity roomShowActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static field is set here and holds the most recently created instance.
		roomShowActivity = this;
		MyApplication.getApp().setActivityFlag("roomShow");
	}

	/**
	 * 当前房间目录的房间，按收藏列表的键返回
	 */
	@Override
	protected Map<String, ArrayList<String>> getRooms() {
		Map<String, Object[]> roomMap = KshowUtil.loadRoom(MyApplication.getApp().getRoomCatelogId());
		if (roomMap == null)
			return null;
		Map<String, ArrayList<String>> rooms = new HashMap<String, ArrayList<String>>();
		// Each pair maps the parent's key to the loadRoom key, for example "ids" to "idArrayList";
		// every loadRoom key must hold a String[].
		String[][] keys = { { "idArrayList", "ids" }, { "nameArrayList", "names" },
				{ "areaArrayList", "selectAreas" }, { "shelterArrayList", "shelterAreas" },
				{ "fileArrayList", "fileUrls" }, { "doorCoutArrayList", "doorCounts" },
				{ "lightArrayList", "lights" }, { "overlapArrayList", "overlaps" },
				{ "turnOverArrayList", "turnOvers" }, { "doorVcountArrayList", "doorVcounts" } };
		for (String[] key : keys) {
			// The fixed-size list from Arrays.asList is copied into an ArrayList, so the result
			// can be modified.
			rooms.put(key[0], new ArrayList<String>(Arrays.asList((String[]) roomMap.get(key[1]))));
		}
		return rooms;
	}

	@Override
	protected int getStartPosition() {
		return globalPosition;
	}

	/**
	 * 长按房间打开亮度与翻转对话框
	 */
	@Override
	protected void onRoomLongPress() {
		startChangeDlg();
	}
}
