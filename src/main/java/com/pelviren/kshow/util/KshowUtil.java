/*
 * Turns rows from the local database services into column-oriented maps, and caches remote images
 * on disk. Each loader queries one service, gets a list of row maps and copies each column into
 * its own array or list under a fixed key, so index i in every array describes the same row.
 * Loaders return null when their service returns null. frienglibrary first calls getFriendLibs,
 * which reads the friend record for the application's id, and falls back to loadlibrary when that
 * record gives no library list. downLoadImage stores a URL's content in a folder under a
 * hash-based name and reuses that file on later calls.
 */
package com.pelviren.kshow.util;

import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.db.BomService;
import com.pelviren.kshow.db.ColorService;
import com.pelviren.kshow.db.ColorSettingService;
import com.pelviren.kshow.db.FriendInfoService;
import com.pelviren.kshow.db.LibraryService;
import com.pelviren.kshow.db.ProductAreaService;
import com.pelviren.kshow.db.ProductCatelogService;
import com.pelviren.kshow.db.ProductService;
import com.pelviren.kshow.db.RoomCatelogService;
import com.pelviren.kshow.db.RoomService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KshowUtil {

	/**
	 * Read once, when the class loads; getFriendLibs uses its id on every call.
	 */
	private static MyApplication app = MyApplication.getApp();

	public KshowUtil() {
	}

	/**
	 * Returns the absolute path of the cached file, or null when the URL cannot be parsed or
	 * opened or the download breaks off.
	 */
	public String downLoadImage(String imageUrl, String folder) {

		String imagePath = null;
		HashCodeFileNameGenerator hashG = new HashCodeFileNameGenerator();
		// The name depends only on the URL's hash, so one URL maps to one file per folder. An
		// existing file is returned with no network access at all.
		File file = new File(folder + "/" + hashG.generate(imageUrl));
		if (file.exists()) {
			imagePath = file.getAbsolutePath();
		} else {
			URL url = null;
			HttpURLConnection conn = null;
			try {
				url = new URL(imageUrl);
			} catch (MalformedURLException e) {
				Log.w("downLoad", "new Url Error");
				return imagePath;
			}

			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				Log.w("downLoad", " Url open Error");
				return imagePath;
			}
			// Only connecting is limited, to 5000 ms; reads use the connection's default timeout.
			conn.setConnectTimeout(5000);
			try {
				conn.setRequestMethod("GET");
			} catch (ProtocolException e) {
				Log.w("downLoad", " Url get Error");
			}
			conn.setDoInput(true);
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// Copies the body in chunks of up to 1024 bytes. read returns -1 only at end of
				// stream and may fill fewer bytes than the buffer holds, which is why write uses
				// len.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
				}
			} catch (IOException e) {
				Log.w("downLoad", " creat File Error");
				// A partly written file would be served as the image from now on: drop it.
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException e1) {
				}
				conn.disconnect();
				file.delete();
				return imagePath;
			}
			// After a response other than 200 this path points at no file.
			imagePath = file.getAbsolutePath();
		}
		return imagePath;
	}
	
	/**
	 * Returns parallel arrays under "ids", "names", "thumb_url", "file_url", "colorCount" and
	 * "blSelect". It returns null only when the service returns null; an empty list gives
	 * zero-length arrays.
	 */
	public static Map<String, Object[]> loadProduct(String cid) {
		Map<String, Object[]> mapProduct = new HashMap<String, Object[]>();
		ProductService proServe = new ProductService();
		List<Map<String, String>> productMaps = proServe
				.selectProductByCid(new String[] { cid });
		if (productMaps != null) {
			int leng = productMaps.size();
			String ids[] = new String[leng];
			String names[] = new String[leng];
			String thumbUrls[] = new String[leng];
			String fileUrls[] = new String[leng];
			String colorCount[] = new String[leng];
			Boolean blSelect[] = new Boolean[leng];

			for (int i = 0; i < ids.length; i++) {
				String id = productMaps.get(i).get("id");
				String name = productMaps.get(i).get("name");
				String thumbUrl = productMaps.get(i).get("thumb_url");
				String fileUrl = productMaps.get(i).get("file_url");
				// One colour-count query runs per product, so a category of n products costs n+1
				// queries. The count is stored as text, so 3 becomes "3".
				ColorSettingService proColorServer = new ColorSettingService();
				int count = proColorServer
						.selectColorCount(new String[] { id });
				ids[i] = id;
				names[i] = name;
				thumbUrls[i] = thumbUrl;
				fileUrls[i] = fileUrl;
				colorCount[i] = String.valueOf(count);
				// Every entry starts as Boolean false, not null.
				blSelect[i] = false;
			}
			mapProduct.put("ids", ids);
			mapProduct.put("names", names);
			mapProduct.put("thumb_url", thumbUrls);
			mapProduct.put("file_url", fileUrls);
			mapProduct.put("colorCount", colorCount);
			mapProduct.put("blSelect", blSelect);
			return mapProduct;
		} else {
			return null;
		}
	}
	
	/**
	 * Follows the same pattern as loadProduct, but the URL keys here are "thumbUrls" and
	 * "fileUrls", while loadProduct uses "thumb_url" and "file_url". Callers must use the key set
	 * of the loader they called.
	 */
	public static Map<String, Object[]> loadRoom(String cid) {
		Map<String, Object[]> mapRoom = new HashMap<String, Object[]>();
		RoomService roomServe = new RoomService();
		List<Map<String, String>> roomMaps = roomServe
				.selectRoomByCid(new String[] { cid });
		if (roomMaps != null) {
			int leng = roomMaps.size();
			String ids[] = new String[leng];
			String names[] = new String[leng];
			String thumbUrls[] = new String[leng];
			String fileUrls[] = new String[leng];
			String selectAreas[] = new String[leng];
			String turnOvers[] = new String[leng];
			String shelterAreas[] = new String[leng];
			String doorCounts[] = new String[leng];
			String lights[] = new String[leng];
			String overlaps[] = new String[leng];
			String doorVcounts[] = new String[leng];
			Boolean blSelect[] = new Boolean[leng];

			for (int i = 0; i < ids.length; i++) {
				String id = roomMaps.get(i).get("id");
				String name = roomMaps.get(i).get("name");
				String thumbUrl = roomMaps.get(i).get("thumb_url");
				String fileUrl = roomMaps.get(i).get("file_url");
				String selectArea = roomMaps.get(i).get("select_area");
				String turnOver = roomMaps.get(i).get("turn_over");
				String shelteArea = roomMaps.get(i).get("shelter_area");
				String doorCount = roomMaps.get(i).get("door_count");
				String light = roomMaps.get(i).get("light");
				String overlap = roomMaps.get(i).get("overlap");
				String doorVcount = roomMaps.get(i).get("door_vcount");

				ids[i] = id;
				names[i] = name;
				thumbUrls[i] = thumbUrl;
				fileUrls[i] = fileUrl;
				selectAreas[i] = selectArea;
				turnOvers[i] = turnOver;
				shelterAreas[i] = shelteArea;
				doorCounts[i] = doorCount;
				lights[i] = light;
				overlaps[i] = overlap;
				doorVcounts[i] = doorVcount;
				blSelect[i] = false;
			}
			mapRoom.put("ids", ids);
			mapRoom.put("names", names);
			mapRoom.put("thumbUrls", thumbUrls);
			mapRoom.put("fileUrls", fileUrls);
			mapRoom.put("selectAreas", selectAreas);
			mapRoom.put("fileUrls", fileUrls);
			mapRoom.put("turnOvers", turnOvers);
			mapRoom.put("shelterAreas", shelterAreas);
			mapRoom.put("doorCounts", doorCounts);
			mapRoom.put("lights", lights);
			mapRoom.put("overlaps", overlaps);
			mapRoom.put("doorVcounts", doorVcounts);
			mapRoom.put("blSelect", blSelect);
			return mapRoom;
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike loadRoomCatelog, an empty result also yields null here, so this method never returns
	 * zero-length arrays. Keys are "id", "name" and "l_id".
	 */
	public static Map<String, String[]> loadProductCatelog(String[] param) {

		Map<String, String[]> mapCatelog = new HashMap<String, String[]>();

		ProductCatelogService service = new ProductCatelogService();
		List<Map<String, String>> proCatelogList = service
				.selectProductCatelog(param);

		if (proCatelogList != null) {
			int count = proCatelogList.size();
			if (count != 0) {
				String cId[] = new String[count];
				String cName[] = new String[count];
				String cLid[] = new String[count];

				for (int i = 0; i < count; i++) {
					String id = proCatelogList.get(i).get("id");
					String name = proCatelogList.get(i).get("name");
					String lid = proCatelogList.get(i).get("l_id");

					cName[i] = name;
					cId[i] = id;
					cLid[i] = lid;
				}
				mapCatelog.put("id", cId);
				mapCatelog.put("name", cName);
				mapCatelog.put("l_id", cLid);
			} else {
				mapCatelog = null;
			}
		} else {
			mapCatelog = null;
		}

		return mapCatelog;
	}

	public static Map<String, String[]> loadRoomCatelog(String[] param) {

		Map<String, String[]> mapCatelog = new HashMap<String, String[]>();

		RoomCatelogService service = new RoomCatelogService();
		List<Map<String, String>> roomCatelogList = service
				.selectRoomCatelog(param);

		if (roomCatelogList != null) {
			int count = roomCatelogList.size();

			// An empty list gives zero-length arrays here, not null.
			String cId[] = new String[count];
			String cName[] = new String[count];
			String cLid[] = new String[count];

			for (int i = 0; i < count; i++) {
				String id = roomCatelogList.get(i).get("id");
				String name = roomCatelogList.get(i).get("name");
				String lid = roomCatelogList.get(i).get("l_id");

				cName[i] = name;
				cId[i] = id;
				cLid[i] = lid;
			}
			mapCatelog.put("id", cId);
			mapCatelog.put("name", cName);
			mapCatelog.put("l_id", cLid);
		} else {
			mapCatelog = null;
		}
		return mapCatelog;
	}
	
	/**
	 * The map is created only after the rows are copied, so a null service result leaves it null.
	 * Keys are "lIds", "lNames" and "is_open", the same keys that frienglibrary returns.
	 */
	public static Map<String, String[]> loadlibrary() {

		Map<String, String[]> mapLibrary = null;
		LibraryService libService = new LibraryService();
		List<Map<String, String>> libraryMaps = libService.selectLibrary();

		if (libraryMaps != null) {
			int count = libraryMaps.size();

			String lNames[] = new String[count];
			String lIds[] = new String[count];
			String lIsOpen[] = new String[count];

			for (int i = 0; i < count; i++) {
				String id = libraryMaps.get(i).get("id");
				String name = libraryMaps.get(i).get("name");
				String isOpen = libraryMaps.get(i).get("is_open");

				lNames[i] = name;
				lIds[i] = id;
				lIsOpen[i] = isOpen;
			}

			mapLibrary = new HashMap<String, String[]>();

			mapLibrary.put("lIds", lIds);
			mapLibrary.put("lNames", lNames);
			mapLibrary.put("is_open", lIsOpen);
		}
		return mapLibrary;
	}
	
	/**
	 * When the friend record has a libs value, each comma-separated entry is looked up in turn,
	 * and only those libraries are returned, in the listed order. Otherwise every library from
	 * loadlibrary is returned. Example: "a,b" gives two-element arrays, filled from the lookup of
	 * "a" and then of "b".
	 */
	public static Map<String, String[]> frienglibrary() {
		Map<String, String[]> mapLibrary;
		String lib = getFriendLibs();
		String[] libName;
		if (lib != null) {
			// Entries are not trimmed, so "a, b" looks up " b".
			libName = lib.split(",");
		} else {
			libName = null;
		}
		if (libName != null) {
			int count = libName.length;

			String lNames[] = new String[count];
			String lIds[] = new String[count];
			String lIsOpen[] = new String[count];
			mapLibrary = new HashMap<String, String[]>();
			for (int i = 0; i < count; i++) {
				LibraryService libService = new LibraryService();
				List<Map<String, String>> libraryMaps = libService
						.selectLibrary(new String[] { libName[i] });

				// a friend library missing locally makes the whole result null
				if (libraryMaps == null) {
					mapLibrary = null;
					break;
				}

				// Only the first row of each lookup is used.
				String id = libraryMaps.get(0).get("id");
				String name = libraryMaps.get(0).get("name");
				String isOpen = libraryMaps.get(0).get("is_open");

				lNames[i] = name;
				lIds[i] = id;
				lIsOpen[i] = isOpen;

				// The same array objects are put again on each pass, so after the first pass the
				// map already refers to the arrays being filled.
				mapLibrary.put("lIds", lIds);
				mapLibrary.put("lNames", lNames);
				mapLibrary.put("is_open", lIsOpen);
			}
		} else {
			// No friend record, or a record without libs, leads here.
			mapLibrary = loadlibrary();
		}
		return mapLibrary;
	}
	
	/**
	 * Returns the raw "libs" text of the friend record for the application's id. It gives null
	 * when there is no record, or when the record has no "libs" entry.
	 */
	public static String getFriendLibs() {
		FriendInfoService friendServe = new FriendInfoService();
		Map<String, String> friendMap = friendServe
				.selectFriendInfo(new String[] { app.getId() });
		String lib;
		if (friendMap != null) {
			lib = friendMap.get("libs");
		} else {
			lib = null;
		}

		return lib;
	}
	
	/**
	 * Returns the colour settings of product proid as parallel arrays under "productId",
	 * "productFile" and "productThumb". It returns null only when the service returns null.
	 */
	public static Map<String, String[]> loadOffCTP(String proid) {

		Map<String, String[]> mapColorSetting = null;
		ColorSettingService proColorpService = new ColorSettingService();

		List<Map<String, String>> colorSettingMaps = proColorpService
				.selectColorSetting(new String[] { proid });

		if (colorSettingMaps != null) {

			int count = colorSettingMaps.size();

			String productId[] = new String[count];
			String productFile[] = new String[count];
			String productThumb[] = new String[count];

			for (int i = 0; i < productId.length; i++) {
				String id = colorSettingMaps.get(i).get("id");
				String fileUrl = colorSettingMaps.get(i).get("file_url");
				String thumbUrl = colorSettingMaps.get(i).get("thumb_url");

				productFile[i] = fileUrl;
				productId[i] = id;
				productThumb[i] = thumbUrl;
			}
			mapColorSetting = new HashMap<String, String[]>();

			mapColorSetting.put("productId", productId);
			mapColorSetting.put("productFile", productFile);
			mapColorSetting.put("productThumb", productThumb);
		}
		return mapColorSetting;
	}
	
	/**
	 * Row columns are renamed on the way through: "color_id" becomes "colorId", "productId"
	 * becomes "colorPid", and "color_thumb_url" becomes "colorThumb". It returns null only when
	 * the service returns null.
	 */
	public static Map<String, String[]> loadOffColor(String proID) {

		Map<String, String[]> mapColor = null;
		ColorService proColorService = new ColorService();
		List<Map<String, String>> colorMaps = proColorService
				.selectColor(new String[] { proID });

		if (colorMaps != null) {
			int count = colorMaps.size();
			String colorThumb[] = new String[count];
			String colorName[] = new String[count];
			String colorId[] = new String[count];
			String colorPid[] = new String[count];

			for (int i = 0; i < count; i++) {
				String id = colorMaps.get(i).get("color_id");
				String productId = colorMaps.get(i).get("productId");
				String name = colorMaps.get(i).get("name");
				String thumbUrl = colorMaps.get(i).get("color_thumb_url");

				colorThumb[i] = thumbUrl;
				colorId[i] = id;
				colorPid[i] = productId;
				colorName[i] = name;
			}
			mapColor = new HashMap<String, String[]>();

			mapColor.put("colorId", colorId);
			mapColor.put("colorPid", colorPid);
			mapColor.put("colorName", colorName);
			mapColor.put("colorThumb", colorThumb);
		}
		return mapColor;
	}
	
	/**
	 * bid is passed as a plain string, not wrapped in an array as in the other selects. Keys are
	 * "bomIds", "bomNames", "bomThumbs", "bomFiles" and "bomUnder".
	 */
	public static Map<String, String[]> loadOffBom(String bid) {
		Map<String, String[]> mapBom = new HashMap<String, String[]>();
		BomService bomService = new BomService();
		List<Map<String, String>> bomMaps = bomService.selectBom(bid);

		if (bomMaps != null) {
			int count = bomMaps.size();

			String bomIds[] = new String[count];
			String bomNames[] = new String[count];
			String bomFiles[] = new String[count];
			String bomThumbs[] = new String[count];
			String bomUnder[] = new String[count];

			for (int i = 0; i < count; i++) {
				String id = bomMaps.get(i).get("id");
				String name = bomMaps.get(i).get("name");
				String fileUrl = bomMaps.get(i).get("file_url");
				String thumbUrl = bomMaps.get(i).get("thumb_url");
				String isUnder = bomMaps.get(i).get("is_under");
				bomFiles[i] = fileUrl;
				bomThumbs[i] = thumbUrl;
				bomNames[i] = name;
				bomIds[i] = id;
				bomUnder[i] = isUnder;
			}
			mapBom.put("bomIds", bomIds);
			mapBom.put("bomNames", bomNames);
			mapBom.put("bomThumbs", bomThumbs);
			mapBom.put("bomFiles", bomFiles);
			mapBom.put("bomUnder", bomUnder);
		} else {
			mapBom = null;
		}
		return mapBom;
	}
	
	/**
	 * Returns lists rather than arrays. Every list except nameList holds one entry per area row,
	 * in row order. nameList holds each distinct name once, in first-seen order: names A, B, A
	 * give areaNames [A, B, A] and nameList [A, B].
	 */
	public static Map<String, ArrayList<String>> loadOffMaterial(String proID) {
		Map<String, ArrayList<String>> productAreaBom = null;

		ProductAreaService proareaService = new ProductAreaService();
		List<Map<String, String>> productAreaMaps = proareaService
				.selectProductArea(new String[] { proID });

		ArrayList<String> areaBids = new ArrayList<String>();
		ArrayList<String> areaIds = new ArrayList<String>();
		ArrayList<String> areaNames = new ArrayList<String>();
		ArrayList<String> areaSelects = new ArrayList<String>();
		ArrayList<String> areaTypes = new ArrayList<String>();
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> ellipseList = new ArrayList<String>();
		ArrayList<String> horiList = new ArrayList<String>();
		ArrayList<String> vertiList = new ArrayList<String>();

		// A null result returns null, while an empty list returns a map of nine empty lists.
		if (productAreaMaps != null) {
			for (Map<String, String> productAreaMap : productAreaMaps) {
				String id = productAreaMap.get("id");
				areaIds.add(id);
				String name = productAreaMap.get("name");
				areaNames.add(name);
				String bids = productAreaMap.get("bids");
				areaBids.add(bids);
				String region = productAreaMap.get("select_area");
				areaSelects.add(region);
				String type = productAreaMap.get("type");
				areaTypes.add(type);
				String ellipse = productAreaMap.get("ellipse");
				ellipseList.add(ellipse);

				// contains scans the whole list, so building nameList grows with the square of the
				// row count.
				if (!nameList.contains(name)) {
					nameList.add(name);
				}
				String hori = productAreaMap.get("horizontal");
				horiList.add(hori);
				String verti = productAreaMap.get("vertical");
				vertiList.add(verti);
			}
			productAreaBom = new HashMap<String, ArrayList<String>>();

			productAreaBom.put("areaIds", areaIds);
			productAreaBom.put("areaNames", areaNames);
			productAreaBom.put("areaBids", areaBids);
			productAreaBom.put("areaSelects", areaSelects);
			productAreaBom.put("areaTypes", areaTypes);
			productAreaBom.put("nameList", nameList);
			productAreaBom.put("ellipseList", ellipseList);
			productAreaBom.put("horiList", horiList);
			productAreaBom.put("vertiList", vertiList);
		}
		return productAreaBom;
	}
}
