/*
 * Draws the crop overlay: a dimmed area outside a square frame, a border on the frame, and a
 * dashed circle touching its sides. It also lets the user drag the frame with one finger. The
 * square's side is fixed in init from the display width. setSizeImage supplies the photo's size
 * scaled to the display width; this recenters the frame and sets the limits each drag is clamped
 * to. getPositionX and getPositionY return the frame's offset from the scaled photo's corner,
 * which UserPhotoCrop converts into image pixels. In preview-only mode only the circle is drawn
 * and touches are ignored.
 */
package com.prirera.meteostreetstyle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class UserPhotoView extends View implements View.OnTouchListener {
  Helper helper;
  private Rect frame;
  /**
   * The image fields hold the photo's placement on screen after scaling, top and left hold the
   * frame's corner, and positionX and positionY hold that corner relative to the photo.
   */
  private int imageTop, imageLeft, imageWidth, imageHeight, top, left, positionX, positionY; 
  private boolean preview_only = false;
  private int lastX; 
  private int lastY;
  private Paint paint;
  private int maskColor;
  private int frameColor;
  private int circleColor;
  int display_width;
  int display_height;
  int selected_width;
  int selected_height;

  public UserPhotoView(Context context) {
    super(context);
    init(context);
  }

  public UserPhotoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }
  public UserPhotoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    init(context);
  }
  
  public void init(Context context) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);	
    maskColor = Color.argb(200, 100, 100, 100);
    frameColor = 0xFFCCCCCC;
    circleColor = 0xFFFF0000;
    helper = new Helper(context);
    
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();  
    final Point size = new Point();  
    display_width = display.getWidth();
    display_height = display.getHeight();

    // For example, a display 1080 pixels wide gives 1080 - 10*20 = 880 as the square's side.
    selected_width = display_width - (display_width/100) * 20;
    selected_height = selected_width;
    
    calcFramingRect();
    setOnTouchListener(this);    
  }  	
  
  public Rect getFramingRect() {
    return frame;		
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    if (frame == null) { return; }
    final int width = canvas.getWidth();
    final int height = canvas.getHeight();

    // Draw the exterior (i.e. outside the framing rect) darkened
    if (!preview_only) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(maskColor);
      // Four bands (above, left, right and below) cover everything except the frame.
      canvas.drawRect(0, 0, width, frame.top, paint);
      canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
      canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
      canvas.drawRect(0, frame.bottom + 1, width, height, paint);

      paint.setAlpha(0x00);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(frameColor);
      // Each frame edge gets a 2-pixel line.
      canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top+2, paint);
      canvas.drawRect(frame.left, frame.top+2, frame.left+2, frame.bottom-1, paint);
      canvas.drawRect(frame.right-1, frame.top, frame.right + 1, frame.bottom-1, paint);
      canvas.drawRect(frame.left, frame.bottom-1, frame.right + 1, frame.bottom+1, paint);
    }
    
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(helper.convertDpToPixel(2));
    paint.setColor(circleColor);
    float[] intervals = {5,5};
    DashPathEffect dp = new DashPathEffect(intervals, 1);
    paint.setPathEffect(dp);
    // The radius is half the square's side, so the circle touches the frame's edges.
    canvas.drawCircle(frame.left+frame.width()/2, frame.top+frame.height()/2, selected_width/2, paint);
  }
  
  public void setPreviewOnly(boolean preview) {
    this.preview_only = preview;
  }
  
  private void calcFramingRect() {
    // The frame is centered on the display. Before setSizeImage the image offsets are zero, so the
    // position equals the corner.
    left = (display_width-selected_width)/2;
    top = (display_height-selected_height)/2;
    
    positionX = left-imageLeft;
    positionY = top-imageTop;

    frame = new Rect(left, top, left + selected_width, top + selected_height);
  }

  public boolean onTouch(View v, MotionEvent event) {
    boolean result = false;
    if (!preview_only) {
      int new_x;
      int new_y;
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: 
          lastX = (int) event.getX();
          lastY = (int) event.getY();
          result = true;
          break;

        case MotionEvent.ACTION_MOVE: 
          new_x = (int) event.getX();
          new_y = (int) event.getY();
          // The frame moves by the finger's change since the last event and is clamped to the
          // photo. With imageLeft 0, a 1080 display and an 880 frame, left stays within 0..200, so
          // a move of +140 from 100 stops at 200.
          int left_next = left + new_x - lastX;
          
          if ((left_next >= imageLeft) && (left_next <= display_width-imageLeft-selected_width)) {
            left = left_next;
          } else if (left_next < imageLeft) {
            left = imageLeft;
          } else if (left_next > display_width-imageLeft-selected_width) {
            left = display_width-imageLeft-selected_width;
          }

          positionX = left-imageLeft;

          int top_next = top + new_y - lastY;
          // Because the photo is centered, this upper limit is the photo's bottom minus the frame
          // side. A 1080x1440 photo on a 1920-high display has imageTop 240, so top runs from 240
          // to 800.
          if ((top_next >= imageTop) && (top_next <= display_height-imageTop-selected_height)) {
            top = top_next;
          } else if (top_next < imageTop) {
            top = imageTop;
          } else if (top_next > display_height-imageTop-selected_height) {
            top = display_height-imageTop-selected_height;
          }

          positionY = top-imageTop;

          frame = new Rect(left, top, left + selected_width, top + selected_height);
          v.invalidate();
          // Storing this point makes the next move relative to it, so the frame keeps following
          // the finger.
          lastX = new_x;
          lastY = new_y;
          result = true;
          break;

        case MotionEvent.ACTION_UP:
          result = true;
          break;
      }
    }
    // Returning true on down is what lets the view go on receiving the move events.
    return result;
  }

  
  public void setSizeImage(int width, int height) {
    // The photo is fitted to the display width and centered, so imageLeft is always 0. For
    // example, 720x1280 on a 1080x1920 display gives a factor of 1.5, a height of 1920 and
    // imageTop 0.
    float width_k = (float)display_width/(float)width;
    imageWidth = display_width;
    imageHeight = Math.round(height*width_k);
    imageTop = (display_height-imageHeight)/2;
    imageLeft = (display_width-imageWidth)/2;
    
    calcFramingRect();
  } 
  
  public int getPositionX() {
    return positionX;
  }   
  
  public int getPositionY() {
    return positionY;
  }   
  
}
