/*
 * Geometry helpers over flat arrays of x,y pairs, a bitmap crop-or-tile helper, and a lookup of
 * related BOM names. getMiddlePoint, judgeX and judgeY each scan the array two values at a time to
 * find a bounding box. getClipBitmap either crops the source or tiles it to fill the requested
 * size. getBomRelative asks BomService for all names and keeps those sharing the given name's
 * lettered suffix pattern.
 */
package com.pelviren.kshow.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.pelviren.kshow.db.BomService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class CalculateUtil {
	/**
	 * Suffixes that mark a name as one of a related set; getBomRelative tests the text after the
	 * last "-" against this list.
	 */
	public static final ArrayList<String> compareLst=new ArrayList<String>(Arrays.asList("a","b","c","d","e","f","g","h","A","B","C","D","E","F","G","H"));
	/**
	 * Returns the centre of the bounding box, e.g. {0,0,4,2} gives (2,1); an empty array gives
	 * (0,0).
	 */
	public static PointF getMiddlePoint(float[] points) {
		PointF temp = new PointF();
		float maxX = 0, maxY = 0, minX = 0, minY = 0;
		for (int i = 0; i < points.length; i += 2) {
			if (i == 0) {
				maxX = points[0];
				minX = points[0];
				maxY = points[1];
				minY = points[1];
			} else {
				maxX = maxX > points[i] ? maxX : points[i];
				minX = minX < points[i] ? minX : points[i];
				maxY = maxY > points[i + 1] ? maxY : points[i + 1];
				minY = minY < points[i + 1] ? minY : points[i + 1];
			}

		}
		temp.set((maxX + minX) / 2, (maxY + minY) / 2);
		return temp;
	}

	/**
	 * Returns -1 below the smallest y, 1 above the largest, 0 inside or on the edge; e.g. y=7 with
	 * points {0,2,0,6} gives 1.
	 */
	public static int judgeY(float y, float[] points) {
		int result = 1;
		float maxY = 0, minY = 0;
		for (int i = 0; i < points.length; i += 2) {
			if (i == 0) {
				maxY = points[1];
				minY = points[1];
			} else {
				maxY = maxY > points[i + 1] ? maxY : points[i + 1];
				minY = minY < points[i + 1] ? minY : points[i + 1];
			}
		}
		if (y < minY) {
			result = -1;
		} else if (y > maxY) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Same classification as judgeY, on the x values at even indexes.
	 */
	public static int judgeX(float x, float[] points) {
		int result = 0;
		float maxX = 0, minX = 0;
		for (int i = 0; i < points.length; i += 2) {
			if (i == 0) {
				maxX = points[0];
				minX = points[0];
			} else {
				maxX = maxX > points[i] ? maxX : points[i];
				minX = minX < points[i] ? minX : points[i];
			}
		}
		if (x < minX) {
			result = -1;
		} else if (x > maxX) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}
	public static Bitmap getClipBitmap(Bitmap bitpx, float width, float height) {
		int pixW = 0, pixH = 0;
		pixW = bitpx.getWidth();
		pixH = bitpx.getHeight();
		// Crops from the top-left only when the source is larger in both dimensions; otherwise
		// tiles.
		if (pixW > width && pixH > height) {
			return Bitmap.createBitmap(bitpx, 0, 0, (int) width, (int) height);
		} else {
			// Tile counts round up through the loop test, e.g. width 250 over pixW 100 gives 2.5,
			// so copies land at x 0, 100 and 200.
			float wratio = (float) (width / (pixW * 1.0));
			float hratio = (float) (height / (pixH * 1.0));
			Bitmap bitmap1 = Bitmap.createBitmap((int) width + 1,
					(int) height + 1, bitpx.getConfig());
			Bitmap bitmap2 = Bitmap.createBitmap((int) width + 1, pixH,
					bitpx.getConfig());
			Canvas can = new Canvas(bitmap2);
			int i;
			for (i = 0; i < wratio; i++) {
				can.drawBitmap(bitpx, i * pixW, 0, null);
			}
			// The same canvas is pointed at bitmap1 so the one-row strip is stacked vertically.
			can.setBitmap(bitmap1);
			for (i = 0; i < hratio; i++) {
				can.drawBitmap(bitmap2, 0, i * pixH, null);
			}
			// Only the intermediate strip is released; bitmap1 belongs to the caller.
			if (bitmap2 != null && !bitmap2.isRecycled()) {
				bitmap2.recycle();
				System. gc() ;
			}
			return bitmap1;
		}
	}
	/**
	 * 返回该bom及与其同前缀（名称以 -a~-h 或 -A~-H 结尾）的相关bom名称列表
	 */
	public static ArrayList<String> getBomRelative(String name){
		ArrayList<String> availableName=new ArrayList<String>();
		BomService service=new BomService();
		ArrayList<String> allBoms=service.getBomNames();
		int index=name.lastIndexOf("-");
		availableName.add(name);
		// index>0 needs at least one character before the dash.
		if(index>0){
			String str=name.substring(index+1);
			if(compareLst.contains(str)){
				str=name.substring(0,index);
				// The name was already added first, so it is dropped from the candidates to avoid
				// a duplicate.
				allBoms.remove(name);
				for(int i=0;i<allBoms.size();i++){
					String name1=allBoms.get(i);
					// Related only as the same prefix plus "-" and one letter a–h or A–H.
					if(name1.startsWith(str + "-") && compareLst.contains(name1.substring(index + 1))){
						availableName.add(name1);
					}
				}
			}
		}
		// A name without a listed suffix returns a list holding only itself.
		Collections.sort(availableName);
		return availableName;
	}
}
