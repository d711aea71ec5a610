/*
 * Shows an image and lets the user pick a four-cornered crop area over it, then cuts that area out
 * and stretches it to the image's full pixel size. setUri decodes the bitmap and stores its pixel
 * corners in src. The first onDraw calls imageScale, which maps src through the image matrix into
 * view coordinates (dst) and starts the crop area (chooseArea) as the whole shown image. Touch
 * events either drag one corner through the press methods, which keep it inside dst and at least
 * 40 from the opposite sides, or shift the whole area through moveChooseArea; each redraw outlines
 * the area, shades the rest and shows a magnified patch. getSubsetBitmap maps chooseArea back to
 * bitmap pixels through the inverted image matrix and replaces the held bitmap with the result;
 * every corner array stores x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
 */
package com.pelviren.kshow.dialog;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CropView extends ImageView {
    /**
     * Decoded image owned by this view: it is recycled when replaced by setUri or getSubsetBitmap
     * or released by delete, and it is null when nothing is loaded.
     */
    private Bitmap bitMap = null;
    
    /**
     * Bitmap pixel corners (0,0),(w,0),(w,h),(0,h), filled by setBitmap; they reach view
     * coordinates only when imageScale runs.
     */
    private float src[] = null;                    // 裁剪图像矩形的4条边信息
    /**
     * Image corners in view coordinates; every corner drag and area move is bounded by these, and
     * the shades and magnifier are placed from them.
     */
    private float dst[] = null;                    // 矩阵缩放变换前后的比较
    /**
     * Crop quad in view coordinates, in the same corner order as src; it starts equal to dst and
     * then changes only through the touch paths.
     */
    private float chooseArea[] = null;             // 图像矩形的内部区域信息
    private Paint mPaint = null;                   // 画笔
    private Matrix matrix = null;                  // 矩阵

    // 手指移动的坐标
    private int mx = 0;                            // 横坐标
    /**
     * Together with mx, holds the last handled touch point; MOVE handling uses the difference from
     * it and then overwrites it, so each step applies only the new motion.
     */
    private int my = 0;                            // 纵坐标
    /**
     * Set by a DOWN that hits the area or a handle and cleared on UP; MOVE events do nothing here
     * while it is false.
     */
    private boolean touchFlag = false;             // 判断图像内部区域是否在移动
    /**
     * Set to true by init and not changed elsewhere in this class; DOWN events are handled only
     * while it is true.
     */
    private boolean cutFlag = false;               // 判断能否裁剪图片 

    /**
     * One of the PRESS_ constants while a corner handle is held, -1 otherwise; it picks the press
     * method on MOVE and the corner that drawBig magnifies.
     */
    private int recFlag = -1;                      // 判断按下矩形，并准备进行缩小、放大发生改变的矩形
    /**
     * True until the first onDraw, which then maps the image corners once instead of refreshing
     * the shades.
     */
    private boolean firstFlag = false;
    private static final int  LEFT_AREA_ALPHA = 127;  // 除去图像矩形内部区域颜色变换Alpha;
    
    private static final int PRESS_LB = 0;         // 按下左下，左上，右下，右上的变量
    private static final int PRESS_LT = 1;
    private static final int PRESS_RB = 2;
    private static final int PRESS_RT = 3;
    
    /**
     * Handle squares of 40 by 40 drawn just inside each crop corner; touch hit tests widen them by
     * 20 on every side.
     */
    private RectF recLT = null;  // 左上角
    private RectF recRT = null;  // 右上角
    private RectF recLB = null;  // 左下角
    private RectF recRB = null;  // 右下角

    private RectF bigRectF = null;
   
    /**
     * Fill for the parts of the image outside the crop area; a new Paint's color is opaque black,
     * so alpha 127 makes it a half-dark shade.
     */
    private Paint leftAreaPaint = null;

    /**
     * Four quads, one per side, each joining an image edge in dst to the matching crop edge;
     * together they cover the image outside the crop area.
     */
    private float shadeTop[] = null;
    private float shadeRight[] = null;
    private float shadeBottom[] = null;
    private float shadeLeft[] = null;

    /**
     * Magnifier patch, cut anew on each draw while a bitmap is loaded.
     */
    private Bitmap tempBitmap;
    
    public CropView(Context context) {
        super(context);
        init();
    }
    
    public CropView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    
    public void init()
    {
        // Builds the paints and zero-filled geometry; the crop area and handles stay near the view
        // origin until the first onDraw maps the image corners. If init is called again later, it
        // also recycles a loaded bitmap.
        cutFlag = true;               // false 就不能裁剪图片啦
        recLT = new RectF();          
        recLB = new RectF();
        recRT = new RectF();
        recRB = new RectF();    
        bigRectF = new RectF();

        dst = new float[8];
        shadeTop = new float[8];
        shadeRight = new float[8];
        shadeBottom = new float[8];
        shadeLeft = new float[8];
        
        mPaint = new Paint();         // 创建画笔对象
        mPaint.setColor(Color.RED);   // 设置红色
        mPaint.setStyle(Paint.Style.STROKE);
        chooseArea = new float[8];
        // chooseArea is still all zeros here, so the handles sit around the view origin until
        // imageScale runs.
        setPressRecLoc();             // 初始化边框内的点区域

        this.src = new float[8];
        firstFlag = true;
        
        leftAreaPaint = new Paint();       // 创建外部画笔
        leftAreaPaint.setStyle(Paint.Style.FILL);    // Paint.Style.FILL表示外侧填充 
        leftAreaPaint.setAlpha(LEFT_AREA_ALPHA);            // LEFT_AREA_ALPHA表示透明值为127  
        
        if(this.bitMap != null && !this.bitMap.isRecycled()) 
        {     
            this.bitMap.recycle(); 
        }
    }
    
    // 设置边框内的点的位置
    private void setPressRecLoc() 
    {
        // Each handle extends 40 inward from its corner; for example LT at (100,50) gives recLT
        // (100,50)-(140,90), and RT at (300,50) gives recRT (260,50)-(300,90). It runs after every
        // change to chooseArea so hit tests and drawing follow the corners.
        recLT.set(chooseArea[0], chooseArea[1], chooseArea[0] + 40, chooseArea[1] + 40);
        recRT.set(chooseArea[2] - 40, chooseArea[3], chooseArea[2], chooseArea[3] + 40);
        recRB.set(chooseArea[4] - 40, chooseArea[5] - 40, chooseArea[4], chooseArea[5]);
        recLB.set(chooseArea[6], chooseArea[7] - 40, chooseArea[6] + 40, chooseArea[7]);
        
        // bigRectF follows the image's top-left corner but is never read.
        bigRectF.set(dst[0], dst[1], dst[0]+80, dst[1]+80);
    }

    public void setBitmap()
    {
        // Stores the bitmap's pixel corners in src; with no bitmap it uses the view's size, which
        // is 0 by 0 before layout. dst and chooseArea change only when imageScale runs next.
        int width, height;
        if(bitMap != null)
        {
            width = bitMap.getWidth();
            height = bitMap.getHeight();
        }
        else 
        {
            width = this.getWidth();
            height = this.getHeight();
        }
        this.src[0] = 0;
        this.src[1] = 0;
        this.src[2] = width;
        this.src[3] = 0;
        this.src[4] = width;
        this.src[5] = height;
        this.src[6] = 0;
        this.src[7] = height;
    }
    
    // 根据URI设置位图
    public void setUri(Uri uri) 
    {
        // The old bitmap is recycled before decoding, so it cannot be shown again whatever the
        // outcome below.
        if (this.bitMap != null) 
        {
            this.bitMap.recycle();
            this.bitMap = null;
        }
        
        ContentResolver cr = getContext().getContentResolver();
        
        try 
        {  
            InputStream in = cr.openInputStream(uri);
            BufferedInputStream bis = new BufferedInputStream(in);
            // decodeStream returns null for data it cannot decode; the view then shows no image
            // and setBitmap falls back to the view size.
            this.bitMap = BitmapFactory.decodeStream(bis);
            
            try 
            {
                in.close();
            }     
            catch (IOException e) 
            {  
                e.printStackTrace();
            }         
            setImageBitmap(bitMap); 
        }
        catch (FileNotFoundException e)
        { 
            // The previous bitmap is already recycled, so the view must not keep showing it.
            bitMap = null;
            setImageBitmap(null);
        } 
        // Runs on both paths so src matches the current bitmap, or the view size when none was
        // loaded.
        setBitmap();
    }

    // 图片缩放
    public void imageScale() 
    {
        // Maps the bitmap corners through the matrix the ImageView draws with; for example an
        // 800x600 bitmap at scale 0.5 with offset (20,40) gives dst
        // (20,40),(420,40),(420,340),(20,340). The crop area is then reset to these corners, so it
        // covers the whole shown image.
        matrix = getImageMatrix();          // 设置矩阵对象
        if (matrix != null)
        {
            // 矩阵坐标变换
            matrix.mapPoints(this.dst, this.src);
        }
        
        this.chooseArea[0] = this.dst[0];
        this.chooseArea[1] = this.dst[1];
        this.chooseArea[2] = this.dst[2];
        this.chooseArea[3] = this.dst[3];
        this.chooseArea[4] = this.dst[4];
        this.chooseArea[5] = this.dst[5];
        this.chooseArea[6] = this.dst[6];
        this.chooseArea[7] = this.dst[7];
        setPressRecLoc();            // 设置四角的按压区域

    }
    
    // 获得所要区域的位图
    public Bitmap getSubsetBitmap()
    {
        // No image was loaded: nothing to crop.
        if (bitMap == null)
        {
            return null;
        }
        // 创建两个与bitMap相同大小和格式的位图对象
        Bitmap finalBitMap = Bitmap.createBitmap(bitMap.getWidth(), bitMap.getHeight(), bitMap.getConfig());
        // Only pixels inside the crop quad are drawn into this bitmap; the rest stay blank.
        Bitmap tempBitmap = Bitmap.createBitmap(bitMap.getWidth(), bitMap.getHeight(), bitMap.getConfig());
        
        Canvas canvas = new Canvas(tempBitmap);       // 创建画布对象      
        Path path = new Path();                       // 创建路径 
        
        // The image matrix maps bitmap pixels to the view, so its inverse takes chooseArea back
        // into bitmap pixels and the cut works at full image resolution.
        Matrix tempMatrix = getImageMatrix();
        Matrix newMatrix = new Matrix();               
        tempMatrix.invert(newMatrix);          
        
        float tempPoint[] = new float[8];             // 用来计算原图bitMap裁剪区域
        newMatrix.mapPoints(tempPoint, this.chooseArea); 
        
        // Closed path through the four corners in order, so a non-rectangular quad is clipped
        // exactly.
        path.moveTo(tempPoint[0], tempPoint[1]);
        path.lineTo(tempPoint[2], tempPoint[3]);
        path.lineTo(tempPoint[4], tempPoint[5]);
        path.lineTo(tempPoint[6], tempPoint[7]);
        path.lineTo(tempPoint[0], tempPoint[1]);
        canvas.clipPath(path);                        // 图像裁剪
        canvas.drawBitmap(bitMap, 0, 0, null);
        
        // 创建另一个画布对象，并将裁剪后的图像画到新的画布上
        float bitmapCorners[] = {0, 0, bitMap.getWidth(), 0, bitMap.getWidth(), bitMap.getHeight(), 0, bitMap.getHeight()};
        Matrix fillMatrix = new Matrix();
        // Maps the four quad corners onto the four bitmap corners, so the cut area is stretched,
        // with perspective for a non-rectangular quad, to fill a bitmap of the original size. For
        // example, a 200x100 rectangle from an 800x600 image is scaled 4 times wide and 6 times
        // high.
        fillMatrix.setPolyToPoly(tempPoint, 0, bitmapCorners, 0, 4);
        Canvas finalCanvas = new Canvas(finalBitMap);    //创建空白画布
        Paint paint = new Paint();
        finalCanvas.drawBitmap(tempBitmap, fillMatrix, paint);
        
        // 将bitMap释放掉，并将finalBitMap赋值为bitMap，最后返回bitMap    
        this.bitMap.recycle();     
        this.bitMap = null;     
        this.bitMap = finalBitMap;    
        setImageBitmap(this.bitMap); 
        return this.bitMap;
    }
    
    // 移动图像裁剪区域
    public void moveChooseArea(int move_x, int move_y)
    {
        // Tests the fully moved corners first; pointComp passes when each moved corner stays on
        // the inner side of its image corner, with equal coordinates counting as inside.
        PointF LT = new PointF(this.chooseArea[0] + move_x, this.chooseArea[1] + move_y);
        PointF RT = new PointF(this.chooseArea[2] + move_x, this.chooseArea[3] + move_y);
        PointF RB = new PointF(this.chooseArea[4] + move_x, this.chooseArea[5] + move_y);
        PointF LB = new PointF(this.chooseArea[6] + move_x, this.chooseArea[7] + move_y);
        
        PointF LTd = new PointF(this.dst[0], this.dst[1]);
        PointF RTd = new PointF(this.dst[2], this.dst[3]);
        PointF RBd = new PointF(this.dst[4], this.dst[5]);
        PointF LBd = new PointF(this.dst[6], this.dst[7]);
        
        // 判断移动坐标
        if((pointComp(LTd, LT, 1) && pointComp(RTd, RT, 2)
            && pointComp(RBd, RB, 3) && pointComp(LBd, LB, 4)))
        {
            this.chooseArea[0] = this.chooseArea[0] + move_x;
            this.chooseArea[1] = this.chooseArea[1] + move_y;
            this.chooseArea[2] = this.chooseArea[2] + move_x;
            this.chooseArea[3] = this.chooseArea[3] + move_y;
            this.chooseArea[4] = this.chooseArea[4] + move_x;
            this.chooseArea[5] = this.chooseArea[5] + move_y;
            this.chooseArea[6] = this.chooseArea[6] + move_x;
            this.chooseArea[7] = this.chooseArea[7] + move_y;
        }
        else
        {
            // A corner would cross the image border: shorten the move itself, so all four
            // corners move together and the area keeps its size and shape.
            float dx = move_x;
            float dy = move_y;
            // Each bound is the distance from a crop corner to its image edge. For example, with
            // dst left 20, chooseArea[0] 30 and move_x -25, dx becomes max(-25, -10) = -10, so the
            // area stops flush with the left edge.
            if(LTd.x > LT.x)
            {dx = Math.max(dx, LTd.x - this.chooseArea[0]);}
            if(LTd.y > LT.y)
            {dy = Math.max(dy, LTd.y - this.chooseArea[1]);}
            if(RTd.x < RT.x)
            {dx = Math.min(dx, RTd.x - this.chooseArea[2]);}
            if(RTd.y > RT.y)
            {dy = Math.max(dy, RTd.y - this.chooseArea[3]);}
            if(RBd.x < RB.x)
            {dx = Math.min(dx, RBd.x - this.chooseArea[4]);}
            if(RBd.y < RB.y)
            {dy = Math.min(dy, RBd.y - this.chooseArea[5]);}
            if(LBd.x > LB.x)
            {dx = Math.max(dx, LBd.x - this.chooseArea[6]);}
            if(LBd.y < LB.y)
            {dy = Math.min(dy, LBd.y - this.chooseArea[7]);}
            this.chooseArea[0] = this.chooseArea[0] + dx;
            this.chooseArea[1] = this.chooseArea[1] + dy;
            this.chooseArea[2] = this.chooseArea[2] + dx;
            this.chooseArea[3] = this.chooseArea[3] + dy;
            this.chooseArea[4] = this.chooseArea[4] + dx;
            this.chooseArea[5] = this.chooseArea[5] + dy;
            this.chooseArea[6] = this.chooseArea[6] + dx;
            this.chooseArea[7] = this.chooseArea[7] + dy;
        }
        
        // The handles follow the new corners, and the outline turns green while the area moves.
        setPressRecLoc();
        mPaint.setColor(Color.GREEN);    
        invalidate();
    }
    
    // 判断点是否在内部区域范围内
    public boolean pointComp(PointF big, PointF small, int type)
    {
        // big is an image corner and small the crop corner of the same kind; type 1 to 4 means
        // top-left, top-right, bottom-right and bottom-left, and any other value is tested as
        // bottom-left. Each case is true when small lies on the inner side of big on both axes.
        boolean flag = false;
        
        // 四种状态  
        if(type == 1)            // 判断左上
        {
            flag = (big.x <= small.x && big.y <= small.y);
            return flag;
        }   
        else if(type == 2)       // 判断右上
        {
            flag = (big.x >= small.x && big.y <= small.y);
            return flag;
        }
        else if(type == 3)       // 判断右下
        {
            flag = (big.x >= small.x && big.y >= small.y);
            return flag;
        }
        else
        {
            flag = (big.x <= small.x && big.y >= small.y);
            return flag;
        }
    }
    
    // 触屏函数
    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    {
        // A DOWN handled here returns true, which makes the framework send this view the rest of
        // the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN && cutFlag)
        {
            mx = (int) event.getX();
            my = (int) event.getY();

            // 判断按下的是不是图像的内部
            if(judgeLocation(mx, my))
            {
                touchFlag = true;
                mPaint.setColor(Color.GREEN);
                invalidate();
                Log.e("location", "inner");
                return true;
            }

            else if(findPressedCorner((int)event.getX(), (int)event.getY()))
            {
                touchFlag = true;
                mPaint.setColor(Color.RED);
                Log.e("location", "press");
                return true;
            }
            
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE && touchFlag){
            // A held corner takes precedence; with recFlag at -1, dragPressedCorner returns false
            // and the motion shifts the whole area instead.
            if(dragPressedCorner((int)event.getX(), (int)event.getY())){
                return true;
            }
            
            if(!this.chooseArea.equals(this.dst))
            {
                // Moves by the delta from the last handled point, then stores the point so the
                // next event adds only new motion.
                moveChooseArea((int)event.getX() - mx, (int)event.getY() - my);

                mx = (int) event.getX();
                my = (int) event.getY();
            }

        }
        
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // Releasing clears the held corner, so the magnifier stops following it, and redraws.
            recFlag = -1;
            invalidate();            
            touchFlag = false;
        }
        
        return super.onTouchEvent(event);
    }
    
    private boolean dragPressedCorner(int x, int y) {
        // Hands the motion since the last point to the press method for the held corner and stores
        // the new point; it returns false and changes nothing when no corner is held.
        switch (recFlag) 
        {
        case PRESS_LB: 
            pressLB(x - mx, y - my);
            break;
        case PRESS_LT: 
            pressLT(x - mx, y - my);
            break;
        case PRESS_RB: 
            pressRB(x - mx, y - my);
            break; 
        case PRESS_RT: 
            pressRT(x - mx, y - my);
            break;     
        default:
            return false;
        }
        mx = x;
        my = y;
        invalidate();
        return true;
    }

    // 判断哪个边框被按下
    public boolean findPressedCorner(int x, int y) {
        
        // Corners are tried in the order LB, LT, RB, RT; where two widened hit zones overlap, the
        // earlier one wins.
        if( isInRect(x, y, recLB)) 
        {   
            recFlag = PRESS_LB; 
            return true;
        } 
        else if(isInRect(x, y, recLT)) 
        {
            recFlag = PRESS_LT; 
            return true;
        }
        else if(isInRect(x, y, recRB))
        {
            recFlag = PRESS_RB;
            return true;
        }
        else if(isInRect(x, y, recRT)) {
            recFlag = PRESS_RT; 
            return true;
        }
        return false;
     }

    // 判断点，是否在点的有效范围内
    public boolean isInRect(int x, int y, RectF rect){
       // Widens rect by 20 on each side, with inclusive x bounds and exclusive y bounds. For
       // example, recLT (100,50)-(140,90) accepts x from 80 to 160 and y strictly between 30 and
       // 110.
       if( x>= (rect.left-20) && x <= (rect.right+20) 
           && y>(rect.top - 20) && y < (rect.bottom+20)) 
       { return true;}

       return false;
    }

    // 拖动左下角
    private void pressLB(int dx, int dy) {

        // Moves the bottom-left corner. right and top take the innermost of the two opposite
        // corners' coordinates, so the area stays at least 40 wide and tall at this corner even
        // when the quad is skewed.
        float left = this.chooseArea[6] + dx;              // 坐标
        float right = this.chooseArea[4];
        
        if(right > this.chooseArea[2])
        {
            right = this.chooseArea[2];
        }
        
        float top = this.chooseArea[1];  
        
        if(top < this.chooseArea[3])
        {
            top = this.chooseArea[3];
        }
        
        float bottom = this.chooseArea[7] + dy;

        // 判断坐标是否在规定范围内
        if (left <= right - 40
                && left >= this.dst[0] 
                && bottom <= this.dst[7] 
                && bottom >= top + 40) 
        {
            this.chooseArea[6] = this.chooseArea[6] + dx; 
            this.chooseArea[7] = this.chooseArea[7] + dy; 
        } 
        else 
        { 
            // Border clamps run before the minimum-size clamps, so the 40 gap wins when both
            // apply; for example, with right at 200, dragging left to 180 gives left 160.
            if (left < this.dst[0]) 
            {
                left = this.dst[0];
            }
            if (bottom > this.dst[7]) 
            {
                bottom = this.dst[7];
            }
            if (left > right - 40) 
            {
                left = right - 40; 
            }
            if (bottom < top + 40) 
            {
                bottom = top + 40;
            }
            
            this.chooseArea[6] = left; 
            this.chooseArea[7] = bottom; 
        }
        
        setPressRecLoc();
    }
    
    // 拖动左上角
    private void pressLT(int dx, int dy) {

        // Moves the top-left corner within the image's left and top edges, keeping 40 from the
        // nearer of the right corners and of the bottom corners; out-of-range moves clamp as in
        // pressLB.
        float left = this.chooseArea[0] + dx;
        float right = this.chooseArea[4];
        
        if(right > this.chooseArea[2])
        {
            right = this.chooseArea[2];
        }
        
        float top = this.chooseArea[1] + dy;  
        
        float bottom = this.chooseArea[5];

        if(bottom > this.chooseArea[7])
        {
            bottom = this.chooseArea[7];
        }
        
        if (left <= right - 40
                && left >= this.dst[0] 
                && top <= bottom - 40 
                && top >= this.dst[1]) 
        {
            this.chooseArea[0] = this.chooseArea[0] + dx; 
            this.chooseArea[1] = this.chooseArea[1] + dy; 
        } 
        else 
        { 
            if (left < this.dst[0]) 
            {
                left = this.dst[0];
            }
            if (top < this.dst[1]) 
            {
                top = this.dst[1];
            }
            if (left > right - 40) 
            {
                left = right - 40; 
            }
            if (top > bottom - 40) 
            {
                top = bottom - 40;
            }
            
            this.chooseArea[0] = left; 
            this.chooseArea[1] = top; 
        }
        
        setPressRecLoc();
        
    } 
    
    // 拖动右上角
    private void pressRT(int dx, int dy) {

        // Moves the top-right corner within the image's right and top edges; left and bottom are
        // the innermost of the opposite corners, and out-of-range values clamp with the 40 gap
        // applied last.
        float left = this.chooseArea[0];
        
        if(left < this.chooseArea[6])
        {
            left = this.chooseArea[6];
        }
        
        float right = this.chooseArea[2] + dx;              // 右侧表示边框区域的右侧  
        float top = this.chooseArea[3] + dy;  
        
        float bottom = this.chooseArea[5];

        if(bottom > this.chooseArea[7])
        {
            bottom = this.chooseArea[7];
        }
        
        // 不超出边框，并符合边框内部区域的大小要求（至少为40），则随之改变边框   
        if (right <= this.dst[2]
                && right >= left + 40
                && top <= bottom - 40 
                && top >= this.dst[1]) 
        {
            this.chooseArea[2] = right; 
            this.chooseArea[3] = top; 
        } 
        else 
        { 
            if (right > this.dst[2]) 
            {
                right = this.dst[2];
            }
            if (top < this.dst[1]) 
            {
                top = this.dst[1];
            }
            if (right < left + 40) 
            {
                right = left + 40; 
            }
            if (top > bottom - 40) 
            {
                top = bottom - 40;
            }
            
            this.chooseArea[2] = right; 
            this.chooseArea[3] = top; 
        }
        
        setPressRecLoc();
        
    } 
   
    // 拖动右下角
    private void pressRB(int dx, int dy) {

        // Moves the bottom-right corner within the image's right and bottom edges, keeping 40 from
        // the inner left and top values; clamping follows the same order as for the other corners.
        float left = this.chooseArea[0];
        
        if(left < this.chooseArea[6])
        {
            left = this.chooseArea[6];
        }
        
        float right = this.chooseArea[4] + dx;             // 右侧表示边框的有侧 
        float top = this.chooseArea[1];  
        
        if(top < this.chooseArea[3])
        {
            top = this.chooseArea[3];
        }
        
        float bottom = this.chooseArea[5] + dy;

        if (right <= this.dst[2]
                && right >= left + 40
                && bottom <= this.dst[5]
                && bottom >= top + 40) 
        {
            this.chooseArea[4] = right; 
            this.chooseArea[5] = bottom; 
        } 
        else 
        { 
            if (right > this.dst[2]) 
            {
                right = this.dst[2];
            }
            if (bottom > this.dst[5]) 
            {
                bottom = this.dst[5];
            }
            if (right < left + 40) 
            {
                right = left + 40; 
            }
            if (bottom < top + 40) 
            {
                bottom = top + 40;
            }
            
            this.chooseArea[4] = right; 
            this.chooseArea[5] = bottom; 
        }
        
        setPressRecLoc();
        
    } 

    
    // 判断坐标点，是否在内部区域中
    public boolean judgeLocation(float x, float y) 
    {
        // Insets each corner by 20 toward the middle, so a press close to the outline is left for
        // the corner handles.
        PointF a = new PointF(this.chooseArea[0] + 20, this.chooseArea[1] + 20);
        PointF b = new PointF(this.chooseArea[2] - 20, this.chooseArea[3] + 20);
        PointF c = new PointF(this.chooseArea[4] - 20, this.chooseArea[5] - 20);
        PointF d = new PointF(this.chooseArea[6] + 20, this.chooseArea[7] - 20);

        PointF p = new PointF(x, y); 
        
        // Sums the triangles from p to each edge. For example, with inset square
        // (0,0),(100,0),(100,100),(0,100), p at (50,50) gives four areas of 2500, totalling 10000,
        // which equals the quad area, so p is inside. p at (150,50) gives 2500+2500+2500+7500 =
        // 15000, so p is outside; this test holds for convex quads.
        double d1 = triangleArea(a, b, p);
        double d2 = triangleArea(b, c, p);
        double d3 = triangleArea(c, d, p);
        double d4 = triangleArea(d, a, p);
        
        double s1 = d1 + d2 + d3 + d4;
        
        // Quad area as two triangles split along the diagonal from a to c.
        double s2 = triangleArea(a, b, c) +triangleArea(c, d, a); 
        
        // The point is inside the convex quad, shrunk by 20 on each side, when the four triangle
        // areas add up to the quad's area; a small relative tolerance absorbs float rounding.
        if(s1 - s2 <= s2 * 1e-4)
        {
            return true;
        }
        
        return false;
    }
    
    //求三角形面积函数：输入三个点，得到的则是该三角形的面积
    public static double triangleArea(PointF a, PointF b, PointF c)
    {  
        // Shoelace formula: half the absolute cross product, so the result does not depend on the
        // order of the points.
        double area = Math.abs((a.x*b.y + b.x*c.y + c.x*a.y - b.x*a.y - c.x*b.y - a.x*c.y) / 2.0);

        return area;  
    } 
    
    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        
        // The first draw maps the image corners into the view, after layout has set the image
        // matrix. That pass leaves the shade arrays untouched, so shading starts with the next
        // draw.
        if(firstFlag){
            imageScale();
            firstFlag = false;
            mPaint.setColor(Color.RED);
        }
        else{
            setShades();
        }

        // 画四边形
        canvas.drawLine(this.chooseArea[0], this.chooseArea[1], this.chooseArea[2], this.chooseArea[3], this.mPaint);
        canvas.drawLine(this.chooseArea[2], this.chooseArea[3], this.chooseArea[4], this.chooseArea[5], this.mPaint);
        canvas.drawLine(this.chooseArea[4], this.chooseArea[5], this.chooseArea[6], this.chooseArea[7], this.mPaint);
        canvas.drawLine(this.chooseArea[6], this.chooseArea[7], this.chooseArea[0], this.chooseArea[1], this.mPaint);
        
        // 画四个点
        Paint handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.RED);
        
        canvas.drawRect(recLT, handlePaint);
        canvas.drawRect(recLB, handlePaint);
        canvas.drawRect(recRT, handlePaint);
        canvas.drawRect(recRB, handlePaint);

        // 设置外部四块矩形路径
        Path topShadePath = new Path();
        // Translucent fills over the four shade quads mark what the crop leaves out.
        topShadePath.moveTo(shadeTop[0], shadeTop[1]); 
        topShadePath.lineTo(shadeTop[2], shadeTop[3]); 
        topShadePath.lineTo(shadeTop[4], shadeTop[5]); 
        topShadePath.lineTo(shadeTop[6], shadeTop[7]); 
        topShadePath.lineTo(shadeTop[0], shadeTop[1]); 
        canvas.drawPath(topShadePath, leftAreaPaint);
        
        Path rightShadePath = new Path();
        rightShadePath.moveTo(shadeRight[0], shadeRight[1]); 
        rightShadePath.lineTo(shadeRight[2], shadeRight[3]); 
        rightShadePath.lineTo(shadeRight[4], shadeRight[5]); 
        rightShadePath.lineTo(shadeRight[6], shadeRight[7]); 
        rightShadePath.lineTo(shadeRight[0], shadeRight[1]); 
        canvas.drawPath(rightShadePath, leftAreaPaint);
        
        Path bottomShadePath = new Path();
        bottomShadePath.moveTo(shadeBottom[0], shadeBottom[1]); 
        bottomShadePath.lineTo(shadeBottom[2], shadeBottom[3]); 
        bottomShadePath.lineTo(shadeBottom[4], shadeBottom[5]); 
        bottomShadePath.lineTo(shadeBottom[6], shadeBottom[7]); 
        bottomShadePath.lineTo(shadeBottom[0], shadeBottom[1]); 
        canvas.drawPath(bottomShadePath, leftAreaPaint);
        
        Path leftShadePath = new Path();
        leftShadePath.moveTo(shadeLeft[0], shadeLeft[1]); 
        leftShadePath.lineTo(shadeLeft[2], shadeLeft[3]); 
        leftShadePath.lineTo(shadeLeft[4], shadeLeft[5]); 
        leftShadePath.lineTo(shadeLeft[6], shadeLeft[7]); 
        leftShadePath.lineTo(shadeLeft[0], shadeLeft[1]); 
        canvas.drawPath(leftShadePath, leftAreaPaint);   
        
        // Without a decoded bitmap there is nothing to magnify.
        if (this.bitMap != null)
        {
            drawBig(canvas);
        }
   
    } 

    // 设置外部阴影
    public void setShades()
    {
        // 上侧
        shadeTop[0] = this.dst[0];
        // Each shade walks image corner, crop corner, next crop corner, next image corner along
        // one side, so adjacent shades meet on the line from an image corner to its crop corner.
        shadeTop[1] = this.dst[1];
        shadeTop[2] = this.chooseArea[0];
        shadeTop[3] = this.chooseArea[1];
        shadeTop[4] = this.chooseArea[2];
        shadeTop[5] = this.chooseArea[3];
        shadeTop[6] = this.dst[2];
        shadeTop[7] = this.dst[3];
        
        // 右侧
        shadeRight[0] = this.dst[2];
        shadeRight[1] = this.dst[3];
        shadeRight[2] = this.chooseArea[2];
        shadeRight[3] = this.chooseArea[3];
        shadeRight[4] = this.chooseArea[4];
        shadeRight[5] = this.chooseArea[5];
        shadeRight[6] = this.dst[4];
        shadeRight[7] = this.dst[5];
        
        // 下侧
        shadeBottom[0] = this.dst[4];
        shadeBottom[1] = this.dst[5];
        shadeBottom[2] = this.chooseArea[4];
        shadeBottom[3] = this.chooseArea[5];
        shadeBottom[4] = this.chooseArea[6];
        shadeBottom[5] = this.chooseArea[7];
        shadeBottom[6] = this.dst[6];
        shadeBottom[7] = this.dst[7];
        
        // 左侧
        shadeLeft[0] = this.dst[6];
        shadeLeft[1] = this.dst[7];
        shadeLeft[2] = this.chooseArea[6];
        shadeLeft[3] = this.chooseArea[7];
        shadeLeft[4] = this.chooseArea[0];
        shadeLeft[5] = this.chooseArea[1];
        shadeLeft[6] = this.dst[0];
        shadeLeft[7] = this.dst[1];
    } 
    
    // 释放位图
    public void delete()
    {
        // Frees the pixels; afterwards onDraw skips the magnifier and getSubsetBitmap returns
        // null.
        if(bitMap != null)
        {     
            bitMap.recycle(); 
            bitMap = null;
        }
    }

    // 在左上角画出按下角点附近的放大图
    public void drawBig(Canvas canvas){
        // The patch starts 30 bitmap pixels left of and above the held corner, after the corner is
        // mapped back through the inverted image matrix; with no corner held, x and y stay 0 and
        // the patch shows the bitmap's top-left.
        float src[] = new float[2];
        int x = 0;
        int y = 0;
        
        int width = this.bitMap.getWidth();
        int height = this.bitMap.getHeight();
        
        Matrix tempMatrix = getImageMatrix();
        Matrix newMatrix = new Matrix();
        tempMatrix.invert(newMatrix);
        
        switch (recFlag) {
        case PRESS_LB:
            src[0] = this.chooseArea[6];
            src[1] = this.chooseArea[7];
            newMatrix.mapPoints(src, src);
            
            x = (int)(src[0] - 30);
            y = (int)(src[1] - 30);
            
            // Each case first clamps only the sides its corner lies near; the general clamp below
            // covers the rest.
            if(x < 0){x = 0;}
            if(y + 60 > height){y = height - 60;}
            break;
        case PRESS_LT:
            src[0] = this.chooseArea[0];
            src[1] = this.chooseArea[1];
            newMatrix.mapPoints(src, src);
            
            x = (int)(src[0] - 30);
            y = (int)(src[1] - 30);
            
            if(x < 0){x = 0;}
            if(y < 0){y = 0;}
            
            break;
        case PRESS_RB:
            src[0] = this.chooseArea[4];
            src[1] = this.chooseArea[5];
            newMatrix.mapPoints(src, src);
            
            x = (int)(src[0] - 30);
            y = (int)(src[1] - 30);
            
            if(x + 60 > width){x = width - 60;}
            if(y + 60 > height){y = height - 60;}
            break;    
        case PRESS_RT:
            src[0] = this.chooseArea[2];
            src[1] = this.chooseArea[3];
            newMatrix.mapPoints(src, src);
            
            x = (int)(src[0] - 30);
            y = (int)(src[1] - 30);
            
            if(x + 60 > width){x = width - 60;}
            if(y < 0){y = 0;}
            break;
        default:
            break;
        }
        
        // A full copy of the bitmap is made on every draw, and the patch is cut from the copy
        // rather than from the held bitmap.
        Bitmap temp_bitMap = this.bitMap.copy(this.bitMap.getConfig(), true);
        // Cuts a 60x60 patch in bitmap pixels, starting 30 left of and 30 above the corner, so the
        // corner sits at the patch centre (30,30). The patch is kept inside the bitmap on every
        // side, and is smaller when the bitmap is under 60 pixels.
        int patchW = Math.min(60, width);
        int patchH = Math.min(60, height);
        x = Math.max(0, Math.min(x, width - patchW));
        y = Math.max(0, Math.min(y, height - patchH));
        this.tempBitmap = Bitmap.createBitmap(temp_bitMap, x, y, patchW, patchH);
        
        Paint myPaint = new Paint();
        myPaint.setColor(Color.RED);
        myPaint.setStyle(Paint.Style.FILL);
        Canvas myCanvas = new Canvas(this.tempBitmap);
        // Red dot at the patch centre; it marks the corner only when no clamp has shifted the
        // patch.
        myCanvas.drawCircle(30, 30, 5, myPaint);
        
        Matrix matrix = new Matrix();
        float msrc[] = {0, 0, this.tempBitmap.getWidth(), 0, this.tempBitmap.getWidth(), this.tempBitmap.getHeight(), 0, this.tempBitmap.getHeight()};
        // The target is a 100 by 100 square at the image's top-left corner in the view, so a
        // 60-pixel patch is drawn about 1.67 times larger.
        float mdst[] = {this.dst[0], this.dst[1], this.dst[0] + 100, this.dst[1], this.dst[0] + 100 , this.dst[1]+100, this.dst[0], this.dst[1]+100};
        
        matrix.setPolyToPoly(msrc, 0, mdst, 0, 4);
        Paint paint = new Paint();

        canvas.drawBitmap(this.tempBitmap, matrix, paint);
        
    }
    
}
