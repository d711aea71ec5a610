/*
 * Exercises the app's database services directly, without screens, each test starting from the
 * database Kshow.app() sets up. Inserts take an array of column values, either String[] or
 * Object[] holding numbers. Selects return lists of maps from column name to string, so an int
 * stored as 1 reads back as "1". Every select checked here on an empty table returns null, not an
 * empty list, while the colour count returns 0. The tests cover filtering by catalogue, library,
 * product or whole name, row order, update and delete, and a SQL NULL reading as "".
 */
package com.pelviren.kshow.db;

import com.pelviren.kshow.Kshow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules the screens rest on, through the services on the app's own (fresh) database:
 * no row gives null, rows are filtered by catalogue, library, product or name, NULL reads "".
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Before
	public void freshApp() throws Exception {
		// Called only for its effect, so each test sees the fresh database.
		Kshow.app();
	}

	@Test
	public void roomsByCatalogueAndName() {
		RoomService rooms = new RoomService();
		RoomCatelogService catalogues = new RoomCatelogService();
		// No rows gives null, so callers must check for null before calling size().
		assertNull(rooms.selectRoomByCid(new String[] { "7" }));
		assertNull(catalogues.selectRoomCatelog(new String[] { "1" }));

		// as CropPhotoActivity stores a cropped photo: no areas (NULL)
		rooms.insertRoom(new String[] { "1", "7", "Bed", null, null, "f1", "0", "t1", "123", "0", "0", "1" });
		// Object[] works as well as String[]. Room 3 is in catalogue 8, so the filter on catalogue
		// 7 must drop it.
		rooms.insertRoom(new Object[] { 2, 7, "Desk", "a", "s", "f2", 1, "t2", 0, 0, 0, 1 });
		rooms.insertRoom(new Object[] { 3, 8, "Bed", "a", "s", "f3", 1, "t3", 0, 0, 0, 1 });
		List<Map<String, String>> inCatalogue = rooms.selectRoomByCid(new String[] { "7" });
		// Rooms 1 and 2 belong to catalogue 7; room 3 is excluded.
		assertEquals(2, inCatalogue.size());
		assertEquals("Bed", inCatalogue.get(0).get("name"));
		// Room 1 was stored with a null select_area, and it reads back as "".
		assertEquals("", inCatalogue.get(0).get("select_area"));
		assertEquals("1", inCatalogue.get(0).get("door_vcount"));
		assertEquals("Desk", inCatalogue.get(1).get("name"));

		// search: the whole matched name, any catalogue; a part of a name is no match
		assertEquals(2, rooms.selectRoomByName(new String[] { "Bed" }).size());
		// A prefix such as "Be" finds nothing and gives null, so only a whole name matches.
		assertNull(rooms.selectRoomByName(new String[] { "Be" }));

		// Arguments are { new file_url, id }: the value first, the key last.
		rooms.updateRoom(new String[] { "file:///local/f2.jpg", "2" });
		rooms.deleteRoom(new String[] { "1" });
		inCatalogue = rooms.selectRoomByCid(new String[] { "7" });
		// Only Desk is left, and it now has the updated file_url.
		assertEquals(1, inCatalogue.size());
		assertEquals("file:///local/f2.jpg", inCatalogue.get(0).get("file_url"));

		// catalogues of one library, by priority
		catalogues.insertRoomCatelog(new Object[] { 10, 1, "Kids", 2, 0 });
		// Teens is inserted after Kids but has the lower fourth value, 1 against 2, and comes
		// first below.
		catalogues.insertRoomCatelog(new Object[] { 11, 1, "Teens", 1, 0 });
		catalogues.insertRoomCatelog(new Object[] { 12, 2, "Office", 1, 0 });
		// Library 1 has catalogues 10 and 11; Office, in library 2, is filtered out.
		List<Map<String, String>> lib1 = catalogues.selectRoomCatelog(new String[] { "1" });
		assertEquals(2, lib1.size());
		assertEquals("Teens", lib1.get(0).get("name"));
		// l_id was inserted as the int 1 and reads back as "1".
		assertEquals("1", lib1.get(0).get("l_id"));
		assertEquals("Kids", lib1.get(1).get("name"));
	}

	@Test
	public void productsColoursAndAreas() {
		ProductService products = new ProductService();
		ColorSettingService colours = new ColorSettingService();
		ProductCatelogService catalogues = new ProductCatelogService();
		ProductAreaService areas = new ProductAreaService();
		assertNull(products.selectProductByCid(new String[] { "5" }));
		assertNull(products.selectProductById(new String[] { "100" }));
		assertNull(colours.selectColorSetting(new String[] { "100" }));
		assertNull(areas.selectProductArea(new String[] { "100" }));
		// The count gives 0 for no rows, unlike the selects, which give null.
		assertEquals(0, colours.selectColorCount(new String[] { "100" }));

		// Products 100 and 101 share catalogue 5. Product 102 is in catalogue 6 but has the same
		// name as 100.
		products.insertProduct(new Object[] { "100", "5", "Wardrobe", "0", "pf100", "pt100" });
		products.insertProduct(new Object[] { "101", "5", "Shelf", "0", "pf101", "pt101" });
		products.insertProduct(new Object[] { "102", "6", "Wardrobe", "0", "pf102", "pt102" });
		assertEquals(2, products.selectProductByCid(new String[] { "5" }).size());
		assertEquals("pf101", products.selectProductById(new String[] { "101" }).get(0).get("file_url"));
		List<Map<String, String>> found = products.selectProductByName(new String[] { "Wardrobe" });
		// The name search ignores catalogues, so 100 and 102 both match.
		assertEquals(2, found.size());
		// 102 comes second, so its thumb is at index 1.
		assertEquals("pt102", found.get(1).get("thumb_url"));

		// colour settings as the downloads store them: { id, pid, color_id, thumb, file }
		colours.insertColorSetting(new Object[] { 1, 100, 31, "ct1", "cf1" });
		colours.insertColorSetting(new Object[] { 2, 100, 32, "ct2", "cf2" });
		colours.insertColorSetting(new Object[] { 3, 101, 31, "ct3", "cf3" });
		// Counts are per pid: two settings for 100, one for 101 and none for 102.
		assertEquals(2, colours.selectColorCount(new String[] { "100" }));
		assertEquals(1, colours.selectColorCount(new String[] { "101" }));
		assertEquals(0, colours.selectColorCount(new String[] { "102" }));
		List<Map<String, String>> settings = colours.selectColorSetting(new String[] { "100" });
		assertEquals(2, settings.size());
		// The second setting of product 100, with id 2 and color_id 32.
		assertEquals("cf2", settings.get(1).get("file_url"));
		// its id is the "productId" ColorService gives for the same setting
		new ColorService().insertColor(new Object[] { 32, "Oak", "oak.png", "oak.jpg", 0 });
		// For product 100, row 1 of selectColor carries the id of setting row 1 as its productId;
		// here both are "2".
		assertEquals(settings.get(1).get("id"), new ColorService()
				.selectColor(new String[] { "100" }).get(1).get("productId"));

		catalogues.insertProductCatelog(new Object[] { 5, 1, "Wardrobes", 1, 0 });
		catalogues.insertProductCatelog(new Object[] { 6, 2, "Shelves", 1, 0 });
		assertEquals("Wardrobes", catalogues.selectProductCatelog(new String[] { "1" }).get(0).get("name"));
		// Library 3 has no product catalogue, so the result is null.
		assertNull(catalogues.selectProductCatelog(new String[] { "3" }));

		// as the downloads store them: every value a string
		areas.insertProductArea(new Object[] { "1", "100", "door", "1,1,9,9", "", "4,5", "0", "0", "2", "1" });
		// This area belongs to product 101, so the select for 100 returns only the door area.
		areas.insertProductArea(new Object[] { "2", "101", "side", "1,1,5,5", "", "4", "0", "0", "1", "1" });
		List<Map<String, String>> doorAreas = areas.selectProductArea(new String[] { "100" });
		assertEquals(1, doorAreas.size());
		// bids is the sixth value, kept as the comma-separated text "4,5".
		assertEquals("4,5", doorAreas.get(0).get("bids"));
		assertEquals("2", doorAreas.get(0).get("horizontal"));
	}

	@Test
	public void librariesFavoritesAndLoginPhotos() {
		LibraryService libraries = new LibraryService();
		FavoriteService favorites = new FavoriteService();
		LoginPhotoService photos = new LoginPhotoService();
		// Without arguments selectLibrary lists every library. All three tables are empty here, so
		// each select gives null.
		assertNull(libraries.selectLibrary());
		assertNull(favorites.selectFavorite());
		assertNull(photos.selectLoginPhoto());

		libraries.insertLibrary(new Object[] { 1, "Modern", 1, "", "" });
		libraries.insertLibrary(new Object[] { 2, "Classic", 0, "", "" });
		assertEquals(2, libraries.selectLibrary().size());
		// The String[] overload filters libraries by name.
		List<Map<String, String>> classic = libraries.selectLibrary(new String[] { "Classic" });
		assertEquals(1, classic.size());
		assertEquals("2", classic.get(0).get("id"));
		// is_open keeps the stored 0 as "0".
		assertEquals("0", classic.get(0).get("is_open"));
		assertNull(libraries.selectLibrary(new String[] { "Rustic" }));

		// Favorites take 14 string values; product_color is the thirteenth, "Oak".
		favorites.insertFavorite(new String[] { "1", "My bed", "a", "s", "ff1", "1", "ft1", "0", "0", "0", "1", "100", "Oak", "Wardrobe" });
		favorites.insertFavorite(new String[] { "2", "My desk", "a", "s", "ff2", "1", "ft2", "0", "0", "0", "1", "101", "Ash", "Shelf" });
		assertEquals("Oak", favorites.selectFavorite().get(0).get("product_color"));
		List<Map<String, String>> desk = favorites.selectFavoriteByName(new String[] { "My desk" });
		assertEquals(1, desk.size());
		assertEquals("ft2", desk.get(0).get("thumb_url"));
		favorites.deleteFavorite(new String[] { "1" });
		favorites.deleteFavorite(new String[] { "2" });
		// After both ids are deleted the table is empty, and the select is back to null.
		assertNull(favorites.selectFavorite());

		photos.insertLoginPhoto(new Object[] { 1, "logo.png", 0, "Kshow", "welcome" });
		// The null logo_txt is stored as SQL NULL and is checked below to read back as "".
		photos.insertLoginPhoto(new Object[] { 2, "back.jpg", 1, "Kshow", null });
		List<Map<String, String>> login = photos.selectLoginPhoto();
		// Rows come back in insertion order: the logo first, then the background.
		assertEquals("welcome", login.get(0).get("logo_txt"));
		assertEquals("1", login.get(1).get("type"));
		assertEquals("", login.get(1).get("logo_txt"));
	}
}
