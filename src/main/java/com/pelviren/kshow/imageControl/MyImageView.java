/*
 * Draws a door picture, tiled and warped onto one or more quadrilateral areas of the view, with
 * shelter areas left unpainted. Callers set the source picture, door counts, mirroring, background
 * and areas, then call getMatrix(left, top). That call turns each area's first four points into a
 * perspective matrix and then calls imageProcess, which composes the tiled picture into bitmap.
 * onDraw shifts by left and top, clips out the shelter polygons and draws that one bitmap through
 * every matrix. refresh drops the composite, so nothing is drawn until getMatrix runs again.
 */
package com.pelviren.kshow.imageControl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.pelviren.kshow.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class MyImageView extends ImageView {
	private	Bitmap bitmap = null;
	private	Bitmap originBitmap = null;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private Matrix matrix = null;	
	private String underBom = null;
	private Bitmap bomBitmap = null;
	private int doorVCount = 1;
	private int doorHCount = 1;

	private boolean hMirror = false;
	private int overlapIndex = 0;
	private int light = 123;
	private ArrayList<ArrayList<PointF>> areaPoint;
	private ArrayList<ArrayList<PointF>> shelterAreasPoint;
	private float top,left;
	MyApplication app = MyApplication.getApp();
	float point[];
	private List<float[]> floatList;
	private List< Matrix> matrixs;
	private float dst[];

	/**
	 * The maximum size is screen pixels times density, for example 1080 × 2.0 = 2160 wide.
	 */
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		float ratio = display.density;
		int width  = (int) (ratio * display.widthPixels);
		int height = (int) (ratio * display.heightPixels);
		this.setMaxHeight(height);
		this.setMaxWidth(width);
		this.setScaleType(ScaleType.FIT_CENTER);
	}
	public MyImageView(Context context) {
		super(context);
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		float ratio = display.density;
		int width  = (int) (ratio * display.widthPixels);
		int height = (int) (ratio * display.heightPixels);
		this.setMaxHeight(height);
		this.setMaxWidth(width);
		this.setScaleType(ScaleType.FIT_CENTER);
	}
	public void setImage(Bitmap bp) {
		originBitmap = bp;
	}

	public void setBomBitmap(Bitmap bp) {
		// The previous background is recycled before it is replaced, so it must not still be drawn
		// elsewhere.
		if( bomBitmap !=null &&!bomBitmap.isRecycled() )
		{
			bomBitmap.recycle();
			bomBitmap =  null;
			System.gc();			
		}
		bomBitmap = bp;	
	}

	public String getUnderBom()
	{
		return underBom;
	}

	public void setUnderBom(String bom) {
		underBom = bom;
	}
	public Bitmap getImage() {
		return bitmap ;
	}

	public void setRoomBitmap(Bitmap bp) {

	}

	public void setDoorCount(int h,int v) {
		doorVCount = v;
		doorHCount = h;
	}

	/**
	 * Any nonzero value turns mirroring on.
	 */
	public void setTurnOver(int d) {
		if(d==0){
			hMirror = false;
		}
		else hMirror = true;
	}

	public void setOverlap(int d) {
		overlapIndex = d;
	}

	public void setLight(int d) {
		light = d;
	}

	public void refresh()
	{
		bitmap =null;
		this.requestLayout();
		this.invalidate();
	}

	public void setShelterAreas(ArrayList<ArrayList<PointF>> shelterAreas)
	{
		this.shelterAreasPoint = shelterAreas;
	}

	public void setAreaPoint(ArrayList<ArrayList<PointF>> areaPoint){
		this.areaPoint=areaPoint;
	}

	
	/**
	 * Builds floatList with one x0,y0,…,x3,y3 array per area, taken from that area's first four
	 * points. areaPoint must be set first. An area that has points needs at least four, and an
	 * empty area adds an all-zero array.
	 */
	public void getPoints(){
		floatList = new ArrayList<float[]>();
		ArrayList<PointF> areaPoints;
		if(areaPoint.size()>0){
			float left= 0 ;
			float top = 0 ;
			for(int i = 0;i<areaPoint.size();i++){
				point = new float[8];
				areaPoints=areaPoint.get(i);
				if(areaPoints.size()>0 ){
					left=areaPoints.get(0).x;
					top =areaPoints.get(0).y;
					point[0]= left;
					point[1]= top ;
					for(int j=1;j<4;j++){
						point[j*2]=areaPoints.get(j).x;
						point[j*2+1]=areaPoints.get(j).y;
						if(left > areaPoints.get(j).x){
							left = areaPoints.get(j).x;
						}
						if(top > areaPoints.get(j).y){
							top = areaPoints.get(j).y;
						}
					}
				}
				floatList.add(point);
			}
		}	
	}

	/**
	 * src lists the composite's corners in the order top-left, top-right, bottom-right,
	 * bottom-left, so area points must follow that order. For a 200×300 picture with 2 horizontal
	 * and 1 vertical doors, src is (0,0),(400,0),(400,300),(0,300), and each matrix maps it onto
	 * one area.
	 */
	public void getMatrix(float left,float top)
	{
		getPoints();
		matrixs = new ArrayList< Matrix>();
		float src[] = new float[8];
		this.left = left;
		this.top = top;
		int pictureWidth = originBitmap.getWidth();
		int pictureHeight = originBitmap.getHeight();
		src[0] = 0;
		src[1] = 0;
		src[2] = doorHCount * pictureWidth ;
		src[3] = 0;
		src[4] = src[2];
		src[5] = doorVCount * pictureHeight;
		src[6] = 0;
		src[7] = src[5];
		for(int i = 0;i < floatList.size();i ++){
			matrix = new Matrix();
			dst = floatList.get(i);
			matrix.setPolyToPoly(src, 0, dst, 0, 4);
			matrixs.add(matrix);
		}
		imageProcess();
	}
	public void imageProcess()
	{		
		int pictureWidth = originBitmap.getWidth();
		int pictureHeight = originBitmap.getHeight();
		float min = 0.0f;
		Bitmap newBitmap = null ;
		// The composite holds doorHCount × doorVCount copies of the picture; a picture whose
		// config is null falls back to RGB_565.
		int bitmapWidth = doorHCount * pictureWidth;
		int bitmapHeight = doorVCount * pictureHeight;
		if( originBitmap.getConfig() !=null ){
			newBitmap =  createBitmap(bitmapWidth,bitmapHeight,originBitmap.getConfig());
		}
		else 	
		{	
			newBitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565);
		}
		Canvas c = new Canvas(newBitmap);
		// The background is drawn first so the tiles cover it, and the scaled copy replaces
		// bomBitmap.
		if( underBom!=null && underBom.equals("1") && bomBitmap != null )
		{
			bomBitmap = Bitmap.createScaledBitmap(bomBitmap,bitmapWidth,bitmapHeight,true);		
			c.drawBitmap(bomBitmap, min, min, paint);
		}		
		// Scale (-1, 1) flips horizontally; the mirrored copy keeps the picture's size.
		Matrix hMatrix = new Matrix();
		hMatrix.setScale(-1, 1);	
		Bitmap hMirrorBitmap = createBitmap(originBitmap,0,0,pictureWidth,pictureHeight,hMatrix,true);
		// Out of memory: the picture shown so far stays
		if( newBitmap == null || hMirrorBitmap == null )
			return;
		paint.setAntiAlias(true);
		// Tile the door image, alternating plain and mirrored columns
		for( int i= 0 ; i< doorHCount ;i++){
      for( int j = 0 ; j < doorVCount; j++) {
		// With doorHCount 3 and no mirroring, columns 0 and 2 are plain and column 1 is mirrored;
		// hMirror swaps them.
		if( hMirror) {
			if(i%2==0) c.drawBitmap(hMirrorBitmap, i*pictureWidth, j * pictureHeight, paint);
			else c.drawBitmap(originBitmap, i*pictureWidth, j * pictureHeight, paint);
		}
			else {
		if(i%2 == 0) c.drawBitmap(originBitmap, i*pictureWidth, j * pictureHeight, paint);
		else    c.drawBitmap(hMirrorBitmap, i*pictureWidth, j * pictureHeight, paint);
			}
		}
		} 

		// The old composite is recycled only after the new one is fully drawn.
		if( bitmap !=null &&!bitmap.isRecycled() )
		{
			bitmap.recycle();
			bitmap = null;	
			System.gc();			
		}
		bitmap = newBitmap;	

	}

	/**
	 * Holds the matrix of the last area built by getMatrix, or null before getMatrix runs.
	 */
	public Matrix getRealMatrix() {
		return matrix;
	}


	/**
	 * Each shelter list becomes a polygon closed back to its first point, so every list needs at
	 * least one point; a null list gives no paths.
	 */
	public List<Path> getPath() {
		List<Path> paths = new ArrayList<Path>();
		if (shelterAreasPoint!= null) {
			for (ArrayList<PointF> points : shelterAreasPoint) {
				Path p = new Path();
				p.moveTo(points.get(0).x, points.get(0).y);
				for (int i = 1; i < points.size(); i++) {
					p.lineTo(points.get(i).x, points.get(i).y);
				}
				p.lineTo(points.get(0).x, points.get(0).y);



				paths.add(p);

			}
			return paths;
		}else return paths;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {

		app.getDrawFalg();
		if(bitmap==null) return;
		// Nothing is drawn until there is both a composite from imageProcess and a matrix from
		// getMatrix.
		if(matrix==null){
			return;
		}
		Log.i("MyimageView", "----MyimageView--->onDraw");
		paint.setAntiAlias(true);
		
		
		// The shift applies to both the clips and the drawing, so shelter and area coordinates are
		// relative to left and top.
		canvas.translate(left,top);
		List<Path> paths = getPath();
		// Clip each shelter area out, so doors are not painted over them (since Android P a
		// clip may only INTERSECT or DIFFERENCE).
		for (Path path : paths) {
			canvas.clipPath(path, Region.Op.DIFFERENCE);
		}
		for( int i= 0 ; i< matrixs.size() ;i++){
			// The same composite is drawn once per area, through that area's matrix.
			canvas.drawBitmap(bitmap, matrixs.get(i), paint);

		}
		app.setDrawFalg(false);
		return;

	}

	

	/**
	 * On OutOfMemoryError this retries once after a GC, and gives null if memory is still short.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
           
			// Retry once after freeing memory
			System.gc();
			// runFinalization lets pending finalizers run before the retry.
			System.runFinalization();
			try {
				result = Bitmap.createBitmap(width, height, config);
			} catch (OutOfMemoryError again) {
				result = null;
			}

		}
		return result;
	}
	/**
	 * Copies from the source's top-left corner with filtering on, whatever x, y and filter say,
	 * and retries once on OutOfMemoryError as the method above does.
	 */
	public static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap( src,0,0,width,height,m,true );
		} catch (OutOfMemoryError e) {
			// Retry once after freeing memory, null if memory is still short
			System.gc();
			System.runFinalization();
			try {
				result = Bitmap.createBitmap( src,0,0,width,height,m,true );
			} catch (OutOfMemoryError again) {
				result = null;
			}

		}
		return result;
	}



}
